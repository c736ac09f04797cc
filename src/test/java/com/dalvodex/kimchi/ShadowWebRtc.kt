package com.dalvodex.kimchi

import android.content.Context
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CapturerObserver
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpSender
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/*
 * Stand-in for WebRTC's native engine (jingle_peerconnection_so, the device's native library, which
 * the JVM host cannot load): Robolectric shadows of the org.webrtc members CallActivity calls, and
 * only those. There is no media: the factory, sources, tracks and the camera list exist without
 * capturing, coding or sending anything, and the renderers (WebRTC's own Java code on Robolectric's
 * EGL) never get a frame. A PeerConnection writes its offer or answer
 * from the tracks added to it (an m= section each: audio, and video in a video call), reports one
 * host ICE candidate on 127.0.0.1 per section once its local description is set, and tells its
 * observer CONNECTED once both descriptions are set (for the caller: when the answer is set).
 * Use with @Config(shadows = [ShadowPeerConnectionFactory::class, ShadowPeerConnectionFactoryBuilder::class,
 * ShadowPeerConnection::class, ShadowMediaStreamTrack::class, ShadowVideoTrack::class,
 * ShadowCamera2Enumerator::class, ShadowCameraCapturer::class, ShadowDefaultVideoEncoderFactory::class,
 * ShadowDefaultVideoDecoderFactory::class]).
 */

@Implements(PeerConnectionFactory::class)
class ShadowPeerConnectionFactory {
    @Implementation
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection =
        ReflectionHelpers.callConstructor(PeerConnection::class.java, ClassParameter.from(Long::class.javaPrimitiveType, next()))
            .also { Shadow.extract<ShadowPeerConnection>(it).observer = observer }

    @Implementation fun createVideoSource(screencast: Boolean) = VideoSource(next())
    @Implementation fun createVideoTrack(id: String, source: VideoSource) = named(VideoTrack(next()), id)
    @Implementation fun createAudioSource(constraints: MediaConstraints) = AudioSource(next())
    @Implementation fun createAudioTrack(id: String, source: AudioSource) = named(AudioTrack(next()), id)
    @Implementation fun dispose() {}

    companion object {
        private val handles = AtomicLong()
        @Volatile private var initialized = false
        private fun next() = handles.incrementAndGet()
        private fun <T : MediaStreamTrack> named(t: T, id: String) = t.also { Shadow.extract<ShadowMediaStreamTrack>(it).id = id }

        /** There is no library to load; what stays is that the process has initialized it. */
        @JvmStatic @Implementation
        protected fun initialize(options: PeerConnectionFactory.InitializationOptions) { initialized = true }

        @JvmStatic @Implementation
        protected fun checkInitializeHasBeenCalled() =
            check(initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
    }
}

@Implements(PeerConnectionFactory.Builder::class)
class ShadowPeerConnectionFactoryBuilder {
    @Implementation
    fun createPeerConnectionFactory(): PeerConnectionFactory =
        ReflectionHelpers.callConstructor(PeerConnectionFactory::class.java, ClassParameter.from(Long::class.javaPrimitiveType, 1L))
}

@Implements(PeerConnection::class)
class ShadowPeerConnection {
    lateinit var observer: PeerConnection.Observer
    private val tracks = mutableListOf<Pair<MediaStreamTrack, List<String>>>()
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var socket: DatagramSocket? = null
    private var connected = false
    private val session = SecureRandom().nextLong() ushr 1
    private val ufrag = token(4)
    private val pwd = token(12)
    private val fingerprint = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString(":") { "%02X".format(it) }
    // The engine's signalling thread: observers hear from it, in the order of the calls.
    private val signaling = Executors.newSingleThreadExecutor { Thread(it, "signaling").apply { isDaemon = true } }

    @Implementation
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender? { tracks += track to streamIds; return null }

