package com.dalvodex.kimchi.friends

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.tr

import java.lang.ref.WeakReference
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * WebRTC 기반의 1:1 음성/영상 통화 화면
 * 소켓 시그널링은 [RtcSignal]에서 처리하고 여기서는 PeerConnection + UI만 담당
 */
class CallActivity : AppCompatActivity() {
    // intent
    private lateinit var friendId: String
    private var incoming = false
    private var video = true

    // 화면/UI
    private lateinit var remote: SurfaceViewRenderer   // 상대 영상 (풀스크린)
    private lateinit var local: SurfaceViewRenderer    // 내 카메라 (PIP)
    private lateinit var status: TextView              // 오버레이 상태 텍스트("통화 연결" -> "연결" -> "통화 시간")
    private lateinit var avatarView: View              // 상대 아바타 (연결되면 숨김)
    private lateinit var buttons: LinearLayout         // 하단 버튼 줄(수신 수락/거절 등 단계에 따라 통째 교체)

    // egl: SurfaceViewRenderer와 코덱이 함께 쓰는 EGL(OpenGL ES) 컨텍스트
    // 처음 쓰일 때 생성되고 onDestroy에서 해제
    private val egl: EglBase by lazy { EglBase.create() }
    private var factory: PeerConnectionFactory? = null // PeerConnection 생성하는 팩토리
    private var pc: PeerConnection? = null             // 1:1 peer 연결 하나 캡슐화 거기에 ICE/SDP 전부 실려있다고 보면 됨
    private var capturer: VideoCapturer? = null        // 카메라 프레임을 캡처해서 localVideo 소스로 흘려줌
    private var localVideo: VideoTrack? = null
    private var localAudio: AudioTrack? = null
    private var texHelper: SurfaceTextureHelper? = null
    private var videoSrc: VideoSource? = null
    private var micOn = true      // 버튼 토글 순서 따라 음소거/복원
    private var camOn = true

    // 연결 후 경과 시간 타이머
    private val ui = Handler(Looper.getMainLooper())
    private var connectedAt = 0L
    private var ended = false
    private val clock = object : Runnable { // 1초 간격으로 반복
        override fun run() {
            // The loop stops itself once ended is set. A failed or disconnected connection also
            // removes it from the handler.
            if (ended) return
            // For example, 125000 ms since connecting gives s = 125, shown as "02:05".
            val s = (System.currentTimeMillis() - connectedAt) / 1000
            status.text = "%02d:%02d".format(Locale.KOREA, s / 60, s % 60)
            ui.postDelayed(this, 1000)
        }
    }

