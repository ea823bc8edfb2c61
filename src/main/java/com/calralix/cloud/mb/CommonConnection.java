/*
 * Performs one blocking HTTP request to the backend and keeps its outcome for the caller to read
 * afterwards. A constructor fixes the URL, method, session token and kind of body. connect, called
 * directly or through execute from a background task, sets the headers, writes either a multipart
 * body or a JSON body, then reads the answer into resultData and result. Progress and cancellation
 * both pass through copy, which checks the task set by execute and posts percentages to the main
 * thread. Failures end up in exception rather than being thrown, so callers must check
 * getException after connect returns.
 */
package com.calralix.cloud.mb;

import android.os.Handler;
import android.os.Looper;

import com.calralix.cloud.mb.CommonConstant.ConnectType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the backend, run on the calling thread. It sends the keys and the session token
 * as headers and a JSON or file body, keeps the answer as text and bytes, and turns an error
 * answer into an NCMBException carrying the backend's code (an empty code when none came).
 */
class CommonConnection {

    /**
     * connect sends each of these headers only when its value is non-null.
     */
    static final String HEADER_APPLICATION_KEY = "X-MB-Application-Key";
    static final String HEADER_CLIENT_KEY = "X-MB-Client-Key";
    static final String HEADER_SESSION_TOKEN = "X-MB-Session-Token";

    private final String url;
    private final ConnectType connectType;
    private final String sessionToken;
    private final String content;
    /**
     * A non-null data is what selects the multipart path in connect, ahead of content.
     */
    private byte[] data;
    private String contentType;
    private JSONObject fields;
    private ProgressCallback progress;
    /**
     * Set only by execute; after a direct connect call it stays null and copy never checks for
     * cancellation.
     */
    private CommonConnectionTask task;

    /**
     * Valid only after connect; if an IOException strikes before the status line is read,
     * statusCode stays 0 and result stays null.
     */
    private int statusCode;
    private String result;
    private byte[] resultData;
    /**
     * Null on success; set for a status of 400 or more, or for any IOException.
     */
    private NCMBException exception;

    /** A request with a JSON body, or none when content is null. */
    CommonConnection(String url, ConnectType connectType, String sessionToken, String content) {
        this.url = url;
        this.connectType = connectType;
        this.sessionToken = sessionToken;
        this.content = content;
    }

    /** A GET whose answer is a file's bytes. */
    CommonConnection(String url, String sessionToken, ProgressCallback progress) {
        // Sends no body and no Content-Type; because the method is GET, connect reports download
        // progress.
        this(url, ConnectType.GET, sessionToken, null);
        this.progress = progress;
    }

    /** A file upload: a multipart POST of the bytes plus one part per field. */
    CommonConnection(String url, byte[] data, String contentType, String sessionToken,
                     JSONObject fields, ProgressCallback progress) {
        // The data set below, not the method, is what makes connect build a multipart body.
        this(url, ConnectType.POST, sessionToken, null);
        this.data = data;
        this.contentType = contentType;
        this.fields = fields;
        this.progress = progress;
    }

    /** Runs the request; progress stops being reported, and the transfer stops, once task is cancelled. */
    void execute(CommonConnectionTask task) {
        // Stored before connect so that copy can check task.isCancelled on every chunk.
        this.task = task;
        connect();
    }

