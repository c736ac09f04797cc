/*
 * Edits one video with media3 Transformer and saves the result to the gallery, and can also pull
 * out a clip's audio as an AAC file. `run` checks the range, builds one `EditedMediaItem` from
 * `Opts` (clip, mute, resize, subtitle overlay, speed) and hands it to `export`. `export` starts
 * the Transformer on the main looper and blocks the calling thread on a latch until the job
 * completes, fails or times out. The caller must not be on the main thread, because the export
 * runs on the main looper while this thread waits.
 */
package com.dalvodex.kimchi.phone

import android.content.Context
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import androidx.media3.common.C
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.SpeedProvider
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.Presentation
import androidx.media3.effect.StaticOverlaySettings
import androidx.media3.effect.TextOverlay
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import org.json.JSONArray
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 폰 안 영상 편집(media3 Transformer) — 구간 자르기, 소리 끄기, 세로 해상도, 배속, 자막 입히기.
 * 결과는 갤러리 Movies/Kimchi 로 저장. Transformer 는 메인 루퍼에서 돌고 호출한 쪽은 끝날 때까지
 * 기다리므로, 메인 스레드가 아닌 곳에서 불러야 한다.
 */
object VideoEdit {

    /** 자막 한 줄 — 초 단위, 자른 뒤 영상의 시작 기준. */
    data class Sub(val start: Double, val end: Double, val text: String)

    /** endMs 0 = 끝까지, height 0 = 원래 크기. */
    data class Opts(
        val startMs: Long,
        val endMs: Long,
        val mute: Boolean,
        val height: Int,
        val speed: Float = 1f,
        val subs: List<Sub> = emptyList(),
        val subPos: String = "bottom",
    )

    /**
     * `uri` is the saved gallery item, or null on any failure; `message` is user-facing text in
     * both cases.
     */
    data class Result(val uri: Uri?, val message: String)

    fun run(ctx: Context, uri: Uri, startMs: Long, endMs: Long, mute: Boolean, height: Int): Result =
        run(ctx, uri, Opts(startMs, endMs, mute, height))

    fun run(ctx: Context, uri: Uri, o: Opts): Result {
        /**
         * A negative start becomes 0, so -500 is treated as the very beginning.
         */
        val start = o.startMs.coerceAtLeast(0)
        /**
         * An `endMs` of 0 skips this check and means "to the end". With start 3000 and end 2000,
         * the edit is refused before any file is written.
         */
        if (o.endMs > 0 && o.endMs <= start) return Result(null, "끝 시각이 시작보다 앞이에요(구간 확인)")
        /**
         * The millisecond timestamp in the name keeps each edit on its own cache file.
         */
        val out = File(ctx.cacheDir, "video/edit_${System.currentTimeMillis()}.mp4")
        out.parentFile?.mkdirs()

        /**
         * Allows up to 900 seconds for the export.
         */
        val err = export(ctx, out, 900) {
            val b = EditedMediaItem.Builder(clip(uri, start, o.endMs)).setRemoveAudio(o.mute)
            val fx = ArrayList<Effect>()
            // Effects run in list order, so the resize happens before the subtitle overlay is
            // drawn. The overlay's font size is computed from that same target height.
            if (o.height > 0) fx += Presentation.createForHeight(o.height)
            if (o.subs.isNotEmpty()) fx += OverlayEffect(listOf(subOverlay(o.subs, o.subPos, o.height)))
            // The first list is for audio processors and stays empty; only the video effects are
            // set, and only when there is at least one.
            if (fx.isNotEmpty()) b.setEffects(Effects(emptyList(), fx))
            if (o.speed != 1f) b.setSpeed(object : SpeedProvider {
                override fun getSpeed(timeUs: Long) = o.speed
                // `TIME_UNSET` means the speed never changes again, so the single `o.speed`
                // applies to the whole clip.
                override fun getNextSpeedChangeTimeUs(timeUs: Long) = C.TIME_UNSET
            })
            b.build()
        }
        /**
         * On failure the partial cache file is removed and the export error is passed on in the
         * message.
         */
        err?.let { out.delete(); return Result(null, "영상 편집 실패: $it") }
        val saved = MediaIo.saveVideo(ctx, out, "kimchi_edit_${System.currentTimeMillis()}.mp4")
            ?: return Result(null, "갤러리에 저장하지 못했음")
        /**
         * If the source was recorded in `OthersMedia`, the saved copy inherits the same source
         * label.
         */
        OthersMedia.carry(ctx, uri, saved)

        val did = ArrayList<String>()
        if (start > 0 || o.endMs > 0)
            /**
             * With start 1500 and end 0 this reads "1.5~끝초"; with end 12000 it reads "1.5~12.0초".
             */
            did += "%.1f~%s초".format(start / 1000.0, if (o.endMs > 0) "%.1f".format(o.endMs / 1000.0) else "끝")
        if (o.mute) did += "소리 끔"
        if (o.height > 0) did += "${o.height}p"
        if (o.speed != 1f) did += "${o.speed}배속"
        if (o.subs.isNotEmpty()) did += "자막 ${o.subs.size}줄"
        return Result(saved, "영상 편집 완료" + (if (did.isEmpty()) "" else "(" + did.joinToString(", ") + ")") +
            " → 갤러리 Movies/Kimchi")
    }

    /** 길이(ms). 0 이하면 못 읽은 것. */
    fun durationMs(ctx: Context, uri: Uri): Long {
        val r = MediaMetadataRetriever()
        return try {
            // `file:` URIs are opened by path; any other scheme goes through the context.
            if (uri.scheme == "file") r.setDataSource(uri.path) else r.setDataSource(ctx, uri)
            // A missing or non-numeric duration gives 0, which callers read as "could not read".
            r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: Throwable) {
            0L
        } finally {
            // `release` is wrapped so a failure there cannot replace the returned value.
            runCatching { r.release() }
        }
    }

