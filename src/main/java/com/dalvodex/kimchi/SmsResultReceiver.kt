package com.dalvodex.kimchi

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

/**
 * 문자 보내기 결과([Sms.send]의 PendingIntent). 문자 한 조각마다 한 번씩 들어오며, 실패한 조각만 알린다.
 */
class SmsResultReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        if (resultCode == Activity.RESULT_OK) return
        val to = i.getStringExtra("to").orEmpty()
        Toast.makeText(ctx, "$to 로 문자를 보내지 못했어요(오류 $resultCode)", Toast.LENGTH_LONG).show()
    }
}
