/*
 * Reads, saves and shares phone media through Android's content and file APIs. loadBitmap reads
 * the same uri in three passes: image bounds, then sampled pixels, then EXIF rotation. dataUrl
 * builds on loadBitmap and turns its bitmap into a base64 JPEG data URL. saveImage and saveVideo
 * write through MediaStore on Android 10 and later. Before that they write into the app's external
 * files folder and return a content uri from fileUri, which uses the FileProvider authority built
 * from the package name.
 */
package com.dalvodex.kimchi.phone

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

/**
 * 폰 미디어 입출력 — 비트맵 읽기(축소 + EXIF 회전), 갤러리 저장(Pictures/Kimchi, Movies/Kimchi),
 * 카메라 출력 파일, FileProvider URI, AI로 보낼 data URL, 영상 첫 화면.
 */
object MediaIo {

    /**
     * Subfolder used under Pictures and Movies on both the MediaStore path and the external-files
     * path.
     */
    private const val DIR = "Kimchi"

    /**
     * file: uris are read straight from their path, and any other scheme goes through the content
     * resolver. A null stream makes the caller skip that pass.
     */
    private fun open(ctx: Context, uri: Uri): InputStream? =
        if (uri.scheme == "file") uri.path?.let { File(it).inputStream() }
        else ctx.contentResolver.openInputStream(uri)

