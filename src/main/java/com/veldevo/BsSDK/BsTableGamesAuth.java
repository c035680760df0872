/*
 * Runs an authorisation check against a server and caches its outcome on the device. A caller gets
 * the singleton and calls init with a Context, which resets every field and loads the cached
 * result from auth.dat. Next, one of the connect overloads sends device and app identifiers
 * through BsHttp as URL-encoded JSON. getState must then be polled: while connecting it reads the
 * BsHttp state, parses the JSON reply into the fields the getters expose, maps the reported type
 * to a state constant and writes the result back to auth.dat. cancel aborts the request and sets
 * the state back to NONE.
 */
package com.veldevo.BsSDK;

import android.content.Context;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TableGames認証処理
 *
 */
public class BsTableGamesAuth
{
	/**
	 * ALLOW and DENY are also init's return values; only ALLOW or NONE is kept as authType after a
	 * check, and CONNECT through VERSION_UP are states set by connect, cancel and getState.
	 */
	public static final int NONE = 0;
	public static final int ALLOW = 1;
	public static final int DENY = 2;
	public static final int FREE_TIME = 3;
	public static final int FREE_NUM = 4;
	public static final int FREE_TIMENUM = 5;
	public static final int FREE_APPLI = 6;
	public static final int CONNECT = 7;
	public static final int TIMEOUT = 8;
	public static final int FAILED = 9;
	public static final int VERSION_UP = 10;

	private static BsTableGamesAuth instance = null;

	private String name = "";
	private String message = "";
	/**
	 * Holds the raw server type while a reply is parsed; after getState finishes it is reduced to
	 * ALLOW or NONE, and init checks that saved value.
	 */
	private int authType = 0;
	/**
	 * Validity period in milliseconds (server seconds times 1000), added to lastCheckTime to get
	 * the expiry time.
	 */
	private long authTime = 0;
	/**
	 * System.currentTimeMillis at the last reply that parsed without error.
	 */
	private long lastCheckTime = 0;
	private int authCount = 0;
	private boolean freeMember = true;
	private String rest = "";
	private boolean trialLimit = false;
	private int argc = 0;
	private JSONObject game;
	private JSONException jsonError;
	/**
	 * Starts at 0, equal to NONE, until connect sets CONNECT.
	 */
	private int state =  0;

	private boolean logined = false;	// ログイン判定

	private int newsId = 0;
	/**
	 * The news ID from the previous check, saved in auth.dat and compared with each new one to set
	 * existLatestNews.
	 */
	private int lastNewsId = 0;
	private String updateUrl = "";		// アプリ更新用URL
	private String updateMessage = "";	// アプリ更新用メッセージ
	private String cancelMessage = "";	// アプリ更新キャンセル時のメッセージ

	private boolean existLatestNews = false;	// 新着情報あり判定
	private boolean existUpdate = false;		// アプリ更新情報あり判定

	private String suid = "";

	private Context context;

	private BsTableGamesAuth()
	{
	}

	public static BsTableGamesAuth get()
	{
		// Creates the shared instance on first call; its fields keep their defaults until init
		// runs.
		if (instance == null)
		{
			instance = new BsTableGamesAuth();
		}

		return (instance);
	}

	/**
	 * 初期化を行う
	 * @param context Context
	 * @return 有効期限内なら1
	 */
	public int init(Context context) {
		this.context = context;
		// Every field is reset so nothing survives from an earlier session; loadAuth then
		// overwrites authType, authTime, lastCheckTime, lastNewsId and freeMember when the file is
		// valid.
		state = 0;
		name = "";
		message = "";
		authType = NONE;
		authTime = 0;
		lastCheckTime = 0;
		authCount = 0;
		freeMember = true;
		rest = "";
		trialLimit = false;
		argc = 0;
		game = null;
		jsonError = null;
		newsId = 0;
		lastNewsId = 0;
		updateUrl = "";
		updateMessage = "";
		cancelMessage = "";
		existLatestNews = false;
		existUpdate = false;
		logined = false;
		suid = "";

		loadAuth();

		// Example: a check saved at time T with authTime 3600000 returns ALLOW until T plus one
		// hour and DENY after that; a stored authType of NONE always gives DENY.
		return (authType != NONE && authTime + lastCheckTime >= System.currentTimeMillis()) ? ALLOW : DENY;
	}

