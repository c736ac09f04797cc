/*
 * Loads thumbnails into ImageViews: into normalizes the URL, shows a placeholder, then serves from
 * the in-memory LRU or hands the download to a six-thread pool. Concurrent requests for one URL
 * share a single download through the waiting map. load fetches with browser headers and a
 * per-site Referer and downsamples toward the target size. Results are posted on the main thread
 * only to views whose tag still holds that URL, and calling init swaps in an HTTP client with a
 * disk cache.
 */
package com.dalvodex.kimchi

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request

/** 썸네일용 이미지 로더. 고정 풀 + LRU + 네트워크 1회 재시도. */
object ImageLoad {
    /**
     * Capacity counts bytes because sizeOf returns byteCount; a 256MB heap gives a 32MB cache.
     */
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    // LIFO — 방금 스크롤로 잡힌 셀이 옛날 큐를 밀어내고 먼저 받는다
    private val queue = object : LinkedBlockingDeque<Runnable>() {
        // The executor queues work through offer, so redirecting it to offerFirst runs the newest
        // request first once all six threads are busy.
        override fun offer(e: Runnable) = offerFirst(e)
    }
    private val pool = ThreadPoolExecutor(6, 6, 30, TimeUnit.SECONDS, queue)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Guarded by synchronized(waiting); it maps each in-flight URL to the views waiting for it.
     */
    private val waiting = HashMap<String, MutableList<ImageView>>()

    /**
     * Volatile so pool threads see the client that init replaces.
     */
    @Volatile private var http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** 디스크 캐시 부착 */
    @Synchronized fun init(dir: File) {
        // A client that already has a cache is kept.
        if (http.cache != null) return
        http = http.newBuilder()
            .cache(Cache(File(dir, "img"), 50L * 1024 * 1024))  // 50MB
            .build()
    }

    // 쇼핑몰 이미지 서버가 요구하는 Referer; 모르는 곳은 URL의 origin
    private fun referer(url: String): String = when {
        url.contains("coupang") -> "https://www.coupang.com/"
        url.contains("pstatic") || url.contains("naver") -> "https://search.shopping.naver.com/"
        url.contains("danawa") || url.contains("danuri") -> "https://www.danawa.com/"
        url.contains("enuri") -> "https://www.enuri.com/"
        url.contains("11st") -> "https://www.11st.co.kr/"
        url.contains("gmarket") || url.contains("gstatic") -> "https://www.gmarket.co.kr/"
        else -> Regex("^(https?://[^/]+)/").find(url)?.groupValues?.get(1)?.plus("/") ?: ""
    }

    @Throws(IOException::class)
    private fun load(url: String, px: Int): Bitmap? {
        val builder = Request.Builder().url(url)
            .header("User-Agent",
                "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/130 Mobile Safari/537.36")
            .header("Accept", "image/webp,image/jpeg,image/png,image/*;q=0.8")
        referer(url).takeIf { it.isNotEmpty() }?.let { builder.header("Referer", it) }
        // A non-2xx response or a missing body returns null without decoding.
        val bytes = http.newCall(builder.build()).execute().use { r ->
            if (r.isSuccessful) r.body?.bytes() else null
        } ?: return null
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only decode fills outWidth/outHeight without allocating pixels.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
        var s = 1
        // For an 800x600 image with px 184, s becomes 2 because 200x150 would fall below 184, so
        // the result is 400x300.
        while (o.outWidth / (s * 2) >= px && o.outHeight / (s * 2) >= px) s *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = s })
    }

    fun into(v: ImageView, raw: String) {
        var url = raw.trim()
        if (url.startsWith("//")) url = "https:$url"
        // The tag records the latest request so a recycled view ignores older results.
        v.tag = url
        v.scaleType = ImageView.ScaleType.CENTER
        v.setImageResource(R.drawable.ic5_image)
        if (!url.startsWith("http")) return
        cache.get(url)?.let { v.scaleType = ImageView.ScaleType.CENTER_CROP; v.setImageBitmap(it); return }
        synchronized(waiting) {
            val w = waiting[url]
            // A download is already pending, so the view just joins its waiters.
            if (w != null) { w.add(v); return }
            waiting[url] = mutableListOf(v)
        }
        // 92dp in pixels, e.g. 184 at density 2.0.
        val px = (92 * v.resources.displayMetrics.density).toInt()
        pool.execute {
            // 1회 재시도 — 0.6초 뒤, 그래도 실패하면 그 다음 바인드에서 재도전
            val bmp = runCatching { load(url, px) }.getOrNull()
                ?: runCatching { Thread.sleep(600); load(url, px) }.getOrNull()
            if (bmp != null) cache.put(url, bmp)
            // The entry is removed even on failure, so the next bind starts a new download.
            val ws = synchronized(waiting) { waiting.remove(url) } ?: return@execute
            if (bmp != null) main.post { ws.forEach { if (it.tag == url) { it.scaleType = ImageView.ScaleType.CENTER_CROP; it.setImageBitmap(bmp) } } }
        }
    }
}
