/*
 * Keeps small user-built HTML apps: each app's record lives in a JSON array in SharedPreferences
 * under "apps". The app's code, its private data and its shared value are kept as files named by
 * its id under filesDir/miniapps. An app is either made locally, or arrives from a friend through
 * offer as a pending record that stays hidden until accept. share and accept add the friend's id
 * to the record's "with" list, and copies on both sides are linked by their common "sid". Shared
 * values then travel as miniapp_data messages; the later timestamp wins, and the creator relays
 * each update to its other members. Methods that read, change and store the array hold the
 * object's lock so one update can't overwrite another.
 */
package com.dalvodex.kimchi.friends

import android.content.Context
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** 내가 직접 만드는 작은 앱(html). 한 명에게 선물하고, 그 친구가 받으면 '같이 쓰는 앱'이 돼서 공유 값이 서로 맞춰진다. */
object MiniApps {
  const val MAX_DATA = 200_000
  const val MAX_HTML = 300_000
  const val MAX_SHARED = 100_000
  private const val MAX_APPS = 60
  private const val MAX_PENDING = 10
  /**
   * A single thread runs the outgoing shared-value sends one at a time, in queue order, off the
   * caller's thread.
   */
  private val sendQueue = Executors.newSingleThreadExecutor()

  /** 친구에게서 같이 쓰는 앱의 새 값이 오면 부름. (id, value) */
  @Volatile var onShared: ((String, String) -> Unit)? = null
  private fun sp(ctx: Context) = ctx.getSharedPreferences("kimchi_miniapps", Context.MODE_PRIVATE)
  private fun dir(ctx: Context) = File(ctx.filesDir, "miniapps").apply { mkdirs() }
  /**
   * Only letters and digits of the id are kept, so path separators and dots never reach the file
   * name and the file always sits directly in the miniapps folder.
   */
  private fun file(ctx: Context, id: String, ext: String) = File(dir(ctx), id.filter { it.isLetterOrDigit() } + ".$ext")

  /**
   * Missing or unparsable JSON yields an empty array, so a corrupt store reads as no apps and the
   * next store replaces it.
   */
  @Synchronized private fun raw(ctx: Context): JSONArray =
    runCatching { JSONArray(sp(ctx).getString("apps", "[]")) }.getOrDefault(JSONArray())
  /**
   * apply writes to disk in the background but updates the in-memory value at once, so the next
   * raw call already sees the change.
   */
  @Synchronized private fun store(ctx: Context, a: JSONArray) { sp(ctx).edit().putString("apps", a.toString()).apply() }
  private fun items(a: JSONArray): List<JSONObject> = (0 until a.length()).map { a.getJSONObject(it) }

  /** 대기 중(아직 받지 않은) 것을 뺀 목록, 최근 쓴 순. */
  fun all(ctx: Context): List<JSONObject> =
    items(raw(ctx))
      .filter { !it.optBoolean("pending") }
      .sortedByDescending { maxOf(it.optLong("last"), it.optLong("at")) }
  /**
   * Unlike all, this also finds pending records.
   */
  fun byId(ctx: Context, id: String): JSONObject? =
    items(raw(ctx)).firstOrNull { it.optString("id") == id }
  /**
   * Only accepted apps are matched; pick returns a name, and the record returned is the first
   * accepted one with exactly that name.
   */
  fun byName(ctx: Context, name: String): JSONObject? =
    pick(all(ctx).map { it.optString("name") }, name)?.let { nm -> all(ctx).first { it.optString("name") == nm } }

  /** 이름 고르기: 정확히 같은 것 먼저, 없으면 서로 포함하는 것(대소문자 무시). */
  internal fun pick(names: List<String>, want: String): String? {
    val w = want.trim()
    if (w.isEmpty()) return null
    return names.firstOrNull { it == w }
      ?: names.firstOrNull { it.contains(w, ignoreCase = true) || w.contains(it, ignoreCase = true) }
  }

  fun html(ctx: Context, id: String): String = runCatching { file(ctx, id, "html").readText() }.getOrDefault("")
  fun data(ctx: Context, id: String): String = runCatching { file(ctx, id, "data").readText() }.getOrDefault("")
  fun shared(ctx: Context, id: String): String = runCatching { file(ctx, id, "shared").readText() }.getOrDefault("")
  /**
   * The limit counts characters; an oversized value returns false and leaves the old file
   * untouched.
   */
  fun saveData(ctx: Context, id: String, v: String): Boolean { if (v.length>MAX_DATA) return false; file(ctx,id,"data").writeText(v); return true }

  /**
   * Strips the markdown code-fence markers that often wrap generated HTML.
   */
  internal fun clean(html: String): String =
    html.trim().removePrefix("```html").removePrefix("```").removeSuffix("```").trim()

