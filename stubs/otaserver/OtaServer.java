/*
 * Stand-in for the OTA patch server (https://ota.example/fota/api/v1/c/<appKey>), which can't be
 * had here: a small HTTP server on 127.0.0.1 that answers patch queries from a folder of patches
 * and serves the patch files. The system property sdkota.ota.url points the app at it.
 */
package otaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * The folder holds <model>/<version>.zip for each patch, optionally with <version>.md5 beside it
 * holding the md5 the server announces (else the file's own). A query for a model and version gets
 * the newest higher version (status 200) or status 501.
 */
public class OtaServer {

	public static final String QUERY_PATH = "/fota/api/v1/c/";

	private final File patchDir;
	private HttpServer server;

	public OtaServer(File patchDir) {
		this.patchDir = patchDir;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(QUERY_PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				query(exchange);
			}
		});
		server.createContext("/patches/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(patchDir, exchange.getRequestURI().getPath().substring("/patches/".length()));
				if (file.isFile()) {
					send(exchange, 200, Files.readAllBytes(file.toPath()));
				} else {
					send(exchange, 404, new byte[0]);
				}
			}
		});
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void query(HttpExchange exchange) throws IOException {
		String answer;
		try {
			JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
			String model = request.getString("model");
			int version = Integer.parseInt(request.getString("version"));
			int newest = -1;
			String[] names = new File(patchDir, model).list();
			for (String name : names == null ? new String[0] : names) {
				if (name.matches("[0-9]+\\.zip")) {
					int v = Integer.parseInt(name.substring(0, name.length() - 4));
					newest = v > version && v > newest ? v : newest;
				}
			}
			if (newest < 0) {
				answer = "{\"status\":501,\"msg\":\"no patch\"}";
			} else {
				File patch = new File(patchDir, model + "/" + newest + ".zip");
				File md5File = new File(patchDir, model + "/" + newest + ".md5");
				String md5 = md5File.isFile() ? new String(Files.readAllBytes(md5File.toPath()), StandardCharsets.UTF_8).trim()
						: md5(Files.readAllBytes(patch.toPath()));
				JSONObject data = new JSONObject();
				data.put("check_result", 1);
				data.put("model", model);
				data.put("version", newest);
				data.put("size", patch.length());
				data.put("md5", md5);
				data.put("url", getUrl() + "/patches/" + model + "/" + newest + ".zip");
				answer = "{\"status\":200,\"msg\":\"ok\",\"data\":" + data + "}";
			}
		} catch (Exception e) {
			answer = "{\"status\":400,\"msg\":\"" + e.getClass().getSimpleName() + "\"}";
		}
		send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = is.read(buf)) > 0) {
			bos.write(buf, 0, len);
		}
		return bos.toByteArray();
	}

	private static String md5(byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
