package com.dalvodex.kimchi

/**
 * Starts listening with the voice bot.
 */
internal class MainActivityLaunchExtras9VoiceListen(private val activity: MainActivity) : () -> kotlin.Unit {
    override fun invoke() {
        activity.voiceBot.listen()
    }
}
