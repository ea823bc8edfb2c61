/*
 * Holds one backend record as a JSONObject of fields plus a map of pending per-field operations,
 * and moves it to and from the backend. Each change updates fields at once and records an
 * operation. A save detaches the pending map with startSave and sends only those operations: POST
 * when there is no objectId, PUT when there is one. endSave then merges the answer or, on failure,
 * restores the operations under any newer ones. Saves run blocking, as an AsyncTask, or through
 * the eventually manager; fetches replace fields wholesale. Pointers to unsaved objects carry a
 * local id until an objectId exists.
 */
package com.calralix.cloud.mb;

import com.calralix.cloud.mb.CommonConstant.ConnectType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object of one of the backend's classes: its fields, and the changes made since the last save
 * as pending operations. Saving sends those operations and merges the backend's answer.
 */
public class NCMBObject {

    private final String className;
    /**
     * Null until a save or fetch sets it; it chooses between POST and PUT, and every per-object
     * URL needs it.
     */
    String objectId;
    /**
     * Created lazily by toPointer or saveEventually, then reused, so every pointer to this unsaved
     * object names the same id.
     */
    private String localId;
    /**
     * The values as the app sees them, unsaved changes included; pointers and the ACL are kept in
     * their encoded JSON form.
     */
    JSONObject fields = new JSONObject();
    /**
     * Only the latest change per key is kept; a later put or remove replaces an earlier one.
     */
    private Map<String, NCMBFieldOperation> operations = new HashMap<String, NCMBFieldOperation>();

    /** For subclasses named by @NCMBClassName. */
    NCMBObject() {
        // Read from the runtime annotation on the concrete subclass; without one, className stays
        // null.
        NCMBClassName name = getClass().getAnnotation(NCMBClassName.class);
        className = name != null ? name.value() : null;
    }

    public NCMBObject(String className) {
        this.className = className;
    }

    public String getObjectId() {
        return objectId;
    }

