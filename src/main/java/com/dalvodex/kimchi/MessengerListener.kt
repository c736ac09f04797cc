package com.dalvodex.kimchi

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/** 폰에 뜬 알림을 받아 Messengers 에 넘긴다. */
class MessengerListener : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        sbn ?: return
        // Any failure in Messengers is dropped so it cannot crash the listener service.
        runCatching { Messengers.onPosted(applicationContext, sbn) }
    }

    /** 연결될 때 이미 떠 있는 알림도 넘긴다. */
    override fun onListenerConnected() {
        runCatching {
            // Notifications already showing are passed with true, unlike newly posted ones.
            activeNotifications?.forEach { Messengers.onPosted(applicationContext, it, true) }
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        sbn ?: return
        runCatching { Messengers.onRemoved(sbn) }
    }
}
