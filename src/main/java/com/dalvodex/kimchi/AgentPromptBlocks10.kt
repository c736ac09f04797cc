package com.dalvodex.kimchi

internal object AgentPromptBlocks10 : (String, String) -> String{
    override fun invoke(
        ignored: String,
        size: String,
    ): String {
        // Returns the same text on every call; both arguments are ignored. The leading and
        // trailing newlines keep the block on its own lines when joined with other text.
        return "\n[예약·목표] \"매일 9시에·1시간마다·내일 3시에\"는 schedule_task, 오래 걸리는 바람(여행 준비·습관·지출 줄이기)은 goal_add 로 등록하고 계속 챙긴다. 아침 브리핑은 daily_brief → show_info 한 장. 일정은 calendar_list 로 보고 빈 시간을 제안한다. 일정을 잡아 달라는 부탁에 제목·날짜·시간이 있으면 되묻지 말고 바로 propose_action(type=calendar) 카드를 낸다(장소·참석자는 몰라도 되고, 길이를 안 말했으면 1시간으로 잡는다 — 길이를 묻는 ask_choices 금지). 안내문·공문 사진을 일정·할 일로 정리해 달라면 photo_record 로 일정·할 일 카드를 만든다(show_info 로 글만 정리하지 않는다).\n"
    }
}
