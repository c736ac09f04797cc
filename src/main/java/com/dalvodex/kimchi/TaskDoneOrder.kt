/*
 * Orders tasks by their done flag, false before true, so unfinished tasks sort first.
 */
package com.dalvodex.kimchi

class TaskDoneOrder<T : Any?> : Comparator<Task> {
    override fun compare(a: Task, b: Task): Int = compareValues(a.done, b.done)
}