    @Implementation
    fun createOffer(o: SdpObserver, constraints: MediaConstraints) = signaling.execute {
        o.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp("actpass", tracks.map { kindOf(it.first) })))
    }

    @Implementation
    fun createAnswer(o: SdpObserver, constraints: MediaConstraints) = signaling.execute {
        val offer = remote?.takeIf { it.type == SessionDescription.Type.OFFER }
        if (offer == null) o.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.")
        else o.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp("active", media(offer.description))))
    }

    @Implementation
    fun setLocalDescription(o: SdpObserver, d: SessionDescription) = signaling.execute {
        local = d
        o.onSetSuccess()
        val port = (socket ?: DatagramSocket(0, InetAddress.getByName("127.0.0.1")).also { socket = it }).localPort
        media(d.description).indices.forEach {
            observer.onIceCandidate(IceCandidate("$it", it, "candidate:1 1 udp 2122260223 127.0.0.1 $port typ host"))
        }
        settle()
    }

    @Implementation
    fun setRemoteDescription(o: SdpObserver, d: SessionDescription) = signaling.execute {
        if (d.type == SessionDescription.Type.ANSWER && local?.type != SessionDescription.Type.OFFER)
            o.onSetFailure("Failed to set remote answer sdp: Called in wrong state: stable")
        else { remote = d; o.onSetSuccess(); settle() }
    }

    @Implementation fun addIceCandidate(c: IceCandidate): Boolean = remote != null

    @Implementation fun close() { socket?.close(); signaling.shutdown() }

    @Implementation fun dispose() = close()

    /** Both descriptions set: the loopback transport is up. */
    private fun settle() {
        if (connected || local == null || remote == null) return
        connected = true
        observer.onConnectionChange(PeerConnection.PeerConnectionState.CONNECTING)
        observer.onConnectionChange(PeerConnection.PeerConnectionState.CONNECTED)
    }

    /** A section per kind in [kinds], sending the next unused local track of that kind, else receiving only. */
    private fun sdp(setup: String, kinds: List<String>): String {
        val left = tracks.toMutableList()
        val b = StringBuilder("v=0\r\no=- $session 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        b.append("a=group:BUNDLE ${kinds.indices.joinToString(" ")}\r\n")
        kinds.forEachIndexed { mid, kind ->
            val t = left.firstOrNull { kindOf(it.first) == kind }?.also { left.remove(it) }
            val codec = if (kind == "video") "96 VP8/90000" else "111 opus/48000/2"
            b.append("m=$kind 9 UDP/TLS/RTP/SAVPF ${codec.substringBefore(' ')}\r\nc=IN IP4 0.0.0.0\r\n")
            b.append("a=ice-ufrag:$ufrag\r\na=ice-pwd:$pwd\r\na=fingerprint:sha-256 $fingerprint\r\n")
            b.append("a=setup:$setup\r\na=mid:$mid\r\n")
            b.append(if (t == null) "a=recvonly\r\n"
                else "a=sendrecv\r\na=msid:${t.second.firstOrNull() ?: "-"} ${Shadow.extract<ShadowMediaStreamTrack>(t.first).id}\r\n")
            b.append("a=rtcp-mux\r\na=rtpmap:$codec\r\n")
        }
        return b.toString()
    }

    private fun media(sdp: String) = Regex("^m=(\\w+)", RegexOption.MULTILINE).findAll(sdp).map { it.groupValues[1] }.toList()
    private fun kindOf(t: MediaStreamTrack) = if (t is VideoTrack) "video" else "audio"
    private fun token(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
}

@Implements(MediaStreamTrack::class)
open class ShadowMediaStreamTrack {
    var id = ""
    var on = true
    @Implementation fun setEnabled(enable: Boolean): Boolean { on = enable; return true }
}

@Implements(VideoTrack::class)
class ShadowVideoTrack : ShadowMediaStreamTrack() {
    val sinks = mutableListOf<VideoSink>()
    @Implementation fun addSink(sink: VideoSink) { sinks += sink }
}

/** Two cameras, as on most phones: "0" on the back, "1" in front. */
@Implements(Camera2Enumerator::class)
class ShadowCamera2Enumerator {
    @Implementation fun getDeviceNames(): Array<String> = arrayOf("0", "1")
    @Implementation fun isFrontFacing(name: String) = name == "1"
}

/** A camera that is started and stopped and gives no frames. */
@Implements(className = "org.webrtc.CameraCapturer")
class ShadowCameraCapturer {
    var capturing = false
    @Implementation fun initialize(helper: SurfaceTextureHelper?, ctx: Context, observer: CapturerObserver) {}
    @Implementation fun startCapture(width: Int, height: Int, fps: Int) { capturing = true }
    @Implementation fun stopCapture() { capturing = false }
    @Implementation fun dispose() { capturing = false }
}

/** No codecs: the software ones are native code. */
@Implements(DefaultVideoEncoderFactory::class)
class ShadowDefaultVideoEncoderFactory {
    @Implementation fun __constructor__(egl: EglBase.Context?, intelVp8: Boolean, h264HighProfile: Boolean) {}
}

@Implements(DefaultVideoDecoderFactory::class)
class ShadowDefaultVideoDecoderFactory {
    @Implementation fun __constructor__(egl: EglBase.Context?) {}
}
