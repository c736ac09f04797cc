/*
 * Alert value with key, title and text; by default not urgent, rank 5 and with an empty link.
 */
package com.dalvodex.kimchi.tools.idol

data class IdolAlert(
    val key: String,
    val title: String,
    val text: String,
    val urgent: Boolean = false,
    val rank: Int = 5,
    val link: String = ""
)
