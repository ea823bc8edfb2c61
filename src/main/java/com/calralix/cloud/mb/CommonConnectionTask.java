/*
 * Bridges a CommonConnection onto AsyncTask: the request runs on a worker thread, and its results
 * reach the callback on the main thread.
 */
package com.calralix.cloud.mb;

import android.os.AsyncTask;

/** Runs one CommonConnection in the background and reports to its callback. */
class CommonConnectionTask extends AsyncTask<Void, Void, Void> {

    private final CommonConnection connection;
    private final CommonConnectionCallback callback;

    CommonConnectionTask(CommonConnection connection, CommonConnectionCallback callback) {
        this.connection = connection;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Passing this lets the connection stop once cancel is called.
        connection.execute(this);
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // AsyncTask skips onPostExecute after cancellation, so a cancelled request reaches no
        // callback.
        callback.done(connection.getStatusCode(), connection.getResult(),
                connection.getResultData(), connection.getException(), this);
    }
}
