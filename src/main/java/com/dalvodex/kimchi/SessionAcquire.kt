/*
 * Wraps the session's acquire call as a no-argument callable.
 */
package com.dalvodex.kimchi

class SessionAcquire(private val session: CommandSession) : () -> Unit {
  override fun invoke() = session.acquire()
}
