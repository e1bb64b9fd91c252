/*
 * Request body for the agent sync, serialized as a "user_agent" object holding only
 * "agent_version"; unlike registration it carries nothing else.
 */
package com.elnerix.androidfilter.api.model.useragent;

import com.google.gson.annotations.SerializedName;

public class SyncBody {
    @SerializedName("user_agent")
    final UserAgentInfo userAgent;

    public SyncBody(UserAgentInfo userAgent) {
        this.userAgent = userAgent;
    }

    public String toString() {
        return "SyncBody(userAgent=" + this.getUserAgent() + ")";
    }

    public UserAgentInfo getUserAgent() {
        return this.userAgent;
    }

    public static final class UserAgentInfo {
        /**
         * The Java field keeps a JSON-style name, but only the annotation sets the key, so
         * renaming the field would leave the request as it is.
         */
        @SerializedName("agent_version")
        final String agent_version;

        public UserAgentInfo(String agentVersion) {
            this.agent_version = agentVersion;
        }

        public String toString() {
            return "SyncBody.UserAgentInfo(agent_version=" + this.getAgent_version() + ")";
        }

        public String getAgent_version() {
            return this.agent_version;
        }
    }
}
