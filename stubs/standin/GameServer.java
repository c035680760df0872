package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game's HTTP servers (not the real service): one plain server on this machine,
 * http://localhost:18930/, that the url_* settings name. It answers the requests the app makes,
 * worked out from what each request carries and from the users it keeps in memory. Every request
 * body is "json=" and URL-encoded JSON (or, for a GET, the same keys in the query string); every
 * JSON answer is HTTP 200 with an object, strings URL-encoded where the app URL-decodes them.
 * Maintenance, an update, news, a prize, paid users, receipt owners and a server that is down
 * are off until a test's own call sets them.
 */
public class GameServer {

	public static final int PORT = 18930;

	/** 対象アプリ: app id, package, activity class, name. The first four are bundled in the app. */
	private static final String[][] APPS = {
		{ "1", "com.veldevo.othello", "com.veldevo.othello.othello", "Othello" },
		{ "2", "com.veldevo.mahjong", "com.veldevo.mahjong.mahjong", "Mahjong" },
		{ "3", "com.veldevo.kiracle", "com.veldevo.kiracle.kiracle", "Kiracle" },
		{ "4", "com.veldevo.hanafuda", "com.veldevo.hanafuda.hanafuda", "Hanafuda" },
		{ "5", "com.veldevo.shogi", "com.veldevo.shogi.shogi", "Shogi" },
		{ "8", "com.veldevo.daifugou", "com.veldevo.daifugou.daifugou", "Daifugou" },
	};
	private static final int START_RANK_POINT = 1000;
	private static final int[] RANK_POINT_DELTA = { 0, 30, 10, -10, -30, -50 };	// 1位..4位, 5=リタイア
	private static final int[] GP_GAIN = { 0, 40, 30, 20, 10, 0 };
	private static final int BONUS_POINT = 10, SPECIAL_POINT = 100, SPECIAL_EVERY = 7;

	private static class User {
		String uid;
		long userId;
		String name;
		boolean nameRegistered;
		int carrier;
		String mail = "";
		int gender;
		boolean entered;
		Set<LocalDate> loginDays = new HashSet<>();
		List<Integer> results = new ArrayList<>();
	}
	private static class Code {
		User user;
		String pass;
		boolean used, valid = true;
	}

	private static HttpServer server;
	private static final SecureRandom random = new SecureRandom();
	private static final Map<String, User> users = new HashMap<>();
	/** Each device (a_uuid) and the user that last signed in on it. */
	private static final Map<String, User> devices = new HashMap<>();
	private static final Map<String, Code> codes = new HashMap<>();
	private static final Map<User, Code> userCode = new HashMap<>();
	private static final Set<String> paid = new HashSet<>();
	private static final Map<String, String> receiptOwners = new HashMap<>();
	private static long nextUserId;
	private static boolean maintenance, update, news, prize, down;
	private static LocalDate prizeStart;

	static {
		reset();
	}

