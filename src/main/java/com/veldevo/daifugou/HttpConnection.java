/*
 * Runs HTTP requests off the calling thread and hands their results back on it. execute wraps each
 * request in a Connection, whose constructor queues an AsyncHttpConnection on a single-thread
 * executor, so requests run one at a time in the order given. The worker records the outcome in
 * the Connection through synchronized setters. update, polled by the owner, calls the matching
 * listener method for each finished Connection and drops it, so no listener runs until some update
 * call sees the request finished.
 */
package com.veldevo.daifugou;

import com.veldevo.BsSDK.BsLog;
import com.veldevo.BsSDK.BsTableGamesAuth3;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpConnection {

	/**
	 * Seconds; multiplied by 1000 for both the connect and the read timeout, giving 30000 ms each.
	 */
	private static int secTimeOut = 30;
	/**
	 * Shared by execute and update, which both lock it before touching it.
	 */
	private List<Connection> connectionLines = Collections.synchronizedList(new LinkedList<Connection>());
	/**
	 * One worker thread, so a slow request delays every request queued after it.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	HttpConnection() {
	}

	public enum ConnectionState {
		CONNECTION_NONE, CONNECTION_WORKING, CONNECTION_SUCCEEDED, CONNECTION_FAILED, CONNECTION_TIME_OUT,
	}

	public enum ConnectionProtocol {
		POST("POST"),
		GET("GET");
		
		public final String name;	
		ConnectionProtocol(String name) {
			this.name = name;
		}
	}

	/**
	 * The request starts as soon as it is queued; connectionId is passed back to the listener so
	 * the caller can tell requests apart.
	 */
	public void execute(String url, String data, int connectionId, ConnectionProtocol connectionProtocol,
			OnConnectionFinishedListener listener) {

		synchronized (connectionLines) {
			connectionLines.add(new Connection(connectionId, url, data, connectionProtocol, listener, executor));
		}
	}
	
	public void update() {

		// The list lock is held while listeners run, so a listener calling execute() re-enters the
		// same lock on the same thread, which Java allows. The loop walks a copy of the list, so a
		// request added that way is taken up by the next update().
		synchronized (connectionLines) {

			Iterator<Connection> itr = new ArrayList<Connection>(connectionLines).iterator();

			while (itr.hasNext()) {
				Connection connection = itr.next();

				// The state getter locks the Connection, so a SUCCEEDED seen here comes with the
				// bytes onSucceeded stored before setting it.
				switch (connection.getConnectionState()) {
				case CONNECTION_SUCCEEDED:
					// Listener methods run on the thread that calls update, not on the worker.
					connection.connectionListener.onSucceeded(connection.connectionId, connection.byteReceived);
					connectionLines.remove(connection);
					break;
				case CONNECTION_FAILED:
					connection.connectionListener.onFailed(connection.connectionId);
					connectionLines.remove(connection);
					break;
				case CONNECTION_TIME_OUT:
					connection.connectionListener.onTimeOut(connection.connectionId);
					connectionLines.remove(connection);
					break;
				// Unfinished requests stay in the list for a later update.
				case CONNECTION_NONE:
				case CONNECTION_WORKING:
				default:
					break;
				}
			}
		}
	}

	/**
	 * Result holder written by the worker and read by update; its state methods are synchronized
	 * for that reason.
	 */
	private static class Connection {

		private final String url;
		private final int connectionId;
		private int responseCode;
		private byte[] byteReceived = null;
		private ConnectionState connectionState = ConnectionState.CONNECTION_NONE;
		private final OnConnectionFinishedListener connectionListener;

		Connection(int connectionId, String url, String data, ConnectionProtocol protocol,
				OnConnectionFinishedListener listener, ExecutorService executor) {
			this.url = url;
			this.connectionId = connectionId;
			this.connectionListener = listener;
			
			// The worker may start, or even finish, before execute adds this Connection to the
			// list; the outcome stays in connectionState until update sees it.
			executor.execute(new AsyncHttpConnection(this, data, protocol.name));
		}

		private synchronized ConnectionState getConnectionState() {
			return connectionState;
		}

		/**
		 * Clears any earlier bytes and marks the request as running.
		 */
		synchronized void onStart() {
			byteReceived = null;
			connectionState = ConnectionState.CONNECTION_WORKING;
		}

		synchronized void onSucceeded(byte[] receivedByteData) {
			byteReceived = receivedByteData;
			connectionState = ConnectionState.CONNECTION_SUCCEEDED;
		}

		synchronized void onFailed() {
			connectionState = ConnectionState.CONNECTION_FAILED;
		}

		synchronized void onTimeout() {
			connectionState = ConnectionState.CONNECTION_TIME_OUT;
		}
	}

	/**
	 * Worker task: marks the Connection running, performs the request and stores a success; post
	 * itself records failures and timeouts.
	 */
	private static class AsyncHttpConnection implements Runnable {

		private final Connection connection;
		private final String data;
		private final String protocol;

		AsyncHttpConnection(Connection connection, String data, String protocol) {
			this.connection = connection;
			this.data = data;
			this.protocol = protocol;
		}

		@Override
		public void run() {
			ConnectionResult conRes = doInBackground();
			onPostExecute(conRes);
		}

		private ConnectionResult doInBackground() {
			if (BsLog.isEnable())
				BsLog.info("info", "AsyncHttpConnection.doInBackground start connectionHandle = " + connection.connectionId);
			connection.onStart();
			return post();
		}

		/**
		 * A non-null result is the only success case; every null return from post has already set
		 * FAILED or TIME_OUT.
		 */
		private void onPostExecute(ConnectionResult result) {

			if (BsLog.isEnable())
				BsLog.info("info",
						"AsyncHttpConnection.onPostExecute start connectionHandle = " + connection.connectionId);
			if (result != null)
				connection.onSucceeded(result.GetByteResult());

		}

		/**
		 * Writes data as the request body and sorts the reply: 200 reads the body, 408 and 504
		 * become a timeout, any other code a failure. A null or empty URL, or one that fails to
		 * parse, fails before connecting.
		 */
		private ConnectionResult post() {

			HttpURLConnection urlConnection = null;
			String urlString = connection.url;

			if (BsLog.isEnable())
				BsLog.info("info", "AsyncHttpConnection.post start connectionHandle = " + connection.connectionId);

			if (urlString == null || urlString.length() < 1) {
				if (BsLog.isEnable())
					BsLog.error("error", "AsyncHttpConnection invalid URL length : " + urlString);
				connection.onFailed();
				return null;
			}
			URL url;
			try {
				url = new URL(urlString);
			} catch (MalformedURLException e) {
				if (BsLog.isEnable())
					BsLog.error("error", "AsyncHttpConnection invalid URL : " + urlString + ", error =" + e);
				connection.onFailed();
				return null;
			}

			try {

				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(secTimeOut * 1000);

				urlConnection.setReadTimeout(secTimeOut * 1000);

				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

				// The header value is the carrier ID turned into a string.
				urlConnection.setRequestProperty("X-OTHETEBU-CARRIER-ID", "" + BsTableGamesAuth3.get().getCarrierID());

				urlConnection.setDoOutput(true);

				OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
				os.write(data);
				os.flush();
				os.close();

				connection.responseCode = urlConnection.getResponseCode();
				switch (connection.responseCode) {
				case HttpURLConnection.HTTP_OK:
					if (BsLog.isEnable())
						BsLog.info("info", "AsyncHttpConnection succeeded connectionId = " + connection.connectionId
								+ " responseCode=" + connection.responseCode);
					byte[] unicodeData = readByteData(urlConnection);
					if (BsLog.isEnable())
						BsLog.info("info", "AsyncHttpConnection succeeded urlConnection data = " + unicodeData);
					return new ConnectionResult(unicodeData);

				case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
				case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
					connection.onTimeout();
					return null;

				default:
					if (BsLog.isEnable())
						BsLog.info("info", "AsyncHttpConnection failed Response Code = " + connection.responseCode);
					connection.onFailed();
					return null;
				}

			} catch (SocketTimeoutException e) {
				if (BsLog.isEnable())
					BsLog.error("error", "AsynchHttpConnection.checkConnection timeout" + e);
				e.printStackTrace();
				connection.onTimeout();
				return null;

			} catch (IOException e) {
				try {
					// Reads the code only for the log; if openConnection itself failed,
					// urlConnection is null and the inner catch absorbs that.
					connection.responseCode = urlConnection.getResponseCode();
					if (BsLog.isEnable())
						BsLog.error("error", "AsyncHttpConnection IOException occurred error responseCode"
								+ connection.responseCode + ", error = " + e);
				} catch (Exception ee) {
					if (BsLog.isEnable())
						BsLog.error("error", "AsyncHttpConnection new Exception occurred error = " + ee);
				}

				e.printStackTrace();
				connection.onFailed();
				return null;
			} finally {

				// Runs on every path out of the try, including the early returns.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}

		private final static byte[] resourceData = new byte[1024 * 512];

		/**
		 * Returns the whole body. With no usable Content-Length it reads until end of stream;
		 * otherwise it reads exactly that many bytes and throws EOFException if the stream ends
		 * early, which post reports as a failure. Example: length 2500 is requested in reads of at
		 * most 1024, 1024 and 452.
		 */
		private byte[] readByteData(HttpURLConnection connection) throws IOException {
			InputStream is = new BufferedInputStream(connection.getInputStream());
			int size = connection.getContentLength();
			if (BsLog.isEnable())
				BsLog.info(this.getClass().getSimpleName(), "readByteData" + " size=" + size);

			byte buff[];
			// getContentLength gives -1 when the length is unknown, which takes this read-to-end
			// branch.
			if (size <= 0) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				buff = new byte[1024];
				int len;
				while ((len = is.read(buff)) != -1) {
					if (len > 0)
						os.write(buff, 0, len);
				}
				buff = os.toByteArray();
				return buff;
			} else {
				// 一括読込
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				buff = new byte[1024];
				int remaining = size;
				while (remaining > 0) {
					int len = is.read(buff, 0, Math.min(buff.length, remaining));
					if (len == -1)
						throw new EOFException("readByteData unexpected end of stream, remaining=" + remaining);
					os.write(buff, 0, len);
					remaining -= len;
				}
				buff = os.toByteArray();
			}
			if (BsLog.isEnable())
				BsLog.info(this.getClass().getSimpleName(), "readByteData" + " finished size=" + size);
			return buff;
		}
	}

	/**
	 * Carries the body bytes from post to onPostExecute.
	 */
	private static class ConnectionResult {

		private byte receivedByte[];

		ConnectionResult(byte[] receivedByte) {
			this.receivedByte = receivedByte;
		}

		byte[] GetByteResult() {
			return this.receivedByte;
		}
	}

}
