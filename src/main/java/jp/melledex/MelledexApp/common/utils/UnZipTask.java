/*
 * Extracts a ZIP file from the app temp directory into the app data directory on a background
 * thread, optionally showing a loading bar through ModelExercise while it runs. The constructor
 * resolves the full ZIP path from the given file name. onPreExecute turns the bar on,
 * doInBackground runs Utils.extract, and onPostExecute turns the bar off. Both onPostExecute and
 * onCancelled delete the temporary ZIP. The arguments passed to execute are ignored.
 */
package jp.melledex.MelledexApp.common.utils;

import android.app.Activity;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import java.io.File;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.model.ModelExercise;

public class UnZipTask extends AsyncTask<String, Integer, Boolean> {

    protected String srcpath;
    protected CommonApp commonApp;
    protected ModelExercise modelExercise;
    protected boolean needEventLoading;
    protected int progressResourceId;
    protected Activity activity;

    /**
     * コンストラクタ(引数 Fragment に対するもの)
     * @param fragment  Fragment
     * @param commonApp CommonApp
     * @param srcFileName   更新対象の ZIP ファイル名
     * @param progressResourceId    読み込み中に表示する strings 定義済みの文字列id
     * @param needEventLoading  読み込みアニメーションを動かすかの判定
     */
    public UnZipTask(Fragment fragment, CommonApp commonApp, String srcFileName, int progressResourceId, boolean needEventLoading) {
        // The fragment's activity is read once here, at construction time, and is used for every
        // later path and string lookup.
        this(fragment.getActivity(), commonApp, srcFileName, progressResourceId, needEventLoading);
    }

    public UnZipTask(Activity activity, CommonApp commonApp, String srcFileName, int progressResourceId, boolean needEventLoading) {
        this.activity = activity;
        this.commonApp = commonApp;
        this.modelExercise = commonApp.getModelExercise();
        // The path is resolved once here, so the same file that is extracted is the one deleted
        // afterwards.
        this.srcpath = Utils.appendingPathString(Utils.getAppTempDir(activity), srcFileName);
        this.progressResourceId = progressResourceId;
        this.needEventLoading = needEventLoading;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.needEventLoading) {
            // The label is the string resource followed by "...", so a resource "Loading" shows as
            // "Loading...".
            modelExercise.eventLoadingBar(true,
                    new StringBuffer(activity.getString(progressResourceId)).append("...").toString());
        }
        return;
    }

    @Override
    protected Boolean doInBackground(String... params){
        Utils.extract(
                this.activity,
                this.srcpath,
                Utils.getAppDataDir(activity)
        );
        // This reports true whenever extract returns without throwing, so onPostExecute does not
        // learn whether extraction actually succeeded.
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean isDecompressSuccess) {
        // 一時保存した ZIP ファイルを削除
        new File(this.srcpath).delete();
        if (this.needEventLoading) {
            modelExercise.eventLoadingBar(false, null);
        }
        return;
    }

    @Override
    protected void onCancelled() {
        // 一時保存した ZIP ファイルを削除
        new File(this.srcpath).delete();
        super.onCancelled();
    }
}
