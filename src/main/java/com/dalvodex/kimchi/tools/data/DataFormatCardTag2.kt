package com.dalvodex.kimchi.tools.data

internal object DataFormatCardTag2 : () -> String {
    /**
     * Tag meaning "ended"; it is one of three tags with "진행 중" and "예정".
     */
    override fun invoke(): String = "종료"
}
