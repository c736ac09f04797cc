/*
 * Reports network service as a ready SIM plus a non-blank operator name, and gives false when
 * TelephonyManager is unavailable.
 */
package com.dalvodex.kimchi

import android.content.Context
import android.telephony.TelephonyManager

object Phone {
    fun inService(ctx: Context): Boolean {
        val tm = ctx.getSystemService(TelephonyManager::class.java) ?: return false
        return tm.simState == TelephonyManager.SIM_STATE_READY &&
            !tm.networkOperatorName.isBlank()
    }
}
