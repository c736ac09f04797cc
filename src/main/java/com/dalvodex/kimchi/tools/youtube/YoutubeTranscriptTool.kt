/*
 * Lets the agent read a YouTube video's subtitles, falling back to the description and popular
 * comments, for summaries. run passes the url to Browser.transcript and returns its text
 * unchanged.
 */
package com.dalvodex.kimchi.tools.youtube

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** 유튜브 자막(없으면 설명·댓글)을 읽어오기 — 영상 요약용. */
class YoutubeTranscriptTool : AgentTool {
  override val name = "youtube_transcript"
  override fun schema(): JSONObject = ToolKit.fn(
    "youtube_transcript",
    "유튜브 영상의 자막(없으면 설명·인기 댓글)을 읽어 오기 — 영상 요약용",
    JSONObject().put("url", ToolKit.s("영상 주소")),
    listOf("url"),
  )
  override fun label(args: JSONObject): String = "📜 ${ToolText.t(R.string.t_lb_063)}"
  /**
   * A missing url arrives as an empty string and is passed on without any check here.
   */
  override fun run(env: ToolEnv, args: JSONObject): String = Browser.transcript(args.optString("url"))
}
