/*
 * Downloads a URL handed over by a WebView and files the result by type. It sends the page's
 * cookies and user agent with the request and streams the body into a cache file under a size cap.
 * Videos and images are saved through MediaIo and added to Attachments. PDFs go to
 * Downloads/Kimchi, or the app's external Downloads folder before Q, and are also added to
 * Attachments; other types are discarded. start rejects a second call while running is set and
 * runs fetch on a new thread. It then posts the resulting Done to the main thread for a toast, the
 * onDone callback and, for videos unless quiet is set, the media editor.
 */
package com.dalvodex.kimchi.phone

import android.content.ContentValues
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast

import androidx.core.content.FileProvider

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr

import java.io.File
import java.net.URLDecoder
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * WebView 다운로드 중개.
 * 현재 세션 쿠키로 앱 캐시에 내려받은 뒤 영상/이미지는 갤러리+첨부함, PDF는 Downloads/Kimchi+첨부함에 저장한다.
 * 그 외 형식은 지원하지 않는다.
 */
object WebDownload {
    /**
     * One shared client for every download; the 60-second read timeout limits each read, not the
     * whole transfer.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    /**
     * Every toast and callback goes through this handler because fetch runs off the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set before the worker thread starts and cleared only after last is assigned, so a caller
     * that sees false can read the finished result from last.
     */
    @Volatile var running = false
    /**
     * 2 GiB. It is checked against Content-Length before streaming and against the bytes actually
     * read, because the header can be missing (-1).
     */
    private const val MAX_BYTES = 2L * 1024 * 1024 * 1024

    /** 완료 콜백. */
    var onDone: ((Done) -> Unit)? = null
    /** true면 다운로드 후 영상 편집기를 띄우지 않음. */
    @Volatile var quiet = false
    /** 마지막 완료 결과. */
    @Volatile var last: Done? = null

    /**
     * A null uri marks failure; message is the localized text shown in the toast, and at defaults
     * to when the result was built.
     */
    data class Done(val uri: Uri?, val name: String, val mime: String, val message: String, val at: Long = System.currentTimeMillis())

