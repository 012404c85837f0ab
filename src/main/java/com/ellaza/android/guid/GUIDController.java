/*
 * Supplies one GUID per device, cached in static state and loaded lazily by initGuid the first
 * time getRandomGUID, firstUse or isFirstUsed needs it. initGuid tries system settings, inner
 * sdcard, outer sdcard and shared preferences in that order and checks each record with
 * verifyGuid. If none passes, it builds a new GUID from the sid, nanoTime and a random number.
 * firstUse and isFirstUsed keep a comma-separated list of caller ids on the cached record. Every
 * check and every creation adds an entry to guidLogs, which getGuidLogs exposes and resetGuidLogs
 * clears.
 */
package com.ellaza.android.guid;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GUIDController {
    /**
     * Set only when a new GUID is generated; it holds the seed string, creation millis and
     * formatted GUID joined by underscores.
     */
    private static String rawGuid;
    private static GuidInfo currentGuid;
    /**
     * Null until the first addGuidLog call and again after resetGuidLogs; it is created with an
     * initial capacity of 5 and grows by one entry per check.
     */
    private static List<GuidLogEntry> guidLogs;

    public static List<GuidLogEntry> getGuidLogs() {
        return guidLogs;
    }

    /**
     * Device identity compared in verifyGuid: serial number, an underscore, then the Android id.
     */
    private static String getVerifyId(Context context) {
        return AndroidUtils.getSerialno() + "_" + AndroidUtils.getAndroidId(context);
    }

    public static void enableDebug() {
        GuidLog.setEnabled(true);
    }

    /**
     * Adds callerId to a comma-separated list on the GUID and saves it. An empty callerId does
     * nothing. An id counts as present only as a whole entry of the list.
     */
    public static synchronized void firstUse(Context context, String callerId) {
        if (!TextUtils.isEmpty(callerId)) {
            if (currentGuid == null) {
                initGuid(context);
            }
            String strCallerId = currentGuid.callerId;
            if (TextUtils.isEmpty(strCallerId)) {
                currentGuid.callerId = callerId;
                GuidManager.saveGuid(context, currentGuid);
            } else {
                // Compares whole entries, so for a stored "a,ab" the id "b" is not found and the
                // list becomes "a,ab,b".
                if (!Arrays.asList(strCallerId.split(",")).contains(callerId)) {
                    strCallerId = new StringBuilder(strCallerId).append(",").append(callerId).toString();
                    currentGuid.callerId = strCallerId;
                    GuidManager.saveGuid(context, currentGuid);
                }
            }
        }
    }

    public static synchronized String getRandomGUID(Context context) {
        long time = 0;
        // Timing is measured only while logging is enabled, so initialisation cost is logged only
        // in that mode.
        if (GuidLog.isEnabled()) {
            time = System.currentTimeMillis();
        }
        if (currentGuid == null) {
            initGuid(context);
        }
        if (GuidLog.isEnabled()) {
            time = System.currentTimeMillis() - time;
            GuidLog.log(new StringBuilder().append("获取GUID耗时").append(time).append("毫秒").toString());
        }
        return currentGuid.guid;
    }

    /**
     * Only reads; nothing is stored. It uses the same whole-entry rule as firstUse and returns
     * false for an empty callerId.
     */
    public static synchronized boolean isFirstUsed(Context context, String callerId) {
        if (!TextUtils.isEmpty(callerId)) {
            boolean isFirstUsed = false;
            if (currentGuid == null) {
                initGuid(context);
            }
            GuidInfo guidInfo = currentGuid;
            if (TextUtils.isEmpty(guidInfo.callerId)) {
                isFirstUsed = true;
            } else {
                if (!Arrays.asList(guidInfo.callerId.split(",")).contains(callerId)) {
                    isFirstUsed = true;
                }
            }
            // The result is true when the list is empty or lacks callerId.
            if (GuidLog.isEnabled()) {
                GuidLog.log(new StringBuilder().append(isFirstUsed ? "是" : "不是").append("第一次使用").toString());
            }
            return isFirstUsed;
        }
        return false;
    }

    /**
     * Drops the list.
     */
    public static void resetGuidLogs() {
        guidLogs = null;
    }

    // Tries each store in turn and creates a new GUID when none of them holds a valid one.
    private static synchronized void initGuid(Context context) {
        currentGuid = GuidManager.loadGuidFromSystemSettings(context, "com_ellaza_android_guid_new");
        // The loop stops at the first store whose record passes verifyGuid, so a valid copy in
        // system settings shadows all the others.
        if (currentGuid == null || !verifyGuid(currentGuid, context, "setting")) {
            currentGuid = GuidManager.loadGuidFromInnerSdcard(context, "new_guid.cache");
            if (currentGuid == null || !verifyGuid(currentGuid, context, "in_sdcard")) {
                currentGuid = GuidManager.loadGuidFromOuterSdcard(context, "new_guid.cache");
                if (currentGuid == null || !verifyGuid(currentGuid, context, "out_sdcard")) {
                    currentGuid = GuidManager.loadGuidFromPrefs(context);
                    if (currentGuid == null || !verifyGuid(currentGuid, context, "sharedpreferences")) {
                        String sid = AndroidUtils.getSid(context);
                        StringBuilder sb = new StringBuilder();
                        sb.append(sid).append(":").append(Long.toString(System.nanoTime())).append(":").append(Double.toString(Math.random()));
                        String longString = sb.toString();
                        // The digest is upper-cased, then split into groups of 8, 4, 4 and 4
                        // characters, with the rest after that; substring(20) needs a digest of at
                        // least 20 characters.
                        String digest = TextDigest.digest(longString).toUpperCase();
                        sb.delete(0, sb.length());
                        sb.append(digest.substring(0, 8)).append("-");
                        sb.append(digest.substring(8, 12)).append("-");
                        sb.append(digest.substring(12, 16)).append("-");
                        sb.append(digest.substring(16, 20)).append("-");
                        sb.append(digest.substring(20));
                        String guid = sb.toString();
                        // Recorded in the "new" log entry below as its createInfo.
                        rawGuid = new StringBuilder().append(longString).append("_").append(System.currentTimeMillis()).append("_").append(guid)
                                .toString();
                        // The sign and caller list start null; verifyId is set at once so that
                        // later loads can match this device.
                        currentGuid = new GuidInfo(guid, null, null);
                        currentGuid.verifyId = getVerifyId(context);
                        addGuidLog(currentGuid, null, rawGuid, "new");
                        (new GuidLogWriter(context)).start();
                        if (GuidLog.isEnabled()) {
                            GuidLog.log("生成新的GUID,guid=" + currentGuid.guid);
                        }
                    }
                }
            }
            // Runs whenever the system-settings copy was missing or failed, including when a later
            // store passed, so that GUID is handed to saveGuid again.
            GuidManager.saveGuid(context, currentGuid);
        }
    }

    // The stored sign must match a digest of guid, callerId and the sign key, and the stored
    // verify id must match the one of this device.
    private static boolean verifyGuid(GuidInfo guidInfo, Context context, String source) {
        if (guidInfo == null) {
            return false;
        }
        // A null callerId adds nothing, so for a guid "G", no callers and sign key "K" the signed
        // text is "GK".
        String chars = new StringBuilder().append(guidInfo.guid).append(guidInfo.callerId == null ? "" : guidInfo.callerId).append(GuidManager
                .getSignKey()).toString();
        String digest = TextDigest.digest(chars);
        boolean verified = guidInfo.marparSign.equals(digest);
        if (GuidLog.isEnabled()) {
            GuidLog.log(verified ? "判断结果：GUID是本机生成，且没有被修改" : "判断结果：GUID被修改或者不是本机生成，需要重新生成");
        }
        // status.marparSign receives the computed digest and isMarparSign the sign result.
        GuidStatus status = new GuidStatus();
        status.marparSign = digest;
        status.isMarparSign = verified;
        // The device check runs only after the sign matches. Otherwise status.verifyId stays null
        // and status.isVerifyId stays false.
        if (verified) {
            digest = getVerifyId(context);
            verified = guidInfo.verifyId != null && guidInfo.verifyId.equals(digest);
            if (GuidLog.isEnabled()) {
                String str;
                if (verified) {
                    str = "VerifyID 校验通过";
                } else {
                    if (guidInfo.verifyId == null) {
                        str = "VerifyID 校验未通过 VerifyID为空";
                    } else {
                        str = "VerifyID 校验未通过  guidInfo 保存的VerifyID与系统获取的不一致";
                    }
                }
                GuidLog.log(str);
            }
            status.verifyId = digest;
            status.isVerifyId = verified;
        }
        // Called on both pass and fail, so each store tried adds exactly one entry tagged with its
        // source.
        addGuidLog(guidInfo, status, null, source);
        return verified;
    }

    private static void addGuidLog(GuidInfo guidInfo, GuidStatus guidStatus, String createInfo, String source) {
        GuidLogEntry guidLogEntry = new GuidLogEntry();
        // The time is stored as epoch milliseconds in string form.
        guidLogEntry.time = String.valueOf(System.currentTimeMillis());
        guidLogEntry.source = source;
        guidLogEntry.guidInfo = guidInfo;
        guidLogEntry.verifyInfo = guidStatus;
        guidLogEntry.createInfo = createInfo;
        if (guidLogs == null) {
            guidLogs = new ArrayList<>(5);
        }
        guidLogs.add(guidLogEntry);
    }

    /**
     * Has an empty body; calling it has no effect.
     */
    public static void checkRomVersion() {
    }

}
