/*
 * One stored GUID record: the GUID itself, its sign, a comma-separated list of caller ids and a
 * device verify id.
 */
package com.ellaza.android.guid;

public final class GuidInfo {
    public String guid;
    public String marparSign;
    public String callerId;
    public String verifyId;

    public GuidInfo() {
        super();
    }

    public GuidInfo(String guid, String marparSign, String callerId) {
        super();
        this.guid = guid;
        this.marparSign = marparSign;
        this.callerId = callerId;
    }
}
