// Stand-in for the song search server (search.php), which can't be had here. It searches its own
// small catalogue of song titles for the words of the query and answers as the server does: a JSON
// array of objects with "title" and "link", empty when nothing matches. It listens on this
// machine only; the app reaches it through the songSearchUrl setting.
package songsearch;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongSearchServer {

	private static final String[] CATALOGUE = {
		"Traditional - Amazing Grace",
		"Traditional - House of the Rising Sun",
		"Stephen Foster - Oh! Susanna",
		"Traditional - Scarborough Fair",
		"Traditional - When the Saints Go Marching In",
		"Traditional - Oh My Darling, Clementine",
		"Traditional - Home on the Range",
		"Traditional - Red River Valley",
		"Traditional - Swing Low, Sweet Chariot",
		"Robert Burns - Auld Lang Syne",
		"Franz Gruber - Silent Night",
		"James Lord Pierpont - Jingle Bells",
		"Stephen Foster - Camptown Races",
		"Stephen Foster - Beautiful Dreamer",
		"Traditional - Greensleeves",
	};

	private final HttpServer server;

	/** Starts the server on a free port of this machine. */
	public SongSearchServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/jimi/search.php", exchange -> {
			byte[] body;
			try {
				body = search(parameter(exchange.getRequestURI().getRawQuery(), "query")).toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** The address of search.php, as the songSearchUrl setting takes it. */
	public String url() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/jimi/search.php";
	}

	public void stop() {
		server.stop(0);
	}

	private static String parameter(String rawQuery, String name) {
		if (rawQuery != null)
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && pair.substring(0, eq).equals(name))
					return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		return "";
	}

	/** Titles that hold every word of the query, whatever their case. */
	static JSONArray search(String query) throws JSONException {
		String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
		JSONArray results = new JSONArray();
		for (int i = 0; i < CATALOGUE.length; i++) {
			String title = CATALOGUE[i].toLowerCase(Locale.ROOT);
			boolean all = !query.trim().isEmpty();
			for (String word : words)
				all &= title.contains(word);
			if (all)
				results.put(new JSONObject().put("title", CATALOGUE[i]).put("link", String.valueOf(i)));
		}
		return results;
	}
}
