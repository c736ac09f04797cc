/*
 * Holds a person's Korean and English names plus a birth string, which is blank by default.
 */
package com.dalvodex.kimchi.tools.idol

data class Member(val ko: String, val en: String, val birth: String = "")
