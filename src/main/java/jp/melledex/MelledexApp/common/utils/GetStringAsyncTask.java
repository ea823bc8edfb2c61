package jp.melledex.MelledexApp.common.utils;

import android.os.AsyncTask;

/**
 * Base of the tasks that take URL strings and give the text read (null on failure) to onPostExecute.
 */
public abstract class GetStringAsyncTask extends AsyncTask<String, Void, String> {
}
