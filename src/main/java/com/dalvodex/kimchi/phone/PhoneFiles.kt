package com.dalvodex.kimchi.phone

import android.Manifest
import android.content.ClipData
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import org.json.JSONArray
import org.json.JSONObject

/**
 * 폰 파일 검색 — MediaStore 기반. 권한은 종류에서 추론.
 */
object PhoneFiles {

    /**
     * A found file; the date field holds epoch milliseconds, and folder is empty when no folder
     * column was read.
     */
    data class F(val uri: Uri, val name: String, val mime: String, val size: Long, val date: Long, val folder: String) {
        fun toJson() = JSONObject().put("uri", uri.toString()).put("name", name).put("mime", mime)
            .put("size", size).put("date", date).put("folder", folder)
    }

    /** kind 별로 요청해야 할 권한 */
    fun permsFor(kind: String): List<String> = when {
        // On API 33 and above, each media kind has its own read permission, and every other kind
        // asks for both images and video; older versions use the single storage permission.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> when (kind) {
            "images"    -> listOf(Manifest.permission.READ_MEDIA_IMAGES)
            "videos"    -> listOf(Manifest.permission.READ_MEDIA_VIDEO)
            "audio"     -> listOf(Manifest.permission.READ_MEDIA_AUDIO)
            else        -> listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        }
        else -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /** 최대 limit 개 반환. query: 파일명 부분일치, days: 최근 N일(0=무제한) */
    fun list(ctx: Context, kind: String, query: String = "", days: Int = 0, limit: Int = 20): List<F> {
        // The folder column is the bucket name for images and video and the album for audio; the
        // generic collections get null here and fall back to relative_path.
        val (uri, folderCol) = when (kind) {
            "images" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI to MediaStore.Images.Media.BUCKET_DISPLAY_NAME
            "videos" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI to MediaStore.Video.Media.BUCKET_DISPLAY_NAME
            "audio"  -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI to MediaStore.Audio.Media.ALBUM
            "downloads" -> (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Downloads.EXTERNAL_CONTENT_URI
                            else MediaStore.Files.getContentUri("external")) to null
            else     -> MediaStore.Files.getContentUri("external") to null   // documents / recent 등
        }
        // The column order is fixed: the cursor reads 0 id, 1 name, 2 mime, 3 size and 4 date, and
        // index 5 is the optional folder column.
        val proj = mutableListOf("_id", OpenableColumns.DISPLAY_NAME, "mime_type", "_size", "date_modified").also {
            if (folderCol != null) it.add(folderCol)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && folderCol == null) it.add("relative_path")
        }
        val sel = mutableListOf<String>(); val args = mutableListOf<String>()
        if (query.isNotBlank()) { sel += "${OpenableColumns.DISPLAY_NAME} LIKE ?"; args += "%${query.trim()}%" }
        // date_modified is stored in seconds, so days=7 gives a cutoff of the current seconds
        // minus 604800.
        if (days > 0) { sel += "date_modified >= ?"; args += ((System.currentTimeMillis() / 1000) - days * 86400L).toString() }
        // 문서 종류는 주요 문서 MIME만
        if (kind == "documents") sel += "(mime_type LIKE 'application/%' OR mime_type LIKE 'text/%')"
        // API 29 미만은 Downloads 컬렉션이 없어 경로로 필터
        if (kind == "downloads" && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // The selection arguments are positional, so each '?' must be added together with its
            // argument.
            sel += "_data LIKE ?"; args += "%/Download/%"
        }
        // 최근: MIME 있는 파일만
        if (kind == "recent") sel += "mime_type IS NOT NULL"
        val out = mutableListOf<F>()
        // Any query failure is swallowed, and the list gathered up to that point is returned.
        runCatching {
            // With no conditions the selection becomes null, so every row is returned newest
            // first.
            ctx.contentResolver.query(uri, proj.toTypedArray(), sel.joinToString(" AND ").ifEmpty { null }, args.toTypedArray(),
                "date_modified DESC")?.use { c ->
                while (c.moveToNext() && out.size < limit) {
                    val id = c.getLong(0)
                    val name = c.getString(1) ?: ""
                    // When the store has no MIME type, it is guessed from the display name.
                    val mime = c.getString(2) ?: Attachments.guessMime(name)
                    // Kinds that queried a specific collection reuse that collection for the item
                    // URI, while rows from the generic Files collection whose MIME is image or
                    // video are remapped to those media collections with the same id.
                    val item = when {
                        kind == "images" || kind == "videos" || kind == "audio" || kind == "downloads" ->
                            ContentUris.withAppendedId(uri, id)
                        mime.startsWith("image/") -> ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                        mime.startsWith("video/") -> ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
                        else -> ContentUris.withAppendedId(uri, id)
                    }
                    // The seconds are scaled to milliseconds, and index 5 exists only when the
                    // projection has six columns; for example, with no folder column below API 29
                    // the size stays 5 and the folder is empty.
                    out += F(item, name, mime, c.getLong(3), c.getLong(4) * 1000,
                        if (proj.size > 5) (c.getString(5) ?: "").trimEnd('/') else "")
                }
            }
        }
        return out
    }

    fun sizeText(b: Long): String = when {
        // 1572864 bytes shows as "1.5MB", but the KB branch uses integer division, so 1536 shows
        // as "1KB".
        b >= 1 shl 30 -> "%.1fGB".format(b / (1 shl 30).toDouble())
        b >= 1 shl 20 -> "%.1fMB".format(b / (1 shl 20).toDouble())
        b >= 1 shl 10 -> "${b / (1 shl 10)}KB"
        else -> "${b}B"
    }

    fun dateText(ms: Long): String = java.text.SimpleDateFormat("M/d HH:mm", java.util.Locale.KOREA).format(java.util.Date(ms))

    /** 열기 인텐트 — 가능한 외부 뷰어 선택 */
    fun openIntent(uri: Uri, mime: String, title: String = "열기"): Intent =
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime.ifBlank { "*/*" })
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).let { Intent.createChooser(it, title) }

    /** 공유 인텐트 (단일/다중) */
    fun shareIntent(uris: List<Uri>, mime: String, title: String = "공유"): Intent {
        // A single URI uses ACTION_SEND with one stream, and several use ACTION_SEND_MULTIPLE with
        // a list; uris[0] assumes the list is not empty.
        val send = if (uris.size == 1)
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        else
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        send.type = mime.ifBlank { "*/*" }
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // ClipData로 모든 URI에 읽기 권한 전달
        send.clipData = ClipData.newRawUri("", uris[0]).also { cd -> uris.drop(1).forEach { cd.addItem(ClipData.Item(it)) } }
        return Intent.createChooser(send, title)
    }

    /**
     * Numbers from 1, and the folder part is left out when blank, e.g. "1) a.jpg · image/jpeg ·
     * <size> · <date> · <uri>".
     */
    fun describe(list: List<F>): String =
        list.mapIndexed { i, f ->
            "${i + 1}) ${f.name} · ${f.mime} · ${sizeText(f.size)} · ${dateText(f.date)}${f.folder.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""} · ${f.uri}"
        }.joinToString("\n")

    /** 패널에서 찾은 파일 목록을 채팅으로 보낼 글(파일 카드로 보여 달라는 부탁과 목록). */
    fun prompt(title: String, files: List<F>, kind: String): String =
        "$title — 폰에서 찾은 파일 ${files.size}개야. files_list(kind=$kind) 처럼 파일 카드로 보여 주고, " +
            "열기·공유·첨부 중 뭘 할지 물어봐 줘:\n" + describe(files)

    /** 카드 JSON */
    fun card(title: String, files: List<F>, note: String = ""): JSONObject =
        JSONObject().put("type", "files").put("title", title).put("note", note)
            .put("items", JSONArray().also { a -> files.forEach { a.put(it.toJson()) } })

    /**
     * Builds an F for a single URI; the size stays 0 if the query fails or returns no row.
     */
    fun one(ctx: Context, uri: Uri): F {
        var size = 0L
        runCatching { ctx.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) size = c.getLong(0) } }
        // The date is set to the current time and the folder is left empty, because neither is
        // read from the provider.
        return F(uri, Attachments.nameOf(ctx, uri), ctx.contentResolver.getType(uri) ?: Attachments.guessMime(uri.toString()),
            size, System.currentTimeMillis(), "")
    }
}
