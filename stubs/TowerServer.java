// A stand-in for the game's server, for trying the online menus on this machine. It keeps its
// accounts, sessions, ratings and scores in memory. Start: java stubs/TowerServer.java 8765 [latest version]
// and point the JAD's Online-Server at http://localhost:8765/.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TowerServer {

	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, Integer> best = new HashMap<>();
	private final Map<String, Integer> ratings = new HashMap<>();
	// open sessions: id to the name whose score opened it
	private final Map<Integer, String> sessions = new HashMap<>();
	private int lastSession;
	private final String latest;

	TowerServer(String latest) {
		this.latest = latest;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		TowerServer server = new TowerServer(args.length > 1 ? args[1] : "1.1.0");
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", server::handle);
		http.start();
		System.out.println("tower server stand-in on http://localhost:" + port + "/");
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		if (exchange.getRequestMethod().equals("POST")) {
			DataInputStream in = new DataInputStream(exchange.getRequestBody());
			in.readInt();
			String version = in.readUTF();
			String account = in.readUTF();
			int session = in.readInt();
			answer(in.readUTF(), in, out, version, account, session);
		} else {
			// the lobby and catalog pages the game opens in the browser
			out.write(("Tower server stand-in: " + exchange.getRequestURI() + "\n").getBytes("UTF-8"));
		}
		exchange.sendResponseHeaders(200, bytes.size());
		exchange.getResponseBody().write(bytes.toByteArray());
		exchange.close();
	}

	private void answer(String command, DataInputStream in, DataOutputStream out, String version, String account,
			int session) throws IOException {
		switch (command) {
		case "nickname":
			// who is this phone: the owner of its open session
			String owner = sessions.get(session);
			out.writeInt(owner == null ? 0 : 1);
			out.writeUTF(owner == null ? "" : owner);
			break;
		case "login":
			login(text(in), text(in), out);
			break;
		case "rate":
			int rating = in.readInt();
			if (rating < 1 || rating > 10) {
				out.writeInt(0);
				out.writeUTF("Ratings go from 1 to 10.");
				break;
			}
			ratings.put(account.isEmpty() ? "guest" : account, rating);
			int sum = 0;
			for (int r : ratings.values()) {
				sum += r;
			}
			out.writeInt(1);
			out.writeUTF("Average " + sum / ratings.size() + " from " + ratings.size() + " ratings.");
			break;
		case "scores":
			scores(in.readInt(), in.readInt(), text(in), account, out);
			break;
		case "game":
			game(in.readInt(), text(in), account, out);
			break;
		case "M7RecommendGame":
			out.writeInt(1);
			if (newer(latest, version)) {
				out.writeInt(1);
				out.writeUTF("Tower " + latest);
			} else {
				out.writeInt(0);
			}
			break;
		default:
			out.writeInt(-1);
			out.writeUTF("Unknown request.");
		}
	}

	/** A new name makes an account with the password sent (none without one). */
	private void login(String name, String password, DataOutputStream out) throws IOException {
		if (name == null || !name.matches("[A-Za-z0-9]{1,10}")) {
			out.writeInt(-41);
			out.writeUTF("A name is 1 to 10 letters or digits.");
		} else if (!passwords.containsKey(name)) {
			passwords.put(name, password);
			out.writeInt(1);
			out.writeUTF("Welcome, " + name + "! Your account is ready.");
		} else if (String.valueOf(passwords.get(name)).equals(String.valueOf(password))) {
			out.writeInt(1);
			out.writeUTF("Welcome back, " + name + "!");
		} else {
			out.writeInt(-40);
			out.writeUTF("Wrong password for " + name + ".");
		}
	}

	/** name "" ends session level; otherwise level is name's score, which opens a session. */
	private void game(int level, String name, String account, DataOutputStream out) throws IOException {
		if (name.isEmpty()) {
			// an unknown session is over already
			sessions.remove(level);
			out.writeInt(0);
			out.writeUTF("Session closed.");
		} else if (passwords.containsKey(name) && !name.equals(account)) {
			out.writeInt(-1);
			out.writeUTF("That name belongs to another player.");
		} else {
			if (!best.containsKey(name) || best.get(name) < level) {
				best.put(name, level);
			}
			sessions.put(++lastSession, name);
			out.writeInt(lastSession);
			out.writeUTF("Score " + level + " saved. Your best is " + best.get(name) + ".");
		}
	}

	/**
	 * The table as the game's record reader takes it: title, size, the asker's rank (0 none),
	 * first row, count, then score, name, rank and a spare text a row.
	 */
	private void scores(int first, int count, String table, String account, DataOutputStream out) throws IOException {
		List<String> names = new ArrayList<>(best.keySet());
		names.sort((a, b) -> best.get(b) - best.get(a));
		out.writeUTF(table);
		out.writeInt(names.size());
		out.writeInt(names.indexOf(account) + 1);
		out.writeInt(first);
		int end = Math.min(names.size(), first + count);
		out.writeInt(Math.max(0, end - first));
		for (int i = first; i < end; i++) {
			out.writeInt(best.get(names.get(i)));
			out.writeUTF(names.get(i));
			out.writeInt(i + 1);
			out.writeUTF("");
		}
	}

	private static String text(DataInputStream in) throws IOException {
		boolean present = in.readBoolean();
		String text = in.readUTF();
		return present ? text : null;
	}

	private static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
			if (p != q) {
				return p > q;
			}
		}
		return false;
	}
}
