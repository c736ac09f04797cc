/*
 * Creates and edits pictures through OpenAI image endpoints or Gemini generateContent, saves each
 * result to the gallery, and turns a video's sound into timed subtitles with Whisper. Public entry
 * points build a request, authenticate with bearer or the Gemini key, and decode base64 image
 * bytes. If the OpenAI image endpoints fail, they retry through the streamed /responses path. save
 * then turns the bytes into a gallery Uri. Errors are caught and reported as an Img with a null
 * uri and a message. All calls share one OkHttpClient, so its timeouts apply everywhere.
 */
package com.dalvodex.kimchi.phone

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.dalvodex.kimchi.AiProviders
import com.dalvodex.kimchi.OAuthManager
import com.dalvodex.kimchi.Prefs
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

/**
 * AI 미디어 — 제미나이·GPT Image 로 그림을 만들고 고친다.
 * 음성 자막 뽑기는 Whisper(OpenAI).
 * 결과 그림은 갤러리에 저장.
 */
object AiMedia {

  // GPT Image 모델.
  private const val IMAGE_MODEL = "gpt-image-1"

  /**
   * Result of every image operation: uri is null on failure, and message is the user-facing status
   * text in both cases.
   */
  data class Img(val uri: Uri?, val message: String)

  /**
   * The read timeout applies between reads, so slow image generation and long streamed replies can
   * wait up to 300 seconds for the next bytes.
   */
  private val http = OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(300, TimeUnit.SECONDS)
    .writeTimeout(120, TimeUnit.SECONDS)
    .build()

  /**
   * A saved API key takes precedence over OAuth login. A logged-in user whose token can't be
   * refreshed gets an IllegalStateException from error(), which the public callers catch and turn
   * into a message.
   */
  private fun bearer(ctx: Context): String = when {
    Prefs.getGptKey(ctx).isNotEmpty() -> Prefs.getGptKey(ctx)
    Prefs.getOauthLoggedIn(ctx) -> OAuthManager.validAccessToken(ctx)
      ?: error("로그인이 만료됐어요. 설정에서 다시 로그인")
    else -> error("설정에서 ChatGPT 로그인을 해 주세요")
  }

  /** 화면비별 사이즈: 1:1 / 가로 / 세로. */
  private fun sizeOf(size: String) = when (size) {
    "16:9", "가로", "landscape" -> "1536x1024"
    "9:16", "세로", "portrait", "4:5" -> "1024x1536"
    else -> "1024x1024"
  }

  private fun geminiKey(ctx: Context) = AiProviders.key(ctx, "gemini")

  /** GPT 엔진 가능 여부(키 또는 로그인). */
  private fun hasGpt(ctx: Context) = Prefs.getGptKey(ctx).isNotEmpty() || Prefs.getOauthLoggedIn(ctx)

  /**
   * 제미나이 이미지 모델 — /models 목록에서 고른다.
   *  1) 이름이 gemini-*image* 인 모델만 후보(tts 제외)
   *  2) 버전(X.Y)이 가장 높은 것 — 같으면 먼저 나온 쪽
   *  3) 후보가 없거나 /models 호출이 실패하면 기본값
   */
  private fun geminiImageModel(ctx: Context, key: String): String {
    // Any failure here, such as a network error, non-JSON text or a missing "models" array, is
    // swallowed and falls through to the default. A non-2xx reply is not checked, so an error body
    // simply yields no candidates.
    runCatching {
      val s = http.newCall(
        Request.Builder()
          .url("${AiProviders.base(ctx, "gemini")}/models?pageSize=200&key=$key").build()
      ).execute().use { it.body?.string().orEmpty() }
      val models = JSONObject(s).optJSONArray("models") ?: JSONArray()
      val cands = (0 until models.length())
        .map { models.getJSONObject(it).optString("name").removePrefix("models/") }
        .filter { it.startsWith("gemini-") && it.contains("image") && !it.contains("tts") }
      // Reads the X.Y number after "gemini-": "gemini-2.5-flash-image" gives 2.5,
      // "gemini-3-pro-image" gives 3.0, and no match gives 0.0. maxByOrNull keeps the first of
      // equal maxima, and return exits geminiImageModel itself because runCatching is inline.
      fun ver(m: String) = Regex("gemini-(\\d+(?:\\.\\d+)?)").find(m)
        ?.groupValues?.get(1)?.toDoubleOrNull() ?: 0.0
      // 가장 높은 버전, 같으면 목록에서 먼저 나온 쪽.
      cands.maxByOrNull(::ver)?.let { return it }
    }
    return "gemini-2.5-flash-image" // 후보가 없거나 /models 조회가 실패했을 때의 기본값
  }

