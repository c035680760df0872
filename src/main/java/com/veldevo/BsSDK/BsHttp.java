package com.veldevo.BsSDK;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * HTTP 非同期 <br>
 */
public class BsHttp implements Runnable {

	/**
	 * A single shared instance, so only one request is tracked at a time and each new start clears
	 * the previous results.
	 */
	private static BsHttp instance;

	/**
	 * 通信状態
	 */
	public static final int NONE       = 0;
	public static final int OK         = 1;  // 通信成功
	public static final int NG         = 2;  // 通信失敗
	public static final int CONNECT    = 3;  // 通信中 
	public static final int TIMEOUT    = 4;  // タイムアウト
	
	public enum ConnectionProtocol
	{
		GET,
		POST,
	};
		
	private String url;
	private byte[] postData;
	private byte[] binaryBody;
	private byte[] receivedData;
	private int receivedLength;
	private int responseCode;
	private int state;

	private Exception error;
	private String authString;
	private ConnectionProtocol protocol;
	private boolean cancelled;
	/**
	 * In seconds; it is used as the connect and read timeouts and by Watchdog.
	 */
	private int timeOut = 30;

	public static BsHttp get() {
		if (instance == null) {
			instance = new BsHttp();
		}
		return instance;
	}

	private BsHttp() {
		reset();
		// -1 means no carrier header is sent.
		carrierId = -1;
	}

	private Thread thread;

	private void reset() {
		// Ends the previous request: its connection is closed and its thread writes no more here.
		_closeConnect();
		connection     = null;
		url			   = "";
		authString     = null;
		error          = null;
		binaryBody     = null;
		postData       = null;
		jsonMode       = false;
		receivedData   = null;
		receivedLength = 0;
		responseCode   = 0;
		state          = NONE;
		thread = null;
		System.gc();
	}

	/**
	 * 配信設定
	 * 
	 */
	private int carrierId;
	public void setCarrierId(int carrier) 
	{
		carrierId = carrier;
	}

	public void connect(String url) 
	{
		startRequest(url,ConnectionProtocol.GET);
	}
	public void simplePostConnect(String url )
	{
		startRequest(url,ConnectionProtocol.POST);
	}
	/**
	 * Basic認証付きhttp接続
	 * 
	 * @param url
	 *            接続URL
	 * @param basicAuthString
	 *            {Basic認証文字列}
	 * @param protocol
	 *            通信プロトコル
	 */
	public synchronized void connectWithBasicAuth( String url, String basicAuthString, ConnectionProtocol protocol ) 
	{
		// Set after startRequest(), whose reset() clears it; the request thread reads it once this
		// lock is released.
		startRequest(url,protocol);
		authString = basicAuthString;
	}
	private synchronized void startRequest(String url,ConnectionProtocol protocol)
	{
		// reset() ends the previous request, so its thread no longer writes the fields set here.
		reset();
		this.url = url;
		this.protocol  = protocol;
		cancelled      = false;
		state          = CONNECT;
		if(thread!=null) thread=null;
		thread = new Thread(this);
		thread.start();
	}

	public synchronized boolean connect(String url, byte[] body, int offset, int length) {
		// A negative offset or length is not rejected here; arraycopy throws in that case.
		if (body == null || offset + length > body.length) {
			return false;
		}

		// 送信データをコピー
		BsLog.warning("[BsSDK]:BsHttp.connect URL = ",url);
		reset();
		binaryBody = new byte[length];
		System.arraycopy(body, offset, binaryBody, 0, length);
		this.url = url;
		protocol = ConnectionProtocol.POST;
		state          = CONNECT;
		cancelled      = false;
		if(thread!=null) thread=null;
		thread = new Thread(this);
		thread.start();
		return true;
	}

	public synchronized boolean connect(String url, String pbuf) {
		// With no body, postData stays null, so run() takes the branch with no body and sends a
		// bodiless POST.
		if (pbuf == null || pbuf.equals("")) {
			// POSTデータなし
			reset();
		} else 
		{
			// 送信データをコピー
			byte[] body = pbuf.getBytes();
			int len = body.length;
			if (0 + len > body.length) return false;
			reset();
			postData = new byte[len];
			System.arraycopy(body, 0, postData, 0, len);
		}
		
		BsLog.warning("[BsSDK]:BsHttp.connect URL = ",url);
		if(pbuf!=null) 	BsLog.warning("[BsSDK]:BsHttp.connect pbuf = ",pbuf);
		
		this.url = url;
		protocol = ConnectionProtocol.POST;
		state          = CONNECT;
		cancelled      = false;
		if(thread!=null) thread=null;
		thread = new Thread(this);
		thread.start();
		return true;
	}

