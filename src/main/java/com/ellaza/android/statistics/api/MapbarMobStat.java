/*
 * Forwards app statistics (events, key-value events, errors, page starts and ends, process kill,
 * location and settings) to two back ends: MobAgent, only while techState is 0, and
 * MapbarStatistic. techState starts at -1 and is set by prestrain from the mob_preference store,
 * so MobAgent calls are skipped until prestrain has run. Most MobAgent calls are wrapped so their
 * exceptions are logged and the MapbarStatistic call still runs. Page tracking keeps one open page
 * in currentPage, so onPageStart and onPageEnd must alternate. Debug output through StatLogger
 * happens only while StatLogger.isDebug is true.
 */
package com.ellaza.android.statistics.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import com.ellaza.android.statistics.KvEvent;
import com.ellaza.android.statistics.MobAgent;
import com.ellaza.android.statistics.SessionManager;
import com.ellaza.android.statistics.SimpleEvent;
import com.ellaza.android.statistics.StatLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapbarMobStat {
	// onError的错误类型：0为普通错误，1为ANR
	public static final int MOB_ERROR = 0;
	public static final int MOB_ANR = 1;

	public static final String PUSH_TYPE_IXINTUI = "ixintui";
	public static final String PUSH_TYPE_BAIDU = "baidu";
	private static Context appContext;
	private static String currentPage;

	/**
	 * True only during onKill's call to onPageEnd, so ending with no open page there does not
	 * throw, even in debuggable builds.
	 */
	private static boolean killing;

	private static LogListener listener;
	/**
	 * Stays -1 until prestrain reads it; only the value 0 enables the MobAgent calls in this
	 * class.
	 */
	public static int techState = -1;

	public static interface LogListener {
		public void showLog(String log);
	}

	/**
	 * Tests the FLAG_DEBUGGABLE bit of the app's flags; any exception while reading them counts as
	 * not debuggable.
	 */
	private static boolean isDebuggable(Context c) {
		try {
			return (0 != (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (Exception e) {
			return false;
		}
	}

	public static void addPushId(String pushName, String pushId) {
		MapbarStatistic.addPushId(pushName, pushId);
	}

	/**
	 * MobAgent debug mode is switched on only when techState is 0, but StatLogger debug is turned
	 * on every time, which enables the JSON and page logging in the event and page methods.
	 */
	public static void enableDebug() {
		if (techState == 0) {
			try {
				MobAgent.setDebugMode(true);
				StatLogger.logInfo("enableDebug");
			} catch (Exception e) {
				Log.e("MobStat", "enableDebug", e);
			}
		}
		StatLogger.setDebug(true);
	}

	public static void enableLogInFile() {
		StatLogger.enableLogInFile();
	}

	public static LogListener getListener() {
		return MapbarMobStat.listener;
	}

	public static long getTime() {
		return System.currentTimeMillis();
	}

	public static void onError(Context context, int errorType, String className, String errorMsg) {
		// Only MOB_ERROR (0) and MOB_ANR (1) pass; any other type throws before anything is
		// reported.
		if (!(errorType == MOB_ANR || errorType == MOB_ERROR)) {
			throw new RuntimeException("error head");
		}

		// ANRs go only to MapbarStatistic; MobAgent receives ordinary errors, as the message
		// without the class name.
		if ((techState == 0) && (errorType == MOB_ERROR)) {
			try {
				MobAgent.reportError(context, errorMsg);
			} catch (Exception e) {
				Log.e("MobStat", "onError", e);
			}
		}
		MapbarStatistic.reportError(context, errorType, className, errorMsg);

	}

	public static void onError(Context context, Exception ex) {
		if (techState == 0) {
			try {
				MobAgent.reportException(context, ex);
			} catch (Exception e) {
				Log.e("MobStat", "onError", e);
			}
		}
		MapbarStatistic.reportException(context, ex);
	}

	public static void onError(Context c, String errorMsg) {
		if (techState == 0) {
			try {
				MobAgent.reportError(c, errorMsg);
			} catch (Exception e) {
				Log.e("MobStat", "onError", e);
			}
		}
		MapbarStatistic.reportErrorMessage(c, errorMsg);
	}

	public static void onEvent(Context context, String eventId, String eventInfo) {
		if (techState == 0) {
			try {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("mapbar_event", eventInfo);
				MobAgent.onEvent(context, eventId, map);
			} catch (Exception e) {
				Log.e("MobStat", "onEvent", e);
			}
		}
		// One timestamp feeds both the debug JSON and MapbarStatistic, so the logged and reported
		// times match.
		long startTime = System.currentTimeMillis();
		if (StatLogger.isDebug()) {
			String jsonStr = buildEventJson(context, eventId, eventInfo, 0, 1, startTime);
			StatLogger.logData(jsonStr);
		}

		MapbarStatistic.onEvent(context, eventId, eventInfo, 1, 0, startTime);
	}

	public static void onEvent(Context context, String eventId, String eventInfo, int count) {
		if (techState == 0) {
			try {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("mapbar_event", eventInfo);
				// The event goes to MobAgent once per count: 3 gives three calls, and zero or a
				// negative count gives none. MapbarStatistic gets the count once, with duration 0
				// and no debug log.
				for (int i = 0; i < count; i++) {
					MobAgent.onEvent(context, eventId, map);
				}
			} catch (Exception e) {
				Log.e("MobStat", "onEvent", e);
			}
		}
		long startTime = System.currentTimeMillis();
		MapbarStatistic.onEvent(context, eventId, eventInfo, count, 0, startTime);
	}

	public static void onEvent(Context context, String eventId, String eventInfo, long duration) {
		if (techState == 0) {
			try {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("mapbar_event", eventInfo);
				// The long duration is narrowed to int for MobAgent, so values outside the int
				// range wrap; MapbarStatistic gets the full long.
				MobAgent.onEventValue(context, eventId, map, (int) duration);
			} catch (Exception e) {
				Log.e("MobStat", "onEvent", e);
			}
		}
		long startTime = System.currentTimeMillis();
		if (StatLogger.isDebug()) {
			String jsonStr = buildEventJson(context, eventId, eventInfo, duration, 1, startTime);
			StatLogger.logData(jsonStr);
		}

		MapbarStatistic.onEvent(context, eventId, eventInfo, 1, duration, startTime);
	}

	public static void onEventKv(Context context, String eventId, HashMap<String, String> kvs) {
		if (techState == 0) {
			try {
				MobAgent.onEvent(context, eventId, kvs);
			} catch (Exception e) {
				Log.e("MobStat", "onEventKv", e);
			}
		}
		if (StatLogger.isDebug()) {
			KvEvent kevent = new KvEvent();
			kevent.accessTime = System.currentTimeMillis();
			kevent.sessionId = SessionManager.getInstance(context).getSessionId();
			kevent.appId = MapbarStatistic.appId;

			// kevent
			if (!TextUtils.isEmpty(eventId)) {
				// Event ids longer than 50 characters are cut to their first 50, as in
				// buildEventJson.
				kevent.eventId = eventId.length() > 50 ? eventId.substring(0, 50) : eventId;
			}

			// kv
			if (kvs != null) {
				// 遍历key的副本，循环中会修改map
				List<String> tmpKeys = new ArrayList<String>(kvs.keySet());
				for (String key : tmpKeys) {
					// Long keys are rewritten in the caller's own map, so the truncated keys also
					// reach MapbarStatistic below. If two keys share their first 50 characters,
					// the later put overwrites the earlier value.
					if (key.length() > 50) {
						String vaule = kvs.get(key);
						kvs.remove(key);
						kvs.put(key.substring(0, 50), vaule);
					}
				}
				kevent.params = kvs;
			}
			kevent.duration = 0L;
			StatLogger.logData(kevent.toJson());
		}
		MapbarStatistic.onEventKv(context, eventId, kvs, 0L);
	}

	/**
	 * Unlike the three-argument form, this one writes no debug log and does not truncate keys.
	 */
	public static void onEventKv(Context context, String eventId, HashMap<String, String> kvs, long duration) {
		if (techState == 0) {
			try {
				MobAgent.onEventValue(context, eventId, kvs, (int) duration);
			} catch (Exception e) {
				Log.e("MobStat", "onEventKv", e);
			}
		}
		MapbarStatistic.onEventKv(context, eventId, kvs, duration);
	}

	public static void onKill(Context c) {
		// killing brackets the forced page end, so onPageEnd skips its double-end check. It is
		// cleared before MobAgent and MapbarStatistic learn of the kill.
		MapbarMobStat.killing = true;
		onPageEnd(c, MapbarMobStat.currentPage);
		MapbarMobStat.killing = false;
		if (techState == 0) {
			try {
				MobAgent.onKillProcess(c);
			} catch (Exception e) {
				Log.e("MobStat", "onKill", e);
			}
		}
		MapbarStatistic.onKill(c, true);

	}

	/**
	 * Ends whatever page currentPage holds; the page argument is not read. With no open page, a
	 * debuggable build throws unless onKill is running, and nothing is reported. currentPage is
	 * cleared in every case.
	 */
	public static void onPageEnd(Context c, String page) {
		if (MapbarMobStat.currentPage == null) {
			if (isDebuggable(c) && !MapbarMobStat.killing) {
				throw new RuntimeException("doubule pageEnd");
			}
		} else {
			if (techState == 0) {
				try {
					// The page end is paired with onPause, the reverse of the onResume then
					// onPageStart order in onPageStart.
					MobAgent.onPageEnd(MapbarMobStat.currentPage);
					MobAgent.onPause(c);
					if (StatLogger.isDebug()) StatLogger.logPage("pageEnd" + MapbarMobStat.currentPage);
				} catch (Exception e) {
					Log.e("MobStat", "onPageEnd", e);
				}
			}
			MapbarStatistic.onPageEnd(c);
		}

		MapbarMobStat.currentPage = null;
	}

	public static void onPageStart(Context c, String page) {
		if (MapbarMobStat.appContext == null) {
			// Only the first call stores the application context; later calls keep it.
			MapbarMobStat.appContext = c.getApplicationContext();
		}
		// A page still open means onPageEnd was missed. Debuggable builds throw; other builds end
		// the old page first, since onPageEnd ignores the page passed to it.
		if (MapbarMobStat.currentPage != null) {
			if (isDebuggable(c)) {
				throw new RuntimeException("doubule pageStart");
			} else {
				onPageEnd(c, page);
			}
		}
		MapbarMobStat.currentPage = page;
		if (techState == 0) {
			try {
				MobAgent.onResume(c);
				MobAgent.onPageStart(page);
				if (StatLogger.isDebug()) {
					StatLogger.logPage("pageStart" + MapbarMobStat.currentPage);
				}
			} catch (Exception e) {
				Log.e("MobStat", "onPageStart", e);
			}
		}
		MapbarStatistic.onPageStart(c, page);
	}

	public static void prestrain(Context context) {
		// Reads TEC_STATE from the private mob_preference store, defaulting to 0, which enables
		// MobAgent; any other stored value disables it.
		techState = context.getSharedPreferences("mob_preference", Context.MODE_PRIVATE).getInt("TEC_STATE", 0);
		MobAgent.setAutoTrack(false);
	}

	public static void prestrain(Context context, String appKey, String channelId, String extraTag) {
		techState = context.getSharedPreferences("mob_preference", Context.MODE_PRIVATE).getInt("TEC_STATE", 0);
		MobAgent.setAgentConfig(new MobAgent.AgentConfig(context, appKey, channelId));
		MobAgent.setAutoTrack(false);
		// Channel and tag are stored straight into MapbarStatistic fields.
		MapbarStatistic.channelId = channelId;
		MapbarStatistic.extraTag = extraTag;
	}

	public static void putHeaderExtend(String key, String value) {
		MapbarStatistic.headerExtend.put(key, value);
	}

	public static void readyToStatistic(Context context) {
		MapbarStatistic.readyToStatistic(context);
	}

	public static void setChannel(String channel) {
		MapbarStatistic.setChannel(channel);
	}

	public static void setEngineVersion(String engineVersion) {
		MapbarStatistic.engineVersion = engineVersion;
	}

	public static void setListener(LogListener listener) {
		MapbarMobStat.listener = listener;
	}

	public static void setLocationInfo(double lat, double lon, double locationRadius, double altitude, long locationTime, String park) {
		if (StatLogger.isDebug()) {
			StatLogger.logData("lat+" + lat + " lon=" + lon + " accuracy" + locationRadius + " altitude" + altitude + " location_" + "time"
					+ locationTime + " city" + park);
		}
		MapbarStatistic.setLocationInfo(lat, lon, locationRadius, altitude, locationTime, park);
	}

	public static void stopCatchError() {
		// MobAgent's uncaught-exception capture is turned off only when MobAgent is in use;
		// MapbarStatistic's is stopped regardless.
		if (techState == 0) {
			MobAgent.setCatchUncaughtExceptions(false);
		}
		MapbarStatistic.stopCatchError();
	}

	/**
	 * Builds the debug-only JSON for a simple event. Example: a 60-character id with label "x"
	 * gives the id cut to 50 and label "x". If either is empty, neither is set.
	 */
	private static String buildEventJson(Context context, String eventId, String eventLabel, long duration, int count, long access_time) {
		SimpleEvent event = new SimpleEvent();
		event.accessTime = access_time;
		event.sessionId = SessionManager.getInstance(context).getSessionId();
		event.appId = MapbarStatistic.appId;
		// event
		if (!(TextUtils.isEmpty(eventId) || TextUtils.isEmpty(eventLabel))) {
			int length = eventId.length();
			if (length > 50) {
				eventId = eventId.substring(0, 50);
			}
			event.eventId = eventId;

			length = eventLabel.length();
			if (length > 50) {
				eventLabel = eventLabel.substring(0, 50);
			}
			event.eventLabel = eventLabel;
		}
		// The event records a count of 1; the count argument is not read.
		event.count = 1;

		// Negative durations are clamped, so -5 becomes 0; zero and positive values pass
		// unchanged.
		duration = duration < 0 ? 0 : duration;
		event.duration = duration;
		String jsonStr = event.toJson();
		return jsonStr;
	}

}
