/*
 * Robolectric tests drive a DexApiManager against a local OtaServer, which serves patches from a
 * temporary folder and is found through the sdkota.ota.url system property. Each test queries the
 * "adas" model and may then load it. The update and load listeners record strings in events, and
 * await polls that list while running the main looper, so the asynchronous callbacks get
 * delivered.
 */
package com.ellaza.android.sdkota.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ellaza.android.sdkota.model.DexModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import otaserver.OtaServer;

/**
 * The "adas" plugin's OTA update against the local OTA server.
 */
@RunWith(RobolectricTestRunner.class)
public class DexUpdateTest {

	private static final String CORE = "com.ellaza.hamster.core.AdasCore";
	/**
	 * This counter is shared by all tests in the class, so each setUp asks for a manager under a
	 * key not used before.
	 */
	private static int managers;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Callbacks may arrive off the test thread while await reads the list, hence a copy-on-write
	 * list.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private File patches;
	private OtaServer server;
	private DexApiManager manager;

	private final ApiUpdateResultListener updates = new ApiUpdateResultListener() {
		public void onUpdateSuccess(DexModel dexModel) {
			events.add("updated " + dexModel.getModelType());
		}

		public void onNoMatchMsg() {
			events.add("no match");
		}

		public void onQueryFail(String model, int errorCode) {
			events.add("query failed");
		}

		public void onUpdateError(int errorCode) {
			events.add("update error");
		}

		public void onWithOutUpdate() {
			events.add("no update");
		}
	};

	private final ApiDexLoadResultListener loads = new ApiDexLoadResultListener() {
		public void onDexLoadSuccess(DexModel dexModel, ClassLoader classLoader) {
			events.add("loaded " + dexModel.getModelType());
		}

		public void onDexFileNotExist(DexModel dexModel) {
			events.add("missing");
		}

		public void onDexExecuteFail(String errorMsg, DexModel dexModel) {
			events.add("load failed");
		}
	};

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		patches = tmp.newFolder("patches");
		server = new OtaServer(patches);
		server.start();
		// The URL is the server's base plus its query path. tearDown clears the property so that
		// later tests start without it.
		System.setProperty("sdkota.ota.url", server.getUrl() + OtaServer.QUERY_PATH);
		// one manager per app key: a fresh key gives one on this test's app
		manager = DexApiManager.getInstance(app, "ota-test-" + managers++, "YOUR_RSA_KEY");
		manager.start("secret");
		manager.setApiUpdateResultListener("adas", updates);
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("sdkota.ota.url");
	}

	@Test
	public void newerPatchIsInstalledAndLoadedNext() throws Exception {
		writePatch(2, null);
		manager.query("adas");
		// The event carries the model type, which here must equal the patch version 2 written
		// above.
		await("updated 2");
		manager.loadDexWithInit("adas", "adas.zip", CORE, loads);
		await("loaded 2");
	}

	@Test
	public void noPatchBadMd5AndServerDown() throws Exception {
		manager.query("adas");
		await("no update");

		// The MD5 written beside version 3 is not the zip's digest, so the update ends in an
		// error. The following load then reports the model still at 0.
		writePatch(3, "0123456789abcdef0123456789abcdef");
		manager.query("adas");
		await("update error");
		manager.loadDexWithInit("adas", "adas.zip", CORE, loads);
		await("loaded 0");

		// With the server stopped, the query cannot connect and reports a failure rather than no
		// update.
		server.stop();
		manager.query("adas");
		await("query failed");
	}

	@Test
	public void sessionCookieGoesBackWithTheNextQuery() throws Exception {
		// a server that opens a session with a cookie and has no patch
		List<String> cookies = new CopyOnWriteArrayList<String>();
		HttpServer session = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		session.createContext(OtaServer.QUERY_PATH, exchange -> {
			// String.valueOf turns a missing header into the text "null". The first request
			// records that, and only the second is expected to carry the cookie.
			cookies.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
			exchange.getResponseHeaders().add("Set-Cookie", "session=s1; Path=/; HttpOnly");
			// A 501 status inside the body is answered with "no update", even though the HTTP
			// status is 200.
			byte[] body = "{\"status\":501,\"msg\":\"no patch\"}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		session.start();
		System.setProperty("sdkota.ota.url", "http://127.0.0.1:" + session.getAddress().getPort() + OtaServer.QUERY_PATH);
		try {
			manager.query("adas");
			await("no update");
			// Clearing the list between the two queries makes the second await wait for the second
			// answer instead of matching the first.
			events.clear();
			manager.query("adas");
			await("no update");
		} finally {
			session.stop(0);
		}
		assertTrue(cookies.toString(), cookies.get(1).contains("session=s1"));
	}

	private void await(String event) throws Exception {
		// At most 500 rounds of 20 ms, about 10 s; each round runs the main looper's queued tasks
		// before checking again.
		for (int i = 0; i < 500 && !events.contains(event); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(events + " lacks " + event, events.contains(event));
	}

	/** A patch as the OTA server keeps it: a zip of update/filesystem_config.txt and the jar it lists. */
	private void writePatch(int version, String md5) throws Exception {
		File dir = new File(patches, "adas");
		dir.mkdirs();
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(dir, version + ".zip")));
		zos.putNextEntry(new ZipEntry("update/filesystem_config.txt"));
		zos.write("adas.jar DEX\n".getBytes());
		zos.putNextEntry(new ZipEntry("update/adas.jar"));
		// The jar is written as a nested zip inside the outer entry. finish() ends the jar without
		// closing zos, whereas close() would close zos too.
		ZipOutputStream jar = new ZipOutputStream(zos);
		jar.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
		jar.write("Manifest-Version: 1.0\n".getBytes());
		jar.finish();
		zos.close();
		if (md5 != null) {
			Files.write(new File(dir, version + ".md5").toPath(), md5.getBytes());
		}
	}
}
