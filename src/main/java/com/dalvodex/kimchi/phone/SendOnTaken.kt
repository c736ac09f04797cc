/*
 * Sends the stored ask through panel.h only when a captured attachment is non-null.
 */
package com.dalvodex.kimchi.phone

internal class SendOnTaken(private val panel: PhonePanel, private val ask: String) : (Att?) -> Unit { override fun invoke(att: Att?) { if (att != null) panel.h.send(ask) } }
