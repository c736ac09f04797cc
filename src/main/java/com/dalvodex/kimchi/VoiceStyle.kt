/*
 * Lists offline voices of one language from a TextToSpeech engine and applies the saved voice and
 * style preset to it. apply reads Prefs and Lang on each call, and an unknown style key falls back
 * to pitch 1.0 and rate 1.05.
 */
package com.dalvodex.kimchi

import android.content.Context
import android.speech.tts.TextToSpeech

/**
 * 폰의 TTS 엔진이 가진 (한국어) 음성 중 선택해 쓰는 헬퍼 + 스타일별 음색(피치/속도) 프리셋.
 */
object VoiceStyle {

    /** 내장(비네트워크) 음성 목록. */
    fun koreanVoices(tts: TextToSpeech?, lang: String = "ko"): List<String> {
        // A null engine or any exception while reading voices gives an empty list.
        return runCatching {
            tts?.voices.orEmpty()
                .filter { it.locale.language == lang && !it.isNetworkConnectionRequired }
                .map { it.name }
                .sorted()
        }.getOrElse { emptyList() }
    }

    /** 언어 + 선택한 음성/스타일 → 음성·피치·속도. */
    fun apply(ctx: Context, tts: TextToSpeech?) {
        tts ?: return
        tts.language = Lang.locale(ctx)
        if (Prefs.getTtsVoice(ctx).isNotEmpty()) {
            // The saved voice is set only if its name exists and matches the current locale's
            // language; otherwise the engine keeps its voice.
            tts.voices?.firstOrNull { it.name == Prefs.getTtsVoice(ctx) && it.locale.language == Lang.locale(ctx).language }
                ?.let { tts.voice = it }
        }
        val (pitch, rate) = STYLES[Prefs.getTtsStyle(ctx)] ?: (1.0f to 1.05f)
        tts.setPitch(pitch)
        tts.setSpeechRate(rate)
    }

    /** (pitch, speechRate). 1.0 = 그대로. */
    val STYLES = linkedMapOf(
        "기본" to (1.0f to 1.05f),
        "여자" to (1.2f to 1.05f),
        "남자" to (0.72f to 1.0f),
        "아이" to (1.5f to 1.1f),
        "차분한" to (0.9f to 0.88f),
    )

    /**
     * Unknown keys are shown as the key itself.
     */
    fun label(ctx: Context, key: String) = when (key) {
        "기본" -> ctx.tr(R.string.s_style_basic)
        "여자" -> ctx.tr(R.string.s_style_female)
        "남자" -> ctx.tr(R.string.s_style_male)
        "아이" -> ctx.tr(R.string.s_style_child)
        "차분한" -> ctx.tr(R.string.s_style_calm)
        else -> key
    }
}
