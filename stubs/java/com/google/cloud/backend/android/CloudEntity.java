// Stand-in for the cloud backend client's CloudEntity (no registry serves the client): one stored record.
package com.google.cloud.backend.android;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** A record of a kind with its properties and the backend's id, times, creator and owner. */
public class CloudEntity {

    private final String mKind;
    private final Map<String, Object> mProperties = new HashMap<String, Object>();
    private String mId;
    private Date mCreatedAt;
    private Date mUpdatedAt;
    private String mCreatedBy;
    private String mOwner;

    public CloudEntity(String kind) {
        mKind = kind;
    }

    public String getKind() {
        return mKind;
    }

    public String getId() {
        return mId;
    }

    public Object get(String key) {
        return mProperties.get(key);
    }

    public void put(String key, Object value) {
        mProperties.put(key, value);
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public Date getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        mUpdatedAt = updatedAt;
    }

    public String getCreatedBy() {
        return mCreatedBy;
    }

    public String getOwner() {
        return mOwner;
    }

    public void setOwner(String owner) {
        mOwner = owner;
    }

    /** The backend's copy, with the given id, times and creator. */
    CloudEntity copy(String id, Date createdAt, Date updatedAt, String createdBy) {
        CloudEntity copy = new CloudEntity(mKind);
        copy.mProperties.putAll(mProperties);
        copy.mId = id;
        copy.mCreatedAt = createdAt == null ? null : new Date(createdAt.getTime());
        copy.mUpdatedAt = updatedAt == null ? null : new Date(updatedAt.getTime());
        copy.mCreatedBy = createdBy;
        copy.mOwner = mOwner;
        return copy;
    }

    CloudEntity copy() {
        return copy(mId, mCreatedAt, mUpdatedAt, mCreatedBy);
    }
}
