/*
 * Stores a GuidInfo in four places: a system-settings entry, an XML file on inner storage, an XML
 * file on outer storage, and app preferences. Each place has its own loader, and every loader
 * returns null on failure. Settings entries are a four-element JSON array named by
 * TextDigest.digest of a fixed key. Storage files are a small guidInfo XML document in directories
 * that StorageLocator provides. saveGuid looks up an older record, rewrites its guid and sign in
 * the old slots, then writes the new record to separate new_guid slots.
 */
package com.ellaza.android.guid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public final class GuidManager {

	/**
	 * Cached result of getSignKey, built on first use.
	 */
	private static String signKey;

	private static final short[] encodedKey = new short[] { 'S', 'I', 'G', 'N',
			'_', 'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L',
			'D', 'E', 'R' };

	/**
	 * Set after a successful append in appendOriginLog; while it is true, non-appending calls
	 * return at once.
	 */
	private static boolean originWritten = false;
	
	/**
	 * Joins encodedKey's shorts, each cast to char, into a string whenever signKey is empty, then
	 * reuses the cached value.
	 */
	public static String getSignKey() {
		if (TextUtils.isEmpty(signKey)) {
			StringBuilder sb = new StringBuilder();
			short[] sk = encodedKey;
			for (int i = 0; i < sk.length; i++) {
				sb.append((char) sk[i]);
			}
			signKey = sb.toString();
		}
		return signKey;
	}

	

	/**
	 * Returns a GuidInfo only when the stored guid is non-empty; its sign, callerId and verifyId
	 * may still be null.
	 */
	public static GuidInfo loadGuidFromPrefs(Context context) {
		SharedPreferences sp = context.getSharedPreferences("mapbar_guid", Context.MODE_PRIVATE);
		String guid = sp.getString("guid", null);
		String sign = sp.getString("sign", null);
		String callerId = sp.getString("callerId", null);
		String verifyId = sp.getString("romVerifyId", null);
		GuidInfo guidInfo = null;
		if (!TextUtils.isEmpty(guid)) {
			guidInfo = new GuidInfo(guid, sign, callerId);
			guidInfo.verifyId = verifyId;
		}
		boolean succ = !TextUtils.isEmpty(guid);
		if (succ) {
			// Passing false never writes to the origin log; see appendOriginLog.
			appendOriginLog(context, "readfromsp_"+ guid, false);
			if (GuidLog.isEnabled()) {
				GuidLog.log("从SharedPreference获取GUID成功，GUID="+guid);
			}
		} else {
			if (GuidLog.isEnabled()) {
				GuidLog.log("从SharedPreference获取GUID失败");
			}
		}
		return guidInfo;
	}
	
	/**
	 * Writes every field through one editor and commits synchronously; the result of commit is not
	 * checked.
	 */
	private static void saveGuidToPrefs(Context context, GuidInfo guidInfo) {
		SharedPreferences sp = context.getSharedPreferences("mapbar_guid", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("guid", guidInfo.guid);
		ed.putString("sign", guidInfo.marparSign);
		// An empty callerId is skipped, so a callerId stored earlier stays in place.
		if (!TextUtils.isEmpty(guidInfo.callerId)) {
			ed.putString("callerId", guidInfo.callerId);
		}
		ed.putString("romVerifyId", guidInfo.verifyId);
		ed.commit();
		if (GuidLog.isEnabled()) {
			GuidLog.log("将保存guid到SharedPreference中");
		}
	}

	
	public static GuidInfo loadGuidFromSystemSettings(Context context, String key) {
		GuidInfo gi = null;
		// The setting's name is the digest of key rather than key itself, the same name
		// writeGuidToSystemSettings uses.
		String guidStr = Settings.System.getString(context.getContentResolver(), TextDigest.digest(key));
		if (!TextUtils.isEmpty(guidStr)) {
			try {
				gi = new GuidInfo();
				// The element order guid, callerId, sign, verifyId mirrors the writer; a short
				// array or bad JSON throws, and the result becomes null.
				JSONArray array = new JSONArray(guidStr);
				gi.guid = array.getString(0);
				gi.callerId = array.getString(1);
				gi.marparSign = array.getString(2);
				gi.verifyId = array.getString(3);
			} catch (final Exception e) {
				e.printStackTrace();
				gi = null;
			}
		}
		if (gi == null) {
			if (GuidLog.isEnabled()) {
				GuidLog.log("从系统setting获取guid失败");
			}
		} else {
			appendOriginLog(context, "readfromsetting_"+ gi.guid, false);
			if (GuidLog.isEnabled()) {
				GuidLog.log("从系统setting获取guid成功");
			}
		}
		return gi;
	}
	
	
	public static GuidInfo loadGuidFromOuterSdcard(Context context, String fileName) {
		GuidInfo guidInfo = null;
		// getOuterGuidDir returns null when no outer storage is found, and then nothing is read.
		if (!TextUtils.isEmpty(StorageLocator.getOuterGuidDir(context))) {
			guidInfo = readGuidXmlFile(StorageLocator.getOuterGuidDir(context), fileName);
		}
		if (guidInfo == null) {
			if (GuidLog.isEnabled()) {
				GuidLog.log("从外置存储卡获取GUID失败");
			}
		} else {
			appendOriginLog(context, "readfromouttersdcard_"+ guidInfo.guid, false);
			if (GuidLog.isEnabled()) {
				GuidLog.log("从外置存储卡获取GUID成功，GUID="+guidInfo.guid);
			}
		}
		
		return guidInfo;
	}
	
	/**
	 * Returns false without writing when there is no outer directory.
	 */
	private static boolean writeGuidToOuterSdcard(Context context, GuidInfo guidInfo, String fileName) {
		boolean succ = false;
		if (!TextUtils.isEmpty(StorageLocator.getOuterGuidDir(context))) {
			succ = writeGuidXmlFile(StorageLocator.getOuterGuidDir(context), fileName, guidInfo);
		}
		if (GuidLog.isEnabled()) {
			GuidLog.log("将GUID写入外置SD卡"+(succ ? "成功" : "失败"));
		}
		return succ;
	}
	
	
	public static GuidInfo loadGuidFromInnerSdcard(Context context, String fileName) {
		GuidInfo guidInfo = null;
		if (!TextUtils.isEmpty(StorageLocator.getInnerGuidDir(context))) {
			guidInfo = readGuidXmlFile(StorageLocator.getInnerGuidDir(context), fileName);
		}
		if (guidInfo == null) {
			if (GuidLog.isEnabled()) {
				GuidLog.log("从内置存储卡获取GUID失败");
			}
		} else {
			appendOriginLog(context, "readfrominnersdcard_"+ guidInfo.guid, false);
			if (GuidLog.isEnabled()) {
				GuidLog.log("从内置存储卡获取GUID成功，GUID="+guidInfo.guid);
			}
		}
		
		return guidInfo;
	}

	private static boolean writeGuidToInnerSdcard(Context context, GuidInfo guidInfo, String fileName) {
		boolean succ = false;
		// Unlike the outer writer, this checks the mount state rather than whether a directory
		// path exists.
		if ((Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED)) {
			succ = writeGuidXmlFile(StorageLocator.getInnerGuidDir(context), fileName, guidInfo);
		}
		if (GuidLog.isEnabled()) {
			GuidLog.log("将GUID写入内置SD卡"+(succ ? "成功" : "失败"));
		}
		return succ;
	}
	
	
	/**
	 * Skips a null GuidInfo or an empty guid; putString's result is ignored, so succ only records
	 * that the write was attempted.
	 */
	private static void writeGuidToSystemSettings(Context context, GuidInfo guidInfo, String key) {
		boolean succ = false;
		if (guidInfo != null && !TextUtils.isEmpty(guidInfo.guid)) {
			JSONArray array = new JSONArray();
			array.put(guidInfo.guid);
			// Null fields become empty strings, so the array always has four elements, which the
			// reader's getString(3) relies on.
			array.put((guidInfo.callerId == null) ? "" : guidInfo.callerId);
			array.put((guidInfo.marparSign == null) ? "" : guidInfo.marparSign);
			array.put((guidInfo.verifyId == null) ? "" : guidInfo.verifyId);
			String guidStr = array.toString();
			Settings.System.putString(context.getContentResolver(), TextDigest.digest(key), guidStr);
			succ = true;
		}
		
		if (GuidLog.isEnabled()) {
			GuidLog.log((succ ? "将guid写入系统设置DB中成功" : "将guid写入系统设置DB中失败"));
		}
	}
	
	
	// Appends only when asked to; a call without appending clears the written flag.
	public static void appendOriginLog(Context context, String message, boolean appendExternal) {
		// After something has been appended, non-appending calls stop here; otherwise the origin
		// directory is still created below.
		if (originWritten && !appendExternal) {
			return;
		}
		File file = new File(StorageLocator.getOriginDir(context));
		if (!file.exists()) {
			file.mkdirs();
		}
		
		file = new File(StorageLocator.getOriginDir(context), "new_guid.origin");
		if (appendExternal) {
			try {
				// Caps the log at 50 * 1024 = 51200 bytes by deleting it and starting a fresh file
				// before appending.
				if (file.exists() && file.length() > 50 * 1024) {
					file.delete();
				}
				file = new File(StorageLocator.getOriginDir(context), "new_guid.origin");
				if (!file.exists()) {
					file.createNewFile();
				}
				RandomAccessFile raf = new RandomAccessFile(file, "rw");
				try {
					// Seeking to the current length appends instead of overwriting; writeBytes
					// keeps only the low eight bits of each char.
					raf.seek(raf.length());
					raf.writeBytes(message + "\n");
				} finally {
					raf.close();
				}
				originWritten = true;
			} catch (IOException e) {
				e.printStackTrace();
				// On an I/O failure, originWritten keeps its previous value.
				return;
			}
		} else {
			// A non-appending call reaches this line only while originWritten is already false.
			originWritten = false;
		}
	}
	
	
	/**
	 * Returns true only when the whole document was serialized and flushed; any exception returns
	 * false, and the stream is closed in both cases.
	 */
	private static boolean writeGuidXmlFile(String root, String fileName, GuidInfo data) {
		if (data == null) {
			return false;
		}
		FileOutputStream out = null;
		try {
			File dir = new File(root);
			// Removes a plain file at the directory path so that mkdirs can create the directory.
			if (dir.isFile()) {
				dir.delete();
			}
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(root, fileName);
			out = new FileOutputStream(file);
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(out, "UTF-8");
			xml.startDocument("UTF-8", true);
			xml.startTag(null, "guidInfo");
			xml.startTag(null, "guid");
			xml.text(data.guid);
			xml.endTag(null, "guid");
			xml.startTag(null, "sign");
			xml.text(data.marparSign);
			xml.endTag(null, "sign");
			xml.startTag(null, "romVerifyId");
			xml.text(data.verifyId);
			xml.endTag(null, "romVerifyId");
			// callerId is written only when it is non-empty; the other three tags are always
			// written.
			if (!TextUtils.isEmpty(data.callerId)) {
				xml.startTag(null, "callerId");
				xml.text(data.callerId);
				xml.endTag(null, "callerId");
			}
			xml.endTag(null, "guidInfo");
			xml.endDocument();
			out.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns null when the file is missing, when no guidInfo tag appears, or when parsing throws.
	 */
	private static GuidInfo readGuidXmlFile(String root, String fileName) {
		GuidInfo gi = null;
		FileInputStream in = null;
		try {
			XmlPullParser pullParser = Xml.newPullParser();
			final File file = new File(root, fileName);
			if (!file.exists()) {
				return null;
			}
			in = new FileInputStream(file);
			pullParser.setInput(in, "UTF-8");
			int event = pullParser.getEventType();
			boolean isStartTag = false;
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// Creates a GuidInfo at each guidInfo tag; child tags are read only after the
					// first one, and a later guidInfo tag replaces the earlier object.
					if ("guidInfo".equals(pullParser.getName())) {
						gi = new GuidInfo();
						isStartTag = true;
					} else {
						if (isStartTag) {
							if ("guid".equals(pullParser.getName())) {
								// nextText consumes the element's text and leaves the parser on
								// its end tag, which the following next() steps past.
								gi.guid = pullParser.nextText();
							} else if ("sign".equals(pullParser.getName())) {
								gi.marparSign = pullParser.nextText();
							} else if ("callerId".equals(pullParser.getName())) {
								gi.callerId = pullParser.nextText();
							} else if ("romVerifyId".equals(pullParser.getName())) {
								// Any other tag inside guidInfo is ignored.
								gi.verifyId = pullParser.nextText();
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				event = pullParser.next();
			}
		} catch (final Exception e) {
			e.printStackTrace();
			// A parse error discards any fields read so far.
			gi = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {}
			}
		}
		return gi;
	}
	
	
	
	/**
	 * Needs a non-null guidInfo with its guid set; its marparSign is overwritten here.
	 */
	public static void saveGuid(Context context, GuidInfo guidInfo) {
		// The old record comes from the first source that yields one: settings first, then inner
		// storage, then outer storage.
		GuidInfo old = loadGuidFromSystemSettings(context, "com_ellaza_android_guid");
		if (old == null) {
			old = loadGuidFromInnerSdcard(context, "guid.cache");
			if (old == null) {
				old = loadGuidFromOuterSdcard(context, "guid.cache");
			}
		}
		if (old != null) {
			// The old record keeps its own callerId but takes the new guid and verifyId. Its sign
			// is recomputed from these; for example, guid g with a null callerId signs g + "" +
			// the sign key.
			old.guid = guidInfo.guid;
			old.verifyId = guidInfo.verifyId;
			old.marparSign = TextDigest.digest(old.guid + (old.callerId == null ? "" : old.callerId) + getSignKey());
			// Rewrites all four old slots; the prefs written here are then overwritten by the new
			// record at the end.
			writeGuidToSystemSettings(context, old, "com_ellaza_android_guid");
			writeGuidToInnerSdcard(context, old, "guid.cache");
			writeGuidToOuterSdcard(context, old, "guid.cache");
			saveGuidToPrefs(context, old);
		}
		// The new record goes to separate slots: the _new settings key and the new_guid.cache
		// files.
		guidInfo.marparSign = TextDigest.digest(guidInfo.guid + (guidInfo.callerId == null ? "" : guidInfo.callerId) + getSignKey());
		writeGuidToSystemSettings(context, guidInfo, "com_ellaza_android_guid_new");
		writeGuidToInnerSdcard(context, guidInfo, "new_guid.cache");
		writeGuidToOuterSdcard(context, guidInfo, "new_guid.cache");
		saveGuidToPrefs(context, guidInfo);
	}
	
}
