/*
 * Lets an agent type into a numbered browser input field, using either given text or a
 * verification code read from incoming SMS. run picks the path by the sms_code flag. Plain typing
 * goes straight to Browser.type. smsCode checks that SMS can be read and waits for a code. It
 * refuses a code whose message names a different site from the current URL, or one that looks like
 * payment, and only then types it. Every outcome comes back as a Korean instruction string for the
 * agent rather than an exception.
 */
package com.dalvodex.kimchi.tools.browser

import com.dalvodex.kimchi.Agent
import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Sms
import com.dalvodex.kimchi.SmsCode
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

class BrowserTypeTool : AgentTool {
  override val name = "browser_type"

  override fun schema() = ToolKit.fn(
    name,
    "입력칸 [번호]에 글자 넣기. submit=true 면 엔터. sms_code=true 면 text 대신," +
      " 방금 이 화면에서 [인증번호 받기]를 누른 뒤 문자로 오는 인증번호를 최대 90초 기다려 넣는다" +
      "(번호 값은 돌려주지 않음, 결제·송금 인증은 넣지 않음)",
    JSONObject()
      .put("id", JSONObject().put("type", "integer"))
      .put("text", ToolKit.s("글자"))
      .put("submit", JSONObject().put("type", "boolean"))
      .put("sms_code", JSONObject().put("type", "boolean")),
    listOf("id")
  )

  override fun label(a: JSONObject) =
    if (a.optBoolean("sms_code")) "🔢 ${ToolText.t(R.string.t_lb_sms_code)}"
    else "⌨️ ${ToolText.t(R.string.t_lb_086)} · ${a.optString("text").take(20)}"

  override fun run(env: ToolEnv, a: JSONObject): String {
    if (a.optBoolean("sms_code")) return smsCode(env, a.optInt("id"), a.optBoolean("submit"))
    return Browser.type(a.optInt("id"), a.optString("text"), a.optBoolean("submit"))
  }

  private fun smsCode(env: ToolEnv, id: Int, submit: Boolean): String {
    if (!Sms.canRead(env.ctx)) {
      return "이 폰에서는 김치가 문자를 읽을 수 없음 → ask_user_help(reason=\"문자 인증번호 입력\")로 사용자에게 맡길 것"
    }
    // 60초 전에 온 문자부터 보고, 지금부터 최대 90초까지 기다린다.
    val now = System.currentTimeMillis()
    // Looking back 60 seconds catches a code that arrived just before this call. For example, at
    // now=1,000,000 ms the search starts at 940,000 and gives up at 1,090,000.
    val since = now - 60_000
    val deadline = now + 90_000
    // waitFor also gets Agent.stopAll as a stop check. A null result, whether from timeout or
    // stop, returns the retry-or-ask-user message.
    val hit =
      SmsCode.waitFor(since, deadline, { Agent.stopAll }, { s -> Sms.inboxSince(env.ctx, s) })
        ?: return "90초 안에 인증번호 문자가 오지 않음. 화면에 [재전송]이 있으면 한 번만 누르고" +
          " 다시 시도, 그래도 없으면 ask_user_help(reason=\"문자 인증번호 입력\")로 사용자에게" +
          " 맡길 것"
    val (code, body) = hit
    // 다른 서비스의 번호를 이 화면에 넣지 못하게 막는다.
    SmsCode.wrongSite(body, Browser.currentUrl())?.let { name ->
      return "[보안] 방금 온 인증번호 문자는 '$name' 것인데 지금 화면은 그 서비스의" +
        " 사이트가 아니라 넣지 않았음. 다른 사이트가 인증번호를 가로채려는 것일 수 있다고" +
        " 사용자에게 알리고 더 진행하지 말 것"
    }
    // 결제·송금 인증번호는 넣지 않는다.
    if (SmsCode.money(body, Browser.currentUrl())) {
      return "결제·송금 인증번호라 김치가 넣지 않음 → ask_user_help(reason=\"결제 인증번호 입력\")로 사용자에게 맡길 것"
    }
    // The extra true argument is passed only on the SMS path. Success is recognised only by the
    // exact reply "입력함"; any other reply is returned as is.
    val r = Browser.type(id, code, submit, true)
    // 입력에 성공하면 번호 값 대신 안내문을 돌려준다.
    return if (r == "입력함")
      "문자 인증번호를 넣었음(번호 값은 알려 주지 않는다. 사용자에게도 번호를 말하지 말 것)." +
        " browser_read 로 다음 화면을 볼 것"
    else r
  }
}
