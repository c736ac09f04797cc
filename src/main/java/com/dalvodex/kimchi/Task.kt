package com.dalvodex.kimchi

/** 할 일 (텍스트 + 마감) */
data class Task(val id: Long, val text: String, val done: Boolean, val due: String = "")
