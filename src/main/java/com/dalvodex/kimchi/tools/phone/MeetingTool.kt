/*
 * Lets the agent open the meeting-recording screen or read saved meeting notes, chosen by one
 * action switch. get and list read from MeetingNotes, get can also push a note to Notion through
 * MeetingNotion, and open/record launch MeetingActivity. The shared flags MeetingWork.busy (the
 * meeting being processed) and MeetingRecService.running turn replies into in-progress or
 * already-recording messages. Replies are Korean instruction text for the model, and an unknown
 * action gets a usage hint.
 */
package com.dalvodex.kimchi.tools.phone

import android.content.Intent
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.meeting.MeetingActivity
import com.dalvodex.kimchi.meeting.MeetingNotes
import com.dalvodex.kimchi.meeting.MeetingNotion
import com.dalvodex.kimchi.meeting.MeetingRecService
import com.dalvodex.kimchi.meeting.MeetingWork
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 회의 녹음·회의록 — `MeetingActivity` 를 열거나 저장된 회의록을 조회한다.
 * open=회의록 화면, record=화면을 열고 녹음 시작, list/get=저장된 회의록 읽기(get 은 save_notion=true 면 노션 저장).
 */
class MeetingTool : AgentTool {
    override val name = "meeting_note"
    override fun schema() = ToolKit.fn(
        name, "회의 녹음·회의록",
        JSONObject()
            .put("action", ToolKit.s("open|record|list|get"))
            .put("id", ToolKit.s("회의 id"))
            .put("save_notion", JSONObject().put("type", "boolean")),
        listOf("action")
    )
    override fun label(a: JSONObject) = "🎙 " + ToolText.t(R.string.mt_title)

    override fun run(env: ToolEnv, a: JSONObject): String {
        val ctx = env.ctx
        return when (a.optString("action")) {
            "get" -> {
                val id = a.optString("id").takeIf { it.isNotBlank() }
                // With no id, or an id that MeetingNotes.get does not resolve, this falls back to
                // the first entry of list. An empty list ends the call with the no-notes message.
                val m = (id?.let { MeetingNotes.get(ctx, it) } ?: MeetingNotes.list(ctx).firstOrNull()) ?: return "회의록 없음"
                if (m.lines.isEmpty()) {
                    // Empty lines mean no transcript. If busy holds this meeting's id,
                    // transcription is still running; otherwise it is reported as failed.
                    if (MeetingWork.busy == m.id) "아직 받아쓰는 중. 잠시 뒤 다시"
                    else "받아쓰기 없음(실패). 회의록 화면에서 [다시 받아쓰기]"
                } else {
                    // transcript 포함 여부는 노션 저장 설정을 따른다.
                    val cfg = MeetingNotes.notionCfg(ctx)
                    // cfg.transcript decides whether the raw transcript goes into the markdown,
                    // and the output is cut to 30000 characters.
                    val md = MeetingNotes.markdown(ctx, m, cfg.transcript).take(30000)
                    // 노션 저장은 save_notion=true 로 부를 때만 한다.
                    if (a.optBoolean("save_notion")) {
                        // Blank minutes block the save. runCatching folds any exception from
                        // MeetingNotion.save into a failure reply that tells the model not to
                        // retry another way. On success the reply shows cfg.mode, plus cfg.url
                        // unless the mode is "new".
                        if (m.minutes.isBlank()) {
                            "아직 회의록이 없음(정리 중이거나 실패). 회의록 화면에서 [다시 정리] 뒤 다시"
                        } else runCatching { MeetingNotion.save(ctx, m) }.fold(
                            { nid -> "노션 저장 끝: ${nid} (설정: ${cfg.mode}${ if (cfg.mode != "new") " ${cfg.url}" else ""}). show_links 로 이 주소 하나만 보여 주고 한 줄로 알린다. 할 일·일정·메모는 추가하지 않는다" },
                            { "노션 저장 실패: ${ it.message}. 이 이유를 그대로 짧게 알리고 끝낼 것(다른 방법으로 다시 저장하지 말 것)" }
                        )
                    } else "id=${m.id}\n아래 마크다운을 그대로 쓰면 됨(노션에 넣으려면 save_notion=true 로 다시 get):\n\n$md"
                }
            }
            "list" -> MeetingNotes.list(ctx).take(15).joinToString("\n") { m ->
                "id=${m.id} · ${ MeetingNotes.titleOf(m.minutes, m.title)} · ${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(m.at))} · ${ MeetingNotes.clock(m.dur.toDouble())} · 화자 ${ MeetingNotes.speakers(m).size}명" +
                    (if (MeetingWork.busy == m.id) " · 정리 중" else if (m.minutes.isBlank()) " · 회의록 없음" else "")
            }.ifBlank { "저장된 회의록 없음. action=record 로 녹음 시작 가능" }
            "open", "record" -> {
                val startNow = a.optString("action") == "record"
                // NEW_TASK is needed when ctx is not an Activity, and the "start" extra is true
                // only for record. The running check comes first, so an active recording reports
                // its elapsed milliseconds divided by 1000 for either action. A missing
                // transcription key appends a warning.
                ctx.startActivity(Intent(ctx, MeetingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("start", startNow))
                (if (MeetingRecService.running) "이미 녹음 중(${ MeetingNotes.clock(MeetingRecService.elapsed() / 1000.0)}). 회의록 화면을 열었음. 멈춤을 누르면 화자별 받아쓰기와 회의록이 자동으로 만들어짐"
                 else if (startNow) "회의록 화면을 열고 녹음을 시작함(마이크 허락 창이 뜰 수 있음). 끝나면 [멈춤] → 화자별 받아쓰기 → 회의록 자동 정리 → 보관함 저장. 짧게 알릴 것"
                 else "회의록 화면을 열었음(녹음 시작·파일 불러오기·지난 회의록)") +
                        (if (!MeetingNotes.canTranscribe(ctx)) ". ⚠ 받아쓰기에 OpenAI API 키나 제미나이 키가 필요함(설정 > AI 키). ChatGPT 로그인만으로는 OpenAI 가 음성을 막음" else "")
            }
            else -> "action 은 open|record|list|get"
        }
    }
}
