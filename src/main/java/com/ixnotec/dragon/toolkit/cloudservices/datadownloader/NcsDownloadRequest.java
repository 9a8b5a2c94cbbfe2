/*
 * Holds one download request as an immutable value: a data id and type, the most items to fetch
 * per chunk, and the user, device and application the data is for. The Builder classes are the
 * public way to create it, applying checks and defaults; createFromJSON rebuilds it from stored
 * JSON, which lets ResumePoint save and restore the request it carries. equals and hashCode cover
 * all four fields, so two requests built from the same values compare equal. The downloader reads
 * the public fields when it builds the request info sent to the cloud.
 */
package com.ixnotec.dragon.toolkit.cloudservices.datadownloader;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import org.json.JSONException;

public class NcsDownloadRequest implements JSONCompliant {

    /**
     * These keys are shared by toJSON and createFromJSON, so renaming one stops previously stored
     * JSON from being read back.
     */
    private static final String KEY_ID = "dr_id";
    private static final String KEY_CHUNK_SIZE = "dr_chunk_size";
    private static final String KEY_TYPE = "dr_type";
    private static final String KEY_TARGET_INFO = "dr_target_info";

    /**
     * Sent to the cloud as the "id" entry of the request info.
     */
    public final String id;

    /**
     * Sent as "max_num_items"; the Builder only accepts values above 0.
     */
    public final int chunkSize;

    public final String type;

    public final TargetInfo targetInfo;