	public synchronized boolean connectForJSON(String url, String body) {
		// Set after connect(), whose reset() clears it for every other request; the request thread
		// reads it once this lock is released.
		boolean started = connect(url, body);
		jsonMode = true;
		return started;
	}

	/**
	 * 受信データを取得する
	 * 
	 * @return
	 */
	public synchronized byte[] getData() {
		return receivedData;
	}

	/**
	 * 受信データを文字列形式で取得する
	 * 
	 * @return 受信データの文字列
	 */
	public synchronized String getString() {
		if (receivedData == null || receivedData.length == 0) {
			return "";
		}
		return new String(receivedData);
	}

	public synchronized int getLength() {
		return receivedLength;
	}

	public synchronized Exception getError() {
		return error;
	}

	public synchronized int getResponseCode() {
		return responseCode;
	}

	public synchronized boolean isConnect() {
		return state == CONNECT;
	}

	public synchronized void cancel() {
		// Set before closing, so a reader sees NG immediately; the watchdog overwrites it with
		// TIMEOUT afterwards.
		state = NG;
		_closeConnect();
		thread = null;
		cancelled = true;
	}

	public synchronized void clearReceivedData() {
		receivedData = null;
	}
	/**
	 * 受信待ちのタイムアウトを設定する
	 * @param second タイムアウト時間　秒
	 */
	public synchronized void setTimeOut(int second)
	{
		timeOut = second;
	}
	/**
	 * ステートの取得
	 * @return ステート
	 */
	public synchronized int getState() { return state;}

	/**
	 * SHA-1形式の文字列を取得する
	 * 
	 * @param inputString 入力文字列
	 * @return SHA-1文字列
	 */
	public synchronized String stringEncryption(String inputString) 
	{
		String result = "";
		
		if (inputString == null || inputString.equals("")) return result;
		
		result = "";		
		MessageDigest objMessageDigest = null;
		try 
		{
			objMessageDigest = MessageDigest.getInstance("SHA-1");
		} 
		catch (NoSuchAlgorithmException e) 
		{
			return result;
		}

		// バイト型から16進数の文字列に直す
		StringBuilder sb = new StringBuilder();
			
		// reset
		objMessageDigest.reset();
			
		// 入力文字列をバイト列で渡す
		objMessageDigest.update(inputString.getBytes());
			
		// ハッシュ値計算（型はバイト型）
		byte[] bytSource = objMessageDigest.digest();
		for( byte b : bytSource )
		{
			// byte型の値を16進数に変換
			String hex = Integer.toHexString( 0xff & b );
			// 1桁の場合は先頭に0を補う
			if( hex.length() == 1 ) 
			{
				sb.append("0");
			}
			sb.append(hex);
		}
	
		// ハッシュ値の文字列 を取得
		result = sb.toString();
		return result;
	}

	protected synchronized void _closeConnect() {

		if (thread != null) {
			try {
				thread.interrupt();
			} catch (Exception e) {
			}
		}
		try {
			if (watchdog != null) {
				watchdog.stop();
				watchdog = null;

			}
		} catch (Exception e) {
		}
		try {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		} catch (Exception e) {
		}
	}

