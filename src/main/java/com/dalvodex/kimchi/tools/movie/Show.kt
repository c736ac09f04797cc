/*
 * One screening held as an immutable value; equality and copy use all eleven fields.
 */
package com.dalvodex.kimchi.tools.movie

data class Show(val chain: String, val theater: String, val movie: String, val start: String, val end: String, val screen: String, val format: String, val rest: Int, val total: Int, val id: String, val rating: String)
