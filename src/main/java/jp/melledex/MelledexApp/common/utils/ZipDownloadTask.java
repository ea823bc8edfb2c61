/*
 * Runs the download on AsyncTask's background thread, so a subclass only supplies onPostExecute to
 * act on the Boolean. The body is copied in 8 KB chunks into a private app file, replacing any
 * earlier file of that name.
 */
package jp.melledex.MelledexApp.common.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads params[0] into the app files directory (getFilesDir) as params[1]. Gives true when the
 * whole body of a 200 response was saved; otherwise the partial file is deleted and false is given.
 */
public abstract class ZipDownloadTask extends AsyncTask<String, Void, Boolean> {

    /**
     * The read timeout applies to each read call, so a 5 second stall between chunks raises an
     * IOException and the partial file is deleted.
     */
    private final int TIMEOUT_READ = 5000;
    private final int TIMEOUT_CONNECT = 30000;

    private final Context context;

    public ZipDownloadTask(Context context) {
        // The application context is kept, so the running task does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setReadTimeout(TIMEOUT_READ);
            connection.setConnectTimeout(TIMEOUT_CONNECT);
            // A non-200 answer returns false before any file is opened, so an existing file of
            // that name is left untouched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = context.openFileOutput(params[1], Context.MODE_PRIVATE)) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            context.deleteFile(params[1]);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
