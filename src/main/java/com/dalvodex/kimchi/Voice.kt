package com.dalvodex.kimchi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

/**
 * 음성 인식(SpeechRecognizer) + TTS.
 * - 핸즈프리 대화 모드: listen → (대기) → speaking → listen 루프.
 * - 버퍼링 청취: 결과가 오면 즉시 재청취하며 누적,
 *   GAP_MS 동안 새 발화가 없으면 완성(finish).
 * - 읽기 전에 기호·이모지를 걸러낸다.
 */
class Voice(
    private val ctx: Context,
    private val onHeard: (String) -> Unit,
    private val onState: (String) -> Unit  // "idle" / "listening" / "partial:<누적>" / "speaking" / "noperm" / "unavailable"
) {
    private val main = Handler(Looper.getMainLooper())
    private var rec: SpeechRecognizer? = null
    private var tts: TextToSpeech? = null
    private var ttsReady = false

    private val buf = StringBuilder()    // 발화 누적 버퍼
    private var active = false           // 버퍼링 청취 중
    private var emptyTries = 0           // 연속된 빈 결과(NO_MATCH/SPEECH_TIMEOUT) 재청취 횟수
    private val GAP_MS = 2200L           // 새 발화 없이 이만큼 침묵하면 문장 완성
    private val doneIfQuiet = Runnable {
        // GAP 동안 새 결과가 없으면 버퍼를 확정한다.
        if (active && buf.isNotEmpty()) { rec?.cancel(); finish() }
    }

    private val listener = object : RecognitionListener {
        override fun onResults(b: Bundle?) {
            // Results that arrive after finish or stopListening are dropped.
            if (!active) return
            val t = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull().orEmpty().trim()
            if (t.isNotEmpty()) {
                if (buf.isNotEmpty()) buf.append(' ')
                buf.append(t); emptyTries = 0
            }
            // This is reached only when this result and all earlier ones were empty.
            if (buf.isEmpty()) { finish(); return }
            onState("partial:$buf")
            startRec()   // 말 멈춰도 즉시 재청취
            // 완성 타이머 갱신
            main.removeCallbacks(doneIfQuiet); main.postDelayed(doneIfQuiet, GAP_MS)
        }
        override fun onPartialResults(b: Bundle?) {
            val t = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
            if (t.isBlank()) return
            // 말하는 중엔 문장 완성 타이머를 멈춘다
            main.removeCallbacks(doneIfQuiet)
            // This is only a preview; partial text is never added to buf.
            onState("partial:" + if (buf.isEmpty()) t else "$buf $t")
        }
        override fun onError(error: Int) {
            if (!active) return
            // NO_MATCH(7)=발화 아닌 잡음, SPEECH_TIMEOUT(6)=장시간 무음 — 둘 다 빈 결과.
            val empty = error == SpeechRecognizer.ERROR_NO_MATCH ||
                error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
            when {
                // The permission check comes first, so a permission error ends listening even when
                // text is buffered. It skips finish, so talk mode does not retry listening.
                error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> { active = false; onState("noperm") }
                buf.isNotEmpty() -> finish()          // 쌓인 내용은 그대로 쓰기
                // At most two quiet retries follow in a row; a non-empty result or listen() resets
                // the count. A third empty error goes to finish.
                empty && emptyTries < 2 -> { emptyTries++; startRec() }  // 조용한 재청취
                else -> finish()                      // 잡음뿐 → 종료
            }
        }
        // 말이 시작되면 문장 완성 타이머를 멈춘다
        override fun onBeginningOfSpeech() { main.removeCallbacks(doneIfQuiet) }
        override fun onRmsChanged(v: Float) {}
        override fun onBufferReceived(b: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(t: Int, p: Bundle?) {}
        override fun onReadyForSpeech(p: Bundle?) {}
    }

    init {
        tts = TextToSpeech(ctx) { s -> if (s == TextToSpeech.SUCCESS) { VoiceStyle.apply(ctx, tts); ttsReady = true } }
            .also { eng ->
                eng.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    // The progress callbacks are posted to the main thread, so onState and listen
                    // run there.
                    override fun onStart(id: String?) { main.post { onState("speaking") } }
                    override fun onDone(id: String?) {
                        main.post { onState("idle"); if (talkMode) listen() }  // 핸즈프리: 말 끝나면 바로 다시 듣기
                    }
                    @Deprecated("old") override fun onError(id: String?) { main.post { onState("idle") } }
                })
            }
    }

    var talkMode: Boolean = false
        set(on) { field = on; if (on) listen() else { stopListening(false); tts?.stop(); onState("idle") } }

    fun listen() {
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) { onState("unavailable"); return }
        tts?.stop()
        buf.clear(); emptyTries = 0; active = true
        startRec(); onState("listening")
    }

    private fun startRec() {
        if (rec == null) rec = SpeechRecognizer.createSpeechRecognizer(ctx).also { it.setRecognitionListener(listener) }
        val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, Lang.speechTag(ctx))
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            // 침묵 길이 힌트 — 긴 발화는 재청취로 누적된다.
            .putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 2500L)
            .putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 2000L)
            .putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 4_000L)
        rec?.cancel()   // 이전 세션 정리 후 재시작
        rec?.startListening(i)
    }

    private fun finish() {
        main.removeCallbacks(doneIfQuiet)
        active = false
        // 버퍼를 확정하고 비운다.
        val t = buf.toString().trim(); buf.clear()
        onState("idle")
        // talkMode is checked again after 400 ms because it may have been turned off in the
        // meantime.
        if (t.isEmpty()) { if (talkMode) main.postDelayed({ if (talkMode) listen() }, 400) }
        else if (talkMode && (t == "그만" || t.startsWith("대화 끝") || t == "종료")) talkMode = false
        else onHeard(t)
    }

    /** 수동 중지 — 쌓인 버퍼가 있으면 전송, send=false면 폐기. */
    fun stopListening(send: Boolean = true) {
        main.removeCallbacks(doneIfQuiet)
        rec?.cancel()
        if (send && active && buf.isNotEmpty()) finish()
        else { active = false; buf.clear(); onState("idle") }
    }

    fun speak(text: String) {
        VoiceStyle.apply(ctx, tts)
        // If nothing is spoken, onDone never fires. Talk mode returns to listening here instead,
        // so the loop does not stall.
        if (!ttsReady || text.isBlank()) { if (talkMode) listen(); return }
        // \p{So} covers other symbols, including many emoji; \p{Cn} covers unassigned code points.
        // Each match becomes a space and runs of spaces are collapsed, so "좋아 ✔ 완료" becomes "좋아
        // 완료".
        val clean = Regex("[\\p{So}\\p{Cn}✔✕➤]").replace(text, " ").replace(Regex("\\s+"), " ").trim()
        // QUEUE_FLUSH drops any speech still queued or playing.
        tts?.speak(clean, TextToSpeech.QUEUE_FLUSH, null, "say-" + System.currentTimeMillis())
    }

    /**
     * startRec recreates the recognizer on demand, but tts stays null after this call.
     */
    fun release() { talkMode = false; main.removeCallbacksAndMessages(null); rec?.destroy(); rec = null; tts?.shutdown(); tts = null }
}
