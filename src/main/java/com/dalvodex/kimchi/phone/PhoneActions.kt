package com.dalvodex.kimchi.phone

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.dalvodex.kimchi.Perms
import com.dalvodex.kimchi.R
import org.json.JSONArray
import java.io.File

/**
 * Screen-bound pick / capture actions of the phone hub. Every capture or pick lands as an attachment.
 */
object PhoneActions {

    /** Outcome of the last pick (kept so a render can explain an empty chip row truthfully). */
    @Volatile
    var lastPick: Pick = Pick.OK
        /**
         * Only this object writes it. Volatile lets a render on another thread see the latest
         * outcome.
         */
        private set

    enum class Pick { OK, CANCELLED, NO_SCREEN, UNREADABLE }

    /** One human line for a pick outcome, or null if the last pick was fine / has nothing to add. */
    fun pickNote(ctx: Context): String? = when (lastPick) {
        Pick.OK -> null
        Pick.CANCELLED -> ctx.getString(R.string.p_pick_cancelled)
        Pick.NO_SCREEN -> ctx.getString(R.string.p_pick_no_screen)
        Pick.UNREADABLE -> ctx.getString(R.string.p_pick_unreadable)
    }

    /**
     * Why the last pick attached nothing, for the MODEL. Distinct from [pickNote] (that is the
     * user-facing copy): here we tell the model it is NOT a missing permission.
     * Empty when the last pick was fine.
     */
    fun pickReason(): String = when (lastPick) {
        Pick.OK -> ""
        Pick.CANCELLED -> "사용자가 선택창에서 아무것도 고르지 않고 닫았음(선택 취소). 권한 문제가 아님"
        Pick.NO_SCREEN -> "김치닷 화면이 앞에 없어 선택창을 띄우지 못했음. 앱을 연 채로 다시 부탁해 달라고 알릴 것. 권한 문제가 아님"
        Pick.UNREADABLE -> "고르긴 했지만 파일을 읽지 못했음(첨부 실패). 다른 사진으로 다시 골라 달라고 알릴 것"
    }

    /** TAKE from library → attachments. max=1 single, >1 multi. */
    fun pickMedia(ctx: Context, kind: String = "all", max: Int = 5, byUser: Boolean = false): List<Att> {
        if (PhoneHub.activity == null) { lastPick = Pick.NO_SCREEN; return emptyList() }
        val type = when (kind) {
            "images" -> ActivityResultContracts.PickVisualMedia.ImageOnly
            "videos" -> ActivityResultContracts.PickVisualMedia.VideoOnly
            else -> ActivityResultContracts.PickVisualMedia.ImageAndVideo
        }
        val req = PickVisualMediaRequest.Builder().setMediaType(type).build()
        val uris: List<Uri> = if (max <= 1) {
            PhoneHub.await(ActivityResultContracts.PickVisualMedia(), req)?.let { listOf(it) } ?: emptyList()
        } else {
            // This branch only runs for max of 2 or more, and the count is clamped to 2..10, so
            // max=50 asks for 10.
            PhoneHub.await(ActivityResultContracts.PickMultipleVisualMedia(max.coerceAtLeast(2).coerceAtMost(10)), req)
                ?: emptyList()
        }
        return attach(ctx, uris, byUser)
    }

    /** TAKE a file (SAF document). [mime] filters the documents; blank means any type. */
    fun pickFile(ctx: Context, mime: String = "*/*", byUser: Boolean = false): List<Att> {
        if (PhoneHub.activity == null) { lastPick = Pick.NO_SCREEN; return emptyList() }
        val uris = PhoneHub.await(ActivityResultContracts.OpenMultipleDocuments(), arrayOf(mime.ifBlank { "*/*" })) ?: emptyList()
        // Persisting read access keeps the document openable later. Providers that refuse are
        // ignored, since attach still drops anything unreadable.
        for (u in uris) try {
            ctx.contentResolver.takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: Throwable) {
        }
        return attach(ctx, uris, byUser)
    }

    /** Camera photo → saved to the gallery → attached. Null if there is no screen or it was cancelled. */
    fun takePhoto(ctx: Context, byUser: Boolean = false): Att? {
        if (PhoneHub.activity == null) { lastPick = Pick.NO_SCREEN; return null }
        val f = MediaIo.newCaptureFile(ctx, "jpg")
        val ok = PhoneHub.await(ActivityResultContracts.TakePicture(), MediaIo.fileUri(ctx, f)) ?: false
        // A false result or an empty file both count as a cancelled capture, and the unused
        // capture file is deleted.
        if (!ok || f.length() == 0L) { f.delete(); lastPick = Pick.CANCELLED; return null }
        val b = MediaIo.loadBitmap(ctx, Uri.fromFile(f), 4096)
        val saved = b?.let { MediaIo.saveImage(ctx, it, f.name) }
        val stored = saved ?: MediaIo.fileUri(ctx, f)
        // The temp file is deleted only once a gallery copy exists; otherwise the temp file's own
        // URI is attached.
        if (saved != null) f.delete()
        return attach(ctx, listOf(stored), byUser).firstOrNull()
    }

    /** Camera video → saved to the gallery → attached. Null if there is no screen, it was cancelled or not saved. */
    fun takeVideo(ctx: Context, byUser: Boolean = false): Att? {
        if (PhoneHub.activity == null) { lastPick = Pick.NO_SCREEN; return null }
        val f = MediaIo.newCaptureFile(ctx, "mp4")
        val ok = PhoneHub.await(ActivityResultContracts.CaptureVideo(), MediaIo.fileUri(ctx, f), 1800) ?: false
        if (!ok || f.length() == 0L) { f.delete(); lastPick = Pick.CANCELLED; return null }
        val stored = MediaIo.saveVideo(ctx, f, f.name)
        if (stored == null) { lastPick = Pick.UNREADABLE; return null }
        return attach(ctx, listOf(stored), byUser).firstOrNull()
    }

