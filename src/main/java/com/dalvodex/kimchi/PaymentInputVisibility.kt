/*
 * Forwards a boolean to the activity's paymentInputVisible as a callable.
 */
package com.dalvodex.kimchi

class PaymentInputVisibility(private val activity: MainActivity) : (Boolean) -> Unit {
  override fun invoke(visible: Boolean) = activity.paymentInputVisible(visible)
}
