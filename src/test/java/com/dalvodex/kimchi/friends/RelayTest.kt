/*
 * Exercises friend linking, sealed chat, question answering, PC commands and call signalling
 * between this phone and OtherPhone instances, over two Python stub servers launched once for the
 * whole class. Each stub is started on port 0 and prints its chosen port on its first output line,
 * which becomes the relay or LLM base URL written into prefs before every test. The other side is
 * driven through call with a class name, a method name and arguments, on its own context. Tests
 * that open signal sockets end with release, which moves the main looper clock past the idle check
 * so sockets close before the next test.
 */
package com.dalvodex.kimchi.friends

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalvodex.kimchi.AiProviders
import com.dalvodex.kimchi.ShadowCamera2Enumerator
import com.dalvodex.kimchi.ShadowCameraCapturer
import com.dalvodex.kimchi.ShadowDefaultVideoDecoderFactory
import com.dalvodex.kimchi.ShadowDefaultVideoEncoderFactory
import com.dalvodex.kimchi.ShadowMediaStreamTrack
import com.dalvodex.kimchi.ShadowPeerConnection
import com.dalvodex.kimchi.ShadowPeerConnectionFactory
import com.dalvodex.kimchi.ShadowPeerConnectionFactoryBuilder
import com.dalvodex.kimchi.ShadowVideoTrack
import com.dalvodex.kimchi.Store
import com.dalvodex.kimchi.pc.PcLink
import com.dalvodex.kimchi.start.OtherPhone
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Friends and the PC link against the relay stand-in (stubs/relay_stub.py) and the LLM stand-in
 * (stubs/llm_stub.py), both started here on 127.0.0.1. This phone is the app; the other side is an
 * [OtherPhone]: another copy of the app's own classes (so its own device keys) under other prefs.
 * Calls run on the stand-in of WebRTC's native engine (ShadowWebRtc.kt).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPeerConnectionFactory::class, ShadowPeerConnectionFactoryBuilder::class,
    ShadowPeerConnection::class, ShadowMediaStreamTrack::class, ShadowVideoTrack::class, ShadowCamera2Enumerator::class,
    ShadowCameraCapturer::class, ShadowDefaultVideoEncoderFactory::class, ShadowDefaultVideoDecoderFactory::class])
class RelayTest {
    companion object {
        /**
         * Every stub process launched, so stopStubs can destroy all of them after the last test.
         */
        private val stubs = mutableListOf<Process>()
        private var relay = ""
        private var llm = ""

        /**
         * Walks up from the working directory until a folder holding stubs/name is found (if none
         * is, dir ends null and the relative path is tried as is), runs it under python3, and
         * blocks on the first stdout line; a line "LISTENING 53211" yields a base URL on port
         * 53211.
         */
        private fun start(name: String): String {
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null && !File(dir, "stubs/$name").exists()) dir = dir.parentFile
            val p = ProcessBuilder("python3", File(dir, "stubs/$name").path, "--port", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start().also { stubs += it }
            return "http://127.0.0.1:" + p.inputStream.bufferedReader().readLine().removePrefix("LISTENING ").trim()
        }

        /**
         * Both URLs must be known before setUp writes them into prefs.
         */
        @BeforeClass @JvmStatic fun startStubs() { relay = start("relay_stub.py"); llm = start("llm_stub.py") }

        @AfterClass @JvmStatic fun stopStubs() { stubs.forEach { it.destroy() } }
    }

    /**
     * A getter, so each use reads the application of the current test rather than one captured at
     * construction.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * This phone's friend id as Friends reports it; the other phones find and address this phone
     * by it.
     */
    private val me get() = Friends.myId(ctx)