    /** Attach only URIs that can be opened for reading; the rest are rejected. */
    private fun attach(ctx: Context, uris: List<Uri>, byUser: Boolean = false): List<Att> {
        // A null or empty picker result arrives here as an empty list and is recorded as a cancel.
        if (uris.isEmpty()) { lastPick = Pick.CANCELLED; return emptyList() }
        val readable = uris.filter {
            try {
                // A null stream counts as unreadable, the same as a thrown error.
                ctx.contentResolver.openInputStream(it)?.use { true } ?: false
            } catch (e: Throwable) {
                false
            }
        }
        // Some URIs came back but none opened, so this is UNREADABLE rather than CANCELLED.
        if (readable.isEmpty()) { lastPick = Pick.UNREADABLE; return emptyList() }
        val list = Attachments.fromUris(ctx, readable)
        Attachments.add(ctx, list, newBatch = byUser)
        lastPick = Pick.OK
        return list
    }

    /** Outfit photos for the phone-AI tile: several images picked by the user, attached. */
    fun attachOutfitPhotos(ctx: Context): List<Att> = pickMedia(ctx, "images", 5, byUser = true)

    /** The newest gallery photo, attached ([source] attaches only via its pick-sheet fallback). Null if none. */
    fun attachLatestPhoto(ctx: Context): Att? =
        Perms.galleryReadable(ctx).let { readable ->
            source(ctx, "latest", false)?.also { if (readable) Attachments.add(ctx, listOf(it), newBatch = true) }
        }

    // ---------------- gallery item → attachment ----------------

    /** Resolve a source token → single Att: a file/content URI → attachment; "latest" → the newest
     * decodable gallery item matching [video]; else the last attachment matching [video]. */
    fun source(ctx: Context, s: String, video: Boolean): Att? {
        val want: (Att) -> Boolean = { if (video) it.isVideo else it.isImage }
        if (s.startsWith("content://") || s.startsWith("file://")) {
            val uri = Uri.parse(s)
            if (s.startsWith("file://") && isAppPrivateFile(ctx, uri)) return null
            return Attachments.fromUris(ctx, listOf(uri)).first()
        }
        if (s == "latest") {
            // The library can't be read: raise the pick sheet instead of scanning the gallery.
            if (!Perms.galleryReadable(ctx)) {
                // Without library access the user picks one item through the sheet, which also
                // updates lastPick.
                return pickMedia(ctx, if (video) "videos" else "images", max = 1, byUser = false).firstOrNull()
            }
            if (!PhoneHub.ensure(ctx, PhoneFiles.permsFor(if (video) "videos" else "images"))) return null
            // Take the first listed item that actually decodes (videos: has a duration).
            val items = PhoneFiles.list(ctx, if (video) "videos" else "images", limit = 8)
            val good = items.firstOrNull { f ->
                if (video) VideoEdit.durationMs(ctx, f.uri) > 0L
                else runCatching { MediaIo.loadBitmap(ctx, f.uri, 64) != null }.getOrDefault(false)
            }
            return good?.let { Att(it.uri.toString(), it.mime, it.name) }
        }
        val atts = Attachments.list(ctx)
        // This fallback is the newest attachment of the wanted kind, or null when there is none.
        return atts.lastOrNull(want)
    }

    /** True when a file:// URI resolves into the app's own private data directory. */
    private fun isAppPrivateFile(ctx: Context, uri: Uri): Boolean {
        // A URI with no path, or a path that won't canonicalize, is treated as private and
        // refused. If the data dir itself can't be resolved, nothing is treated as private.
        val path = uri.path ?: return true
        val target = runCatching { File(path).canonicalPath }.getOrNull() ?: return true
        val base = runCatching { File(ctx.applicationInfo.dataDir).canonicalPath }.getOrNull() ?: return false
        // Appending the separator stops a sibling directory whose name merely begins with the data
        // dir's name from counting as inside it; equality covers the directory itself.
        return target == base || target.startsWith(base + File.separator)
    }

    // ---------------- programmatic photo edit (no system editor) ----------------

    /** Apply transform ops to a source exhibit, save → gallery, and optionally swap it into the
     * attachment rail (old spec removed, new attached). Returns (msg, export). */
    fun editPhoto(
        ctx: Context, src: Att, ops: JSONArray, attach: Boolean = true
    ): Pair<String, Uri?> {
        val bm = MediaIo.loadBitmap(ctx, Uri.parse(src.uri), 4096) ?: return "사진을 못 읽었음" to null
        val (out, applied) = PhotoEdit.apply(bm, ops)
        if (applied.isEmpty()) return "할 편집이 없었음(ops 확인)" to null
        val saved = MediaIo.saveImage(ctx, out) ?: return "저장 실패" to null
        var note = "사진 편집 완료(" + applied.joinToString(", ") + ", ${out.width}×${out.height}) → 갤러리 Pictures/Kimchi"
        if (attach) {
            // The old attachment is removed before the edited copy is added, so the rail holds one
            // version.
            Attachments.remove(ctx, src.uri)
            val added = Attachments.fromUris(ctx, listOf(saved))
            com.dalvodex.kimchi.phone.Attachments.add(ctx, added)
            note += ", 첨부로 바꿈"
        }
        return note to saved
    }
}