    /** The field's value as text (JSON text for objects), or null when it is not set. */
    public String getString(String key) {
        Object value = fields.opt(key);
        // JSONObject.NULL, which put(key, null) stores, reads back as null, the same as an absent
        // key.
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    /** Sets a field; another NCMBObject as value is stored as a pointer to it. */
    public void put(String key, Object value) {
        // fields gets the encoded form at once, so an NCMBObject value appears there as a pointer
        // map too.
        NCMBFieldOperation operation = new NCMBFieldOperation(value);
        set(fields, key, operation.encode());
        operations.put(key, operation);
    }

    public void remove(String key) {
        // The field disappears locally at once, while the DELETE marker makes the next save send
        // {"__op":"Delete"} for it.
        fields.remove(key);
        operations.put(key, NCMBFieldOperation.DELETE);
    }

    /** Puts a field back to a value it held before an unsaved change, which is dropped. */
    void restore(String key, Object value) {
        // Without its operation, the next save no longer sends this key; a null value removes the
        // field instead of setting it.
        operations.remove(key);
        if (value == null) {
            fields.remove(key);
        } else {
            set(fields, key, value);
        }
    }

    public boolean isDirty() {
        // Operations already taken by a save that is still in flight do not count, until endSave
        // hands them back on failure.
        return !operations.isEmpty();
    }

    public void setACL(NCMBACL acl) {
        // Goes through put, so the ACL is saved as an ordinary acl field with its own pending
        // operation.
        put("acl", acl.toJSONObject());
    }

    /** Takes the pending operations for sending; later changes collect anew. */
    Map<String, NCMBFieldOperation> startSave() {
        // Swaps in a fresh map rather than clearing it, so changes made while a background save
        // runs are kept apart and sent by the next save.
        Map<String, NCMBFieldOperation> pending = operations;
        operations = new HashMap<String, NCMBFieldOperation>();
        return pending;
    }

    JSONObject toJSONObjectForSaving(Map<String, NCMBFieldOperation> operations) {
        // Only keys with pending operations go into the body; for example, put("score", 5) and
        // remove("tag") give {"score":5,"tag":{"__op":"Delete"}}.
        JSONObject body = new JSONObject();
        for (Map.Entry<String, NCMBFieldOperation> entry : operations.entrySet()) {
            set(body, entry.getKey(), entry.getValue().encode());
        }
        return body;
    }

    /** Merges the backend's answer to a POST or PUT (objectId, dates, fields it set). */
    void handleSaveResult(String connectType, JSONObject response,
                          Map<String, NCMBFieldOperation> operations) throws JSONException {
        // objectId changes only when the answer carries one.
        if (response.has("objectId")) {
            objectId = response.getString("objectId");
        }
        // Each key of the answer, objectId included, overwrites the local field of the same name;
        // keys missing from the answer keep their local values.
        for (Iterator<String> keys = response.keys(); keys.hasNext(); ) {
            String key = keys.next();
            fields.put(key, response.get(key));
        }
    }

    String getBaseUrl() {
        return NCMB.getApiUrl() + "classes/" + className;
    }

    private String getObjectUrl() {
        if (objectId == null) {
            // delete and fetch on an object without an objectId throw here, before any request is
            // built.
            throw new IllegalStateException("The object has no objectId; save it first.");
        }
        return getBaseUrl() + "/" + objectId;
    }

    /** A pointer to this object; before it has an objectId, its local id stands in. */
    JSONObject toPointer() {
        JSONObject pointer = json("__type", "Pointer");
        set(pointer, "className", className);
        // For example, className Player with objectId abc gives
        // {"__type":"Pointer","className":"Player","objectId":"abc"}; without an objectId, a
        // localId key takes its place.
        if (objectId != null) {
            set(pointer, "objectId", objectId);
        } else {
            if (localId == null) {
                // Created once and kept, so later pointers and a saveEventually of this object
                // share the same id.
                localId = LocalIdManager.getDefaultInstance().createLocalId();
            }
            set(pointer, "localId", localId);
        }
        return pointer;
    }

    public void save() throws NCMBException {
        // The operations leave the object before the request, so a failed save relies on endSave
        // to put them back.
        Map<String, NCMBFieldOperation> pending = startSave();
        ConnectType type = objectId == null ? ConnectType.POST : ConnectType.PUT;
        // Only one branch of the ternary is evaluated, so a new object never reaches
        // getObjectUrl's exception.
        CommonConnection connection = new CommonConnection(objectId == null ? getBaseUrl() : getObjectUrl(),
                type, NCMBUser.getCurrentSessionToken(), toJSONObjectForSaving(pending).toString());
        // Blocks the calling thread until the answer has been read.
        connection.connect();
        // After a connection failure, result is null but error is set, so endSave returns before
        // parsing anything.
        NCMBException e = endSave(type, connection.getResult(), connection.getException(), pending);
        if (e != null) {
            throw e;
        }
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback) {
        // Taken on the calling thread before the task starts, so changes made while the request
        // runs stay pending for the next save.
        final Map<String, NCMBFieldOperation> pending = startSave();
        final ConnectType type = objectId == null ? ConnectType.POST : ConnectType.PUT;
        new CommonConnectionTask(new CommonConnection(objectId == null ? getBaseUrl() : getObjectUrl(),
                type, NCMBUser.getCurrentSessionToken(), toJSONObjectForSaving(pending).toString()),
                new CommonConnectionCallback() {
            @Override
            void done(int statusCode, String result, byte[] resultData, NCMBException error,
                      CommonConnectionTask task) {
                // Runs on the main thread once the request ends, merging the answer or restoring
                // the operations.
                NCMBException e = endSave(type, result, error, pending);
                if (callback != null) {
                    // A SaveCallback gets only the error; the result is always null.
                    callback.internalDone(null, e);
                }
            }
        }).execute();
    }

    public void saveEventually() {
        saveEventually(null);
    }

    /**
     * Queues the save; it is sent when the network is up, now or later. A new object is queued
     * under its local id, so that queued objects pointing at it get its objectId.
     */
    public void saveEventually(final SaveCallback callback) {
        final Map<String, NCMBFieldOperation> pending = startSave();
        final ConnectType type = objectId == null ? ConnectType.POST : ConnectType.PUT;
        // A new object gets its local id once, so repeated saveEventually calls before an objectId
        // exists pass the same first argument.
        if (objectId == null && localId == null) {
            localId = LocalIdManager.getDefaultInstance().createLocalId();
        }
        // An existing object instead passes a fresh random UUID on each call.
        NCMB.eventuallyManager.execute(objectId == null ? localId : UUID.randomUUID().toString(),
                objectId == null ? getBaseUrl() : getObjectUrl(), type,
                NCMBUser.getCurrentSessionToken(), toJSONObjectForSaving(pending).toString(),
                new EventuallyManager.ConnectEndCallback() {
            @Override
            void done(String result, NCMBException e) {
                // The delayed answer is merged just like an immediate save's; on failure the
                // operations return to the pending map.
                NCMBException error = endSave(type, result, e, pending);
                if (callback != null) {
                    callback.internalDone(null, error);
                }
            }
        });
    }

    /** Merges a save's answer; on an error the operations wait for the next save again. */
    private NCMBException endSave(ConnectType type, String result, NCMBException error,
                                  Map<String, NCMBFieldOperation> pending) {
        if (error != null) {
            // Newer changes win key by key: pending {a:1,b:2} with operations {b:3} becomes
            // {a:1,b:3}, and that merged map becomes the pending one.
            pending.putAll(operations);
            operations = pending;
            return error;
        }
        try {
            handleSaveResult(type.toString(), new JSONObject(result), pending);
        } catch (JSONException e) {
            // An answer without JSON leaves the fields as they are.
        }
        return null;
    }

    public void delete() throws NCMBException {
        // The request has no body, and a successful delete leaves the local fields and objectId in
        // place.
        CommonConnection connection = new CommonConnection(getObjectUrl(), ConnectType.DELETE,
                NCMBUser.getCurrentSessionToken(), null);
        connection.connect();
        if (connection.getException() != null) {
            throw connection.getException();
        }
    }

    public void deleteInBackground(final DeleteCallback callback) {
        // getObjectUrl runs on the caller's thread, so an object without an objectId throws before
        // any task starts.
        new CommonConnectionTask(new CommonConnection(getObjectUrl(), ConnectType.DELETE,
                NCMBUser.getCurrentSessionToken(), null), new CommonConnectionCallback() {
            @Override
            void done(int statusCode, String result, byte[] resultData, NCMBException error,
                      CommonConnectionTask task) {
                if (callback != null) {
                    callback.internalDone(null, error);
                }
            }
        }).execute();
    }

    public void deleteEventually() {
        deleteEventually(null);
    }

    public void deleteEventually(DeleteCallback callback) {
        // No body and no end callback of its own; the DeleteCallback is handed straight to the
        // eventually manager.
        NCMB.eventuallyManager.execute(UUID.randomUUID().toString(), getObjectUrl(), ConnectType.DELETE,
                NCMBUser.getCurrentSessionToken(), null, null, callback);
    }

    /** Replaces the fields with the backend's copy. */
    @SuppressWarnings("unchecked")
    public <T extends NCMBObject> T fetch() throws NCMBException {
        CommonConnection connection = new CommonConnection(getObjectUrl(), ConnectType.GET,
                NCMBUser.getCurrentSessionToken(), null);
        connection.connect();
        // A transport or HTTP error takes precedence; otherwise the answer must parse as JSON, or
        // the parse error is thrown.
        NCMBException e = connection.getException() != null ? connection.getException()
                : setServerData(connection.getResult());
        if (e != null) {
            throw e;
        }
        // The cast is unchecked; the caller's T must match this object's class.
        return (T) this;
    }

    public <T extends NCMBObject> void fetchInBackground(GetCallback<T> callback) {
        fetchTask(callback);
    }

    /** Fetches only an object that holds no fields yet. */
    public NCMBObject fetchIfNeeded() throws NCMBException {
        // Any field at all, even one just put locally, counts as already fetched.
        return fields.length() == 0 ? fetch() : this;
    }

    public void fetchIfNeededInBackground(GetCallback<NCMBObject> callback) {
        if (fields.length() == 0) {
            fetchTask(callback);
        } else if (callback != null) {
            // Answers at once on the caller's thread, without sending a request.
            callback.internalDone(this, null);
        }
    }

    public void refresh() throws NCMBException {
        fetch();
    }

    public void refreshInBackground(RefreshCallback callback) {
        fetchTask(callback);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void fetchTask(final NCMBCallback callback) {
        new CommonConnectionTask(new CommonConnection(getObjectUrl(), ConnectType.GET,
                NCMBUser.getCurrentSessionToken(), null), new CommonConnectionCallback() {
            @Override
            void done(int statusCode, String result, byte[] resultData, NCMBException error,
                      CommonConnectionTask task) {
                // On failure the callback receives a null object; on success it receives this
                // object itself.
                NCMBException e = error != null ? error : setServerData(result);
                if (callback != null) {
                    callback.internalDone(e == null ? NCMBObject.this : null, e);
                }
            }
        }).execute();
    }

    /** Takes the backend's copy of the object as its fields. */
    NCMBException setServerData(String json) {
        try {
            // Every field is replaced and unsaved local values are dropped, but pending operations
            // remain and are still sent by the next save.
            fields = new JSONObject(json);
            // objectId follows the answer; an answer without one leaves objectId null.
            objectId = fields.optString("objectId", null);
            return null;
        } catch (JSONException e) {
            // The code is empty, as for other failures that carry no backend code.
            return new NCMBException(e);
        }
    }

    static JSONObject json(String key, Object value) {
        JSONObject object = new JSONObject();
        set(object, key, value);
        return object;
    }

    static void set(JSONObject object, String key, Object value) {
        try {
            // put fails only for a null key or a non-finite number; that becomes an unchecked
            // IllegalArgumentException, so callers need no try.
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
