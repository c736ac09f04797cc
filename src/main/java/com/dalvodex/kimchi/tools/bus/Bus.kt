package com.dalvodex.kimchi.tools.bus

/** 배차 한 편: 출발·도착 터미널, 날짜(yyyyMMdd)·시각(HH:mm), 등급·회사, 요금(원), 남은 자리/전체, 걸리는 분. */
data class Bus(
    val kind: String,
    val depCode: String, val depName: String,
    val arrCode: String, val arrName: String,
    val date: String, val time: String,
    val grade: String, val company: String,
    val fare: Int, val rest: Int, val seatsTotal: Int, val durationMin: Int,
)
