/*
 * Builds the onboarding screen entirely in code inside one vertical root, and rebuilds it from
 * scratch through draw() whenever the step, the sign-in state or the notice flag changes. A
 * one-time access notice is gated by the "access_notice_seen" flag in private preferences. After
 * it come two pages: page 0 handles Google Autofill, and page LAST collects an optional name and
 * the AI setup. The page index and the autofill wait flag survive recreation through the saved
 * instance state, and onResume uses them together with OAuthManager.doneAt to decide on a redraw
 * or an advance. Each finishing path saves the trimmed name, marks the user onboarded, starts
 * another activity and finishes this one.
 */
package com.dalvodex.kimchi

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/** Animated onboarding: access notice, autofill step, then the AI step. */
class OnboardingActivity : AppCompatActivity() {

    /**
     * Index of the shown step, 0 or LAST; back presses lower it, and continueToAi or a restored
     * state sets it.
     */
    private var page = 0
    /**
     * With LAST = 1, the progress loop 0..LAST draws exactly two dots.
     */
    private val LAST = 1
    private lateinit var root: LinearLayout
    /**
     * Starts at -1 so the first draw of any page counts as forward (page >= -1) and slides in from
     * the right.
     */
    private var lastDrawn = -1
    /**
     * Set at creation, so only an OAuth completion stamped after this moment triggers a redraw in
     * onResume; the value is not saved across recreation.
     */
    private var oauthSeenAt = System.currentTimeMillis()
    /**
     * Armed only when GoogleAutofill.open reports it opened something; it is consumed by the next
     * onResume.
     */
    private var waitingForAutofill = false

    /**
     * Looked up again on every access rather than cached.
     */
    private val prefs: SharedPreferences
        get() = getSharedPreferences("kimchi_prefs", MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = Ui.vbox(this).apply {
            setBackgroundColor(Ui.c(this@OnboardingActivity, R.color.bg))
            fitsSystemWindows = true
            setPadding(Ui.dp(this@OnboardingActivity, 24), Ui.dp(this@OnboardingActivity, 20),
                Ui.dp(this@OnboardingActivity, 24), Ui.dp(this@OnboardingActivity, 20))
        }
        // A restored page always wins; on a fresh start an already active Google Autofill skips
        // straight to the AI page, so the page becomes 1 instead of 0.
        page = if (savedInstanceState != null) savedInstanceState.getInt("page")
        else if (GoogleAutofill.isGoogle(this)) LAST else 0
        waitingForAutofill = savedInstanceState?.getBoolean("waiting_autofill") == true
        // This runs on every creation, recreation included, whenever autofill is already active.
        if (GoogleAutofill.isGoogle(this)) {
            SetupGuide.finishAutofillIntro(this)
        }
        // draw() clears root first, so it is safe to call again later on the same root.
        setContentView(root); draw()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not just the first one.
        SelfUpdate.onAppOpen(this)
        // An OAuth sign-in that finished since the last check redraws the step.
        if (OAuthManager.doneAt > oauthSeenAt) {
            oauthSeenAt = OAuthManager.doneAt
            runCatching { draw() }
        }
        // The flag is cleared before the check, so returning without enabling autofill leaves the
        // user on page 0 and does not re-trigger on later resumes.
        if (waitingForAutofill) {
            waitingForAutofill = false
            if (GoogleAutofill.isGoogle(this)) continueToAi()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("page", page)
        outState.putBoolean("waiting_autofill", waitingForAutofill)
        super.onSaveInstanceState(outState)
    }

    private fun continueToAi() {
        SetupGuide.finishAutofillIntro(this)
        page = LAST
        draw()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // From LAST this returns to page 0, and the lower page makes animateIn slide from the
        // left; on page 0 the default back handling applies.
        if (page > 0) { page--; draw() } else super.onBackPressed()
    }

    private fun draw() {
        root.removeAllViews()
        // Until the flag is set, only the notice is drawn, whatever the page is; its OK button
        // sets the flag and calls draw() again.
        if (!prefs.getBoolean("access_notice_seen", false)) { drawAccessNotice(); return }
        // progress dots
        root.addView(Ui.hbox(this).apply {
            gravity = android.view.Gravity.CENTER
            // The current page's dot is drawn 22dp wide and the others 6dp, so the active step
            // shows as an elongated pill.
            for (i in 0..LAST) {
                addView(android.view.View(this@OnboardingActivity).apply {
                    background = Ui.round(Ui.c(this@OnboardingActivity,
                        if (i == page) R.color.ink else R.color.line), Ui.dp(this@OnboardingActivity, 3))
                }, Ui.lp(Ui.dp(this@OnboardingActivity, if (i == page) 22 else 6), Ui.dp(this@OnboardingActivity, 6)).apply {
                    marginEnd = Ui.dp(this@OnboardingActivity, 6)
                })
            }
        }, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@OnboardingActivity, 28) })