	/**
	 * 認証接続開始
	 *
	 * @param url		認証サーバーURL
	 * @param imsi		SIMカード固有ID
	 * @param imei		デバイス固有ID
	 * @param app_id	アプリID
	 * @param ver_code アプリバージョン
	 */
	public void connect(String url, String imsi, String imei, int app_id, int ver_code)
	{
		// This local object shadows the game field, so the request body is sent but never stored.
		// If building it throws, param stays empty and the request is still sent.
		JSONObject game = new JSONObject();
		String param = "";
		try {
			game.put("imsi", imsi);
			game.put("imei", imei);
			game.put("app_id", app_id);
			game.put("version_code", ver_code);
			// The JSON text is URL-encoded and sent as the value of one form field named json.
			param = URLEncoder.encode(game.toString());
			param = "json=" + param;
		} catch (Exception e1) {
		}
		BsHttp.get().connect(url, param);
		state = CONNECT;
	}

	/**
	 * Same request as the five-argument form, with an added countticket field.
	 */
	public void connect(String url, String imsi, String imei, int app_id, int ver_code, int countticket)
	{
		JSONObject game = new JSONObject();
		String param = "";
		try {
			game.put("imsi", imsi);
			game.put("imei", imei);
			game.put("app_id", app_id);
			game.put("version_code", ver_code);
			game.put("countticket", countticket);
			param = URLEncoder.encode(game.toString());
			param = "json=" + param;
		} catch (Exception e1) {
		}
		BsHttp.get().connect(url, param);
		state = CONNECT;
	}

	/**
	 * Adds a suid field to the countticket form.
	 */
	public void connect(String url, String imsi, String imei, int app_id, int ver_code, int countticket, String suid)
	{
		JSONObject game = new JSONObject();
		String param = "";
		try {
			game.put("imsi", imsi);
			game.put("imei", imei);
			game.put("app_id", app_id);
			game.put("version_code", ver_code);
			game.put("countticket", countticket);
			game.put("suid", suid);
			param = URLEncoder.encode(game.toString());
			param = "json=" + param;
		} catch (Exception e1) {
		}
		BsHttp.get().connect(url, param);
		state = CONNECT;
	}

	/**
	 * Adds an app_keyname field to the suid form.
	 */
	public void connect(String url, String imsi, String imei, int app_id, int ver_code, int countticket, String suid, String keyname)
	{
		JSONObject game = new JSONObject();
		String param = "";
		try {
			game.put("imsi", imsi);
			game.put("imei", imei);
			game.put("app_id", app_id);
			game.put("version_code", ver_code);
			game.put("countticket", countticket);
			game.put("suid", suid);
			game.put("app_keyname", keyname);
			param = URLEncoder.encode(game.toString());
			param = "json=" + param;
		} catch (Exception e1) {
		}
		BsHttp.get().connect(url, param);
		state = CONNECT;
	}

	/**
	 * Sends the given parameter string unchanged, with no JSON built.
	 */
	public void connectDebug(String url, String param)
	{
		BsHttp.get().connect(url, param);
		state = CONNECT;
	}
	
	/**
	 * 判定名称取得
	 *
	 * @return	判定名称
	 */
	public synchronized String getName()
	{
		return(name);
	}
	
	/**
	 * 判定メッセージ取得
	 *
	 * @return	判定メッセージ
	 */
	public synchronized String getMessage()
	{
		return(message);
	}

	public synchronized long getLastCheckTime()
	{
		return(lastCheckTime);
	}

	/**
	 * The expiry time in milliseconds; init compares the same sum with the current time.
	 */
	public synchronized long getNextCheckTime()
	{
		return(lastCheckTime + authTime);
	}

	public synchronized String getRest()
	{
		return(rest);
	}

	public synchronized int getArgc()
	{
		return(argc);
	}

	public synchronized JSONObject getGame()
	{
		return(game);
	}

	public synchronized boolean isTrialLimit()
	{
		return(trialLimit);
	}

	public synchronized long getAuthTime()
	{
		return(authTime);
	}

	public synchronized int getAuthCount()
	{
		return(authCount);
	}

	public synchronized boolean isFreeMember()
	{
		return(freeMember);
	}

	public synchronized JSONException getJsonError()
	{
		return(jsonError);
	}

