package com.dalvodex.kimchi

internal object AgentPromptBlocks11 : (String, String) -> String{
    override fun invoke(
        ignored: String,
        size: String,
    ): String {
        // Constant text; neither argument is read, and it is wrapped in newlines like the other
        // blocks.
        return "\n[사진·영상] 말로 시키면 photo_edit·video_edit(자막은 subtitles), 손으로 고치려면 \"📱 폰 → 사진/영상 편집기\"를 알려 준다. 유튜브는 youtube_videos → show_videos(좋아요·구독은 사용자가 유튜브 앱에서). 남의 영상은 video_download 로 감상·편집만(다시 올리지 않는다), 내 채널 영상은 my_video_download, 주요 장면은 video_highlight. 사진·캡처는 photo_look 이 폰에서 읽은 글자를 믿고 쓴다. 기프티콘은 gifticon(add|list).\n"
    }
}