    // 상태 관련
    private var remoteSet = false                // pc에 remote description 설정됐는지 플래그
    // remote SDP 들어오기 전에 도착한 ice 일단 담아뒀다가 remote 붙은 다음에 drainIce로 밀어넣음
    private val pendingIce = ArrayList<IceCandidate>()
    private var permCb: (() -> Unit)? = null

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) // 통화 중 화면 안 꺼지게
        friendId = intent.getStringExtra("friend") ?: return finish()
        incoming = intent.getBooleanExtra("incoming", false)
        // An incoming call without a stored offer has already ended, so the ring is stopped and
        // the screen closes.
        if (incoming && !RtcSignal.pendingOffer.containsKey(friendId)) {
            CallListenService.stopRing(this) // 받을 offer가 없으면 이미 종료된 통화
            toast(tr(R.string.f_call_ended)); return finish()
        }
        // 이전 통화 화면 찌꺼기 있으면 싹 밀고 새로 시작해야 함
        current?.get()?.takeIf { it != this }?.let { it.ended = true; it.finish() }
        current = WeakReference(this)
        // For incoming calls the video flag comes from the caller's offer ("video", default true).
        // For outgoing calls it comes from the intent.
        video = if (incoming) RtcSignal.pendingOffer[friendId]?.optBoolean("video", true) ?: true
        else intent.getBooleanExtra("video", true)
        val friend = Friends.list(this).firstOrNull { it.id == friendId } ?: return finish()

        window.statusBarColor = Color.TRANSPARENT   // 시스템 바 뒤까지 화면 확장
        window.navigationBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        val root = FrameLayout(this)
        // 영상 통화: 어두운 배경 / 음성 통화: 따뜻한 그라디언트
        root.background = if (video) ColorDrawable(0xFF1E1714.toInt())
        else GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0xFFFFAE96.toInt(), 0xFFF06A52.toInt(), 0xFFB83A27.toInt()))
        remote = SurfaceViewRenderer(this)
        local = SurfaceViewRenderer(this)
        root.addView(remote, FrameLayout.LayoutParams(-1, -1))
        if (video) {
            // 위/아래를 어둡게 해서 밝은 영상 위에서도 글자와 버튼이 읽히게
            root.addView(scrim(true), FrameLayout.LayoutParams(-1, Ui.dp(this, 220), Gravity.TOP))
            root.addView(scrim(false), FrameLayout.LayoutParams(-1, Ui.dp(this, 260), Gravity.BOTTOM))
        }
        val pip = FrameLayout.LayoutParams(Ui.dp(this, 104), Ui.dp(this, 150), Gravity.END or Gravity.TOP)
        pip.setMargins(0, Ui.dp(this, 120), Ui.dp(this, 16), 0)
        root.addView(local, pip)
        // In voice calls both renderers stay in the layout and are still initialized, but they are
        // hidden.
        if (!video) { local.visibility = View.GONE; remote.visibility = View.GONE }

        val center = Ui.vbox(this).apply { gravity = Gravity.CENTER_HORIZONTAL }
        avatarView = FriendUi.avatar(this, friend.label, if (video) 84 else 128, true, 4)
        center.addView(avatarView)
        center.addView(Ui.text(this, friend.label, if (video) 24f else 30f, 0xFFFFFFFF.toInt(), true)
            .apply {
                gravity = Gravity.CENTER
                setPadding(Ui.dp(this@CallActivity, 20), Ui.dp(this@CallActivity, 16),
                    Ui.dp(this@CallActivity, 20), Ui.dp(this@CallActivity, 4))
                setShadowLayer(8f, 0f, 1f, 0x40000000) // 배경이 밝아도 이름이 묻히지 않게 붙이는 그림자 코드
            })
        status = Ui.text(this, "", 15f, 0xE6FFFFFF.toInt()).apply {
            gravity = Gravity.CENTER
            setPadding(Ui.dp(this@CallActivity, 24), 0, Ui.dp(this@CallActivity, 24), 0)
        }
        center.addView(status)
        root.addView(center, FrameLayout.LayoutParams(-1, -2,
            if (video) Gravity.TOP else Gravity.CENTER).apply {
            if (video) topMargin = Ui.dp(this@CallActivity, 72) else bottomMargin = Ui.dp(this@CallActivity, 90)
        })

        buttons = Ui.hbox(this).apply {
            gravity = Gravity.CENTER
            setPadding(Ui.dp(this@CallActivity, 12), Ui.dp(this@CallActivity, 16),
                Ui.dp(this@CallActivity, 12), Ui.dp(this@CallActivity, 56))
        }
        root.addView(buttons, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        setContentView(root)

        local.init(egl.eglBaseContext, null) // egl(OpenGL (ES)) 렌더링 타깃에 영상을 bind
        local.setMirror(true)              // 셀카처럼 좌우 반전
        // The local surface is drawn above the full-screen remote surface, which would otherwise
        // cover the PIP.
        local.setZOrderMediaOverlay(true)  // PIP가 상대 영상 위로
        remote.init(egl.eglBaseContext, null)

        // Signals from any peer other than friendId are dropped.
        RtcSignal.onSignal = { from, p -> if (from == friendId) onSignal(p) }
        RtcSignal.onOffline = { to ->
            if (to == friendId && !remoteSet) {
                status.text = tr(R.string.f_call_offline, friend.label)
                buttons.removeAllViews()
                addBtn(tr(R.string.f_close), red = true) { finish() }
            }
        }
        RtcSignal.connect(this) // 시그널 소켓 연결

        if (incoming) CallListenService.stopRing(this) // 수신 알림/벨 중단
        if (incoming && intent.getBooleanExtra("accept", false)) {
            status.text = tr(R.string.f_connecting) // 이미 수락하고 들어온 경우: 바로 '연결 중'
            addCallButtons()
            withPerms { start(asCaller = false) }
        } else if (incoming) {
            // 수신 상태: 수락 버튼과 거절 버튼
            status.text = tr(if (video) R.string.f_incoming_video else R.string.f_incoming_voice)
            addBtn(tr(R.string.f_accept), red = false) {
                buttons.removeAllViews()
                addCallButtons()
                withPerms { start(asCaller = false) }
            }
            addBtn(tr(R.string.f_decline), red = true) { send(JSONObject().put("t", "bye")); finish() }
        } else {
            // 발신 상태
            status.text = tr(R.string.f_calling)
            addCallButtons()
            withPerms { start(asCaller = true) }
            ui.postDelayed({ // (45초 안에 응답 없으면 포기)
                // This gives up after 45000 ms only if no answer was applied. Setting ended here
                // makes the later close button or back press finish without sending a second bye.
                if (!ended && !remoteSet) {
                    send(JSONObject().put("t", "bye")); ended = true
                    status.text = tr(R.string.f_no_answer, friend.label)
                    buttons.removeAllViews()
                    addBtn(tr(R.string.f_close), red = true) { finish() }
                }
            }, 45_000)
        }
        // 시스템 뒤로가기 -> 통화 끊음
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { hangup(true) }
        })
    }

    // 탑/바텀 그라디언트 Scrim: 불투명 -> 투명, top 이면 상태글자, bottom이면 버튼 쪽
    // gradientDrawable Orientation: TOP 이면 위에서 아래쪽으로, BOTTOM 이면 그 반대
    private fun scrim(top: Boolean) = View(this).apply {
        background = GradientDrawable(if (top) GradientDrawable.Orientation.TOP_BOTTOM else GradientDrawable.Orientation.BOTTOM_TOP,
            intArrayOf(0x99000000.toInt(), 0x00000000))
    }

    // 하단 줄에 둥근 버튼 하나 추가 (가중치 1), red: 빨간 끊기 버튼이냐 평범한 버튼이냐
    private fun addBtn(label: String, red: Boolean, on: () -> Unit) =
        buttons.addView(FriendUi.roundButton(this, if (red) R.drawable.ic4_f_phone_disconnect else R.drawable.ic4_f_phone,
            label, if (red) 0xFFE5484D.toInt() else 0xFF34C46A.toInt(), 0xFFFFFFFF.toInt(), 72) { on() },
            Ui.lp(0, -2, 1f))

    // 토글 상태가 있는 버튼 하나 (음소거, 카메라, 스피커 등)
    private fun toggleBtn(onIcon: Int, offIcon: Int, onLabel: String, offLabel: String,
                          start: Boolean, flip: () -> Boolean) {
        val cell = FrameLayout(this)
        // 누를 때마다 flip 결과로 버튼을 다시 그림
        fun paint(state: Boolean) {
            cell.removeAllViews()
            cell.addView(FriendUi.roundButton(
                this,
                if (state) onIcon else offIcon,
                if (state) onLabel else offLabel,
                if (state) 0x33FFFFFF else 0xFFFFFFFF.toInt(),
                if (state) 0xFFFFFFFF.toInt() else 0xFF3A2E2A.toInt(),
                60) { paint(flip()) },
                FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL))
        }
        paint(start)
        buttons.addView(cell, Ui.lp(0, -2, 1f))
    }

    // 통화 중 버튼 세트: 마이크/카메라/스피커/끊기
    private fun addCallButtons() {
        toggleBtn(R.drawable.ic4_f_microphone, R.drawable.ic4_f_microphone_slash,
            tr(R.string.f_mic), tr(R.string.f_mute), micOn) {
            // The returned value is the new state, which toggleBtn uses to redraw the button.
            micOn = !micOn; localAudio?.setEnabled(micOn); micOn
        }
        if (video) toggleBtn(R.drawable.ic4_f_video_camera, R.drawable.ic4_f_video_camera_slash,
            tr(R.string.f_camera), tr(R.string.f_camera_off), camOn) {
            camOn = !camOn; localVideo?.setEnabled(camOn); camOn
        }
        toggleBtn(R.drawable.ic4_f_speaker_high, R.drawable.ic4_f_speaker_slash,
            tr(R.string.f_speaker), tr(R.string.f_earpiece), start = video) {
            val am = getSystemService(AUDIO_SERVICE) as AudioManager
            // The speaker state is read back after setting, so the button shows what AudioManager
            // reports.
            am.isSpeakerphoneOn = !am.isSpeakerphoneOn; am.isSpeakerphoneOn
        }
        addBtn(tr(R.string.f_hang_up), red = true) { hangup(true) }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    // 카메라(화상)+마이크(음성/화상) 미부여 상태면 시스템 권한 요청 후 콜백 실행, 있으면 즉시 실행
    private fun withPerms(ok: () -> Unit) {
        val need = (if (video) arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                    else arrayOf(Manifest.permission.RECORD_AUDIO))
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (need.isEmpty()) ok()
        else { permCb = ok; requestPermissions(need.toTypedArray(), 31) }
    }

    override fun onRequestPermissionsResult(rc: Int, p: Array<out String>, r: IntArray) {
        super.onRequestPermissionsResult(rc, p, r)
        // On any denied permission the call ends. An empty result array means the request was
        // cancelled and also ends the call.
        if (r.isEmpty() || r.any { it != PackageManager.PERMISSION_GRANTED }) { toast(tr(R.string.f_need_cam_mic)); hangup(true) }
        else permCb?.invoke()
    }

    // ICE 서버 목록 가져온 다음 PeerConnection 생성 후 발신/수신별 SDP(offer/answer 교환) 진행
    fun start(asCaller: Boolean) {
        Thread {
            val ice = Friends.iceServers(this)
            // The ICE server list is fetched off the main thread. If the call ended in the
            // meantime, no PeerConnection is built.
            runOnUiThread { if (!ended) setup(ice, asCaller) }
        }.start()
    }

    // PeerConnectionFactory 생성 후 PeerConnection과 로컬 트랙 구성
    private fun setup(ice: JSONArray, asCaller: Boolean) {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(applicationContext).createInitializationOptions())
        factory = PeerConnectionFactory.builder()
            // 인코더/디코더 팩토리가 같은 egl 컨텍스트를 써서, GPU에서 디코딩된 텍스처를 그대로 GPU 렌더러에 사용 가능
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()

        val servers = ice.let { arr ->
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i) // urls는 배열 또는 문자열
                // "urls" may be an array or a single string. A missing key yields a one-element
                // list from optString.
                val urls = o.optJSONArray("urls")?.let { u -> (0 until u.length()).map { u.getString(it) } }
                    ?: listOf(o.optString("urls"))
                PeerConnection.IceServer.builder(urls).apply {
                    // Credentials are attached only when "username" is present. The password comes
                    // from "credential".
                    if (o.has("username")) setUsername(o.optString("username"))
                        .setPassword(o.optString("credential")) // 계정이 있는 TURN
                }.createIceServer()
            }
        }

        // If creation fails, the screen closes. pc stays null, so incoming signals keep being
        // stored.
        val conn = factory!!.createPeerConnection(
            PeerConnection.RTCConfiguration(servers).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            },
            object : PeerConnection.Observer {
                // This runs on a WebRTC thread. send starts its own thread, so it does not block.
                override fun onIceCandidate(c: IceCandidate) =
                    send(JSONObject().put("t", "ice").put("mid", c.sdpMid)
                        .put("idx", c.sdpMLineIndex).put("c", c.sdp))
                // 상대 트랙
                override fun onTrack(t: RtpTransceiver) {
                    (t.receiver.track() as? VideoTrack)?.let { vt: VideoTrack ->
                        runOnUiThread {
                            // In voice calls no sink is attached, but the status text and avatar
                            // still change when a remote video track arrives.
                            if (video) vt.addSink(remote) // 영상 있을 때만 붙여
                            status.text = tr(R.string.f_connected); avatarView.visibility = View.GONE
                        } // 상대 트랙이 오면 아바타는 숨김
                    }
                }
                override fun onConnectionChange(st: PeerConnection.PeerConnectionState) {
                    runOnUiThread {
                        when (st) {
                            PeerConnection.PeerConnectionState.CONNECTED -> {
                                // Only the first CONNECTED sets connectedAt; each CONNECTED restarts the clock.
                                // Reconnecting after DISCONNECTED neither resets the elapsed time
                                // nor starts a second timer loop.
                                if (connectedAt == 0L) connectedAt = System.currentTimeMillis()
                                ui.removeCallbacks(clock); ui.post(clock) }
                            PeerConnection.PeerConnectionState.FAILED -> {
                                ui.removeCallbacks(clock); status.text = tr(R.string.f_conn_failed_net) }
                            PeerConnection.PeerConnectionState.DISCONNECTED -> {
                                ui.removeCallbacks(clock); status.text = tr(R.string.f_conn_unstable) }
                            else -> {}
                        }

                    }
                }
                // 필수 override지만 여기서 쓰지는 않는 메서드들
                override fun onSignalingChange(p: PeerConnection.SignalingState?) {}
                override fun onIceConnectionChange(p: PeerConnection.IceConnectionState?) {}
                override fun onIceConnectionReceivingChange(p: Boolean) {}
                override fun onIceGatheringChange(p: PeerConnection.IceGatheringState?) {}
                override fun onIceCandidatesRemoved(p: Array<out IceCandidate>?) {}
                override fun onAddStream(p: MediaStream?) {}
                override fun onRemoveStream(p: MediaStream?) {}
                override fun onDataChannel(p: DataChannel?) {}
                override fun onRenegotiationNeeded() {}
                override fun onAddTrack(r: RtpReceiver?, s: Array<out MediaStream>?) {}
            }) ?: return finish()
        pc = conn

        // 내 기기의 카메라/마이크로 로컬 트랙 생성 후 PeerConnection에 붙임
        val enumerator = Camera2Enumerator(this)
        // 전면 카메라 있으면 전면, 없으면 첫 번째 카메라
        val camName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) } ?: enumerator.deviceNames.firstOrNull()
        if (video && camName != null) {
            val cap: VideoCapturer = enumerator.createCapturer(camName, null)
            capturer = cap
            val src: VideoSource = factory!!.createVideoSource(false)
            videoSrc = src
            // Frames are captured into a texture on the shared egl context, so they reach the
            // encoder and the local renderer without a CPU copy.
            cap.initialize(SurfaceTextureHelper.create("cap", egl.eglBaseContext).also { texHelper = it }, this, src.capturerObserver)
            // Capture is requested at 640x480, 24 frames per second.
            cap.startCapture(640, 480, 24)
            val vt: VideoTrack = factory!!.createVideoTrack("v0", src)
            vt.addSink(local)
            // Audio and video share stream id "s0", so the remote side receives them as one
            // stream.
            conn.addTrack(vt, listOf("s0"))
            localVideo = vt
        }
        val at: AudioTrack = factory!!.createAudioTrack("a0", factory!!.createAudioSource(MediaConstraints()))
        conn.addTrack(at, listOf("s0"))
        localAudio = at

        (getSystemService(AUDIO_SERVICE) as AudioManager).apply {
            mode = AudioManager.MODE_IN_COMMUNICATION // 음성 통화 모드로 전환
            // This default must match start = video of the speaker toggle in addCallButtons.
            isSpeakerphoneOn = video // 영상 기본 스피커, 음성 기본 수화기
        }

        if (asCaller) conn.createOffer(sdp { d ->
            conn.setLocalDescription(sdp {}, d) // 발신: offer 만들어서 내 local description으로 놓고 시그널 서버로 전송
            // Only the offer is sent with ring = true.
            Thread { send(JSONObject().put("t", "offer").put("sdp", d.description).put("video", video), ring = true) }.start()
        }, MediaConstraints())
        else { // 수신: 미리 받아둔 offer/ice를 여기서 처리
            // The offer must go first so that setRemoteDescription starts before any buffered
            // candidate. Candidates handled here see remoteSet false, join pendingIce, and are
            // added once the remote description succeeds. toList iterates over a copy of the
            // stored list.
            RtcSignal.pendingOffer.remove(friendId)?.let { onSignal(it) }
            RtcSignal.pendingIce.remove(friendId)?.toList()?.forEach { onSignal(it) }
        }
    }

    private fun send(p: JSONObject, ring: Boolean = false) =
        Thread { runCatching { RtcSignal.send(this, friendId, p, ring) }
            .onFailure { e -> runOnUiThread { if (!ended) status.text = tr(R.string.f_conn_failed, e.message ?: "") } } }.start()

    // 상대방한테서 받은 시그널 처리
    private fun onSignal(p: JSONObject) { // pc참조는 여기서 얻어옴
        // A local copy keeps pc non-null inside the SDP callbacks, even if the field changes.
        val pc = pc
        when (p.optString("t")) {
            "offer" -> {
                // An offer that arrives before setup has built pc goes back into
                // RtcSignal.pendingOffer, and setup takes it out again on the receiving side.
                if (pc == null) { RtcSignal.pendingOffer[friendId] = p; return } // 아직 pc가 없으면 보관해 둠
                pc.setRemoteDescription(sdp {
                    // remote description 설정 완료
                    remoteSet = true; drainIce()
                    // offer 적용 후 answer 만들어서 내 local description으로 놓고 시그널 서버로 전송
                    pc.createAnswer(sdp { d ->
                    pc.setLocalDescription(sdp {}, d)
                        send(JSONObject().put("t", "answer").put("sdp", d.description))
                    }, MediaConstraints()) }, SessionDescription(SessionDescription.Type.OFFER, p.optString("sdp")))
            }
            "answer" -> if (pc != null) pc.setRemoteDescription(sdp {
                    // remote description 설정 완료
                    remoteSet = true; drainIce()
                    runOnUiThread { status.text = tr(R.string.f_connecting) }
                }, SessionDescription(SessionDescription.Type.ANSWER, p.optString("sdp")))
            "ice" -> {
                val c = IceCandidate(p.optString("mid"), p.optInt("idx"), p.optString("c"))
                // Candidates are buffered until the remote description is applied. drainIce
                // flushes them from the set-success callbacks of both offer and answer.
                if (pc == null || !remoteSet) pendingIce.add(c) else pc.addIceCandidate(c)
            }
            "bye" -> { // 상대 hangup
                toast(tr(R.string.f_hung_up_other)); hangup(notify = false) }
        }
    }

    // 보류 중인 ice를 pc에 넣고 큐 비움
    private fun drainIce() {
        val pc = pc ?: return
        // pendingIce is cleared only after every buffered candidate has been added.
        pendingIce.forEach { pc.addIceCandidate(it) }
        pendingIce.clear()
    }

    // SdpObserver 래퍼: 성공/실패 콜백을 UI 스레드에서 처리
    fun sdp(onOk: (SessionDescription) -> Unit) = object : SdpObserver {
        // Every callback is moved to the UI thread, so remoteSet, pendingIce and the views are
        // only touched there.
        override fun onCreateSuccess(d: SessionDescription) = runOnUiThread { onOk(d) }
        // Set operations produce no description, so a placeholder is passed only to fit the shared
        // callback; observers used with setLocalDescription or setRemoteDescription must not read
        // their argument.
        override fun onSetSuccess() = runOnUiThread { onOk(SessionDescription(SessionDescription.Type.OFFER, "")) }
        override fun onCreateFailure(e: String?) = runOnUiThread { status.text = tr(R.string.f_conn_failed, e ?: "") }
        override fun onSetFailure(e: String?) = runOnUiThread { status.text = tr(R.string.f_conn_failed, e ?: "") }
    }

    // 통화 종료, notify면 상대에게 bye 전송
    private fun hangup(notify: Boolean) {
        // A repeated hangup only finishes, so bye is sent at most once.
        if (ended) { finish(); return }
        ended = true
        if (notify) send(JSONObject().put("t", "bye"))
        finish()
    }
    // 정리 단계 하나가 실패해도 나머지가 진행되도록 runCatching 처리
    override fun onDestroy() {
        ended = true
        // A newer CallActivity may already be registered in current. In that case the signal
        // callbacks and the audio mode belong to it and are left untouched.
        val isCurrent = (current?.get() == null || current?.get() == this)
        if (isCurrent) { current = null; RtcSignal.onSignal = null; RtcSignal.onOffline = null }
        // 캡처 중단 -> pc 종료 -> 렌더러/팩토리/egl 해제
        runCatching { capturer?.stopCapture() }
        runCatching { capturer?.dispose() }
        runCatching { pc?.close() }
        runCatching { pc?.dispose() }
        runCatching { texHelper?.dispose() }
        runCatching { videoSrc?.dispose() }
        runCatching { local.release(); remote.release() }
        runCatching { factory?.dispose() }
        runCatching { egl.release() }
        // The audio mode is restored only when no newer call screen owns it.
        if (isCurrent) (getSystemService(AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_NORMAL
        super.onDestroy()
    }

    companion object {
        // 발신 통화 화면 열기
        fun call(ctx: Context, friendId: String, video: Boolean = true) =
            ctx.startActivity(Intent(ctx, CallActivity::class.java)
                .putExtra("friend", friendId)
                .putExtra("incoming", false).putExtra("video", video))

        // 현재 떠 있는 통화 화면 (새 통화 화면이 뜨면 이전 것을 종료하는 데 씀)
        @Volatile
        private var current: WeakReference<CallActivity>? = null
    }
}
