/*
 * Sends the stored ask through panel.h only when the picked list is non-null and non-empty.
 */
package com.dalvodex.kimchi.phone

internal class SendOnPicked(private val panel: PhonePanel, private val ask: String) : (List<Att>?) -> Unit { override fun invoke(atts: List<Att>?) { if (!atts.isNullOrEmpty()) panel.h.send(ask) } }
