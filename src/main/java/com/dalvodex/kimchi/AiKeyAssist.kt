package com.dalvodex.kimchi

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * API 키 받기 도우미 — 회사의 키 발급 페이지로 안내하고, 사용자가 복사해 온 키를 클립보드에서 골라 연결한다.
 * OpenAI 는 로그인, EXAONE 은 자동 설정이 따로 있어 여기서 다루지 않는다.
 */
object AiKeyAssist {

    /** 회사별 키 모양. 클립보드 글에서 이 모양만 키로 본다. */
    private val SHAPE = mapOf(
        "gemini" to Regex("AIza[0-9A-Za-z_\\-]{30,}"),
        "claude" to Regex("sk-ant-[0-9A-Za-z_\\-]{20,}"),
        "deepseek" to Regex("sk-[0-9A-Za-z]{20,}"),
    )

    fun supports(id: String): Boolean = id in SHAPE

    /** 키 발급 페이지를 앱 브라우저로 연다. */
    fun begin(act: Activity, id: String) {
        val p = AiProviders.ALL.firstOrNull { it.id == id } ?: return
        Browser.openInternal(act, p.keyUrl)
    }

    /** 클립보드에서 이 회사 키 모양의 글을 찾는다. 없으면 null. */
    fun fromClipboard(ctx: Context, id: String): String? {
        val re = SHAPE[id] ?: return null
        val cm = ctx.getSystemService(ClipboardManager::class.java) ?: return null
        val clip = cm.primaryClip ?: return null
        for (i in 0 until clip.itemCount) {
            val t = clip.getItemAt(i).coerceToText(ctx)?.toString().orEmpty()
            re.find(t)?.let { return it.value }
        }
        return null
    }

    /**
     * 키를 회사에 확인하고, 통하면 저장·현재 AI 지정·모델 맞추기까지 한다.
     * [cb] 는 (성공, 모델 이름) 을 화면 스레드에서 받는다.
     */
    fun connect(ctx: Context, id: String, key: String, cb: (Boolean, String) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            // 확인을 먼저 한다 — 틀린 키가 저장돼 있던 키를 덮지 않게.
            val ok = runCatching { AiProviders.check(ctx, id, key) }.getOrDefault(false)
            if (ok) {
                AiProviders.setKey(ctx, id, key)
                AiProviders.setCurrent(ctx, id)
                if (!AiProviders.isManual(ctx, id))
                    AiProviders.latest(id, AiProviders.models(ctx, id))?.let { AiProviders.setModel(ctx, id, it) }
            }
            val model = AiProviders.model(ctx, id)
            main.post { cb(ok, model) }
        }.start()
    }

    /** 클립보드에 남은 키를 지운다. */
    fun clearClip(cm: ClipboardManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) cm.clearPrimaryClip() else cm.setPrimaryClip(ClipData.newPlainText("", ""))
    }
}