    fun start(ctx: Context, url: String, ua: String?, disposition: String?, mimeIn: String?) {
        if (running) { toast(ctx, tr(ctx, R.string.p_dl_running)); return }
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            // blob:/data: 등은 지원하지 않음.
            toast(ctx, tr(ctx, R.string.p_dl_unsupported)); return
        }
        running = true
        val app = ctx.applicationContext
        /**
         * This name is the fallback for fetch and is used in the failure message if the thread
         * throws.
         */
        val name0 = URLUtil.guessFileName(url, disposition, mimeIn)
        toast(app, tr(app, R.string.p_dl_start, name0))
        Thread {
            // Any Throwable, network errors included, becomes a failed Done whose error text is
            // cut to 80 characters.
            val done = try { fetch(app, url, ua, name0, mimeIn) }
                catch (e: Throwable) { Done(null, name0, mimeIn ?: "", tr(app, R.string.p_dl_fail, e.message?.take(80) ?: "")) }
            last = done; running = false
            main.post {
                toast(app, done.message)
                onDone?.invoke(done)
                // 영상은 편집기로 연다.
                if (!quiet && done.uri != null && done.mime.startsWith("video/")) {
                    runCatching { MediaEditorActivity.open(app, done.uri.toString(), true) }
                }
            }
        }.start()
    }

    private fun fetch(ctx: Context, url: String, ua: String?, name0: String, mimeIn: String?): Done {
        val req = Request.Builder().url(url)
            .apply { CookieManager.getInstance().getCookie(url)?.let { header("Cookie", it) } }
            .apply { if (!ua.isNullOrBlank()) header("User-Agent", ua) }
            .build()
        // use closes the response and its body on every return path.
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return Done(null, name0, mimeIn ?: "", tr(ctx, R.string.p_dl_fail_code, resp.code))
            val body = resp.body ?: return Done(null, name0, mimeIn ?: "", tr(ctx, R.string.p_dl_fail_empty))
            val cd = resp.header("Content-Disposition")
            // Name precedence is the RFC 5987 filename* value, then the response
            // Content-Disposition via guessFileName, then name0.
            val name = starName(cd ?: "") ?: cd?.takeIf { it.isNotBlank() }?.let { URLUtil.guessFileName(url, it, mimeIn) } ?: name0
            // application/octet-stream counts as unknown. For example, an octet-stream response
            // with no mimeIn and name "clip.MOV" falls through to guess and becomes video/mp4.
            val mime = body.contentType()?.let { "${it.type}/${it.subtype}" }?.takeIf { it != "application/octet-stream" }
                ?: if (!mimeIn.isNullOrBlank() && mimeIn != "application/octet-stream") mimeIn else guess(name)
            // It is -1 when the length is unknown, and progress toasts are then skipped.
            val total = body.contentLength()
            if (total > MAX_BYTES) return Done(null, name, mime, tr(ctx, R.string.p_dl_too_big))
            // This is the temp-file extension only. image/webp gives "jpg", and an unknown type
            // named "report" with no dot gives "bin".
            val ext = when {
                mime.startsWith("video/") -> "mp4"; mime == "image/png" -> "png"; mime.startsWith("image/") -> "jpg"
                else -> name.substringAfterLast('.', "bin")
            }
            // The temp name is the current millisecond time, so repeated names from the server
            // never collide in the cache.
            val tmp = File(ctx.cacheDir, "dl/${System.currentTimeMillis()}.$ext").apply { parentFile?.mkdirs() }
            var got = 0L; var lastTick = System.currentTimeMillis()
            tmp.outputStream().use { out -> body.byteStream().use { ins ->
                val buf = ByteArray(65536)
                while (true) {
                    val n = ins.read(buf); if (n < 0) break
                    out.write(buf, 0, n); got += n
                    // The partial file is removed before returning so an oversized download leaves
                    // nothing in the cache.
                    if (got > MAX_BYTES) { tmp.delete(); return Done(null, name, mime, tr(ctx, R.string.p_dl_too_big)) }
                    // Progress is posted at most every 8 seconds; 50 MB read of 200 MB shows 25%.
                    if (System.currentTimeMillis() - lastTick > 8000 && total > 0) {
                        lastTick = System.currentTimeMillis()
                        val pct = (got * 100 / total).toInt()
                        main.post { Toast.makeText(ctx, "⬇️ $pct%", Toast.LENGTH_SHORT).show() }
                    }
                }
            } }
            // The extension is dropped and any character other than word characters, Hangul,
            // space, dot or hyphen becomes "_". The result is capped at 60 characters, with
            // "download" if blank. For example, "my file?(1).png" becomes "my file__1_".
            val base = name.substringBeforeLast('.').replace(Regex("[^\\w가-힣 .-]"), "_").take(60).ifBlank { "download" }
            val uri = when {
                mime.startsWith("video/") -> MediaIo.saveVideo(ctx, tmp, "$base.mp4")
                // Images are decoded and re-saved as JPEG whatever their source format. The temp
                // file is deleted first, so a decode failure yields a null uri.
                mime.startsWith("image/") -> runCatching {
                    val bmp = BitmapFactory.decodeFile(tmp.path)
                    tmp.delete()
                    bmp?.let { MediaIo.saveImage(ctx, it, "$base.jpg") }
                }.getOrNull()
                // This also catches PDFs sent with a wrong type and name by checking the file's
                // first bytes.
                isPdf(mime, name, tmp) -> {
                    val pdf = savePdf(ctx, tmp, "$base.pdf")
                        ?: run { tmp.delete(); return Done(null, name, mime, tr(ctx, R.string.p_dl_pdf_fail)) }
                    Attachments.add(ctx, Attachments.fromUris(ctx, listOf(pdf)))
                    val mb = String.format("%.1f", got / 1048576.0)
                    return Done(pdf, "$base.pdf", "application/pdf", tr(ctx, R.string.p_dl_pdf_ok, mb))
                }
                else -> { tmp.delete(); return Done(null, name, mime, tr(ctx, R.string.p_dl_type, mime)) }
            }
            // A null here covers a failed video save as well as an undecodable image.
            if (uri == null) return Done(null, name, mime, tr(ctx, R.string.p_dl_gallery_fail))
            Attachments.add(ctx, Attachments.fromUris(ctx, listOf(uri)))
            val mb = String.format("%.1f", got / 1048576.0)
            // Matches the extensions used when saving, since images are always stored as .jpg.
            val dispName = "$base." + if (mime.startsWith("video/")) "mp4" else "jpg"
            return Done(uri, dispName, mime, tr(ctx, R.string.p_dl_ok, mb))
        }
    }

    /**
     * Only the UTF-8'' form is matched. "filename*=UTF-8''my%20doc.pdf" gives "my doc.pdf", and a
     * malformed percent escape gives null.
     */
    internal fun starName(cd: String): String? {
        val m = Regex("filename\\*=UTF-8''([^;]+)", RegexOption.IGNORE_CASE).find(cd) ?: return null
        return runCatching { URLDecoder.decode(m.groupValues[1].trim().trim('"'), "UTF-8") }.getOrNull()
    }

    /** MIME 또는 파일명/매직바이트로 PDF 판정. */
    internal fun isPdf(mime: String, name: String, tmp: File? = null): Boolean {
        // The cheap checks come first; the file is opened only when both the MIME type and the
        // name fail.
        if (mime == "application/pdf") return true
        if (name.lowercase().endsWith(".pdf")) return true
        // Compares the first four bytes with "%PDF"; a shorter file or a read error yields false.
        return tmp != null && runCatching {
            tmp.inputStream().use { ins -> val magic = ByteArray(4); ins.read(magic); magic.contentEquals("%PDF".toByteArray()) }
        }.getOrDefault(false)
    }

    /** PDF를 Downloads/Kimchi/에 저장하고 URI를 돌려준다(Q 미만은 앱 전용 폴더 + FileProvider URI). */
    private fun savePdf(ctx: Context, src: File, name: String): Uri? = runCatching {
        // IS_PENDING 1 hides the entry from other apps while it is written, and it is cleared
        // after the copy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cv = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Kimchi")
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            // A null from insert or openOutputStream throws here, and runCatching turns that into
            // a null result.
            val u = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)!!
            ctx.contentResolver.openOutputStream(u)!!.use { o -> src.inputStream().use { it.copyTo(o) } }
            ctx.contentResolver.update(u, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
            src.delete(); u
        } else {
            // An existing file with the same name is overwritten. The returned URI uses the
            // authority formed from the package name plus ".files".
            val dst = File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Kimchi/$name").apply { parentFile?.mkdirs() }
            src.copyTo(dst, overwrite = true); src.delete()
            FileProvider.getUriForFile(ctx, ctx.packageName + ".files", dst)
        }
    }.getOrNull()

    /**
     * Every listed video extension maps to video/mp4, so fetch saves all of them with an .mp4
     * name.
     */
    internal fun guess(name: String): String = when (name.substringAfterLast('.').lowercase()) {
        "mp4", "webm", "mov", "m4v", "3gp" -> "video/mp4"
        "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "webp" -> "image/webp"
        else -> "application/octet-stream"
    }

    /**
     * Posts to the main thread so it can be called from the worker; callers ignore the returned
     * post result.
     */
    private fun toast(ctx: Context, msg: String): Boolean =
        main.post { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
}