	private boolean jsonMode;
	private HttpURLConnection connection;
	public void run() 
	{	
		// A request runs on what it was started with, on its own connection, streams and watchdog,
		// and writes the shared fields only while it is still the current request: cancel() and
		// each new start end that, and close its connection.
		String url, authString;
		ConnectionProtocol protocol;
		byte[] postData, binaryBody;
		boolean jsonMode;
		HttpURLConnection connection = null;
		OutputStream outputStream;
		Watchdog watchdog;
		synchronized (this)
		{
			// Covers a cancel() or a new start issued between starting the thread and run()
			// beginning.
			if(thread != Thread.currentThread()) 
			{
				return;
			}
			url = this.url;
			authString = this.authString;
			protocol = this.protocol;
			postData = this.postData;
			binaryBody = this.binaryBody;
			jsonMode = this.jsonMode;
		}
		try 
		{
			URL urlObj = new URL(url);
			connection = (HttpURLConnection) urlObj.openConnection();
			synchronized (this)
			{
				if(thread != Thread.currentThread()) return;
				this.connection = connection;
			}
			applyCarrierHeader(connection);
			connection.setConnectTimeout(timeOut*1000);
			connection.setReadTimeout(timeOut*1000);
			
			if (authString != null) 
			{
				connection.setRequestProperty("Authorization", "Basic "
						+ authString);
			}

			if (postData != null) 
			{
				connection.setRequestMethod("POST");
				
				if (jsonMode) 
				{
					BsLog.warning("[BsSDK]:BsHttp.connect", "json used !!");
					connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				} 
				else 
				{
					BsLog.warning("[BsSDK]:BsHttp.connect", "x-www-form-urlencoded used !!");
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				}
				connection.setDoOutput(true);
				outputStream = connection.getOutputStream();
				outputStream.write(postData);
				outputStream.flush();
				outputStream.close();
			} 
			else if (binaryBody == null) 
			{
				if (protocol == ConnectionProtocol.GET)
				{
					connection.setRequestMethod("GET");
				}
				else
				{
					connection.setRequestMethod("POST");
				}
			} 
			else 
			{
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type","application/octet-stream");
				connection.setDoOutput(true);
				outputStream = connection.getOutputStream();
				outputStream.write(binaryBody);
				outputStream.flush();
				outputStream.close();
			}
			
			cancelled = false;
			
			// タイムアウトチェック用スレッド起動
			synchronized (this)
			{
				if(thread != Thread.currentThread()) return;
				this.watchdog = watchdog = new Watchdog(timeOut);
			}

			int responseCode = connection.getResponseCode();
			BsLog.warning("resCode = %d",Integer.toString(responseCode));
			// Checked once after getResponseCode returns; a cancel issued during the body read is
			// seen when the result is written.
			if(!cancelled)
			{
				switch (responseCode) 
				{
				case HttpURLConnection.HTTP_OK:
					watchdog.stop();
					int receivedLength = connection.getContentLength();
					byte[] xBuffer;
					if (receivedLength > 0) 
					{
						xBuffer = new byte[receivedLength];
					} 
					else 
					{
						// If the content length is unknown, 10240 is used only as a read chunk size.
						receivedLength = 10 * 1024;
						xBuffer = new byte[receivedLength];
					}
	
					InputStream inputStream = connection.getInputStream();
					ByteArrayOutputStream tmp;
					tmp = new ByteArrayOutputStream(xBuffer.length);
					int readSize = 0;
	
					while ((readSize = inputStream.read(xBuffer)) != -1) 
					{
						tmp.write(xBuffer, 0, readSize);
					}
					synchronized (this)
					{
						if(thread != Thread.currentThread()) return;
						this.responseCode = responseCode;
						receivedData = tmp.toByteArray();
						this.receivedLength = receivedData.length;
						state = OK;
					}
					tmp.close();
					break;
				// A redirect that HttpURLConnection does not follow fails like any other code.
				case HttpURLConnection.HTTP_MOVED_TEMP:
					BsLog.warning("[BsSDK]:BsHttp HttpURLConnection.HTTP_MOVED_TEMP","**********************");
				default:
					synchronized (this)
					{
						if(thread != Thread.currentThread()) return;
						this.responseCode = responseCode;
						error = new Exception("Res Code:" + responseCode);
						state = NG;
					}
				}
			}
		} catch (Exception e) {
			int responseCode = 0;
			try {
				// connection may still be null if the URL or openConnection failed; that exception
				// is swallowed.
				responseCode = connection.getResponseCode();
			} catch (Exception e2) 
			{
			}
			synchronized (this)
			{
				if(thread != Thread.currentThread()) return;
				this.responseCode = responseCode;
				error = e;
				state = NG;
			}
		} finally {
			// Stops the watchdog, closes the connection and interrupts thread, even after success,
			// while this is still the current request; else only closes its own connection.
			synchronized (this)
			{
				if(thread == Thread.currentThread()) _closeConnect();
				else if(connection != null) connection.disconnect();
			}
		}
	}
	
	private void applyCarrierHeader(HttpURLConnection conn)
	{
		if(conn != null)
		{
			if(carrierId != -1)
			{
				// カリアーの設定がある時はヘッダに設定
				conn.setRequestProperty("X-OTHETEBU-CARRIER-ID","" + carrierId);
			}
		}
	}
	
    class Watchdog implements Runnable 
    {
        private volatile boolean stopped = false;
        private Thread thread = null;
        private long timeoutSeconds;

        public Watchdog(long timeoutSeconds) 
        {
            this.timeoutSeconds = timeoutSeconds;
    		if(thread!=null) thread=null;
    		thread = new Thread(this);
    		thread.start();
        }

        public synchronized void stop()
        {
            stopped = true;
        }

        public void run() 
        {
            // Polls every 50 ms until stop() is called or the deadline passes; on timeout it
            // cancels the outer request and then sets TIMEOUT.
            long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
            do 
            {
				Thread.yield();
                try {
                    Thread.sleep(50);
                } catch (Exception e) {}
            } 
            while (!stopped && System.currentTimeMillis() < deadline);
            // Under the request's lock, so a result written before stop() is not overwritten.
            synchronized (BsHttp.this)
            {
                if (!stopped) 
                {
                    cancel();
                    state = BsHttp.TIMEOUT;
                }
            }
        }
    }
    
    private Watchdog watchdog;
}
