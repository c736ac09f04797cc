package com.dalvodex.kimchi.friends

import android.content.Context
import android.util.Base64
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.SecureBox
import com.dalvodex.kimchi.pc.PcLink
import com.dalvodex.kimchi.tr
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 기기-대-기기 친구 레이어.
 *
 * 친구 = 그 사람의 휴대폰. 모든 메시지는 송신 기기에서 수신 기기 공개키로 끝단간 암호화돼
 * 릴레이를 거친다 — 릴레이는 평문을 볼 수 없고 보관·전달만 한다.
 *
 *   - 신원   : 기기가 만드는 서명키. 친구 ID는 서명 공개키에서 나온다.
 *   - E2EE   : ECDH(P-256) → HKDF → AES-GCM. 릴레이는 암호문만 본다.
 *   - 인증   : 매 요청을 타임스탬프와 함께 자기 서명키로 서명한다.
 *
 * 키는 SecureBox에 저장된다.
 */
object Friends {

    const val BASE = "https://msg-hub.example"
    /** 릴레이 주소를 바꾸는 설정 값(kimchi_prefs). 비어 있으면 [BASE]. */
    fun base(ctx: Context): String = sp(ctx).getString("relay_base_url", null)?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: BASE
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val JSON = "application/json".toMediaType()
    // WebSocket 전용 — 신호가 올 때까지 대기하므로 readTimeout을 끈다.
    val wsClient: OkHttpClient by lazy {
        http.newBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(25, TimeUnit.SECONDS) // 유휴 소켓 킵얼라이브
            .build()
    }

    // 한 번 로드한 기기 키 캐시
    @Volatile
    private var cached: Keys? = null

    private class Keys(
        val signPriv: PrivateKey,
        val signPub: String,
        val dhPriv: PrivateKey,
        val dhPub: String
    )

    // DH ring 항목 — 회전된 이전 키도 유예 기간 동안 남아 이전 봉투를 열 수 있다.
    internal class Dh(val pub: String, val priv: PrivateKey, val at: Long)

    // `nick` 은 로컬 별명(내가 부르는 이름)이다 — 릴레이로 보내지 않는다.
    data class Friend(val id: String, val name: String, val dhPub: String, val signPub: String, val nick: String = "", val dhSig: String = "") {
        /**
         * Example: with no nick and a blank name, ID "a1b2c3d4" shows as "a1b2c3".
         */
        val label get() = nick.ifBlank { name.ifBlank { id.take(6) } }
    }

    private fun sp(ctx: Context) = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun unb64(s: String) = Base64.decode(s, Base64.DEFAULT)

    /** 기기 신원키 + DH 활성키 로드/생성 (SecureBox 보관). */
    private fun keys(ctx: Context): Keys {
        // Double-checked load: the @Volatile read skips the lock once keys are cached.
        cached?.let { return it }
        synchronized(this) {
            cached?.let { return it }
            val kf = KeyFactory.getInstance("EC")
            var signPrivB64 = SecureBox.get(ctx, "friend_sign_priv")
            var dhPrivB64 = SecureBox.get(ctx, "friend_dh_priv")
            // If either private key is missing, both pairs are regenerated. Peers that pinned the
            // old signPub will then reject this device in trustKeys.
            if (signPrivB64.isEmpty() || dhPrivB64.isEmpty()) {
                val kpg = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
                val s = kpg.generateKeyPair(); val d = kpg.generateKeyPair()
                SecureBox.put(ctx, "friend_sign_priv", b64(s.private.encoded))
                SecureBox.put(ctx, "friend_sign_pub", b64(s.public.encoded))
                SecureBox.put(ctx, "friend_dh_priv", b64(d.private.encoded))
                SecureBox.put(ctx, "friend_dh_pub", b64(d.public.encoded))
                // The keys are read back from SecureBox so the Keys below are built from the
                // stored strings that later loads will also see.
                signPrivB64 = SecureBox.get(ctx, "friend_sign_priv"); dhPrivB64 = SecureBox.get(ctx, "friend_dh_priv")
            }
            val built = Keys(
                kf.generatePrivate(PKCS8EncodedKeySpec(unb64(signPrivB64))),
                SecureBox.get(ctx, "friend_sign_pub"),
                kf.generatePrivate(PKCS8EncodedKeySpec(unb64(dhPrivB64))),
                SecureBox.get(ctx, "friend_dh_pub")
            )
            cached = built
            return built
        }
    }