	public synchronized boolean isLogined()
	{
		return(logined);
	}

	public synchronized int getNewsId()
	{
		return(newsId);
	}

	public synchronized String getUpdateURL()
	{
		return(updateUrl);
	}

	public synchronized String getUpdateMessage()
	{
		return(updateMessage);
	}

	public synchronized String getUpdateCancelMessage()
	{
		return(cancelMessage);
	}

	public synchronized boolean isExistLatestNews()
	{
		return(existLatestNews);
	}

	public synchronized boolean isExistUpdate()
	{
		return(existUpdate);
	}

	public synchronized String getSUID(){
		return(suid);
	}

	/**
	 * 認証接続をキャンセルする
	 */
	public synchronized void cancel()
	{
		// With state at NONE, later getState calls return NONE without consulting BsHttp.
		BsHttp.get().cancel();
		state = NONE;
	}
	
	/**
	 * 認証状態を取得する。接続中の場合は通信結果を処理する
	 *
	 * @return 認証状態
	 */
	public synchronized int getState()
	{
		// BsHttp is read only while state is CONNECT; any other state is returned as it is, so a
		// finished reply is processed once.
		if (state == CONNECT)
		{
			// Code 4 maps to TIMEOUT and 2 to FAILED, and 1 leads to reading the reply; any other
			// code leaves state at CONNECT so the caller keeps polling.
			int http_state = BsHttp.get().getState();
			switch(http_state)
			{
				case 4:
					state = TIMEOUT;
					break;
					
				case 2:
					state = FAILED;
					break;
					
				case 1:
					// A finished request that carries an error counts as FAILED before any field
					// is cleared.
					if (BsHttp.get().getError() != null)
					{
						state = FAILED;
						break;
					}
					
					String json = BsHttp.get().getString();
					
					// Result fields are cleared so a partial reply leaves defaults; freeMember,
					// logined, lastNewsId and jsonError are not cleared here.
					authType = NONE;
					authTime = 0;
					authCount = 0;
					name = "";
					rest = "";
					message = "";

					argc = 0;
					game = null;
					trialLimit = false;
					newsId = 0;
					updateUrl = "";
					updateMessage = "";
					cancelMessage = "";
					existLatestNews = false;
					existUpdate = false;
					suid = "";
					
					try
					{
						json = json.trim();

						JSONObject obj = new JSONObject(json);
						// type, time, count, free_member, rest, argc, game, logined and news_id
						// are required: if any is missing or has the wrong type, the JSONException
						// sets FAILED and the later fields keep their cleared values.
						authType =  obj.getInt("type");
						// time arrives in seconds; for example, 600 becomes 600000 ms.
						authTime = obj.getInt("time") * 1000;
						authCount = obj.getInt("count");
						freeMember = obj.getBoolean("free_member");
						BsLog.warning("BsTableGamesAuth", " TEST : muryoukaiin="+freeMember);
						try
						{
							// Optional text fields are URL-decoded and fall back to empty when
							// missing or not decodable.
							name = URLDecoder.decode(obj.getString("name"));
						}
						catch (Exception e)
						{
							name = "";
						}
						rest = obj.getString("rest");
						try
						{
							message = URLDecoder.decode(obj.getString("message"));
						}
						catch (Exception e)
						{
							message = "";
						}
				
						argc = obj.getInt("argc");
						game = obj.getJSONObject("game");
						trialLimit = false;
						try
						{
							// trialLimit is true when argc is non-zero, unless game.all equals 1;
							// if the all key is missing, it stays true.
							if (argc == 0)
							{
								trialLimit = false;
							}
							else 
							{
								trialLimit = true;
								if (game.getInt("all") == 1)
								{
									trialLimit = false;
								}
							}
						}
						catch (JSONException e)
						{
						}

						logined = obj.getInt("logined") == 1;
						newsId = obj.getInt("news_id");

						try
						{
							updateUrl = URLDecoder.decode(obj.getString("update_url"));
						}
						catch(Exception e)
						{
							updateUrl = "";
						}

						try
						{
							updateMessage = URLDecoder.decode(obj.getString("update_msg"));
						}
						catch(Exception e)
						{
							updateMessage = "";
						}

						try
						{
							cancelMessage = URLDecoder.decode(obj.getString("cancel_msg"));
						}
						catch(Exception e)
						{
							cancelMessage = "";
						}

						try
						{
							suid = URLDecoder.decode(obj.getString("suid"));
						}
						catch(Exception e)
						{
							suid = "";
						}

						// Example: last news 5 and new 7 sets existLatestNews, while a new 5 or 0
						// does not. lastNewsId is then updated and saved, so each new ID raises
						// the flag only once.
						if (newsId != 0 && newsId != lastNewsId)
						{
							existLatestNews = true;
						}
						lastNewsId = newsId;
					}
					catch (JSONException e)
					{
						jsonError = e;
						state = FAILED;
					}

					if (state != FAILED)
					{
						lastCheckTime = System.currentTimeMillis();

						// Example: type 0x11 gives top 1 and bottom 1, so existUpdate is set and
						// state becomes ALLOW; type 0x21 gives VERSION_UP whatever the bottom
						// value is.
						int top = ((authType >> 4) & 0x0F);	// 大分類
						int bottom = (authType & 0x0F);		// 小分類

						if (top == 2)
						{
							state = VERSION_UP;
							existUpdate = true;
						}
						else
						{
							if (top == 1)
							{
								existUpdate = true;
							}
							// A bottom value not listed leaves state at CONNECT, so authType
							// becomes NONE and the next getState call consults BsHttp again.
							switch(bottom)
							{
								case 0:
									state = DENY;
									break;

								case 1:
									state = ALLOW;
									break;

								case 2:
									state = ALLOW;
									break;

								case 3:
									state = ALLOW;
									break;

								case 4:
									state = FREE_APPLI;
									break;

								case 9:
									state = FREE_TIME;
									break;

								case 10:
									state = FREE_NUM;
									break;

								case 11:
									state = FREE_TIMENUM;
									break;
							}
						}
						// Only ALLOW is cached as a valid authorisation; free-trial and all other
						// states are stored as NONE, so init reports DENY for them.
						if (state == ALLOW)
						{
							authType = ALLOW;
						}
						else
						{
							authType = NONE;
						}
						saveAuth();
					}
			}
		}
		return(state);
	}

