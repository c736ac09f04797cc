/*
 * Removes the entry called name through Market.remove, passing the activity along.
 */
package com.dalvodex.kimchi

import com.dalvodex.kimchi.friends.Market

class SkillRemoveAction(private val activity: DoListActivity, private val name: String) : () -> Unit {
    override fun invoke(): Unit {
        Market.remove(activity, name)
    }
}
