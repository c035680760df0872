package standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Play store's in-app billing service (not the real store), which BillingManager
 * talks to. It answers unpaid: nothing is owned, subscriptions are supported, and its purchase
 * screen takes no payment. Only a test's own call (setOwned) gives it an owned purchase.
 */
public final class PlayStore {

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String ACTION_BUY = "standin.PlayStore.BUY";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	// 所持している購入: {itemType, purchaseData}
	private static final List<String[]> owned = new ArrayList<String[]>();
	private static int orderCount = 0;

	private PlayStore(){}

	// 課金の種類("inapp" / "subs")に対応しているか
	public static synchronized int isBillingSupported(String itemType){
		// itemType is ignored here, so every type is reported as supported; the real Play billing
		// service can instead answer that billing is unavailable for a type.
		return BILLING_RESPONSE_RESULT_OK;
	}

	// 所持している購入データの一覧
	public static synchronized List<String> getPurchases(String itemType){
		List<String> list = new ArrayList<String>();
		for( String[] p : owned ){
			if( p[0].equals(itemType) ){
				list.add(p[1]);
			}
		}
		return list;
	}

	// 購入画面のIntent。所持している商品には購入画面を出さない
	public static synchronized Bundle getBuyIntent(String packageName, String sku, String itemType){
		Bundle bundle = new Bundle();
		for( String[] p : owned ){
			if( p[0].equals(itemType) && sku.equals(productId(p[1])) ){
				bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
				return bundle;
			}
		}
		Intent intent = new Intent(ACTION_BUY);
		intent.putExtra("packageName", packageName);
		intent.putExtra("sku", sku);
		intent.putExtra("itemType", itemType);
		bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		bundle.putParcelable(BUY_INTENT, intent);
		return bundle;
	}

	/**
	 * The purchase screen opened by a buy intent: it takes no payment, so it fills data as a
	 * screen left unpaid and returns that activity result code.
	 */
	public static int answer(Intent data){
		data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
		return Activity.RESULT_CANCELED;
	}

	/**
	 * Test only: gives the user an owned purchase of sku and returns its purchase data.
	 */
	public static synchronized String setOwned(String sku, String itemType){
		JSONObject json = new JSONObject();
		try{
			json.put("orderId", "GPA.0000-" + (++orderCount));
			json.put("productId", sku);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("purchaseState", 0);
			json.put("purchaseToken", UUID.randomUUID().toString());
		}catch(JSONException e){
			throw new IllegalStateException(e);
		}
		owned.add(new String[]{ itemType, json.toString() });
		return json.toString();
	}

	// Test only: the user owns nothing again.
	public static synchronized void reset(){
		owned.clear();
	}

	private static String productId(String purchaseData){
		try{
			return new JSONObject(purchaseData).getString("productId");
		}catch(JSONException e){
			return null;
		}
	}
}
