package com.obmetra.recreation;

/**
 * Told by the purchase page of a payment (PayPal, bitcoin or Stripe thank-you page). True when
 * the payment registered the app.
 */
public interface RecreationListener
{
	public boolean notifyPayment(String strItemNumber, String strTransactionId);
}
