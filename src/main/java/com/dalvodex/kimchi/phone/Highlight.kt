package com.dalvodex.kimchi.phone

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * 영상 1개에서 모션 기반으로 주요 장면을 자동으로 골라 하나의 짧은 영상으로 합성.
 *
 * 알고리즘:
 *  1. 최대 약 240개(최소 0.5초 간격) 프레임 샘플 → 16×9 그레이스케일 지문
 *  2. 연속 프레임 지문 간 차이 = 모션량. 어둡거나 밋밋한 화면은 감점
 *  3. 모션 점수 상위 N개가 서로 구간 길이의 1.5배 안에 겹치지 않게 선정 → 시간순 정렬 → 트리밍 합성
 */
object Highlight {

    /**
     * One trimmed span of the source video in milliseconds; lenMs is negative if endMs precedes
     * startMs, and toString prints both ends in seconds with one decimal.
     */
    data class Seg(val startMs: Long, val endMs: Long) {
        val lenMs get() = endMs - startMs
        override fun toString() = "%.1f~%.1f초".format(startMs / 1000.0, endMs / 1000.0)
    }

    /** 주요 장면 구간 결정 — 로컬 프레임 분석 */
    fun pick(ctx: Context, uri: Uri, targetSec: Int = 30, clipSec: Double = 3.0): List<Seg> {
        val dur = VideoEdit.durationMs(ctx, uri)
        if (dur <= 0) return emptyList()
        // The target length is never below 3000 ms; a video no longer than that is returned whole
        // as one segment.
        val wantMs = (targetSec * 1000L).coerceAtLeast(3000)
        if (dur <= wantMs) return listOf(Seg(0, dur))  // 짧은 영상은 통째
        // Example: dur 600000 ms, defaults → wantMs 30000, clipMs 3000, need 10, stepMs 2500, so
        // 240 frames are sampled.
        val clipMs = (clipSec * 1000).toLong().coerceIn(1500, 8000)
        val need = (wantMs / clipMs).toInt().coerceIn(1, 40)
        val stepMs = (dur / 240).coerceAtLeast(500)

        // 1) 샘플 지문
        val prints = ArrayList<IntArray>(); val times = ArrayList<Long>()
        val ret = MediaMetadataRetriever()
        // Any failure while opening or decoding stops sampling but keeps the prints gathered so
        // far; release runs separately so it happens even after a failure.
        runCatching {
            ret.setDataSource(ctx, uri)
            var t = 0L
            while (t < dur) {
                val f = frame(ret, t)
                // times gets an entry only for decoded frames, so its indices match prints.
                if (f != null) { prints.add(gray(f)); f.recycle(); times.add(t) }
                t += stepMs
            }
        }
        runCatching { ret.release() }
        // With no decodable frame, segments are spread evenly instead of scored.
        if (prints.isEmpty()) return evenly(dur, need, clipMs)

        // 2) 프레임별 점수 = 직전 대비 모션량 + 대비 보너스(어둡거나 밋밋하면 강감점)
        val score = DoubleArray(prints.size)
        for (i in prints.indices) {
            val motion = if (i == 0) 0.0 else {
                var d = 0; val a = prints[i]; val b = prints[i - 1]
                // Motion is the mean absolute difference per cell between this print and the
                // previous one, so it ranges 0..255; the first frame gets 0.
                for (k in a.indices) d += abs(a[k] - b[k])
                d.toDouble() / a.size
            }
            val avgBright = prints[i].average()
            val contrast = prints[i].sumOf { abs(it - avgBright) }.toDouble() / prints[i].size
            // Example: motion 20, brightness 100, contrast 40 → score 20 + 6 = 26; contrast 5
            // gives 20 − 50 = −30, pushing that frame to the bottom of the ranking.
            score[i] = motion + if (contrast < 6 || avgBright < 12) -50.0 else contrast * 0.15
        }

        // 3) 점수 순 선정(겹침 금지)
        val used = LongArray(need) { -1L }
        var filled = 0
        // Frames are visited from highest score down, so used holds times in descending score
        // order.
        outer@ for (i in prints.indices.sortedByDescending { score[it] }) {
            val t = times[i]
            // A candidate within 1.5 × clipMs of an already chosen time is skipped; with clipMs
            // 3000 that is 4500 ms.
            for (k in 0 until filled) if (abs(t - used[k]).toDouble() < clipMs * 1.5) continue@outer
            used[filled++] = t
            if (filled >= need) break
        }
        val picked = used.take(filled).toMutableList()

        // 초반(구간 길이 2배 이내) 장면이 없으면 가장 낮은 점수 하나를 빼고 0초 구간을 넣음
        val result = ArrayList<Seg>(picked.size)
        // When no chosen time is under 2 × clipMs and the list is full, the last entry, which is
        // the lowest-scored, is dropped so adding 0 keeps the count at need; an empty list also
        // gets 0.
        if (picked.all { it >= 2 * clipMs } && picked.size >= need) picked.removeAt(picked.size - 1)
        if (picked.all { it >= 2 * clipMs }) picked.add(0L)

        for (t in picked.sorted()) {
            // Example: t 10000, clipMs 3000 → start 9250, end 12250; the end is clamped to dur.
            val s = (t - clipMs / 4).coerceAtLeast(0)   // 장면 시작 살짝 여유
            result.add(Seg(s, (s + clipMs).coerceAtMost(dur)))
        }
        // Only a segment cut short by the dur clamp can fall under 800 ms and be dropped.
        return result.filter { it.lenMs >= 800 }
    }

