/*
 * Action for MyActivity: if SpamScreen reports the role held, it toasts; otherwise it launches
 * SpamScreen's role intent for result with code 41.
 */
package com.dalvodex.kimchi

import android.widget.Toast

/** 통화 스크리닝 역할 요청(요청 코드 41). 이미 역할을 가졌으면 안내만 띄운다. */
private class SpamRoleRequest(private val activity: MyActivity) : () -> Unit {
    override fun invoke() {
        if (SpamScreen.roleHeld(activity)) {
            Toast.makeText(
                activity, activity.getString(R.string.m_my_spamcall_on),
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        // A null intent starts nothing, and runCatching drops launch failures.
        SpamScreen.roleIntent(activity)?.let { runCatching { activity.startActivityForResult(it, 41) } }
    }
}