    /**
     * Runs before each test: WorkManager's test instance is set up first so app code reaching
     * WorkManager finds one, then commit writes the stub URLs and a user name synchronously, and
     * an OpenAI key is stored so AI calls go to the LLM stub.
     */
    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).edit().putString("relay_base_url", relay)
            .putString("llm_base_url", llm).putString("user_name", "민지").commit()
        AiProviders.setKey(ctx, "openai", "sk-test-key")
    }

    /** This phone invites, [p] accepts; returns this phone's entry for [p]. */
    private fun link(p: OtherPhone): Friends.Friend {
        p.call("friends.Friends", "accept", p.ctx, Friends.invite(ctx).first)
        FriendHub.poll(ctx)                     // friend_added → sync
        // first throws if the poll did not add p, so a failed link stops the test here rather than
        // later.
        return Friends.list(ctx).first { it.id == p.id }
    }

    /**
     * Checks ok up to 30 s of wall time, draining the main looper between checks so callbacks
     * posted to the main thread run; once the deadline passes the assertion fails with what as its
     * message.
     */
    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) {
            assertTrue(what, System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }

    /**
     * One invite code links exactly one pair: after b accepts and this phone polls, each is on the
     * other's list, and a third phone reusing the same code is refused with the invite-code
     * wording in the error.
     */
    @Test fun inviteAcceptedLinksBothSidesOnce() {
        val b = OtherPhone(ctx, relay, "b", "준호")
        val code = Friends.invite(ctx).first
        b.call("friends.Friends", "accept", b.ctx, code)
        FriendHub.poll(ctx)                     // friend_added → sync
        assertEquals("준호", Friends.list(ctx).single { it.id == b.id }.name)
        b.friend(me)                            // and this phone is on b's list at the relay
        val c = OtherPhone(ctx, relay, "c", "수아")
        // runCatching keeps the expected failure from ending the test so its message can be
        // checked.
        val again = runCatching { c.call("friends.Friends", "accept", c.ctx, code) }
        assertTrue(again.exceptionOrNull()?.message.orEmpty().contains("초대 코드"))
    }

    /**
     * Links b and c to this phone, then checks that a chat reaches b only, that a box sealed for b
     * opens only with b's entry for this phone, and that after b removes this phone the relay
     * rejects further chat.
     */
    @Test fun chatIsReadByTheFriendAndNoOtherDevice() {
        val b = OtherPhone(ctx, relay, "b", "준호"); val c = OtherPhone(ctx, relay, "c", "수아")
        val fb = link(b); link(c)
        FriendHub.chat(ctx, fb, "내일 7시 어때?")
        b.call("friends.FriendHub", "poll", b.ctx)
        assertEquals("내일 7시 어때?", (b.call("friends.FriendHub", "lastOf", b.ctx, me) as JSONObject).getString("text"))
        c.call("friends.FriendHub", "poll", c.ctx)
        // lastOf gives null because c holds no message from this phone.
        assertNull(c.call("friends.FriendHub", "lastOf", c.ctx, me))
        // A box opens only for its recipient, not for another friend of the sender.
        val box = Friends.seal(ctx, fb, "비밀")
        assertEquals("비밀", b.call("friends.Friends", "open", b.ctx, b.friend(me), box))
        // c's own entry for this phone cannot open a box sealed for b, so open returns null rather
        // than text.
        assertNull(c.call("friends.Friends", "open", c.ctx, c.friend(me), box))
        // Once b unfriends, the relay refuses to carry more, with the text PcLink.send keys on.
        b.call("friends.Friends", "remove", b.ctx, me)
        val refused = runCatching { FriendHub.chat(ctx, fb, "여보세요?") }.exceptionOrNull()
        assertTrue(refused?.message.orEmpty().contains("친구가 아니"))
    }

    /**
     * b sends and this phone polls; the latest entry from b must have mine set to false, though
     * b's name and the text begin with the same character.
     */
    @Test fun chatFromAFriendWhoseNameStartsWithNaIsTheirs() {
        val b = OtherPhone(ctx, relay, "b", "나래")
        link(b)
        b.call("friends.FriendHub", "chat", b.ctx, b.friend(me), "나 도착했어")
        FriendHub.poll(ctx)
        assertFalse(FriendHub.lastOf(ctx, b.id)!!.getBoolean("mine"))
    }

    /**
     * b asks this phone a question; one poll here answers it and b's poll collects the answer by
     * question id. The rest calls factsFor directly under three Perm settings: busy calendar with
     * memories gives times marked busy plus memories that name no secret, detail gives full events
     * except those naming a secret, and none gives an empty string.
     */
    @Test fun friendsAskIsAnsweredWithinPerm() {
        val b = OtherPhone(ctx, relay, "b", "준호")
        val fb = link(b)
        // ask returns the question id that answer later looks up.
        val qid = b.call("friends.FriendHub", "ask", b.ctx, b.friend(me), "이번 주말에 시간 돼?") as String
        FriendHub.poll(ctx)                     // answered here with Agent.text
        b.call("friends.FriendHub", "poll", b.ctx)
        val answer = b.call("friends.FriendHub", "answer", qid) as String?
        assertTrue(answer.orEmpty(), answer.orEmpty().contains("이번 주말에 시간 돼?"))
        // What an answer may draw on follows Perm for that friend.
        val events = "2025-06-07 10:00~11:00 치과 진료"
        Store(ctx).remember("매운 음식을 좋아함"); Store(ctx).remember("이직 준비 중")
        FriendHub.setSecrets(ctx, "이직")
        Perm.set(ctx, fb.id, cal = "busy", mem = true)
        val some = FriendHub.factsFor(Perm.get(ctx, fb.id), events, Store(ctx).memories(), FriendHub.secrets(ctx), emptyList())
        assertTrue(some, some.contains("2025-06-07 10:00~11:00 바쁨") && some.contains("매운 음식"))
        assertFalse(some, some.contains("치과") || some.contains("이직"))
        // In detail, an event that names a secret is left out, the others stay.
        Perm.set(ctx, fb.id, cal = "detail", mem = false)
        val detail = FriendHub.factsFor(Perm.get(ctx, fb.id), events + "\n2025-06-08 14:00~15:00 이직 면접", Store(ctx).memories(), FriendHub.secrets(ctx), emptyList())
        assertTrue(detail, detail.contains("치과") && !detail.contains("이직"))
        Perm.set(ctx, fb.id, cal = "none", mem = false)
        assertEquals("", FriendHub.factsFor(Perm.get(ctx, fb.id), events, Store(ctx).memories(), FriendHub.secrets(ctx), emptyList()))
    }

    /**
     * The pc phone gets a signed key, hands this phone an invite, and PcLink.link pairs with it;
     * once this phone's signal socket is up, the pc sends an ask command as a pc_msg. With no
     * poll, the pc's fetched messages must show state, ack and done in that order, and the last
     * message's say field must contain the asked text.
     */
    @Test fun pcAskRunsTheAgentAndReturnsDone() {
        val pc = OtherPhone(ctx, relay, "pc", "노트북")
        val pcId = pc.id
        pc.call("friends.Friends", "rotateIfDue", pc.ctx)   // a signed DH key, which PcLink.link requires
        // The pc's invite returns a Pair; its first element is the code PcLink.link takes together
        // with the pc's id.
        PcLink.link(ctx, (pc.call("friends.Friends", "invite", pc.ctx) as Pair<*, *>).first as String, pcId)
        waitFor("signal socket") { RtcSignal.connected }
        pc.call("friends.Friends", "send", pc.ctx, pc.friend(me), "pc_msg", JSONObject().put("t", "ask")
            .put("rid", "r1").put("text", "안녕").put("at", System.currentTimeMillis()))
        // No poll here: the relay pushes {t:"inbox"} on the socket and the phone fetches.
        val got = mutableListOf<JSONObject>()
        waitFor("done") {
            (pc.call("friends.Friends", "fetch", pc.ctx) as List<*>).forEach { got += (it as Pair<*, *>).second as JSONObject }
            got.any { it.optString("t") == "done" }
        }
        // Other message types are filtered out; only the order of these three is checked.
        assertEquals(listOf("state", "ack", "done"), got.map { it.optString("t") }.filter { it in setOf("state", "ack", "done") })
        assertTrue(got.last().optString("say"), got.last().optString("say").contains("안녕"))
        // Closes this phone's socket so the next test does not start with it connected.
        release()
    }

    /** Released, the idle signal sockets (this phone's and [others']) close at the next check. */
    private fun release(vararg others: OtherPhone) {
        RtcSignal.keepOpen(ctx, false)
        others.forEach { it.call("friends.RtcSignal", "keepOpen", it.ctx, false) }
        // Advancing the looper clock six minutes lets the scheduled idle check run without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        waitFor("closed") { !RtcSignal.connected && others.none { it.call("friends.RtcSignal", "getConnected") == true } }
    }

    /**
     * Collects the text of every TextView under v, depth first; leaves of any other type add
     * nothing.
     */
    private fun texts(v: View): List<String> = (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }
        ?: listOfNotNull((v as? TextView)?.text?.toString())

    /**
     * b connects its own socket; opening CallActivity with video after granting camera and
     * microphone makes this phone send b an offer with video and audio sections and a loopback
     * candidate. b answers with setup active, the call screen shows a timer, and backing out
     * clears b's pending offer.
     */
    @Test fun callOfferReachesTheFriendAndItsAnswerConnects() {
        val b = OtherPhone(ctx, relay, "b", "준호")
        val fb = link(b)
        b.call("friends.RtcSignal", "connect", b.ctx)
        waitFor("b's signal socket") { b.call("friends.RtcSignal", "getConnected") == true }
        // Later checks read these maps without calling again, so the test relies on them being the
        // objects b keeps updating, keyed by sender id.
        @Suppress("UNCHECKED_CAST") val offers = b.call("friends.RtcSignal", "getPendingOffer") as Map<String, JSONObject>
        @Suppress("UNCHECKED_CAST") val ice = b.call("friends.RtcSignal", "getPendingIce") as Map<String, List<JSONObject>>
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val call = Robolectric.buildActivity(CallActivity::class.java, Intent(ctx, CallActivity::class.java)
            .putExtra("friend", fb.id).putExtra("video", true)).setup()
        waitFor("offer and candidate at b") { offers[me] != null && ice[me].orEmpty().isNotEmpty() }
        val offer = offers.getValue(me).getString("sdp")
        assertTrue(offer, offer.contains("m=video") && offer.contains("m=audio") && offers.getValue(me).getBoolean("video"))
        assertTrue(ice.getValue(me).first().getString("c").contains(" 127.0.0.1 "))
        // b's device takes the offer's sections in the active role.
        b.call("friends.RtcSignal", "send", b.ctx, me, JSONObject().put("t", "answer")
            .put("sdp", offer.replace("a=setup:actpass", "a=setup:active")), false)
        // A text of two digits, a colon and two digits, such as 00:03, is taken as the call timer,
        // showing the call connected.
        waitFor("call connected") { texts(call.get().window.decorView).any { Regex("\\d\\d:\\d\\d").matches(it) } }
        call.get().onBackPressedDispatcher.onBackPressed()      // hang up: b hears the end
        // b drops its pending offer from this phone once the hang-up reaches it.
        waitFor("bye at b") { offers[me] == null }
        call.destroy()
        release(b)
    }
}
