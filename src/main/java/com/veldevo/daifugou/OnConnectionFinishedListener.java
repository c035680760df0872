/*
 * Reports a request's result by id: timeout, failure, or success with response bytes.
 */
package com.veldevo.daifugou;

public interface OnConnectionFinishedListener {
	void onTimeOut(int requestId);
	void onFailed(int requestId);
	void onSucceeded(int requestId, byte[] data);
}
