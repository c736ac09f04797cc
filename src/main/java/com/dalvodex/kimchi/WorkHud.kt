/*
 * Draws a full-size overlay that shows work in progress and, by being clickable, keeps touches
 * from reaching what lies beneath. A ValueAnimator loops progress from 0 to 1 every 4.2 seconds
 * and invalidates each step. onDraw then paints, in order, a vignette, scanlines, a brand-tinted
 * sweep band placed by progress, corner brackets, and a blinking LIVE badge timed from startTime.
 * The loop runs only while the view is attached and visible. hologram supplies a separate Paint
 * whose color filter inverts brightness for whatever is drawn with it.
 */
package com.dalvodex.kimchi

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.sin

/**
 * 일꾼의 작업화면 — 업무 진행중을 보여주는 투명 레이어.
 * 강조색은 브랜드 액센트(R.color.brand) 한 가지를 알파로만 굴려요.
 */
@SuppressLint("ViewConstructor")
class WorkHud(ctx: Context) : View(ctx) {

    private val density = resources.displayMetrics.density
    private val brand = ctx.getColor(R.color.brand)
    /**
     * Keeps the brand color's RGB and puts a (0..255) in the top byte. For example, rgba(153) is
     * the brand color at 60% opacity.
     */
    private fun rgba(a: Int): Int = (a shl 24) or (brand and 0x00FFFFFF)
    private var progress = 0f

