/*
 * Runs a client for a line-based online match service. Connect opens a BsSocket and starts a
 * daemon timer that runs _msgProc every 50 ms on its own thread, while the game code queues
 * outgoing lines and reads parsed results through the public Get and Set methods. Outgoing text
 * collects as CRLF-terminated lines in the send buffer, and each send step hands the first line to
 * the socket once more than 30 ms have passed since the last send. Incoming text is matched
 * against a header table to set status and flags. Payloads stay in recv, or in recvsv for ORDER
 * lines, until SetRecv, SetRecvEx or SetRecvOrder turn their decimal numbers back into 4-byte
 * big-endian values, the reverse of _setbuffer. Disconnect cancels the timer and resets most
 * state, but keeps LoginID so ReConnect can log back in with it.
 */
package ValroVel;

import java.util.Timer;
import java.util.TimerTask;

public class BsOnline {

	/**
	 * These numbers are the values kept in status; _msgProc sets most of them from received
	 * headers, and callers read them through GetStatus or set them through SetStatus.
	 */
	public static final  int  ONLINE_NONE 									=	0;			// ONLINE初期状態
  public static final  int	ONLINE_ERROR									=	1;			// ONLINE端末エラー
	public static final  int	ONLINE_CONNECT 								=	2; 			// ONLINETCP接続
	public static final  int	ONLINE_CONNECTED							=	3;			// ONLINETCP接続完了
	public static final  int	ONLINE_CLIENTINFO 						=	4; 			// ONLINEクライアント情報送信
	public static final  int 	ONLINE_CLIENTINFO_AS 					=	5; 			// ONLINEクライアント情報送信応答
	public static final  int	ONLINE_ORDER 									=	6; 			// ONLINE対戦の受け付け
	public static final  int	ONLINE_REQUEST_DATA 					= 7			; // ONLINE音楽データリクエスト要求
	public static final  int	ONLINE_REQUEST_DATA_AS 				=	8; 			//ONLINE音楽データリクエスト応答
	public static final  int	ONLINE_SEND_DATA							=	9; 			//ONLINE音楽データ送信
	public static final  int	ONLINE_CLOSE									=	10;			//ONLINE切断要求
	public static final  int	ONLINE_RETIRE									= 11;			//ONLINE不戦勝
	public static final  int	ONLINE_SEND_MESSAGE						= 12;			//ONLINEメッセージ送信
	public static final  int	ONLINE_INTERRUPT 							= 13; 			//ONLINE 途中抜け/切断処理
	public static final  int	ONLINE_STATUS 								=	14;			//ONLINE ステータス取り出し用
	public static final  int	ONLINE_LOGIN_OK								= 15;			//ONLINE ライフゲームのログイン処理
	public static final  int	ONLINE_MATCHING_SUCCESS				=	16;			//ONLINE ライフゲームのマッチング成立のOKが相手から来た時
	public static final  int	ONLINE_SEND_MESSAGE_OK				=	17;			//ONLINE メッセージ送信の際のOK
	/**
	 * Status set briefly for a SEND_DATA header; _msgProc changes it to ONLINE_SEND_DATA in the
	 * same step.
	 */
	public static final  int  __ONLINE_SEND_DATA						= 18;     //ONLINE 楽曲データデバッグ用
	public static final  int  ONLINE_S_CONNECT							= 19;     //ONLINEコネクト送信
	public static final  int  ONLINE_S_CONNECTED						= 20;     //ONLINEコネクト完了
	public static final  int  ONLINE_S_CLOSE								= 21;     //ONLINE切断完了
	public static final  int  ONLINE_S_REQUEST							= 22;     //ONLINEリクエスト完了
	public static final  int  ONLINE_S_TIME									=	23;			//ONLINE受付完了
	public static final  int  ONLINE_S_NG_CONNECT						= 24;     //ONLINE未コネクト
	public static final  int  ONLINE_S_NG_ERR_ID						  = 25;     //ONLINE不正なID
	public static final  int  ONLINE_S_NG_EXITS_ID					= 	26;     //ONLINEIDが既にログインしている
	public static final  int  ONLINE_STATUS_MAX							= 27;     //ステータスMAX値

	/**
	 * Holds the text dequeued from the socket until it is handled; it has 5120 chars after Connect
	 * and is null before Connect and after Disconnect.
	 */
	private char[]	recv;				//	受信テンポラリバッファ
	/**
	 * Copy of the last ORDER line, read by SetRecvOrder; SetMatchingSuccess empties it.
	 */
	private char[]	recvsv;				//	受信データバッファ
	private char[]	recvbuf2;			//	受信データバッファ2
	/**
	 * While true, _msgProc stops reading from the socket, so recv keeps the SEND_DATA payload;
	 * only SetRecvStatusSuccess or _reset clear it.
	 */
	private boolean	bRecvDataStart;			//	楽曲データ受信中

	/**
	 * Outgoing lines, each ended by CRLF, with the rest of the 5120 chars left as '\0'; callers
	 * append lines and the timer thread removes them from the front.
	 */
	private char[]	send;				//	送信バッファ
	/**
	 * Receives the single line that _separate takes off the front of send.
	 */
	private char[]	sendsv;				//	送信実データバッファ

	/**
	 * Text built by SetClientInfo; it is queued when a CLIENTINFO header arrives.
	 */
	private char[]	clientinfo;			//	クライアント情報

	private int	status;					//	ステータス
	/**
	 * Last header status other than the two message headers, so that message handling can put
	 * status back afterwards.
	 */
	private int	old_status;				//	古いステータス

	private int	sendrequest;			//	送信要求フラグ

