/*
 * Lets the agent pull a video list from the YouTube page open in the browser. The schema takes no
 * parameters. Its description tells the model to show the results as cards instead of pressing
 * play in the hidden browser.
 */
package com.dalvodex.kimchi.tools.youtube

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

class YoutubeVideosTool : AgentTool {
  override val name = "youtube_videos"
  override fun schema(): JSONObject = ToolKit.fn(
    "youtube_videos",
    "지금 브라우저의 유튜브 목록(검색·채널·인기)에서 영상 목록(제목·채널·조회수·길이·사진·주소) 뽑기. 뮤비·영상을 '틀어줘·재생해줘·play'라고 해도 화면을 눌러 재생하지 않는다(숨은 브라우저에서 틀면 사용자에게 보이지 않는다): 유튜브 검색을 열고 이 도구로 목록을 뽑아 show_videos 카드로 보여 주면 사용자가 카드의 재생 단추로 본다",
    JSONObject(), listOf(),
  )
  override fun label(args: JSONObject): String = "🎬 ${ToolText.t(R.string.t_lb_068)}"
  /**
   * args is ignored. The result is whatever Browser.videos reads from the page currently loaded.
   */
  override fun run(env: ToolEnv, args: JSONObject): String = Browser.videos()
}
