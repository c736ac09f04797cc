/*
 * Lets the agent read the on-device taste profile, optionally narrowed to one FIELD_ENUM field;
 * run returns Taste.text for that field and the label names the field requested.
 */
package com.dalvodex.kimchi.tools.taste

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Taste
import com.dalvodex.kimchi.TasteCore
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** 취향 프로필 조회. */
class TasteGetTool : AgentTool {
    override val name = "taste_get"
    override fun schema(): JSONObject = ToolKit.fn(name,
        "💛 사용자 취향 프로필 보기(폰에만 있음): 음식·브랜드·신발·상의·하의 사이즈(브랜드별)·발볼·핏·가격대·쇼핑몰·옷·영화·음악·여행·팀·종목·생활 패턴·자주 사는 것. (추정)은 짐작. 추천·쇼핑·식당 찾기 전에 본다",
        JSONObject().put("field", FIELD_ENUM),
        emptyList())

    override fun label(args: JSONObject): String {
        // A blank or absent field becomes null, so the label gets no suffix.
        val f = args.optString("field").takeIf { it.isNotBlank() }
        // A known key is shown as its TasteCore.FIELDS value, and an unknown key is shown as
        // given.
        val key = f?.let { " · ${TasteCore.FIELDS[f] ?: f}" }.orEmpty()
        return "💛 ${ToolText.t(R.string.t_lb_132)}$key"
    }

    override fun run(env: ToolEnv, args: JSONObject): String =
        Taste.text(env.ctx, args.optString("field"))
}
