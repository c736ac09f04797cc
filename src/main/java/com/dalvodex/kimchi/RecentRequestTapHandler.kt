/*
 * Handles a tap on a recent request. A known item starts a plan in the current language, using
 * koAsk as the key when its key is empty. Otherwise the message text is put back in the search
 * field and the page scrolls to the top.
 */
package com.dalvodex.kimchi

import android.view.View

class RecentRequestTapHandler(private val item: DoListData.Item?, private val activity: DoListActivity, private val message: Msg) : (View) -> Unit {
    override fun invoke(v: View): Unit {
        when {
            item != null -> {
                val s = if (activity.ko) item.koAsk else item.enAsk
                activity.plan(item, s, item.key.ifEmpty { item.koAsk })
            }
            else -> {
                activity.searchField.setText(message.text)
                activity.searchField.setSelection(activity.searchField.getText().length)
                activity.searchField.requestFocus()
                activity.pageScroll.smoothScrollTo(0, 0)
            }
        }
    }
}
