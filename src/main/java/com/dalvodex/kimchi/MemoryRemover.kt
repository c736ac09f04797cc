/*
 * Deletes every stored memory equal to this text, saves the rest in their order, then redraws.
 */
package com.dalvodex.kimchi

internal class MemoryRemover(
  private val activity: MainActivity,
  private val redraw: () -> Unit,
  private val memory: String,
) : () -> Unit {
  override fun invoke() {
    activity.store.saveMemories(activity.store.memories().filter { it != memory })
    redraw()
  }
}
