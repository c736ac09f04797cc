/*
 * Reports or controls whichever media session another app currently exposes, for the agent's
 * now_playing call. run first checks that the notification listener is enabled and asks
 * MediaSessionManager for the sessions visible to MessengerListener. It then picks one controller
 * and either sends a transport command with a short confirmation or builds a one-line summary
 * through line. line is pure, so the text format can be checked without a device.
 */
package com.dalvodex.kimchi.tools.phone

import android.content.ComponentName
import android.media.MediaMetadata
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState

import com.dalvodex.kimchi.MessengerListener
import com.dalvodex.kimchi.Messengers
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText

import org.json.JSONObject

/**
 * "Now playing" via the active media sessions of any app (YouTube, music players, etc.),
 * seen through the Messenger listener. Needs the same Notification-access grant that
 * Messengers uses.
 *
 * action=pause|play|next|prev controls whatever is playing; action=info (default) reports it.
 */
class NowPlayingTool : AgentTool {

    override val name = "now_playing"

    /**
     * Only action is declared and the required list is empty, so a call with no arguments is valid
     * and run treats it as info.
     */
    override fun schema(): JSONObject = ToolKit.fn(
        name,
        "지금 폰에서 재생 중인 노래·영상(멜론·유튜브·스포티파이 등 어느 앱이든). " +
            "action=info(제목·가수·앱) | pause | play | next | prev. " +
            "'지금 나오는 노래 뭐야', '다음 곡', '멈춰'에 쓴다.",
        JSONObject().put(
            "action",
            ToolKit.s("info | pause | play | next | prev")
        ),
        emptyList()
    )

    override fun label(a: JSONObject) = "🎵 " + ToolText.t(R.string.t_lb_playing)

    override fun run(env: ToolEnv, a: JSONObject): String {
        // getActiveSessions cannot be used without the listener grant, so this returns guidance
        // text for the model instead of an empty result.
        if (!Messengers.enabled(env.ctx))
            return "알림 읽기 연결이 꺼져 있어 재생 상태를 볼 수 없음. " +
                "사용자에게 🔗 연결에서 '김치닷' 알림 접근을 켜 달라고 할 것"
        // Any failure here, such as a missing grant or a null service tripping the !! assertion,
        // becomes an empty list, which leads to the nothing-playing reply.
        val controllers = runCatching {
            env.ctx.getSystemService(MediaSessionManager::class.java)!!
                .getActiveSessions(ComponentName(env.ctx, MessengerListener::class.java))
        }.getOrElse { emptyList() }

        // A session in STATE_PLAYING is preferred, otherwise the first session, so a paused player
        // can still be resumed or described; only an empty list returns early.
        val active = controllers.firstOrNull {
            it.playbackState?.state == PlaybackState.STATE_PLAYING
        } ?: controllers.firstOrNull() ?: return "지금 재생 중인 것이 없음"

        // Control (the AI asked to act on playback).
        when (a.optString("action", "info")) {
            "pause" -> { active.transportControls.pause(); return "멈췄음" }
            "play" -> { active.transportControls.play(); return "재생했음" }
            "next" -> { active.transportControls.skipToNext(); return "다음으로 넘겼음" }
            "prev" -> {
                active.transportControls.skipToPrevious()
                return "이전으로 갔음"
            }
        }

        // Reached for info, a missing action and any unmatched action value, so an unknown action
        // reports rather than fails.
        val md = active.metadata
        // If the package lookup throws, the raw package name is used as the label.
        val app = runCatching {
            env.ctx.packageManager.getApplicationLabel(
                env.ctx.packageManager.getApplicationInfo(active.packageName, 0)
            ).toString()
        }.getOrDefault(active.packageName)
        val title = md?.getString(MediaMetadata.METADATA_KEY_TITLE)
        val artist = md?.getString(MediaMetadata.METADATA_KEY_ARTIST)
            ?: md?.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
        val album = md?.getString(MediaMetadata.METADATA_KEY_ALBUM)
        val playing = active.playbackState?.state == PlaybackState.STATE_PLAYING
        return line(title, artist, album, app, playing)
    }

    companion object {
        /** Pure: one readable line for a playback snapshot. */
        fun line(
            title: String?,
            artist: String?,
            album: String?,
            app: String,
            playing: Boolean
        ): String {
            // A null or blank title becomes a placeholder, while a blank artist or album is
            // dropped by listOfNotNull. Example: title "A", artist "", album "B", app "X", playing
            // true gives "A · B — X · " followed by the playing word.
            val head = listOfNotNull(
                title?.takeIf { it.isNotBlank() } ?: "(제목 모름)",
                artist?.takeIf { it.isNotBlank() },
                album?.takeIf { it.isNotBlank() }
            ).joinToString(" · ")
            val state = if (playing) "재생 중" else "멈춤"
            return "$head — $app · $state"
        }
    }
}