    void connect() {
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws MalformedURLException, an IOException, so it lands in the
            // catch below.
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The enum constant's name is the HTTP method; for example, ConnectType.DELETE sends
            // DELETE.
            connection.setRequestMethod(connectType.name());
            header(connection, HEADER_APPLICATION_KEY, NCMB.applicationKey);
            header(connection, HEADER_CLIENT_KEY, NCMB.clientKey);
            // With no session token the header is left out entirely, as before a login.
            header(connection, HEADER_SESSION_TOKEN, sessionToken);
            byte[] body = null;
            if (data != null) {
                // The boundary is the hex of System.nanoTime with a prefix; multipart writes it
                // before every part and closes the body with it.
                String boundary = "----mb" + Long.toHexString(System.nanoTime());
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                body = multipart(boundary);
            } else if (content != null) {
                connection.setRequestProperty("Content-Type", "application/json");
                body = content.getBytes(StandardCharsets.UTF_8);
            }
            if (body != null) {
                // Not in streaming mode: there the JDK drops a 401 answer's body (HttpRetryException).
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    // Upload progress is measured against the whole multipart length, field parts
                    // included; JSON bodies report none.
                    copy(new ByteArrayInputStream(body), out, body.length, data != null);
                }
            }
            statusCode = connection.getResponseCode();
            // For statuses of 400 or more the body is on the error stream, which may be null when
            // the answer has none; getInputStream would throw for those statuses.
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    // Download progress is reported only for GETs; getContentLength is -1 when the
                    // length is unknown, and copy then skips reporting.
                    copy(stream, out, connection.getContentLength(), connectType == ConnectType.GET);
                }
            }
            // An empty answer gives an empty array and an empty string, never null; the bytes
            // serve downloads and the UTF-8 text serves JSON.
            resultData = out.toByteArray();
            result = new String(resultData, StandardCharsets.UTF_8);
            if (statusCode >= 400) {
                // For example, a 404 with the non-JSON body "Not Found" becomes code "E404" with
                // message "Not Found".
                exception = toException(statusCode, result);
            }
        } catch (IOException e) {
            // Covers connection failures, a malformed URL and cancellation thrown by copy; the
            // empty code marks that no backend answer was read, and a null message becomes the
            // text "null".
            exception = new NCMBException("", String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                // Runs on every outcome, releasing the connection even after a cancellation.
                connection.disconnect();
            }
        }
    }

    private static void header(HttpURLConnection connection, String name, String value) {
        if (value != null) {
            connection.setRequestProperty(name, value);
        }
    }

    /** An error answer {"code": ..., "error": ...}; one without a code gets "E" plus the status. */
    private static NCMBException toException(int statusCode, String body) {
        try {
            // For example, status 403 with {"error":"denied"} gives code "E403" and message
            // "denied"; an empty body fails to parse and gives code "E403" with an empty message.
            JSONObject error = new JSONObject(body);
            return new NCMBException(error.optString("code", "E" + statusCode), error.optString("error", body));
        } catch (JSONException e) {
            return new NCMBException("E" + statusCode, body);
        }
    }

    private byte[] multipart(String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The file part's filename comes from the fileName field; without fields, or without that
        // key, it is empty.
        String name = fields != null ? fields.optString("fileName") : "";
        part(out, boundary, "name=\"file\"; filename=\"" + name + "\"\r\nContent-Type: " + contentType, data);
        if (fields != null) {
            // Every field, fileName included, is also sent as its own text part in the
            // JSONObject's key order; nested objects go as their JSON text.
            for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                String key = keys.next();
                part(out, boundary, "name=\"" + key + "\"",
                        String.valueOf(fields.opt(key)).getBytes(StandardCharsets.UTF_8));
            }
        }
        // The closing delimiter is the boundary followed by "--".
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static void part(ByteArrayOutputStream out, String boundary, String disposition,
                             byte[] value) throws IOException {
        // Each part is a delimiter line, a Content-Disposition header with any extra headers
        // folded into disposition, a blank line, the raw value and then CRLF.
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write(value);
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /** Copies a body, reporting the percentage done to the progress callback when asked. */
    private void copy(InputStream in, OutputStream out, long total, boolean report) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        for (int n; (n = in.read(buffer)) != -1; ) {
            // Checked before each chunk is written, so a cancelled task stops at the next read and
            // connect records the IOException.
            if (task != null && task.isCancelled()) {
                throw new IOException("cancelled");
            }
            out.write(buffer, 0, n);
            done += n;
            // The total > 0 test also rules out dividing by zero or by -1.
            if (report && progress != null && total > 0) {
                // For example, 3000 of 12000 bytes gives 25; the multiplication happens in long,
                // so large bodies do not overflow.
                final int percent = (int) (done * 100 / total);
                // Posted once per chunk to the main looper, so the callback runs on the UI thread
                // and may receive the same percentage more than once.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progress.internalDone(percent, null);
                    }
                });
            }
        }
    }

    int getStatusCode() {
        return statusCode;
    }

    String getResult() {
        return result;
    }

    byte[] getResultData() {
        return resultData;
    }

    NCMBException getException() {
        return exception;
    }
}
