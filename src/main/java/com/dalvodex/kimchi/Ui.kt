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
     * Truncates rather than rounds: at density 2.75, dp(10) is 27.5 and gives 27 pixels.
     */
    fun Context.dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    fun Context.c(id: Int) = ContextCompat.getColor(this, id)
    fun Context.bold(): Typeface = Typeface.DEFAULT_BOLD
    fun Context.regular(): Typeface = Typeface.DEFAULT

    fun round(fill: Int, radius: Float, stroke: Int = 0, strokeW: Int = 0) =
        GradientDrawable().apply {
            setColor(fill); cornerRadius = radius
            // With the default strokeW of 0 no border is drawn, and the stroke colour is ignored.
            if (strokeW > 0) setStroke(strokeW, stroke)
        }

    fun Context.text(
        s: String, size: Float = 16f,
        color: Int = c(R.color.ink), bold: Boolean = false
    ) = TextView(this).apply {
        text = s; textSize = size; setTextColor(color)
        typeface = if (bold) this@text.bold() else this@text.regular()
        // A multiplier of 1.15 adds 15% to each line's height.
        setLineSpacing(0f, 1.15f)
    }

    fun sheetBg(ctx: Context) = GradientDrawable().apply {
        setColor(ctx.c(R.color.sheet))
        val r = ctx.dp(28).toFloat()
        // Corner radii come in x/y pairs: top-left, top-right, bottom-right, bottom-left. Only the
        // top two corners are rounded; the bottom corners stay square.
        cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
    }

    fun Context.pill(
        s: String, fill: Int, fg: Int, onClick: (View) -> Unit
    ) = text(s, 15f, fg, bold = true).apply {
        // A 40dp radius is more than half of the 44dp minimum height, so single-line labels get
        // fully rounded ends.
        background = round(fill, dp(40).toFloat())
        setPadding(dp(18), dp(10), dp(18), dp(10))
        gravity = Gravity.CENTER
        minHeight = dp(44)
        setOnClickListener(onClick)
    }

    /** 아이콘 — 색은 틴트로. */
    fun Context.icon(res: Int, tint: Int = c(R.color.ink)) = ImageView(this).apply {
        setImageResource(res); imageTintList = ColorStateList.valueOf(tint)
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    /** 누름 피드백(리플)이 있는 둥근 아이콘 버튼. */
    fun Context.iconBtn(
        res: Int, name: String, fill: Int = c(R.color.card),
        tint: Int = c(R.color.ink), pad: Int = 11, onClick: (View) -> Unit
    ) = icon(res, tint).apply {
        contentDescription = name
        setPadding(dp(pad), dp(pad), dp(pad), dp(pad))
        // The ripple is white at alpha 0x33. With a null mask, the rounded fill layer also bounds
        // the ripple, so the press effect keeps the button's round shape.
        background = RippleDrawable(
            ColorStateList.valueOf(0x33FFFFFF.toInt()),
            round(fill, dp(40).toFloat()), null
        )
        setOnClickListener(onClick)
    }

    fun vbox(ctx: Context) = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    fun hbox(ctx: Context) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }
    fun lp(w: Int, h: Int, weight: Float = 0f) = LinearLayout.LayoutParams(w, h, weight)
}
