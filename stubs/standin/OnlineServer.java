/*
 * Stand-in for the online battle server (a plain TCP server, not the real one). It listens on port
 * 5330, the port BsOnline names for online.example; stubs/hosts points that name at this machine.
 * It speaks BsOnline's line protocol: sessions, client info, tables of four that its own players
 * fill when no other player comes, chat relayed between the players of a table, retire and close.
 * Every line it sends waits until the answer to its previous line has come.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnlineServer {

	public static final int PORT = 5330;
	static final int SEATS = 4;
	/** How long a table waits for more players before the stand-in's own players take the empty seats. */
	static final long TABLE_WAIT_MS = 300;

	private static ServerSocket server;
	private static final List<Session> sessions = new ArrayList<>();
	private static final Map<String, Session> byId = new HashMap<>();
	private static final List<Table> tables = new ArrayList<>();
	private static Table open;			// the table still taking players
	private static int nextId;
	private static String lastMessage;
	private static String lastQuit;

	/** Starts listening on PORT; does nothing when already running. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
		final ServerSocket ss = server;
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Session s = new Session(ss.accept());
					synchronized (OnlineServer.class) {
						sessions.add(s);
					}
					s.start();
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}, "OnlineServer");
		t.setDaemon(true);
		t.start();
	}

	/** Closes the server and every session and forgets all tables. */
	public static synchronized void stop() {
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException e) {
		}
		server = null;
		for (Session s : sessions) {
			s.close();
		}
		sessions.clear();
		byId.clear();
		tables.clear();
		open = null;
		lastMessage = null;
		lastQuit = null;
	}

	/** The stand-in's player at seat (1-based, as in ORDER) sends chat data (e.g. "3+2") to its table. */
	public static synchronized void say(int seat, String data) {
		for (Table t : tables) {
			if (t.isStandIn(seat)) {
				t.relay(null, "SEND_MESSAGE DATA=" + data);
			}
		}
	}

	/** The stand-in's player at seat (1-based) leaves its table: the players there get RETIRE. */
	public static synchronized void retire(int seat) {
		for (Table t : tables) {
			if (t.isStandIn(seat)) {
				t.leave(seat - 1);
			}
		}
	}

	/** Ends every session with 101 CLOSING CONNECTION. */
	public static synchronized void close() {
		for (Session s : sessions) {
			s.post("101 CLOSING CONNECTION", null);
		}
	}

	/** The data of the last SEND_MESSAGE a player sent, or null. */
	public static synchronized String lastMessage() {
		return lastMessage;
	}

	/** The session ID of the last player that sent QUIT, or null. */
	public static synchronized String lastQuit() {
		return lastQuit;
	}

	// A player's info is "NAME=..&PARAM=..[&option]", as the client's CLIENTINFO answer gives it.
	private static synchronized void join(Session s, String info) {
		if (open == null) {
			final Table t = new Table();
			open = t;
			tables.add(t);
			Thread timer = new Thread(() -> {
				try {
					Thread.sleep(TABLE_WAIT_MS);
				} catch (InterruptedException e) {
				}
				fill(t);
			}, "OnlineServer table");
			timer.setDaemon(true);
			timer.start();
		}
		Table t = open;
		for (int i = 0; i < SEATS; i++) {
			if (t.info[i] == null) {
				t.info[i] = info;
				t.human[i] = s;
				s.table = t;
				s.seat = i;
				break;
			}
		}
		if (t.info[SEATS - 1] != null) {
			fill(t);
		}
	}

	// Seats the stand-in's players in the empty seats (they take the first player's param and
	// option) and sends each player the ORDER.
	private static synchronized void fill(Table t) {
		if (open != t) {
			return;
		}
		open = null;
		String first = t.info[0];
		String rest = first.substring(first.indexOf("&PARAM="));
		for (int i = 0; i < SEATS; i++) {
			if (t.info[i] == null) {
				t.info[i] = "NAME=COM" + (i + 1) + rest;
			}
		}
		StringBuilder order = new StringBuilder("ORDER ");
		for (int i = 0; i < SEATS; i++) {
			order.append(i == 0 ? "" : "&").append(i + 1).append('=').append(t.info[i]);
		}
		for (int i = 0; i < SEATS; i++) {
			if (t.human[i] != null) {
				t.human[i].post(order + "&YOURORDER=" + (i + 1), "200 ORDER OK");
			}
		}
	}

	private static synchronized void received(Session s, String line) {
		if (line.equals("CONNECT")) {
			String id = String.valueOf(++nextId);
			byId.put(id, s);
			s.id = id;
			s.post("OK ID=" + id, null);
			s.post("CLIENTINFO", "200 NAME=");
		} else if (line.startsWith("LOGIN=")) {
			// A reconnect takes over the session of that ID, seat included.
			Session old = byId.get(line.substring(6));
			if (old == null) {
				s.post("NG error ID", null);
				return;
			}
			byId.put(line.substring(6), s);
			s.id = line.substring(6);
			s.table = old.table;
			s.seat = old.seat;
			old.table = null;
			if (s.table != null) {
				s.table.human[s.seat] = s;
			}
			s.post("OK login", null);
		} else if (line.startsWith("200 NAME=")) {
			join(s, line.substring(4));
		} else if (line.startsWith("SEND_MESSAGE DATA=")) {
			lastMessage = line.substring(18);
			s.post("200 SEND_MESSAGE OK", null);
			if (s.table != null) {
				s.table.relay(s, line);
			}
		} else if (line.equals("QUIT")) {
			lastQuit = s.id;
			s.post("OK logout", null);
			left(s);
		}
		// STATUS and POLLING need no answer; the other "200 ..." lines are answers (see Session).
	}

	private static synchronized void left(Session s) {
		if (s.table != null) {
			Table t = s.table;
			s.table = null;
			if (open == t) {
				t.info[s.seat] = null;
				t.human[s.seat] = null;
			} else {
				t.leave(s.seat);
			}
		}
	}

	static class Table {
		final String[] info = new String[SEATS];
		final Session[] human = new Session[SEATS];

		boolean isStandIn(int seat) {
			return this != open && 1 <= seat && seat <= SEATS && info[seat - 1] != null
					&& human[seat - 1] == null;
		}

		void relay(Session from, String line) {
			for (Session s : human) {
				if (s != null && s != from) {
					s.post(line, "200 SEND_MESSAGE OK");
				}
			}
		}

		void leave(int i) {
			info[i] = null;
			human[i] = null;
			for (Session s : human) {
				if (s != null) {
					s.post("RETIRE " + (i + 1), "200 RETIRE OK");
				}
			}
		}
	}

	/** One client connection: its reader thread and the lines waiting to go out. */
	static class Session extends Thread {
		final Socket socket;
		final ArrayDeque<String[]> out = new ArrayDeque<>();	// {line, answer awaited or null}
		String awaited;
		String id;			// the session ID that CONNECT gave or LOGIN took over
		Table table;
		int seat;

		Session(Socket socket) {
			super("OnlineServer session");
			this.socket = socket;
			setDaemon(true);
		}

		@Override
		public void run() {
			post("100 CONNECTED TO SESSION", null);
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					synchronized (this) {
						if (awaited != null && line.startsWith(awaited)) {
							awaited = null;
							flush();
						}
					}
					received(this, line);
				}
			} catch (IOException e) {
				// closed
			}
			synchronized (OnlineServer.class) {
				sessions.remove(this);
			}
			left(this);
			close();
		}

		synchronized void post(String line, String answer) {
			out.add(new String[] { line, answer });
			flush();
		}

		// Sends waiting lines up to the next one that needs an answer.
		private void flush() {
			try {
				OutputStream os = socket.getOutputStream();
				while (awaited == null && !out.isEmpty()) {
					String[] l = out.poll();
					os.write((l[0] + "\r\n").getBytes(StandardCharsets.UTF_8));
					os.flush();
					awaited = l[1];
				}
			} catch (IOException e) {
				out.clear();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
