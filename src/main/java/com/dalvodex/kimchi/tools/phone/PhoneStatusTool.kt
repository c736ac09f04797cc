/*
 * Shows battery, storage and device rows from PhoneInfo as an info card and returns the same rows
 * as one text line for the model. run collects the rows into a single JSONArray, hands it to
 * PhoneToolKit.info with a local HH:mm timestamp note, then flattens it into the reply.
 */
package com.dalvodex.kimchi.tools.phone

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.phone.PhoneInfo
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class PhoneStatusTool : AgentTool {

    override val name = "phone_status"

    override fun schema(): JSONObject = ToolKit.fn(
        name,
        "🔋 폰 상태: 배터리(%, 충전, 온도, 절전)·저장공간·메모리·기종을 정보 카드로 보여 준다",
        JSONObject()
            .put(
                "what",
                PhoneToolKit.e("볼 것", "all", "battery", "storage")
            ),
        emptyList()
    )

    override fun label(a: JSONObject) = "🔋 " + ToolText.t(R.string.t_lb_103)

    override fun run(env: ToolEnv, a: JSONObject): String {
        // battery gives battery rows only, storage gives storage rows only, and all adds device
        // rows after both. Any other value gives battery and storage rows without device rows.
        val what = a.optString("what", "all")
        val rows = JSONArray()
        // Reuse PhoneInfo's row formatters for the numbers.
        if (what != "storage") PhoneInfo.batteryRows(env.ctx).addAllTo(rows)
        if (what != "battery") PhoneInfo.storageRows(env.ctx).addAllTo(rows)
        if (what == "all") PhoneInfo.deviceRows(env.ctx).addAllTo(rows)

        PhoneToolKit.info(
            env, "📱", ToolText.t(R.string.t_lb_103), rows,
            note = ToolText.t(
                R.string.t_pc_asof,
                SimpleDateFormat("HH:mm", Locale.KOREA).format(Date())
            )
        )
        // Each row contributes its label and value joined by a space, and rows are separated by "
        // / ". A missing key becomes an empty string.
        return "정보 카드를 보여 줬음: " +
            (0 until rows.length()).joinToString(" / ") {
                val r = rows.getJSONObject(it)
                "${r.optString("label")} ${r.optString("value")}"
            }
    }

    private fun JSONArray.addAllTo(dst: JSONArray) {
        for (i in 0 until length()) dst.put(get(i))
    }
}