	private int	sendreq;				//	送信準備
	/**
	 * Set to -1 by Connect, 1 on REQUEST_DATA and 0 on SEND_DATA.
	 */
	private int	turn;					//	ターン

	/**
	 * Zero-based order taken from YOURORDER= by SetRecvOrder, e.g. 2 gives 1; GetID returns it.
	 */
	private int	nMyOrder;				//	自分のオーダー
	/**
	 * Picks the poll that is sent every 10 s: STATUS while false, POLLING while true.
	 */
	private boolean	matching;				//	マッチング成立フラグ

	/**
	 * Time in ms of the last poll check.
	 */
	private long pollingtimer;			//	ポーリング処理
	/**
	 * Time of the last send to the socket; queued lines go out only once more than 30 ms have
	 * passed since it.
	 */
	private long basesendtime;			//	送信時間
	/**
	 * True while recv holds text that is not yet handled; no new text is read until it is false.
	 */
	private boolean bRecv;			//	受信
	/**
	 * When true and send_message_flag is 0, SetRecv refuses to parse.
	 */
	private boolean bSendMessFlg;		//	メッセージ中
	/**
	 * Set to 1 when a SEND_MESSAGE OK is queued, and back to 0 when SetRecv has read a whole
	 * message.
	 */
	private int send_message_flag;		//	メッセージ中

	/**
	 * Set when a SEND_DATA header arrives; the caller clears it with SetRecvVsData.
	 */
	private boolean bRecvVsData;		// ネット対戦での楽曲データ

	private BsSocket _socket;

	private char[] onlineLoginID;	//セッションID

	/**
	 * 1 after 200 SEND_MESSAGE OK arrives, 2 while our own message or data is queued, and 10 after
	 * the peer's message is acknowledged.
	 */
	private int send_message_ok_state; //送信された時のステータスを溜め込んでおく

	/**
	 * Set by _event once an ORDER line is copied into recvsv; SetRecvOrder returns false while it
	 * is false.
	 */
	private boolean bRecvOrder; //対戦相手の受信ができたフラグ

	/**
	 * Read from the single character at recv[7] of a RETIRE line.
	 */
	private int retireNum;		//不戦勝か否かの判断

	/**
	 * True after a send step has handed data to the socket; setSendStart clears it so a caller can
	 * wait for the next send.
	 */
	private boolean sendComplete;		//送信完了フラグ

	private int uWait;

	private short onlineRecvStatus_Temp;
	private boolean onlineLoginFlg;

	private static int tempStatus = 0;


	private int TimeOutStatus;		//ネット対戦のタイムアウトをnoptに知らせるため

	private String LoginID; // ネットワークに接続しているID

	//タイマー
	private Timer m_Timer;
	/**
	 * Timer period in ms between runs of _msgProc.
	 */
	private static final int _socket_interval = 50;

	/**
	 * Puts almost every field back to its start value and drops the buffers, the socket and the
	 * timer reference. bRecvOrder, retireNum, sendComplete, send_message_flag, bSendMessFlg and
	 * LoginID keep their values. It neither closes the socket nor cancels the timer, so Disconnect
	 * does those first.
	 */
	private void _reset() {
		uWait = 0;

		nMyOrder = 0; // 自分のオーダー
		matching = false; // マッチング成立
		status = ONLINE_NONE; // ステータス

		recv = null;
		recvsv = null;
		recvbuf2 = null;

		old_status = 0; //

		send = null;
		sendsv = null;
		clientinfo = null;

		sendrequest = 0;
		sendmessage_cancel = 0;
		send_message_ok_state = 0;
		sendreq = 0;
		turn = 0;

		pollingtimer = 0;
		bRecv = false;
		bRecvVsData = false;
		bRecvDataStart = false;

		TimeOutStatus = 0;

		onlineLoginID = null;
		onlineLoginFlg = false;
		onlineRecvStatus_Temp = 0;

		_socket = null;

		basesendtime = 0;

		m_Timer = null;
	}

	public BsOnline() {
		_reset();
	}

	public boolean GetRecvVsData() {
		return bRecvVsData; // ネット対戦での楽曲データ
	}

	public boolean IsCopyRecvOrder() {
		return bRecvOrder;			//対戦相手の受け付け
	}

	public int GetRetireNum() {
		return retireNum;
	}

	//timer

	public void timerExpired(){

		// Catches every exception, because an exception leaving a TimerTask ends the
		// java.util.Timer thread and would stop all later polling.
		try {
			_msgProc();
		} catch (Exception e){
		}
	}

	/**
	 * Opens a session: tears down any earlier one, then allocates fresh buffers and a socket. The
	 * 50 ms timer starts only when the connect succeeds. On failure it returns false, with status
	 * left at ONLINE_CONNECT and no timer running.
	 */
	private boolean Connect(String ip, int port) {
		boolean rValue = true;
		// Cancels the old timer and closes the old socket before the buffers are replaced, so an
		// old timer does not keep running _msgProc next to the new one.
		Disconnect();
		//allocation
		recv = new char[5120];
		recvsv = new char[5120];
		recvbuf2 = new char[5120];
		send = new char[5120];
		sendsv = new char[5120];
		clientinfo = new char[256];
		onlineLoginID = new char[128];
		_socket = new BsSocket();
		status = ONLINE_CONNECT;

		if (_socket.connect(ip, port) == false) {
			rValue = false;
		} else {
			//setTimer
			m_Timer = new Timer(true);
			m_Timer.schedule(new TimerTask(){
				public void run() {
					timerExpired();
				}
			}, 0, _socket_interval);
			pollingtimer = System.currentTimeMillis(); // ポーリングタイムリセット
			basesendtime = System.currentTimeMillis();
			nMyOrder = 0;
			matching = false;
			send_message_ok_state = 0;
			turn = -1;
			ReconnectFlag = false;
		}
		return rValue;
	}

