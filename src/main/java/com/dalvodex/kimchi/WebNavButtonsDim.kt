package com.dalvodex.kimchi

/**
 * Dims the back and forward buttons when the web view cannot navigate that way.
 */
internal class WebNavButtonsDim(private val backBtn: android.widget.ImageView, private val activity: MainActivity, private val fwdBtn: android.widget.ImageView) : () -> kotlin.Unit {
    override fun invoke() {
        // At 0.3 alpha the button is only dimmed; clicks still reach it.
        backBtn.alpha = if (activity.webView.canGoBack()) 1f else 0.3f
        fwdBtn.alpha = if (activity.webView.canGoForward()) 1f else 0.3f
    }
}
