package jp.melledex.MelledexApp.common.utils;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Base of the tasks that take URL strings and give a JSONObject (null on failure) to onPostExecute.
 */
public abstract class MelledexAsyncTask extends AsyncTask<String, Void, JSONObject> {
}
