/*
 * Builds a tabbed screen that shows the assistant's areas as rooms: either a swipeable carousel or
 * a two-line staggered overview, with a row of chips and a panel of actions for the selected room
 * below. draw() rebuilds everything from a fresh board snapshot; the room strip sets `cells`,
 * `rooms`, `chipBox` and `onTilt`, and then paintChips() and the panel filler read them. Selecting
 * a room recenters the strip, repaints the chips and refills only the panel through `fillPanel`.
 * An accelerometer listener, active between onResume and onPause, feeds smoothed tilt values to
 * `onTilt` for a parallax effect. Every looping animation is kept in `floats`, so a redraw or
 * pause can stop it.
 */
package com.dalvodex.kimchi

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dalvodex.kimchi.friends.FriendsActivity
import com.dalvodex.kimchi.meeting.MeetingActivity
import com.dalvodex.kimchi.pc.PcLinkActivity
import java.text.NumberFormat
import kotlin.math.abs

class ChongmuActivity : AppCompatActivity() {
    /**
     * Holds the intent extra key that sheet() uses to tell the main screen which sheet to open.
     */
    companion object {
        const val EXTRA_SHEET = "chongmu_sheet"
    }

    /**
     * The container that every helper adds views to; fillPanel points it at the panel for a while,
     * so section(), tiles() and card() write into whichever container is current.
     */
    internal lateinit var box: LinearLayout
    /**
     * The carousel scroll view. It is null in overview mode, which turns center() into a no-op.
     */
    private var strip: HorizontalScrollView? = null
    private var panel: LinearLayout? = null
    /**
     * Rooms currently on screen, in the same order as `cells`, so an index into one matches the
     * other.
     */
    private var rooms: List<Room> = emptyList()
    /**
     * Key of the highlighted room; any key that roomPanel does not list falls through to the
     * command room.
     */
    private var selected = "command"
    /**
     * Rebuilds only the room panel from the values captured by the last draw(); select() calls it
     * when the selection changes.
     */
    private var fillPanel: (() -> Unit)? = null
    /**
     * May be null on devices without the service; every use goes through a safe call.
     */
    private val sensors by lazy { getSystemService(SensorManager::class.java) }
    /**
     * NaN marks the tilt as not yet calibrated: the next sensor event becomes the neutral pose.
     * onResume resets it on every resume.
     */
    private var baseX = Float.NaN
    private var baseY = Float.NaN
    private var chipBox: LinearLayout? = null
    /**
     * Every infinitely repeating animator started for the rooms; map() and onPause cancel and
     * clear them, so none keeps running on views that are gone.
     */
    private val floats = mutableListOf<Animator>()
    /**
     * Smoothed tilt in the range -1..1, shared by the sensor listener and the `onTilt` callbacks.
     */
    private var tiltX = 0f
    private var tiltY = 0f
    // 기울기: 처음 값을 기준으로 -1..1 범위로 맞추고 천천히 따라감
    private val tiltListener = object : SensorEventListener {
        // Dividing by about standard gravity maps each axis to -1..1. Example: an x reading of 4.9
        // gives 0.5; with base 0.1 the offset 0.4 clamps within ±0.45 and scales to 0.889; from
        // tiltX 0 the 0.12 low-pass step gives 0.107.
        override fun onSensorChanged(event: SensorEvent) {
            val rawX = (event.values[0] / 9.8f).coerceIn(-1f, 1f)
            val rawY = (event.values[1] / 9.8f).coerceIn(-1f, 1f)
            // The first reading after calibration is reset becomes the reference, so the phone's
            // resting angle counts as zero tilt.
            if (baseX.isNaN()) { baseX = rawX; baseY = rawY }
            val tx = ((rawX - baseX).coerceIn(-0.45f, 0.45f)) / 0.45f
            val ty = ((rawY - baseY).coerceIn(-0.45f, 0.45f)) / 0.45f
            tiltX += (tx - tiltX) * 0.12f
            tiltY += (ty - tiltY) * 0.12f
            // Does nothing while no room layout has set a callback, for example after onPause.
            onTilt?.invoke()
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }
    /**
     * Set by map() or honeycomb() to match the current layout; it is cleared first on every redraw
     * so it never touches views that are gone.
     */
    private var onTilt: (() -> Unit)? = null
    /**
     * Room views parallel to `rooms`; their left/width are used for snapping, centering and
     * scaling.
     */
    internal var cells: List<View> = emptyList()
    /**
     * True shows the staggered overview instead of the carousel; the header button toggles it.
     */
    private var overview = false
    /**
     * True while a finger is on a carousel cell, so tilt does not overwrite the rotation the touch
     * sets.
     */
    private var touching = false

    /**
     * One room: key drives selection and special cases, badge is shown on chips and in the
     * overview, hot selects the emphasized badge colors, and only the first three chips are drawn
     * on the carousel cell.
     */
    private class Room(
        val key: String,
        val img: Int,
        val name: Int,
        val badge: String,
        val hot: Boolean,
        val chips: List<Pair<Int, String>> = emptyList()
    )

    /**
     * One action tile: on chooses the brand or muted colors for icon and value, and go runs on
     * tap.
     */
    private class Tile(
        val icon: Int,
        val name: String,
        val value: String,
        val on: Boolean,
        val go: () -> Unit
    )

    /**
     * The root container does not clip its children, so scaled or rotated room cells and floating
     * chips can draw past its padding.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        box = Ui.vbox(this).apply {
            setPadding(Ui.dp(this@ChongmuActivity, 18), Ui.dp(this@ChongmuActivity, 14), Ui.dp(this@ChongmuActivity, 18), Ui.dp(this@ChongmuActivity, 30))
            setClipChildren(false)
            setClipToPadding(false)
        }
        val scroll = ScrollView(this).apply { addView(box); setClipChildren(false) }
        /**
         * Content is drawn in onResume rather than here, so counts refresh every time the screen
         * returns.
         */
        setContentView(Tabs.page(this, scroll, 2))
    }

