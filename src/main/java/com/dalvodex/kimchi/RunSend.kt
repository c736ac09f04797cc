package com.dalvodex.kimchi

import android.view.View
import com.dalvodex.kimchi.pc.PcLink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.json.JSONArray
import java.util.concurrent.CancellationException

// MainActivity가 한 명령을 처리하는 함수.
internal suspend fun MainActivity.runSend(agent: Agent, selectedSkill: String?, solo: Boolean, text: String, request: Msg, item: WaitingAsk, session: CommandSession, history: List<Msg>) {
    try {
        val reply = try {
            runInterruptible(Dispatchers.IO) {
                sendReply(session, agent, history, item, request)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than turned into a fallback reply, and the finally
            // block still cleans up.
            throw e
        } catch (e: Exception) {
            // Any other failure becomes a reply with no actions, so saving, notifying and cleanup
            // below still run.
            val i = if (agent.cancel) "그만했어요." else "부탁을 마치지 못했어요. 처리 결과를 확인해 주세요."
            Reply(i, JSONArray(), emptyList())
        }
        // Steps go one per line with a trailing newline, so ["a", "b"] gives "a\nb\n". With no
        // steps, only the AI line is left.
        val processText = if (reply.steps.isEmpty()) "" else reply.steps.joinToString("\n") + "\n"
        val backend = processText + "AI: ${AiProviders.label(this)}\n\n"
        if (Prefs.getAutoMode(this)) {
            for (i in 0 until reply.actions.length()) {
                val a = reply.actions.getJSONObject(i)
                val t = a.optString("type")
                // 밖으로 연락하거나 예약하는 액션은 자동으로 실행하지 않는다
                if (OUTBOUND.contains(t) || t.contains("sms") || t.contains("call") || t.contains("mail") || t.contains("messenger") || t.contains("reserve")) continue
                // Links open automatically only over https.
                if (t == "link" && !a.optString("url").startsWith("https://")) continue
                // 확인이 필요한 액션과 결과를 보여 주기만 하는 카드는 자동으로 실행하지 않는다
                if (a.optBoolean("confirm") || t in setOf("report", "places", "map", "products", "links", "mails", "videos", "movies", "reviews", "deliveries", "contact", "ledger")) continue
                val result = Actions.run(this, a, store)
                a.put("status", "done").put("result", getString(R.string.m_auto_result, result))
            }
        }
        // 답에 담긴 액션을 학습 기록에 남긴다.
        LearnedWorkflows.record(this, reply.actions)
        // solo가 아니고 skill 절차 안에서 돌린 게 아니면 저장 카드를 붙인다
        if (selectedSkill == null && !solo) {
            val skillCard = skillCard(text, reply, agent.lastTools)
            if (skillCard != null) reply.actions.put(skillCard)
        }
        msgs.add(Msg("assistant", reply.say, reply.actions, replay = reply.replay, steps = backend, requestTime = request.ts))
        save()
        // PC 연결 쪽에도 결과를 알린다.
        PcLink.finish(this, request.ts, reply.say, reply.actions)
        waiting.finish(item.id)
        // 화면이 보이지 않으면 결과를 알림으로 남긴다
        if (!shown) {
            WorkNotice.result(this, item.id, text, reply.say)
        }
        // 이 실행이 휴대폰 화면을 맡았으면 에이전트가 띄운 UI를 정리한다.
        if (session.ownsPhone) {
            helpBar?.let { browserPane.removeView(it) }
            helpBar = null
            browserStatus.visibility = View.GONE
            // 답에 결제 단계 어휘가 있는지 본다.
            // true여도 아래 usedByAgent 게이트를 통과해야 help bar가 뜬다
            val pay: Boolean = Regex("(결제|주문|예매|구매)").let { reply.say.contains(it) || reply.say.contains(PAY_INTL) }

            // 결제나 로그인처럼 사용자가 직접 눌러야 하는 단계면 도우미 줄로 결정권을 사용자에게 넘긴다
            val handOff = !hideThisRun && Browser.usedByAgent && (
                Regex("(결제|주문|예매|구매|확정|로그인)[^.!?\\n]{0,30}(직접|눌러|누르|해 주세요|하세요)|직접[^.!?\\n]{0,20}(결제|누르|눌러)").containsMatchIn(reply.say)
                || HANDOFF_INTL.containsMatchIn(reply.say)
            )
            if (handOff) {
                agentOpenedPreview = false
                // Every branch clears usedByAgent, so a later run shows the help bar only if the
                // agent uses the browser again.
                Browser.usedByAgent = false
                browserPane.visibility = View.VISIBLE
                browserStatus.text = if (!pay) {
                    getString(R.string.m_tap_self)
                } else {
                    val topText = getString(R.string.m_pay_self)
                    // Takes the last amount ending in 원 with at least three digit or comma
                    // characters. For example, "3개 12,000원" gives "12,000원". With no match, only
                    // the top text shows.
                    val mainText = Regex("([0-9][0-9,]{2,})\\s*원").findAll(reply.say).lastOrNull()?.value.let { v -> if (v == null) "" else getString(R.string.m_total, v) }
                    topText + mainText
                }
                inputSession = session
                showHelpBar(browserStatus.text.toString())
            } else if (ShortsAuto.justStopped) {
                ShortsAuto.justStopped = false
                Browser.usedByAgent = false
                finishToolPreview()
            } else if (ShortsAuto.running) {
                // 쇼츠 자동 재생 중에는 창을 닫지 않고 펼쳐서 보이게 둔다
                Browser.usedByAgent = false
                browserPane.visibility = View.VISIBLE
                if (browserMini) setBrowserMini(false)
            } else {
                Browser.usedByAgent = false
                finishToolPreview()
            }
        }
        if (voiceBot.talkMode) {
            val cards = (0 until reply.actions.length()).joinToString(". ", transform = CardTitleLookup(reply, this))
            val cardsLine = if (cards.isEmpty()) "" else getString(R.string.m_speak_cards, cards)
            voiceBot.speak(listOf(reply.say, cardsLine).filter { it.isNotBlank() }.joinToString(". "))
        }
    } finally {
        // 어떤 경로로 끝나도 남아 있는 데이터를 정리하고 화면을 갱신한다
        commands.remove(item.id)
        // The work service and the step notice stop only once no other command is still running.
        if (commands.isEmpty()) { WorkService.stop(this); WorkNotice.done(this) }
        if (expandedCommand == item.id) expandedCommand = null
        // A session handed to the help bar through inputSession stays held. Every other session is
        // released here.
        if (inputSession !== session) session.release()
        waiting.release(item.id)
        if (!isDestroyed && !isFinishing) {
            updateBrowserControl()
            paintStatus()
            render(true)
            // The next waiting command starts only when no recovery is pending and the activity is
            // still alive.
            if (!recoveryPending) startNextWaiting()
        }
    }
}
