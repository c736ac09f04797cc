package com.dalvodex.kimchi.friends

import android.content.Context
import android.os.Handler
import android.os.Looper
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * 통화 신호(offer·answer·ice·bye)를 릴레이의 /v1/ws 소켓으로 주고받는다.
 * 보내는 프레임 {to, box, ring}, 받는 프레임 {from, box} — box 는 Friends.seal 로 봉한 신호라
 * 릴레이는 읽지 못한다. 릴레이는 상대가 접속해 있지 않으면 {t:"offline", to} 를,
 * 새 받은편지가 있으면 {t:"inbox"} 를 민다.
 */
object RtcSignal {
    /** 화면이 없을 때 온 offer — CallActivity 가 꺼내 쓴다. */
    val pendingOffer: MutableMap<String, JSONObject> = ConcurrentHashMap()
    val pendingIce: MutableMap<String, MutableList<JSONObject>> = ConcurrentHashMap()
    @Volatile var onSignal: ((String, JSONObject) -> Unit)? = null
    @Volatile var onOffline: ((String) -> Unit)? = null
    @Volatile var connected = false
        private set

    @Volatile private var ws: WebSocket? = null
    @Volatile private var touched = 0L
    private val main = Handler(Looper.getMainLooper())
    private const val IDLE_MS = 5 * 60_000L

    /** 소켓을 연다(이미 열려 있으면 그대로). 기기 ID가 없으면 열 곳이 없다. */
    fun connect(ctx: Context) {
        val app = ctx.applicationContext
        touched = System.currentTimeMillis()
        synchronized(this) {
            if (ws != null || Friends.myId(app).isEmpty()) return
            ws = Friends.wsClient.newWebSocket(Friends.wsRequest(app), Listener(app))
        }
        main.postDelayed(IdleCheck(app), IDLE_MS)
    }

    /**
     * 켜면 소켓을 열어 두는 시간을 늘린다. 끄는 것은 CallListenService 가 멈출 때뿐이고,
     * 그 뒤 쉬는 소켓은 다음 점검에서 닫힌다.
     */
    fun keepOpen(ctx: Context, on: Boolean) {
        if (on) connect(ctx) else touched = 0L
    }

    /** 친구에게 신호 하나를 봉해서 보낸다. ring 이면 릴레이가 상대를 깨우는 신호로 다룬다. */
    fun send(ctx: Context, to: String, p: JSONObject, ring: Boolean = false) {
        val f = Friends.list(ctx).firstOrNull { it.id == to } ?: throw IllegalStateException("not a friend: $to")
        connect(ctx)
        val frame = JSONObject().put("to", to).put("box", Friends.seal(ctx, f, p.toString())).put("ring", ring)
        // OkHttp queues frames until the socket opens; false means it is closing or closed.
        if (ws?.send(frame.toString()) != true) throw IllegalStateException("signal socket closed")
    }

    private fun closed(socket: WebSocket) {
        synchronized(this) { if (ws === socket) { ws = null; connected = false } }
    }

    private class IdleCheck(private val app: Context) : Runnable {
        override fun run() {
            val socket = ws ?: return
            // The listening service or an open call holds the socket; otherwise it closes after idling.
            val held = CallListenService.on(app) || onSignal != null
            if (!held && System.currentTimeMillis() - touched >= IDLE_MS) {
                socket.close(1000, "idle"); closed(socket)
            } else main.postDelayed(this, IDLE_MS)
        }
    }

    private class Listener(private val app: Context) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { connected = true }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = runCatching { JSONObject(text) }.getOrNull() ?: return
            when (m.optString("t")) {
                "inbox" -> Thread {
                    runCatching { FriendHub.poll(app) }
                    main.post { FriendHub.onUpdate?.invoke() }
                }.start()
                "offline" -> m.optString("to").let { to -> main.post { onOffline?.invoke(to) } }
                else -> {
                    val from = m.optString("from")
                    val f = Friends.list(app).firstOrNull { it.id == from } ?: return
                    val p = Friends.open(app, f, m.optString("box"))?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return
                    deliver(f, p)
                }
            }
        }

        private fun deliver(f: Friends.Friend, p: JSONObject) {
            val cb = onSignal
            if (cb != null) { main.post { cb(f.id, p) }; return }
            when (p.optString("t")) {
                "offer" -> {
                    pendingOffer[f.id] = p
                    CallListenService.ring(app, f.id, f.label, p.optBoolean("video", true))
                }
                "ice" -> pendingIce.getOrPut(f.id) { Collections.synchronizedList(mutableListOf()) }.add(p)
                "bye" -> {
                    pendingOffer.remove(f.id); pendingIce.remove(f.id)
                    CallListenService.stopRing(app)
                }
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed(webSocket)
    }
}
