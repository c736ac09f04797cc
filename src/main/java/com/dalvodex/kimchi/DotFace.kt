/*
 * Draws a red rounded-square face with two white oval eyes. The eyes blink for 160 ms at the start
 * of every 4000 ms cycle and sweep sideways while `working` is true. `onSizeChanged` sets the
 * gradients and bounds as fractions of the view size. `onDraw` gets the animation phase from
 * uptime since construction and schedules its own next redraw.
 */
package com.dalvodex.kimchi

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.View

/** 图标式圆角方形 + 竖眼；待命每 4s 眨一次。
 *  跑着时眼睛左右微扫。 */
class DotFace(ctx: Context) : View(ctx) {
    /**
     * The setter invalidates only on a real change, so setting it true starts the per-frame redraw
     * loop in `onDraw`.
     */
    var working = false
        set(v) { if (field != v) { field = v; invalidate() } }

    private val body = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shine = Paint(Paint.ANTI_ALIAS_FLAG)
    private val eye = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private val box = RectF()
    private val t0 = SystemClock.uptimeMillis()

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        box.set(0f, 0f, w.toFloat(), h.toFloat())
        body.shader = LinearGradient(w * 0.2f, 0f, w * 0.8f, h.toFloat(),
            intArrayOf(0xFFFF6A45.toInt(), 0xFFF03A23.toInt(), 0xFFC81E12.toInt()),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        shine.shader = RadialGradient(w * 0.3f, h * 0.18f, w * 0.75f,
            intArrayOf(0x60FFFFFF, 0x00FFFFFF), floatArrayOf(0f, 0.6f), Shader.TileMode.CLAMP)
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        c.drawRoundRect(box, w * 0.375f, w * 0.375f, body)   // 方到接近圆
        c.drawRoundRect(box, w * 0.375f, w * 0.375f, shine)
        val t = SystemClock.uptimeMillis() - t0
        val cyc = 4000L
        val blinkLen = 160L
        val ph = t % cyc
        // Blink scale is a V shape with half = 80: at ph 0 it is 1, at ph 40 it is 0.5, at ph 80
        // it is 0, and it reopens by ph 160.
        var sy = if (ph < blinkLen) { val half = blinkLen / 2; Math.abs(ph - half).toFloat() / half } else 1f
        // The eyes never collapse fully: mid-blink they keep 12% of their full height.
        sy = sy.coerceAtLeast(0.12f)
        // 跑着时眼睛小幅左右扫；待命不动
        val look = if (working) (Math.sin(t / 260.0).toFloat() * w * 0.060f) else 0f
        val rx = w * 0.0725f; val ry = h * 0.105f * sy
        val ey = h * 0.47f
        // Look offset is a sine of period about 1634 ms (2π×260) with amplitude 6% of width, added
        // equally to both eyes.
        c.drawOval(w * 0.345f - rx + look, ey - ry, w * 0.345f + rx + look, ey + ry, eye)
        c.drawOval(w * 0.655f - rx + look, ey - ry, w * 0.655f + rx + look, ey + ry, eye)
        // 待命靠 postInvalidateDelayed 等到下一次眨眼时刻；跑着或正在眨眼时走 VSYNC 连续重绘。看不见就都停
        if (isShown) when {
            // When idle it waits exactly until the next cycle start; for example, at ph 1000 it
            // sleeps 3000 ms.
            working || ph < blinkLen -> postInvalidateOnAnimation()
            else -> postInvalidateDelayed(cyc - ph)
        }
    }
}
