/*
 * Robolectric tests of GUIDController's stored GUID. A first call makes a GUID and saves it in
 * several stores, and a later call made after the static cache is cleared must read the same one
 * back. When every copy fails its sign check, the GUID must be replaced by a new one. setUp clears
 * the cache, so each test starts from the stores.
 */
package com.ellaza.android.guid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GUIDControllerTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		forgetCurrentGuid();
	}

	// The GUID is kept in a static field; clearing it makes the next call read the stores again.
	private static void forgetCurrentGuid() throws Exception {
		Field field = GUIDController.class.getDeclaredField("currentGuid");
		field.setAccessible(true);
		field.set(null, null);
	}

	@Test
	public void makesStoresAndReloadsTheSameGuid() throws Exception {
		String guid = GUIDController.getRandomGUID(context);
		// The GUID must be upper-case hex in 8-4-4-4-12 groups; on failure the message shows the
		// value.
		assertTrue(guid, guid.matches("[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}"));

		forgetCurrentGuid();
		assertEquals(guid, GUIDController.getRandomGUID(context));
	}

	@Test
	public void tamperedSignIsNotTrusted() throws Exception {
		String guid = GUIDController.getRandomGUID(context);
		// Every store keeps the GUID; change its sign where it can be changed, drop the file copies.
		String key = TextDigest.digest("com_ellaza_android_guid_new");
		String stored = Settings.System.getString(context.getContentResolver(), key);
		String sign = TextDigest.digest(guid + GuidManager.getSignKey());
		// Flipping only the sign's first character (0 becomes 1, anything else becomes 0) always
		// changes the sign and leaves the rest of the stored text as it was.
		Settings.System.putString(context.getContentResolver(), key, stored.replace(sign, (sign.charAt(0) == '0' ? "1" : "0") + sign.substring(1)));
		context.getSharedPreferences("mapbar_guid", Context.MODE_PRIVATE).edit().putString("sign", "forged").commit();
		new File(StorageLocator.getInnerGuidDir(context), "new_guid.cache").delete();
		new File(StorageLocator.getOuterGuidDir(context), "new_guid.cache").delete();

		forgetCurrentGuid();
		// No copy passes its check any more, so a fresh GUID is made.
		assertNotEquals(guid, GUIDController.getRandomGUID(context));
	}
}
