package com.dalvodex.kimchi

import android.content.Context

/**
 * SMS 파이프 점검용 테스트 훅. 현재 run 은 아무 동작도 하지 않는다.
 */
object SmsTestHook {

    /**
     * Accepts a context and spec but ignores both and returns at once.
     */
    fun run(ctx: Context, spec: String) {
    }
}
