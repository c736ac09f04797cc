package com.dalvodex.kimchi

// 주소가 이 id 의 사진에 맞는지 Browser 쪽 판정으로 본다.
    internal class ElevenStreetPhotoMatcher(private val id: String) : (String) -> Boolean {
    /**
     * The id is fixed at construction, and every src is checked against it.
     */
    override fun invoke(src: String) = Browser.elevenStreetPhotoMatches(id, src)
}
