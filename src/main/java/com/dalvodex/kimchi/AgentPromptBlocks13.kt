package com.dalvodex.kimchi

internal object AgentPromptBlocks13 : (String, String) -> String{
    override fun invoke(
        ignored: String,
        size: String,
    ): String {
        // Both arguments, size included, are ignored, so this block returns the identical string
        // on every call.
        return "\n[생활·공공] 민원·증명서=gov24(find|shortcuts|benefits|status), 세금=hometax(yearend|receipts|deadlines|remind|file|pay|cert), 학교 급식·일정=school_info, 분리배출=trash_day, 청약·전월세=real_estate. 로그인·본인 인증·납부는 사용자가 한다. 신청·발급은 \"직접 눌러 주세요\"로 끝내지 말고 이어서 해 드릴지 묻고, 하자고 하면 화면을 채운 뒤 마지막 버튼 앞에서 확인받는다. 로그인이 안 돼 있으면 그 말만 하고 멈춘다. 주민번호·소득 금액은 답에 늘어놓지 않는다.\n"
    }
}