  /** 이름과 html 형식 검사. 문제가 있으면 그 이유, 없으면 null. */
  internal fun problem(name: String, html: String): String? = when {
    name.isBlank() -> "이름이 필요함"
    // Needs at least 40 characters and one of the listed opening tags followed by whitespace or
    // ">"; the size limit is checked only after this.
    html.length < 40 || !Regex("<(html|body|div|main|script|style|canvas|section)[\\s>]", RegexOption.IGNORE_CASE).containsMatchIn(html) -> "html 에 화면 코드(HTML 한 장 전체)가 필요함"
    html.length > MAX_HTML -> "html 이 너무 큼(300KB까지). 그림 파일을 넣지 말고 더 짧게"
    else -> null
  }

  /** 앱을 저장한다. 이름 같은 게 이미 있으면 그 id를 유지한 채 코드만 갱신(고침) — 기록은 보존. */
  @Synchronized
  fun make(ctx: Context, name: String, emoji: String, desc: String, htmlIn: String): Pair<JSONObject?, String> {
    val html = clean(htmlIn)
    // The name is checked and stored after cutting to 24 characters, so two long names sharing
    // their first 24 characters count as the same app.
    val nm = name.trim().take(24)
    problem(nm, html)?.let { return null to it }

    val a = raw(ctx)
    // 이름이 같으면 갱신, 다르면 새로(확정된 것만 개수 제한)
    val existing = items(a)
      .firstOrNull { !it.optBoolean("pending") && it.optString("name") == nm }
    // The 60 limit applies only when a new record would be added; updating an existing name always
    // passes.
    if (existing == null && items(a).count { !it.optBoolean("pending") } >= MAX_APPS)
      return null to "미니앱은 60개까지. 안 쓰는 것을 지운 뒤 다시"

    // A new record gets a 16-character id for its files and a separate full sid that friends'
    // copies share; "from" set to "나" marks it as made here.
    val obj = existing ?: JSONObject().apply {
      put("id", UUID.randomUUID().toString().replace("-", "").take(16))
      put("sid", UUID.randomUUID().toString().replace("-", ""))
      put("from", "나"); put("at", System.currentTimeMillis())
      a.put(this)
    }
    obj.put("name", nm)
    obj.put("desc", desc.take(120))
    // A new record has no ver, so it starts at 1 and rises by one with each edit.
    obj.put("ver", obj.optInt("ver") + 1)
    obj.put("last", System.currentTimeMillis())
    // A blank emoji keeps the previous one.
    if (emoji.isNotBlank()) obj.put("emoji", emoji.take(4))

    file(ctx, obj.getString("id"), "html").writeText(html)
    store(ctx, a)
    return obj to (if (existing != null) "미니앱 '$nm' 고침(기록은 그대로)" else "미니앱 '$nm' 만듦")
  }

  @Synchronized fun touch(ctx: Context, id: String) {
    // put returns the object, so store runs only when the id was found.
    val a = raw(ctx); items(a).firstOrNull { it.optString("id") == id }
      ?.put("last", System.currentTimeMillis())?.let { store(ctx, a) }
  }

  @Synchronized fun delete(ctx: Context, id: String): Boolean {
    val a = raw(ctx)
    val idx = items(a).indexOfFirst { it.optString("id") == id }
    if (idx < 0) return false
    a.remove(idx); store(ctx, a)
    // The record is removed and stored first, then its html, data and shared files are deleted.
    listOf("html","data","shared").forEach { file(ctx, id, it).delete() }
    return true
  }

  /** 미니앱 카드 JSON. */
  fun card(o: JSONObject): JSONObject = JSONObject()
    .put("type", "miniapp").put("id", o.optString("id"))
    .put("name", o.optString("name")).put("emoji", o.optString("emoji"))
    .put("desc", o.optString("desc"))

  /** 내 미니앱 목록 텍스트. */
  fun listText(ctx: Context): String {
    val apps = all(ctx)
    if (apps.isEmpty()) return "(만든 미니앱 없음)"
    return apps.joinToString("\n") {
      "· " + it.optString("emoji") + " " + it.optString("name") + (if (it.optString("from") == "나") "" else " (" + it.optString("from") + "에게서)") + (if (members(it).isNotEmpty()) " · 함께 쓰는 중" else "") + ": " + it.optString("desc")
    }
  }

  internal fun members(o: JSONObject): List<String> =
    o.optJSONArray("with")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: emptyList()
  private fun addMember(o: JSONObject, fid: String) {
    if (fid !in members(o)) o.put("with", (o.optJSONArray("with") ?: JSONArray()).also { it.put(fid) })
  }

