package com.dalvodex.kimchi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 패키지 설치 세션의 결과(SELF_UPDATE_RESULT)를 SelfUpdate 에 넘긴다. */
class SelfUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) = SelfUpdate.onResult(ctx, i)
}
