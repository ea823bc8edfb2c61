package com.calralix.cloud.mb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Who may read and write an object: entries keyed by a user's objectId, or "*" for everybody,
 * sent as {"*": {"read": true}, "<objectId>": {"read": true, "write": true}}.
 */
public class NCMBACL {

    private final JSONObject entries = new JSONObject();

    public void setReadAccess(String userId, boolean allowed) {
        set(userId, "read", allowed);
    }

    public void setWriteAccess(String userId, boolean allowed) {
        set(userId, "write", allowed);
    }

    private void set(String userId, String right, boolean allowed) {
        try {
            JSONObject entry = entries.optJSONObject(userId);
            if (entry == null) {
                entry = new JSONObject();
            }
            if (allowed) {
                entry.put(right, true);
            } else {
                entry.remove(right);
            }
            entries.put(userId, entry.length() > 0 ? entry : null);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    JSONObject toJSONObject() {
        try {
            return new JSONObject(entries.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