        val body = Ui.vbox(this)
        // The scroll area gets zero height with weight 1f, so it fills the space between the dots
        // and the bottom button.
        root.addView(ScrollView(this).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            addView(body)
        }, Ui.lp(-1, 0, 1f))

        // Every body child added through this gets a 10dp bottom gap.
        val pAdd = { v: android.view.View -> body.addView(v, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@OnboardingActivity, 10) }) }

        // first step: Google Autofill, before the user sees the AI step
        var primary = getString(R.string.l_ob_next)
        var onPrimary: () -> Unit = { page++; draw() }
        if (page == 0) {
            body.addView(Ui.text(this, getString(R.string.ob_autofill_title), 26f, Ui.c(this@OnboardingActivity, R.color.ink), true)
                .apply { setLineSpacing(0f, 1.15f) },
                Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@OnboardingActivity, 20) })
            pAdd(tile(R.drawable.ic5_gear_six, getString(R.string.ga_title),
                getString(R.string.ob_autofill_detail)))
            // When autofill is already active, a confirmation line is shown and the primary button
            // goes straight to the AI page.
            if (GoogleAutofill.isGoogle(this@OnboardingActivity)) {
                pAdd(Ui.text(this@OnboardingActivity, getString(R.string.ga_ok), 15f,
                    Ui.c(this@OnboardingActivity, R.color.ok), true))
                onPrimary = { continueToAi() }
            } else {
                pAdd(Ui.pill(this@OnboardingActivity, getString(R.string.sg_later),
                    Ui.c(this@OnboardingActivity, R.color.card),
                    Ui.c(this@OnboardingActivity, R.color.sub)) { continueToAi() })
                primary = getString(R.string.ga_btn)
                // GoogleAutofill.open's result decides the outcome: true arms the onResume check,
                // while false shows a toast and keeps the user on page 0.
                onPrimary = {
                    waitingForAutofill = GoogleAutofill.open(this)
                    if (!waitingForAutofill) {
                        Toast.makeText(this, R.string.ob_autofill_unavailable, Toast.LENGTH_LONG).show()
                    }
                }
            }
        } else {
            // last step: AI setup + final button
            body.addView(DotFace(this@OnboardingActivity), Ui.lp(Ui.dp(this@OnboardingActivity, 72), Ui.dp(this@OnboardingActivity, 72)).apply {
                bottomMargin = Ui.dp(this@OnboardingActivity, 18)
            })
            head(body, getString(R.string.l_ob_h3))
            if (GoogleAutofill.isGoogle(this@OnboardingActivity)) {
                pAdd(Ui.text(this@OnboardingActivity, getString(R.string.ga_ok), 14f,
                    Ui.c(this@OnboardingActivity, R.color.sub)))
            }
            val nameInput = EditText(this).apply {
                hint = getString(R.string.ob_name_opt)
                setText(Prefs.getUserName(this@OnboardingActivity))
                typeface = Ui.regular(this@OnboardingActivity)
                textSize = 16f
                setTextColor(Ui.c(this@OnboardingActivity, R.color.ink))
                setHintTextColor(Ui.c(this@OnboardingActivity, R.color.sub))
                background = Ui.round(Ui.c(this@OnboardingActivity, R.color.card), Ui.dp(this@OnboardingActivity, 16))
                setPadding(Ui.dp(this@OnboardingActivity, 16), Ui.dp(this@OnboardingActivity, 14),
                    Ui.dp(this@OnboardingActivity, 16), Ui.dp(this@OnboardingActivity, 14))
            }
            pAdd(nameInput)
            // Computed once for the body; the bottom button's colours call aiOn() again.
            val hasKey = aiOn()
            if (hasKey) {
                pAdd(tile(R.drawable.ic5_check_bold, getString(R.string.l_ob_ai_ok),
                    if (Prefs.getOauthLoggedIn(this@OnboardingActivity)) getString(R.string.l_ob_ai_ok_s)
                    else AiProviders.label(this@OnboardingActivity)))
            } else {
                // ① exa — one click (main option), ② OAuth sign-in, ③ own keys
                pAdd(tile(R.drawable.ic5_robot, getString(R.string.l_ob_exa), getString(R.string.ob_exa_easy)))
                // The main choice finishes onboarding at once and opens ExaoneSetup's intent with
                // CLEAR_TOP instead of the main screen.
                pAdd(Ui.pill(this@OnboardingActivity, getString(R.string.l_ob_exa_auto),
                    Ui.c(this@OnboardingActivity, R.color.brand), 0xFFFFFFFF.toInt()) {
                    finishOb(nameInput, ExaoneSetup.startIntent(this@OnboardingActivity))
                }.apply { minHeight = Ui.dp(this@OnboardingActivity, 60); textSize = 17f })
                val more = Ui.vbox(this@OnboardingActivity)
                pAdd(Ui.text(this@OnboardingActivity, getString(R.string.ob_other_ai), 14f,
                    Ui.c(this@OnboardingActivity, R.color.sub), true)
                    .apply { setPadding(Ui.dp(this@OnboardingActivity, 4), Ui.dp(this@OnboardingActivity, 14),
                        0, Ui.dp(this@OnboardingActivity, 6)) })
                val mAdd = { v: android.view.View -> more.addView(v, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@OnboardingActivity, 10) }) }
                mAdd(Ui.pill(this@OnboardingActivity, getString(R.string.l_ob_gpt),
                    Ui.c(this@OnboardingActivity, R.color.card),
                    Ui.c(this@OnboardingActivity, R.color.ink)) {
                    // The callback is marshalled onto the UI thread before touching views; on
                    // success onboarding finishes to the main screen, and on failure the page is
                    // rebuilt.
                    OAuthManager.login(this@OnboardingActivity) { ok, msg ->
                        runOnUiThread {
                            Toast.makeText(this@OnboardingActivity, msg, Toast.LENGTH_LONG).show()
                            if (ok) done(nameInput) else draw()
                        }
                    }
                }.apply { minHeight = Ui.dp(this@OnboardingActivity, 52) })
                mAdd(Ui.pill(this@OnboardingActivity, getString(R.string.l_ob_key),
                    Ui.c(this@OnboardingActivity, R.color.card),
                    Ui.c(this@OnboardingActivity, R.color.ink)) {
                    // Unlike finishOb, this path does not touch the agent name or add CLEAR_TOP;
                    // it stacks AiModelActivity on top of the main screen.
                    Prefs.setUserName(this@OnboardingActivity, nameInput.text.toString().trim())
                    Prefs.setOnboarded(this@OnboardingActivity, true)
                    startActivity(Trusted.main(this@OnboardingActivity))
                    startActivity(Intent(this@OnboardingActivity, AiModelActivity::class.java))
                    finish()
                }.apply { minHeight = Ui.dp(this@OnboardingActivity, 52) })
                pAdd(more)
            }
            // The primary button reads as "start" when AI is configured and as "later" otherwise,
            // and either way it ends onboarding through done().
            primary = getString(if (hasKey) R.string.l_ob_start else R.string.l_ob_later)
            onPrimary = { done(nameInput) }
        }
        // Direction comes from comparing with the last drawn page: going from 1 to 0 gives 0 >= 1,
        // which is false, so the page slides from the left; a redraw of the same page counts as
        // forward.
        animateIn(body, page >= lastDrawn); lastDrawn = page

        // On the AI page without AI configured, the button uses muted card and sub colours instead
        // of brand colours with white text.
        root.addView(Ui.pill(this@OnboardingActivity, primary,
            Ui.c(this@OnboardingActivity, if (page == LAST && !aiOn()) R.color.card else R.color.brand),
            if (page == LAST && !aiOn()) Ui.c(this@OnboardingActivity, R.color.sub) else 0xFFFFFFFF.toInt()) {
            onPrimary()
        }, Ui.lp(-1, Ui.dp(this@OnboardingActivity, 54)))
    }

    /**
     * Matches the page-0 title style: 26sp bold ink text with 1.15 line spacing and a 20dp gap
     * below.
     */
    private fun head(body: LinearLayout, s: String) =
        body.addView(Ui.text(this, s, 26f, Ui.c(this@OnboardingActivity, R.color.ink), true)
            .apply { setLineSpacing(0f, 1.15f) },
            Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@OnboardingActivity, 20) })

    /**
     * Builds a row with a 42dp icon in a rounded square and a weighted text column that fills the
     * rest; the subtitle is left out when blank, as the access notice's "none" tile does.
     */
    private fun tile(ic: Int, head: String, sub: String): LinearLayout =
        Ui.hbox(this).apply {
            gravity = android.view.Gravity.CENTER_VERTICAL
            background = Ui.round(Ui.c(this@OnboardingActivity, R.color.card), Ui.dp(this@OnboardingActivity, 18))
            setPadding(Ui.dp(this@OnboardingActivity, 14), Ui.dp(this@OnboardingActivity, 14), Ui.dp(this@OnboardingActivity, 14), Ui.dp(this@OnboardingActivity, 14))
            addView(Ui.icon(this@OnboardingActivity, ic, Ui.c(this@OnboardingActivity, R.color.ink)).apply {
                background = Ui.round(Ui.c(this@OnboardingActivity, R.color.soft), Ui.dp(this@OnboardingActivity, 12))
                setPadding(Ui.dp(this@OnboardingActivity, 9), Ui.dp(this@OnboardingActivity, 9), Ui.dp(this@OnboardingActivity, 9), Ui.dp(this@OnboardingActivity, 9))
            }, Ui.lp(Ui.dp(this@OnboardingActivity, 42), Ui.dp(this@OnboardingActivity, 42)).apply { marginEnd = Ui.dp(this@OnboardingActivity, 14) })
            addView(Ui.vbox(this@OnboardingActivity).also { t ->
                t.addView(Ui.text(this@OnboardingActivity, head, 16f, Ui.c(this@OnboardingActivity, R.color.ink), true))
                if (sub.isNotBlank()) t.addView(Ui.text(this@OnboardingActivity, sub, 14f, Ui.c(this@OnboardingActivity, R.color.sub))
                    .apply { setLineSpacing(0f, 1.2f) }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@OnboardingActivity, 2) })
            }, Ui.lp(0, -2, 1f))
        }

    /** Slides in from the right when advancing, from the left when returning. */
    private fun animateIn(body: LinearLayout, forward: Boolean) {
        // A forward move starts the body 36dp to the right, and a backward move starts it 36dp to
        // the left.
        val dir = if (forward) 1 else -1
        body.translationX = Ui.dp(this, 36).toFloat() * dir
        body.alpha = 0f
        body.animate().translationX(0f).alpha(1f).setDuration(320)
            .setInterpolator(android.view.animation.DecelerateInterpolator(2f)).start()
        // Children fade and rise in a stagger of 80 + 70·i ms, so the third child (i = 2) starts
        // after 220ms.
        for (i in 0 until body.childCount) {
            val child = body.getChildAt(i)
            child.alpha = 0f; child.translationY = Ui.dp(this, 18).toFloat()
            child.animate().alpha(1f).translationY(0f).setStartDelay(80L + i * 70L)
                .setDuration(380).setInterpolator(android.view.animation.OvershootInterpolator(1.1f)).start()
            // DotFace also grows from 0.6 to full scale with a stronger overshoot over 520ms.
            if (child is DotFace) {
                child.scaleX = 0.6f; child.scaleY = 0.6f
                child.animate().scaleX(1f).scaleY(1f).alpha(1f).translationY(0f).setDuration(520)
                    .setInterpolator(android.view.animation.OvershootInterpolator(2.4f)).start()
            }
        }
    }

    /**
     * Lists the required access (none) and each optional one as tiles, then shows one OK button
     * that dismisses the notice for good.
     */
    private fun drawAccessNotice() {
        val c = this
        val body = Ui.vbox(c)
        val sc = ScrollView(c).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            addView(body)
        }
        root.addView(sc, Ui.lp(-1, 0, 1f))

        // Local helpers: add gives a 10dp bottom gap, and section draws a muted bold label with
        // 6dp above and 8dp below.
        fun add(v: View) { body.addView(v, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(c, 10) }) }
        fun section(l: String) = body.addView(Ui.text(c, l, 14f, Ui.c(c, R.color.sub), true),
            Ui.lp(-1, -2).apply { topMargin = Ui.dp(c, 6); bottomMargin = Ui.dp(c, 8) })

        body.addView(Ui.text(c, getString(R.string.ac_title), 26f, Ui.c(c, R.color.ink), true),
            Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(c, 20) })
        section(getString(R.string.ac_req))
        add(tile(R.drawable.ic5_check_bold, getString(R.string.ac_none), ""))
        section(getString(R.string.ac_opt))
        add(tile(R.drawable.ic5_chat_text, getString(R.string.ac_sms), getString(R.string.ac_sms_s)))
        add(tile(R.drawable.ic5_users, getString(R.string.ac_contacts), getString(R.string.ac_contacts_s)))
        add(tile(R.drawable.ic5_calendar_check, getString(R.string.ac_cal), getString(R.string.ac_cal_s)))
        add(tile(R.drawable.ic5_map_pin, getString(R.string.ac_loc), getString(R.string.ac_loc_s)))
        add(tile(R.drawable.ic5_microphone, getString(R.string.ac_mic), getString(R.string.ac_mic_s)))
        add(tile(R.drawable.ic5_image, getString(R.string.ac_cam), getString(R.string.ac_cam_s)))
        add(tile(R.drawable.ic5_bell, getString(R.string.ac_notif), getString(R.string.ac_notif_s)))
        add(Ui.text(c, getString(R.string.ac_foot), 14f, Ui.c(c, R.color.sub))
            .apply { setLineSpacing(0f, 1.2f); setPadding(Ui.dp(c, 4), Ui.dp(c, 6), Ui.dp(c, 4), Ui.dp(c, 6)) })

        root.addView(Ui.pill(c, getString(R.string.m_ok),
            Ui.c(c, R.color.brand), 0xFFFFFFFF.toInt()) {
            // apply() updates the in-memory preferences immediately, so the draw() right after it
            // already sees the flag as set.
            prefs.edit()
                .putBoolean("access_notice_seen", true).apply()
            draw()
        }, Ui.lp(-1, Ui.dp(c, 54)))
    }

    /**
     * Shared exit for the exa and main-screen paths, with the name trimmed before it is saved.
     */
    private fun finishOb(nameInput: EditText, intent: Intent) {
        Prefs.setUserName(this, nameInput.text.toString().trim())
        // An agent name that is blank or equal to this fixed literal is replaced with the app_name
        // string.
        if (Prefs.getAgentName(this).isBlank() || Prefs.getAgentName(this) == "김치")
            Prefs.setAgentName(this, getString(R.string.app_name))
        Prefs.setOnboarded(this, true)
        // CLEAR_TOP is added to the caller's intent before the launch, and then this activity
        // finishes.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }
    /**
     * Finishes onboarding onto the main screen through Trusted.main.
     */
    private fun done(nameInput: EditText) = finishOb(nameInput, Trusted.main(this))

    /**
     * True if the user is OAuth-signed in or any provider other than "openai" has a non-empty key;
     * a stored "openai" key alone still returns false.
     */
    private fun aiOn(): Boolean {
        if (Prefs.getOauthLoggedIn(this)) return true
        for (p in AiProviders.ALL) if (p.id != "openai" && AiProviders.key(this, p.id).isNotEmpty()) return true
        return false
    }
}
