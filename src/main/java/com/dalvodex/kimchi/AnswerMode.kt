package com.dalvodex.kimchi

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telephony.TelephonyManager
import android.widget.Toast

/**
 * 착신 전환을 전화 다이얼 코드로 켜고 끄는 곳.
 *
 *  · 켜기: `*71<착신번호>`
 *  · 끄기: 통신사별 해제 코드, 또는 `##002#`
 *
 * 코드는 다이얼러로 열기만 하고, 발신은 사용자가 직접 한다.
 */
object AnswerMode {

    /** 모든 착신 전환 해제 코드. */
    const val OFF_ALL = "##002#"

    /** 전화번호에서 숫자만 남긴다. */
    private fun digits(n: String) = n.filter { it.isDigit() }

    /** 지정 번호로 착신 전환을 켜는 코드. */
    fun on(to: String): String = "*71${digits(to)}"

    /** 통신사별 해제 코드를 돌려준다. */
    fun off(c: Carrier): String = c.off

    /** 통신사별 해제 코드. */
    enum class Carrier(val label: String, val off: String) {
        /**
         * KT and LGU share the same off code. setCarrier stores the enum name, not the label, so
         * renaming a constant makes a saved choice unreadable, and carrier() falls back to
         * guessing.
         */
        SKT("SKT", "*73"),
        KT("KT", "*710"),
        LGU("LG U+", "*710");
    }

    /** 저장된 통신사. 없으면 SIM 사업자명에서 추정(실패 시 SKT). */
    fun carrier(ctx: Context): Carrier {
        val p = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)
        // An empty or unknown saved name falls through to the SIM operator guess.
        p.getString("answer_carrier", "")?.let { saved ->
            Carrier.values().firstOrNull { it.name == saved }?.let { return it }
        }
        // Any failure reading the operator yields an empty name, which ends up as SKT.
        val name = runCatching {
            (ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
                .networkOperatorName ?: ""
        }.getOrDefault("").uppercase()
        return when {
            // The name is uppercased first, so "olleh" matches. KT is tested first, so a name
            // containing both KT and LG picks KT.
            name.contains("KT") || name.contains("OLLEH") -> Carrier.KT
            name.contains("LG") || name.contains("U+") -> Carrier.LGU
            else -> Carrier.SKT
        }
    }

    fun setCarrier(ctx: Context, c: Carrier) {
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)
            .edit().putString("answer_carrier", c.name).apply()
    }

    /** 응답 없을 때만 전환(`**61`). */
    fun onNoAnswer(to: String, sec: Int = 20): String =
        "**61*${digits(to)}*11*$sec#"

    /** 통화 중일 때만 전환(`**67`). */
    fun onBusy(to: String): String = "**67*${digits(to)}#"

    /** 연결 안 될 때만 전환(`**62`). */
    fun onUnreachable(to: String): String = "**62*${digits(to)}#"

    /**
     * 켜기/끄기 코드를 다이얼러로 연다. 사용자가 발신 버튼을 눌러야 완료된다.
     */
    fun dial(ctx: Context, code: String) {
        // Uri.encode escapes '#' and '*'. Unescaped, '#' would start a URI fragment and cut the
        // code short.
        val i = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(code)))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A failed launch is swallowed, but the toast below still shows.
        runCatching { ctx.startActivity(i) }
        Toast.makeText(ctx, tr(ctx, R.string.b_forward_dial), Toast.LENGTH_LONG).show()
    }
}
