package com.calralix.cloud.mb;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Local ids stand for objects saved eventually, before the backend has given them an objectId.
 * The mapping to the objectId is kept across runs, like the queue it serves.
 */
class LocalIdManager {

    private static final LocalIdManager instance = new LocalIdManager();

    static LocalIdManager getDefaultInstance() {
        return instance;
    }

    String createLocalId() {
        return "local_" + UUID.randomUUID().toString();
    }

    String getObjectId(String localId) {
        return store().getString(localId, null);
    }

    void setObjectId(String localId, String objectId) {
        store().edit().putString(localId, objectId).commit();
    }

    private SharedPreferences store() {
        return NCMB.context.getSharedPreferences("com.calralix.cloud.mb.LocalId", Context.MODE_PRIVATE);
    }
}
