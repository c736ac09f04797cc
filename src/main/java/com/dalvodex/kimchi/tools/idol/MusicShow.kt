/*
 * Describes a music show by its name, a channel string, the weekday it airs and a list of keys.
 */
package com.dalvodex.kimchi.tools.idol

import java.time.DayOfWeek

data class MusicShow(val name: String, val ch: String, val day: DayOfWeek, val keys: List<String>)
