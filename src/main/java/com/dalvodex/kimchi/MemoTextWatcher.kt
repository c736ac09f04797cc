/*
 * Keeps a shared ref in step with an edit field: after each change it stores the trimmed text, or
 * an empty string when the text is null.
 */
package com.dalvodex.kimchi

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

class MemoTextWatcher(private val memo: Ref.ObjectRef<String>) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(e: Editable?) {
        memo.element = e?.toString()?.trim() ?: ""
    }
}
