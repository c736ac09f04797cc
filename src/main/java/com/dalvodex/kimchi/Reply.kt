package com.dalvodex.kimchi

import org.json.JSONArray

// say = 답 문장, actions = 동작 목록, steps = 답을 만들며 거친 단계 목록.
data class Reply(val say: String, val actions: JSONArray, val steps: List<String>, var replay: String = "")
