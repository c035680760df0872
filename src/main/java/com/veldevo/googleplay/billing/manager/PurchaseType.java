package com.veldevo.googleplay.billing.manager;

/**
 * <p>購入トランザクションの種類を表す列挙型</p>
 * <p>消費型と定期購読型</p>
 */
public enum PurchaseType{

	/**
	 * Distinguishes consumable items from subscription items.
	 */
	Consumable,	//!< 消費型アイテム
	Subscription	//!< 定期購読アイテム

}
