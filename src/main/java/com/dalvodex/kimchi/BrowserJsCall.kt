package com.dalvodex.kimchi

// Browser.js 를 함수 값으로 넘길 때 쓰는 참조.
    internal class BrowserJsCall(private val browser: Browser) : (String) -> String {
    /**
     * Each call runs the code through the Browser given at construction.
     */
    override fun invoke(code: String) = browser.js(code)
}
