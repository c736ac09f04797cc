/*
 * Sends ask plus detail on a new line when detail is set. Otherwise it opens a form if ko is on
 * and DoForms.has(key), else it sends ask alone.
 */
package com.dalvodex.kimchi

class PlanAction(private val detail: String, private val activity: DoListActivity, private val ask: String, private val key: String, private val item: DoListData.Item) : () -> Unit {
    override fun invoke(): Unit {
        when {
            detail.isNotEmpty() -> activity.go(ask + "\n" + detail, key, item.ko)
            activity.ko && DoForms.has(key) -> activity.form(item, key)
            else -> activity.go(ask, key, (if (activity.ko) item.ko else item.en))
        }
    }
}