	/**
	 * 認証ファイルを保存する
	 */
	private void saveAuth()
	{
		if (context != null)
		{
			final int FILE_SIZE = 64;	// ファイルサイズ
		
			byte data[] = new byte[FILE_SIZE];
			
			// Layout of the 64-byte file: offset 0 holds marker 1, 4 authType, 8 authTime, 16
			// lastCheckTime, 24 lastNewsId and 28 freeMember as 0 or 1; the rest stays zero.
			BsFile.intToByte(data, 0, 1);
			BsFile.intToByte(data, 4, authType);
			BsFile.longToByte(data, 8, authTime);
			BsFile.longToByte(data, 16, lastCheckTime);
			BsFile.intToByte(data, 24, lastNewsId);
			data[28] = (byte)(freeMember ? 1 : 0);

			BsFile.write(context, "auth.dat",data,data.length);
		}
	}
	
	/**
	 * 認証ファイルを読み込む
	 */
	private void loadAuth()
	{
		if (context != null)
		{
			final int FILE_SIZE = 64;	// 認証ファイルのファイルサイズ
		
			byte data[] = new byte[FILE_SIZE];
			
			BsLog.warning("BsTableGamesAuth", "Loading auth file...");
			// A read that returns non-zero or a zero marker rewrites the file from the defaults
			// init has just set, so the stored authorisation becomes NONE.
			if (BsFile.read(context, "auth.dat",data,data.length) != 0 || BsFile.byteToInt(data, 0) == 0)
			{
				// 認証ファイルが読めないか無効な場合は作成し直す
				saveAuth();
				BsLog.warning("BsTableGamesAuth", "CRC error, resetting Auth File");
			}
			else
			{
				authType = BsFile.byteToInt(data, 4);
				authTime = BsFile.byteToLong(data, 8);
				lastCheckTime = BsFile.byteToLong(data, 16);
				lastNewsId = BsFile.byteToInt(data, 24);
				freeMember = (data[28] == 1 ? true : false);
				BsLog.warning("BsTableGamesAuth", "Reading settings from file.");
			}
		}
		BsLog.warning("BsTableGamesAuth", "Loading auth file... OK");
	}


}
