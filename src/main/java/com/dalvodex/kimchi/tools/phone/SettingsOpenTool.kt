/*
 * Exposes a tool that opens one phone settings screen without changing any setting. The schema
 * limits "screen" to the keys of PhoneInfo.SETTINGS, label builds a display title through shown,
 * and run passes the key to PhoneInfo.openSettings.
 */
package com.dalvodex.kimchi.tools.phone

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.phone.PhoneInfo
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText

import org.json.JSONObject

/** 설정 화면 열기 — 설정을 바꾸지 않고 해당 화면만 연다 */
class SettingsOpenTool : AgentTool {
    override val name = "settings_open"

    override fun schema(): JSONObject = ToolKit.fn(name,
        "폰 설정 화면 열기(와이파이·블루투스·밝기·소리·배터리·저장공간·알림·앱 정보 등). " +
        "김치는 설정을 직접 바꾸지 않고 화면만 연다. 켜고 끄기는 사용자가 한다",
        JSONObject().put("screen", PhoneToolKit.e("열 화면",
                *PhoneInfo.SETTINGS.keys.toTypedArray())), listOf("screen"))

    override fun label(a: JSONObject): String =
        "⚙️ ${ToolText.t(R.string.t_lb_100)} · ${shown(a.optString("screen"))}"

    /**
     * Falls back in steps: an unknown key is returned as given, a null ToolText.app returns the
     * stored first text, and keys not matched below are named by PhoneInfo.settingLabel.
     */
    private fun shown(screen: String): String {
        val s = PhoneInfo.SETTINGS[screen] ?: return screen
        val app = ToolText.app ?: return s.first
        // 아래에 없는 키는 settingLabel 로 이름을 얻는다
        val ko = when (screen) {
            "accounts" -> R.string.t_set_accounts
            "language" -> R.string.t_set_language
            "mobile_data" -> R.string.t_set_mobile_data
            "battery_saver" -> R.string.t_set_battery_saver
            "airplane" -> R.string.t_set_airplane
            "accessibility" -> R.string.t_set_accessibility
            "developer" -> R.string.t_set_developer
            "nfc" -> null
            "apps" -> R.string.t_set_apps
            "date" -> R.string.t_set_date
            "about" -> R.string.t_set_about
            "security" -> R.string.t_set_security
            else -> return PhoneInfo.settingLabel(app, screen)
        }
        // 첫 공백 앞부분은 두고, 그 뒤를 번역된 이름으로 바꾼다
        return if (ko != null)
            // Keeps only what precedes the first space and appends the translated name; "nfc" maps
            // to null and keeps the whole stored text, and text with no space is kept whole before
            // the added name.
            s.first.substringBefore(' ') + " " + ToolText.t(ko)
        else s.first
    }

    /**
     * "all" is used only when the key is absent, not when it is blank.
     */
    override fun run(env: ToolEnv, a: JSONObject) =
        PhoneInfo.openSettings(env.ctx, a.optString("screen", "all"))
}