  /** 제미나이 이미지 — 이미지 없으면 새로 그림, 있으면 고침. 받은 그림 바이트 반환. */
  private fun viaGemini(ctx: Context, prompt: String, src: ByteArray?): ByteArray {
    val key = geminiKey(ctx)
    // Thrown here and caught by generate or editGemini, which turn it into a failure message.
    if (key.isEmpty()) error("제미나이 키가 없어요")
    val parts = JSONArray().put(JSONObject().put("text", prompt))
    // With a source image the same request becomes an edit. The bytes are labelled PNG, which
    // matches what editGemini produces.
    if (src != null) parts.put(JSONObject().put("inline_data", JSONObject()
      .put("mime_type", "image/png").put("data", Base64.encodeToString(src, Base64.NO_WRAP))))
    val body = JSONObject()
      .put("contents", JSONArray().put(JSONObject().put("parts", parts)))
      .put("generationConfig", JSONObject()
        .put("responseModalities", JSONArray().put("TEXT").put("IMAGE")))
    // The model lookup runs on every call, so each Gemini image costs a /models request plus the
    // generateContent request.
    val url = "${AiProviders.base(ctx, "gemini")}/models/${geminiImageModel(ctx, key)}:generateContent?key=$key"
    val req = Request.Builder().url(url).post(body.toString().toRequestBody("application/json".toMediaType())).build()
    val s = http.newCall(req).execute().use { r ->
      val x = r.body?.string().orEmpty()
      if (!r.isSuccessful) error("제미나이 ${r.code} ${x.take(160)}")
      x
    }
    val cands = JSONObject(s).optJSONArray("candidates") ?: error("제미나이가 그림을 돌려주지 않았어요")
    for (i in 0 until cands.length()) {
      val p = cands.getJSONObject(i).optJSONObject("content")?.optJSONArray("parts") ?: continue
      for (j in 0 until p.length()) {
        val part = p.getJSONObject(j)
        // Both camelCase and snake_case keys are accepted. The first part carrying inline data
        // wins, and text parts are skipped.
        val inline = part.optJSONObject("inlineData") ?: part.optJSONObject("inline_data") ?: continue
        return Base64.decode(inline.optString("data"), Base64.DEFAULT)
      }
    }
    error("제미나이가 그림을 돌려주지 않았어요")
  }

  /** 엔진 선택해 새 그림 생성. engine = gpt | gemini | auto(기본: GPT, 안되면 제미나이). */
  fun generate(
    ctx: Context,
    prompt: String,
    size: String = "square",
    quality: String = "medium",
    engine: String = "auto",
  ): Img = when {
    // Gemini is chosen when asked for explicitly, or in auto mode when there is no GPT key or
    // login but a Gemini key exists. For example, auto with only a Gemini key goes straight here.
    engine == "gemini" || (engine == "auto" && !hasGpt(ctx) && geminiKey(ctx).isNotEmpty()) ->
      runCatching { save(ctx, viaGemini(ctx, prompt, null), "그림 만들기(제미나이)") }
        .getOrElse { Img(null, "그림 만들기 실패: ${it.message}") }
    else -> {
      var img = generateGpt(ctx, prompt, size, quality)
      // In auto mode a failed GPT attempt is retried with Gemini. If Gemini also fails, img keeps
      // the GPT failure message.
      if (img.uri == null && engine == "auto" && geminiKey(ctx).isNotEmpty()) {
        runCatching { save(ctx, viaGemini(ctx, prompt, null), "그림 만들기(제미나이)") }.getOrNull()?.let { img = it }
      }
      img
    }
  }