	/**
	 * Static, so every BsOnline shares it. While it is true, polls are held back and a session
	 * connect sends LOGIN= instead of CONNECT.
	 */
	private static boolean ReconnectFlag = false;

	/**
	 * Works like Connect but uses connectWithTimeout, and leaves matching, nMyOrder and turn at
	 * their reset values. It marks a reconnect only when a LoginID from an earlier login exists.
	 */
	private boolean ReConnect(String ip, int port) {
		boolean rValue = true;
		Disconnect();

		//allocation
		recv = new char[5120];
		recvsv = new char[5120];
		recvbuf2 = new char[5120];
		send = new char[5120];
		sendsv = new char[5120];
		clientinfo = new char[256];
		onlineLoginID = new char[128];
		_socket = new BsSocket();
		status = ONLINE_CONNECT;

		if (_socket.connectWithTimeout(ip, port) == false) {
			rValue = false;
		} else {
			//setTimer
			m_Timer = new Timer(true);
			m_Timer.schedule(new TimerTask(){
				public void run() {
					timerExpired();
				}
			}, 0, _socket_interval);
			pollingtimer = System.currentTimeMillis(); // ポーリングタイムリセット
			basesendtime = System.currentTimeMillis();
			if (LoginID != null) {
				ReconnectFlag = true;
			}
		}
		return rValue;
	}

	/**
	 * The public entry points use a fixed host and port 5330.
	 */
	public boolean Connect() {
		String ip = new String("online.example");
		int port = 5330;

		return Connect(ip, port);
	}

	public boolean ReConnect() {
		String ip = new String("online.example");
		int port = 5330;
		return ReConnect(ip, port);
	}

	/**
	 * Works whether or not a session is open, since the socket and the timer are checked for null.
	 * After it, GetStatus returns -1 and SetSend returns false.
	 */
	public void Disconnect() {
		if (_socket != null ) {
			_socket.disconnect();
		}
		if (m_Timer != null) {
			m_Timer.cancel();
		}
		_reset();
	}

	/**
	 * The test is strictly greater, so exactly limit ms elapsed still counts as not over.
	 */
	private boolean _isTimeOver(long elapsed, int limit) {
		return  elapsed > limit; // 経過時間が指定時間を超えたか
	}

	//通信
	private void _event() {
		// 回線の状態でメッセージを変えなければいけない
		String str_info = new String(clientinfo);
		// recv is captured here because the ORDER case replaces that buffer before it copies the
		// line.
		String str_status = new String(recv);

		// Called from _msgProc right after status is set from a header; any other status does
		// nothing here.
		switch (status) {
		case ONLINE_CLIENTINFO:
			String info = new String(clientinfo);
			_setsendend(info, info.length());
			break;
		case ONLINE_ORDER: // 自分が後攻の場合取らなきゃいけない
			recv = null;
			recv = new char[5120];
			// Copies into recvsv only up to getlength of the line, that is, before the first
			// double space; older chars past that length stay in recvsv.
			System.arraycopy(str_status.toCharArray(), 0, recvsv, 0,
					getlength(str_status));
			bRecvOrder = true;
			break;

		case ONLINE_CLOSE:
			Disconnect();
			break;

		case ONLINE_S_CONNECT:

			String request;
			String request_connect = new String("CONNECT");
			String relogin = new String("LOGIN=" + LoginID);
			// On reconnect the saved LoginID is sent as LOGIN=<id>; otherwise a plain CONNECT is
			// sent.
			if (ReconnectFlag) {
				request = relogin;
			} else {
				request = request_connect;
			}
			_setsendend(request, request.length());
			break;

		}
	}

	//すべての通信処理するところ

