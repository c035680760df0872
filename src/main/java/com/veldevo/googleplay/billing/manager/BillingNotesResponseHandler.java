/*
 * HTTP response handler that pulls a URL-encoded message out of a JSON body and leaves it in the
 * manager's message field. handleResponse delegates to readMessageResponse, so the same string is
 * both returned to the HTTP client caller and stored on the shared BillingManager.
 */
package com.veldevo.googleplay.billing.manager;

import java.io.IOException;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>メッセージ取得用のHttpレスポンスハンドラ</p>
 */
class BillingNotesResponseHandler implements ResponseHandler<String>{

	BillingNotesResponseHandler(BillingManager billingManager){
		super();
		this.billingManager = billingManager;
	}

	public String readMessageResponse(HttpResponse response) throws IOException{
		switch( response.getStatusLine().getStatusCode() ){
			case HttpStatus.SC_OK :
				try{
					JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
					// Without a message key the field is left as it was, so the value returned
					// below is whatever an earlier response stored.
					if( json.has("message") ){
						this.billingManager.message = URLDecoder.decode(json.getString("message"), "UTF-8");
					}
				}catch(JSONException e){
					this.billingManager.message = null;
					e.printStackTrace();
				}
				return this.billingManager.message;

			default:
				return null;
		}
	}

	@Override
	public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException{
		return readMessageResponse(response);
	}

	final BillingManager billingManager;
}