  /** 제미나이로 기존 그림 고치기. */
  fun editGemini(ctx: Context, src: Bitmap, prompt: String): Img =
    runCatching {
      // The bitmap is sent at full size, unlike edit, which scales it down to 1536 first.
      val png = ByteArrayOutputStream().also { src.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
      save(ctx, viaGemini(ctx, prompt, png), "그림 고치기(제미나이)")
    }.getOrElse { Img(null, "그림 고치기 실패: ${it.message}") }

  fun canGemini(ctx: Context) = geminiKey(ctx).isNotEmpty()

  fun canGpt(ctx: Context) = hasGpt(ctx)

  // size: square | landscape | portrait / quality: low | medium | high
  private fun generateGpt(ctx: Context, prompt: String, size: String = "square", quality: String = "medium"): Img = try {
    // Size is mapped to pixel dimensions, while quality is passed through unchanged.
    val body = JSONObject()
      .put("model", IMAGE_MODEL)
      .put("prompt", prompt)
      .put("size", sizeOf(size))
      .put("quality", quality)
      .put("n", 1)
    val req = Request.Builder()
      .url("${AiProviders.base(ctx, "openai")}/images/generations")
      .addHeader("Authorization", "Bearer ${bearer(ctx)}")
      .post(body.toString().toRequestBody("application/json".toMediaType()))
      .build()
    // /v1/images/generations 가 실패하면 image_generation 도구를 쓰는 /v1/responses 경로로 폴백.
    val png = try { call(req) } catch (e: Throwable) {
      Log.w("KimchiImg", "images api: ${e.message}")
      // If /responses yields no image, the original images-API error is rethrown. If it throws its
      // own error, that error reaches the outer catch instead.
      viaResponses(ctx, prompt, null, size) ?: throw e
    }
    save(ctx, png, "그림 만들기")
  } catch (e: Throwable) {
    // friendly swaps permission errors for login guidance when no API key is set.
    Img(null, "그림 만들기 실패: ${friendly(ctx, e)}")
  }

  /**
   * 설정의 GPT 모델 + image_generation 도구로 그리는 /v1/responses 경로.
   * src 가 있으면 입력 이미지(편집). 스트리밍 응답에서 image_generation_call 의 result(base64) 를 뽑아 디코딩.
   */
  private fun viaResponses(ctx: Context, prompt: String, src: ByteArray?, size: String): ByteArray? {
    val content = JSONArray().put(JSONObject().put("type", "input_text").put("text", prompt))
    if (src != null) content.put(JSONObject().put("type", "input_image").put("image_url",
      "data:image/png;base64," + Base64.encodeToString(src, Base64.NO_WRAP)))
    val tool = JSONObject().put("type", "image_generation")
      .put("size", if (size == "auto") "auto" else sizeOf(size))
    // stream=true makes the reply a server-sent event stream, which the loop below reads line by
    // line instead of buffering one JSON body.
    val body = JSONObject().put("model", Prefs.getGptModel(ctx)).put("store", false).put("stream", true)
      .put("input", JSONArray().put(JSONObject().put("role", "user").put("content", content)))
      .put("tools", JSONArray().put(tool))
      .put("tool_choice", JSONObject().put("type", "image_generation")) // 그림 도구 강제
    val req = Request.Builder()
      .url("${AiProviders.base(ctx, "openai")}/responses")
      .addHeader("Authorization", "Bearer ${bearer(ctx)}")
      .post(body.toString().toRequestBody("application/json".toMediaType()))
      .build()
    return http.newCall(req).execute().use { resp ->
      if (!resp.isSuccessful) {
        val x = resp.body?.string().orEmpty()
        Log.w("KimchiImg", "responses ${resp.code}: ${x.take(300)}")
        // The message is the HTTP code plus the JSON error.message. If the body isn't that JSON,
        // the first 160 characters of raw text are used.
        error("${resp.code} ${runCatching { JSONObject(x).optJSONObject("error")?.optString("message") }.getOrNull() ?: x.take(160)}")
      }
      // A missing body counts as "no image" and returns null rather than throwing.
      val src2 = resp.body?.source() ?: return@use null
      while (!src2.exhausted()) {
        val l = src2.readUtf8Line() ?: break
        // Only "data:" lines carry events. Other lines, and data that isn't valid JSON, are
        // skipped.
        if (!l.startsWith("data:")) continue
        val ev = runCatching { JSONObject(l.removePrefix("data:").trim()) }.getOrNull() ?: continue
        // The first finished image_generation_call with a non-empty result ends the stream. A
        // failure event throws, and "response.completed" without an image returns null.
        when (ev.optString("type")) {
          "response.output_item.done" -> {
            val item = ev.optJSONObject("item") ?: continue
            if (item.optString("type") == "image_generation_call" && item.optString("result").isNotEmpty())
              return@use Base64.decode(item.optString("result"), Base64.DEFAULT)
          }
          "response.failed", "error" ->
            error(ev.optJSONObject("response")?.optJSONObject("error")?.optString("message")
              ?: ev.optString("message", "이미지 오류"))
          "response.completed" -> return@use null
        }
      }
      // The stream ended without an image or a completion event.
      null
    }
  }

  /** 입력 그림을 새 지시대로 고친다(편집). size: square|landscape|portrait|auto. */
  fun edit(ctx: Context, src: Bitmap, prompt: String, size: String = "auto"): Img =
    runCatching {
      val bos = ByteArrayOutputStream()
      // The longest side is capped at 1536 before upload, and the same scaled PNG is reused for
      // the /responses fallback.
      scaleDown(src, 1536).compress(Bitmap.CompressFormat.PNG, 100, bos)
      val png = bos.toByteArray()
      val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("model", IMAGE_MODEL)
        .addFormDataPart("prompt", prompt)
        .addFormDataPart("image[]", "image.png", png.toRequestBody("image/png".toMediaType()))
      if (size != "auto") mb.addFormDataPart("size", sizeOf(size)) // auto 면 size 를 보내지 않음
      val req = Request.Builder()
        .url("${AiProviders.base(ctx, "openai")}/images/edits")
        .addHeader("Authorization", "Bearer ${bearer(ctx)}")
        .post(mb.build())
        .build()
      // /v1/images/edits 가 실패하면 입력 이미지를 넣은 /v1/responses 로 폴백.
      val png2 = try { call(req) } catch (e: Throwable) {
        Log.w("KimchiImg", "edits api: ${e.message}")
        // A null from the fallback rethrows the original edits error, so the user sees why the
        // main path failed.
        viaResponses(ctx, prompt, png, size) ?: throw e
      }
      save(ctx, png2, "AI로 고치기")
    }.getOrElse { Img(null, "AI로 고치기 실패: ${friendly(ctx, it)}") }

  /** API 키 없이 로그인만 했을 때 권한 오류면 안내 메시지. 그 밖에는 원문 그대로. */
  private fun friendly(ctx: Context, e: Throwable): String {
    val m = e.message ?: ""
    // Example: with no API key, a message like "401 Unauthorized" becomes the login guidance. With
    // a key set, the raw message is always shown.
    return if (Prefs.getGptKey(ctx).isEmpty() &&
      (m.contains("not authorized") || m.contains("not supported") || m.contains("401")))
      "ChatGPT 로그인으로는 OpenAI 가 그림·음성 기능을 막아 뒀서, 설정에 OpenAI API 키를 넣어야 쓸 수 있어요"
    else m
  }

  private fun call(req: Request): ByteArray =
    http.newCall(req).execute().use { r ->
      val s = r.body?.string().orEmpty()
      // When the error object exists but has no message, optString yields an empty string, so only
      // the code is shown.
      if (!r.isSuccessful) error("${r.code} ${runCatching { JSONObject(s).optJSONObject("error")?.optString("message") }.getOrNull() ?: s.take(160)}")
      // Only the first element of "data" is read, which matches the n=1 request.
      val b64 = JSONObject(s).optJSONArray("data")?.optJSONObject(0)?.optString("b64_json").orEmpty()
      if (b64.isEmpty()) error("그림을 받지 못했어요")
      Base64.decode(b64, Base64.DEFAULT)
    }

  private fun save(ctx: Context, bytes: ByteArray, what: String): Img {
    // Decoding to a Bitmap checks that the bytes are a readable image before anything is written.
    // MediaIo then stores it as a JPEG named with the current time in milliseconds.
    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
      ?: return Img(null, "$what: 그림을 읽지 못했어요")
    val uri = MediaIo.saveImage(ctx, bmp, "kimchi_ai_${System.currentTimeMillis()}.jpg")
      ?: return Img(null, "$what: 갤러리에 저장하지 못했어요")
    return Img(uri, "$what 완료 → 갤러리 Pictures/Kimchi")
  }

  private fun scaleDown(b: Bitmap, max: Int): Bitmap {
    // Keeps the aspect ratio. For example, 3000x2000 with max 1536 gives s = 0.512 and a size of
    // 1536x1024, while an image already within max is returned as the same object.
    val m = maxOf(b.width, b.height); if (m <= max) return b
    val s = max / m.toFloat()
    return Bitmap.createScaledBitmap(b, (b.width * s).toInt(), (b.height * s).toInt(), true)
  }

  // ── 음성 자막 (Whisper) — 구간 타임스탬프 자막으로 ──
  /** 영상 소리를 Whisper로 자막(초 단위 자막 목록). 실패면 (빈목록, 사유). */
  fun transcribe(ctx: Context, video: Uri, startMs: Long = 0L, endMs: Long = 0L, lang: String = "ko"): Pair<List<VideoEdit.Sub>, String> {
    // extractAudio returns a file to upload, or null when the video yields no sound.
    val audio = VideoEdit.extractAudio(ctx, video, startMs, endMs)
      ?: return emptyList<VideoEdit.Sub>() to "영상에서 소리를 뽑지 못했어요(소리 없는 영상?)"
    // The finally block deletes the extracted audio on every path after extraction, including the
    // early size-limit return.
    return try {
      // The 24 MB check runs before any upload.
      if (audio.length() > 24 * 1024 * 1024) return emptyList<VideoEdit.Sub>() to "영상이 너무 길어요(소리 24MB 넘음). 잘라서 다시"
      val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("model", "whisper-1")
        .addFormDataPart("language", lang) // 인식 언어 지정
        .addFormDataPart("response_format", "verbose_json") // segment 타임스탬프를 받기 위해
        .addFormDataPart("timestamp_granularities[]", "segment")
        .addFormDataPart("file", "audio.m4a", audio.asRequestBody("audio/mp4".toMediaType()))
        .build()
      val req = Request.Builder()
        .url("${AiProviders.base(ctx, "openai")}/audio/transcriptions")
        .addHeader("Authorization", "Bearer ${bearer(ctx)}")
        .post(mb).build()
      http.newCall(req).execute().use { r ->
        val s = r.body?.string().orEmpty()
        if (!r.isSuccessful) {
          // Only a 401 without an API key gets the login explanation. Other failures show the code
          // and the start of the body.
          val msg = if (Prefs.getGptKey(ctx).isEmpty() && r.code == 401)
            "ChatGPT 로그인으로는 OpenAI 가 음성 받아쓰기를 막아 뒀서 설정에 OpenAI API 키가 필요해요. 자막 글을 직접 주면 그대로 넣을 수 있어요"
          else "${r.code} ${s.take(160)}"
          return@use emptyList<VideoEdit.Sub>() to "자막 뽑기 실패: $msg"
        }
        // A reply without "segments" produces an empty list. Blank segment texts are dropped, and
        // start/end stay as seconds in double form.
        val segs = JSONObject(s).optJSONArray("segments") ?: JSONArray()
        val out = ArrayList<VideoEdit.Sub>()
        for (i in 0 until segs.length()) {
          val seg = segs.getJSONObject(i)
          val t = seg.optString("text").trim(); if (t.isNotEmpty())
            out.add(VideoEdit.Sub(seg.optDouble("start"), seg.optDouble("end"), t))
        }
        out to "자막 ${out.size}줄 뽑음"
      }
    } catch (e: Throwable) { emptyList<VideoEdit.Sub>() to "자막 뽑기 실패: ${e.message}" }
    finally { audio.delete() }
  }

  /** 자막 목록 → subs JSON 배열(구간 시각 포함). */
  fun subsJson(subs: List<VideoEdit.Sub>): JSONArray = JSONArray().apply {
    // Writes start, end and text for each subtitle in list order, keeping times in seconds.
    for (s in subs) put(JSONObject().put("start", s.start).put("end", s.end).put("text", s.text))
  }
}
