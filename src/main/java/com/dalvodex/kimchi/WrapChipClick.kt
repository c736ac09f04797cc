package com.dalvodex.kimchi

import android.view.View

/** 빠른답장 칩 클릭 — 누르면 칩의 이름을 onPick에 넘김. */
internal class WrapChipClick(private val onPick: (String) -> Unit, private val name: String) : (View) -> Unit {
    /**
     * The name is fixed per instance, so each chip reports its own label.
     */
    override fun invoke(it: View) = onPick(name)
}
