/*
 * Holds one branch of a chain; coordinates default to 0.0.
 */
package com.dalvodex.kimchi.tools.movie

data class Branch(val chain: String, val id: String, val name: String, val lat: Double = 0.0, val lng: Double = 0.0)
