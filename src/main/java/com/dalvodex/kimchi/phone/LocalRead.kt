/*
 * Reads a photo on the device and sorts it into a category. read loads a bitmap, runs Korean text
 * recognition and barcode scanning on the same image, and returns both results as Seen. what then
 * classifies that text and those codes by trying rules in a fixed order.
 */
package com.dalvodex.kimchi.phone

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions
import java.util.concurrent.TimeUnit

/**
 * 사진을 내 폰(기기) 안에서만 읽습니다: ML Kit 한국어 글자 인식(OCR) + 바코드/QR.
 * 단계마다 실패해도 빈 값입니다.
 */
object LocalRead {

    enum class What { PARCEL, RECEIPT, SCHEDULE, COUPON, OTHER }
    data class Seen(val text: String, val codes: List<String>)

    /**
     * Any match counts as a schedule: "3월 5일", "2024.3.5", "3/5(화)", "오후 3시" or "14:30".
     */
    private val DATE = Regex(
        "(\\d{1,2})\\s*월\\s*(\\d{1,2})\\s*일|" +
        "\\d{4}[.\\-/]\\s?\\d{1,2}[.\\-/]\\s?\\d{1,2}|" +
        "\\d{1,2}[./]\\d{1,2}\\s*\\(?[월화수목금토일]\\)?|" +
        "(오전|오후)\\s*\\d{1,2}\\s*시|\\d{1,2}:\\d{2}")

    /** 한국어 OCR + 바코드. 동기 호출 — 반드시 IO 스레드에서. */
    fun read(ctx: Context, uri: Uri, timeoutSec: Long = 8): Seen {
        return runCatching {
            // A null bitmap or any exception caught by the outer runCatching yields empty text and
            // no codes.
            val bmp = MediaIo.loadBitmap(ctx, uri, 1600) ?: return Seen("", emptyList())
            val image = InputImage.fromBitmap(bmp, 0)
            // Each scan is caught separately, so an OCR timeout still keeps the barcode results.
            val text = runCatching {
                TextRecognition.getClient(KoreanTextRecognizerOptions.Builder().build()).use { rec ->
                    Tasks.await(rec.process(image), timeoutSec, TimeUnit.SECONDS).text
                }
            }.getOrDefault("")
            val codes = runCatching {
                BarcodeScanning.getClient().use { sc ->
                    Tasks.await(sc.process(image), timeoutSec, TimeUnit.SECONDS).mapNotNull { it.rawValue }
                }
            }.getOrElse { emptyList() }
            Seen(text.trim(), codes)
        }.getOrElse { Seen("", emptyList()) }
    }

    /** 글자/형식으로 종류 판별. */
    fun what(text: String, codes: List<String> = emptyList()): What = when {
        // Order decides ties: "택배 합계 12,000" is PARCEL, not RECEIPT.
        Regex("(송장|운송장)\\s*(번호)?[^0-9]{0,8}\\d{9,14}|배송\\s*(출발|중|완료)|택배")
            .containsMatchIn(text) -> What.PARCEL
        // "12,000" qualifies; "12000" does not.
        Regex("합계|결제\\s*금액|받을\\s*금액|카드\\s*승인|부가세|영수증").containsMatchIn(text) &&
            Regex("\\d{1,3}(,\\d{3})+").containsMatchIn(text) -> What.RECEIPT
        // At least one scanned code is required.
        codes.isNotEmpty() &&
            Regex("유효\\s*기간|교환권|기프티콘|쿠폰|사용\\s*기한").containsMatchIn(text) -> What.COUPON
        DATE.containsMatchIn(text) -> What.SCHEDULE
        else -> What.OTHER
    }
}