    /**
     * Redraws with fresh data, then resets calibration before registering, so the first reading
     * after resuming becomes the neutral tilt.
     */
    override fun onResume() {
        super.onResume()
        draw()
        baseX = Float.NaN
        sensors?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sensors?.registerListener(tiltListener, it, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    /**
     * Stops sensor delivery, detaches the tilt callback and cancels every looping animator while
     * the screen is hidden; onResume rebuilds them through draw().
     */
    override fun onPause() {
        super.onPause()
        sensors?.unregisterListener(tiltListener)
        onTilt = null
        floats.forEach { it.cancel() }
        floats.clear()
    }

    /**
     * Adds a small heading with fixed spacing above and below to whatever `box` currently is.
     */
    private fun section(t: Int) {
        box.addView(Ui.text(this, getString(t), 13f, Ui.c(this, R.color.sub), true),
            Ui.lp(-1, -2).apply {
                topMargin = Ui.dp(this@ChongmuActivity, 22)
                bottomMargin = Ui.dp(this@ChongmuActivity, 8)
            })
    }

    /**
     * Returns a rounded card container; the caller adds it to the layout.
     */
    private fun card(): LinearLayout = Ui.vbox(this).apply {
        background = Ui.round(Ui.c(this@ChongmuActivity, R.color.card), Ui.dp(this@ChongmuActivity, 20))
        setPadding(Ui.dp(this@ChongmuActivity, 14), Ui.dp(this@ChongmuActivity, 6), Ui.dp(this@ChongmuActivity, 12), Ui.dp(this@ChongmuActivity, 6))
    }

    internal fun toast(s: String) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    }

    /**
     * A borderless single-line input whose keyboard action is send; memoBoard changes the action
     * to done.
     */
    private fun field(hint: Int): EditText = EditText(this).apply {
        setHint(getString(hint))
        typeface = Ui.regular(this@ChongmuActivity)
        textSize = 16f
        setSingleLine()
        imeOptions = EditorInfo.IME_ACTION_SEND
        setTextColor(Ui.c(this@ChongmuActivity, R.color.ink))
        setHintTextColor(Ui.c(this@ChongmuActivity, R.color.sub))
        background = null
        setPadding(Ui.dp(this@ChongmuActivity, 4), Ui.dp(this@ChongmuActivity, 10), Ui.dp(this@ChongmuActivity, 4), Ui.dp(this@ChongmuActivity, 10))
    }

    /**
     * Hands the text to the main screen as a question: CLEAR_TOP with SINGLE_TOP brings an
     * existing instance forward, removing activities above it, and delivers the intent to it. This
     * screen then closes.
     */
    internal fun ask(t: String) {
        startActivity(Trusted.main(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("do_ask", t))
        finish()
    }

    /**
     * Same routing as ask(), but the extra names a sheet for the main screen to open, such as
     * "tasks" or "connections".
     */
    private fun sheet(which: String) {
        startActivity(Trusted.main(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(EXTRA_SHEET, which))
        finish()
    }

    /**
     * Opens another screen with no transition animation and keeps this one in the back stack.
     */
    private fun open(cls: Class<*>) {
        startActivity(Intent(this, cls))
        overridePendingTransition(0, 0)
    }

    // 타일 3개씩 한 줄, 모자란 칸은 빈 자리로 채움
    private fun tiles(list: List<Tile>) {
        // Example: five tiles give one row of three and one row of two that gets one spacer, so
        // every cell keeps a third of the width.
        for (chunk in list.chunked(3)) {
            val line = Ui.hbox(this)
            chunk.forEachIndexed { i, t ->
                val cell = Ui.vbox(this).apply {
                    background = Ui.round(Ui.c(this@ChongmuActivity, R.color.card), Ui.dp(this@ChongmuActivity, 18))
                    setPadding(Ui.dp(this@ChongmuActivity, 12), Ui.dp(this@ChongmuActivity, 12), Ui.dp(this@ChongmuActivity, 10), Ui.dp(this@ChongmuActivity, 12))
                    // Name and value are read together by accessibility services, because the cell
                    // itself is the click target.
                    contentDescription = t.name + " " + t.value
                    setOnClickListener { t.go() }
                }
                val top = Ui.hbox(this).apply { gravity = Gravity.CENTER_VERTICAL }
                top.addView(Ui.icon(this, t.icon, Ui.c(this, if (t.on) R.color.brand else R.color.sub)),
                    Ui.lp(Ui.dp(this, 22), Ui.dp(this, 22)))
                top.addView(Ui.text(this, t.value, 20f, Ui.c(this, if (t.on) R.color.ink else R.color.sub), true).apply {
                    gravity = Gravity.END
                }, Ui.lp(0, -2, 1f))
                cell.addView(top, Ui.lp(-1, -2))
                cell.addView(Ui.text(this, t.name, 13f, Ui.c(this, R.color.ink), true).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ChongmuActivity, 10) })
                // The 8dp start margin on every cell but the first makes the gaps between cells.
                line.addView(cell, Ui.lp(0, -2, 1f).apply {
                    if (i > 0) marginStart = Ui.dp(this@ChongmuActivity, 8)
                })
            }
            // Spacers take the same weight and margin as real cells, so a short last row lines up
            // with the full rows above.
            repeat(3 - chunk.size) {
                line.addView(View(this), Ui.lp(0, 1, 1f).apply { marginStart = Ui.dp(this@ChongmuActivity, 8) })
            }
            box.addView(line, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@ChongmuActivity, 8) })
        }
    }

    /**
     * The value defaults to the on/off label for `ok`; when not ok the value is drawn in the brand
     * color so problems stand out.
     */
    private fun check(card: LinearLayout, icon: Int, name: String, ok: Boolean,
                      value: String = getString(if (ok) R.string.cm_on else R.string.cm_off),
                      go: () -> Unit) {
        val row = Ui.hbox(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, Ui.dp(this@ChongmuActivity, 10), 0, Ui.dp(this@ChongmuActivity, 10))
            // The whole row is one accessibility label and click target; the caret icon is only
            // decoration.
            contentDescription = "$name $value"
            setOnClickListener { go() }
        }
        row.addView(Ui.icon(this, icon, Ui.c(this, R.color.iconInk)).apply {
            background = Ui.round(Ui.c(this@ChongmuActivity, R.color.soft), Ui.dp(this@ChongmuActivity, 11))
            setPadding(Ui.dp(this@ChongmuActivity, 8), Ui.dp(this@ChongmuActivity, 8), Ui.dp(this@ChongmuActivity, 8), Ui.dp(this@ChongmuActivity, 8))
        }, Ui.lp(Ui.dp(this, 36), Ui.dp(this, 36)).apply { marginEnd = Ui.dp(this@ChongmuActivity, 12) })
        row.addView(Ui.text(this, name, 16f, Ui.c(this, R.color.ink), true), Ui.lp(0, -2, 1f))
        row.addView(Ui.text(this, value, 14f, Ui.c(this, if (ok) R.color.sub else R.color.brand), !ok).apply {
            maxLines = 1
        }, Ui.lp(-2, -2).apply { marginEnd = Ui.dp(this@ChongmuActivity, 4) })
        row.addView(Ui.icon(this, R.drawable.ic5_caret_right, Ui.c(this, R.color.sub)),
            Ui.lp(Ui.dp(this, 18), Ui.dp(this, 18)))
        card.addView(row, Ui.lp(-1, -2))
    }

    // 방 맵: 가로 캐러셀 + 터치/기울기 회전 + 손을 떼면 가장 가까운 방으로 스냅
    private fun map(list: List<Room>, working: Boolean) {
        // Stops the previous layout's animators and tilt callback before any view is rebuilt;
        // overview mode hands off to honeycomb() after that cleanup.
        floats.forEach { it.cancel() }
        floats.clear()
        rooms = list
        onTilt = null
        if (overview) {
            honeycomb(list, working)
            return
        }
        // Each cell is 62% of the screen width, and side padding of half the rest lets the first
        // and last cells sit centered. Example: 1080px gives w=669 and side=205.
        val screen = resources.displayMetrics.widthPixels
        val w = (screen * 0.62f).toInt()
        val side = (screen - w) / 2
        val row = Ui.hbox(this).apply {
            setPadding(side, 0, side, 0)
            // Clipping is off all the way down, so cells scaled or rotated in 3D are not cut at
            // the edges.
            setClipChildren(false)
            setClipToPadding(false)
        }
        val sc = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            setClipChildren(false)
            setClipToPadding(false)
            addView(row)
        }
        strip = sc
        cells = list.mapIndexed { i, room ->
            val cell = FrameLayout(this).apply {
                setClipChildren(false)
                setClipToPadding(false)
                contentDescription = getString(R.string.cm_map_cd, getString(room.name), room.badge)
                // A larger camera distance weakens perspective during the 3D rotations, so cells
                // do not distort heavily when tilted.
                cameraDistance = resources.displayMetrics.density * 12000
                setOnClickListener { select(room.key, true) }
            }
            // First child (index 0) is the ground shadow; the tilt callback relies on that
            // position to shift it.
            cell.addView(View(this).apply {
                background = GradientDrawable().apply {
                    setShape(GradientDrawable.OVAL)
                    setGradientType(GradientDrawable.RADIAL_GRADIENT)
                    setGradientRadius(w * 0.38f)
                    setColors(intArrayOf(0x99000000.toInt(), 0))
                }
            }, FrameLayout.LayoutParams((0.8f * w).toInt(), Ui.dp(this, 34), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
                bottomMargin = Ui.dp(this@ChongmuActivity, 2)
            })
            // Only the command room, and only while work is running, gets a pulsing glow behind
            // its image, and later a bouncing face.
            if (room.key == "command" && working) {
                val glow = View(this).apply {
                    background = GradientDrawable().apply {
                        setShape(GradientDrawable.OVAL)
                        setGradientType(GradientDrawable.RADIAL_GRADIENT)
                        setGradientRadius(0.5f * w)
                        setColors(intArrayOf(0x66F2452E, 0xF2452E))
                    }
                }
                cell.addView(glow, FrameLayout.LayoutParams(-1, -1))
                // Pulses scale 0.8→1.15 and alpha 0.5→1 over 1100ms, reversing forever; it is kept
                // in `floats` so it can be cancelled.
                floats += ObjectAnimator.ofPropertyValuesHolder(glow,
                    PropertyValuesHolder.ofFloat("scaleX", 0.8f, 1.15f),
                    PropertyValuesHolder.ofFloat("scaleY", 0.8f, 1.15f),
                    PropertyValuesHolder.ofFloat("alpha", 0.5f, 1f)).apply {
                    setDuration(1100)
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.REVERSE
                    start()
                }
            }
            val img = ImageView(this).apply {
                setImageResource(room.img)
                scaleType = ImageView.ScaleType.FIT_CENTER
                cameraDistance = resources.displayMetrics.density * 9000
            }
            cell.addView(img, FrameLayout.LayoutParams(-1, -1).apply { bottomMargin = Ui.dp(this@ChongmuActivity, 14) })
            // Finger position turns the image toward the touch: at the right edge e.x/width=1
            // gives rotationY (0.5)*22 = 11°. Returning false lets click and scroll handling go
            // on.
            cell.setOnTouchListener { v, e ->
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                        touching = true
                        img.animate().rotationY((e.x / v.width - 0.5f) * 22f)
                            .rotationX((0.5f - e.y / v.height) * 22f).setDuration(70).start()
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        touching = false
                        img.animate().rotationX(0f).rotationY(0f).setDuration(220).start()
                    }
                }
                false
            }
            // Chip k goes to corner spots[k]: top-start, top-end, then bottom-end; take(3) keeps k
            // inside this list.
            val spots = listOf(Gravity.TOP or Gravity.START, Gravity.TOP or Gravity.END, Gravity.BOTTOM or Gravity.END)
            room.chips.take(3).forEachIndexed { k, (icon, label) ->
                val chip = Ui.hbox(this).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(Ui.dp(this@ChongmuActivity, 9), Ui.dp(this@ChongmuActivity, 5), Ui.dp(this@ChongmuActivity, 11), Ui.dp(this@ChongmuActivity, 5))
                    // The "float" tag marks chips for the tilt callback, which moves them the
                    // opposite way from the shadow.
                    tag = "float"
                    background = Ui.round(0xE61B1D22.toInt(), Ui.dp(this@ChongmuActivity, 16),
                        Ui.c(this@ChongmuActivity, R.color.line), Ui.dp(this@ChongmuActivity, 1))
                    elevation = Ui.dp(this@ChongmuActivity, 6).toFloat()
                }
                chip.addView(Ui.icon(this, icon, Ui.c(this, R.color.brand)),
                    Ui.lp(Ui.dp(this, 16), Ui.dp(this, 16)).apply { marginEnd = Ui.dp(this@ChongmuActivity, 5) })
                chip.addView(Ui.text(this, label, 14f, Ui.c(this, R.color.ink), true))
                cell.addView(chip, FrameLayout.LayoutParams(-2, -2, spots[k]).apply {
                    topMargin = Ui.dp(this@ChongmuActivity, if (k == 0) 26 else 6)
                    bottomMargin = Ui.dp(this@ChongmuActivity, 46)
                    marginStart = Ui.dp(this@ChongmuActivity, 2)
                    marginEnd = Ui.dp(this@ChongmuActivity, 2)
                })
                // Each chip bobs 6dp, with longer periods and later starts for later chips so they
                // do not move in sync; k=2 gives 2020ms after 400ms.
                floats += ObjectAnimator.ofFloat(chip, "translationY", 0f, -Ui.dp(this, 6).toFloat()).apply {
                    setDuration(260L * k + 1500L)
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.REVERSE
                    interpolator = AccelerateDecelerateInterpolator()
                    startDelay = k * 200L
                    start()
                }
            }
            // Per-room period 2100+190i ms and delay 140i ms keep the images out of phase.
            // Example: i=3 runs 2670ms starting after 420ms.
            floats += ObjectAnimator.ofFloat(img, "translationY", 0f, -Ui.dp(this, 8).toFloat()).apply {
                setDuration(190L * i + 2100L)
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                interpolator = AccelerateDecelerateInterpolator()
                startDelay = i * 140L
                start()
            }
            if (room.key == "command" && working) {
                val face = DotFace(this)
                cell.addView(face, FrameLayout.LayoutParams(Ui.dp(this, 34), Ui.dp(this, 34), Gravity.TOP or Gravity.CENTER_HORIZONTAL))
                floats += ObjectAnimator.ofFloat(face, "translationY", 0f, -Ui.dp(this, 9).toFloat()).apply {
                    setDuration(420)
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.REVERSE
                    start()
                }
            }
            // Cell height is 98% of its width; the strip height below adds 8dp to that.
            row.addView(cell, Ui.lp(w, (w * 0.98f).toInt()))
            cell
        }
        // 가운데에서 멀어진 방은 작고 흐리게
        val shape = MapShape(sc, this, w)
        // Reshapes on every scroll step, so scaling follows the finger and smooth scrolls.
        sc.setOnScrollChangeListener { _, _, _, _, _ -> shape() }
        // On release, waits 120ms, then selects the cell whose center is nearest the viewport
        // center; select() then scrolls it to the center. Returning false keeps normal scrolling.
        sc.setOnTouchListener { _, e ->
            if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
                sc.postDelayed({
                    val mid = sc.scrollX + sc.width / 2f
                    val near = cells.indices.minByOrNull { abs(cells[it].left + cells[it].width / 2f - mid) } ?: 0
                    select(rooms[near].key, true)
                }, 120)
            }
            false
        }
        // Negative margins cancel the 18dp padding of `box`, so the strip spans the screen width
        // that `side` was computed from.
        box.addView(sc, Ui.lp(-1, (w * 0.98f).toInt() + Ui.dp(this, 8)).apply {
            topMargin = Ui.dp(this@ChongmuActivity, 8)
            marginStart = -Ui.dp(this@ChongmuActivity, 18)
            marginEnd = -Ui.dp(this@ChongmuActivity, 18)
        })
        val chips = Ui.hbox(this)
        // The chip row is stored for paintChips(), which draw() calls right after this returns.
        chipBox = chips
        box.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(chips)
        }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ChongmuActivity, 6) })
        // Posted because cell positions are only known after layout; it jumps to the current room
        // without animation. Example: first cell, 205+334-540 = -1, clamped to 0.
        sc.post {
            center(selected, false)
            shape()
        }
        // Moves only the selected cell: images (not the face) rotate up to 12°/9° unless a finger
        // is down, float chips slide against the tilt, and the index 0 shadow slides with it,
        // giving parallax.
        onTilt = {
            val cell = cells.getOrNull(rooms.indexOfFirst { it.key == selected }) as? ViewGroup
            if (cell != null) {
                for (k in 0 until cell.childCount) {
                    val child = cell.getChildAt(k)
                    if (child is ImageView && child !is DotFace) {
                        if (!touching) {
                            child.rotationY = tiltX * 12f
                            child.rotationX = tiltY * 9f
                        }
                    } else if (child.tag == "float") {
                        child.translationX = -tiltX * Ui.dp(this, 12)
                    } else if (k == 0) {
                        child.translationX = tiltX * Ui.dp(this, 10)
                    }
                }
            }
        }
    }

    // 개요: 두 줄 벌집 배치, 방을 누르면 그 방으로 돌아감
    private fun honeycomb(list: List<Room>, working: Boolean) {
        // Two staggered lines: perRow=(n+1)/2, and the width is split into perRow+0.5 cells so the
        // half-cell offset of the second line fits. With 7 rooms perRow is 4 and s is
        // (screen-36dp)/4.5.
        val screen = resources.displayMetrics.widthPixels
        val perRow = (list.size + 1) / 2
        val s = ((screen - Ui.dp(this, 36)) / (perRow + 0.5f)).toInt()
        val hive = FrameLayout(this).apply {
            setClipChildren(false)
            setClipToPadding(false)
        }
        cells = list.mapIndexed { i, room ->
            val line = i / perRow
            val col = i % perRow
            // Tapping a cell leaves overview, selects that room and redraws, which puts the
            // carousel back centered on it.
            val cell = FrameLayout(this).apply {
                setClipChildren(false)
                contentDescription = getString(R.string.cm_map_cd, getString(room.name), room.badge)
                cameraDistance = resources.displayMetrics.density * 9000
                setOnClickListener {
                    overview = false
                    selected = room.key
                    this@ChongmuActivity.draw()
                }
                alpha = 0f
                scaleX = 0.7f
                scaleY = 0.7f
            }
            // Cells pop in one after another, 60ms apart, with an overshoot. These one-shot
            // animations are not kept in `floats`.
            cell.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setStartDelay(i * 60L).setDuration(260)
                .setInterpolator(OvershootInterpolator(1.4f)).start()
            cell.addView(View(this).apply {
                background = GradientDrawable().apply {
                    setShape(GradientDrawable.OVAL)
                    setGradientType(GradientDrawable.RADIAL_GRADIENT)
                    setGradientRadius(s * 0.36f)
                    setColors(intArrayOf(0x99000000.toInt(), 0))
                }
            }, FrameLayout.LayoutParams((s * 0.8f).toInt(), Ui.dp(this, 22), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
                bottomMargin = Ui.dp(this@ChongmuActivity, 20)
            })
            val img = ImageView(this).apply {
                setImageResource(room.img)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            // The image is square at s; the 22dp added to the cell height leaves room for the name
            // label at the bottom.
            cell.addView(img, FrameLayout.LayoutParams(-1, s))
            floats += ObjectAnimator.ofFloat(img, "translationY", 0f, -Ui.dp(this, 5).toFloat()).apply {
                setDuration(170L * i + 1900L)
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                interpolator = AccelerateDecelerateInterpolator()
                startDelay = i * 120L
                start()
            }
            if (room.key == "command" && working) {
                val face = DotFace(this)
                cell.addView(face, FrameLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24), Gravity.TOP or Gravity.START))
                floats += ObjectAnimator.ofFloat(face, "translationY", 0f, -Ui.dp(this, 7).toFloat()).apply {
                    setDuration(420)
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.REVERSE
                    start()
                }
            }
            if (room.badge.isNotEmpty()) {
                cell.addView(Ui.text(this, room.badge, 13f, if (room.hot) Color.WHITE else Ui.c(this, R.color.ink), true).apply {
                    background = Ui.round(Ui.c(this@ChongmuActivity, if (room.hot) R.color.brand else R.color.soft), Ui.dp(this@ChongmuActivity, 14))
                    setPadding(Ui.dp(this@ChongmuActivity, 9), Ui.dp(this@ChongmuActivity, 3), Ui.dp(this@ChongmuActivity, 9), Ui.dp(this@ChongmuActivity, 3))
                    gravity = Gravity.CENTER
                    minWidth = Ui.dp(this@ChongmuActivity, 28)
                    elevation = Ui.dp(this@ChongmuActivity, 4).toFloat()
                }, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END))
            }
            val on = room.key == selected
            cell.addView(Ui.text(this, getString(room.name), 13f, Ui.c(this, if (on) R.color.ink else R.color.sub), on).apply {
                gravity = Gravity.CENTER
                maxLines = 1
            }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
            hive.addView(cell, FrameLayout.LayoutParams(s, Ui.dp(this, 22) + s).apply {
                leftMargin = col * (Ui.dp(this@ChongmuActivity, 6) + s) +
                    (if (line == 1) s / 2 + Ui.dp(this@ChongmuActivity, 3) else 0)
                topMargin = line * (Ui.dp(this@ChongmuActivity, 34) + s)
            })
            cell
        }
        // Height covers two cells of s+22dp plus 24dp, leaving room for the 34dp offset of the
        // second line.
        box.addView(hive, Ui.lp(-1, (s + Ui.dp(this, 22)) * 2 + Ui.dp(this, 24)).apply {
            topMargin = Ui.dp(this@ChongmuActivity, 16)
        })
        // Clearing the strip makes center() do nothing while the overview is shown.
        strip = null
        val chips = Ui.hbox(this)
        box.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(chips)
        }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ChongmuActivity, 6) })
        chipBox = chips
        // Tilts every cell's image, taken as child 1 because the shadow is always added first at
        // index 0.
        onTilt = {
            cells.forEach { v ->
                val img = (v as ViewGroup).getChildAt(1)
                img.rotationY = tiltX * 14f
                img.rotationX = tiltY * 10f
            }
        }
    }

    /**
     * Scrolls so the room's cell center meets the strip center, clamped at 0; it returns quietly
     * if there is no strip or the key is unknown.
     */
    private fun center(key: String, smooth: Boolean) {
        val strip = strip ?: return
        val cell = cells.getOrNull(rooms.indexOfFirst { it.key == key }) ?: return
        val x = (cell.left + cell.width / 2 - strip.width / 2).coerceAtLeast(0)
        if (smooth) strip.smoothScrollTo(x, 0) else strip.scrollTo(x, 0)
    }

    /**
     * Centering and the chip colors always update, but the panel is rebuilt only when the key
     * actually changes, so re-tapping the current room keeps its inputs as they are.
     */
    private fun select(key: String, smooth: Boolean) {
        val changed = selected != key
        selected = key
        center(key, smooth)
        paintChips()
        if (changed) fillPanel?.invoke()
    }

    /**
     * Rebuilds every chip, so exactly one shows as selected: the white label on brand for the
     * current room, with its badge colors inverted.
     */
    private fun paintChips() {
        val chipBox = chipBox ?: return
        chipBox.removeAllViews()
        for (room in rooms) {
            val on = room.key == selected
            val chip = Ui.hbox(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(Ui.dp(this@ChongmuActivity, 13), Ui.dp(this@ChongmuActivity, 8), Ui.dp(this@ChongmuActivity, 9), Ui.dp(this@ChongmuActivity, 8))
                background = Ui.round(Ui.c(this@ChongmuActivity, if (on) R.color.brand else R.color.card), Ui.dp(this@ChongmuActivity, 20))
                contentDescription = getString(R.string.cm_map_cd, getString(room.name), room.badge)
                setOnClickListener { select(room.key, true) }
            }
            chip.addView(Ui.text(this, getString(room.name), 14f, if (on) Color.WHITE else Ui.c(this, R.color.ink), on))
            if (room.badge.isNotEmpty()) {
                // Badge text is brand-colored on the white badge of the selected chip, white on
                // the brand-colored badge of a hot room, and muted otherwise.
                val fg = when {
                    on -> Ui.c(this, R.color.brand)
                    room.hot -> Color.WHITE
                    else -> Ui.c(this, R.color.sub)
                }
                chip.addView(Ui.text(this, room.badge, 12f, fg, true).apply {
                    background = Ui.round(if (on) Color.WHITE else Ui.c(this@ChongmuActivity, if (room.hot) R.color.brand else R.color.soft),
                        Ui.dp(this@ChongmuActivity, 11))
                    setPadding(Ui.dp(this@ChongmuActivity, 7), Ui.dp(this@ChongmuActivity, 1), Ui.dp(this@ChongmuActivity, 7), Ui.dp(this@ChongmuActivity, 1))
                    gravity = Gravity.CENTER
                    minWidth = Ui.dp(this@ChongmuActivity, 22)
                }, Ui.lp(-2, -2).apply { marginStart = Ui.dp(this@ChongmuActivity, 7) })
            }
            chipBox.addView(chip, Ui.lp(-2, -2).apply { marginEnd = Ui.dp(this@ChongmuActivity, 8) })
        }
    }

    internal fun draw() {
        fun drawCount(i: Int) = i.toString()

        // Everything, header included, is rebuilt from scratch, so every path that changes data
        // just calls draw() again.
        box.removeAllViews()
        val board = Chongmu.board(this)
        // Work counts as running whenever the step text is non-blank; this drives the header
        // label, the command badge and glow, and the stop row.
        val working = WorkNotice.step.isNotBlank()
        val c = Chongmu.checks(this)
        // A null onTime hides the on-time row; the `?: true` default only keeps the non-null
        // Boolean valid in that case.
        val aiOk = c.aiOk; val notifOk = c.notif; val showOnTime = c.onTime != null; val onTime = c.onTime ?: true; val smsOk = c.sms; val listenOk = c.listen; val off = c.off

        // 헤더: 도트 페이스 + 제목 + 상태칩 + 개요 토글
        box.addView(Ui.hbox(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(DotFace(this@ChongmuActivity), Ui.lp(Ui.dp(this@ChongmuActivity, 44), Ui.dp(this@ChongmuActivity, 44)).apply { marginEnd = Ui.dp(this@ChongmuActivity, 12) })
            addView(Ui.text(this@ChongmuActivity, getString(R.string.cm_title), 26f, Ui.c(this@ChongmuActivity, R.color.ink), true), Ui.lp(0, -2, 1f))
            addView(Ui.text(this@ChongmuActivity, getString(if (working) R.string.cm_working else R.string.cm_idle), 13f, if (working) Color.WHITE else Ui.c(this@ChongmuActivity, R.color.sub), true).apply {
                background = Ui.round(Ui.c(this@ChongmuActivity, if (working) R.color.brand else R.color.card), Ui.dp(this@ChongmuActivity, 20))
                setPadding(Ui.dp(this@ChongmuActivity, 12), Ui.dp(this@ChongmuActivity, 6), Ui.dp(this@ChongmuActivity, 12), Ui.dp(this@ChongmuActivity, 6))
            })
            // Icon, label and colors all reflect the current mode; tapping flips `overview` and
            // redraws, which picks the carousel or the honeycomb.
            addView(Ui.iconBtn(this@ChongmuActivity, if (overview) R.drawable.ic5_arrows_out_simple else R.drawable.ic5_squares_four,
                getString(if (overview) R.string.cm_view_room else R.string.cm_view_all), Ui.c(this@ChongmuActivity, if (overview) R.color.brand else R.color.card), if (overview) Color.WHITE else Ui.c(this@ChongmuActivity, R.color.ink)) {
                overview = !overview
                this@ChongmuActivity.draw()
            }, Ui.lp(Ui.dp(this@ChongmuActivity, 40), Ui.dp(this@ChongmuActivity, 40)).apply { marginStart = Ui.dp(this@ChongmuActivity, 8) })
        })

        // Plan and archive badges sum the counts that their chips show one by one.
        val planN = board.tasks + board.schedules + board.routines + board.goals
        val arcN = board.memories + board.meetings + board.attachments
        map(listOf(
            Room("command", R.drawable.cm_room_command, R.string.cm_room_command,
                if (working) "●" else "", working),
            Room("plan", R.drawable.cm_room_plan, R.string.cm_room_plan,
                drawCount(planN), board.tasks > 0,
                listOf(R.drawable.ic5_list_checks to drawCount(board.tasks),
                    R.drawable.ic5_alarm to drawCount(board.schedules + board.routines),
                    R.drawable.ic5_flag to drawCount(board.goals))),
            Room("shop", R.drawable.cm_room_shop, R.string.cm_room_shop,
                drawCount(board.watches + board.receipts), false,
                listOf(R.drawable.ic5_bell to drawCount(board.watches),
                    R.drawable.ic5_file_text to drawCount(board.receipts))),
            // 배지(hot) = AI 모델이 준비되지 않음
            Room("link", R.drawable.cm_room_link, R.string.cm_room_link,
                drawCount(board.connected), !aiOk,
                listOf(R.drawable.ic5_link to drawCount(board.connected),
                    R.drawable.ic5_robot to if (aiOk) "✓" else "!",
                    R.drawable.ic5_globe to drawCount(board.pcs))),
            // 배지 = 안 읽은 답장, 없으면 친구 수
            Room("lounge", R.drawable.cm_room_lounge, R.string.cm_room_lounge,
                drawCount(if (board.unread > 0) board.unread else board.friends), board.unread > 0,
                listOf(R.drawable.ic5_users to drawCount(board.friends),
                    R.drawable.ic5_chat_text to drawCount(Chongmu.memos(this).size))),
            Room("archive", R.drawable.cm_room_archive, R.string.cm_room_archive,
                drawCount(arcN), false,
                listOf(R.drawable.ic5_brain to drawCount(board.memories),
                    R.drawable.ic5_microphone to drawCount(board.meetings),
                    R.drawable.ic5_plus_bold to drawCount(board.attachments))),
            // 배지 = 꺼진 항목 개수(없으면 ✓)
            Room("check", R.drawable.cm_room_check, R.string.cm_room_check,
                if (off > 0) drawCount(off) else "✓", off > 0,
                listOf(R.drawable.ic5_shield_check to (if (off > 0) off.toString() else "✓")))
        ), working)
        // Must follow map(), because map() sets `chipBox`; paintChips() returns at once while it
        // is null.
        paintChips()

        val home = box
        // Added after the strip and chips, so room content always sits below them.
        val panelBox = Ui.vbox(this).also { box.addView(it, Ui.lp(-1, -2)) }
        panel = panelBox
        // 방 내용은 패널 안에만 다시 그림: 그리는 동안 box를 패널로 돌려둠
        fillPanel = DrawRefresh(panelBox, this, board, working, aiOk, notifOk, showOnTime, onTime, smsOk, listenOk, home)
        // Fills the panel once for the room selected now; later fills come from select().
        fillPanel?.invoke()
    }

    /**
     * Chooses content by `selected`; any key not listed, including "command", gets the command
     * room.
     */
    internal fun roomPanel(b: Chongmu.Board, working: Boolean, aiOk: Boolean,
                          notifOk: Boolean, showOnTime: Boolean, onTime: Boolean,
                          smsOk: Boolean, listenOk: Boolean) {
        fun roomPanelCount(i: Int) = i.toString()

        when (selected) {
            "lounge" -> {
                section(R.string.cm_room_lounge)
                tiles(listOf(
                    Tile(R.drawable.ic5_users, getString(R.string.cm_t_friends),
                        if (b.unread > 0) b.friends.toString() + "·" + b.unread else roomPanelCount(b.friends), b.unread > 0) { FriendsActivity.open(this) },
                    Tile(R.drawable.ic5_heart, getString(R.string.m_menu_taste).removePrefix("\uD83D\uDC9B").trim(), "›", false) { open(TasteActivity::class.java) },
                    Tile(R.drawable.ic5_flag, getString(R.string.m_menu_foreign), "›", false) { open(ForeignActivity::class.java) }
                ))
                memoBoard()
            }
            "shop"    -> {
                section(R.string.cm_room_shop)
                val searchCard = card()
                val input = field(R.string.cm_shop_hint)
                searchCard.addView(Ui.hbox(this).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(input, Ui.lp(0, -2, 1f))
                    // Empty or blank input is ignored; otherwise it goes to the main screen as a
                    // question and this screen closes.
                    val go = RoomPanelGo(input, this@ChongmuActivity)
                    // Any editor action, not only send, submits, and returning true consumes it.
                    input.setOnEditorActionListener { _, _, _ -> go(); true }
                    addView(Ui.iconBtn(this@ChongmuActivity, R.drawable.ic5_arrow_up_bold, getString(R.string.cm_t_lowest), Ui.c(this@ChongmuActivity, R.color.brand), Color.WHITE, onClick = RoomPanelClick(go)),
                        Ui.lp(Ui.dp(this@ChongmuActivity, 44), Ui.dp(this@ChongmuActivity, 44)))
                }, Ui.lp(-1, -2))
                box.addView(searchCard, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@ChongmuActivity, 10) })
                tiles(listOf(
                    Tile(R.drawable.ic5_bell, getString(R.string.cm_t_price), roomPanelCount(b.watches), b.watches > 0) { ask(getString(R.string.cm_ask_price)) },
                    Tile(R.drawable.ic5_tray, getString(R.string.cm_t_orders), "›", false) { ask(getString(R.string.cm_ask_orders)) },
                    Tile(R.drawable.ic5_arrow_clockwise, getString(R.string.cm_t_reorder), "›", false) { ask(getString(R.string.cm_ask_reorder)) },
                    Tile(R.drawable.ic5_file_text, getString(R.string.cm_t_receipts), roomPanelCount(b.receipts), b.receipts > 0) { ask(getString(R.string.cm_ask_receipts)) },
                    Tile(R.drawable.ic5_info, getString(R.string.cm_t_spent),
                        if (b.spentMonth > 0) NumberFormat.getIntegerInstance().format(b.spentMonth) else "0", b.spentMonth > 0) { ask(getString(R.string.cm_ask_spent)) },
                    Tile(R.drawable.ic5_link, getString(R.string.cm_t_malls), roomPanelCount(b.connected), b.connected > 0) { sheet("connections") }
                ))
            }
            "plan"    -> {
                section(R.string.cm_room_plan)
                tiles(listOf(
                    Tile(R.drawable.ic5_list_checks, getString(R.string.cm_t_tasks), roomPanelCount(b.tasks), b.tasks>0) { sheet("tasks") },
                    Tile(R.drawable.ic5_alarm, getString(R.string.cm_t_schedules), roomPanelCount(b.schedules + b.routines), b.schedules + b.routines>0) { sheet("schedules") },
                    Tile(R.drawable.ic5_flag, getString(R.string.cm_t_goals), roomPanelCount(b.goals), b.goals>0) { ask(getString(R.string.cm_ask_goals)) },
                    Tile(R.drawable.ic5_calendar_check, getString(R.string.m_tab_booking), if (b.bookingOn) getString(R.string.cm_on) else getString(R.string.cm_off), b.bookingOn) { open(ShopActivity::class.java) }
                ))
            }
            "archive" -> {
                section(R.string.cm_room_archive)
                tiles(listOf(
                    Tile(R.drawable.ic5_brain, getString(R.string.cm_t_memory), roomPanelCount(b.memories), b.memories>0) { sheet("memory") },
                    Tile(R.drawable.ic5_microphone, getString(R.string.cm_t_meetings), roomPanelCount(b.meetings), b.meetings>0) { open(MeetingActivity::class.java) },
                    Tile(R.drawable.ic5_plus_bold, getString(R.string.cm_t_attach), roomPanelCount(b.attachments), b.attachments>0) { sheet("phone") },
                    Tile(R.drawable.ic5_tray, getString(R.string.m_tab_archive), "›", false) { open(ArchiveActivity::class.java) },
                    Tile(R.drawable.ic5_compass, getString(R.string.m_tab_dolist), "›", false) { open(DoListActivity::class.java) }
                ))
            }
            "link"    -> {
                section(R.string.cm_room_link)
                tiles(listOf(
                    Tile(R.drawable.ic5_link, getString(R.string.cm_t_connected), roomPanelCount(b.connected), b.connected > 0) { sheet("connections") },
                    Tile(R.drawable.ic5_robot, getString(R.string.cm_c_ai), if (aiOk) "✓" else "!", aiOk) { open(AiModelActivity::class.java) },
                    Tile(R.drawable.ic5_globe, getString(R.string.pc_title), roomPanelCount(b.pcs), b.pcs > 0) { open(PcLinkActivity::class.java) },
                    Tile(R.drawable.ic5_phone, getString(R.string.l_my_tel), if (AiTel.configured(this)) "✓" else "›", AiTel.configured(this)) { open(AiTelActivity::class.java) }
                ))
            }
            "check"   -> {
                section(R.string.cm_room_check)
                // All check rows share one card, added to the panel once they are all built.
                val rows = card()
                check(rows, R.drawable.ic5_robot, getString(R.string.cm_c_ai), aiOk,
                    if (aiOk) AiProviders.label(this) else getString(R.string.cm_need)) { open(AiModelActivity::class.java) }
                check(rows, R.drawable.ic5_bell, getString(R.string.cm_c_notif), notifOk) {
                    // runCatching keeps the tap from crashing if the device has no activity for
                    // that settings action.
                    runCatching {
                        startActivity(Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                            .putExtra("android.provider.extra.APP_PACKAGE", packageName))
                    }
                }
                if (showOnTime) {
                    // 제시간 알림: 배터리 예외 → 정확한 알람 권한 순서로 안내
                    check(rows, R.drawable.ic5_alarm, getString(R.string.cm_c_ontime), onTime) {
                        // Sends the user to the battery exemption first, and only once that is
                        // granted to the exact-alarm permission; when both are fine it only
                        // confirms with a toast. A null exact-alarm intent does nothing.
                        if (!Reliable.batteryOk(this)) {
                            runCatching { startActivity(Reliable.batteryIntent(this)) }
                        } else if (!Reliable.exactOk(this)) {
                            Reliable.exactIntent(this)?.let { runCatching { startActivity(it) } }
                        } else {
                            toast(getString(R.string.cm_on))
                        }
                    }
                }
                check(rows, R.drawable.ic5_chat_text, getString(R.string.cm_c_sms), smsOk) {
                    runCatching {
                        startActivity(Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.fromParts("package", packageName, null)))
                    }
                }
                check(rows, R.drawable.ic5_eye, getString(R.string.cm_c_listen), listenOk) {
                    runCatching { startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")) }
                }
                // Falls back to an empty string both when the lookup throws and when versionName
                // is null.
                val version = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrDefault("") ?: ""
                // Always passed as ok, so the version text is shown in the muted color.
                check(rows, R.drawable.ic5_info, getString(R.string.cm_c_version), true, version) { open(MyActivity::class.java) }
                box.addView(rows, Ui.lp(-1, -2))
            }
            else -> commandRoom(working)
        }
    }

    private fun commandRoom(working: Boolean) {
        section(R.string.cm_room_command)
        box.addView(card().apply {
            val input = field(R.string.cm_ask_hint)
            addView(Ui.hbox(this@ChongmuActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(input, Ui.lp(0, -2, 1f))
                // Same rule as the shop search: trimmed, ignored when empty, otherwise handed to
                // the main screen.
                val send = fun() { (input.text?.toString()?.trim() ?: "").let { if (it.isNotEmpty()) ask(it) } }
                input.setOnEditorActionListener { _, _, _ -> send(); true }
                addView(Ui.iconBtn(this@ChongmuActivity, R.drawable.ic5_arrow_up_bold, getString(R.string.cm_send), Ui.c(this@ChongmuActivity, R.color.brand), Color.WHITE) { send() }, Ui.lp(Ui.dp(this@ChongmuActivity, 44), Ui.dp(this@ChongmuActivity, 44)))
            }, Ui.lp(-1, -2))
            // 진행 중인 일 한 줄 + 중단
            if (working) {
                // Shown only while work is running; Stop halts the agent, clears the notice and
                // redraws, so `working` reads false afterwards and this row goes away.
                addView(Ui.hbox(this@ChongmuActivity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, Ui.dp(this@ChongmuActivity, 6), 0, Ui.dp(this@ChongmuActivity, 8))
                    addView(Ui.icon(this@ChongmuActivity, R.drawable.ic5_rocket_launch, Ui.c(this@ChongmuActivity, R.color.brand)), Ui.lp(Ui.dp(this@ChongmuActivity, 20), Ui.dp(this@ChongmuActivity, 20)).apply { marginEnd = Ui.dp(this@ChongmuActivity, 8) })
                    addView(Ui.text(this@ChongmuActivity, WorkNotice.step, 14f, Ui.c(this@ChongmuActivity, R.color.ink)).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, Ui.lp(0, -2, 1f))
                    addView(Ui.pill(this@ChongmuActivity, getString(R.string.cm_stop), Ui.c(this@ChongmuActivity, R.color.soft), Ui.c(this@ChongmuActivity, R.color.ink)) {
                        Agent.stopRunning(); WorkNotice.done(this@ChongmuActivity)
                        toast(getString(R.string.cm_stopped)); this@ChongmuActivity.draw()
                    })
                }, Ui.lp(-1, -2))
            }
        }, Ui.lp(-1, -2))
        // 상태 칩: 기본 4개 + 직접 쓴 값이 목록에 없으면 뒤에 추가
        val opts = listOf(
            getString(R.string.cm_st_focus), getString(R.string.cm_st_meeting),
            getString(R.string.cm_st_moving), getString(R.string.cm_st_rest))
        val st = Chongmu.status(this)
        // A custom status not among the four presets is appended as a fifth chip, so the current
        // value always appears. Example: "외근" gives five chips, with the last one selected.
        val pool = opts + listOfNotNull(st.takeIf { it.isNotEmpty() && it !in opts })
        box.addView(HorizontalScrollView(this@ChongmuActivity).apply {
            isHorizontalScrollBarEnabled = false
            addView(Ui.hbox(this@ChongmuActivity).apply {
                pool.forEach { s ->
                    val on = s == st
                    addView(Ui.text(this@ChongmuActivity, s, 14f,
                        if (on) Color.WHITE else Ui.c(this@ChongmuActivity, R.color.ink), on).apply {
                        background = Ui.round(Ui.c(this@ChongmuActivity, if (on) R.color.brand else R.color.card), Ui.dp(this@ChongmuActivity, 20))
                        setPadding(Ui.dp(this@ChongmuActivity, 14), Ui.dp(this@ChongmuActivity, 8), Ui.dp(this@ChongmuActivity, 14), Ui.dp(this@ChongmuActivity, 8))
                        contentDescription = getString(R.string.cm_status_cd, s)
                        setOnClickListener {
                            // Tapping the selected chip clears the status; any other chip replaces
                            // it; then the screen redraws.
                            Chongmu.setStatus(this@ChongmuActivity, if (on) "" else s)
                            this@ChongmuActivity.draw()
                        }
                    }, Ui.lp(-2, -2).apply { marginEnd = Ui.dp(this@ChongmuActivity, 8) })
                }
                // Opens a dialog for free text, which the pool logic above then shows as an extra
                // chip.
                addView(Ui.iconBtn(this@ChongmuActivity, R.drawable.ic5_plus_bold, getString(R.string.cm_status_write)) {
                    writeStatus()
                }, Ui.lp(Ui.dp(this@ChongmuActivity, 40), Ui.dp(this@ChongmuActivity, 40)))
            })
        }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ChongmuActivity, 10) })
    }

    private fun memoBoard() {
        section(R.string.cm_sec_memo)
        val memoCard = card()
        val input = field(R.string.cm_memo_hint)
        val row = Ui.hbox(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(input, Ui.lp(0, -2, 1f))
        }
        // Blank text is ignored; a memo already on the board is refused with a notice. The full
        // redraw also updates the lounge memo count chip.
        val put = MemoBoardPut(input, this)
        // Overrides the send action that field() sets, because adding a memo does not send
        // anything.
        input.imeOptions = EditorInfo.IME_ACTION_DONE
        input.setOnEditorActionListener { _, _, _ -> put(); true }
        row.addView(Ui.iconBtn(this, R.drawable.ic5_plus_bold, getString(R.string.cm_memo_add), Ui.c(this, R.color.soft)) { put() },
            Ui.lp(Ui.dp(this, 44), Ui.dp(this, 44)))
        memoCard.addView(row, Ui.lp(-1, -2))
        // 메모마다: 비서에게 묻기 / 할 일로 옮기기 / 지우기
        for (m in Chongmu.memos(this)) {
            val line = Ui.hbox(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, Ui.dp(this@ChongmuActivity, 8), 0, Ui.dp(this@ChongmuActivity, 8))
            }
            line.addView(Ui.text(this, m.text, 15f, Ui.c(this, R.color.ink)),
                Ui.lp(0, -2, 1f).apply { marginEnd = Ui.dp(this@ChongmuActivity, 6) })
            line.addView(Ui.iconBtn(this, R.drawable.ic5_arrow_up_bold, getString(R.string.cm_memo_ask, m.text),
                Ui.c(this, R.color.soft), pad = 9) { ask(m.text) },
                Ui.lp(Ui.dp(this, 38), Ui.dp(this, 38)).apply { marginEnd = Ui.dp(this@ChongmuActivity, 6) })
            // Turns the memo into a task first, then removes the memo, so the text is kept if the
            // task call fails before removal.
            line.addView(Ui.iconBtn(this, R.drawable.ic5_list_checks, getString(R.string.cm_memo_task, m.text),
                Ui.c(this, R.color.soft), pad = 9) {
                Store(this).addTask(m.text)
                Chongmu.removeMemo(this, m.id)
                toast(getString(R.string.cm_memo_tasked))
                draw()
            }, Ui.lp(Ui.dp(this, 38), Ui.dp(this, 38)).apply { marginEnd = Ui.dp(this@ChongmuActivity, 6) })
            line.addView(Ui.iconBtn(this, R.drawable.ic5_x, getString(R.string.cm_memo_del, m.text),
                Ui.c(this, R.color.soft), pad = 9) {
                Chongmu.removeMemo(this, m.id)
                draw()
            }, Ui.lp(Ui.dp(this, 38), Ui.dp(this, 38)))
            memoCard.addView(line, Ui.lp(-1, -2))
        }
        box.addView(memoCard, Ui.lp(-1, -2))
    }

    private fun writeStatus() {
        // The dialog starts from the saved status, capped at 60 characters.
        val e = EditText(this).apply {
            setText(Chongmu.status(this@ChongmuActivity))
            hint = getString(R.string.cm_status_hint)
            setSingleLine()
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(60))
        }
        val wrap = FrameLayout(this).apply {
            setPadding(Ui.dp(this@ChongmuActivity, 20), Ui.dp(this@ChongmuActivity, 8), Ui.dp(this@ChongmuActivity, 20), 0)
            addView(e)
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.cm_status_write))
            .setView(wrap)
            .setPositiveButton(getString(R.string.m_ok)) { _, _ ->
                Chongmu.setStatus(this, e.text.toString())
                draw()
            }
            .setNeutralButton(getString(R.string.cm_status_clear)) { _, _ ->
                Chongmu.setStatus(this, "")
                draw()
            }
            .setNegativeButton(getString(R.string.m_cancel), null)
            .show()
    }
}
