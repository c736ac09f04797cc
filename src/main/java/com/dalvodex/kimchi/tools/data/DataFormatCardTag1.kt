package com.dalvodex.kimchi.tools.data

internal object DataFormatCardTag1 : () -> String {
    /**
     * Tag meaning "in progress"; it is one of three tags with "종료" and "예정".
     */
    override fun invoke(): String = "진행 중"
}
