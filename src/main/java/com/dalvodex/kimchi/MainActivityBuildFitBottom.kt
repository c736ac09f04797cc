package com.dalvodex.kimchi

/**
 * Adjusts the bottom padding of the root layout for the system bars and the soft keyboard.
 */
internal class MainActivityBuildFitBottom(private val root: android.widget.LinearLayout, private val activity: MainActivity) : () -> kotlin.Unit {
    override fun invoke() {
        // Resize for system nav and soft keyboard (manual padding + scroll-down).
        val r = android.graphics.Rect(); root.getWindowVisibleDisplayFrame(r)
        val loc = IntArray(2); root.getLocationOnScreen(loc)
        if (root.height > 0 && r.bottom > 0) {
            // How far the root extends below the visible frame. For example, top 100, height 2000
            // and frame bottom 1300 give 800.
            val padded = loc[1] + root.height - r.bottom
            val pad = padded.coerceAtLeast(0)
            // The larger height keeps the baseline full-screen.
            val base = activity.resources.displayMetrics.heightPixels.coerceAtLeast(root.rootView.height)
            // A keyboard counts as open when over 15% is hidden. For example, base 2000 and bottom
            // 1600 hide 400, which is over 300.
            val kb = (base - r.bottom) > base * 0.15f
            // Split-screen guard: an inset above 70% of our height means the reported window
            // is only part of the screen (split mode), so fall back to the system-bar inset
            // rather than padding to half/full screen.
            val applied = if (pad > root.height * 0.7f) activity.barsBottom else pad
            // Padding is set only on change, which avoids repeated relayouts.
            if (root.paddingBottom != applied) root.setPadding(root.paddingLeft, root.paddingTop, root.paddingRight, applied)
            val hide = if (kb) android.view.View.GONE else android.view.View.VISIBLE
            if (activity.tabs != null && activity.tabs?.visibility != hide) activity.tabs?.visibility = hide
            // Scroll once, when the keyboard first appears, not on every layout pass.
            if (kb && !activity.kbFallback) activity.scroll.post { activity.scroll.scrollTo(0, activity.list.height) }
            activity.kbFallback = kb
        }
    }
}
