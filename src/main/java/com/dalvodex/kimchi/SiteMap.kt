package com.dalvodex.kimchi

import com.dalvodex.kimchi.services.ServiceRegistry

// 사이트 안내 — ServiceRegistry 의 텍스트를 그대로 노출.
object SiteMap { val TEXT get() = ServiceRegistry.text() }