    /** 보관된 DH ring (활성 + 유예 기간 내 회전된 키). 저장된 ring 이 없거나 비면
     *  기기 DH 활성키 한 항목으로 대신한다. */
    private fun ring(ctx: Context): List<Dh> {
        val kf = KeyFactory.getInstance("EC")
        val arr = runCatching { JSONArray(SecureBox.get(ctx, "friend_dh_ring")) }.getOrNull()
        if (arr == null || arr.length() == 0) {
            val k = keys(ctx)
            // at = 0 marks an entry with no timestamp. rotateIfDue backfills it with the current
            // time.
            return listOf(Dh(k.dhPub, k.dhPriv, 0L))   // 활성 단일 항목
        }
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // A missing "at" reads as 0.
            Dh(o.getString("pub"), kf.generatePrivate(PKCS8EncodedKeySpec(unb64(o.getString("priv")))), o.optLong("at"))
        }
    }

    private fun saveRing(ctx: Context, l: List<Dh>) {
        val arr = l.map { d -> JSONObject().put("pub", d.pub).put("priv", b64(d.priv.encoded)).put("at", d.at) }
        SecureBox.put(ctx, "friend_dh_ring", JSONArray(arr).toString())
    }

    /** DH 공개키의 4바이트 지문 — v2 봉투가 어느 개인키로 복호할지 가리킨다. */
    private fun kid(pub: String): String =
        MessageDigest.getInstance("SHA-256").digest(unb64(pub)).take(4)
            .joinToString("") { "%02x".format(it) }

    /** 자기 서명키로 임의 문자열에 서명한다. */
    private fun signText(ctx: Context, text: String): String = run {
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(keys(ctx).signPriv); sig.update(text.toByteArray())
        b64(sig.sign())
    }

    internal fun verifyText(signPub: String, text: String, sig: String): Boolean = runCatching {
        val pub = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(unb64(signPub)))
        Signature.getInstance("SHA256withECDSA").run { initVerify(pub); update(text.toByteArray()); verify(unb64(sig)) }
    }.getOrDefault(false)

    /**
     * DH 활성키 주기 회전. 검사는 시간당 한 번만 한다. 최신 ring 항목이 하루보다 오래됐으면
     * 새 DH 쌍을 서명해 /v1/prekey 로 게시한 뒤 ring 에 추가한다. 8일이 지난 항목은 버리고
     * 최근 10개만 남긴다.
     */
    @Synchronized
    fun rotateIfDue(ctx: Context) {
        if (myId(ctx).isEmpty()) return                                  // 아직 미등록 — 돌릴 prekey 없음
        val now = System.currentTimeMillis()
        // dh_check is written before publishing. A failed publish is retried no sooner than an
        // hour later.
        if (now - sp(ctx).getLong("dh_check", 0L) < 60 * 60_000L) return           // <1시간: 종료
        sp(ctx).edit().putLong("dh_check", now).apply()                  // 검사 시각 기록
        val current = ring(ctx)
        // 가장 최신 DH 항목이 하루가 안 됐으면 회전하지 않는다.
        if (current.isNotEmpty() && now - current.maxOf { it.at } < 24 * 60 * 60_000L) return
        val kpg = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        val fresh = kpg.generateKeyPair()   // 게시에 성공해야 ring 에 저장한다

        val pub = b64(fresh.public.encoded)
        // prekey 먼저 게시 — 실패하면 새 키를 저장하지 않는다.
        runCatching { call(ctx, "POST", "/v1/prekey",
            JSONObject().put("dh_pub", pub).put("dh_sig", signText(ctx, "kimchi-dh\n$pub"))) }.onFailure { return }

        // 시각이 없는(at=0) 항목에는 지금 시각을 채워 유예 기간을 시작한다.
        val withAts = current.map { d -> if (d.at == 0L) Dh(d.pub, d.priv, now) else d }
        val next = withAts + Dh(pub, fresh.private, now)
        // The new entry and any backfilled entries are stamped now, so they always survive the
        // 8-day filter. Example: with daily rotation, entries about 9 days old are dropped, and at
        // most the 10 newest are kept.
        saveRing(ctx, next.filter { now - it.at < 8 * 24 * 60 * 60_000L }.sortedBy { it.at }.takeLast(10))
    }

    /** 테스트 전용: 최신 DH 공개키와 서명 공개키를 반환한다. */
    internal fun myKeysForTest(ctx: Context): Pair<String, String> =
        ring(ctx).maxBy { it.at }.pub to keys(ctx).signPub

    /** 테스트 전용: 자기 서명키로 서명한다. */
    internal fun signForTest(ctx: Context, text: String): String = signText(ctx, text)

    /**
     * An empty string means the device is not yet registered.
     */
    fun myId(ctx: Context): String = sp(ctx).getString("friend_id", "") ?: ""
    fun myName(ctx: Context): String = sp(ctx).getString("user_name", "") ?: ""

    private fun sign(ctx: Context, method: String, path: String, ts: String, body: String): String {
        val bodyHash = MessageDigest.getInstance("SHA-256").digest(body.toByteArray())
            .joinToString("") { "%02x".format(it) }
        // The relay has to rebuild this exact string. The body hash is lowercase hex of the bytes
        // actually sent; GET signs the hash of an empty string.
        val canon = "$method\n$path\n$ts\n$bodyHash"
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(keys(ctx).signPriv); sig.update(canon.toByteArray())
        return b64(sig.sign())
    }

    internal fun call(ctx: Context, method: String, path: String, body: JSONObject? = null): JSONObject {
        val raw = body?.toString() ?: ""
        val ts = System.currentTimeMillis().toString()
        val req = Request.Builder().url(base(ctx) + path)
            .header("x-kimchi-ts", ts)
            .header("x-kimchi-sig", sign(ctx, method, path, ts, raw))
            .also { b -> myId(ctx).takeIf { it.isNotEmpty() }?.let { b.header("x-kimchi-id", it) } }
        if (method == "GET") req.get() else req.method(method, raw.toRequestBody(JSON))
        http.newCall(req.build()).execute().use { resp ->
            val txt = resp.body?.string() ?: ""
            // A non-JSON body is reported with its first 120 characters as the error.
            val obj = runCatching { JSONObject(txt) }.getOrElse { JSONObject().put("error", txt.take(120)) }
            if (!resp.isSuccessful) throw IllegalStateException(obj.optString("error", tr(ctx, R.string.f_err_relay, resp.code)))
            return obj
        }
    }

    /** 기기를 릴레이에 등록한다 (이미 등록됐으면 기존 ID를 돌려준다). */
    fun ensureRegistered(ctx: Context): String {
        var id = myId(ctx)
        if (id.isNotEmpty()) return id
        val k = keys(ctx)
        val r = call(ctx, "POST", "/v1/register",
            JSONObject().put("sign_pub", k.signPub).put("dh_pub", k.dhPub).put("name", myName(ctx)))
        id = r.getString("id")
        sp(ctx).edit().putString("friend_id", id).apply()
        return id
    }

    /** 초대 코드를 만든다. 반환: (코드, 공유 링크). */
    fun invite(ctx: Context): Pair<String, String> {
        // Registering first gives the invite request its x-kimchi-id header.
        ensureRegistered(ctx)
        val r = call(ctx, "POST", "/v1/invite", JSONObject())
        return r.getString("code") to r.optString("link")
    }

    /** 코드를 수락해 친구를 추가한다. 돌려받은 {id,name,dh_pub,sign_pub,dh_sig}를 로컬에 저장. */
    fun accept(ctx: Context, code: String): Friend {
        ensureRegistered(ctx)
        val r = call(ctx, "POST", "/v1/invite/accept", JSONObject().put("code", code.trim())).getJSONObject("friend")
        val f = Friend(r.getString("id"), r.optString("name"), r.getString("dh_pub"), r.getString("sign_pub"), dhSig = r.optString("dh_sig"))
        saveFriend(ctx, f)
        return f
    }

    /** sync()의 신뢰 검사: ID가 서명 공개키와 맞아야 하고, 고정된 signPub 와 달라지면 거부한다.
     *  서명된 DH 키는 서명을 검증하고, 무서명 DH 키는 이전에 고정된 키와 같을 때만 신뢰한다. */
    internal fun trustKeys(f: Friend, old: Friend?): Boolean {
        return runCatching {
            // return false leaves trustKeys directly. Any parse or verify exception also yields
            // false.
            if (PcLink.idOf(f.signPub) != f.id) return false
            if (old != null && old.signPub != f.signPub) return false   // 서명키 고정
            if (f.dhSig.isNotEmpty()) {
                verifyText(f.signPub, "kimchi-dh\n${f.dhPub}", f.dhSig) // 서명된 DH 키
            } else old == null || old.dhPub == f.dhPub                  // 무서명 — 고정키만 신뢰
        }.getOrDefault(false)
    }

    /** 서버의 친구 목록을 로컬에 병합한다 (로컬 별명은 유지). */
    fun sync(ctx: Context): List<Friend> {
        if (myId(ctx).isEmpty()) return list(ctx)
        val arr = call(ctx, "GET", "/v1/friends").optJSONArray("friends") ?: JSONArray()
        val local = list(ctx).associateBy { it.id }
        val merged = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val cand = Friend(o.getString("id"), o.optString("name"), o.getString("dh_pub"), o.getString("sign_pub"),
                local[o.getString("id")]?.nick ?: "", o.optString("dh_sig"))
            // 신뢰할 수 없는 키는 거부하고 기존에 고정된 항목을 유지한다 (이름만 갱신).
            if (trustKeys(cand, local[cand.id])) cand else local[cand.id]?.copy(name = cand.name.ifBlank { local[cand.id]!!.name })
        }.filterNotNull().filter { !PcLink.isPc(ctx, it.id) }
        store(ctx, merged)
        return merged
    }

    fun remove(ctx: Context, id: String) {
        // The local entry is removed only after the relay call succeeds; a failure is thrown to the caller.
        call(ctx, "POST", "/v1/friend/remove", JSONObject().put("id", id))
        store(ctx, list(ctx).filter { it.id != id })
    }

    fun list(ctx: Context): List<Friend> {
        val arr = runCatching { JSONArray(sp(ctx).getString("friends", "[]")) }.getOrElse { JSONArray() }
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Friend(o.getString("id"), o.optString("name"), o.getString("dh"), o.getString("sp"), o.optString("nick"), o.optString("ds"))
        }
    }
    private fun store(ctx: Context, l: List<Friend>) {
        val arr = JSONArray(l.map { JSONObject().put("id", it.id).put("name", it.name).put("dh", it.dhPub).put("sp", it.signPub).put("nick", it.nick).put("ds", it.dhSig) })
        sp(ctx).edit().putString("friends", arr.toString()).apply()
    }
    private fun saveFriend(ctx: Context, f: Friend) { store(ctx, list(ctx).filter { it.id != f.id } + f) }

    /** 로컬 별명을 바꾼다 — 서버 통신·피어 통지 없음. */
    fun setNick(ctx: Context, id: String, nick: String) {
        store(ctx, list(ctx).map { if (it.id == id) it.copy(nick = nick) else it })
    }

    /** 친구를 ID·라벨·실명·별명으로 찾는다. 호칭 접미사("님", "이")는 떼고 비교하며,
     *  정확히 맞는 친구가 없으면 부분 일치로 찾는다. */
    fun find(ctx: Context, who: String): Friend? {
        // "님" is stripped before "이", so "철수님" becomes "철수".
        val w = who.trim().removeSuffix("님").removeSuffix("이").trim()
        val fs = list(ctx)
        return fs.firstOrNull { it.id == w }
            ?: fs.firstOrNull { it.label == w || it.name == w || it.nick == w }
            ?: fs.firstOrNull { it.label.contains(w) || w.contains(it.label) }
    }

    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: String): ByteArray {
        val hmac = Mac.getInstance("HmacSHA256")
        hmac.init(SecretKeySpec(salt, "HmacSHA256"))
        // Extract is HMAC(salt, ikm). A single expand block, HMAC(prk, info || 0x01), gives 32
        // bytes, which is an AES-256 key.
        val prk = hmac.doFinal(ikm)
        hmac.init(SecretKeySpec(prk, "HmacSHA256"))
        return hmac.doFinal(info.toByteArray() + byteArrayOf(1))
    }

    /** 평문을 친구 DH 공개키로 끝단간 암호화 (v2). 임시 공개키와 수신자 키 지문을 AAD로 묶고,
     *  봉투 전체를 내 신원 서명키로 서명한다. */
    fun seal(ctx: Context, f: Friend, plain: String): String {
        // DH 키에 서명이 있으면 친구의 고정 서명키로 검증한다 — 위조된 DH 키는 거부.
        // 서명이 없는(레거시) 친구는 그대로 통과시킨다.
        if (f.dhSig.isNotEmpty() && !verifyText(f.signPub, "kimchi-dh\n${f.dhPub}", f.dhSig))
            throw IllegalStateException(tr(ctx, R.string.f_err_sig))
        // A new ephemeral pair per message means each box gets its own shared secret, even for the
        // same friend.
        val ek = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val peerPub = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(unb64(f.dhPub)))
        val ka = KeyAgreement.getInstance("ECDH"); ka.init(ek.private); ka.doPhase(peerPub, true)
        val shared = ka.generateSecret()
        val h1 = "v2." + b64(ek.public.encoded) + "." + kid(f.dhPub)
        // The salt is the ephemeral public key encoding and the info is "kimchi-v2". open() must
        // derive with exactly these inputs or the tag check fails.
        val key = SecretKeySpec(hkdf(shared, ek.public.encoded, "kimchi-v2"), "AES")
        // A 12-byte random IV, the GCM standard length, is drawn for every seal.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cip = Cipher.getInstance("AES/GCM/NoPadding")
        cip.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        // The ephemeral key and fingerprint are authenticated by GCM, so changing either in
        // transit makes doFinal in open() throw.
        cip.updateAAD(h1.toByteArray())                    // 봉투 헤더를 AAD로 묶는다
        val h2 = h1 + "." + b64(iv) + "." + b64(cip.doFinal(plain.toByteArray()))
        return h2 + "." + signText(ctx, h2)                // 내 신원 서명
    }

    /** v2 봉투를 연다 (v1도 하위호환). 이 친구 것이 아니거나 변조됐으면 null. */
    fun open(ctx: Context, f: Friend, box: String): String? = runCatching {
        if (box.startsWith("v2.")) {
            val p = box.split(".")
            // A v2 box is exactly six dot-separated parts: "v2", ephemeral public key, key
            // fingerprint, IV, ciphertext, signature. The Base64 alphabet has no '.', so the split
            // cannot cut inside a part.
            if (p.size != 6) return null
            val h1 = "v2." + p[1] + "." + p[2]
            // The signature covers everything before the last dot (header, IV and ciphertext), so
            // it is checked against this friend's signing key before any key lookup or decryption.
            // A box from anyone else returns null here.
            if (!verifyText(f.signPub, box.substringBeforeLast("."), p[5])) return null // 출처 확인
            // The fingerprint is 8 hex characters, the first 4 bytes of SHA-256 of the DH public
            // key. If it names no ring entry, for example one already pruned after 8 days, the box
            // cannot be opened.
            val mine = ring(ctx).firstOrNull { kid(it.pub) == p[2] } ?: return null // 지문으로 ring 에서 개인키 선택
            val peerPub = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(unb64(p[1])))
            val ka = KeyAgreement.getInstance("ECDH"); ka.init(mine.priv); ka.doPhase(peerPub, true)
            val key = SecretKeySpec(hkdf(ka.generateSecret(), unb64(p[1]), "kimchi-v2"), "AES")
            val cip = Cipher.getInstance("AES/GCM/NoPadding")
            cip.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, unb64(p[3])))
            cip.updateAAD(h1.toByteArray())
            String(cip.doFinal(unb64(p[4])))
        } else {
            // A v1 box is "iv.ciphertext". limit = 2 keeps any further dots in the second part.
            val p = box.split(".", limit = 2)
            val cip = Cipher.getInstance("AES/GCM/NoPadding")
            cip.init(Cipher.DECRYPT_MODE, sharedV1(ctx, f.dhPub), GCMParameterSpec(128, unb64(p[0])))
            String(cip.doFinal(unb64(p[1])))
        }
    }.getOrNull()

    /** v1 봉투 복호용 키 — 기기 DH 활성키와 친구 DH 공개키의 ECDH 공유값. */
    private fun sharedV1(ctx: Context, dhPub: String): SecretKeySpec {
        val pub = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(unb64(dhPub)))
        val ka = KeyAgreement.getInstance("ECDH"); ka.init(keys(ctx).dhPriv); ka.doPhase(pub, true)
        return SecretKeySpec(ka.generateSecret(), "AES")
    }

    /** 한 친구에게 종류(kind)와 암호화된 페이로드를 보낸다. */
    fun send(ctx: Context, f: Friend, kind: String, payload: JSONObject): Boolean {
        val box = seal(ctx, f, payload.toString())
        // Returns false if the relay omits "ok".
        return call(ctx, "POST", "/v1/send", JSONObject().put("to", f.id).put("kind", kind).put("box", box)).optBoolean("ok")
    }

    /** 수신함을 끌어와 복호화한다. */
    fun fetch(ctx: Context): List<Pair<Friend?, JSONObject>> {
        if (myId(ctx).isEmpty()) return emptyList()
        val arr = call(ctx, "GET", "/v1/inbox").optJSONArray("messages") ?: return emptyList()
        // An empty inbox returns before any ack call.
        if (arr.length() == 0) return emptyList()
        val out = ArrayList<Pair<Friend?, JSONObject>>()
        var friends = list(ctx)
        var ackUpto = 0L                       // 받은 메시지 중 가장 큰 번호
        for (i in 0 until arr.length()) {
            val m = arr.getJSONObject(i)
            // A missing "n" counts as 0. Messages skipped below (undecryptable, unknown sender, PC
            // relay) still raise ackUpto, so the ack covers them too.
            ackUpto = maxOf(ackUpto, m.optLong("n"))
            val kind = m.optString("kind")
            // 페어된 PC에서 온 메시지는 PC 링크로 넘긴다.
            if (PcLink.isPc(ctx, m.optString("from"))) { runCatching { PcLink.onRelay(ctx, m) }; continue }
            // 친구 추가 알림에는 봉투가 없다 — 목록을 동기화해 새 친구를 찾는다.
            if (kind == "friend_added") {
                friends = sync(ctx)
                out.add((friends.firstOrNull { it.id == m.optString("from") }) to
                    JSONObject().put("kind", kind).put("name", m.optString("name")))
                continue
            }
            // An unknown sender triggers one sync. If the sender is still unknown, the message is
            // skipped but still acknowledged.
            val who = friends.firstOrNull { it.id == m.optString("from") } ?: run { friends = sync(ctx); friends.firstOrNull { it.id == m.optString("from") } } ?: continue
            // 부재중 통화는 봉투 없는 신호다.
            if (kind == "call_missed") { out.add(who to JSONObject().put("kind", kind)); continue }
            val box = m.optString("box")
            val pay = open(ctx, who, box) ?: continue
            // A payload that is not JSON is wrapped as {"text": ...}. The relay's kind and at
            // overwrite same-named payload keys.
            out.add(who to (runCatching { JSONObject(pay) }.getOrElse { JSONObject().put("text", pay) }.put("kind", kind).put("at", m.optLong("at"))))
        }
        // 받은 메시지를 번호 기준으로 한꺼번에 확인 처리한다.
        call(ctx, "POST", "/v1/ack", JSONObject().put("upto", ackUpto))
        return out
    }

    /** TURN/STUN 서버 목록을 받는다. 실패하면 공개 STUN 서버로 대체한다. */
    fun iceServers(ctx: Context): JSONArray {
        val r = runCatching { call(ctx, "GET", "/v1/turn").optJSONArray("iceServers") }.getOrNull()
        return r ?: JSONArray().put(JSONObject().put("urls", JSONArray().put("stun:stun.cloudflare.com:3478")))
    }

    /** 실시간 시그널링 WebSocket 요청 (서명 헤더 포함). */
    fun wsRequest(ctx: Context): Request {
        val ts = System.currentTimeMillis().toString()
        // The socket URL comes from base(). The header set matches call(): a GET on /v1/ws with an
        // empty body.
        val wsBase = base(ctx).replace("https://", "wss://")
        return Request.Builder().url(wsBase + "/v1/ws")
            .header("x-kimchi-id", myId(ctx))
            .header("x-kimchi-ts", ts)
            .header("x-kimchi-sig", sign(ctx, "GET", "/v1/ws", ts, ""))
            .build()
    }
}
