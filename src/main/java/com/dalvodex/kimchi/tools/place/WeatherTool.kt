/*
 * Weather tool: asks PublicKr for the place and falls back to Device when that returns null. An
 * empty place means the current location. When WeatherCard can parse the text, the card goes into
 * env.cards and a note is appended for the model.
 */
package com.dalvodex.kimchi.tools.place

import com.dalvodex.kimchi.Device
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import com.dalvodex.kimchi.tools.data.PublicKr
import org.json.JSONObject

// 날씨 + 카드.
class WeatherTool : AgentTool {
    override val name = "weather"
    override fun schema(): JSONObject = ToolKit.fn(
        name, "날씨(지금+3일). place 가 비면 현재 위치",
        JSONObject().put("place", ToolKit.s("지역 이름, 없으면 빈칸")),
        emptyList(),
    )

    override fun label(a: JSONObject): String = "🌤️ ${ToolText.t(R.string.t_lb_140)} ${a.optString("place")}"

    override fun run(env: ToolEnv, a: JSONObject): String {
        // PublicKr 가 null 이면 Device 날씨로 폴백.
        val text = PublicKr.weather(env.ctx, a.optString("place")) ?: Device.weather(env.ctx, a.optString("place"))
        // 카드로 못 만들면 텍스트만 돌려준다.
        val card = WeatherCard.from(text) ?: return text
        // The note is added only on this path, because a card is shown only here.
        env.cards.put(card)
        // It tells the model not to call show_info again and not to invent city names missing from
        // the text.
        return text +
            "\n(날씨 카드는 이미 보여 줬음. show_info 를 다시 부르지 말고 결론 한 줄로 답할 것. 위 글에 없는 도시 이름을 지어내지 말 것)"
    }
}