    /** 영상의 소리만 AAC(m4a)로 뽑는다. 파일은 부른 쪽이 지운다. 실패하면 null. */
    fun extractAudio(ctx: Context, video: Uri, startMs: Long, endMs: Long): File? {
        val out = File(ctx.cacheDir, "audio/track_${System.currentTimeMillis()}.m4a")
        out.parentFile?.mkdirs()
        // Allows 600 seconds and forces AAC output. Dropping the video track leaves audio only.
        val err = export(ctx, out, 600, MimeTypes.AUDIO_AAC) {
            EditedMediaItem.Builder(clip(video, startMs.coerceAtLeast(0), endMs)).setRemoveVideo(true).build()
        }
        // An empty output counts as a failure even when the export reported success.
        if (err != null || out.length() == 0L) { out.delete(); return null }
        return out
    }

    /** [{start, end, text}] → 자막 목록. 글이 빈 줄은 뺀다. */
    fun subsFrom(a: JSONArray?): List<Sub> {
        if (a == null) return emptyList()
        val out = ArrayList<Sub>()
        for (i in 0 until a.length()) {
            // Entries that are not objects, and entries whose trimmed text is empty, are skipped.
            val o = a.optJSONObject(i) ?: continue
            val t = o.optString("text").trim()
            if (t.isEmpty()) continue
            val s = o.optDouble("start", 0.0)
            // A missing start is 0.0 and a missing end is start + 3, so {start:5, text:"hi"}
            // becomes Sub(5.0, 8.0, "hi").
            out += Sub(s, o.optDouble("end", s + 3.0), t)
        }
        // The overlay picks the first matching line, so when lines overlap, the one that starts
        // earliest wins.
        return out.sortedBy { it.start }
    }

    private fun clip(uri: Uri, startMs: Long, endMs: Long): MediaItem {
        val c = MediaItem.ClippingConfiguration.Builder().setStartPositionMs(startMs)
        // Without an end position, the clip runs to the end of the media.
        if (endMs > 0) c.setEndPositionMs(endMs)
        return MediaItem.Builder().setUri(uri).setClippingConfiguration(c.build()).build()
    }

    /** 지금 시각의 자막을 그리는 글 오버레이. 자막이 없는 구간은 공백 한 칸. */
    private fun subOverlay(subs: List<Sub>, pos: String, height: Int): TextOverlay {
        // Height 720 gives size 45, height 240 gives 15 which is raised to 18, and height 0 gives
        // 56.
        val size = if (height > 0) (height / 16).coerceAtLeast(18) else 56
        // The y anchor is 0.8 for "top", 0 for "center", and -0.8 for "bottom" or any other value.
        val y = when (pos) { "top" -> 0.8f; "center" -> 0f; else -> -0.8f }
        val settings = StaticOverlaySettings.Builder().setBackgroundFrameAnchor(0f, y).build()
        return object : TextOverlay() {
            override fun getText(presentationTimeUs: Long): SpannableString {
                val sec = presentationTimeUs / 1_000_000.0
                // The end time is exclusive: at 3.0 s, Sub(1.0, 3.0, …) no longer shows. Gaps
                // render a single space.
                val t = subs.firstOrNull { sec >= it.start && sec < it.end }?.text ?: " "
                return SpannableString(t).apply {
                    setSpan(ForegroundColorSpan(Color.WHITE), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(AbsoluteSizeSpan(size), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // The translucent black box (alpha 0x99) is added only when there is visible
                    // text, so gaps draw nothing.
                    if (t.isNotBlank()) setSpan(BackgroundColorSpan(0x99000000.toInt()), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            // The same position settings are returned for every frame.
            override fun getOverlaySettings(presentationTimeUs: Long) = settings
        }
    }

    /** [item]을 [out]으로 내보내고 끝날 때까지 기다린다. 오류 문구, 성공이면 null. */
    private fun export(ctx: Context, out: File, timeoutSec: Long, audioMime: String? = null, item: () -> EditedMediaItem): String? {
        // `err` and `transformer` are written on the main thread and read here only after the
        // latch is released.
        val latch = CountDownLatch(1); var err: String? = null; var transformer: Transformer? = null
        Handler(Looper.getMainLooper()).post {
            // Any exception thrown while building or starting also releases the latch, so the
            // waiter returns at once instead of waiting for the timeout.
            try {
                val b = Transformer.Builder(ctx)
                if (audioMime != null) b.setAudioMimeType(audioMime)
                b.addListener(object : Transformer.Listener {
                    override fun onCompleted(c: Composition, r: ExportResult) { latch.countDown() }
                    override fun onError(c: Composition, r: ExportResult, e: ExportException) {
                        err = e.message ?: "변환 실패"; latch.countDown()
                    }
                }).build().also { transformer = it }.start(item(), out.absolutePath)
            } catch (e: Throwable) { err = e.message ?: "변환 실패"; latch.countDown() }
        }
        // On timeout, the transformer is cancelled on the main looper, and this thread waits for
        // that to finish before returning. If `start` was never reached, `transformer` is null and
        // nothing is cancelled.
        if (!latch.await(timeoutSec, TimeUnit.SECONDS)) {
            val stopped = CountDownLatch(1)
            Handler(Looper.getMainLooper()).post { runCatching { transformer?.cancel() }; stopped.countDown() }
            stopped.await()
            return "영상 변환이 너무 오래 걸려 멈춤"
        }
        // Null means the export completed successfully.
        return err
    }
}