  /** 한 명에게 선물(보내기). */
  fun share(ctx: Context, f: Friends.Friend, id: String): Pair<Boolean, String> {
    val app = byId(ctx, id) ?: return false to "그런 미니앱 없음"
    val html = html(ctx, id)
    if (html.isBlank()) return false to "앱 코드가 없음"
    // 코드 안의 개인정보 스캔(이름·설명 포함)
    Skills.privacyIssue(app.optString("name") + "\n" + app.optString("desc") + "\n" + html)?.let {
      return false to "미니앱 '${app.optString("name")}' 코드에 ${it}가 적혀 있어 보내지 않았음. 그 값을 빼고 다시 만들 것"
    }
    // The send runs outside the lock; an exception counts as failure.
    val ok = runCatching {
      Friends.send(ctx, f, "miniapp", JSONObject().put("app", JSONObject()
        .put("sid", app.optString("sid")).put("name", app.optString("name"))
        .put("emoji", app.optString("emoji")).put("desc", app.optString("desc"))
        .put("html", html)))
    }.getOrDefault(false)
    if (!ok) return false to "보내지 못함. 잠시 뒤에 다시"
    // The array is read again under the lock because it may have changed while the send ran.
    synchronized(this) { val a = raw(ctx); items(a).firstOrNull { it.optString("id") == id }?.let { addMember(it, f.id); store(ctx, a) } }
    FriendHub.addLog(ctx, f.id, "나→${f.label}", (app.optString("emoji").ifBlank { "🧩" }) + " " + app.optString("name"))
    return true to "미니앱 '${app.optString("name")}'을 ${f.label} 님에게 보냄(앱만 가고 내 기록은 안 감). 친구가 받으면 함께 쓰는 값이 서로 맞춰짐"
  }

  /** 친구가 선물한 앱을 대기함에 넣음. 받기(accept) 전에는 목록에 보이지 않음. */
  @Synchronized
  fun offer(ctx: Context, f: Friends.Friend, app: JSONObject): String {
    val nm = app.optString("name").trim().take(24)
    val html = clean(app.optString("html"))
    val sid = app.optString("sid").filter { it.isLetterOrDigit() }.take(40)
    // An empty string tells the caller the offer was rejected.
    if (sid.length < 8 || problem(nm, html) != null) return ""
    val a = raw(ctx)
    // 대기가 한없이 쌓이지 않도록 오래된 대기는 비움
    val dst = JSONArray(); val old = ArrayList<String>()
    // Pending records from this friend with this sid are left out here, so they are dropped as old
    // and replaced. Of the other pending records, only the newest nine by "at" are kept. Example:
    // with ten others waiting, the oldest one is dropped and the new offer makes ten.
    val pend = items(a)
      .filter { it.optBoolean("pending") && it.optString("sid") != sid || (it.optBoolean("pending") && it.optString("fid") != f.id) }
      .sortedBy { it.optLong("at") }.takeLast(MAX_PENDING - 1)
    items(a).forEach {
      if (it.optBoolean("pending") && it !in pend) old += it.optString("id") else dst.put(it)
    }
    val o = JSONObject().put("id", UUID.randomUUID().toString().replace("-","").take(16))
      .put("sid", sid).put("name", nm).put("emoji", app.optString("emoji").take(4))
      .put("desc", app.optString("desc").take(120)).put("from", f.label).put("fid", f.id)
      .put("pending", true).put("at", System.currentTimeMillis())
    // The array is stored before the dropped records' html files are deleted.
    dst.put(o); file(ctx, o.getString("id"), "html").writeText(html); store(ctx, dst)
    old.forEach { file(ctx, it, "html").delete() }
    return o.getString("id")
  }

