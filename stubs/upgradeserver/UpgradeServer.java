/*
 * Stand-in for the app's update servers (https://www.update-one.example/app/MyDvr and
 * https://www.update-two.example/app/MyDvr), which can't be had here: a small HTTP server on
 * 127.0.0.1 that serves a folder of files (<USER>/source.json, version.json,
 * version_<package>.json and the APKs and patches they name), with byte ranges for resumed
 * downloads. The system properties upgrade.server.1 and upgrade.server.2 point the app at it.
 */
package upgradeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpgradeServer {

	private static final Pattern RANGE = Pattern.compile("bytes=([0-9]+)-([0-9]*)");

	private final File dir;
	private HttpServer server;

	public UpgradeServer(File dir) {
		this.dir = dir;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The file at the request's path; a Range request gets that part of it (206), else all (200).
	 */
	private void serve(HttpExchange exchange) throws IOException {
		File file = new File(dir, exchange.getRequestURI().getPath());
		if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath()) || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		int code = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher matcher = range == null ? null : RANGE.matcher(range);
		if (matcher != null && matcher.matches()) {
			int from = Integer.parseInt(matcher.group(1));
			int to = matcher.group(2).isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(matcher.group(2)), body.length - 1);
			if (from > to) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
				exchange.sendResponseHeaders(416, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
			body = Arrays.copyOfRange(body, from, to + 1);
			code = 206;
		}
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
}
