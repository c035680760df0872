package com.veldevo.googleplay.billing.listener;

public interface BillingHelperStartupListener {
	/**
	 * <p>セットアップの処理が終了した時に呼び出される.</p>
	 */
	void onIabHelperSetupFinished();

	/**
	 * <p>サブスクリプションの状態を返す.</p>
	 *
	 * @param status	サブスクリプションの状態
	 * @param updateTime	最終更新時刻
	 */
	void onSubscriptionState(int status, long updateTime);
}
