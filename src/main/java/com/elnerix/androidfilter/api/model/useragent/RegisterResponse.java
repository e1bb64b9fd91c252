/*
 * Registration reply that Gson fills by field name, with site_id mapped to siteID; keys missing
 * from the JSON leave success false, id null and siteID 0.
 */
package com.elnerix.androidfilter.api.model.useragent;

import com.google.gson.annotations.SerializedName;

public class RegisterResponse {
    private boolean success;
    private String id;
    @SerializedName("site_id")
    private int siteID;

    public RegisterResponse() {
    }

    public String toString() {
        return "RegisterResponse(success=" + this.isSuccess() + ", id=" + this.getId() + ", siteID=" + this.getSiteID() + ")";
    }

    public boolean isSuccess() {
        return this.success;
    }

    public String getId() {
        return this.id;
    }
    public int getSiteID() { return this.siteID; }
}
