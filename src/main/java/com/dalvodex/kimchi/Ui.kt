/*
 * Builds Android views and drawables in code, with sizes given in dp and converted to pixels
 * through the display density. Small helpers for colour lookup, typefaces and rounded backgrounds
 * feed the larger builders. pill wraps text in a round background with a click handler, and
 * iconBtn adds padding, a ripple and an accessibility label to an icon. vbox, hbox and lp assemble
 * the results into LinearLayout trees.
 */
package com.dalvodex.kimchi

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

object Ui {
    const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * Truncates rather than rounds: at density 2.75, 10dp gives 27.5 and becomes 27 px.
     */
    fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density).toInt()
    fun c(ctx: Context, id: Int) = ContextCompat.getColor(ctx, id)
    fun bold(ctx: Context): Typeface = Typeface.DEFAULT_BOLD
    fun regular(ctx: Context): Typeface = Typeface.DEFAULT

    fun round(fill: Int, radius: Number, stroke: Int = 0, strokePx: Int = 0) =
        GradientDrawable().apply {
            setColor(fill); cornerRadius = radius.toFloat()
            // With the default strokePx of 0 no border is drawn, and the stroke colour is ignored.
            if (strokePx > 0) setStroke(strokePx, stroke)
        }

    fun text(
        ctx: Context, s: String, size: Float = 16f,
        color: Int = c(ctx, R.color.ink), bold: Boolean = false
    ) = TextView(ctx).apply {
        text = s; textSize = size; setTextColor(color)
        // Here bold is the Boolean parameter; bold(ctx) still resolves to the Typeface function.
        typeface = if (bold) bold(ctx) else regular(ctx)
        setLineSpacing(0f, 1.15f)
    }

    fun sheetBg(ctx: Context) = GradientDrawable().apply {
        setColor(c(ctx, R.color.sheet))
        val r = dp(ctx, 28).toFloat()
        // Pairs run top-left, top-right, bottom-right, bottom-left, so only the top corners curve.
        cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
    }

    fun pill(
        ctx: Context, s: String, fill: Int, fg: Int, onClick: (View) -> Unit
    ) = text(ctx, s, 15f, fg, bold = true).apply {
        // A 40dp radius against the 44dp minimum height gives capsule-shaped ends.
        background = round(fill, dp(ctx, 40).toFloat())
        setPadding(dp(ctx, 18), dp(ctx, 10), dp(ctx, 18), dp(ctx, 10))
        gravity = Gravity.CENTER
        minHeight = dp(ctx, 44)
        setOnClickListener(onClick)
    }

    /** 아이콘 — 색은 틴트로. */
    fun icon(ctx: Context, res: Int, tint: Int = c(ctx, R.color.ink)) = ImageView(ctx).apply {
        setImageResource(res); imageTintList = ColorStateList.valueOf(tint)
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    /** 누름 피드백(리플)이 있는 둥근 아이콘 버튼. */
    fun iconBtn(
        ctx: Context, res: Int, name: String, fill: Int = c(ctx, R.color.card),
        tint: Int = c(ctx, R.color.ink), pad: Int = 11, onClick: (View) -> Unit
    ) = icon(ctx, res, tint).apply {
        contentDescription = name
        setPadding(dp(ctx, pad), dp(ctx, pad), dp(ctx, pad), dp(ctx, pad))
        // The ripple is white at 0x33 alpha over the rounded fill; with a null mask, the content
        // layer bounds the ripple.
        background = RippleDrawable(
            ColorStateList.valueOf(0x33FFFFFF.toInt()),
            round(fill, dp(ctx, 40).toFloat()), null
        )
        setOnClickListener(onClick)
    }

    fun vbox(ctx: Context) = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    fun hbox(ctx: Context) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }
    /**
     * weight is 0 by default; e.g. lp(0, WRAP, 1f) lets a child take a share of the leftover
     * width.
     */
    fun lp(w: Int, h: Int, weight: Float = 0f) = LinearLayout.LayoutParams(w, h, weight)
}
