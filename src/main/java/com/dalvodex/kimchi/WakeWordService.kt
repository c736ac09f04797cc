/*
 * Runs a foreground microphone service that keeps restarting a speech recognizer to catch a wake
 * phrase, then takes a spoken command, runs it through Routines.runPrompt on a worker thread and
 * speaks the reply. A string state drives the flow: "wait" listens for the phrase, "cmd" listens
 * for a command, "busy" covers speaking or running a prompt, and "rest" stops listening. Screen
 * and battery broadcasts, recognizer callbacks and speech completions all lead back to
 * reconsider(), which decides whether to listen again. Speech-engine callbacks and the prompt
 * result are posted to the main handler, so the state is changed on the main thread.
 */
package com.dalvodex.kimchi

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class WakeWordService : Service() {

    private val main = Handler(Looper.getMainLooper())
    private var rec: SpeechRecognizer? = null
    private var tts: TextToSpeech? = null
    /**
     * Only "wait" and "rest" are changed by reconsider(); "busy" and "cmd" must be left by the
     * code path that set them.
     */
    private var state = "wait"   // wait | cmd | busy | rest
    private var screenOn = true
    private var charging = false
    /**
     * Percent from 0 to 100, recomputed from level and scale on each battery broadcast.
     */
    private var battery = 100

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // read the current screen state directly, the broadcasts only arrive on change
        screenOn = getSystemService(PowerManager::class.java).isInteractive
        registerReceiver(sys, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF); addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_BATTERY_CHANGED)
        })
        // The engine starts asynchronously, so the voice style is applied only once it reports
        // success.
        tts = TextToSpeech(this) { s -> if (s == TextToSpeech.SUCCESS) VoiceStyle.apply(this, tts) }
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            // Utterance id "yes" is the acknowledgement after the wake phrase, and its end opens
            // command listening; any other finished utterance returns a busy service to waiting.
            override fun onDone(id: String?) { main.post { if (id == "yes") listenCmd() else if (state == "busy") { state = "wait"; reconsider() } } }
            // On an error the state returns to waiting whatever it was, so a failed reply does not
            // leave the service stuck in "busy".
            @Deprecated("old") override fun onError(id: String?) { main.post { if (id == "yes") listenCmd() else { state = "wait"; reconsider() } } }
        })
    }

    /**
     * The foreground start comes first on every command; on Android R and later the microphone
     * type is declared. Id 31 is shared with show(), so later updates replace this notification.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) startForeground(31, note(tr(R.string.b_wake_listening)), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            else startForeground(31, note(tr(R.string.b_wake_listening)))
        } catch (e: Exception) { stopSelf(); return START_NOT_STICKY }   // system denied keep alive
        // Sent by the notification's off action: it clears the stored switch and stops, so start()
        // will not relaunch the service.
        if (intent?.getBooleanExtra("off", false) == true) { set(this, false); stopSelf(); return START_NOT_STICKY }
        running = true
        // A start without the extra keeps the previous pause value.
        if (intent?.hasExtra("pause") == true) paused = intent.getBooleanExtra("pause", false)
        intent?.getStringExtra("test_said")
        reconsider()
        return START_STICKY
    }

    override fun onDestroy() {
        running = false; main.removeCallbacksAndMessages(null)
        runCatching { unregisterReceiver(sys) }
        // Setting "busy" first makes any late recognizer error return early instead of scheduling
        // another reconsider().
        state = "busy"; muteBeep(false); rec?.destroy(); rec = null; tts?.shutdown(); tts = null
        super.onDestroy()
    }

    /**
     * Request codes 31 and 32 differ, so the open and off PendingIntents stay separate.
     */
    private fun note(text: String): Notification {
        val ch = "wake"
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(ch, tr(R.string.b_ch_wake), NotificationManager.IMPORTANCE_MIN))
        // tapping the notification opens the app
        val open = PendingIntent.getActivity(this, 31, Trusted.main(this),
            PendingIntent.FLAG_IMMUTABLE)
        // stop without opening the whole app
        val off = PendingIntent.getService(this, 32,
            Intent(this, WakeWordService::class.java).putExtra("off", true),
            PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, ch)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now).setContentTitle(text).setOngoing(true)
            .setContentIntent(open).setSilent(true)
            .addAction(0, tr(R.string.b_off), off).build()
    }
    private fun show(text: String) = runCatching {
        getSystemService(NotificationManager::class.java).notify(31, note(text))
    }

    private val sys = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            when (i.action) {
                Intent.ACTION_SCREEN_OFF -> screenOn = false
                Intent.ACTION_SCREEN_ON -> screenOn = true
                Intent.ACTION_BATTERY_CHANGED -> {
                    val lvl = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                    val scl = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                    // Example: level 45 with scale 50 gives 45 * 100 / 50 = 90; a scale of 0 is
                    // treated as 1 to avoid dividing by zero.
                    if (lvl >= 0) battery = lvl * 100 / scl.coerceAtLeast(1)
                    val st = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                    charging = st == BatteryManager.BATTERY_STATUS_CHARGING || st == BatteryManager.BATTERY_STATUS_FULL
                }
            }
            // Every received broadcast triggers a recheck, even when nothing changed.
            reconsider()
        }
    }

    private fun reconsider() {
        if (!running) return
        val should = !paused && WakeWord.shouldListen(screenOn, charging, battery)
        // This check follows the running check, so a pause or screen change during a command takes
        // effect only after the state returns to "wait".
        if (state == "busy" || state == "cmd") return
        if (!should) {
            // The rest notice is shown only on entering "rest", not on every broadcast while
            // resting.
            if (state != "rest") { state = "rest"; rec?.cancel(); show(tr(R.string.b_wake_rest)) }
            return
        }
        if (state == "rest") { state = "wait"; show(tr(R.string.b_wake_listening)) }
        listen()
    }

    private var silent = 0
    /**
     * For wake listening (cmd false) partial results are on and offline recognition is preferred,
     * so a phrase can be caught early; commands wait for final results.
     */
    private fun recognizerIntent(cmd: Boolean) = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, Lang.speechTag(this))
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, !cmd)
        .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, !cmd)
        .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, packageName)

    private fun listen() {
        if (!SpeechRecognizer.isRecognitionAvailable(this)) { show(tr(R.string.b_wake_no_speech)); return }
        if (rec == null) rec = SpeechRecognizer.createSpeechRecognizer(this).apply { setRecognitionListener(listener) }
        // The stream is muted before starting so the start beep is silent while waiting; the
        // cancel ends any session still open on the reused recognizer.
        heardSpeech = false; muteBeep(true); rec?.cancel()
        rec?.startListening(recognizerIntent(state == "cmd"))
    }

    private fun listenCmd() { state = "cmd"; show(tr(R.string.b_wake_hearing)); listen() }

    private fun muteBeep(m: Boolean) = runCatching {
        val am = getSystemService(AudioManager::class.java)
        // Only a mute request made in "wait" mutes; every other call, including one made in "cmd",
        // unmutes.
        val d = if (m && state == "wait") AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE
        am.adjustStreamVolume(AudioManager.STREAM_SYSTEM, d, 0)
    }

    private fun handle(said: String, final: Boolean) {
        when (state) {
            "wait" -> {
                // A null match ignores the text; an empty match on a partial result is
                // acknowledged at once, before the final result.
                val cmd = WakeWord.match(said) ?: return
                if (!final && cmd.isEmpty()) {
                    rec?.cancel(); state = "busy"; muteBeep(false)
                    Log.i("KB", "wake heard")
                    tts?.speak(tr(R.string.b_wake_yes), TextToSpeech.QUEUE_FLUSH, null, "yes")
                    return
                }
                if (!final) return  // wait for the final result
                Log.i("KB", "wake heard+ask")
                // Example: a final match of "a" is shorter than 2, so it is treated as the bare
                // phrase and acknowledged; longer text is sent as the command.
                if (cmd.length < 2) { state = "busy"; muteBeep(false); tts?.speak(tr(R.string.b_wake_yes), TextToSpeech.QUEUE_FLUSH, null, "yes") } else ask(cmd)
            }
            "cmd" -> if (final) { if (said.isBlank()) { state = "wait"; reconsider() } else ask(said) }
        }
    }

    private fun ask(text: String) {
        state = "busy"; muteBeep(false); rec?.cancel()
        Log.i("KB", "wake ask " + text); show("🥬 " + text)
        // runPrompt blocks, so it runs off the main thread and its result is posted back.
        Thread {
            val out = Routines.runPrompt(this, tr(R.string.b_wake_tag), text, 33)
            main.post {
                show(tr(R.string.b_wake_listening))
                // Example: "Done ✔  ok" becomes "Done ok"; symbols and unassigned characters are
                // dropped, whitespace collapsed and the text cut to 300 characters.
                val say = out.say.replace(Regex("[\\p{So}\\p{Cn}✔✕➤]"), " ").replace(Regex("\\s+"), " ").trim().take(300)
                // With nothing to speak no utterance callback will fire, so the state must be
                // reset here.
                if (say.isEmpty()) { state = "wait"; reconsider(); return@post }
                VoiceStyle.apply(this, tts)
                tts?.speak(say, TextToSpeech.QUEUE_FLUSH, null, "say")
            }
        }.start()
    }

    private var heardSpeech = false

    private val listener = object : RecognitionListener {
        // The 400 ms delay lets the start beep pass while muted before sound is restored.
        override fun onReadyForSpeech(p: Bundle?) { main.postDelayed({ muteBeep(false) }, 400) }  // restore sound after the start beep
        // silent counts sessions with no speech in a row and sets the delay through
        // WakeWord.backoff.
        override fun onBeginningOfSpeech() { heardSpeech = true; silent = 0 }
        override fun onBufferReceived(b: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onRmsChanged(v: Float) {}
        override fun onPartialResults(b: Bundle?) { handle(b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: return, false) }
        override fun onEvent(t: Int, p: Bundle?) {}
        override fun onResults(b: Bundle?) {
            val said = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: ""
            if (said.isNotBlank()) silent = 0
            // The state is captured first so the checks below can tell whether handle() moved it.
            val s = state; handle(said, true)
            // Waiting began and ended in "wait" with no wake phrase, so the next session starts
            // after the backoff delay.
            if (state == s && state == "wait") main.postDelayed({ reconsider() }, WakeWord.backoff(silent))
            // still in the command phase: go back to waiting
            if (state == "cmd" && s == "cmd") { state = "wait"; reconsider() }
        }
        override fun onError(error: Int) {
            if (state == "busy" || state == "rest") return
            // Errors after speech began leave the silence count unchanged.
            if (!heardSpeech) silent++
            if (state == "cmd") { state = "wait"; show(tr(R.string.b_wake_listening)) }
            val d = when (error) {
                // These errors retry after a fixed second instead of the backoff.
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY, SpeechRecognizer.ERROR_CLIENT -> 1000L
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> { stopSelf(); return }
                else -> WakeWord.backoff(silent)
            }
            main.postDelayed({ reconsider() }, d)
        }
    }

    companion object {
        const val PREF = "wake_on"
        /**
         * Volatile because pause() and other components read these outside the service.
         */
        @Volatile var running = false
        @Volatile var paused = false
        fun on(ctx: Context) = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).getBoolean(PREF, false)
        fun set(ctx: Context, v: Boolean) {
            ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).edit().putBoolean(PREF, v).apply()
            if (v) start(ctx) else ctx.stopService(Intent(ctx, WakeWordService::class.java))
        }
        fun pause(ctx: Context, p: Boolean) {
            // A pause is sent only to a running service, so it never starts the service by itself.
            if (!running) return
            runCatching { ctx.startService(Intent(ctx, WakeWordService::class.java).putExtra("pause", p)) }
        }
        /** Starts listening while the switch is on. A refused background start is dropped. */
        fun start(ctx: Context) {
            if (!on(ctx)) return
            runCatching { ContextCompat.startForegroundService(ctx, Intent(ctx, WakeWordService::class.java)) }
        }
    }
}
