package com.dalvodex.kimchi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** 로그인 콜백 직후(또는 kimchidot://oauth-done)에 열려, 로그인을 시작한 화면을 앞으로 가져오고 닫힌다. */
class OAuthReturnActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val back = OAuthManager.launcher?.let { Intent(this, it) } ?: Trusted.main(this)
        runCatching { startActivity(back.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)) }
        finish()
    }
}
