/*
 * Builds a device and location description as JSON, signs and encrypts it, and returns the result
 * as a string with line breaks replaced. saveGpsInfo stores a GPS snapshot in preferences under
 * "gps_info_key". buildConfigJson reads it back through loadGpsInfo and adds it as the "gps"
 * section. clearGpsInfo drops it. A version name passed to setVersionName replaces the one read
 * from the installed app for every later build.
 */
package com.ellaza.android.sdkota.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.ellaza.android.guid.GUIDController;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigProvider {
	/**
	 * Override for the reported version name; an empty value or "null" in any letter case means
	 * AppInfo supplies it instead.
	 */
	private static String versionName = "";

	public static void setVersionName(String value) {
		versionName = value;
	}

	/**
	 * Returns true once the snapshot is stored and false only when a JSONException is thrown while
	 * filling the object. The key "endLoa" is written exactly as the reader of this JSON expects
	 * it.
	 */
	public static boolean saveGpsInfo(Context context) {
		try {
			LocationReader loc = LocationReader.getInstance(context);
			GpsInfo2 bean = loc.getGpsInfo();
			JSONObject gpsJobj = new JSONObject();
			gpsJobj.put("beginLo", bean.getBeginLo());
			gpsJobj.put("beginLa", bean.getBeginLa());
			gpsJobj.put("beginTime", bean.getBeginTime());
			gpsJobj.put("endLo", bean.getEndLo());
			gpsJobj.put("endLoa", bean.getEndLoa());
			gpsJobj.put("endTime", bean.getEndTime());
			PrefsStore.putString(context, "gps_info_key", gpsJobj.toString());
			return true;
		} catch (JSONException e) {
			ApiLog.prepare();
			ApiLog.e("ConfigProvider", e.getMessage(), e);
		}
		return false;
	}

	public static void clearGpsInfo(Context context) {
		PrefsStore.putString(context, "gps_info_key", null);
	}

	/**
	 * Returns null when nothing is stored, when the stored value is empty, or when it fails to
	 * parse, so buildConfigJson then leaves out the "gps" section.
	 */
	private static JSONObject loadGpsInfo(Context context) {
		JSONObject gpsJObj = null;
		try {
			String gpsStr = PrefsStore.getString(context, "gps_info_key", null);
			ApiLog.prepare();
			// Only "****" or null is logged, never the stored coordinates.
			ApiLog.d("ConfigProvider", "getGpsJObjectFromSP   gpsStr==" + (gpsStr == null ? null : "****"));
			if (!TextUtils.isEmpty(gpsStr)) {
				gpsJObj = new JSONObject(gpsStr);
			}
		} catch (Exception e) {
			ApiLog.prepare();
			ApiLog.e("ConfigProvider", e.getMessage(), e);
		}

		return gpsJObj;
	}

	public static String buildConfigJson(Context context) {
		String encryptJson = null;
		try {
			JSONObject configJObj = new JSONObject();
			JSONObject deviceJObj = new JSONObject();
			deviceJObj.put("GUID", GUIDController.getRandomGUID(context));
			deviceJObj.put("IMEI", ImeiReader.getImei(context));
			deviceJObj.put("AppName", AppInfo.getAppName(context));
			// For example, after setVersionName("NULL") isNULL is true, so the version name comes
			// from AppInfo.
			deviceJObj.put("VersionName", isNULL(versionName) ? AppInfo.getVersionName(context) : versionName);
			// If the package lookup throws NameNotFoundException, the outer catch makes the whole
			// method return null.
			deviceJObj.put("VersionCode", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
			deviceJObj.put("Brand", android.os.Build.BRAND);
			deviceJObj.put("Model", android.os.Build.MODEL);
			deviceJObj.put("BuildID", android.os.Build.DISPLAY);
			deviceJObj.put("SdcardCanWrite", SdCardInfo.isSdCardWritable());

			String key = AppKeyReader.getAppKey(context);
			if (!TextUtils.isEmpty(key)) {
				deviceJObj.put("AppKey", key);
			}

			String pkg = null;
			// The same archive path is read three times, for the package name, version name and
			// version code. Each field is added only when the archive parses and the value is
			// present.
			PackageInfo pinfo = context.getPackageManager().getPackageArchiveInfo("/udisk3/uCarDvr.apk", PackageManager.GET_ACTIVITIES);
			if (pinfo != null) {
				pkg = pinfo.applicationInfo.packageName;
			}
			if (!TextUtils.isEmpty(pkg)) {
				deviceJObj.put("apkPackageName", pkg);
			}

			String virsionname = null;
			PackageInfo pninfo = context.getPackageManager().getPackageArchiveInfo("/udisk3/uCarDvr.apk", PackageManager.GET_ACTIVITIES);
			if (pninfo != null) {
				virsionname = pninfo.versionName;
			}
			if (!TextUtils.isEmpty(virsionname)) {
				deviceJObj.put("apkVersionName", virsionname);
			}

			// -1 marks "no archive", so apkVersionCode is added only when a PackageInfo was
			// returned.
			int virsioncode = -1;
			PackageInfo pcinfo = context.getPackageManager().getPackageArchiveInfo("/udisk3/uCarDvr.apk", PackageManager.GET_ACTIVITIES);
			if (pcinfo != null) {
				virsioncode = pcinfo.versionCode;
			}
			if (virsioncode != -1) {
				deviceJObj.put("apkVersionCode", virsioncode);
			}

			configJObj.put("device", deviceJObj);

			JSONObject gpsJobj = loadGpsInfo(context);
			if (gpsJobj != null) {
				configJObj.put("gps", gpsJobj);
			}
			final String configs = configJObj.toString();

			// The JSON bytes are signed first and the signed bytes are then encrypted; the steps
			// run in that order.
			byte[] dataBytes = sSigner.sign(configs.getBytes(), "sign");
			byte[] encryptBytes = Encryptor.getInstance().encrypt(dataBytes);
			// This four-argument String constructor sets each char's high byte to 0, so every byte
			// becomes exactly one char from 0 to 255. A 0x0A byte becomes '\n'.
			encryptJson = new String(encryptBytes, 0, 0, encryptBytes.length);
			{
				ApiLog.prepare();
				ApiLog.d("ConfigProvider", "encryptJson = " + encryptJson + "\nencryptJson contain nextLine symbol = " + (encryptJson.contains("\n"))
						+ "\nencryptJson contain tab symbol = " + (encryptJson.contains("\t")) + "\nencryptJson contain space symbol = " + (encryptJson.contains(" ")));
			}

			// Every newline becomes '%', so "ab\ncd" is returned as "ab%cd". The value is
			// otherwise returned unchanged, and the else branch only logs.
			if (!isNULL(encryptJson) && encryptJson.contains("\n")) {
				encryptJson = encryptJson.replace("\n", "%");
			} else {
				ApiLog.prepare();
				ApiLog.d("ConfigProvider", "isNULL(encryptJson)==" + isNULL(encryptJson));
			}
		} catch (Exception e) {
			ApiLog.prepare();
			ApiLog.e("ConfigProvider", e.getMessage(), e);
			// Any failure in building, signing or encrypting yields null rather than a partial
			// string.
			return null;
		}

		return encryptJson;
	}

	/**
	 * True for null, "", "null" and "NULL".
	 */
	private static boolean isNULL(String str) {
		return TextUtils.isEmpty(str) || "null".equalsIgnoreCase(str);
	}

}
