/*
 * Collects exact-match conditions into a where filter and asks the backend for the first object of
 * the class named by the subclass's NCMBClassName, filling a new instance of that subclass with
 * it.
 */
package com.calralix.cloud.mb;

import com.calralix.cloud.mb.CommonConstant.ConnectType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A search of one class of objects by field values. */
public class NCMBQuery<T extends NCMBObject> {

    private final Class<T> type;
    /**
     * A later whereEqualTo on the same key replaces the earlier value.
     */
    private final JSONObject where = new JSONObject();

    private NCMBQuery(Class<T> type) {
        this.type = type;
    }

    public static <T extends NCMBObject> NCMBQuery<T> getQuery(Class<T> type) {
        return new NCMBQuery<T>(type);
    }

    public NCMBQuery<T> whereEqualTo(String key, Object value) {
        NCMBObject.set(where, key, value);
        return this;
    }

    /** The first match, or null when nothing matches. */
    public T getFirst() throws NCMBException {
        T object;
        try {
            // The subclass needs an accessible no-argument constructor; this instance supplies the
            // class URL and later receives the result.
            object = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        String url;
        try {
            // For example, {"name":"a"} becomes ?where=%7B%22name%22%3A%22a%22%7D&limit=1, asking
            // for at most one result.
            url = object.getBaseUrl() + "?where=" + URLEncoder.encode(where.toString(), "UTF-8") + "&limit=1";
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        CommonConnection connection = new CommonConnection(url, ConnectType.GET,
                NCMBUser.getCurrentSessionToken(), null);
        connection.connect();
        if (connection.getException() != null) {
            throw connection.getException();
        }
        try {
            // An answer without a results array throws JSONException, which is rethrown as an
            // NCMBException with an empty code.
            JSONArray results = new JSONObject(connection.getResult()).getJSONArray("results");
            if (results.length() == 0) {
                return null;
            }
            // The first result goes through its text so that setServerData also takes its
            // objectId.
            NCMBException e = object.setServerData(results.getJSONObject(0).toString());
            if (e != null) {
                throw e;
            }
            return object;
        } catch (JSONException e) {
            throw new NCMBException(e);
        }
    }
}
