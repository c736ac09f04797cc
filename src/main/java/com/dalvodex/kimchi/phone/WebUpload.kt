/*
 * Answers a WebView file-input request, first with existing attachments and otherwise with a
 * system picker. The accept list is normalized and matched against Attachments.list by file
 * extension or MIME type, and entries that OthersMedia flags are dropped. If any remain, they go
 * straight to the callback. If none remain, the accept list picks either the visual media picker
 * or the document picker, launched through PhoneHub.
 */
package com.dalvodex.kimchi.phone

import android.content.Context
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr

/** WebView <input type=file> 처리: 맞는 첨부가 있으면 바로 올리고, 없으면 시스템 피커. */
object WebUpload {
    /**
     * Entries are compared against lowercased accept tokens, so each extension is stored lowercase
     * with its leading dot.
     */
    private val IMG_EXT = setOf(".jpg", ".jpeg", ".png", ".gif", ".webp", ".heic", ".heif", ".bmp")
    private val VID_EXT = setOf(".mp4", ".mov", ".m4v", ".webm", ".3gp", ".avi", ".mkv")

    fun choose(ctx: Context, cb: ValueCallback<Array<Uri>>?, p: WebChromeClient.FileChooserParams?): Boolean {
        if (cb == null) return false
        val raw = (p?.acceptTypes ?: emptyArray()).flatMap { it.split(",") }
        val accept = raw.map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        val multi = p != null && p.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE

        // 먼저 시도: 조건에 맞는 첨부가 이미 있으면 그걸 그대로 업로드
        val matched = Attachments.list(ctx).filter { fits(it, accept) }
        val others = matched.filterNot { OthersMedia.isOthers(ctx, it.uri) }   // '기타' 미디어는 제외
        // 맞는 첨부가 모두 '기타'면 업로드 대상에서 막고 안내
        if (others.isEmpty() && matched.isNotEmpty()) PhoneHub.toast(ctx.tr(R.string.p_others_block))
        if (others.isNotEmpty()) {
            // In single mode only the last matched attachment, in list order, is sent.
            val pick = if (multi) others else listOf(others.last())
            cb.onReceiveValue(pick.map { Uri.parse(it.uri) }.toTypedArray())
            PhoneHub.toast(ctx.tr(R.string.p_uploaded, pick.size)); return true
        }
        // Returns false without calling cb when there is no activity to host a picker.
        if (PhoneHub.activity == null) return false   // 피커를 띄울 화면이 없음

        val isMedia =
            accept.isNotEmpty() && accept.all { it.startsWith("image/") || it.startsWith("video/") || it in IMG_EXT || it in VID_EXT }
        if (isMedia) {
            val wantImg = accept.any { it.startsWith("image/") || it in IMG_EXT }
            val wantVid = accept.any { it.startsWith("video/") || it in VID_EXT }
            val kind = when {
                wantImg && !wantVid -> ActivityResultContracts.PickVisualMedia.ImageOnly
                wantVid && !wantImg -> ActivityResultContracts.PickVisualMedia.VideoOnly
                else -> ActivityResultContracts.PickVisualMedia.ImageAndVideo
            }
            val req = PickVisualMediaRequest.Builder().setMediaType(kind).build()
            if (multi) {
                // The picker allows at most 10 items, and an empty selection is reported to cb as
                // null.
                PhoneHub.launch(ActivityResultContracts.PickMultipleVisualMedia(10), req) { uris ->
                    cb.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray())
                }
            } else {
                PhoneHub.launch(ActivityResultContracts.PickVisualMedia(), req) { uri ->
                    cb.onReceiveValue(uri?.let { arrayOf(it) })
                }
            }
            return true
        }
        // 일반 문서 (PDF 등)
        val mimes = accept.filter { it.contains("/") }.ifEmpty { listOf("*/*") }.toTypedArray()
        if (multi) PhoneHub.launch(ActivityResultContracts.OpenMultipleDocuments(), mimes) { uris ->
            cb.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray())
        } else PhoneHub.launch(ActivityResultContracts.OpenDocument(), mimes) { uri ->
            cb.onReceiveValue(uri?.let { arrayOf(it) })
        }
        return true
    }

    private fun fits(a: Att, accept: List<String>): Boolean {
        // An empty accept list or a wildcard accepts every attachment.
        if (accept.isEmpty() || accept.any { it == "*/*" || it == "*" }) return true
        val name = a.name.lowercase()
        return accept.any { t ->
            when {
                // Extension tokens are checked against the lowercased file name only, not the MIME
                // type.
                t.startsWith(".") -> name.endsWith(t)
                t.endsWith("/*") -> a.mime.startsWith(t.removeSuffix("*"))
                else -> a.mime == t
            }
        }
    }
}
