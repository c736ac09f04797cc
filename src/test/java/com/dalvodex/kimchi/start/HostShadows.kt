package com.dalvodex.kimchi.start

import android.app.PendingIntent
import android.content.ContentValues
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowTelephonyManager
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The phone's radio side for `./start` (host stand-ins, not the app's): a ready SIM of KT on KT's
 * network, and an SMS service for it. Robolectric's SmsManager has no SMS service behind it, so the
 * default manager cannot tell its subscription and `divideMessage` throws; here it is the SIM's, the
 * platform's own code splits the text, and Robolectric's shadow records each send, kept in [sent] and, as
 * the platform does for an app that is not the SMS app, in the SMS store's sent box.
 */
@Implements(SmsManager::class)
class HostSmsManager : ShadowSmsManager() {
    @Implementation protected fun getSubscriptionId(): Int = SubscriptionManager.getDefaultSmsSubscriptionId()

    @Implementation
    override fun sendTextMessage(to: String, sc: String?, text: String, sentIntent: PendingIntent?, deliveryIntent: PendingIntent?) {
        super.sendTextMessage(to, sc, text, sentIntent, deliveryIntent)
        keep(to, text)
    }

    @Implementation
    override fun sendMultipartTextMessage(to: String, sc: String?, parts: ArrayList<String>,
                                          sentIntents: ArrayList<PendingIntent>?, deliveryIntents: ArrayList<PendingIntent>?) {
        super.sendMultipartTextMessage(to, sc, parts, sentIntents, deliveryIntents)
        keep(to, parts.joinToString(""))
    }

    private fun keep(to: String, text: String) {
        sent += to to text
        RuntimeEnvironment.getApplication().contentResolver.insert(Telephony.Sms.Sent.CONTENT_URI,
            ContentValues().apply { put("address", to); put("body", text); put("read", 1) })
    }

    companion object {
        /** Every SMS sent, (to, text), in order. */
        val sent = CopyOnWriteArrayList<Pair<String, String>>()
    }
}

/** Each TelephonyManager sees the KT SIM (ready, Korean) and KT's network. */
@Implements(TelephonyManager::class)
class HostTelephonyManager : ShadowTelephonyManager() {
    init {
        setSimState(TelephonyManager.SIM_STATE_READY)
        setSimOperator("45008"); setSimOperatorName("KT"); setSimCountryIso("kr")
        setNetworkOperator("45008"); setNetworkOperatorName("KT")
    }
}

/**
 * The phone's package installer answers a committed session a moment later, as a phone does for an app
 * that updates itself but was installed by another installer (as this one was): the user is asked to
 * confirm, so the status receiver gets STATUS_PENDING_USER_ACTION with the installer's confirm screen.
 */
@Implements(PackageInstaller.Session::class)
class HostInstallSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        super.commit(statusReceiver)
        val id = ReflectionHelpers.getField<Int>(this, "sessionId")
        val answer = Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL").putExtra(PackageInstaller.EXTRA_SESSION_ID, id))
        Handler(Looper.getMainLooper()).postDelayed({
            statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, answer, null, null)
        }, 1000)
    }
}