  /** 대기 중인 앱을 받음. 같은 sid로 이 친구와 이미 같이 쓰는 앱이 있으면 그 앱의 코드만 고침(새로 만들지 않음). */
  fun accept(ctx: Context, f: Friends.Friend, id: String): String {
    // A return inside this block ends accept itself, so no join is sent.
    val (name, sid) = synchronized(this) {
      val a = raw(ctx)
      val o = items(a)
        .firstOrNull { it.optString("id") == id && it.optBoolean("pending") && it.optString("fid") == f.id }
        ?: return "받을 미니앱이 없어요"
      val own = items(a)
        .firstOrNull { !it.optBoolean("pending") && it.optString("sid") == o.optString("sid") && f.id in members(it) }
      // If this friend already shares an app with the same sid, only its code is replaced and the
      // version bumped; the pending record is removed and no join is sent.
      if (own != null) {
        file(ctx, o.getString("id"), "html").copyTo(file(ctx, own.getString("id"), "html"), overwrite = true)
        file(ctx, o.getString("id"), "html").delete()
        own.put("ver", own.optInt("ver") + 1).put("last", System.currentTimeMillis())
        val dst = JSONArray(); items(a).filter { it !== o }.forEach { dst.put(it) }
        store(ctx, dst)
        return "🧩 ${own.optString("name")}"
      }
      var nm = o.optString("name")
      // Example: if "Timer" is taken and the friend's label is "Minjun", the app is renamed "Timer
      // · Minj".
      if (items(a).filter { !it.optBoolean("pending") }.any { it.optString("name") == nm }) nm = nm.take(18) + " · " + f.label.take(4)
      o.remove("pending"); o.put("name", nm).put("last", System.currentTimeMillis())
      addMember(o, f.id); store(ctx, a)
      nm to o.optString("sid")
    }
    // 보낸 쪽에 받았음을 알려 같이 쓰는 값을 받도록
    runCatching { Friends.send(ctx, f, "miniapp_join", JSONObject().put("sid", sid)) }
    return "🧩 $name"
  }

  /* ── 같이 쓰는 앱의 값 ─────────────────────────────────────── */
  /**
   * 같이 쓰는 값은 더 늦은 시각의 값이 이김.
   * 지금보다 10분 넘게 앞선 시각의 값은 받지 않음.
   */
  internal fun newer(theirs: Long, mine: Long, now: Long): Boolean =
    theirs > mine && theirs <= now + 10 * 60_000

  fun saveShared(ctx: Context, id: String, v: String): Boolean {
    // This is the same value as MAX_SHARED.
    if (v.length > 100_000) return false
    val now = System.currentTimeMillis()
    val app = synchronized(this) {
      val a = raw(ctx); val o = items(a).firstOrNull { it.optString("id") == id } ?: return false
      // sharedAt takes this device's clock, and every member receives that time with the value.
      file(ctx, id, "shared").writeText(v); o.put("sharedAt", now); store(ctx, a); o
    }
    // An empty skip means the value goes to every member.
    push(ctx.applicationContext, app, v, now, "")
    return true
  }

  private fun push(app: Context, o: JSONObject, v: String, at: Long, skip: String) {
    val to = members(o).filter { it != skip }; if (to.isEmpty()) return
    sendQueue.execute {
      // Members missing from the friend list are skipped, and each send's failure is ignored
      // separately.
      val list = runCatching { Friends.list(app) }.getOrDefault(emptyList())
      to.forEach { fid -> list.find { it.id == fid }?.let { f ->
        runCatching { Friends.send(app, f, "miniapp_data", JSONObject().put("sid", o.optString("sid")).put("data", v).put("t", at)) } } }
    }
  }

  fun onData(ctx: Context, f: Friends.Friend, m: JSONObject) {
    val v = m.optString("data"); val t = m.optLong("t")
    if (v.length > 100_000) return
    val app = synchronized(this) {
      val a = raw(ctx)
      val o = items(a)
        .firstOrNull { !it.optBoolean("pending") && it.optString("sid") == m.optString("sid") && f.id in members(it) } ?: return
      // The 10-minute margin is 600,000 ms. Example: with now = 1,000,000, a value stamped
      // 1,500,000 is taken if it is later than ours, while one stamped 1,700,000 is refused.
      if (!newer(t, o.optLong("sharedAt"), System.currentTimeMillis())) return
      // The sender's t is stored rather than now, so every copy keeps the same stamp; a relayed
      // value that comes back is refused because newer requires a strictly later time.
      file(ctx, o.getString("id"), "shared").writeText(v); o.put("sharedAt", t); store(ctx, a); o
    }
    runCatching { onShared?.invoke(app.getString("id"), v) }
    // Only the app's creator relays the value, passing it to every other member but the sender.
    if (app.optString("from") == "나") push(ctx.applicationContext, app, v, t, f.id)
  }

  /** 친구가 같이 쓰는 앱을 받았다고 알려오면 지금 가진 값을 바로 보냄. */
  fun onJoin(ctx: Context, f: Friends.Friend, m: JSONObject) {
    // This only reads, so it takes no lock.
    val o = items(raw(ctx))
      .firstOrNull { !it.optBoolean("pending") && it.optString("sid") == m.optString("sid") && f.id in members(it) } ?: return
    val v = shared(ctx, o.getString("id")); if (v.isEmpty()) return
    // The current value goes out with its own sharedAt; the receiver takes it only if it is newer
    // than what it holds.
    runCatching { Friends.send(ctx, f, "miniapp_data", JSONObject().put("sid", o.optString("sid")).put("data", v).put("t", o.optLong("sharedAt"))) }
  }
}
