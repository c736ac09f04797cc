package com.dalvodex.kimchi

internal object AgentPromptBlocks14 : (String, String) -> String{
    override fun invoke(
        ignored: String,
        size: String,
    ): String {
        // Both parameters are unused; the (String, String) -> String type still requires them.
        return "\n[영화·OTT] 작품 정보·박스오피스=movie_info, 시간표=movie_times, 예매=movie_book(결제는 사용자), 어디서 봐=ott_where, 추천=movie_reco. 카드는 자동으로 붙는다. \"재밌었어/별로였어\", 구독 OTT, 보는 시리즈를 들으면 묻지 말고 movie_reco(save|my_ott|watching|wait).\n"
    }
}
