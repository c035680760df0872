/*
 * Parses one purchase record from the store's JSON into final fields and writes it back out as
 * JSON with the purchase type added by name. Only productId is required; every other field falls
 * back to a default when it is absent.
 */
package com.veldevo.googleplay.billing.data;

import com.veldevo.googleplay.billing.manager.PurchaseState;
import com.veldevo.googleplay.billing.manager.PurchaseType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>ストアが返した購入1件分のレシート</p>
 * <p>商品ID、注文ID、購入時刻、購入状態、購入の種類、購入トークンを保持する。</p>
 */
public class BillingReceipt {

	private final String productId;		//!< 商品ID
	private final String orderId;		//!< 注文ID
	private final long purchaseTime;	//!< 購入時刻(ms)
	private final PurchaseState purchaseState;	//!< 購入状態
	private final PurchaseType purchaseType;	//!< 購入の種類
	private final String purchaseToken;	//!< 購入トークン

	/**
	 * <p>ストアの購入データ(JSON)からレシートを作る。</p>
	 *
	 * @param type	購入の種類
	 * @param purchaseData	ストアの購入データ
	 */
	public BillingReceipt(PurchaseType type, String purchaseData) throws JSONException {
		JSONObject json = new JSONObject(purchaseData);
		// getString throws JSONException when productId is missing, so a record without it fails
		// to build instead of being stored with an empty ID.
		productId = json.getString("productId");
		orderId = json.optString("orderId");
		// A missing purchaseTime becomes 0, and a missing orderId or purchaseToken becomes an
		// empty string.
		purchaseTime = json.optLong("purchaseTime");
		// When purchaseState is absent, UNKNOWN's code is passed to fromCode in its place.
		purchaseState = PurchaseState.fromCode(json.optInt("purchaseState", PurchaseState.UNKNOWN.getCode()));
		purchaseType = type;
		purchaseToken = json.optString("purchaseToken");
	}

	//商品ID
	public String getProductId(){
		return productId;
	}

	//購入時刻(ms)
	public long getPurchaseTime(){
		return purchaseTime;
	}

	//購入状態
	public PurchaseState getPurchaseState(){
		return purchaseState;
	}

	/**
	 * <p>サーバーへ送る、receipt.datに保存するレシート文字列</p>
	 */
	public String toJsonString(){
		JSONObject json = new JSONObject();
		try{
			json.put("orderId", orderId);
			json.put("productId", productId);
			json.put("purchaseTime", purchaseTime);
			json.put("purchaseState", purchaseState.getCode());
			// The type is written by enum name, for example Subscription, while purchaseState is
			// written as its numeric code.
			json.put("purchaseType", purchaseType.name());
			json.put("purchaseToken", purchaseToken);
		}catch(JSONException e){
			// 値はすべて文字列か数値なので発生しない
		}
		return json.toString();
	}
}