    /** 긴 변이 [maxPx] 이하가 되게 줄여 읽고, EXIF 방향대로 돌린다. 못 읽으면 null. */
    fun loadBitmap(ctx: Context, uri: Uri, maxPx: Int): Bitmap? = runCatching {
        // This pass decodes only the header, which fills outWidth and outHeight without allocating
        // pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open(ctx, uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // The sample stays 1 when the header pass left the bounds unset, so the image decodes at
        // full size.
        var sample = 1
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            val long = maxOf(bounds.outWidth, bounds.outHeight)
            // Doubles the sample while the halved long side still reaches maxPx, so the decode
            // never drops below maxPx and the later step only shrinks. For example, 4000px with
            // maxPx 1536: 2000 ≥ 1536 gives 2, and 1000 < 1536 stops.
            while (long / (sample * 2) >= maxPx) sample *= 2
        }
        // A fresh stream is needed because the bounds pass used up the first one. A failed decode
        // returns null for the whole call.
        val bmp = open(ctx, uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return@runCatching null
        // EXIF comes from a third stream, and any failure there counts as 0°, so the image is
        // still returned.
        val deg = runCatching {
            open(ctx, uri)?.use { ExifInterface(it).rotationDegrees } ?: 0
        }.getOrDefault(0)
        // Rotation runs before the size check because 90° swaps width and height. The source is
        // recycled only when a new object was made.
        val rotated = if (deg != 0) {
            Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(deg.toFloat()) }, true)
                .also { if (it !== bmp) bmp.recycle() }
        } else bmp
        val long = maxOf(rotated.width, rotated.height)
        if (long <= maxPx) rotated
        else {
            // For example, 2000x1500 with maxPx 1536 gives k=0.768 and a 1536x1152 result.
            // coerceAtLeast(1) keeps a very thin side from becoming 0.
            val k = maxPx.toFloat() / long
            Bitmap.createScaledBitmap(rotated, (rotated.width * k).toInt().coerceAtLeast(1),
                (rotated.height * k).toInt().coerceAtLeast(1), true).also { if (it !== rotated) rotated.recycle() }
        }
    }.getOrNull()

    /** JPEG으로 갤러리 Pictures/Kimchi 에 저장. 실패하면 null. */
    fun saveImage(ctx: Context, bmp: Bitmap, name: String = "kimchi_${System.currentTimeMillis()}.jpg"): Uri? = runCatching {
        val file = jpgName(name)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cv = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, file)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + DIR)
                // The row stays pending until the write finishes and IS_PENDING is cleared.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            // A null insert or null stream throws at !!, and runCatching turns that into a null
            // result.
            val u = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)!!
            try {
                // The image is written as JPEG at quality 92. On a write failure the half-made row
                // is deleted before the exception is rethrown.
                ctx.contentResolver.openOutputStream(u)!!.use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
            } catch (e: Throwable) { ctx.contentResolver.delete(u, null, null); throw e }
            ctx.contentResolver.update(u, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            u
        } else {
            // Below Android 10 the file goes to the app's own external Pictures/Kimchi folder,
            // which is created first.
            val dst = File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$DIR/$file").apply { parentFile?.mkdirs() }
            dst.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
            fileUri(ctx, dst)
        }
    }.getOrNull()

    /** 영상 파일을 갤러리 Movies/Kimchi 로 옮긴다(원본 [src]는 지움). 실패하면 null. */
    fun saveVideo(ctx: Context, src: File, name: String): Uri? = runCatching {
        val file = name.ifBlank { "kimchi_${System.currentTimeMillis()}.mp4" }
        // Only a guessed type starting with video/ is kept; anything else becomes video/mp4.
        val mime = Attachments.guessMime(file).takeIf { it.startsWith("video/") } ?: "video/mp4"
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cv = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, file)
                put(MediaStore.Video.Media.MIME_TYPE, mime)
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + DIR)
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            val u = ctx.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv)!!
            try {
                ctx.contentResolver.openOutputStream(u)!!.use { o -> src.inputStream().use { it.copyTo(o) } }
            } catch (e: Throwable) { ctx.contentResolver.delete(u, null, null); throw e }
            ctx.contentResolver.update(u, ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }, null, null)
            u
        } else {
            val dst = File(ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "$DIR/$file").apply { parentFile?.mkdirs() }
            // overwrite = true replaces an earlier file with the same name.
            src.copyTo(dst, overwrite = true)
            fileUri(ctx, dst)
        }
        // Runs only after a successful copy. If anything above throws, src is left in place.
        src.delete()
        uri
    }.getOrNull()

    /** 카메라가 채울 빈 파일 (FileProvider 로 공유되는 캐시 폴더). */
    fun newCaptureFile(ctx: Context, ext: String): File {
        val dir = File(ctx.cacheDir, "capture").apply { mkdirs() }
        // The file is named by the current millisecond. createNewFile leaves an existing file of
        // that name untouched.
        return File(dir, "kimchi_${System.currentTimeMillis()}.$ext").apply { createNewFile() }
    }

    /**
     * getUriForFile throws IllegalArgumentException for a file outside the provider's configured
     * paths.
     */
    fun fileUri(ctx: Context, f: File): Uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", f)

    /** AI(비전)로 보낼 축소 JPEG data URL. 못 읽으면 null. */
    fun dataUrl(ctx: Context, uri: Uri): String? = loadBitmap(ctx, uri, 1536)?.let { bitmapDataUrl(it) }

    /**
     * Compresses at quality 85 in memory. NO_WRAP keeps the base64 on one line.
     */
    fun bitmapDataUrl(bmp: Bitmap): String {
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** 영상 첫 화면. 못 읽으면 null. */
    fun videoFrame(ctx: Context, uri: Uri): Bitmap? {
        val r = MediaMetadataRetriever()
        return try {
            if (uri.scheme == "file") r.setDataSource(uri.path) else r.setDataSource(ctx, uri)
            // Takes the sync frame closest to 0. The result may be null, and any exception also
            // gives null.
            r.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } catch (e: Throwable) {
            null
        } finally {
            // Release runs on every path, and its own failure is swallowed.
            runCatching { r.release() }
        }
    }

    private fun jpgName(name: String): String {
        val n = name.ifBlank { "kimchi_${System.currentTimeMillis()}.jpg" }
        val low = n.lowercase()
        // .jpg and .jpeg are kept in any letter case. Any other name is cut at its last dot, so
        // photo.png and a dotless photo both become photo.jpg.
        return if (low.endsWith(".jpg") || low.endsWith(".jpeg")) n else n.substringBeforeLast('.') + ".jpg"
    }
}
