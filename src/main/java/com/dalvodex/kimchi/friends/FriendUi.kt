/*
 * Builds the small views used across the friends screens in code: name-initial avatars, icon
 * buttons, round labelled buttons, an empty-state column, an unread badge and a divider. Each
 * builder returns a ready view with its own layout params, which are mostly LinearLayout params,
 * and every size is given in dp and turned into pixels through Ui.dp. Avatar colours come from
 * colors(), so a given name gets the same colour pair each time it is drawn.
 */
package com.dalvodex.kimchi.friends

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.dalvodex.kimchi.Lang
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Shared building blocks for the friends UI — the avatar colouring, the circular action buttons,
 * empty states, badges and dividers.
 */
object FriendUi {

    // soft background / dark text pairs, picked per friend by a stable hash
    private val PALETTE = listOf(
        0xFFFFD6CC to 0xFFC2412D, // red
        0xFFFFE7A8 to 0xFF9A6A00, // amber
        0xFFD8F0C2 to 0xFF3F7A22, // green
        0xFFCDE7FF to 0xFF2F66A0, // blue
        0xFFE6D9FF to 0xFF6A47B8, // purple
        0xFFFFD9EC to 0xFFB23A78, // pink
    ).map { (bg, fg) -> bg.toInt() to fg.toInt() }

    /** The Korean pattern in Korean, otherwise the locale's best pattern for [skeleton]. */
    fun dateFmt(ctx: Context, koPattern: String, skeleton: String): SimpleDateFormat =
        if (Lang.isKo(ctx)) SimpleDateFormat(koPattern, Locale.KOREA)
        else Lang.locale(ctx).let { SimpleDateFormat(DateFormat.getBestDateTimePattern(it, skeleton), it) }

    /**
     * floorMod keeps the index in 0..5 even for a negative hashCode; for example, a hash of -7
     * gives floorMod(-7, 6) = 5 and so the pink pair, where -7 % 6 would give -1.
     */
    fun colors(name: String): Pair<Int, Int> = PALETTE[Math.floorMod(name.hashCode(), PALETTE.size)]

    /** A name-initial avatar. */
    fun avatar(ctx: Context, name: String, sizeDp: Int, circle: Boolean = false, ring: Int = 0): View {
        val (c, tc) = colors(name)
        // The letter size is 42% of the box size, so a 40dp avatar gets 16.8. The letter is the
        // first character of the trimmed name, and a blank name shows "?".
        val v = Ui.text(ctx, name.trim().take(1).ifEmpty { "?" }, sizeDp * 0.42f, tc, true).apply {
            gravity = Gravity.CENTER
            includeFontPadding = false
        }
        v.background = GradientDrawable().apply {
            setColor(c)
            // With circle set, the shape is an oval. Otherwise the box is a rounded square whose
            // corner radius is 38% of its side in pixels.
            if (circle) shape = GradientDrawable.OVAL else cornerRadius = Ui.dp(ctx, sizeDp) * 0.38f
            // The optional white ring is drawn as a stroke, and its width is in dp; the default of
            // 0 draws no ring.
            if (ring > 0) setStroke(Ui.dp(ctx, ring), 0xFFFFFFFF.toInt())
        }
        v.layoutParams = LinearLayout.LayoutParams(Ui.dp(ctx, sizeDp), Ui.dp(ctx, sizeDp))
        return v
    }

