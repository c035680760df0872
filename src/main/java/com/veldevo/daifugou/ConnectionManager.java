/*
 * Sends JSON data by HTTP POST and reports each outcome to the caller's listener at most once. One
 * process-wide instance is reached through get, and initialize must run before any send so the
 * network state can be queried. Each sendData call registers its listener under a new integer id
 * and checks the network. It then either fails at once or starts an asynchronous POST whose
 * callbacks carry the id back. onConnectionFinished turns the outcome into onComplete or onFailed
 * with a response code, then drops the listener, so a later callback for the same id is ignored.
 */
package com.veldevo.daifugou;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.veldevo.BsSDK.BsLog;

import java.util.Collections;
import java.util.HashMap;

public class ConnectionManager {

	private static final String TAG = "ConnectionManager";

	private static ConnectionManager self = new ConnectionManager();
	public static ConnectionManager get(){
		return self;
	}

	/**
	 * Success is 1 and every failure code is negative; failures reach the listener through
	 * onFailed.
	 */
	private static final int RESPONSE_CODE_SUCCESS = 1;
	private static final int RESPONSE_CODE_NORMAL_FAILURE = -400;
	private static final int RESPONSE_CODE_TIME_OUT = -300;
	private static final int RESPONSE_CODE_BAD_CONNECTION = -600;
	private static final int RESPONSE_CODE_DEVICE_OFFLINE = -600;

	private ConnectivityManager connectivityManager;
	private final HttpConnection asyncHttpConnection = new HttpConnection();
	/**
	 * Maps connection ids to listeners still waiting for a result.
	 */
	private HashMap<Integer, ConnectionResponseListener> m_connectionListeners = new HashMap<Integer, ConnectionResponseListener>();

	private enum NetworkState {
		FINE,
		OFFLINE,
		BAD
	};

	public void initialize(Context context)
	{
		// Must run before sendData, which reads the network state through this service.
		connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public void update()
	{
		asyncHttpConnection.update();
	}

	// This method generates a unique connectionId.
	// @returns a new connectionId
	private Integer createConnectionId(ConnectionResponseListener listener) {
		Integer connectionId;
		// Takes one above the largest id still pending, so pending ids {0, 3} give 4. Once every
		// listener has been removed, numbering starts again at 0.
		if(m_connectionListeners.isEmpty()){
			connectionId = 0;
		}
		else{
			connectionId = Collections.max(m_connectionListeners.keySet()) + 1;
		}
		m_connectionListeners.put(connectionId, listener);
		return connectionId;
	}

	private NetworkState checkNetworkConnection() {
		// No active network counts as offline, an active but unconnected one counts as bad, and
		// anything else counts as fine.
		NetworkInfo nInfo = connectivityManager.getActiveNetworkInfo();
		NetworkState networkState = NetworkState.FINE;
		if (nInfo == null) {
			if(BsLog.isEnable()){
				BsLog.error(TAG, "device is offline");
			}
			networkState = NetworkState.OFFLINE;
		}else if(!nInfo.isConnected()) {
			if(BsLog.isEnable()){
				BsLog.error(TAG, "unable to establish network connection");
			}
			networkState = NetworkState.BAD;
		}
		return networkState;
	};


	// Sends data to the game server
	// @param url for the http post
	// @param jsonData to be sent to the server
	// @param responseListener the listener for http response
	public synchronized void sendData(String url, String jsonData, final ConnectionResponseListener responseListener) {
		if(BsLog.isEnable()){
			BsLog.info(TAG, "ConnectionManager::sendData url="+url+" jsonData="+jsonData);
		}
		// create new connection Id, and store it in m_connectionListeners.
		final int connectionId = createConnectionId(responseListener);
		if(BsLog.isEnable()){
			BsLog.info(TAG, "sendData create connectionId = "+connectionId+" for url="+url);
		}
		NetworkState network = checkNetworkConnection();
		switch(network){
			case OFFLINE:
				onConnectionFinished(connectionId, RESPONSE_CODE_DEVICE_OFFLINE, null, "device is offline");
				break;
			case BAD:
				onConnectionFinished(connectionId, RESPONSE_CODE_BAD_CONNECTION, null, "unable to establish network connection");
				break;
			default:
				asyncHttpConnection.execute(url, jsonData, connectionId, HttpConnection.ConnectionProtocol.POST, new OnConnectionFinishedListener() {
					@Override
					public void onSucceeded(int connectionID, byte[] receivedData) {
						if(BsLog.isEnable()){
							BsLog.info(TAG, "onSucceeded for connectionID="+connectionID);
						}
						onConnectionFinished(connectionID, RESPONSE_CODE_SUCCESS, receivedData, "");
					}
					@Override
					public void onFailed(int connectionID) {
						if(BsLog.isEnable()){
							BsLog.info(TAG, "onFailed for connectionID="+connectionID);
						}
						// A failed request rechecks the network so the caller learns whether the
						// device is offline or the link is bad, with a generic failure code
						// otherwise.
						NetworkState network = checkNetworkConnection();
						switch(network){
							case OFFLINE:
								onConnectionFinished(connectionID, RESPONSE_CODE_DEVICE_OFFLINE, null, "device is offline");
								break;
							case BAD:
								onConnectionFinished(connectionID, RESPONSE_CODE_BAD_CONNECTION, null, "unable to establish network connection");
								break;
							default:
								onConnectionFinished(connectionID, RESPONSE_CODE_NORMAL_FAILURE, null, "unknown error");
								break;
						}
					}
					@Override
					public void onTimeOut(int connectionID) {
						if(BsLog.isEnable()){
							BsLog.info(TAG, "onTimeOut for connectionID="+connectionID);
						}
						onConnectionFinished(connectionID, RESPONSE_CODE_TIME_OUT, null, "connection timed out");
					}
				});
				break;
		}
	}

	// Executed when a connection finished(success or fail)
	// Calls onComplete or onFailed on the responseListener corresponding to the connectionId.
	// Removes the created listener.
	// @param connectionId
	// @param responseCode
	// @param responseData
	// @param responseErrorMsg errorMsg
	private void onConnectionFinished(int connectionId, int responseCode, byte[] responseData, String responseErrorMsg) {
		if(BsLog.isEnable()){
			BsLog.info(TAG, "ConnectionManager::onConnectionFinished connectionId="+connectionId + " ret=" + responseCode+", message="+responseErrorMsg);
		}
		Integer connectionIdKey = Integer.valueOf(connectionId);
		ConnectionResponseListener listener = m_connectionListeners.get(connectionIdKey);
		// Ids with no listener, unknown or already answered, are ignored.
		if (listener != null) {
			if(responseCode == RESPONSE_CODE_SUCCESS){
				listener.onComplete(responseData);
			}else{
				listener.onFailed(responseCode, responseErrorMsg);
			}
			// The listener is removed only after its callback, so its id stays taken while the
			// callback runs.
			m_connectionListeners.remove(connectionIdKey);
		}
	}

}
