package com.dalvodex.kimchi

/**
 * Starts listening with the voice bot.
 */
internal class VoiceListenStart(private val activity: MainActivity) : () -> kotlin.Unit {
    override fun invoke() {
        // voiceBot is read when invoked, not when this object is built.
        activity.voiceBot.listen()
    }
}
