/*
 * Requests reach the catalogue only between start() and stop(), and stop() needs a prior start(),
 * since it restores the saved proxy settings and shuts the server that start() created.
 */
package com.qualatia.notificationmediacontrols.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands for the Last.fm web service (ws.audioscrobbler.com/2.0/): a small HTTP server on
 * 127.0.0.1 that answers album.search, track.search and track.getInfo in Last.fm's JSON shapes
 * from a small catalogue it searches. The app's Last.fm URL is left as written: start() points the
 * JVM's http.proxyHost/http.proxyPort at this server and stop() puts them back.
 */
public class LastFmStandIn {

	private final List<String[]> catalogue = new ArrayList<>();
	private final Map<String, String> saved = new HashMap<>();
	private HttpServer server;

	/** Adds a track: artist, album, track name, duration in ms, position on the album. */
	public LastFmStandIn track(String artist, String album, String name, long duration, int position) {
		catalogue.add(new String[] {artist, album, name, Long.toString(duration), Integer.toString(position)});
		return this;
	}

	public LastFmStandIn start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		for (String key : new String[] {"http.proxyHost", "http.proxyPort"}) {
			saved.put(key, System.getProperty(key));
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		return this;
	}

	public void stop() {
		for (Map.Entry<String, String> e : saved.entrySet()) {
			if (e.getValue() == null) {
				System.clearProperty(e.getKey());
			} else {
				System.setProperty(e.getKey(), e.getValue());
			}
		}
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
			}
		}
		String body;
		try {
			body = reply(q).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String decode(String s) throws UnsupportedEncodingException {
		return URLDecoder.decode(s, "UTF-8");
	}

	private static boolean contains(String value, String part) {
		return part != null && value.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
	}

	/**
	 * The api_key parameter is ignored here, unlike the real Last.fm service, which rejects calls
	 * without a valid key; an unknown method also gets error 6, where Last.fm answers error 3.
	 */
	private JSONObject reply(Map<String, String> q) throws JSONException {
		String method = q.get("method");
		JSONArray found = new JSONArray();
		if ("album.search".equals(method)) {
			List<String> seen = new ArrayList<>();
			for (String[] t : catalogue) {
				if (contains(t[1], q.get("album")) && !seen.contains(t[0] + "\n" + t[1])) {
					seen.add(t[0] + "\n" + t[1]);
					found.put(new JSONObject().put("name", t[1]).put("artist", t[0]));
				}
			}
			return new JSONObject().put("results", new JSONObject().put("albummatches", new JSONObject().put("album", found)));
		}
		if ("track.search".equals(method)) {
			for (String[] t : catalogue) {
				if (contains(t[2], q.get("track")) && contains(t[0], q.get("artist"))) {
					found.put(new JSONObject().put("name", t[2]).put("artist", t[0]));
				}
			}
			return new JSONObject().put("results", new JSONObject().put("trackmatches", new JSONObject().put("track", found)));
		}
		if ("track.getInfo".equals(method)) {
			for (String[] t : catalogue) {
				if (t[0].equalsIgnoreCase(q.get("artist")) && t[2].equalsIgnoreCase(q.get("track"))) {
					JSONObject album = new JSONObject().put("artist", t[0]).put("title", t[1])
							.put("@attr", new JSONObject().put("position", t[4]));
					return new JSONObject().put("track", new JSONObject().put("name", t[2]).put("duration", t[3]).put("album", album));
				}
			}
		}
		return new JSONObject().put("error", 6).put("message", "Track not found");
	}
}
