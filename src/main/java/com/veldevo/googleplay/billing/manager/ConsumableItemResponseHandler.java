/*
 * HTTP response handler that decides whether the server accepted a consumable purchase and tells
 * the BillingManager. The raw body is stored in the manager's consumableItemMessage field and its
 * JSON ret code is read. The manager then gets either sendTransactionCompleted or
 * sendTransactionFailed, and the body is returned only on success, otherwise null.
 */
package com.veldevo.googleplay.billing.manager;

import com.veldevo.googleplay.util.Logger;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>消費型課金アイテムの購入成功判定のためのHttpレスポンスハンドラ</p>
 */
class ConsumableItemResponseHandler implements ResponseHandler<String>{

	ConsumableItemResponseHandler(BillingManager billingManager){
		super();
		this.billingManager = billingManager;
	}

	public String readConsumableResponse(HttpResponse response) throws IOException{
		String s = null;
		if( this.billingManager.isDebug ){
			Logger.info("BillingManager", "[BillingAndroid] requestAddItem statusCode = " + response.getStatusLine().getStatusCode());
		}
		switch( response.getStatusLine().getStatusCode() ){
			case HttpStatus.SC_OK :
				this.billingManager.consumableItemMessage = EntityUtils.toString(response.getEntity(), "UTF-8");
				if( this.billingManager.isDebug ){
					Logger.info("BillingManager", "[BillingAndroid] requestAddItem mConsumableItemMessage = " + this.billingManager.consumableItemMessage);
				}
				// Starts at -1 so a body lacking ret, or one that fails to parse, falls through to
				// the failure report below; e.g. {"ret":2} completes and returns the body, while
				// {"ret":0} fails and returns null.
				int retcode = -1;
				try{
					JSONObject json = new JSONObject(this.billingManager.consumableItemMessage);
					if( json.has("ret") ){
						retcode = json.getInt("ret");
						if( this.billingManager.isDebug ){
							Logger.info("BillingManager", "[BillingAndroid] requestAddItem ret = " + retcode);
						}
						if( retcode == 1 || retcode == 2 ){
							this.billingManager.sendTransactionCompleted();
							s = this.billingManager.consumableItemMessage;
						}
					}
				}catch(JSONException jsonexception){
					if( this.billingManager.isDebug ){
						Logger.error("BillingManager", "[BillingAndroid] JsonException e = " + jsonexception);
					}
					this.billingManager.consumableItemMessage = null;
					jsonexception.printStackTrace();
				}
				// Runs after the try so that a parse error and a ret other than 1 or 2 both end in
				// a single failure report, while a success never reaches it.
				if( retcode != 1 && retcode != 2 ){
					this.billingManager.sendTransactionFailed();
				}
				return s;

			default:
				if( this.billingManager.isDebug ){
					Logger.info("BillingManager", "[BillingAndroid] getStatusCode NOT SC_OK");
				}
				this.billingManager.sendTransactionFailed();
				return s;
		}
	}

	@Override
	public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException{
		return readConsumableResponse(response);
	}


	final BillingManager billingManager;
}
