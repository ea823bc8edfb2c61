/*
 * Runs the exercise menu screen. It shows a top fragment in one container, and its moveTo methods
 * either swap list fragments (category, miss, check, test, history) into that container or start
 * other activities. On create, when the app reports a connection, it compares the question-set
 * version stored in default SharedPreferences with the stored server version. If the local one is
 * lower, updateData shows a loading bar through mHandler and runs DownloadHttp. DownloadHttp
 * downloads and extracts a zip, then on the UI thread clears the model data, reimports the
 * category and level JSON files, and commits the new version. The activity's methods share
 * commonApp, modelexercise and progressDialog.
 */
package jp.melledex.MelledexApp.exercise.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.dto.SectionData;
import jp.melledex.MelledexApp.common.model.ModelBasic;
import jp.melledex.MelledexApp.common.model.ModelExercise;
import jp.melledex.MelledexApp.common.utils.NetworkConnectionReceiver;
import jp.melledex.MelledexApp.common.utils.StringApiAccessAsyncTask;
import jp.melledex.MelledexApp.common.utils.Utils;
import jp.melledex.MelledexApp.common.utils.ZipDownloadTask;
import jp.melledex.MelledexApp.common.view.BaseActivity;
import jp.melledex.MelledexApp.common.view.WebViewActivity;
import jp.melledex.MelledexApp.common.view.WebViewFragment;
import jp.melledex.MelledexApp.purchase.view.PurchaseActivity;

import org.apache.commons.io.FileUtils;

public class ExerciseTopActivity extends BaseActivity {

    /**
     * Application object cast from getApplicationContext(); it holds the models, connection state
     * and running flags read by the methods below.
     */
    private CommonApp                    commonApp;                //アプリグローバルクラス
    //Fragmentオブジェクト
    private CategoryListFragment         categoryfragment = null;
    /**
     * Each fragment field is set only when its moveTo method switches to that screen.
     */
    private MissListFragment             missfragment     = null;
    private CheckListFragment            checkfragment    = null;
    private TestFragment                 testfragment     = null;
    private HistoryDayListFragment       dayfragment      = null;
    private ExerciseConfigDialogFragment configfragment   = null;

    /**
     * One loading dialog is shared by mHandler, updateSqlite, the download failure branch and
     * onDestroy, each of which closes it.
     */
    private ProgressDialog progressDialog;

    /**
     * Created in onCreate and called directly once there, not as a broadcast.
     */
    NetworkConnectionReceiver receiver;
    
    private Context          context;          //アプリコンテキスト
    private ModelExercise    modelexercise;    //モデルオブジェクト
    private ModelBasic       modelbasic;  //モデルオブジェクト（サーバーからのダウンロード処理）
    private static String    DB_NAME = "MelledexApp.sqlite";         //DBファイル名
    /**
     * These suffixes are prefixed with the productdir string and resolved under
     * appDataDir/productdir; with productdir "p", the category file is
     * appDataDir/p/p_category.json.
     */
    private static String    CATEGORY_JSON = "_category.json";    //カテゴリマスタJSONファイル名
    private static String    LOW_JSON = "_low.json";        //初級問題JSONファイル名
    private static String    MIDDLE_JSON = "_middle.json";     //中級問題JSONファイル名
    private static String    MIDDLE_S_JSON = "_middle_sample.json";    //中級サンプル問題JSONファイル名
    private static String    HIGH_S_JSON = "_high_sample.json";      //上級サンプル問題JSONファイル名
    private static String    HIGH_JSON = "_high.json";       //上級問題JSONファイル名
    /**
     * Sent as the third DownloadHttp parameter and inserted as a path segment before "/android".
     */
    private static String    KEY = "YOUR_DOWNLOAD_KEY";             //ダウンロード用ハッシュキー

