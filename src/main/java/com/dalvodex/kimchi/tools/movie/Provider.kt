package com.dalvodex.kimchi.tools.movie

// OTT provider 하나의 이름과 종류.
data class Provider(val name: String, val kind: String)
