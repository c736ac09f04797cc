package com.dalvodex.kimchi.start

import android.app.PendingIntent
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowTelephonyManager
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The phone's radio side for `./start` (host stand-ins, not the app's): a ready SIM of KT on KT's
 * network, and an SMS service for it. Robolectric's SmsManager has no SMS service behind it, so the
 * default manager cannot tell its subscription and `divideMessage` throws; here it is the SIM's, the
 * platform's own code splits the text, and Robolectric's shadow records each send, kept in [sent].
 */
@Implements(SmsManager::class)
class HostSmsManager : ShadowSmsManager() {
    @Implementation protected fun getSubscriptionId(): Int = SubscriptionManager.getDefaultSmsSubscriptionId()

    @Implementation
    override fun sendTextMessage(to: String, sc: String?, text: String, sentIntent: PendingIntent?, deliveryIntent: PendingIntent?) {
        super.sendTextMessage(to, sc, text, sentIntent, deliveryIntent)
        sent += to to text
    }

    @Implementation
    override fun sendMultipartTextMessage(to: String, sc: String?, parts: ArrayList<String>,
                                          sentIntents: ArrayList<PendingIntent>?, deliveryIntents: ArrayList<PendingIntent>?) {
        super.sendMultipartTextMessage(to, sc, parts, sentIntents, deliveryIntents)
        sent += to to parts.joinToString("")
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