	private void _msgProc() {
		// Each tick runs four steps in order: read, send, poll, then match headers. str_info
		// covers the whole send buffer, so it is non-empty whenever any line is queued.
		String str_info = new String(send);
		String sendmessage_ok = new String("200 SEND_MESSAGE OK");
		String str_status = new String("STATUS");
		String str_request = new String("POLLING");

		String str = new String();
		// A dropped socket ends the session here, before any buffer is used.
		if (_socket.getDisconnectFlag() == true) {
			Disconnect();
			return;
		}

		// New text is read only when the previous text was handled and no SEND_DATA payload is
		// being held. Longer text is cut to the 5120-char buffer.
		if (bRecv == false) {
			if (bRecvDataStart == false) {
				_socket.receive();
				str = _socket.dequeueRecvData();
				if (str != null && 0 < str.length()) {
					System.arraycopy(str.toCharArray(), 0, recv, 0,
							Math.min(str.length(), recv.length));
					bRecv = true;
				}
			}
		}

		//送信
		if (_isTimeOver(System.currentTimeMillis() - basesendtime, 30) == true) {
			// Sends at most one line per step: _separate moves the first CRLF-terminated line of
			// send into sendsv and shifts the rest forward. E.g. with STATUS and POLLING queued,
			// STATUS goes now and POLLING on a later step.
			if (getlength(str_info) != 0) {
				sendsv = null;
				sendsv = new char[5120];
				str_info = null;
				_separate(send, sendsv);
				str_info = new String(sendsv).trim();
				if (str_info != null && 0 < getlength(str_info)) {
						_socket.enqueueSendData(str_info);
				}
				_socket.send();
				sendComplete = true;
				basesendtime = System.currentTimeMillis();
			} else {
				// Deferred message acknowledgements go out only when nothing else is queued, one
				// per step.
				if (0 < sendmessage_cancel) {
					send_message_flag = 1; // 全部送信しないと次を送らない
					_setsendend(sendmessage_ok, sendmessage_ok.length());
					--sendmessage_cancel;
				}
			}
		}

		//ポーリング
		if (matching == false) {
			// Every 10 s before matching, a STATUS poll is queued unless a connect is in progress
			// or a reconnect is pending; pollingtimer is reset even when the poll is skipped.
			if (_isTimeOver(System.currentTimeMillis() - pollingtimer, 10000) == true) {
				if ((status != ONLINE_S_CONNECT)
						&& (status != ONLINE_CONNECT) && !ReconnectFlag)
					_setsendend(str_status, str_status.length());
				pollingtimer = System.currentTimeMillis();
			}
		} else {
			// After matching the poll is POLLING, with the guards below; pollingtimer is reset
			// either way.
			if (_isTimeOver(System.currentTimeMillis() - pollingtimer,
					10000) == true) {
				if ((status != ONLINE_SEND_DATA)	// 楽曲送信中は送信禁止
						&& (status != ONLINE_CONNECT) // 接続中は送信禁止
						&& (status != ONLINE_S_CONNECT) // セッション接続中は送信禁止
						&& (str.indexOf("SEND_DATA") == -1) // 過去に要求したデータを受け取っていない場合は送信禁止
						&& (str.indexOf("REQUEST") == -1) // 過去に要求したデータを受け取っていない場合は送信禁止
						&& !ReconnectFlag)
					_setsendend(str_request, str_request.length());
				pollingtimer = System.currentTimeMillis();
			}
		}

		//受信
		int [] statusdata = { ONLINE_CLIENTINFO_AS, ONLINE_CLIENTINFO, ONLINE_ORDER, 	//ステータスコード
							  ONLINE_REQUEST_DATA_AS, ONLINE_REQUEST_DATA, __ONLINE_SEND_DATA,
							  ONLINE_RETIRE, ONLINE_SEND_MESSAGE_OK, ONLINE_SEND_MESSAGE, ONLINE_CONNECTED,
							  ONLINE_CLOSE, ONLINE_LOGIN_OK, ONLINE_STATUS, ONLINE_S_CONNECT, ONLINE_S_CONNECTED,
							  ONLINE_S_CLOSE, ONLINE_S_REQUEST, ONLINE_S_TIME, ONLINE_S_NG_CONNECT,
							  ONLINE_S_NG_ERR_ID, ONLINE_S_NG_EXITS_ID
							};

		// statusheader[i] maps to statusdata[i]. Matching is by substring and the first hit wins,
		// so each longer header comes before its prefix: CLIENTINFO AS before CLIENTINFO,
		// REQUEST_DATA AS before REQUEST_DATA, and 200 SEND_MESSAGE OK before SEND_MESSAGE.
		String [] statusheader = {"CLIENTINFO AS",					//ヘッダー
								  "CLIENTINFO",
								  "ORDER ",							//後攻の場合
								  "REQUEST_DATA AS",
								  "REQUEST_DATA",
								  "SEND_DATA",
								  "RETIRE",
								  "200 SEND_MESSAGE OK",
								  "SEND_MESSAGE",
								  "100 CONNECTED TO LIFEGAME",
								  "101 CLOSING CONNECTION",
								  "200 LOGIN OK",
								  "200 STATUS",
								  "100 CONNECTED TO SESSION",
								  "OK ID=",
								  "OK logout",
								  "OK login",
								  "OK time",
								  "NG connection",
								  "NG error ID",
								  "NG exists ID"
								 };

		boolean isFound = false;
		// The bound of 21 equals the length of both tables. Headers are searched in str, the text
		// dequeued during this call, so nothing matches on a step where nothing new was read.
		for (int i = 0; i < 21; i++) {
			if (bRecv == true) {
				if (str.indexOf(statusheader[i]) != -1) { //検索で引っかからない場合も考慮
					//ヘッダーが発見された
					isFound = true;
					// Cleared here and set again by _event once the new line is in recvsv, so
					// SetRecvOrder returns false until then.
					if (statusdata[i] == ONLINE_ORDER) {
						bRecvOrder = false;
					}
					status = statusdata[i];
					// Message headers don't overwrite old_status, so the status in force before a
					// message can be restored.
					if (status!=ONLINE_SEND_MESSAGE&&status!=ONLINE_SEND_MESSAGE_OK) {
						old_status=status;
					}
					if (status==ONLINE_SEND_MESSAGE_OK) {
						send_message_ok_state=1;
					}
					// A data request clears recv at once; only turn and status record it.
					if (status == ONLINE_REQUEST_DATA) {
						//		ヘッダーが　REQUEST_DATAの場合
						turn= 1;
						SetRecvStatusSuccess();
						return;
					}
					// The payload stays in recv: reading pauses through bRecvDataStart, and status
					// stays ONLINE_SEND_DATA until the caller decodes it and calls
					// SetRecvStatusSuccess.
					if (status == __ONLINE_SEND_DATA) {
						//		ヘッダーが　SEND_DATAの場合
						turn= 0;
						_setsendend("200 SEND_DATA OK","200 SEND_DATA OK".length());
						status=ONLINE_SEND_DATA;
						bRecvVsData=true;
						bRecv=false;
						bRecvDataStart=true;
						return;
					}
					// When sendreq is 0, the peer's message is acknowledged at once and status
					// goes back to its earlier value. recv is left in place so SetRecv can decode
					// the DATA= numbers. Otherwise the acknowledgement is counted in
					// sendmessage_cancel for the send step.
					if (status == ONLINE_SEND_MESSAGE) {
						//		ヘッダーが　SEND_MESSAGEの場合
						if (sendreq == 0) {
							send_message_flag = 1; // 全部送信しないと次を送らない
							_setsendend(sendmessage_ok,sendmessage_ok.length());
							send_message_ok_state=10;
							status=old_status;
							bRecv=false;
							return;
						} else {
							++sendmessage_cancel;
						}
						status = ONLINE_NONE;
						bRecv = false;
						return;
					}
					if (status == ONLINE_SEND_MESSAGE_OK) {
						//	ヘッダーが　SEND_MESSAGE_OKの場合
						status=old_status;
						SetRecvStatusSuccess();
						return;
					}
					if (status == ONLINE_RETIRE) {
						//		ヘッダーが　RETIREの場合
						_setsendend("200 RETIRE OK",("200 RETIRE OK".length()));
						bRecv= false;
						// Reads the one character after RETIRE and a space when the line starts
						// with them, e.g. RETIRE 2 gives 2; only one digit is read.
						String retirestring = new String(recv[7]+"");
						retireNum = Integer.parseInt(retirestring);
						SetRecvStatusSuccess();
						return;
					}

					// These branches only adjust login and matching state; each then goes through
					// _event and has recv cleared.
					if (status == ONLINE_S_CONNECT) {
						//送信

					} else if (status == ONLINE_S_CONNECTED) {
						//ログインして完了したとき。
						onlineLoginID = null;
						onlineLoginID = new char[128];
						LoginID = new String();
						if (0 < getlength(str)) {
							// LoginID is everything after "OK ID=". _reset does not clear it, so
							// it survives Disconnect and is used by ReConnect. onlineLoginID holds
							// it for this session, for Disconnect_Lifegame's QUIT.
							int id_p = str.indexOf(new String("OK ID="));
							if(id_p != -1) {
								LoginID = str.substring(id_p + 6, str.length());
								onlineLoginID = LoginID.toCharArray();
								onlineLoginFlg = true;
							}
						}

					} else if (status == ONLINE_S_REQUEST) {
						// Receiving "OK login" ends the reconnect state and turns on the matched
						// polling mode.
						ReconnectFlag = false;
						matching= true;
						status = ONLINE_S_REQUEST;
					} else if (status == ONLINE_S_CLOSE) {
						//		ヘッダーが"OK logout"の場合
					} else if (status == ONLINE_S_NG_CONNECT) {
						// A refused connection or a bad ID drops the login flag and empties the
						// stored session ID, so Disconnect_Lifegame then queues no QUIT.
						onlineLoginFlg = false;
						onlineLoginID = null;
						onlineLoginID = new char[128];
					} else if (status == ONLINE_S_NG_ERR_ID) {
						onlineLoginFlg = false;
						onlineLoginID = null;
						onlineLoginID = new char[128];
					} else if (status == ONLINE_S_NG_EXITS_ID) {
						status = ONLINE_S_NG_EXITS_ID;
					}

					// _event runs before recv is cleared; for ORDER it has already taken its own
					// copy.
					_event(); // 簡単なイベント処理
					SetRecvStatusSuccess(); // recv のクリア
					return;
				}
			}
		}
		// Text that matches no header is not kept: bRecv goes false so the next step reads again.
		if(isFound == false) {
			bRecv = false; //受信データ求む
		}
	}

