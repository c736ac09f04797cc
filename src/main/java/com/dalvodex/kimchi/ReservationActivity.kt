/*
 * Lists every stored reservation campaign and gives each open place a button whose dialog offers
 * only the actions its current state allows. ReserveCampaign supplies the data through all and
 * closed. Each confirmed choice goes to ReserveCampaign.act, whose returned text is shown as a
 * toast before the list is redrawn. While the screen is started, a preference listener redraws it
 * whenever reserve_campaigns changes, and onStart also runs ReserveCampaign.recover on a
 * background thread.
 */
package com.dalvodex.kimchi

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

// 예약 관리 전용 창. 어떤 번호로 어디에 예약을 요청했는지, 가게가 보낸 답장,
// 그리고 조건 확인·변경·취소·확정을 한 곳에서 처리한다.
class ReservationActivity : Activity() {
    private val prefs by lazy { getSharedPreferences("kimchi_prefs", MODE_PRIVATE) }
    private lateinit var rows: LinearLayout
    /**
     * Changes to any other key are ignored, and a matching change redraws the whole list on the UI
     * thread.
     */
    private val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "reserve_campaigns") runOnUiThread { render() }
    }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        title = "예약 관리"
        rows = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(32, 48, 32, 40)
        }
        setContentView(ScrollView(this).apply { addView(rows) })
    }

    override fun onStart() {
        super.onStart()
        // recover runs off the main thread and any exception it throws is swallowed, so the render
        // below does not wait for it.
        Thread { runCatching { ReserveCampaign.recover(applicationContext) } }.start()
        render()
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun onStop() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener); super.onStop()
    }

    private fun label(s: String, size: Float) {
        rows.addView(TextView(this).apply { text = s; textSize = size; setPadding(0, 16, 0, 8) })
    }

    // 상태 요약. 가게 이름·상태·최근 요청·답장을 먼저, 버튼은 그 아래에 둔다.
    private fun render() {
        // Every render rebuilds the list from scratch; without clearing, each preference change
        // would append a second copy of all rows.
        rows.removeAllViews()
        label("예약 관리", 24f)
        val campaigns = ReserveCampaign.all(this)
        if (campaigns.isEmpty()) {
            label("채팅에서 문자 예약을 맡기면 이곳에서 이어갈 수 있어요.", 16f)
        }
        for (c in campaigns.asReversed()) {
            label(c.optString("goal"), 19f)
            val places = c.getJSONArray("places")
            for (i in 0 until places.length()) {
                val p = places.getJSONObject(i)
                val number = p.optString("number")
                label("${p.optString("name")} · ${p.optString("status")}", 17f)
                listOf("outgoing" to "최근 요청", "reply" to "가게 답장").forEach { (key, prefix) ->
                    val value = p.optString(key)
                    if (value.isNotBlank()) label("$prefix · ${p.optString(key)}", 15f)
                }
                // Closed places keep their labels but get no management button.
                if (ReserveCampaign.closed(p)) continue
                val replyFresh = p.optBoolean("replyFresh")
                val pending = p.optString("pending")
                val opts = mutableListOf("상태 조회")
                if (p.optString("status") == "발송 전") opts.add("문의")
                // An action matching the pending request stays hidden until a fresh reply arrives:
                // with pending 변경 and replyFresh false, only 취소 is added.
                opts += listOf("변경", "취소").filter { it != pending || replyFresh }
                // 확정 is offered only after a fresh reply, when nothing or only an inquiry is
                // pending, the place is not the winner and its status is not already 확정.
                if (replyFresh && (pending.isEmpty() || pending == "문의") &&
                    !p.optBoolean("winner") && p.optString("status") != "확정"
                ) opts.add("확정")
                // A fresh reply to a pending request other than an inquiry allows approving its
                // terms; 회신 확인 also requires needsApproval to be false and the pending request to
                // be a confirm, change or cancel.
                if (replyFresh && pending.isNotEmpty() && pending != "문의") {
                    opts.add("조건 승인")
                    if (!p.optBoolean("needsApproval") && pending in listOf("확정", "변경", "취소")) opts.add("회신 확인")
                }
                opts.add("관리 종료")
                rows.addView(Button(this).apply {
                    text = "예약 요청 관리"
                    setOnClickListener {
                        AlertDialog.Builder(this@ReservationActivity)
                            .setTitle(p.optString("name"))
                            .setItems(opts.toTypedArray()) { _, which ->
                                val action = opts[which]
                                val input = EditText(this@ReservationActivity).apply {
                                    hint = "변경할 날짜·시간·인원"
                                }
                                val confirm = when (action) {
                                    "관리 종료" -> "이 기기에서 관리만 종료할까요? 가게의 예약은 유지됩니다.\n"
                                    "회신 확인" -> "가게가 요청을 처리했다는 답장인가요?\n"
                                    else -> "이 가게에 '$action' 요청 문자를 보낼까요?\n"
                                }
                                // The message is the confirm text followed by the reply and, when
                                // approval is needed, the quote, with blanks and duplicates
                                // dropped, so a quote identical to the reply prints once.
                                val b = AlertDialog.Builder(this@ReservationActivity).setTitle(action)
                                    .setMessage(confirm + listOf(
                                        p.optString("reply"),
                                        if (p.optBoolean("needsApproval")) p.optString("quoteText") else ""
                                    ).filter { it.isNotBlank() }.distinct().joinToString("\n"))
                                // The input field is shown only for 변경; other actions pass its
                                // empty text to act.
                                if (action == "변경") b.setView(input)
                                b.setNegativeButton("닫기", null)
                                    .setPositiveButton(
                                        when (action) {
                                            "관리 종료" -> "관리 종료"
                                            "회신 확인" -> "처리 완료 확인"
                                            else -> "문자 보내기"
                                        }
                                    ) { _, _ ->
                                        val campaignId = c.getString("id")
                                        // rev and number are the values captured when this list
                                        // was drawn, not re-read at click time.
                                        val result = ReserveCampaign.act(
                                            this@ReservationActivity, campaignId,
                                            number, p.optInt("rev"), action, input.text.toString()
                                        )
                                        Toast.makeText(this@ReservationActivity, result, Toast.LENGTH_LONG).show()
                                        render()
                                    }
                                    .show()
                            }.show()
                    }
                })
            }
        }
    }
}
