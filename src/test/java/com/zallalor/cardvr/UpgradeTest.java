/*
 * Runs a local UpgradeServer over a temporary folder and points the app's first upgrade server at
 * it; the second points at an address where the test runs no server. Stopping the local server
 * therefore leaves no server that answers. version.json is rewritten between rounds to change the
 * announced md5. The package manager is given AMap's installed version and the archive info of
 * fake apks, so the app's version comparisons have data. Each round goes through the About dialog
 * via check. AppHost's otherActivities records every intent that leaves the app, which is how
 * installs and AMap launches are seen.
 */
package com.zallalor.cardvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import app.dvr.ui.settings.AboutDialog;
import app.dvr.ui.settings.UpgradeDialog;
import app.screen.FileUtils;
import dvr.core.device.RecordingDevice;

import com.zallalor.ardvr.R;
import com.zallalor.cardvr.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import upgradeserver.UpgradeServer;

/**
 * The app's own upgrade from About: the check finds a newer version on the update server, the
 * download is verified by its md5 and handed to the installer; a wrong md5 fails the download, and
 * a server that is down fails the check and the AR button's check of AMap. The start deletes the
 * downloads that are not newer than what is installed; AMap new enough opens from the AR button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class UpgradeTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void checkDownloadVerifyInstall() throws Exception {
		// The server serves the parent folder, so files here are reached under /default, the path
		// version() puts into baseUrl.
		File served = temp.newFolder("server", "default");
		byte[] apk = "a newer build of the app".getBytes(StandardCharsets.UTF_8);
		Files.write(new File(served, "MyDvr-2.apk").toPath(), apk);
		Files.write(new File(served, "source.json").toPath(), "{\"source\":2}".getBytes(StandardCharsets.UTF_8));
		UpgradeServer server = new UpgradeServer(served.getParentFile());
		server.start();
		System.setProperty("upgrade.server.1", server.getUrl());
		System.setProperty("upgrade.server.2", "http://127.0.0.1:9");
		RecordingDevice.setTfDir(temp.newFolder("tf"));
		// The md5 of the file actually served, so the first download verifies.
		version(served, server.getUrl(), FileUtils.getFileMd5(new File(served, "MyDvr-2.apk")));
		// AMap older than the AR button asks; downloads left from before: the start deletes those not newer
		amap(2005236);
		// The own package at version 0 and amap-6 at 2005236 are not newer than what is installed
		// (1 and 2005236), so the start deletes them; amap-7 at 2005237 is newer and stays.
		File oldOwn = apk("MyDvr-0.apk", "com.zallalor.ardvr", 0);
		File oldAmap = apk("amap-6.apk", AMAP, 2005236);
		File newAmap = apk("amap-7.apk", AMAP, 2005237);
		// There is no settle here, because the deletions are awaited below.
		AppHost host = new AppHost().launch();
		MainActivity main = (MainActivity) host.top.get();
		assertTrue(host.await(() -> !oldOwn.exists() && !oldAmap.exists(), Duration.ofSeconds(5)));
		assertTrue(newAmap.exists());

		// a newer version is offered; upgrading downloads it, checks its md5 and asks to install
		check(host, main);
		assertTrue(host.await(() -> main.currentDialog instanceof UpgradeDialog, Duration.ofSeconds(10)));
		((UpgradeDialog) main.currentDialog).upgradeBtn.performClick();
		File downloaded = new File(FileUtils.getApkDir(), "MyDvr-2.apk");
		// The installer request shows up as the first intent the host recorded leaving the app.
		assertTrue(host.await(() -> !host.otherActivities.isEmpty(), Duration.ofSeconds(10)));
		Intent install = host.otherActivities.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(downloaded.getAbsolutePath(), install.getData().getPath());
		assertEquals(new String(apk, StandardCharsets.UTF_8), new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));

		// the server announces another md5: the download fails and nothing is installed
		version(served, server.getUrl(), "0123456789abcdef0123456789abcdef");
		// Removes the first download, so that the check further down shows the failed download
		// leaves no file.
		downloaded.delete();
		check(host, main);
		assertTrue(host.await(() -> main.currentDialog instanceof UpgradeDialog && main.currentDialog.isShowing(), Duration.ofSeconds(10)));
		((UpgradeDialog) main.currentDialog).upgradeBtn.performClick();
		assertTrue(host.await(() -> main.getString(R.string.download_apk_fail).equals(ShadowToast.getTextOfLatestToast()),
				Duration.ofSeconds(10)));
		assertFalse(downloaded.exists());
		// Still only the install intent from the first round.
		assertEquals(1, host.otherActivities.size());

		// the server down: the check fails
		server.stop();
		check(host, main);
		assertTrue(host.await(() -> main.getString(R.string.check_upgrade_unknown).equals(ShadowToast.getTextOfLatestToast()),
				Duration.ofSeconds(20)));
		// and the AR button's other app can't be checked either
		main.findViewById(R.id.ar_iv).performClick();
		// AMap is still at 2005236 here, so the AR button's check of it also needs a server.
		assertTrue(host.await(() -> main.getString(R.string.app_network_anomaly).equals(ShadowToast.getTextOfLatestToast()),
				Duration.ofSeconds(20)));

		// AMap updated: the AR button opens it
		amap(2005237);
		host.settle(Duration.ofSeconds(1));
		main.findViewById(R.id.ar_iv).performClick();
		assertTrue(host.await(() -> host.otherActivities.size() == 2, Duration.ofSeconds(20)));
		// The second recorded intent targets AMap's package.
		assertEquals(AMAP, host.otherActivities.get(1).getComponent().getPackageName());
	}

	private static final String AMAP = "com.autonavi.amapauto";

	/** AMap Auto installed in that version, with its launcher screen. */
	private static void amap(int versionCode) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = AMAP;
		info.versionCode = versionCode;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Installing under the same package name again replaces the version given earlier.
		pm.installPackage(info);
		ComponentName launcher = new ComponentName(AMAP, AMAP + ".Launcher");
		// The launcher activity and its MAIN/LAUNCHER filter let a launch intent for the package
		// resolve; addActivityIfNotPresent keeps a second call from adding the activity twice.
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);
	}

	/** A download in MyDvr/apk: Android reads its package and version, its assets/build.json the SOURCE. */
	private static File apk(String name, String packageName, int version) throws Exception {
		File file = new File(FileUtils.getApkDir(), name);
		// A zip holding only assets/build.json; for version 2005236 that file holds
		// {"SOURCE":2005236}.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("assets/build.json"));
			zip.write(("{\"SOURCE\":" + version + "}").getBytes(StandardCharsets.UTF_8));
		}
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = version;
		// getPackageArchiveInfo for this path then returns this package name and version.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), info);
		return file;
	}

	/** About with the manifest's version, then its upgrade check, through the menu. */
	private static void check(AppHost host, MainActivity main) {
		host.settle(Duration.ofSeconds(1));
		for (int id : new int[]{R.id.preview_layout, R.id.menu_iv, R.id.about_view}) {
			main.findViewById(id).performClick();
		}
		// The installed version is 1, below the 2 that version.json announces.
		assertEquals("Version 1.0 (1)", ((AboutDialog) main.currentDialog).textView.getText().toString());
		((AboutDialog) main.currentDialog).checkBtn.performClick();
	}

	private static void version(File dir, String url, String md5) throws Exception {
		// versionCode 2 is above the installed 1; size 24 is the byte length of the served apk
		// text, "a newer build of the app".
		String json = "{\"versionCode\":2,\"versionName\":\"2.0\",\"packageName\":\"com.zallalor.ardvr\",\"baseUrl\":\"" + url
				+ "/default\",\"name\":\"MyDvr-2.apk\",\"md5\":\"" + md5 + "\",\"size\":24}";
		Files.write(new File(dir, "version.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
	}
}