	/**
	 * Queues QUIT only when a session ID is stored, and clears the login flag. The line leaves on
	 * a later timer step, so it is lost if Disconnect runs first and resets the send buffer.
	 */
	public void Disconnect_Lifegame() {
		if (onlineLoginID == null)
			return;
		String str_id = new String(onlineLoginID);
		String str_End = new String("QUIT");
		if (0 < getlength(str_id)) {
			_setsendend("QUIT",str_End.length());
			onlineLoginFlg = false;
		} else {
			return;
		}
	}

	///////////////////////////////
	private synchronized void _separate(char[] _org, char[] _new) {
		String org = new String(_org);
		String xkey = new String("\r\n");
		int len = org.indexOf(xkey);

		if (len > 0) {
			len = len + xkey.length();
			System.arraycopy(_org, 0, _new, 0, len);

			int ii = 0;
			for (ii = 0; ii < org.length() - len; ii++)
				_org[ii] = _org[ii + len];
			_org[ii++] = '\0';

			for (; ii < 5120; ii++)
				_org[ii] = '\0';
		}
	}

	///////////////////////////////
	private void _setbuffer(byte[] src, int size, char[] dest, int startIdx) {
		// Writes each 4-byte big-endian group of src as decimal text followed by '+', starting at
		// startIdx, then overwrites the last '+' with '\0'. Bytes 00 00 01 02 00 00 00 07 become
		// '258+7'. Bytes past the last full group of 4 are ignored.
		int count= size / 4;
		int srcPos = 0;
		int length= 0;
		for (int i= 0; i< count; i++) {
			int a = (src[srcPos] & 0xff) << 24;
			int b = (src[srcPos + 1] & 0xff) << 16;
			int c = (src[srcPos + 2] & 0xff) << 8;
			int d = (src[srcPos + 3] & 0xff);

			int value;
			value = a | b | c | d;

			srcPos += 4;
			String strbuf = new String(value + "+");
			// startIdx moves on by the previous piece's length, so the pieces follow one another.
			startIdx += length;
			length = strbuf.length();
			System.arraycopy(strbuf.toCharArray(), 0, dest, startIdx, length);
		}
		dest[startIdx + length - 1] = '\0';
	}
	///////////////////////////////
	private synchronized boolean _setsendend(String line, int size) {
		boolean bSET = false;
		String bu = new String(send);
		String xkey = new String("\r\n");

		int len = getlength(bu);
		if (len > 0) {
			len = len + xkey.length();
		}

		if (len + size+2 < 5120) {
			System.arraycopy(line.toCharArray(), 0, send,len, size);
			System.arraycopy(xkey.toCharArray(), 0, send, len + size,xkey.length());
			bSET = true;
		}
		return bSET;
	}

