/*
 * Callbacks through which a purchase flow reports its outcome: success with a receipt, failure,
 * cancellation, or that earlier purchases need restoring.
 */
package com.veldevo.googleplay.billing.listener;

import com.veldevo.googleplay.billing.data.BillingReceipt;

public interface BillingResultListener {
	/**
	 * <p>課金処理が端末内ですべて成功したときに呼ばれる。</p>
	 *
	 * @param receipt
	 */
	public void onCompleted(BillingReceipt receipt);

	/**
	 * <p>課金処理中に失敗したときに呼ばれる。</p>
	 */
	public void onFailed();

	/**
	 * <p>リストアが必要な時に呼ばれる。</p>
	 */
	public void onNeedRestore();

	/**
	 * <p>課金処理を中断したときに呼ばれる。</p>
	 */
	public void onCanceled();
}