    /**
     * Example: dur 600000, n 10, clip 3000 → starts 0, 66333, … 597000; with n 1 the divisor
     * becomes 1 and the single start is 0.
     */
    private fun evenly(dur: Long, n: Int, clip: Long): List<Seg> =
        (0 until n).map { i -> val s = (dur - clip) * i / (n - 1).coerceAtLeast(1); Seg(s, (s + clip).coerceAtMost(dur)) }

    private fun frame(r: MediaMetadataRetriever, t: Long): Bitmap? = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            // Time is converted from ms to µs; CLOSEST_SYNC returns the nearest sync frame, not
            // the exact one.
            r.getScaledFrameAtTime(t * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 32, 18)
        else r.getFrameAtTime(t * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            ?.let { Bitmap.createScaledBitmap(it, 32, 18, true) }
    }.getOrNull()

    private fun gray(b: Bitmap): IntArray {
        // 16×9 다운샘플 + 그레이 (가중 평균)
        val small = if (b.width == 16 && b.height == 9) b else Bitmap.createScaledBitmap(b, 16, 9, true)
        val px = IntArray(16 * 9); small.getPixels(px, 0, 16, 0, 0, 16, 9)
        if (small !== b) small.recycle()
        // ARGB pixels become gray as (3R + 6G + B) / 10, giving 0..255.
        return IntArray(px.size) { i -> val c = px[i]; ((c shr 16 and 255) * 3 + (c shr 8 and 255) * 6 + (c and 255)) / 10 }
    }

    // ── 고른 구간들을 트리밍해 하나의 영상으로 합성 ─────────────────────
    fun build(ctx: Context, uri: Uri, segs: List<Seg>, mute: Boolean = false,
              height: Int = 0, timeoutSec: Long = 900): VideoEdit.Result {
        if (segs.isEmpty()) return VideoEdit.Result(null, "고를 장면이 없음")
        val out = File(ctx.cacheDir, "video/highlight_${System.currentTimeMillis()}.mp4")
        out.parentFile?.mkdirs()

        val latch = CountDownLatch(1); var err: String? = null
        var transformer: Transformer? = null
        // The Transformer is built and started on the main looper while this thread blocks on the
        // latch, so calling build from the main thread would stall until the timeout.
        Handler(Looper.getMainLooper()).post {
            try {
                val items = segs.map { s ->
                    val mi = MediaItem.Builder().setUri(uri)
                        .setClippingConfiguration(MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(s.startMs).setEndPositionMs(s.endMs).build()).build()
                    val b = EditedMediaItem.Builder(mi).setRemoveAudio(mute)
                    // With height 0 no Presentation effect is added and the output keeps the
                    // source size.
                    if (height > 0) b.setEffects(Effects(emptyList(), listOf(Presentation.createForHeight(height))))
                    b.build()
                }
                // One sequence plays the items back to back in segs order.
                val comp = Composition.Builder(EditedMediaItemSequence.Builder(items).build()).build()
                Transformer.Builder(ctx)
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(c: Composition, r: ExportResult) { latch.countDown() }
                        override fun onError(c: Composition, r: ExportResult, e: ExportException) {
                            err = e.message ?: "변환 실패"; latch.countDown()
                        }
                    }).build().also { transformer = it }.start(comp, out.absolutePath)
            } catch (e: Throwable) { err = e.message ?: "변환 실패"; latch.countDown() }
        }
        if (!latch.await(timeoutSec, TimeUnit.SECONDS)) {
            // On timeout the export is cancelled and the partial file deleted on the main looper.
            Handler(Looper.getMainLooper()).post { transformer?.cancel(); out.delete() }
            return VideoEdit.Result(null, "영상 변환이 너무 오래 걸려 멈춤")
        }
        // err is written on the main thread before countDown, so the await makes it visible here.
        err?.let { out.delete(); return VideoEdit.Result(null, "주요 장면 영상 실패: $it") }
        val saved = MediaIo.saveVideo(ctx, out, "kimchi_highlight_${System.currentTimeMillis()}.mp4")
            ?: return VideoEdit.Result(null, "갤러리에 저장하지 못했음")
        OthersMedia.carry(ctx, uri, saved)
        // The reported length is the sum of requested segment lengths, not the measured output.
        val total = segs.sumOf { it.lenMs }
        return VideoEdit.Result(saved, "주요 장면 ${segs.size}개 · %.0f초 영상 완성 → 갤러리 Movies/Kimchi".format(total / 1000.0))
    }
}
