package com.dalvodex.kimchi

/**
 * Runnable that forwards its captured arguments to MainActivity.
 */
internal class DownloadDoneMessage(private val text: String, private val activity: com.dalvodex.kimchi.MainActivity, private val saved: Boolean, private val name: String, private val mime: String) : Runnable {
    override fun run() {
        // Arguments pass through unchanged and in constructor order; run adds nothing else.
        com.dalvodex.kimchi.MainActivity.addDownloadDoneMessage(text, activity, saved, name, mime)
    }
}