	/** Starts listening on port 18930; a second call while running does nothing. */
	public static synchronized void start() {
		if (server != null) return;
		try {
			server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		} catch (Exception e) {
			throw new IllegalStateException("GameServer: port " + PORT, e);
		}
		server.createContext("/", GameServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Forgets every user, code and record and turns every test setting off. */
	public static synchronized void reset() {
		users.clear();
		devices.clear();
		codes.clear();
		userCode.clear();
		paid.clear();
		receiptOwners.clear();
		nextUserId = 100001;
		maintenance = update = news = prize = down = false;
	}

	// ---- test-only settings ----
	public static synchronized void setPaid(String uid) { paid.add(uid); }
	public static synchronized void setMaintenance(boolean on) { maintenance = on; }
	/** A forced update (verup 1) for every sign-in. */
	public static synchronized void setUpdate(boolean on) { update = on; }
	public static synchronized void setNews(boolean on) { news = on; }
	/** An open prize, from today for 14 days. */
	public static synchronized void setPrize(boolean on) { prize = on; prizeStart = LocalDate.now(); }
	/** Makes the receipt belong to that uid's user. */
	public static synchronized void setReceiptOwner(String receipt, String uid) { receiptOwners.put(receiptKey(receipt), uid); }
	/** A server that is down answers every request with 503. */
	public static synchronized void setDown(boolean on) { down = on; }

	// ---- dispatch ----
	private static void handle(HttpExchange ex) {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath();
			String base = "http://" + ex.getRequestHeaders().getFirst("Host");
			Object answer;
			synchronized (GameServer.class) {
				if (down) {
					ex.sendResponseHeaders(503, -1);
					return;
				}
				JSONObject req = request(ex.getRequestURI().getRawQuery(), new String(body, StandardCharsets.UTF_8));
				answer = route(path, req, base);
			}
			if (answer == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			String type = "application/json; charset=UTF-8";
			byte[] out;
			if (answer instanceof byte[]) {
				type = "image/png";
				out = (byte[]) answer;
			} else {
				if (answer instanceof String) type = "text/html; charset=UTF-8";
				out = answer.toString().getBytes(StandardCharsets.UTF_8);
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
			try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) {}
		} finally {
			ex.close();
		}
	}

	private static Object route(String path, JSONObject req, String base) throws Exception {
		switch (path) {
		case "/package_list": return packageList();
		case "/takeover_device": return takeoverDevice(req);
		case "/auth": return auth(req, base);
		case "/check_receipt": return checkReceipt(req);
		case "/takeover/issue_code": return issueCode(req);
		case "/takeover/check_code": return checkCode(req, false);
		case "/takeover/convert": return checkCode(req, true);
		case "/relation": return relation(req);
		case "/ctlgimg": return catalogImage(req);
		case "/prize/info": return prizeInfo(req, base);
		case "/prize/entry": return prizeEntry(req);
		case "/prize/page": return prizePage(req);
		case "/name/register": return nameRegister(req);
		case "/name/get": return nameGet(req);
		case "/result": return result(req);
		case "/news": return page("お知らせ", news ? "<h2>" + esc(newsTitle()) + "</h2><p>" + esc(newsMessage()) + "</p>" : "<p>お知らせはありません。</p>");
		case "/site": return sitePage();
		case "/login": return formPage("ログイン", "/login", req);
		case "/signup": return formPage("会員登録", "/signup", req);
		case "/billing_notes": return new JSONObject().put("message", enc("月額会員は毎月自動で更新されます。解約はストアの定期購入から行えます。"));
		case "/avatar": return page("アバター編集", "<p>アバターを選んでください。</p>");
		default: return null;
		}
	}

	// ---- sign-in ----

	/** GET /package_list → {"packageList":[every package of APPS, this app's among them]} */
	private static JSONObject packageList() throws Exception {
		JSONArray list = new JSONArray();
		for (String[] app : APPS) list.put(app[1]);
		return new JSONObject().put("packageList", list);
	}

	/**
	 * /takeover_device {carrier, uid, receipt} → {"status":1,"uuid":owner uid} when a test made
	 * the receipt belong to a user, {"status":2,"uuid":""} when no device holds it (the app then
	 * makes a new UUID), {"status":0} for a request with no receipt.
	 */
	private static JSONObject takeoverDevice(JSONObject req) throws Exception {
		String receipt = req.optString("receipt");
		if (receipt.isEmpty()) return new JSONObject().put("status", 0);
		String owner = receiptOwners.get(receiptKey(receipt));
		return new JSONObject().put("status", owner != null ? 1 : 2).put("uuid", owner != null ? owner : "");
	}

	/**
	 * /auth {uid, app_id, version_code, a_uuid, carrier, receipt, receipt_takeover} →
	 * {status (1 only for a uid a test marked paid), uid, carrier, course, user_id, name, message,
	 * maintenance, maintenance_url, verup, update_url, update_msg, news_flag, news_title,
	 * news_message, login_bonus_daycnt, login_bonus_point, login_bonus_n_daycnt,
	 * login_bonus_n_point, login_bonus_is_bonus}; uid, name, message, user_id, the urls and the
	 * news are URL-encoded. An empty uid gets one (carrier 23: the a_uuid). receipt_takeover 1
	 * with a receipt a test gave to another user signs in as that user. The login bonus counts the
	 * days in a row, up to today, on which this uid signed in: the first sign-in of a day gets
	 * 10 points, 100 on every 7th day (login_bonus_is_bonus 1); a second one that day gets 0.
	 * login_bonus_n_* is the next 7th day and its points. In maintenance only maintenance,
	 * maintenance_url and message are answered and nothing is recorded.
	 */
	private static JSONObject auth(JSONObject req, String base) throws Exception {
		JSONObject a = new JSONObject();
		if (maintenance) {
			return a.put("maintenance", 1).put("maintenance_url", enc(base + "/site"))
					.put("message", enc("ただいまメンテナンス中です。しばらくお待ちください。"));
		}
		int carrier = req.optInt("carrier");
		String uid = req.optString("uid");
		if (uid.isEmpty()) {
			uid = carrier == 23 && !req.optString("a_uuid").isEmpty() ? req.optString("a_uuid") : UUID.randomUUID().toString();
		}
		String owner = receiptOwners.get(receiptKey(req.optString("receipt")));
		if (req.optInt("receipt_takeover") == 1 && owner != null) uid = owner;
		User u = user(uid);
		if (!req.optString("a_uuid").isEmpty()) devices.put(req.optString("a_uuid"), u);
		if (carrier != 0) u.carrier = carrier;
		a.put("status", paid.contains(uid) ? 1 : 0).put("uid", enc(uid)).put("carrier", u.carrier).put("course", 0)
				.put("user_id", enc(String.valueOf(u.userId))).put("name", enc(u.name)).put("maintenance", 0);
		if (update) {
			a.put("verup", 1).put("update_url", enc("market://details?id=" + appPackage(req.optInt("app_id"))))
					.put("update_msg", enc("新しいバージョンがあります（現在のバージョン " + req.optInt("version_code") + "）。更新してください。"));
		} else {
			a.put("verup", 0);
		}
		a.put("news_flag", news ? 1 : 0);
		if (news) a.put("news_title", enc(newsTitle())).put("news_message", enc(newsMessage()));

		LocalDate today = LocalDate.now();
		boolean first = u.loginDays.add(today);
		int days = 0;
		while (u.loginDays.contains(today.minusDays(days))) days++;
		boolean special = days % SPECIAL_EVERY == 0;
		int next = (days / SPECIAL_EVERY + 1) * SPECIAL_EVERY;
		return a.put("login_bonus_daycnt", days).put("login_bonus_point", first ? (special ? SPECIAL_POINT : BONUS_POINT) : 0)
				.put("login_bonus_n_daycnt", next).put("login_bonus_n_point", SPECIAL_POINT)
				.put("login_bonus_is_bonus", first && special ? 1 : 0);
	}

	/**
	 * /check_receipt {uid, carrier, receipt} → {"ret":1,"status":1, now_user_id, now_user_gp,
	 * now_user_name, change_user_id, change_user_gp, change_user_name} (names plain) when a test
	 * made the receipt belong to another user; {"ret":1,"status":0} when it belongs to no other
	 * user; {"ret":0} for a request with no receipt or uid.
	 */
	private static JSONObject checkReceipt(JSONObject req) throws Exception {
		String uid = req.optString("uid"), receipt = req.optString("receipt");
		if (uid.isEmpty() || receipt.isEmpty()) return new JSONObject().put("ret", 0);
		String owner = receiptOwners.get(receiptKey(receipt));
		if (owner == null || owner.equals(uid)) return new JSONObject().put("ret", 1).put("status", 0);
		User now = user(uid), change = user(owner);
		return new JSONObject().put("ret", 1).put("status", 1)
				.put("now_user_id", now.userId).put("now_user_gp", gp(now)).put("now_user_name", now.name)
				.put("change_user_id", change.userId).put("change_user_gp", gp(change)).put("change_user_name", change.name);
	}

	// ---- takeover ----

	/**
	 * /takeover/issue_code {a_uid, carrier, pass} → {"ret":1,"code":"<9 digits>"}, kept with the
	 * user that last signed in on that device (a new code voids the user's earlier one); {"ret":0,"error":4} for an unknown user,
	 * {"ret":0,"error":2} for no password.
	 */
	private static JSONObject issueCode(JSONObject req) throws Exception {
		User u = deviceUser(req.optString("a_uid"));
		if (u == null) return new JSONObject().put("ret", 0).put("error", 4);
		if (req.optString("pass").isEmpty()) return new JSONObject().put("ret", 0).put("error", 2);
		String code;
		do {
			code = String.format("%09d", random.nextInt(1_000_000_000));
		} while (codes.containsKey(code));
		Code c = new Code();
		c.user = u;
		c.pass = req.optString("pass");
		Code old = userCode.put(u, c);
		if (old != null) old.valid = false;
		codes.put(code, c);
		return new JSONObject().put("ret", 1).put("code", code);
	}

	/**
	 * /takeover/check_code {a_uid, carrier, pass, code} → {"ret":1, before_user_id, before_gp,
	 * before_name (this device's user), after_user_id, after_gp, after_name (the code's user),
	 * names plain}. /takeover/convert {a_uid, carrier, pass, code, ver, receipt, app_id} → {"ret":1}
	 * after moving the code's user to a_uid (this device's earlier user is dropped) and using the
	 * code up. Errors {"ret":0,"error":E}: 1 no such code, 2 wrong password, 3 code replaced by a
	 * newer one, 4 the code's user is gone, 5 the code is this device's own, 10 code already used.
	 */
	private static JSONObject checkCode(JSONObject req, boolean convert) throws Exception {
		String aUid = req.optString("a_uid");
		Code c = codes.get(req.optString("code"));
		int error = c == null ? 1 : !c.pass.equals(req.optString("pass")) ? 2 : c.used ? 10 : !c.valid ? 3
				: users.get(c.user.uid) != c.user ? 4 : deviceUser(aUid) == c.user ? 5 : 0;
		if (error != 0) return new JSONObject().put("ret", 0).put("error", error);
		if (convert) {
			users.remove(c.user.uid);
			c.user.uid = aUid;
			users.put(aUid, c.user);
			devices.put(aUid, c.user);
			c.used = true;
			return new JSONObject().put("ret", 1);
		}
		User now = deviceUser(aUid);
		return new JSONObject().put("ret", 1)
				.put("before_user_id", now != null ? now.userId : 0).put("before_gp", now != null ? gp(now) : 0)
				.put("before_name", now != null ? now.name : "")
				.put("after_user_id", c.user.userId).put("after_gp", gp(c.user)).put("after_name", c.user.name);
	}

	// ---- catalog ----

	/**
	 * /relation {app_id} → {"ret":1, "count":N, "apps":[{package, class, url, name}, ...]}, every
	 * app but the asking one, all four strings URL-encoded; the first four are the bundled othello,
	 * mahjong, kiracle, hanafuda. The caller fills Main.m_AppJsonObj[i] = apps[i],
	 * m_nAppCtlgNum = count, and for entries from 4 on m_thum_buf[i] / m_main_buf[i] from
	 * /ctlgimg {"no":i,"type":"thum"} and {"no":i,"type":"main"} (each answers a PNG).
	 */
	private static JSONObject relation(JSONObject req) throws Exception {
		JSONArray apps = new JSONArray();
		for (String[] app : catalog(req.optInt("app_id"))) {
			apps.put(new JSONObject().put("package", enc(app[1])).put("class", enc(app[2]))
					.put("url", enc("market://details?id=" + app[1])).put("name", enc(app[3])));
		}
		return new JSONObject().put("ret", 1).put("count", apps.length()).put("apps", apps);
	}

	/** /ctlgimg {app_id, no, type "thum"|"main"} → image/png of that catalog entry (404 if none). */
	private static byte[] catalogImage(JSONObject req) throws Exception {
		List<String[]> list = catalog(req.optInt("app_id"));
		int no = req.optInt("no", -1);
		if (no < 0 || no >= list.size()) return null;
		boolean thumb = !"main".equals(req.optString("type"));
		return png(thumb ? 80 : 240, thumb ? 80 : 160, list.get(no)[1].hashCode() & 0xffffff);
	}

	// ---- prize ----

	/**
	 * /prize/info {imsi, imei, app_id, entry_from_app, uid, carrier_id} → {flag (0 no prize open,
	 * 1 open and this uid not entered, 2 entered), title, body, entry_url (this server's
	 * /prize/entry), tournament_type 2, start_at, end_at, mail (this uid's), force_name_change
	 * (1 while this uid has no registered name)}, strings URL-encoded. Answered with flag 0 also
	 * when no prize is open, since the app reads force_name_change from it.
	 */
	private static JSONObject prizeInfo(JSONObject req, String base) throws Exception {
		User u = req.optString("uid").isEmpty() ? new User() : user(req.optString("uid"));
		LocalDate start = prize ? prizeStart : LocalDate.now();
		return new JSONObject().put("flag", !prize ? 0 : u.entered ? 2 : 1)
				.put("title", enc(prize ? "大富豪杯" : "")).put("body", enc(prize ? "期間中の対戦成績上位の方に景品をお贈りします。" : ""))
				.put("entry_url", enc(base + "/prize/entry")).put("tournament_type", 2)
				.put("start_at", enc(start.toString().replace('-', '/'))).put("end_at", enc(start.plusDays(14).toString().replace('-', '/')))
				.put("mail", enc(u.mail)).put("force_name_change", u.nameRegistered ? 0 : 1);
	}

	/**
	 * /prize/entry {imsi, imei, openid, app_id, from_app, gmail+regist_mail 1, name+regist_name 1,
	 * uid, carrier} → {"ret":1} entered (mail and name kept), {"ret":2} name refused (see
	 * nameRefused), {"ret":0} no prize open or no mail known.
	 */
	private static JSONObject prizeEntry(JSONObject req) throws Exception {
		if (req.optString("uid").isEmpty()) return new JSONObject().put("ret", 0);
		User u = user(req.optString("uid"));
		String mail = req.optInt("regist_mail") == 1 ? req.optString("gmail") : u.mail;
		if (!prize || mail.isEmpty()) return new JSONObject().put("ret", 0);
		if (req.optInt("regist_name") == 1) {
			if (nameRefused(req.optString("name"), u)) return new JSONObject().put("ret", 2);
			u.name = req.optString("name");
			u.nameRegistered = true;
		}
		u.mail = mail;
		u.entered = true;
		return new JSONObject().put("ret", 1);
	}

	/** /prize/page (the app's WebView posts {imsi, imei, carrier_id, uid}) → HTML of the prize and this uid's entry. */
	private static String prizePage(JSONObject req) {
		User u = users.get(req.optString("uid"));
		if (!prize) return page("プライズ", "<p>現在開催中のプライズはありません。</p>");
		return page("大富豪杯", "<p>" + prizeStart + " ～ " + prizeStart.plusDays(14) + "</p>"
				+ (u != null && u.entered ? "<p>" + esc(u.name) + " さん、エントリー済みです（" + esc(u.mail) + "）。</p>" : "<p>未エントリーです。</p>"));
	}

	// ---- name ----

	/** /name/register {app_id, uid, carrier, regist_name} → {"ret":1} kept, {"ret":2} refused, {"ret":0} no uid. */
	private static JSONObject nameRegister(JSONObject req) throws Exception {
		if (req.optString("uid").isEmpty()) return new JSONObject().put("ret", 0);
		User u = user(req.optString("uid"));
		String name = req.optString("regist_name");
		if (nameRefused(name, u)) return new JSONObject().put("ret", 2);
		u.name = name;
		u.nameRegistered = true;
		return new JSONObject().put("ret", 1);
	}

	/** /name/get {app_id, uid, carrier} → {"ret":1, name (URL-encoded), force_name_change 0|1}, {"ret":0} unknown uid. */
	private static JSONObject nameGet(JSONObject req) throws Exception {
		User u = users.get(req.optString("uid"));
		if (u == null) return new JSONObject().put("ret", 0);
		return new JSONObject().put("ret", 1).put("name", enc(u.name)).put("force_name_change", u.nameRegistered ? 0 : 1);
	}

	/** Empty, ゲスト/ｹﾞｽﾄ + digits, wider than 14 (a full-width char counts 2) or registered by another user. */
	private static boolean nameRefused(String name, User self) {
		int width = 0;
		for (char ch : name.toCharArray()) width += ch < 0x80 || (ch >= 0xff61 && ch <= 0xff9f) ? 1 : 2;
		if (name.trim().isEmpty() || width > 14 || name.matches("^(ゲスト|ｹﾞｽﾄ)[0-9]+.*")) return true;
		for (User o : users.values()) if (o != self && o.nameRegistered && o.name.equals(name)) return true;
		return false;
	}

	// ---- online result ----

	/**
	 * /result — the online match result report. Request {uid, name (optional; else the kept
	 * name), result (1..4 the place, 5 retire), gender (optional, 0 male 1 female)}. The server
	 * keeps each result with that uid's user; a user's rank point is 1000 plus, per result in
	 * order, +30/+10/-10/-30/-50 (never below 0), its GP 40/30/20/10/0 per result. Players are
	 * ranked by rank point (ties: lower user_id first) among the users that hold results. Answer:
	 * {"ret":1, rank_point, rank_point_before, total_rank, total_rank_before (the place before
	 * this result), total_player, gp (won now), gp_total, shogo, shogo_before (title index
	 * clamp((rank_point-900)/100, 0, 9)), games, upper:[[name, total_rank, gender], ...] (up to 7
	 * players just above, nearest last), downer:[...] (up to 7 just below, nearest first)}, names
	 * plain as RankingView.createRankingUser takes them. {"ret":0} for no uid or a result outside 1..5.
	 */
	private static JSONObject result(JSONObject req) throws Exception {
		int r = req.optInt("result");
		if (req.optString("uid").isEmpty() || r < 1 || r > 5) return new JSONObject().put("ret", 0);
		User u = user(req.optString("uid"));
		if (!req.optString("name").isEmpty()) u.name = req.optString("name");
		u.gender = req.optInt("gender", u.gender);
		int before = rankPoint(u);
		int placeBefore = place(u, before);
		u.results.add(r);
		int point = rankPoint(u), place = place(u, point);
		List<User> ranked = ranked();
		JSONArray upper = new JSONArray(), downer = new JSONArray();
		for (int i = Math.max(0, place - 1 - 7); i < place - 1; i++) upper.put(row(ranked.get(i), i + 1));
		for (int i = place; i < Math.min(ranked.size(), place + 7); i++) downer.put(row(ranked.get(i), i + 1));
		return new JSONObject().put("ret", 1).put("rank_point", point).put("rank_point_before", before)
				.put("total_rank", place).put("total_rank_before", placeBefore).put("total_player", ranked.size())
				.put("gp", GP_GAIN[r]).put("gp_total", gp(u)).put("shogo", shogo(point)).put("shogo_before", shogo(before))
				.put("games", u.results.size()).put("upper", upper).put("downer", downer);
	}

	private static int rankPoint(User u) {
		int p = START_RANK_POINT;
		for (int r : u.results) p = Math.max(0, p + RANK_POINT_DELTA[r]);
		return p;
	}

	private static int gp(User u) {
		int g = 0;
		for (int r : u.results) g += GP_GAIN[r];
		return g;
	}

	private static int shogo(int point) {
		return Math.max(0, Math.min(9, (point - 900) / 100));
	}

	private static List<User> ranked() {
		List<User> list = new ArrayList<>();
		for (User o : users.values()) if (!o.results.isEmpty()) list.add(o);
		list.sort((x, y) -> rankPoint(x) != rankPoint(y) ? rankPoint(y) - rankPoint(x) : Long.compare(x.userId, y.userId));
		return list;
	}

	/** 1 + the ranked players, other than u, ahead of u if u had this point. */
	private static int place(User u, int point) {
		int p = 1;
		for (User o : ranked()) {
			if (o != u && (rankPoint(o) > point || (rankPoint(o) == point && o.userId < u.userId))) p++;
		}
		return p;
	}

	private static JSONArray row(User o, int place) {
		return new JSONArray().put(o.name).put(place).put(o.gender);
	}

	// ---- pages ----

	private static String sitePage() {
		StringBuilder sb = new StringBuilder("<ul>");
		for (String[] app : APPS) sb.append("<li><a href=\"market://details?id=").append(app[1]).append("\">").append(app[3]).append("</a></li>");
		return page("テーブルゲーム", sb.append("</ul>").toString());
	}

	/** GET: the form; POST with id: a greeting for that id. */
	private static String formPage(String title, String action, JSONObject req) {
		if (!req.optString("id").isEmpty()) return page(title, "<p>" + esc(req.optString("id")) + " さん、" + title + "しました。</p>");
		return page(title, "<form method=\"post\" action=\"" + action + "\"><input name=\"id\"><input name=\"password\" type=\"password\">"
				+ "<input type=\"submit\" value=\"" + title + "\"></form>");
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>";
	}

	private static String newsTitle() {
		return "お知らせ（" + LocalDate.now() + "）";
	}

	private static String newsMessage() {
		return "いつもご利用ありがとうございます。本日 " + LocalDate.now() + " の更新情報です。";
	}

	// ---- helpers ----

	/** The user of that uid, made on first sight with the next user id and a guest name. */
	/** The user that last signed in on the device (a_uuid), or the one whose uid it is. */
	private static User deviceUser(String aUid) {
		User u = devices.get(aUid);
		return (u != null) ? u : users.get(aUid);
	}

	private static User user(String uid) {
		User u = users.get(uid);
		if (u == null) {
			u = new User();
			u.uid = uid;
			u.userId = nextUserId++;
			u.name = "ゲスト" + u.userId;
			users.put(uid, u);
		}
		return u;
	}

	private static List<String[]> catalog(int appId) {
		List<String[]> list = new ArrayList<>();
		for (String[] app : APPS) if (!app[0].equals(String.valueOf(appId))) list.add(app);
		return list;
	}

	private static String appPackage(int appId) {
		for (String[] app : APPS) if (app[0].equals(String.valueOf(appId))) return app[1];
		return APPS[APPS.length - 1][1];
	}

	/** A receipt is known by its purchase token when it is JSON that has one, else by its text. */
	private static String receiptKey(String receipt) {
		try {
			JSONObject o = new JSONObject(receipt);
			if (o.has("purchaseToken")) return o.getString("purchaseToken");
		} catch (Exception e) {
		}
		return receipt;
	}

	/** The request's keys: the body's json= field, else the form or query fields. */
	private static JSONObject request(String query, String body) throws Exception {
		JSONObject req = new JSONObject();
		for (String src : new String[] { query, body }) {
			if (src == null) continue;
			for (String pair : src.split("&")) {
				int eq = pair.indexOf('=');
				if (eq <= 0) continue;
				String key = pair.substring(0, eq), value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				if (key.equals("json")) {
					JSONObject j = new JSONObject(value);
					for (Iterator<String> it = j.keys(); it.hasNext();) {
						String k = it.next();
						req.put(k, j.get(k));
					}
				} else {
					req.put(key, value);
				}
			}
		}
		return req;
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A w x h RGB PNG of that colour with a darker 3 px frame. */
	private static byte[] png(int w, int h, int rgb) throws Exception {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				boolean frame = x < 3 || y < 3 || x >= w - 3 || y >= h - 3;
				int c = frame ? (rgb >> 1) & 0x7f7f7f : rgb;
				raw.write(c >> 16 & 0xff);
				raw.write(c >> 8 & 0xff);
				raw.write(c & 0xff);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(raw.toByteArray());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		byte[] ihdr = { 0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 };
		chunk(out, "IHDR", ihdr);
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		writeInt(out, data.length);
		out.write(t, 0, 4);
		out.write(data, 0, data.length);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16 & 0xff);
		out.write(v >>> 8 & 0xff);
		out.write(v & 0xff);
	}
}
