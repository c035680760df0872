/*
 * Callback pair for the end of a billing flow: success hands over a receipt, and failure carries
 * nothing.
 */
package com.veldevo.daifugou;

import com.veldevo.googleplay.billing.data.BillingReceipt;

public interface OnGoogleBillingCompletedListener {
	void onSucceeded(BillingReceipt receipt);
	void onFailed();
}
