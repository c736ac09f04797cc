/*
 * Covers photo rotation and video trimming saved through MediaStore, refusal of an inverted trim
 * range, WebUpload leaving out attachments marked as others' media, and a name search over
 * MediaStore images. Attachments are emptied before each test; attach registers a file as an Att,
 * png writes a bitmap of a given size, and clip builds a small H.264 MP4 with media3's muxer.
 * Video editing runs through offMain on a worker thread because it waits on the main looper, which
 * the helper keeps advancing.
 */
package com.dalvodex.kimchi.phone

import android.Manifest
import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Mp4Muxer
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.time.Duration

/** Photo and video edits into the gallery, other people's media kept from upload, and the file list. */
@RunWith(RobolectricTestRunner::class)
class PhoneMediaTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Each test starts with an empty attachment list, which the photo test's exact list check
     * depends on.
     */
    @Before fun clean() = Attachments.clear(ctx)

    /**
     * Builds the Att from the file's URI, mime type and name, then adds it to the attachment list.
     */
    private fun attach(f: File, mime: String): Att =
        Att(Uri.fromFile(f).toString(), mime, f.name).also { Attachments.add(ctx, listOf(it)) }

    private fun png(name: String, w: Int, h: Int) = File(ctx.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Runs [work] off the main thread (it waits on the main looper) while the fake clock moves on. */
    private fun <T> offMain(work: () -> T): T? {
        // Set by the worker thread and read after the loop, so the caller gets null if work did
        // not finish within 60 s.
        var r: T? = null
        val t = Thread { r = work() }.apply { start() }
        val end = System.currentTimeMillis() + 60_000
        while (t.isAlive && System.currentTimeMillis() < end) {
            // Each round moves the shadow clock 10 ms and runs due main-thread tasks, then sleeps
            // 5 ms of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(5)
        }
        return r
    }

    /** A 2 s, 10 fps H.264 MP4 (16×16, every frame a key frame) written with media3's muxer. */
    private fun clip(): File {
        // Builds one NAL unit from a bit string: appends the stop bit 1, pads with zeros to a
        // whole byte, then writes the start code 0 0 0 1, the type byte and each 8-bit group.
        fun nal(type: Int, bits: String): ByteArray {
            // Rounds the length up to a multiple of 8: five bits plus the stop bit make 6, padded
            // to 8; eight bits plus the stop bit make 9, padded to 16.
            val s = (bits + "1").let { it.padEnd((it.length + 7) / 8 * 8, '0') }
            return ByteArrayOutputStream().apply {
                write(byteArrayOf(0, 0, 0, 1, type.toByte()))
                for (i in s.indices step 8) write(s.substring(i, i + 8).toInt(2))
            }.toByteArray()
        }
        // Baseline profile, level 1.0, one 16×16 macroblock; then a matching picture parameter set.
        val sps = nal(0x67, "01000010" + "00000000" + "00001010" + "1" + "1" + "011" + "010" + "0" + "1" + "1" + "1" + "1" + "0" + "0")
        val pps = nal(0x68, "1" + "1" + "0" + "0" + "1" + "1" + "1" + "0" + "00" + "1" + "1" + "1" + "1" + "0" + "0")
        val f = File(ctx.cacheDir, "clip.mp4")
        FileOutputStream(f).use { fos ->
            val m = Mp4Muxer.Builder(fos).build()
            val track = m.addTrack(Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264)
                .setWidth(16).setHeight(16).setInitializationData(listOf(sps, pps)).build())
            val frame = byteArrayOf(0, 0, 0, 1, 0x65, 0x88.toByte(), 0x84.toByte(), 0, 0x33, 0x40)
            // 20 samples 100 000 µs apart give timestamps from 0 to 1.9 s, the 2 s clip at 10 fps,
            // each flagged as a key frame.
            for (i in 0 until 20) m.writeSampleData(track, ByteBuffer.wrap(frame), BufferInfo(i * 100_000L, frame.size, C.BUFFER_FLAG_KEY_FRAME))
            m.close()
        }
        return f
    }

    /**
     * A 40×20 PNG rotated 90° must come back 20×40, saved in the images collection, and end as the
     * only attachment in place of the source.
     */
    @Test fun photoEditRotatesAndSavesIntoGallery() {
        val src = attach(png("shot.png", 40, 20), "image/png")
        val (msg, saved) = PhoneActions.editPhoto(ctx, src, JSONArray("""[{"op":"rotate","deg":90}]"""))
        assertTrue(msg, msg.contains("20×40") && msg.contains("Pictures/Kimchi"))
        assertTrue("$saved", saved.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()))
        val back = MediaIo.loadBitmap(ctx, saved!!, 100)!!
        assertEquals(20 to 40, back.width to back.height)
        assertEquals(listOf(saved.toString()), Attachments.list(ctx).map { it.uri })
    }

    @Test fun videoEditTrimsIntoGallery() {
        val src = Uri.fromFile(clip())
        // The options are start 0 ms and end 1000 ms, matching the 0.0~1.0 seconds in the expected
        // message.
        val r = offMain { VideoEdit.run(ctx, src, VideoEdit.Opts(0, 1000, mute = false, height = 0)) }!!
        assertEquals("영상 편집 완료(0.0~1.0초) → 갤러리 Movies/Kimchi", r.message)
        assertTrue("${r.uri}", r.uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()))
    }

    @Test fun videoEditRefusesEndBeforeStart() {
        // Start 5000 ms lies after end 2000 ms, so run returns no uri and the refusal text; it is
        // called directly, without offMain.
        val r = VideoEdit.run(ctx, Uri.fromFile(clip()), VideoEdit.Opts(5000, 2000, mute = false, height = 0))
        assertNull(r.uri)
        assertEquals("끝 시각이 시작보다 앞이에요(구간 확인)", r.message)
    }

    @Test fun othersMediaIsNotUploaded() {
        val mine = attach(png("mine.png", 4, 4), "image/png")
        val theirs = attach(png("theirs.png", 4, 4), "image/png")
        // Only theirs is marked, so the chooser must hand back mine alone.
        OthersMedia.mark(ctx, theirs.uri, "YouTube")
        var sent: List<Uri>? = null
        // A minimal FileChooserParams asking for several images; the getters the test does not
        // need return null.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = null
        }
        // sent is checked straight after, so the callback must have run by the time choose
        // returns.
        assertTrue(WebUpload.choose(ctx, ValueCallback { sent = it?.toList() }, params))
        assertEquals(listOf(Uri.parse(mine.uri)), sent)
    }

    @Test fun filesListFindsPlacedFile() {
        // Read permissions for images and video are granted so PhoneFiles may query MediaStore.
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "beach.jpg"); put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        })
        val found = PhoneFiles.list(ctx, "images", "beach")
        assertEquals(listOf("beach.jpg"), found.map { it.name })
    }
}