    /** An icon-only button, padded around the icon. */
    fun icon(ctx: Context, res: Int, tint: Int, sizeDp: Int = 26, padDp: Int = 10,
             onClick: ((View) -> Unit)? = null): ImageView =
        ImageView(ctx).apply {
            setImageResource(res)
            imageTintList = ColorStateList.valueOf(tint)
            setPadding(Ui.dp(ctx, padDp), Ui.dp(ctx, padDp), Ui.dp(ctx, padDp), Ui.dp(ctx, padDp))
            // The padding is added to both sides of the icon, so with the defaults the view is a
            // 26 + 2×10 = 46dp square.
            layoutParams = LinearLayout.LayoutParams(
                Ui.dp(ctx, sizeDp + padDp * 2), Ui.dp(ctx, sizeDp + padDp * 2))
            // A view built without a click handler stays plain and gets no ripple background.
            if (onClick != null) {
                setOnClickListener(onClick)
                isClickable = true
                val v = TypedValue()
                // With resolveRefs set to true, the theme attribute resolves to a drawable
                // resource id that can be set as the background.
                ctx.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, v, true)
                setBackgroundResource(v.resourceId)
            }
        }

    /** A circular icon button with a label under it. */
    fun roundButton(ctx: Context, res: Int, label: String, fill: Int, iconColor: Int,
                    sizeDp: Int = 64, labelColor: Int = 0xFFFFFFFF.toInt(),
                    onClick: (View) -> Unit): LinearLayout =
        Ui.vbox(ctx).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            val circle = FrameLayout(ctx).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(fill) }
                // Only the circle takes clicks, so tapping the label below it does nothing.
                setOnClickListener(onClick); isClickable = true
                // The icon is 42% of the circle, computed with integer division; the default 64dp
                // circle gives 64×42/100 = 26dp.
                addView(ImageView(ctx).apply {
                    setImageResource(res); imageTintList = ColorStateList.valueOf(iconColor)
                }, FrameLayout.LayoutParams(
                    Ui.dp(ctx, sizeDp * 42 / 100), Ui.dp(ctx, sizeDp * 42 / 100), Gravity.CENTER))
            }
            addView(circle, LinearLayout.LayoutParams(Ui.dp(ctx, sizeDp), Ui.dp(ctx, sizeDp)))
            addView(Ui.text(ctx, label, 12f, labelColor).apply {
                gravity = Gravity.CENTER
                setPadding(0, Ui.dp(ctx, 8), 0, 0)
            })
        }

    /** An empty state: mascot, title, subtitle and an optional pill. */
    fun empty(ctx: Context, title: String, sub: String,
              button: String? = null, onClick: (() -> Unit)? = null): LinearLayout =
        Ui.vbox(ctx).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(Ui.dp(ctx, 24), Ui.dp(ctx, 56), Ui.dp(ctx, 24), Ui.dp(ctx, 24))
            addView(ImageView(ctx).apply { setImageResource(R.drawable.ic3_mascot) },
                LinearLayout.LayoutParams(Ui.dp(ctx, 96), Ui.dp(ctx, 96)))
            addView(Ui.text(ctx, title, 17f, Ui.c(ctx, R.color.ink), true).apply {
                gravity = Gravity.CENTER; setPadding(0, Ui.dp(ctx, 16), 0, Ui.dp(ctx, 6))
            })
            addView(Ui.text(ctx, sub, 14f, Ui.c(ctx, R.color.sub)).apply {
                gravity = Gravity.CENTER
            })
            // The pill needs both a label and a callback; if either is null, no button is added.
            if (button != null && onClick != null) {
                // -2 is WRAP_CONTENT in both directions, so the pill sizes itself to its text.
                addView(Ui.pill(ctx, button, Ui.c(ctx, R.color.brand), 0xFFFFFFFF.toInt()) { onClick() },
                    LinearLayout.LayoutParams(-2, -2).apply { topMargin = Ui.dp(ctx, 20) })
            }
        }

    /** An unread-count badge, capped at 99+. */
    fun badge(ctx: Context, n: Int): TextView =
        Ui.text(ctx, if (n > 99) "99+" else n.toString(), 11f, 0xFFFFFFFF.toInt(), true).apply {
            gravity = Gravity.CENTER
            includeFontPadding = false
            // The 20dp minimums keep a one-digit badge square, and longer counts such as "99+"
            // grow wider with 6dp of padding on each side.
            minWidth = Ui.dp(ctx, 20); minHeight = Ui.dp(ctx, 20)
            setPadding(Ui.dp(ctx, 6), 0, Ui.dp(ctx, 6), 0)
            background = Ui.round(0xFFE5484D.toInt(), Ui.dp(ctx, 8))
        }

    fun divider(ctx: Context): View = View(ctx).apply {
        setBackgroundColor(Ui.c(ctx, R.color.line))
        // -1 is MATCH_PARENT, so the line spans the full width of its parent at 1dp tall.
        layoutParams = LinearLayout.LayoutParams(-1, Ui.dp(ctx, 1))
    }
}
