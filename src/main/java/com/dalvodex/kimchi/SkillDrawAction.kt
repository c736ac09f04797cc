/*
 * Redraws the activity; it takes no input and returns nothing.
 */
package com.dalvodex.kimchi

class SkillDrawAction(private val activity: DoListActivity) : () -> Unit {
    override fun invoke(): Unit {
        activity.draw()
    }
}
