/*
 * Pads each activity's content root by the combined system-bar, IME and display-cutout insets,
 * only on SDK 35 and above. `install` registers lifecycle callbacks once. After each activity's
 * `onCreate`, `fix` attaches an insets listener to `android.R.id.content` that copies those insets
 * into padding, then requests an insets pass so they take effect immediately.
 */
package com.dalvodex.kimchi

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Build
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * On Android 15+ (SDK 35) edge-to-edge is enforced; pads every activity's
 * android.R.id.content by the system bar, IME and display cutout insets.
 */
object EdgeInsets {
    /**
     * Set by the first qualifying `install` call so later calls return early.
     */
    @Volatile private var installed = false

    fun install(app: Application) {
        // On older SDKs nothing is registered and the flag stays false.
        if (installed || Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return
        installed = true
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // The post-created hook runs after `onCreate`, so `setContentView` has already filled
            // the content view and its first child can be checked.
            override fun onActivityPostCreated(a: Activity, b: Bundle?) = fix(a)
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }

    fun fix(activity: Activity) {
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // Skip trees whose direct content child already fits system windows;
        // padding those would double-count the insets.
        root.getChildAt(0)?.let { if (it.fitsSystemWindows) return }
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, ins ->
            val b = ins.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.ime() or
                    WindowInsetsCompat.Type.displayCutout()
            )
            // Replaces any existing padding on the content root with the inset sizes.
            v.setPadding(b.left, b.top, b.right, b.bottom)
            // Returns the insets unconsumed, so child views still receive them.
            ins
        }
        // Without this request, the padding would wait for the next inset dispatch.
        ViewCompat.requestApplyInsets(root)
    }
}
