/*
 * Quick Settings tile that, when tapped, opens the main screen with open=talk and collapses the
 * notification shade. It uses the PendingIntent overload on API 34 and above.
 */
package com.dalvodex.kimchi

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.TileService

/** 快捷设置磁贴：点击后以 open=talk 打开主界面并收起通知栏。 */
class TalkTile : TileService() {
    @Suppress("DEPRECATION")   // startActivityAndCollapse(Intent) 自 API 34 起已弃用
    override fun onClick() {
        // NEW_TASK is needed because the activity is started from a service context.
        val i = Trusted.main(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("open", "talk")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)   // API 34 起改用 PendingIntent 拉起
            // UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
            // request code.
            startActivityAndCollapse(PendingIntent.getActivity(this, 11, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        else startActivityAndCollapse(i)
    }
}
