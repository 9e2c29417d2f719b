package com.tordenix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * A stand-in for the SDK's ad server (the real one can't be had here). It listens on 127.0.0.1 and
 * answers the proxy-form requests that the SDK sends once http.proxyHost and http.proxyPort point
 * at it: the interstitial request from the ad list in ads.txt, any other GET from the files in its
 * folder (with "Range: bytes=N-"), and every other POST as a report, which it records.
 */
public class AdServerStub {
	/** A report that the stand-in received. */
	public static class Report {
		public final String url;
		public final String body;

		Report(String url, String body) {
			this.url = url;
			this.body = body;
		}

		@Override
		public String toString() {
			return url + " " + body;
		}
	}

	private final File dir;
	private final Map<String, String> ads = new HashMap<String, String>();
	private final List<Report> reports = new ArrayList<Report>();
	private HttpServer server;

	public AdServerStub(File dir) throws IOException {
		this.dir = dir;
		for (String line : Files.readAllLines(new File(dir, "ads.txt").toPath())) {
			if (!line.startsWith("#") && line.indexOf(' ') > 0) {
				ads.put(line.substring(0, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1));
			}
		}
	}

	/** Starts on a free port of 127.0.0.1 and returns the port. */
	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized List<Report> reports() {
		return new ArrayList<Report>(reports);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String url = exchange.getRequestURI().toString();
		String path = exchange.getRequestURI().getPath();
		try {
			if ("POST".equals(exchange.getRequestMethod())) {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				if (path.equals("/data/chaping.php")) {
					String reply = ads.getOrDefault(param(body, "Code"), "{TORDENIX0}");
					send(exchange, 200, reply.replace("NOW", "" + System.currentTimeMillis() / 1000).getBytes(StandardCharsets.UTF_8));
				} else {
					synchronized (this) {
						reports.add(new Report(url, body));
					}
					send(exchange, 200, "1".getBytes(StandardCharsets.UTF_8));
				}
				return;
			}
			File file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
			if (!file.isFile()) {
				send(exchange, 404, new byte[0]);
				return;
			}
			byte[] data = Files.readAllBytes(file.toPath());
			String range = exchange.getRequestHeaders().getFirst("Range");
			if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
				int from = Integer.parseInt(range.substring(6, range.length() - 1));
				exchange.getResponseHeaders().set("Content-Range",
						"bytes " + from + "-" + (data.length - 1) + "/" + data.length);
				byte[] rest = new byte[data.length - from];
				System.arraycopy(data, from, rest, 0, rest.length);
				send(exchange, 206, rest);
			} else {
				send(exchange, 200, data);
			}
		} finally {
			exchange.close();
		}
	}

	private static String param(String body, String name) {
		for (String pair : body.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	private static void send(HttpExchange exchange, int code, byte[] data) throws IOException {
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}
}
