/*
 * Deletes a task by saving the stored list without it, then redraws.
 */
package com.dalvodex.kimchi

class TaskDeleteAction(private val activity: MainActivity, private val redraw: () -> Unit, private val task: Task) : Function0<Unit> {
    override fun invoke() {
        // Removes every task with a matching id, not just the first.
        activity.store.saveTasks(activity.store.tasks().filter { `it`.id != task.id })
        redraw()
    }
}
