/*
 * Immutable bundle of two genre sets, a runtime cap, kind, optional service and Korean flag.
 */
package com.dalvodex.kimchi.tools.movie

data class Want(
    val genres: Set<Int>, val without: Set<Int>,
    val maxRuntime: Int, val kind: String,
    val service: String?, val korean: Boolean)