	///////////////////////////////
	private int getlength(String info) {
		// Gives the length of the trimmed text up to its first run of two spaces; trim also drops
		// '\0' padding and CR/LF at both ends. E.g. 'AB  C' gives 2 and 'A B' gives 3.
		int ii;
		int len = info.trim().length();
		String trimmed = info.trim();
		for (ii = 0; ii < info.trim().length(); ii++) {
			if (trimmed.charAt(ii) == ' ') {
				if (ii == info.trim().length() - 1)
					return info.trim().length() - 1;
				else if (trimmed.charAt(ii + 1) == ' ')
					return ii;
			}
		}
		return len;
	}

	/**
	 * Returns -1 before Connect or after Disconnect, ONLINE_ERROR when the socket reports a
	 * session error, and otherwise the last status.
	 */
	public int GetStatus() {
		if (_socket == null) {
			// ソケットタイムアウト
			return -1;
		} else if (_socket == null || !_socket.getSessionErrFlag()) {
			return status;
		} 
		
		return ONLINE_ERROR;
	}

	public int GetTimeOutStatus() {
		return TimeOutStatus;
	}

	public int GetRecvStatus() {
		return 0;
	}

	public int GetSendStatus() {
		return 0;
	}

	public int GetID() {
		return nMyOrder;
	}

	/**
	 * Also sets old_status, so a later message header restores this value.
	 */
	public void SetStatus(int status) {
		this.status = status;
		old_status = status;
	}

	public int GetMessage_ok_Status() {
		return send_message_ok_state;
	}
	public boolean SetMessage_ok_Status(int state) {
		send_message_ok_state= state;
		return true;
	}
	public boolean GetSessionLoginFlg() {
		return onlineLoginFlg;
	}
	public short GetSessionStatus() {
		return onlineRecvStatus_Temp;
	}
	public void SetSessionStatus(short stat) {
		onlineRecvStatus_Temp = stat;
	}
	//////////////////////////////
	public void SetSendEx(byte[] data, char[] snd, int size) {
		char[] value= new char[5120];
		System.arraycopy(snd, 0, value, 0, getlength(new String(snd)));
		_setbuffer(data, size, value, getlength(new String(value)));
		String str = new String(value); // 送るもの
		_setsendend(str, getlength(str));
		send_message_ok_state = 2; // 曲情報送信中
	}
	///////////////////////////////////////////////////////
	public boolean SetClientInfo(char[] fname, byte[] footsteps, int fsize,
			char[] author, char[] name) {
		// Builds '200 NAME=<url-encoded fname>&PARAM=<numbers>', with '&<name>' added when name is
		// given. The text is only stored here and is sent when a CLIENTINFO header arrives.
		// Returns false with nothing changed when fname is 256 chars or more by getlength. The
		// footsteps text must fit the 256-char work buffer.
		boolean ret= false;
		char[] work= new char[256];
		String strName= new String(fname);
		String strAuthor= new String();
		if (getlength(strName) < 256) {
			strName = BsOnlineUtil.urlEncode(strName);
			_setbuffer(footsteps, fsize, work, 0);
			clientinfo = null;
			clientinfo = new char[256];
			strAuthor = new String(author);
			String strParam= new String(work);
			String strName2 = (name != null) ? new String(name) : null;
			String param = strParam.trim();

			if (name == null) {
				clientinfo = new String("200 NAME=" + strName + "&PARAM="
						+ param).toCharArray();
			} else {
				clientinfo = new String("200 NAME=" + strName + "&PARAM="
						+ param + "&" + strName2).toCharArray();
			}
			ret= true;
		}
		return ret;
	}

	/**
	 * Accepts the match: queues 200 ORDER OK, switches polling to POLLING, and empties recvsv and
	 * bRecvOrder, so SetRecvOrder fails until another ORDER line arrives.
	 */
	public void SetMatchingSuccess() //マッチングが成立した場合OKを送信する
	{
		String val= "200 ORDER OK";
		_setsendend(val, val.length());									//ライフゲームにOKを送信
		status = ONLINE_MATCHING_SUCCESS;
		matching = true;
		recvsv = null;
		recvsv = new char[5120];
		bRecvOrder = false;

	}

	/**
	 * Switches polling to POLLING without sending anything.
	 */
	public void SetReconnect() {
		matching = true;
	}

	/**
	 * Counts the peer-message acknowledgements still waiting; the send step sends one of them per
	 * step while the send buffer is empty.
	 */
	private int sendmessage_cancel; // キャンセルされたっていうカウントを数えておく

