package com.dalvodex.kimchi

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.dalvodex.kimchi.friends.Market

/**
 * When up, publishes through activity.bg, then clears market, redraws and dismisses. Otherwise it
 * dismisses first, then calls publishAsk, which toasts when done.
 */
internal class DoListActivitySkillSheet6(private val up: Boolean, private val activity: DoListActivity, private val dlg: BottomSheetDialog, private val name: String) : () -> Unit { override fun invoke() { if (up) activity.bg({ Market.publish(activity, name) }, { _ -> activity.market = null; activity.draw(); dlg.dismiss() }) else { dlg.dismiss(); activity.publishAsk(name) { activity.toast(activity.getString(R.string.market_published)) } } } }
