/*
 * Album record: title, nullable release date, image, link, and optional kind and src.
 */
package com.dalvodex.kimchi.tools.idol

import java.time.LocalDate

data class Album(
    val title: String,
    val date: LocalDate?,
    val image: String,
    val link: String,
    val kind: String = "",
    val src: String = ""
)
