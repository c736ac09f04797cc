package com.dalvodex.kimchi

import android.widget.EditText

/** 전송 버튼·엔터가 하는 일. 빈 칸은 보내지 않는다. */
class CommandRoomSend(private val input: EditText, private val activity: ChongmuActivity) : () -> Unit {
    override fun invoke() {
        // Input that is empty after trimming returns before ask, so blanks are never sent.
        activity.ask(input.text.toString().trim().ifEmpty { null } ?: return)
    }
}
