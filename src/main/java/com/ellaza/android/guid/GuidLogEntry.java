/*
 * One record of a GUID check or creation, kept in guidLogs.
 */
package com.ellaza.android.guid;

public final class GuidLogEntry {
    public String time;
    public String source;
    public GuidInfo guidInfo;
    public GuidStatus verifyInfo;
    public String createInfo;
}