    private val scan = Paint().apply { color = 0x16000000; strokeWidth = 1f * density }
    private val grid = Paint().apply { color = rgba(20); strokeWidth = 1f * density }
    private val corner = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = brand; strokeWidth = 2.5f * density; style = Paint.Style.STROKE; strokeCap = Paint.Cap.SQUARE
    }
    private val thin = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = rgba(153); strokeWidth = 1f * density; style = Paint.Style.STROKE
    }
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = brand; strokeWidth = 1.5f * density; style = Paint.Style.STROKE
        setShadowLayer(6 * density, 0f, 0f, brand)
    }
    private val sweep = Paint()
    private val vig = Paint()
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = brand }
    private val mono = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt(); textSize = 10.5f * density
        typeface = Typeface.MONOSPACE; letterSpacing = 0.18f
    }
    private val data = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = rgba(176); textSize = 8.5f * density; typeface = Typeface.MONOSPACE
    }
    private val tag = Paint().apply { color = 0xB3000000.toInt() }
    private var startTime = System.currentTimeMillis()

    private val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 4200L; repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { progress = it.animatedValue as Float; invalidate() }
    }

    init {
        isClickable = true // 터치는 소비해 뒤의 앱은 닿지 않게(장벽)
        setLayerType(LAYER_TYPE_SOFTWARE, null) // glow의 그림자 레이어용 소프트웨어 레이어
    }

    /**
     * Starts only if already visible; later visibility changes are handled in onVisibilityChanged.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); if (visibility == VISIBLE) anim.start() }
    override fun onDetachedFromWindow() { anim.cancel(); super.onDetachedFromWindow() }
    override fun onVisibilityChanged(v: android.view.View, vis: Int) {
        super.onVisibilityChanged(v, vis)
        // The isStarted guard keeps a running loop from restarting. Any non-visible state, or
        // being unattached, cancels it.
        if (vis == VISIBLE && isAttachedToWindow) { if (!anim.isStarted) { startTime = System.currentTimeMillis(); anim.start() } }
        else anim.cancel()
    }

    // 의사난수(시드고정) — 매 프레임 같은 패턴
    private fun rnd(n: Int, k: Int): Float {
        val s = kotlin.math.abs(sin(n * 12.9898 + k * 78.233) * 43758.5453)
        return (s - s.toLong()).toFloat()
    }

    override fun onDraw(c: android.graphics.Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0 || h <= 0) return
        // Milliseconds since startTime; only the badge blink reads it.
        val elapsed = System.currentTimeMillis() - startTime

        // 1) 비네트 — 가장자리만 어두워짐.
        vig.shader = RadialGradient(w / 2f, h / 2f, maxOf(w, h) * 0.72f,
            intArrayOf(0x00000000, 0x00000000, 0x66000000), floatArrayOf(0f, 0.62f, 1f), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w, h, vig)

        // 2) 스캔라인
        var y = 0f
        // Draws one hairline every 4dp from top to bottom.
        while (y < h) { c.drawLine(0f, y, w, y, scan); y += 4 * density }

        // 3) 스캔 스윕 — 위에서 아래로 쓸림.
        val band = 110 * density
        // The band's top runs from -band (fully above) at progress 0 to h (fully below) at
        // progress 1. For example, with density 1, h=1000 and progress 0.5 give sy = 0.5·1110 −
        // 110 = 445.
        val sy = progress * (h + band) - band
        // The tint grows from transparent at the top to strongest at the leading bottom edge,
        // where glow draws a shadowed line.
        sweep.shader = LinearGradient(0f, sy, 0f, sy + band,
            intArrayOf(0x00000000, rgba(8), rgba(34)), floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
        c.drawRect(0f, sy, w, sy + band, sweep)
        c.drawLine(0f, sy + band, w, sy + band, glow)

        // 4) 네 모서리 HUD 코너
        val margin = 8 * density
        val len = 22 * density
        val end = margin + len
        // Each corner is two 22dp strokes that start 8dp in from both edges and point inward.
        c.drawLine(margin, margin, end, margin, corner)
        c.drawLine(margin, margin, margin, end, corner)
        val right = w - margin
        c.drawLine(right, margin, right - len, margin, corner)
        c.drawLine(right, margin, right, end, corner)
        val bottom = h - margin
        c.drawLine(margin, bottom, end, bottom, corner)
        c.drawLine(margin, bottom, margin, bottom - len, corner)
        c.drawLine(right, bottom, right - len, bottom, corner)
        c.drawLine(right, bottom, right, bottom - len, corner)

        // 5) LIVE 배지 — 점이 깜빡임
        val bx = end + 10 * density
        val by = margin + 12 * density
        // Dark rounded tag behind the dot and text. It spans from 6dp left of bx to 52dp right of
        // it, and from 11dp above the baseline by to 5dp below.
        c.drawRoundRect(bx - 6 * density, by - 11 * density, 52 * density + bx, 5 * density + by,
            3 * density, 3 * density, tag)
        // The dot is bright for the first 450 ms of each 900 ms cycle and dimmed to alpha 70
        // otherwise. Alpha is restored afterward so the shared Paint stays at full.
        dot.alpha = if (elapsed % 900 < 450L) 255 else 70
        c.drawCircle(2 * density + bx, by - 3.5f * density, 3 * density, dot)
        dot.alpha = 255
        c.drawText("LIVE", bx + 10 * density, by, mono)
    }

    companion object {
        // 대상 콘텐츠의 밝기를 반전해 단색 톤으로 바꾸는 필터.
        fun hologram(): Paint = Paint().apply {
            // Each output R, G and B is a constant minus a weighted sum of the input RGB, and the
            // last row passes alpha through. White (255,255,255) maps to (0,0,0), since
            // 0.299+0.587+0.114=1, 0.2392+0.4696+0.0912=0.8 and 0.22126+0.43438+0.08436=0.74
            // exactly cancel 255, 204 and 188.7. Black maps to (255,204,188.7).
            val m = ColorMatrix(
                floatArrayOf(
                    -0.299f, -0.587f, -0.114f, 0f, 255f,
                    -0.2392f, -0.4696f, -0.0912f, 0f, 204f,
                    -0.22126f, -0.43438f, -0.08436f, 0f, 188.7f,
                    0f, 0f, 0f, 1f, 0f
                )
            )
            colorFilter = ColorMatrixColorFilter(m)
        }
    }
}
