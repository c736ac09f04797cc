package com.dalvodex.kimchi.start

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.net.Uri
import android.widget.VideoView
import androidx.media3.common.C
import androidx.media3.common.util.ListenerSet
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/*
 * The phone's media parts for ./start (named in this package's robolectric.properties): its microphone,
 * the lengths its media reader and player tell, a plain stand-in for media3's export, and another app's player.
 */

/** The phone's microphone: a recorder that stops leaves in its output file what the microphone heard, the `mic:` file. */
@Implements(MediaRecorder::class)
class PhoneMic : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        val out = outputPath ?: return
        Phone.mic?.copyTo(File(out), overwrite = true)
    }
}

/** The length (ms) a file's own header states: a WAV's fmt and data chunks, an MP4's mvhd; null for other files. */
internal fun lengthMs(b: ByteArray): Long? {
    fun tag(at: Int) = String(b, at, 4, Charsets.ISO_8859_1)
    if (b.size >= 12 && tag(0) == "RIFF" && tag(8) == "WAVE") {
        val le = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        var at = 12
        var rate = 0
        while (at + 8 <= b.size) {
            val size = le.getInt(at + 4).toLong() and 0xffffffffL
            when (tag(at)) {
                "fmt " -> rate = le.getInt(at + 16)
                "data" -> return if (rate > 0) size * 1000 / rate else null
            }
            at += 8 + (size + (size and 1)).toInt()
        }
        return null
    }
    // An MP4's boxes: moov holds the movie header, mvhd (its version 1 has 64-bit times).
    val be = ByteBuffer.wrap(b)
    var at = 0
    var end = b.size
    while (at + 8 <= end) {
        val size = (be.getInt(at).toLong() and 0xffffffffL).let { if (it == 1L) be.getLong(at + 8) else if (it == 0L) (end - at).toLong() else it }
        when (tag(at + 4)) {
            "moov" -> { end = minOf(end.toLong(), at + size).toInt(); at += 8; continue }
            "mvhd" -> return if (b[at + 8].toInt() == 1) be.getLong(at + 32) * 1000 / be.getInt(at + 28)
                else (be.getInt(at + 24).toLong() and 0xffffffffL) * 1000 / be.getInt(at + 20)
        }
        if (size < 8) return null
        at = minOf(at + size, Int.MAX_VALUE.toLong()).toInt()
    }
    return null
}

/** The phone's media reader tells a file's length (duration) as its header states it ([lengthMs]). */
@Implements(MediaMetadataRetriever::class)
class PhoneMediaInfo : ShadowMediaMetadataRetriever() {
    private var bytes: () -> ByteArray? = { null }

    @Implementation
    override fun setDataSource(path: String) {
        super.setDataSource(path)
        bytes = { File(path).readBytes() }
    }

    @Implementation
    override fun setDataSource(ctx: Context, uri: Uri) {
        super.setDataSource(ctx, uri)
        bytes = { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
    }

    @Implementation
    override fun extractMetadata(key: Int): String? = super.extractMetadata(key)
        ?: if (key != MediaMetadataRetriever.METADATA_KEY_DURATION) null else runCatching { bytes()?.let(::lengthMs)?.toString() }.getOrNull()
}

/** A VideoView given a file opens it as a phone's does: its player is prepared with the file's length and the view told. */
@Implements(VideoView::class)
class PhoneVideoView : ShadowVideoView() {
    @RealObject private lateinit var view: VideoView

    @Implementation
    override fun setVideoURI(uri: Uri) {
        super.setVideoURI(uri)
        val ctx = view.context
        val ms = runCatching { ctx.contentResolver.openInputStream(uri)?.use { lengthMs(it.readBytes()) } }.getOrNull() ?: return
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, uri), ShadowMediaPlayer.MediaInfo(ms.toInt(), 0))
        view.post { onPreparedListener?.onPrepared(MediaPlayer().apply { setDataSource(ctx, uri); prepare() }) }
    }
}

/**
 * media3's Transformer exports through the phone's decoders, encoders and muxer. This plain stand-in re-encodes
 * nothing: it writes the source media of the export's first item to the output unchanged and tells the listeners
 * onCompleted, or onError when that source cannot be read.
 */
@Implements(Transformer::class)
class PhoneTransformer {
    @RealObject private lateinit var real: Transformer

    @Implementation
    protected fun start(c: Composition, path: String) {
        val uri = c.sequences[0].editedMediaItems[0].mediaItem.localConfiguration?.uri
        val err = runCatching {
            RuntimeEnvironment.getApplication().contentResolver.openInputStream(uri!!)!!
                .use { i -> File(path).outputStream().use { i.copyTo(it) } }
        }.exceptionOrNull()
        val r = ExportResult.Builder().setFileSizeBytes(File(path).length()).build()
        ReflectionHelpers.getField<ListenerSet<Transformer.Listener>>(real, "listeners").sendEvent(C.INDEX_UNSET) {
            if (err == null) it.onCompleted(c, r)
            else it.onError(c, r, ExportException.createForAssetLoader(err, ExportException.ERROR_CODE_IO_FILE_NOT_FOUND))
        }
    }
}

/**
 * Another app's player (the `playing:` step), reached through its media session's transport controls: each
 * control the app sends is printed and changes the player's state as a player does (play and pause; next and
 * previous start a track over, playing).
 */
@Implements(MediaController.TransportControls::class)
class PhonePlayer {
    @RealObject private lateinit var real: MediaController.TransportControls

    private fun player(what: String, state: Int) {
        val c = ReflectionHelpers.getField<MediaController>(real, "this\$0")
        println("player ${c.packageName}: $what")
        shadowOf(c).setPlaybackState(PlaybackState.Builder().setState(state, 0, 1f).build())
    }

    @Implementation protected fun play() = player("play", PlaybackState.STATE_PLAYING)
    @Implementation protected fun pause() = player("pause", PlaybackState.STATE_PAUSED)
    @Implementation protected fun skipToNext() = player("next", PlaybackState.STATE_PLAYING)
    @Implementation protected fun skipToPrevious() = player("previous", PlaybackState.STATE_PLAYING)
}
