package com.dalvodex.kimchi

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * The toast shows only when the error has a message. Clearing market and redrawing happen either
 * way.
 */
internal class MarketRateDone(private val dlg: BottomSheetDialog, private val activity: DoListActivity) : (Throwable?) -> Unit { override fun invoke(e: Throwable?) { dlg.dismiss(); e?.message?.let { activity.toast(it) }; activity.market = null; activity.draw() } }