	/**
	 * Decodes the numbers after the header rcv in recv into data, 4 big-endian bytes each; the
	 * first number starts after the first '=' and each later one after a '+'. E.g. header
	 * SEND_MESSAGE with recv 'SEND_MESSAGE DATA=1+2' gives 00 00 00 01 00 00 00 02. On success
	 * recv is zeroed and send_message_flag reset. Returns false if the header is absent, a number
	 * is 88 chars or longer, or data is too short.
	 */
	public boolean SetRecv(byte[] data, char[] rcv, int size) {
		// While a message send is under way and no OK has been queued, parsing is refused.
		if((bSendMessFlg == true) && (send_message_flag == 0)) {
			return false; //この時点で待ってもらっているためfalseとする
		}
		final String d_head = new String(rcv);
		final String srcValue = new String(recv);
		String _p= new String("+");
		String equalkey= new String("=");

		final int headerSize = getlength(d_head);
		int iiData= 0;

		int num = 0;

		int head_p1= 0;
		head_p1 = srcValue.indexOf(d_head);
		if (head_p1 != -1) {

			if (getlength(srcValue) - (head_p1 + headerSize) < 0) {
				return false;
			}
			String rest = new String(recv, headerSize + head_p1, getlength(srcValue)
					- (head_p1 + headerSize));

			int strLen = rest.length();
			int msg_len = 0;

			int rPos = rest.indexOf(equalkey) + 1; // 受信データの位置
			while (true) {

				char[] buffer = new char[0x58];

				if (iiData > 0) {
					rPos = rest.indexOf(_p);
					if (rPos == -1) {
						return false;
					}
					rPos++;
				}
				String valueText = new String(rest.toCharArray(), rPos, rest.length()
						- rPos);
				if (rPos != -1) {
					int fstop = valueText.indexOf(_p);
					if (fstop == -1)
						fstop = valueText.length();

					if (fstop >= buffer.length || num + 4 > data.length) {
						return false;
					}
					System.arraycopy(valueText.toCharArray(), 0, buffer, 0, fstop);
					buffer[fstop] = '\0';

					// A non-numeric field throws NumberFormatException to the caller.
					int value = Integer.parseInt(new String(buffer).trim());

					data[num] = (byte) ((value & 0xff000000) >> 24);
					data[num + 1] = (byte) ((value & 0x00ff0000) >> 16);
					data[num + 2] = (byte) ((value & 0x0000ff00) >> 8);
					data[num + 3] = (byte) ((value & 0x000000ff) >> 0);

					num += 4;

					msg_len = msg_len + rPos + fstop;

					// msg_len counts the chars of rest used so far; once it reaches the length,
					// every number has been read.
					if (strLen <= msg_len) //回避
					{
						for (int kk = 0; kk < getlength(srcValue); kk++) {
							recv[kk] = '\0';
						}
						send_message_flag = 0;
						return true;
					}

					rest = new String(rest.toCharArray(), rPos + fstop, rest.length()
							- (fstop + rPos));
					iiData++;
				}

			}
		}

		return false;
	}

	/**
	 * Reads one integer right after the header rcv in recv into sbuf[0..3], big-endian, then
	 * zeroes recv; e.g. 258 gives 00 00 01 02. Returns false if the header is missing or the
	 * number text is 16 chars or longer.
	 */
	public boolean SetRecvEx(byte[] sbuf, char[] rcv, int size)
	{
		boolean blnStat_for = false;
		char[] snd= new char[16];
		final String d_head = new String(rcv); // データヘッダ
		final String srcValue = new String(recv);

		final int headerSize = getlength(d_head);
		int strLen= 0;

		int head_p1= 0;
		head_p1 = srcValue.indexOf(d_head);

		if (head_p1 != -1) {
			int kk = 0;

			String rest;
			int count = getlength(srcValue) - (headerSize + head_p1);
			if (count < 0 || count >= snd.length) {
				return false;
			}
			rest= new String(recv, headerSize + head_p1, count);

			strLen = rest.length();

			System.arraycopy(recv, head_p1 + headerSize, snd, 0, strLen);
			snd[strLen] = '\0';

			int value = Integer
					.parseInt(new String(snd).trim());

			sbuf[0] = (byte) ((value & 0xff000000) >> 24);
			sbuf[1] = (byte) ((value & 0x00ff0000) >> 16);
			sbuf[2] = (byte) ((value & 0x0000ff00) >> 8);
			sbuf[3] = (byte) ((value & 0x000000ff) >> 0);

			for (kk = 0; kk < getlength(srcValue); kk++) {
				recv[kk] = '\0';
			}
			blnStat_for = true;

		}

		return blnStat_for;
	}

