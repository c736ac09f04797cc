/*
 * Builds a scrollable menu screen of cards, each of which starts another screen. onCreate creates
 * the padded vertical container once and hands it, inside a ScrollView, to Tabs.page. draw clears
 * and refills that container on every onResume, so highlight states such as bookings, configured
 * phone, mini apps or PC links are recomputed whenever the user comes back. Each section is a list
 * of Tile values passed to group, which lays them out two per row, and most taps go through open.
 */
package com.dalvodex.kimchi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import com.dalvodex.kimchi.friends.FriendsActivity
import com.dalvodex.kimchi.friends.MiniApps
import com.dalvodex.kimchi.meeting.MeetingActivity
import com.dalvodex.kimchi.pc.PcLink
import com.dalvodex.kimchi.pc.PcLinkActivity

class MenuActivity : AppCompatActivity() {

    /**
     * One menu card: icon resource, label, whether the icon is tinted with the brand colour
     * instead of ink, and the action run on tap.
     */
    private class Tile(
        @DrawableRes val icon: Int,
        val name: String,
        val on: Boolean = false,
        val go: () -> Unit,
    )

    /**
     * Created in onCreate and cleared and refilled by draw, so it must be set before onResume
     * runs.
     */
    private lateinit var box: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        box = Ui.vbox(this).apply { setPadding(Ui.dp(this@MenuActivity, 18), Ui.dp(this@MenuActivity, 18),
            Ui.dp(this@MenuActivity, 18), Ui.dp(this@MenuActivity, 30)) }
        setContentView(Tabs.page(this, ScrollView(this).apply { addView(box) }, 2))
    }

    override fun onResume() {
        super.onResume()
        // Drawing here rather than in onCreate lets tile flags reflect changes made in the screens
        // opened from this menu.
        draw()
    }

    private fun draw() {
        // Without this clear, each resume would append another copy of every section below the old
        // ones.
        box.removeAllViews()
        box.addView(Ui.text(this, getString(R.string.m_tab_menu), 28f, Ui.c(this, R.color.ink), true))

        // 브랜드색 테두리 카드: 누르면 ChongmuActivity 로 간다.
        val hub = Ui.hbox(this).apply {
            background = Ui.round(Ui.c(context, R.color.card), Ui.dp(context, 20),
                Ui.c(context, R.color.brand), Ui.dp(context, 1))
            setPadding(Ui.dp(context, 16), Ui.dp(context, 16), Ui.dp(context, 14), Ui.dp(context, 16))
            gravity = Gravity.CENTER_VERTICAL
            contentDescription = getString(R.string.cm_title)
            setOnClickListener { open(ChongmuActivity::class.java) }
            addView(Ui.icon(context, R.drawable.ic5_squares_four, Ui.c(context, R.color.brand)),
                Ui.lp(Ui.dp(context, 28), Ui.dp(context, 28))
                    .apply { marginEnd = Ui.dp(context, 12) })
            addView(Ui.text(context, getString(R.string.cm_title), 18f, Ui.c(context, R.color.ink), true),
                Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(Ui.icon(context, R.drawable.ic5_caret_right, Ui.c(context, R.color.sub)),
                Ui.lp(Ui.dp(context, 18), Ui.dp(context, 18)))
        }
        // The -1 and -2 sizes are MATCH_PARENT and WRAP_CONTENT, so the hub card spans the full
        // width.
        box.addView(hub, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MenuActivity, 16) })

        val work = listOfNotNull(
            Tile(R.drawable.ic5_calendar_check, getString(R.string.m_tab_booking), Shop.on(this)) { open(ShopActivity::class.java) },
            Tile(R.drawable.ic5_microphone, getString(R.string.m_menu_meeting)) { open(MeetingActivity::class.java) },
            Tile(R.drawable.ic5_phone, getString(R.string.l_my_tel), AiTel.configured(this)) { open(AiTelActivity::class.java) },
        )
        group(getString(R.string.m_menu_work), work)

        val life = listOf(
            Tile(R.drawable.ic5_flag, getString(R.string.m_menu_foreign)) { open(ForeignActivity::class.java) },
            Tile(R.drawable.ic5_users, getString(R.string.m_menu_friends)) { FriendsActivity.open(this) },
            Tile(R.drawable.ic5_heart, getString(R.string.m_menu_taste).removePrefix("💛").trim()) { open(TasteActivity::class.java) },
        )
        // Friends is started through FriendsActivity's own open helper rather than this class's
        // open.
        group(getString(R.string.m_menu_life), life)

        val mine = listOf(
            // 미니앱이 있으면 아이콘을 브랜드색으로 표시한다.
            Tile(R.drawable.ic5_rocket_launch, getString(R.string.ma_title), MiniApps.all(this).isNotEmpty()) { open(MiniAppsActivity::class.java) },
            Tile(R.drawable.ic5_tray, getString(R.string.m_tab_archive)) { open(ArchiveActivity::class.java) },
            Tile(R.drawable.ic5_user, getString(R.string.m_tab_my)) { open(MyActivity::class.java) },
            Tile(R.drawable.ic5_link, getString(R.string.pc_title), PcLink.list(this).isNotEmpty()) { open(PcLinkActivity::class.java) },
        )
        group(getString(R.string.m_menu_mine), mine)
    }

    /** 섹션 제목 + 2열 카드 그리드. 빈 그룹은 안 그린다. */
    private fun group(title: String, tiles: List<Tile>) {
        // An empty group adds neither its title nor any rows.
        if (tiles.isEmpty()) return
        box.addView(Ui.text(this, title, 13f, Ui.c(this, R.color.sub), true),
            Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MenuActivity, 20); bottomMargin = Ui.dp(this@MenuActivity, 8) })
        // chunked(2) splits the tiles into rows, so the four tiles of the last group give rows of
        // 2 and 2, while the three work tiles give rows of 2 and 1.
        tiles.chunked(2).forEach { rowTiles ->
            box.addView(Ui.hbox(this).apply {
                minimumHeight = Ui.dp(this@MenuActivity, 96)
                rowTiles.forEachIndexed { i, t ->
                    addView(Ui.vbox(context).apply {
                        background = Ui.round(Ui.c(context, R.color.card), Ui.dp(context, 20))
                        setPadding(Ui.dp(context, 16), Ui.dp(context, 16), Ui.dp(context, 16), Ui.dp(context, 16))
                        contentDescription = t.name
                        setOnClickListener { t.go() }
                        addView(Ui.icon(context, t.icon, Ui.c(context, if (t.on) R.color.brand else R.color.ink)),
                            Ui.lp(Ui.dp(context, 28), Ui.dp(context, 28)))
                        addView(Ui.text(context, t.name, 16f, Ui.c(context, R.color.ink), true),
                            Ui.lp(-1, -2).apply { topMargin = Ui.dp(context, 12) })
                    }, Ui.lp(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                        // The first card gets a 5dp end margin and the second a 5dp start margin,
                        // giving a 10dp gap between them.
                        if (i == 0) marginEnd = Ui.dp(context, 5) else marginStart = Ui.dp(context, 5)
                    })
                }
                // A lone card in a row gets an invisible weighted spacer beside it, so it keeps
                // half the width instead of stretching across the whole row.
                if (rowTiles.size == 1) addView(View(context),
                    Ui.lp(0, 1, 1f).apply { marginStart = Ui.dp(context, 5) })
            }, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@MenuActivity, 10) })
        }
    }

    /**
     * Starts the given activity with an explicit intent from this screen.
     */
    private fun open(cls: Class<*>) {
        startActivity(Intent(this, cls))
        // overridePendingTransition is deprecated on newer API levels, hence the suppression;
        // passing 0 for both requests no enter or exit animation.
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }
}
