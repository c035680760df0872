/*
 * Maps the integer purchase-state codes to enum constants.
 */
package com.veldevo.googleplay.billing.manager;

/**
 * <p>購入トランザクションの状態を表す列挙型</p>
 * <p>購入済み、キャンセル、払い戻し、期限切れ、不明</p>
 */
public enum PurchaseState{

	PURCHASED(0),	//!< 正常に購入完了したアイテム
	CANCELED(1),	//!< 購入をキャンセルされたアイテム
	REFUNDED(2),	//!< 払い戻しの対象となったアイテム
	EXPIRED(3),		//!< 有効期限切れを迎えたアイテム
	UNKNOWN(-1);		//!< 状態不明のアイテム


	PurchaseState(int intcode){
		code = intcode;
	}

	/**
	 * Scans the constants in declaration order for a matching code, and an unmatched value falls
	 * back to UNKNOWN; e.g. fromCode(2) gives REFUNDED and fromCode(7) gives UNKNOWN.
	 */
	public static PurchaseState fromCode(int i){
		PurchaseState states[];
		int j;
		int k;
		states = values();
		j = states.length;
		k = 0;

		while( k < j ) {
			PurchaseState p;
			p = states[k];
			if( p.getCode() != i ){
				k++;
				continue;
			}
			return p;
		}
		return PurchaseState.UNKNOWN;
	}

	public int getCode(){
		return code;
	}

	private final int code;
}
