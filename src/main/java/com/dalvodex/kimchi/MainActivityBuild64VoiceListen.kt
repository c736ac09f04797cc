package com.dalvodex.kimchi

/**
 * Starts listening with the voice bot.
 */
internal class MainActivityBuild64VoiceListen(private val activity: MainActivity) : () -> kotlin.Unit {
    override fun invoke() {
        // voiceBot is read when invoked, not when this object is built.
        activity.voiceBot.listen()
    }
}
