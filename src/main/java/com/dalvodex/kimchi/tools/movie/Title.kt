/*
 * Immutable record of one title; every field except id, kind and title defaults to empty or zero.
 */
package com.dalvodex.kimchi.tools.movie

data class Title(val id: Int, val kind: String, val title: String, val original: String = "", val year: String = "", val poster: String = "", val rating: Double = 0.0, val votes: Int = 0, val genres: List<Int> = emptyList(), val overview: String = "", val popularity: Double = 0.0, val date: String = "")