    //ローディングバー表示用ハンドラ
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message first closes the current dialog, so at most one is shown. Only
            // EVENT_LOADING_BAR_SHOW opens a new one, using msg.obj as its text; any other event
            // just closes it.
            Utils.closeProgress(progressDialog);
            if (msg.what == ModelBasic.EVENT_LOADING_BAR_SHOW) {
                progressDialog = Utils.showProgress(ExerciseTopActivity.this, (String) msg.obj);
            }
        }
    };

    /**
     * onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before adding a fragment, because the fragment goes into its
        // R.id.layout_exercise container.
        setContentView(R.layout.exercisetop_activity);

        //起動時は一度だけFragmentを設定
        if (savedInstanceState == null) {
            // After a recreation the fragment manager restores the existing fragment, so adding it
            // again would stack a duplicate.
            Utils.addFragment(this, new ExerciseTopFragment(), R.id.layout_exercise, "exercise_fragment");
        }

        //コンテキスト
        context = this.getApplicationContext();

        // This intent is only handed to receiver.onReceive below; nothing starts it.
        Intent questionIntent = new Intent(this, QuestionActivity.class);

        //共通変数を準備
        commonApp = (CommonApp) this.getApplicationContext();
        modelexercise = commonApp.getModelExercise();
        modelbasic = commonApp.getModelBasic();  //サーバーダウンロード用モデル

        // The receiver is invoked synchronously, before commonApp.isConnect is read on the next
        // branch.
        receiver = new NetworkConnectionReceiver(commonApp);
        receiver.onReceive(context, questionIntent);
        
        //ネットワーク接続されているか？
        if (commonApp.isConnect) {
              //SharedPreferencesの取得
              SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
              // Both versions default to "0.0", so with neither stored, 0.0 < 0.0 is false and no
              // update runs.
              String exercise_version = pref.getString("exercise_version", "0.0"); // デフォルト値を指定
              String exercise_version_new = pref.getString("exercise_version_server", "0.0"); // デフォルト値を指定
              Log.d("exercise_version","check new version");
              //ローカルにある問題集バージョンとサーバーにある問題集バージョンを比較する
              if(Double.parseDouble(exercise_version) < Double.parseDouble(exercise_version_new)){
                  Log.d("exercise_version","Now update.");
                  //バージョンが違う場合は新しい問題に更新する
                  updateData();
              }
        }
    }

    /**
     * updateData
     */
    private void updateData() {
        //コンテキストはApplicationStateを指定
        commonApp.setModelBasic(new ModelBasic(this.getApplicationContext())); //コンテキスト取得
        //ハンドラをポストします。
        modelbasic.addHandler(mHandler);
        // mHandler is registered with the model just before this call, so the loading bar text is
        // shown by this activity.
        modelbasic.eventShowLoadingBar("バージョンアップ中...");

        //ダウンロード実行
        String url =  getString(R.string.serverurl) + getString(R.string.productdir) + "/api";
        // The URL is serverurl + productdir + "/api"; DownloadHttp adds "/" + KEY + "/android".
        // The name "exercise.zip" must match the one extractZipFile reads from getFilesDir().
        new DownloadHttp(this).execute(url, "exercise.zip", KEY);
    }

    /**
     * updateSqlite
     */
    private boolean updateSqlite() {
        // Runs on the UI thread from onPostExecute. Categories are imported first, then each level
        // file. One failed file does not stop the rest, and the loading bar closes either way; the
        // result is true only when every file was imported.
        Log.d("exercise_version","updateSqlite()");
        // The same productdir prefixes each JSON file name and the folder it is read from.
        String productdir = getString(R.string.productdir);

        //JSONファイルからDBを更新
        
        boolean result = replaceCategoryJSON(modelexercise, productdir + CATEGORY_JSON);
        result &= replaceExerciseJSON(modelexercise, productdir + LOW_JSON);
        result &= replaceExerciseJSON(modelexercise, productdir + MIDDLE_JSON);
        result &= replaceExerciseJSON(modelexercise, productdir + HIGH_JSON);
        result &= replaceExerciseJSON(modelexercise, productdir + MIDDLE_S_JSON);
        result &= replaceExerciseJSON(modelexercise, productdir + HIGH_S_JSON);

        //ローディングバー終了
        Utils.closeProgress(progressDialog);
        return result;
    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {

        if(categoryfragment == null) {
            categoryfragment = null;
        }
        if(missfragment == null) {
            missfragment = null;
        }
        if(checkfragment == null) {
            checkfragment = null;
        }
        if(testfragment == null) {
            testfragment = null;
        }
        if(dayfragment == null) {
            dayfragment = null;
        }
        if(configfragment == null) {
            configfragment = null;
        }

        //動作フラグオフ
        commonApp.running = false;
        // Closing the dialog before super.onDestroy keeps it from outliving its window.
        Utils.closeProgress(progressDialog);
        super.onDestroy();
    }

    /**
     * カテゴリリストへ移動
     * @param level
     */
    void moveToCategory(int level) {
        // The current function is set before the fragment is created, so the category screen opens
        // in exercise mode.
        commonApp.getCommonAppData().setCurrentFunction(CommonApp.FUNC_EXERCISE);
        categoryfragment = new CategoryListFragment();
        Bundle bundle = new Bundle();
        
        //タイトルを設定
        String title = "";
        // Level codes 0, 1 and 2 map to beginner, intermediate and advanced titles, 11 and 12
        // reuse the titles of 1 and 2, and 99 gives the theme list. Any other code leaves the
        // title empty.
        switch (level){
            case 0:{
                title = "初級問題一覧";
                break;
            }
            case 1:{
                title = "中級問題一覧";
                break;
            }
            case 2:{
                title = "上級問題一覧";
                break;
            }
            case 11:{
                title = "中級問題一覧";
                break;
            }
            case 12:{
                title = "上級問題一覧";
                break;
            }
            case 99:{
                title = "問題テーマ一覧";
                break;
            }
            default:{
                title = "";
                break;
            }
        }
        bundle.putString("title", title);
        // The level goes to the fragment alongside the title, so the fragment learns which list to
        // show.
        bundle.putInt("level", level);
        categoryfragment.setArguments(bundle);

        Utils.switchFragment(this, categoryfragment, R.id.layout_exercise, "category");
    }

    /**
     * つづきから始める
     */
    void moveToContinue() {
        String ans = null;
        //SharedPreferencesの取得
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        //ストレージから取得.
        ans = pref.getString("lastquestion", "0-1-1-0" ); 
        
        //xx-xx-xx-x>level-chapter-section-question
        String[] values = ans.split("-");
        // A saved string with fewer than four dash-separated parts throws
        // ArrayIndexOutOfBoundsException, and a non-numeric level throws NumberFormatException.
        int level = Integer.parseInt(values[0]);
        String chapter = values[1];
        String section = values[2];
        String question = values[3];
        
        //つづきからの場合はテーマを設定
        if(level==99){  
            modelexercise.currentlevel = 99;
        }else{
            modelexercise.currentlevel = level;
        }
        // The category list is loaded for the level before any question list is built.
        modelexercise.getCategoryList(level);  //カテゴリリスト読み込み
        
        //初級１章１節の場合はゼロデータで初期化
        if(ans.equals("0-1-1-0")){
            // For the default value, the chapter and section come from the recommended list:
            // ret[0] and ret[1] replace the values parsed from the string.
            String ret[] = modelexercise.createQuestionListForFirstQuestion(); //問題リスト作成（おすすめ）
            chapter = ret[0];
            section = ret[1];
        }else{
            modelexercise.createQuestionList(chapter, section,level); //問題リスト作成（章と節を指定）
        }

        // Chapter and section are parsed only here, after the default case may have replaced them.
        modelexercise.currentchapter = Integer.parseInt(chapter); //章
        modelexercise.currentsection = Integer.parseInt(section); //節
        // One is subtracted from the index returned for the saved question, and the result is
        // clamped at zero. A returned 3 gives index 2; 1, 0 or a negative value gives 0.
        modelexercise.currentindex = Math.max(modelexercise.getQuestionIndex(question)-1, 0); //問題Index(前回解いた問題、なければ先頭)
        modelexercise.currentlevel = level; //レベル
        
        SectionData data = modelexercise.getSectionData(chapter, section);
        // maxcount comes from the section's question count. Zero means the section has no
        // questions, so a dialog is shown instead of QuestionActivity.
        modelexercise.maxcount = data.questioncount;
        if(modelexercise.maxcount != 0){
          //問題データを取得して画面を遷移
          modelexercise.getQuestionData(modelexercise.currentindex);
          commonApp.getCommonAppData().setCurrentFunction(CommonApp.FUNC_EXERCISE);
          Intent intent = new Intent(this, QuestionActivity.class);
          this.startActivity(intent);
			
		}else{
          Utils.showOKDialog(
                 ExerciseTopActivity.this,
                 "確認",
                 "条件に一致する問題が一つもありません",
                 new DialogInterface.OnClickListener() { 
                         @Override
                         public void onClick(DialogInterface dlg, int which) {
                                 setResult(RESULT_OK);
                         }
                 }
          );
          // The running flag is cleared when no question screen opens.
          modelexercise.running = false;
        }
    }

    /**
     * ミスリストへ移動
     */
    void moveToMiss() {
        commonApp.getCommonAppData().setCurrentFunction(CommonApp.FUNC_MISS);
        missfragment = new MissListFragment();
        Utils.switchFragment(this, missfragment, R.id.layout_exercise, "miss");
    }

    /**
     * チェックした問題へ移動
     */
    void moveToCheck() {
        // The checked-question list is built and loaded first, because exerciselist is tested for
        // emptiness right after.
        modelexercise.createCheckedQuestionList();
        modelexercise.getQuestionList();
        if (modelexercise.exerciselist.size() == 0) {
            // isShowMessage suppresses only the dialog; running is reset either way.
            if(!commonApp.isShowMessage){
              Utils.showOKDialog(
                    ExerciseTopActivity.this,
                    "確認",
                    "チェックされた問題が一つもありません",
                    new DialogInterface.OnClickListener() { 
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                    setResult(RESULT_OK);
                            }
                    }
              );
            }
            modelexercise.running = false;
        } else { 
            commonApp.getCommonAppData().setCurrentFunction(CommonApp.FUNC_CHECK);
            checkfragment = new CheckListFragment();
            Utils.switchFragment(this, checkfragment, R.id.layout_exercise, "check");
        }
    }

    /**
     * テストモードへ移動
     */
    void moveToTest() {
        commonApp.getCommonAppData().setCurrentFunction(CommonApp.FUNC_TEST);
        testfragment = new TestFragment();
        Utils.switchFragment(this, testfragment, R.id.layout_exercise, "test");
    }

    /**
     * ＤＢからＬｏｇデータを取得して日付リストを作成します。
     */
    void moveToHistory() {

        // When no question info exists, no history screen opens; the dialog appears unless
        // isShowMessage is set.
        if (!modelexercise.isQuestionInfoExist()) {
            if(!commonApp.isShowMessage){
              Utils.showOKDialog(
                    ExerciseTopActivity.this,
                    "確認",
                    "条件に一致する問題が一つもありません",
                    new DialogInterface.OnClickListener() { 
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                    setResult(RESULT_OK);
                            }
                    }
              );
            }
            modelexercise.running = false;
        } else {
            commonApp.getCommonAppData().setCurrentFunction(CommonApp.FUNC_HISTORY);
            dayfragment = new HistoryDayListFragment();
            Utils.switchFragment(this, dayfragment, R.id.layout_exercise, "history");
        }
    }

    //　購入画面へ移動
    void moveToPurchase() {
        Intent intent = new Intent(this, PurchaseActivity.class);
        this.startActivity(intent);
    }

    /**
     * 終了
     */
    public void close() {
        // Ends only this activity; onDestroy then clears commonApp.running.
        finish();
    }
   
    /**
     * Downloads the question zip, extracts it into the app data directory and copies its img
     * folder. On success it rebuilds the database and, when every file was imported, raises the
     * stored version.
     */
    private class DownloadHttp extends ZipDownloadTask {
        
        /**
         * Shadows the outer context field; it holds the activity so updateSqlite and the file APIs
         * can be called on it.
         */
        private ExerciseTopActivity context;
        private String appdata_dir;
        
        public DownloadHttp(ExerciseTopActivity a){
            super(a);
            context = a;
            // Computed once, in the constructor, on the thread that creates the task.
            appdata_dir = Utils.getAppDataDir(context);
        }
        
        @Override
        protected Boolean doInBackground(String... param) {
            String downloadPath = param[0];
            String filePath = param[1];
            
            // The parameters are base URL, file name and key. The request URL becomes base + "/" +
            // key + "/android", for example ".../api/" + KEY + "/android".
            String url = downloadPath + "/" + param[2] + "/android";
            boolean success = super.doInBackground(url, filePath); //親クラスのdoInBackgroundを呼び出す
            
            if (success) {
                // Extraction runs on the background thread, only after the download reports
                // success.
                success = extractZipFile();
            }
            
            return success;
        }

        //ダウンロード完了時の処理
        @Override
        protected void onPostExecute(Boolean result) {
            // The local version is raised only after download, extraction and the database import
            // succeed, so a failure leaves it lower than the server version and onCreate tries
            // again on the next start.
            if (result) {
                //ダウンロード成功の場合はバージョンを上げる
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = pref.edit();
                // The server version is read when the task completes, so it is the value stored
                // then that becomes the local version.
                String exercise_version_server = pref.getString("exercise_version_server", "0.0"); // デフォルト値を指定
                // データの保存
                editor.putString("exercise_version", exercise_version_server);
                // putString alone persists nothing; the value is saved only if updateSqlite
                // returns true and commit runs.
                Log.d("exercise_version",exercise_version_server);
                
                //上書き前に一旦削除
                modelexercise.removeDataAll();
                //すべて取り込めた場合だけ保存
                if (context.updateSqlite()) editor.commit();
            } else {
                //ローディングバー終了
                Utils.closeProgress(progressDialog);
                
                // On failure the stored version stays as it was and only this dialog is shown.
                Utils.showOKDialog(
                        ExerciseTopActivity.this,
                        "確認",
                        "ダウンロードに失敗しました。",
                        new DialogInterface.OnClickListener() { 
                                @Override
                                public void onClick(DialogInterface dlg, int which) {
                                        setResult(RESULT_OK);
                                }
                        }
                );
            }
        }
        
        private boolean extractZipFile() {
            
            // Reads the zip from the files directory under the name passed to execute in
            // updateData.
            String zipFile = Utils.appendingPathString(context.getFilesDir().getPath(), "exercise.zip");
            // Extracts into the app data directory, where replaceExerciseJSON and
            // replaceCategoryJSON later look for the JSON files.
            if (Utils.extract(context, zipFile, appdata_dir)) {
                                
                Log.d("exercise_version","解凍成功");
                
                //zipファイル削除
                context.deleteFile("exercise.zip");

                //imgフォルダをコピーする
                String src = Utils.appendingPathString(appdata_dir, getString(R.string.productdir) + "/img");
                // The images are taken from appDataDir/productdir/img.
                File src_dir = new File(src);
                
                // The images are copied to an img folder under the exercise directory.
                String dest = Utils.appendingPathString(Utils.getExerciseDir(context), "img");
                File dest_dir = new File(dest);
                //imgフォルダごとコピー
                try {
                    // A copy failure is only logged, so the method still returns true and the
                    // database import goes ahead.
                    FileUtils.copyDirectory(src_dir, dest_dir);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // True means extraction succeeded, whatever happened in the image copy above.
                return true;
            }
            return false;
        }
    }

    //HTTP通信用非同期タスク
    private class ServerHttpStr extends StringApiAccessAsyncTask {
        
        /**
         * Kept so onPostExecute can call updateData on the activity.
         */
        private ExerciseTopActivity context;
        
        public ServerHttpStr(ExerciseTopActivity a){
            context = a;
        }
        
        @Override
        protected String doInBackground(String... param) {
            String url = param[0];
            String type = param[1]; //API種類
            String result = null;
            //ネットワークが接続されている場合は送信する
            if(commonApp.isConnect){
                // For type "DATE", param[2] is appended as a time query parameter; other types
                // send the URL unchanged.
                if(type.equals("DATE")){//DATE型の場合は問題集のアップデート時間も渡す
                    StringBuffer sb = new StringBuffer(url);
                    sb.append("?time=" + param[2]);
                    url = sb.toString();
                }
                // When not connected, no request is made and result stays null.
                result = super.doInBackground(url); //親クラスのdoInBackgroundを呼び出す
            }
            return result;
        }

        //問題集がアップされている場合はダウンロード
        @Override
        protected void onPostExecute(String result) {
            // Only the exact response "yes" starts updateData. A null result, an empty string or
            // any other text cancels the task.
            if (result == null || !(result.equals("yes"))) {
                onCancelled();
            } else {
                context.updateData();
            }
        }
    }

    /**
     * ＪＳＯＮファイルから対応したテーブルの内容をクリアしてデータベースに取り込みます。
     * 
     * @param model
     * @param jsonfile
     * @return boolean
     */
    private boolean replaceExerciseJSON(ModelExercise model, String jsonfile) {
        boolean result = false;
        
        // The path is appDataDir/productdir/jsonfile, the folder the zip was extracted into.
        String file = Utils.appendingPathString(Utils.getAppDataDir(this), getString(R.string.productdir) + "/" + jsonfile);
        InputStream aIs = null;
        try {
            aIs = new FileInputStream(file);
            // available() is used as the whole file size for this local stream, and the single
            // read fills that buffer. new String uses the platform default charset.
            int size = aIs.available();
            final byte[] buffer = new byte[size];
            aIs.read(buffer);
            String text = new String(buffer);
            // The text is passed with false as its last argument.
            result = commonApp.replaceExerciseJSONFromText(modelexercise, text, false);
        } catch(FileNotFoundException e) {
            e.printStackTrace();
            // A missing or unreadable file yields false, which makes updateSqlite's combined
            // result false.
            return false;
        } catch(IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if(aIs != null) {
                try {
                    // The stream is closed on every path, and a failure to close is ignored so it
                    // cannot change the result.
                    aIs.close();
                } catch(IOException e) {
                }
            }
        }
        // Holds whatever the import returned; it stays false if the import never ran.
        return result;
    }
    
    
    /**
     * カテゴリのＪＳＯＮファイルから対応したテーブルの内容をクリアしてデータベースに取り込みます。
     * 
     * @param model
     * @param jsonfile
     * @return boolean
     */
    private boolean replaceCategoryJSON(ModelExercise model, String jsonfile) {

        String file = Utils.appendingPathString(Utils.getAppDataDir(this), getString(R.string.productdir) + "/" + jsonfile);
        InputStream aIs = null;
        try {
            aIs = new FileInputStream(file);
            int size = aIs.available();
            final byte[] buffer = new byte[size];
            aIs.read(buffer);
            String text = new String(buffer);
            // Returning inside try still runs the finally block, so the stream is closed before
            // the value leaves.
            return commonApp.replaceCategoryJSONFromText(modelexercise, text);
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            if(aIs != null) {
                try {
                    aIs.close();
                } catch(IOException e) {
                }
            }
        }
        
        // Reached only after a caught exception, so any read failure reports the category import
        // as failed.
        return false;
    }
    
    /**
     * 新規会員登録画面へ移動
     */
    void moveToEntry() {
        //Webビュー
        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
        // The URL comes from commonApp.entry_url, and the title and button layout are fixed.
        intent.putExtra("url",commonApp.entry_url);
        intent.putExtra("title","新規会員登録");
        // This display type asks WebViewActivity for left and right buttons and for closing the
        // activity.
        intent.putExtra("type",WebViewFragment.DISPLAY_LEFT_RIGHT_BUTTON_AND_ACTIVITY_CLOSE);
        this.startActivity(intent);
    }
}