	// 対戦相手の情報（名前・パラメータ・オプション・自分のオーダー）を取り出す
	public boolean SetRecvOrder(char[] name, byte[] param, int size, char[] option, int index) {
		// Reads entry index from recvsv, which the parsing expects as '<index+1>=NAME=<url-encoded
		// name>&PARAM=<a+b+...>&<option>', with '&YOURORDER=<n>' after the entries. The decoded
		// name goes to name, up to size/4 numbers go to param as 4 big-endian bytes each, the
		// option text goes to option, and n-1 goes to nMyOrder. Index 0 looks for '1=NAME=' and
		// ends its option at '&2=NAME='.
		String paramkey = new String("&PARAM=");
		String srcValue = new String(recvsv);
		String namekey = new String(index + 1 + "=NAME=");
		char[] work = new char[256];
		String andkey = new String("&");
		String paramkey2 = new String("&PARAM=");
		String orderkey = new String("&YOURORDER=");
		String _p = new String("+");
		int num = 0;
		String nextkey = new String("&" + (index + 2) + "=NAME=");

		if (bRecvOrder == false) {
			return false;
		}

		int head_p1 = srcValue.indexOf(namekey);
		if (head_p1 != -1) {
			if (getlength(srcValue) - head_p1 < 0) {
				return false;
			}
			String entry = new String(recvsv, head_p1, getlength(srcValue) - head_p1);
			int param_p = entry.indexOf(paramkey);
			if (param_p != -1) {
				// 名前
				int nameLen = param_p - namekey.length();
				if (nameLen < 0 || nameLen > work.length) {
					return false;
				}
				System.arraycopy(recvsv, namekey.length() + head_p1, work, 0, nameLen);
				String strName = BsOnlineUtil.urlDecode(new String(work).trim());
				if (getlength(strName) + 1 >= name.length) {
					return false;
				}
				System.arraycopy(strName.toCharArray(), 0, name, 0, getlength(strName));
				name[getlength(strName)] = '\0';

				int and_p = new String(recvsv, head_p1 + param_p + 1,
						getlength(srcValue) - (head_p1 + param_p + 1)).indexOf(andkey);
				if (and_p != -1) {
					// パラメータ
					int param_p2 = entry.indexOf(paramkey2);
					String rest = new String(entry.toCharArray(), param_p2 + 1,
							entry.length() - (param_p2 + 1));
					int rPos = 6; // "PARAM=" の後ろ
					int stop = rest.indexOf(andkey);
					int order_p = rest.indexOf(orderkey);
					// Each value ends at the next '+' or '&', whichever comes first. Values are
					// taken only before &YOURORDER=, and an empty value ends the loop.
					for (int ii = 0; ii < size / 4; ii++) {
						int fstop = rest.indexOf(_p);
						if (ii >= size / 4 - 1 || stop >= fstop) {
							if (fstop != -1 && fstop < stop) {
								stop = fstop;
							}
							if (stop != -1 && stop <= order_p) {
								int valueLen = stop - rPos;
								if (valueLen == 0) {
									break;
								}
								char[] buffer = new char[64];
								if (valueLen < 0 || valueLen >= buffer.length) {
									return false;
								}
								System.arraycopy(rest.toCharArray(), rPos, buffer, 0, valueLen);
								buffer[valueLen] = '\0';
								rPos = valueLen + rPos + 1;
								int value = Integer.parseInt(new String(buffer).trim());
								// Values past the length of param are parsed but not stored.
								if (param != null && num + 4 <= param.length) {
									param[num] = (byte) ((value & 0xff000000) >> 24);
									param[num + 1] = (byte) ((value & 0x00ff0000) >> 16);
									param[num + 2] = (byte) ((value & 0x0000ff00) >> 8);
									param[num + 3] = (byte) ((value & 0x000000ff) >> 0);
								}
								num += 4;
							}
							rest = new String(rest.toCharArray(), rPos, rest.length() - rPos);
							rPos = 0;
							stop = rest.indexOf(andkey);
							order_p = rest.indexOf(orderkey);
						}
					}
				}

				// オプション
				int optStart = head_p1 + param_p + and_p + 2;
				// and_p was counted from just after the '&' of '&PARAM=', so optStart adds 2 to
				// land just past the '&' that ends the parameters.
				int next_p = srcValue.indexOf(nextkey);
				int optLen;
				if (next_p != -1) {
					optLen = next_p - optStart;
				} else {
					// For the last entry the option ends at &YOURORDER=; a negative length becomes
					// an empty option.
					optLen = srcValue.indexOf(orderkey) - optStart;
				}
				if (optLen < 0) {
					optLen = 0;
				}
				int optAvail = getlength(srcValue) - optStart;
				if (optStart < 0 || optAvail < 0 || optLen > optAvail
						|| optLen >= option.length) {
					return false;
				}
				System.arraycopy(new String(recvsv, optStart,
						getlength(srcValue) - optStart).toCharArray(), 0, option, 0, optLen);
				option[optLen] = '\0';

				// 自分のオーダー
				int order_p = srcValue.indexOf(orderkey);
				if (order_p != -1) {
					int orderLen = getlength(srcValue) - (orderkey.length() + order_p);
					char[] buffer = new char[64];
					if (orderLen < 0 || orderLen > buffer.length) {
						return false;
					}
					System.arraycopy(recvsv, order_p + orderkey.length(), buffer, 0, orderLen);
					// YOURORDER is 1-based in the text and is stored 0-based.
					nMyOrder = Integer.parseInt(new String(buffer).trim()) - 1;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Queues 'SEND_MESSAGE DATA=' followed by the '+'-separated decimals of data, the same form
	 * that SetRecv decodes.
	 */
	public void SetSendMessage(byte[] data, int size) {
		char[] value= new char[5120];
		String sbuf = new String("SEND_MESSAGE DATA=");
		System.arraycopy(sbuf.toCharArray(), 0, value, 0, sbuf.length());
		_setbuffer(data, size, value, getlength(new String(value)));
		String str = new String(value); // 送るもの
		_setsendend(str, getlength(str));
		send_message_ok_state = 2; // 曲情報送信中
		return;
	}
	///////////////////////////////
	public synchronized boolean SetSend(byte[] snd, int size) {
		boolean bSET= false;
		if (send == null)
			return bSET;
		String bu = new String(send);
		String xkey = new String("\r\n");
		String bu2 = new String(snd);
		int len = getlength(bu);
		if (len > 0) {
			len = len + xkey.length();
		}
		if (len + size + xkey.length() < 5120) {

			System.arraycopy(bu2.toCharArray(), 0, send, len, size);
			System.arraycopy(xkey.toCharArray(), 0, send, len + size,
					xkey.length());
			bSET = true;
		}

		return bSET;
	}

	///////////////////////////////
	public void SetRecvStatusSuccess() {
		bRecv = false;
		bRecvDataStart = false;
		recv = null;
		recv = new char[5120];
	}

	public void SetRecvVsData(boolean bOnlineVsData_Check) {

		bRecvVsData = bOnlineVsData_Check;
	}

	public boolean isSendComplete() {
		return sendComplete;
	}

	public void setSendStart() {
		sendComplete = false;
	}

	public static void setTempStatus(int n) {
		tempStatus = n;
	}

	/**
	 * Static, so it reports the shared ReconnectFlag.
	 */
	public static boolean isReconnecting() {
		return ReconnectFlag;
	}

	public void SetSendMessFlg(boolean sendMess) {
		bSendMessFlg = sendMess;
	}
}
