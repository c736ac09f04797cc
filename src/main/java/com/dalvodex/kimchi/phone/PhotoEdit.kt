/*
 * Applies a JSON list of edit ops to a bitmap in order, each step returning a new bitmap that
 * feeds the next, and collects one short Korean note per applied op. Colour filters go through
 * color(), which redraws the image through a ColorMatrix. Crop, resize, rotate and flip change the
 * geometry, and text draws lines onto a mutable copy. Op names that match no branch are skipped
 * and add no note.
 */
package com.dalvodex.kimchi.phone

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import org.json.JSONArray
import org.json.JSONObject

/**
 * 사진 편집 — `photo_edit` op 들을 차례로 적용.
 * 필터(흑백/대비/밝기/채도/따뜻하게/차갑게/세피아) + 회전/뒤집기 +
 * 비율 자르기 + 최대 변 리사이즈 + 글자 합성.
 */
object PhotoEdit {

    /** ops = ["grayscale"] 또는 [{op:"contrast",value:30}] / [{op:"resize",max:1280}] 등. */
    fun apply(src: Bitmap, ops: JSONArray): Pair<Bitmap, List<String>> {
        var b = src
        val notes = mutableListOf<String>()
        for (i in 0 until ops.length()) {
            // A plain string element such as "grayscale" is wrapped as {op: "grayscale"}, so both
            // array forms reach the same when.
            val o = ops.optJSONObject(i) ?: JSONObject().put("op", ops.optString(i))
            // Ops without "value" get 30. For example, "warm" then calls tint(0.3, 0, -0.3), which
            // scales red by 1.12 and blue by 0.88.
            val v = o.optDouble("value", 30.0).toFloat()
            when (o.optString("op").lowercase()) {
                "grayscale", "bw", "흑백" -> { b = color(b, ColorMatrix().apply { setSaturation(0f) }); notes.add("흑백") }
                "contrast" -> { b = color(b, contrast(v)); notes.add("대비 ${sign(v)}") }
                "brightness" -> { b = color(b, brightness(v)); notes.add("밝기 ${sign(v)}") }
                "saturation" -> { b = color(b, ColorMatrix().apply { setSaturation(1f + v / 100f) }); notes.add("채도 ${sign(v)}") }
                "warm" -> { b = color(b, tint(v / 100f, 0f, -v / 100f)); notes.add("따뜻하게") }
                "cool" -> { b = color(b, tint(-v / 100f, 0f, v / 100f)); notes.add("차갑게") }
                "sepia" -> { b = color(b, ColorMatrix().apply { setSaturation(0f); postConcat(ColorMatrix().apply { setScale(1.07f, 0.95f, 0.8f, 1f) }) }); notes.add("세피아") }
                "crop" -> { b = crop(b, o.optString("ratio", "1:1"), o.optString("pos", "center")); notes.add("자르기 ${o.optString("ratio","1:1")}") }
                "resize" -> { b = resize(b, o.optInt("max", 1280)); notes.add("크기 ${b.width}×${b.height}") }
                "rotate" -> { val deg = o.optInt("deg", 90); val m = Matrix().apply { postRotate(deg.toFloat()) }; b = Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true); notes.add("돌리기 ${deg}°") }
                "flip" -> { val m = android.graphics.Matrix().apply { postScale(-1f, 1f) }; b = android.graphics.Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true); notes.add("좌우 뒤집기") }
                "text" -> { b = text(b, o); notes.add("글자 \"${o.optString("text").take(12)}\"") }
            }
        }
        return b to notes
    }

    /**
     * This builds the note suffix. 30 gives "+30", and -12.7 gives "-12" because toInt truncates
     * toward zero.
     */
    private fun sign(v: Float) = (if (v >= 0) "+" else "") + v.toInt()

    /** 비율(가로:세로)에 맞춰 중앙(또는 지정 방향) 자르기. */
    fun crop(b: Bitmap, ratio: String, pos: String = "center"): Bitmap {
        val parts = ratio.split(":", "/", "x").mapNotNull { it.trim().toFloatOrNull() }
        // A ratio that does not parse to exactly two positive numbers, such as "16:9:1" or "a:b",
        // leaves the bitmap unchanged.
        if (parts.size != 2 || parts[0] <= 0 || parts[1] <= 0) return b
        val target = parts[0] / parts[1]; val cur = b.width.toFloat() / b.height
        val w: Int; val h: Int
        // If the image is wider than the target ratio, the full height is kept. A 4000×3000 image
        // cropped to 1:1 gives 3000×3000, and "center" then puts x at 500.
        if (cur > target) { h = b.height; w = (h * target).toInt() } else { w = b.width; h = (w / target).toInt() }
        // The pos value only matters on the axis that was cut, because on the other axis the
        // offset is 0.
        val x = when (pos) { "left" -> 0; "right" -> b.width - w; else -> (b.width - w) / 2 }
        val y = when (pos) { "top" -> 0; "bottom" -> b.height - h; else -> (b.height - h) / 2 }
        return Bitmap.createBitmap(b, x, y, w, h)
    }

    /** 가장 긴 변이 max 를 넘으면 비율 유지해 줄임. */
    fun resize(b: Bitmap, max: Int): Bitmap {
        val m = maxOf(b.width, b.height)
        // A max below 16 is treated as no resize.
        if (m <= max || max < 16) return b
        // Integer math keeps the aspect ratio: 4000×3000 with max 1280 gives 1280×960.
        return Bitmap.createScaledBitmap(b, b.width * max / m, b.height * max / m, true)
    }

    // ── 색 행렬 ──────────────────────────────────────────────

    private fun brightness(v: Float): ColorMatrix { val t = v * 2.55f   // -100..100 → -255..255
        // Adds offset t to R, G and B while leaving alpha alone. A value of 30 adds 76.5.
        return ColorMatrix(floatArrayOf(1f, 0f, 0f, 0f, t, 0f, 1f, 0f, 0f, t, 0f, 0f, 1f, 0f, t, 0f, 0f, 0f, 1f, 0f)) }

    /**
     * Scales the channels about 128, so mid-grey stays fixed. A value of 30 gives s = 1.3 and t =
     * -38.4.
     */
    private fun contrast(v: Float): ColorMatrix { val s = (1f + v / 100f); val t = (1f - s) * 128f
        return ColorMatrix(floatArrayOf(s, 0f, 0f, 0f, t, 0f, s, 0f, 0f, t, 0f, 0f, s, 0f, t, 0f, 0f, 0f, 1f, 0f)) }

    private fun tint(r: Float, g: Float, b: Float) = ColorMatrix().apply { setScale(1f + r * 0.4f, 1f + g * 0.4f, 1f + b * 0.4f, 1f) }

    private fun color(b: Bitmap, m: ColorMatrix): Bitmap {
        // The output is always a new ARGB_8888 bitmap, whatever the config of the source.
        val out = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(out); c.drawBitmap(b, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG).apply { colorFilter = ColorMatrixColorFilter(m) })
        return out
    }

    // ── 글자 합성 ────────────────────────────────────────────

    private fun text(b: Bitmap, o: JSONObject): Bitmap {
        val msg = o.optString("text"); if (msg.isBlank()) return b
        val out = b.copy(Bitmap.Config.ARGB_8888, true)
        val cv = Canvas(out)
        // The size is a percentage of the image width, clamped to 2–30. At 1080 wide the default 7
        // gives 75.6 px.
        val tsize = (b.width * o.optDouble("size", 7.0).toFloat().coerceIn(2f, 30f) / 100f)
        // An unparsable colour string falls back to white instead of throwing.
        val color = runCatching { Color.parseColor(o.optString("color", "#FFFFFF")) }.getOrDefault(Color.WHITE)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = tsize; this.color = color; typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER; setShadowLayer(tsize / 8f, 0f, tsize / 16f, 0xAA000000.toInt())
        }
        // 여러 줄 — 위/가운데/아래 위치.
        val lines = msg.split("\n"); val lh = tsize * 1.25f; val total = lh * lines.size
        val pos = o.optString("pos", "bottom")
        // y is the first line's baseline. For "bottom" with height 1920, tsize 75.6 and two lines,
        // total is 189, so y ≈ 1761.
        val y = when (pos) { "top" -> tsize * 1.4f; "center" -> tsize + (b.height - total) / 2f; else -> tsize + (b.height - total - tsize * 0.6f) }
        // Align.CENTER at width/2 centres each line horizontally, and each following line moves
        // down by lh.
        for ((i, ln) in lines.withIndex()) cv.drawText(ln, b.width / 2f, i * lh + y, p)
        return out
    }
}
