/*
 * Request body for agent registration, which Gson turns into a JSON object with "user_agent" and
 * "secret_key" keys taken from the @SerializedName annotations. The nested UserAgentInfo describes
 * the device. Its whiteLabel is always false and its tags always null, so with Gson's default
 * settings the tags key is left out of the JSON.
 */
package com.elnerix.androidfilter.api.model.useragent;

import com.google.gson.annotations.SerializedName;

public class RegisterBody {
    /**
     * The JSON keys come from these annotations, not from the Java names, so renaming a field
     * leaves the request as it is but changing a key does not.
     */
    @SerializedName("user_agent")
    final UserAgentInfo userAgent;
    @SerializedName("secret_key")
    final String secretKey;

    public RegisterBody(UserAgentInfo userAgent, String secretKey) {
        this.userAgent = userAgent;
        this.secretKey = secretKey;
    }

    /**
     * Built from the getters, so the nested UserAgentInfo appears through its own toString.
     */
    public String toString() {
        return "RegisterBody(userAgent=" + this.getUserAgent() + ", secretKey=" + this.getSecretKey() + ")";
    }

    public UserAgentInfo getUserAgent() {
        return this.userAgent;
    }

    public String getSecretKey() {
        return this.secretKey;
    }

    public static final class UserAgentInfo {
        @SerializedName("client_id")
        final String clientID;
        @SerializedName("agent_type")
        final String agentType;
        @SerializedName("agent_version")
        final String agentVersion;
        @SerializedName("hostname")
        final String hostname;
        @SerializedName("os_version")
        final String osVersion;
        @SerializedName("os_name")
        final String osName;
        @SerializedName("architecture")
        final String architecture;
        @SerializedName("white_label")
        final boolean whiteLabel;
        @SerializedName("tags")
        final String tags;

        /**
         * The arguments come in a different order from the fields: agent type and version first,
         * then client ID, hostname, OS version, OS name and architecture. Because all of them are
         * strings, passing them out of order still compiles.
         */
        public UserAgentInfo(String agentType, String agentVersion, String clientID, String hostname, String osVersion, String osName, String architecture) {
            this.whiteLabel = false;
            this.tags = null;
            this.agentType = agentType;
            this.agentVersion = agentVersion;
            this.clientID = clientID;
            this.hostname = hostname;
            this.osVersion = osVersion;
            this.osName = osName;
            this.architecture = architecture;
        }

        /**
         * Lists the two fixed fields, whiteLabel and tags, after the seven that are passed in.
         */
        public String toString() {
            return "RegisterBody.UserAgentInfo(agentType=" + this.getAgentType() + ", agentVersion=" + this.getAgentVersion() + ", clientID=" + this.getClientID() + ", hostname=" + this.getHostname() + ", osVersion=" + this.getOsVersion() + ", osName=" + this.getOsName() + ", architecture=" + this.getArchitecture() + ", whiteLabel=" + this.isWhiteLabel() + ", tags=" + this.getTags() + ")";
        }

        public String getAgentType() {
            return this.agentType;
        }

        public String getAgentVersion() {
            return this.agentVersion;
        }

        public String getClientID() {
            return this.clientID;
        }

        public String getHostname() {
            return this.hostname;
        }

        public String getOsVersion() {
            return this.osVersion;
        }

        public String getOsName() {
            return this.osName;
        }

        public String getArchitecture() {
            return this.architecture;
        }

        public boolean isWhiteLabel() {
            return this.whiteLabel;
        }

        public String getTags() {
            return this.tags;
        }
    }
}
