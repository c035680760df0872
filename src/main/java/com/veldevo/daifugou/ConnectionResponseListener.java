package com.veldevo.daifugou;

/**
 * Receives the result of a single sendData call; only one of the two methods is called for each
 * request.
 */
public interface ConnectionResponseListener {
	/**
	 * Called when the server has responded successfully
	 * @param jsonData
	 */
	public void onComplete(byte[] jsonData);
	/**
	 * Called when the request has failed
	 * @param responseCode The type of error
	 * @param errorMessage Optional, specific error message
	 */
	public void onFailed(int responseCode, String errorMessage);
}
