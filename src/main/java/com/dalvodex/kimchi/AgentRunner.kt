/*
 * Wraps an agent run over a fixed history as a no-argument function, reporting steps through
 * StepReporter.
 */
package com.dalvodex.kimchi

class AgentRunner(
    private val agent: Agent,
    private val history: List<Msg>,
    private val activity: MainActivity,
    private val item: WaitingAsk,
    private val request: Msg,
) : () -> Reply {
  override fun invoke(): Reply = agent.run(history, StepReporter(activity, item, request))
}
