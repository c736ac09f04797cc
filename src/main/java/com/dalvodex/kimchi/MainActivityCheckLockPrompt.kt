/*
 * Both callbacks clear the locking flag first, so it is reset whether the prompt succeeds or ends
 * with an error.
 */
package com.dalvodex.kimchi

/**
 * Biometric lock callback: unlocks on success, closes the activity on error.
 */
internal class MainActivityCheckLockPrompt(private val activity: MainActivity) : androidx.biometric.BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(r: androidx.biometric.BiometricPrompt.AuthenticationResult) {
        activity.locking = false
        activity.setUnlockedAt(System.currentTimeMillis())
        // Returns the window content to full opacity.
        activity.window.decorView.alpha = 1f
    }
    override fun onAuthenticationError(code: Int, msg: CharSequence) {
        activity.locking = false
        // Any error, including the user cancelling the prompt, closes the activity.
        activity.finish()
    }
}