    /**
     * Reached only through Builder.build and createFromJSON.
     */
    private NcsDownloadRequest(String id, String type, int chunkSize, TargetInfo targetInfo) {
        this.id = id;
        this.type = type;
        this.chunkSize = chunkSize;
        this.targetInfo = targetInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return ("[" + "id:" + id + ", " + "type:" + type + ", " + "chunkSize:" + chunkSize + ", " + "targetInfo" + targetInfo + "]");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        NcsDownloadRequest other = (NcsDownloadRequest) obj;
        // id, type and targetInfo are dereferenced without null checks, relying on both
        // construction paths supplying non-null values.
        if (!id.equals(other.id)) return false;
        if (!type.equals(other.type)) return false;
        if (chunkSize != other.chunkSize) return false;
        if (!targetInfo.equals(other.targetInfo)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal requests hash alike; each step multiplies
        // by 31 and adds the next field's hash, and int overflow simply wraps.
        final int prime = 31;
        int result = 1;
        result = prime * result + id.hashCode();
        result = prime * result + type.hashCode();
        result = prime * result + chunkSize;
        result = prime * result + targetInfo.hashCode();
        return result;
    }

    @Override
    public org.json.JSONObject toJSON() {
        // Writes the same four keys that createFromJSON reads.
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject obj = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        obj.tryPut(KEY_ID, id);
        obj.tryPut(KEY_TYPE, type);
        obj.tryPut(KEY_CHUNK_SIZE, chunkSize);
        obj.tryPut(KEY_TARGET_INFO, targetInfo);
        return obj;
    }

    /**
     * Creates a Download Request object from JSONObject
     * 
     * @param json
     *            The JSONObject representing a download request
     * @return The download request
     * @throws JSONException
     */
    public static NcsDownloadRequest createFromJSON(org.json.JSONObject json) throws JSONException {
        // A missing key makes getString, getInt or getJSONObject throw JSONException; the values
        // read are not checked against the Builder's rules.
        String id = json.getString(KEY_ID);
        String type = json.getString(KEY_TYPE);
        int chunkSize = json.getInt(KEY_CHUNK_SIZE);
        TargetInfo targetInfo = NcsDownloadRequest.TargetInfo.createFromJSON(json.getJSONObject(KEY_TARGET_INFO));
        return new NcsDownloadRequest(id, type, chunkSize, targetInfo);
    }

    /**
     * A helper class used to build download request ({@link NcsDownloadRequest})
     * 
     */
    public static class Builder {

        private final String _id;
        private final String _type;
        /**
         * Used when setChunkSize is never called.
         */
        private int _chunkSize = 1000;
        /**
         * Starts from TargetInfo.Builder defaults: user and device "PUBLIC", no application id.
         */
        private TargetInfo _targetInfo = new TargetInfo.Builder().build();

        /**
         * @param id
         *            The id of the data to be downloaded.
         * @param type
         *            The type of data to be downloaded.
         */
        public Builder(String id, String type) {
            Checker.checkStringArgForNullOrEmpty("id", id);
            Checker.checkStringArgForNullOrEmpty("type", type);

            _id = id;
            _type = type;
        }

        /**
         * Sets the maximum number of items to be downloaded in each chunk.
         * 
         * @param chunkSize
         *            The chunk size, strictly greater than 0.
         */
        public Builder setChunkSize(int chunkSize) {
            // Rejects 0 and negative sizes before they can be stored.
            Checker.checkArgForCondition("commandSize", "stricly greater than 0", chunkSize > 0);
            this._chunkSize = chunkSize;
            return this;
        }

        /**
         * Sets the target info.
         * 
         * @param targetInfo
         *            The user, device and application the data is for.
         * 
         */
        public Builder setTargetInfo(TargetInfo targetInfo) {
            Checker.checkArgForNull("targetInfo", targetInfo);
            this._targetInfo = targetInfo;
            return this;
        }

        /**
         * Creates a new {@code NcsDownloadRequest} instance.
         */
        public NcsDownloadRequest build() {
            // May be called more than once; each call makes a new request from the current builder
            // values.
            return new NcsDownloadRequest(_id, _type, _chunkSize, _targetInfo);
        }
    }

    /**
     * Any of the three ids may be null; constructRequestInfo leaves null ids out of the
     * "target_info" dictionary it sends.
     */
    public static class TargetInfo implements JSONCompliant {

        protected static final String KEY_USER_ID = "ti_uid";
        protected static final String KEY_DEVICE_ID = "ti_did";
        protected static final String KEY_APPLICATION_ID = "ti_aid";

        public final String userId;
        public final String deviceId;
        public final String applicationId;

        private TargetInfo(String userId, String deviceId, String applicationId) {
            this.userId = userId;
            this.deviceId = deviceId;
            this.applicationId = applicationId;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return ("[" + "userId:" + userId + ", " + "deviceId:" + deviceId + ", " + "applicationId:" + applicationId + "]");
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            TargetInfo other = (TargetInfo) obj;
            // If either side is null, the two are equal only when both are null; for example, null
            // against "PUBLIC" returns false. Otherwise the strings are compared by value.
            if (userId == null || other.userId == null) {
                if (userId != other.userId) return false;
            } else if (!userId.equals(other.userId)) {
                return false;
            }
            if (deviceId == null || other.deviceId == null) {
                if (deviceId != other.deviceId) return false;
            } else if (!deviceId.equals(other.deviceId)) {
                return false;
            }
            if (applicationId == null || other.applicationId == null) {
                if (applicationId != other.applicationId) return false;
            } else if (!applicationId.equals(other.applicationId)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // A null field contributes 0, matching the null handling in equals.
            result = prime * result + (userId == null ? 0 : userId.hashCode());
            result = prime * result + (deviceId == null ? 0 : deviceId.hashCode());
            result = prime * result + (applicationId == null ? 0 : applicationId.hashCode());
            return result;
        }

        @Override
        public org.json.JSONObject toJSON() {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject obj = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
            // createFromJSON treats any of these keys that is absent as a null id.
            obj.tryPut(KEY_USER_ID, userId);
            obj.tryPut(KEY_DEVICE_ID, deviceId);
            obj.tryPut(KEY_APPLICATION_ID, applicationId);
            return obj;
        }

        public static TargetInfo createFromJSON(org.json.JSONObject json) throws JSONException {
            // Each key is checked with has first, so an absent id becomes null rather than
            // throwing.
            String userId = json.has(KEY_USER_ID) ? json.getString(KEY_USER_ID) : null;
            String deviceId = json.has(KEY_DEVICE_ID) ? json.getString(KEY_DEVICE_ID) : null;
            String applicationId = json.has(KEY_APPLICATION_ID) ? json.getString(KEY_APPLICATION_ID) : null;
            return new TargetInfo(userId, deviceId, applicationId);
        }

        /**
         * A helper class used to build target info ({@link NcsDownloadRequest.TargetInfo}) for
         * {@link NcsDownloadRequest}
         * 
         */
        public static class Builder {
            /**
             * User and device default to "PUBLIC" and application to null; the setters accept
             * null, which makes constructRequestInfo omit that entry.
             */
            private String _userId = "PUBLIC";
            private String _deviceId = "PUBLIC";
            private String _applicationId = null;

            /**
             * @param userId
             *            The user ID who this data is for.
             */
            public void setUserId(String userId) {
                // Unlike NcsDownloadRequest.Builder, these setters return void, so calls cannot be
                // chained.
                _userId = userId;
            }

            /**
             * @param deviceId
             *            The device ID this data is for.
             */
            public void setDeviceId(String deviceId) {
                _deviceId = deviceId;
            }

            /**
             * @param applicationId
             *            The application ID.
             */
            public void setApplicationId(String applicationId) {
                _applicationId = applicationId;
            }

            /**
             * Creates a new {@code TargetInfo} instance.
             */
            public TargetInfo build() {
                // Each call returns a new TargetInfo from the current values; changing the builder
                // later does not affect TargetInfo objects already built.
                return new TargetInfo(_userId, _deviceId, _applicationId);
            }
        }
    }
}
