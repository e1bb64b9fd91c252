/*
 * Sync reply filled by Gson; site_id maps to siteID, and an absent success key stays false, so the
 * caller ignores the reply.
 */
package com.elnerix.androidfilter.api.model.useragent;

import com.google.gson.annotations.SerializedName;

public class SyncResponse {
    private boolean success;
    @SerializedName("site_id")
    private int siteID;

    public SyncResponse() {
    }

    public String toString() {
        return "SyncResponse(success=" + this.isSuccess() + ", siteID=" + this.getSiteID() + ")";
    }

    public boolean isSuccess() { return this.success; }

    public int getSiteID() {
        return this.siteID;
    }
}
