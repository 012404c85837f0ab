/*
 * Runs on its own thread and reads the shared entry list held by GUIDController. Each entry
 * becomes a JSON object keyed by its source: the create info and guid fields are always present,
 * and the verify part appears only when a status exists. The whole object is written as a single
 * line, prefixed with the current time, through GuidManager. The list is then emptied and reset,
 * so each run writes only the entries collected since the last one. Nothing is written and nothing
 * is cleared when the list is null or empty.
 */
package com.ellaza.android.guid;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the collected GUID log entries as one JSON object through GuidManager.appendOriginLog,
 * then empties the list.
 */
public final class GuidLogWriter extends Thread {
    /**
     * Passed only to GuidManager.appendOriginLog.
     */
    private Context context;

    public GuidLogWriter(Context context) {
        super();
        this.context = context;
    }

    @Override
    public final void run() {
        super.run();
        // Does nothing when no entry was collected.
        if (GUIDController.getGuidLogs() != null && GUIDController.getGuidLogs().size() > 0) {
            JSONObject obj = new JSONObject();
            try {
                for (int i = 0; i < GUIDController.getGuidLogs().size(); ++i) {
                    GuidLogEntry entry = GUIDController.getGuidLogs().get(i);
                    // status may be null; that case is handled below by leaving verifyInfo out.
                    GuidInfo guidInfo = entry.guidInfo;
                    GuidStatus status = entry.verifyInfo;
                    JSONObject entryObj = new JSONObject();
                    // time is the value recorded in the entry, not the moment this log is written.
                    entryObj.put("time", entry.time);
                    String value = entry.createInfo;
                    // Nulls become "", so every key is always present in the output.
                    if (value == null) {
                        value = "";
                    }
                    entryObj.put("guidCreateInfo", value);
                    JSONObject guidInfoObj = new JSONObject();
                    value = guidInfo.guid;
                    if (value == null) {
                        value = "";
                    }
                    guidInfoObj.put("guid", value);
                    value = guidInfo.marparSign;
                    if (value == null) {
                        value = "";
                    }
                    guidInfoObj.put("marparSign", value);
                    value = guidInfo.callerId;
                    if (value == null) {
                        value = "";
                    }
                    guidInfoObj.put("callerId", value);
                    value = guidInfo.verifyId;
                    if (value == null) {
                        value = "";
                    }
                    guidInfoObj.put("verifyID", value);
                    entryObj.put("guidInfo", guidInfoObj);
                    // The entry for a newly created GUID has no status, so its verifyInfo key is
                    // left out.
                    if (status != null) {
                        JSONObject verifyObj = new JSONObject();
                        // The same null-to-empty rule as above, written inline; the two flags go
                        // in as JSON booleans.
                        verifyObj.put("marparSign", status.marparSign == null ? "" : status.marparSign);
                        verifyObj.put("isMarparSign", status.isMarparSign);
                        verifyObj.put("verifyID", status.verifyId == null ? "" : status.verifyId);
                        verifyObj.put("isVerifyID", status.isVerifyId);
                        entryObj.put("verifyInfo", verifyObj);
                    }
                    // Keyed by source. Within one initGuid each source appears at most once, so no
                    // entry overwrites another.
                    obj.put(entry.source, entryObj);
                }

            } catch (JSONException e) {
                // A JSON error ends the loop early, but the entries put so far are still written
                // and the list is still cleared.
                e.printStackTrace();
            }

            String str = obj.toString();
            StringBuilder sb = new StringBuilder();
            // Output line format is currentTimeMillis + "_" + JSON text.
            sb.append(System.currentTimeMillis());
            sb.append("_");
            sb.append(str);
            GuidManager.appendOriginLog(this.context, sb.toString(), true);
            // Clearing and then nulling makes the next initGuid start a fresh list.
            GUIDController.getGuidLogs().clear();
            GUIDController.resetGuidLogs();
        }
    }
}
