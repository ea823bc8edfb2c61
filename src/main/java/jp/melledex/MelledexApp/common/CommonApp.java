/*
 * Keeps app-wide state for the process: fixed code tables, connection and login fields, and
 * ModelBasic, ModelExercise and CommonAppData objects. Those three objects are loaded from
 * SharedPreferencesManager on first access and written back each time the process goes to the
 * background. onCreate registers the class as a process lifecycle observer, so the ON_STOP handler
 * covers the whole app rather than a single screen. setDisplayInfo stores screen density, height
 * and a size code in CommonAppData. The replace methods read JSON from assets or text, parse
 * chapters, sections, questions, choices and comments, and push the results into a ModelExercise.
 */
package jp.melledex.MelledexApp.common;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.melledex.MelledexApp.common.dto.ChoiceData;
import jp.melledex.MelledexApp.common.dto.CommentData;
import jp.melledex.MelledexApp.common.dto.CommonAppData;
import jp.melledex.MelledexApp.common.dto.ModelBasicData;
import jp.melledex.MelledexApp.common.dto.ModelExerciseData;
import jp.melledex.MelledexApp.common.dto.QuestionData;
import jp.melledex.MelledexApp.common.model.ModelBasic;
import jp.melledex.MelledexApp.common.model.ModelExercise;
import jp.melledex.MelledexApp.common.utils.SharedPreferencesManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * /common/CommonApp
 *      　CommonAppクラス
 *      　アプリケーションで共通で使用するデータを定義
 *      　モデルクラスもぶら下げ
 *
 */

public class CommonApp extends Application implements LifecycleObserver {

//----------------------------------------------------------------------------------------------
//	■フィールド
//----------------------------------------------------------------------------------------------
    public static final String ACTION_START_LOGIN = "startLogin";
    public static final int PREMIUM_RANK = 150;

    /**
     * Message codes run from 1 to 10. Codes in different groups below overlap (NONE and FUNC_SLIDE
     * are both 0), so a value only has meaning together with the group it came from.
     */
    public static final int MSG_NOCHECK = 1;
    public static final int MSG_NONEXT = 2;
    public static final int MSG_NOPREV = 3;
    public static final int MSG_NOMATCH = 4;
    public static final int MSG_NOTHEMA = 5;
    public static final int MSG_OFFLINE = 6;
    public static final int MSG_SCORE40 = 7;
    public static final int MSG_SCORE70 = 8;
    public static final int MSG_SCORE90 = 9;
    public static final int MSG_SCORE100 = 10;


    // 画面別 表示範囲
    public static final int FUNC_SLIDE = 0;
    public static final int FUNC_MOVIE = 1;
    public static final int FUNC_EXERCISE = 2;
    public static final int FUNC_MISS = 3;
    public static final int FUNC_CHECK = 4;
    public static final int FUNC_TEST = 5;
    public static final int FUNC_HISTORY = 6;
    public static final int FUNC_PURCHASE = 7;
    public static final int FUNC_RESULT = 8;

    // バインディング範囲
    public static final int NONE = 0;
    public static final int CORRECT = 1;
    public static final int INCORRECT = 2;
    /**
     * ALL is 99, outside the 0 to 2 range of the other binding codes.
     */
    public static final int ALL = 99;

    // レベル
    public static final int LOW = 0;
    public static final int MIDDLE = 1;
    public static final int HIGH = 2;

    // アップデートチェック種別
    public static final int UPDATE_INFO = 0;
    // ダウンロード種別
    public static final int DOWNLOAD_ALL = 1;
    public static final int DOWNLOAD_EXERCISE = 2;
    public static final int DOWNLOAD_SLIDE = 3;

    // 画面サイズ種別
    public static final int SCREEN_SMALL = 1;
    /**
     * setDisplayInfo maps Android's screen layout size classes onto these codes, and SCREEN_OTHER
     * covers any size it does not match.
     */
    public static final int SCREEN_NORMAL = 2;
    public static final int SCREEN_LARGE = 3;
    public static final int SCREEN_XLARGE = 4;
    // 上記以外
    public static final int SCREEN_OTHER = 5;

    /**
     * Dots-per-inch values on the same scale as DisplayMetrics.densityDpi, which setDisplayInfo
     * stores.
     */
    public static final int DENSITY_LOW  = 120;
    public static final int DENSITY_MEDIUM = 160;
    public final static int DENSITY_HIGH = 240;
    public final static int DENSITY_TV = 213;
    public final static int DENSITY_XHIGH = 320;
    public final static int DENSITY_XXHIGH = 480;
    public final static int DENSITY_XXXHIGH = 640;
    public final static int DENSITY_OTHER = 999;

    // 勉強モード
    public static final int MIDDLESAMPLE = 11;
    public static final int HIGHSAMPLE = 12;

    public boolean isConnect = true;
    public boolean isShowMessage = false;

    // アプリケーションの通信中フラグ
    public boolean running = false;
    // 新しいDBを作成中である(データ無しでアップデートの場合)
    public boolean newdb = false;

    // 選択肢のサムネイルを転送するかどうか
    public boolean transmissionChoiceImage = false;

    // 秘密鍵
    public String check_key = "YOUR_CHECK_KEY";
    // 認証URL
    public String auth_url;
    // 登録URL
    public String entry_url;
    // パスワード変更URL
    public String reset_url;
    // キーチェックURL
    public String key_url;
    // インフォメーションチェックURL
    public String info_url;
    // Googleマーケットリンク
    public String platform_app_link;
    // ボタンタイプ
    public String button_type;
    // メンバーランク
    public String member_rank;
    // パスワード(明示)
    public String password;
    // パスワード(暗号化)
    public String base64password;
    // メールアドレス(明示)
    public String mailaddress;
    // メールアドレス(暗号化)
    public String base64mail;
    // SharedPreferences保存用のデータ
    private CommonAppData commonAppData;
    // モデルのもぶら下げ
    private ModelBasic modelBasic;
    /**
     * The three cached objects start out null. The getters load them on first use, and
     * onAppBackgrounded saves whatever these fields hold at that moment.
     */
    private ModelExercise modelExercise;

//----------------------------------------------------------------------------------------------
//	■メソッド
//----------------------------------------------------------------------------------------------
    /**
     * 　アプリ起動時にコールされるメソッド
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Because this observes the process lifecycle rather than an activity, ON_STOP fires once
        // when the whole app leaves the foreground, not on every screen change.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Saves basic, exercise and common data, in that order. It reads the fields directly, so
     * getModelBasic and getModelExercise must each have run at least once before the app goes to
     * the background.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        // アプリがバックグラウンドに回った場合
        SharedPreferencesManager.saveModelBasicData(this, this.modelBasic.getModelBasicData());
        SharedPreferencesManager.saveModelExerciseData(this, this.modelExercise.getModelExerciseData());
        SharedPreferencesManager.saveCommonAppData(this, this.commonAppData);
    }

    /**
     * 　アプリ終了時にOSにコールされるメソッド
     */
    @Override
    public void onTerminate() {
        // Nothing is saved here, because the OS does not call onTerminate on real devices;
        // persistence relies on onAppBackgrounded.
        super.onTerminate();
    }

//----------------------------------------------------------------------------------------------
//  ■状態の取得 [get]メソッド
//----------------------------------------------------------------------------------------------
    /**
     * 　ModelBasicクラス取得
     * @return ModelBasic
     */
    public ModelBasic getModelBasic() {
        // ModelBasicを取得
        if(modelBasic == null){
            // The model is constructed with this Application as its context and then given its
            // saved data, so stored state is restored only on this first creation.
            modelBasic = new ModelBasic(this);
            ModelBasicData data = SharedPreferencesManager.getModelBasicData(this);
            modelBasic.setModelBasicData(data);
        }
        return modelBasic;
    }

    /**
     * 　ModelBasicクラス設定
     * @param modelBasic
     */
    public void setModelBasic(ModelBasic modelBasic) {
        // A model set here replaces the cached one, and the next ON_STOP saves it. Passing null
        // makes getModelBasic build and reload a model from SharedPreferences.
        this.modelBasic = modelBasic;
    }

    /**
     * 　ModelExerciseクラス取得
     * @return ModelExercise
     */
    public ModelExercise getModelExercise() {
        // ModelExerciseを取得
        if(modelExercise == null){
            // Same lazy load as getModelBasic: saved exercise data is restored on first access
            // only.
            modelExercise = new ModelExercise(this);
            ModelExerciseData data = SharedPreferencesManager.getModelExerciseData(this);
            modelExercise.setModelExerciseData(data);
        }
        return modelExercise;
    }

    /**
     * 　ModelExerciseクラス設定
     * @param modelExercise
     */
    public void setModelExercise(ModelExercise modelExercise) {
        // Works like setModelBasic: null triggers a reload from storage on the next
        // getModelExercise call.
        this.modelExercise = modelExercise;
    }

    /**
     * 　CommonAppDataクラス取得
     * @return CommonAppData
     */
    public CommonAppData getCommonAppData() {
        // CommonAppDataを取得
        if(commonAppData == null){
            // Unlike the models, no object is built here. Whatever SharedPreferencesManager
            // returns is cached as is, and a null result means the next call tries again.
            commonAppData = SharedPreferencesManager.getCommonAppData(this);
        }
        return commonAppData;
    }

    /**
     * 　commonAppDataクラス設定
     * @param commonAppData
     */
    public void setCommonAppData(CommonAppData commonAppData) {
        this.commonAppData = commonAppData;
    }

    /**
     * 画面サイズと密度を判別するメソッド
     */
    public void setDisplayInfo(){
        // ディスプレイ情報を取得する
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        final Display disp = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();

        disp.getMetrics(dm);
        // Writes straight into the commonAppData field, so getCommonAppData must have loaded it
        // before this method is called.
        this.commonAppData.setDensityDpi(dm.densityDpi);
        this.commonAppData.setHeightPixels(dm.heightPixels);

        // ディスプレイの有効な画面サイズを判別する
        final int size = getResources().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK;

        // screenLayout packs several attributes into bit fields. Masking with
        // SCREENLAYOUT_SIZE_MASK keeps only the size class, and an undefined size (0) falls to the
        // default branch and yields SCREEN_OTHER.
        int retSize = CommonApp.SCREEN_OTHER;
        switch(size) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                retSize = CommonApp.SCREEN_SMALL;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                retSize = CommonApp.SCREEN_NORMAL;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                retSize = CommonApp.SCREEN_LARGE;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                retSize = CommonApp.SCREEN_XLARGE;
                break;
            default:
                retSize = CommonApp.SCREEN_OTHER;
                break;
        }

        this.commonAppData.setScreenSize(retSize);
    }

    /**
     * アセットのJSONファイル (単元問題用のJSON) を読み込み単元情報と置き換える
     *
     * @param data 問題モデル
     * @param path JSONファイルのパス
     * @return 成功した場合true
     */
    public boolean replaceExerciseJSON(final ModelExercise data, final String path) {
        StringBuilder sb = new StringBuilder();
        final AssetManager assetManager = this.getResources().getAssets();
        InputStream in = null;
        BufferedReader reader = null;

        try {
            try {
                in = assetManager.open(path);
                // An InputStreamReader built without a charset uses the platform default, which on
                // Android is UTF-8.
                reader = new BufferedReader(new InputStreamReader(in));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators. JSON treats newlines between tokens as
                    // whitespace, so dropping them does not change the parsed result.
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A read failure is rethrown as an unchecked exception. The method therefore
                // returns false only when the text fails to parse, never for a missing asset.
                throw new RuntimeException("JSON \u30d5\u30a1\u30a4\u30eb\u306b\u30a2\u30af\u30bb\u30b9\u3059\u308b\u3053\u3068\u304c\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002");
            }
        } finally {
            try {
                // Errors on close are ignored so that they do not hide the outcome of the read.
                if (reader != null) reader.close();
                if (in != null) in.close();
            } catch (IOException e) {
            }
        }

        // Asset files are always applied with deleteBeforeDownload set. Any existing question with
        // the same chapter, section and number first loses its old question info and test results.
        return this.replaceExerciseJSONFromText(data, sb.toString(), true);
    }

    /**
     * 単元問題用のJSONテキストを単元情報と置き換える
     *
     * @param data 問題モデル
     * @param json JSONテキスト
     * @param deleteBeforeDownload 同じ章、節、問題番号のデータを事前に削除する
     * @return 成功した場合true
     */
    public boolean replaceExerciseJSONFromText(final ModelExercise data, final String json, final boolean deleteBeforeDownload) {
        // Expects a top-level array of objects, each with lastupdate, chapter and contents. Each
        // content holds section and questions. Each question has level, number, type, a question
        // object with main, sub and img, and choices and comments arrays whose objects carry
        // index, txt, img and either correct or type. Any missing key throws JSONException, and
        // the method returns false.
        try {
            final JSONArray jsonArray = new JSONArray(json);

            ArrayList<QuestionData> questions = new ArrayList<QuestionData>();
            ArrayList<CommentData> comments = new ArrayList<CommentData>();
            ArrayList<ChoiceData> choices = new ArrayList<ChoiceData>();

            final int arrayLength = jsonArray.length();
            // An empty array counts as success and leaves the model untouched.
            if(arrayLength <= 0) return true;

            for (int i = 0; i < arrayLength; i ++) {
                final JSONObject obj = jsonArray.getJSONObject(i);

                // 更新日
                final String lastUpdate = obj.getString("lastupdate");
                // Every record below copies the chapter number and the lastupdate of its enclosing
                // object, and lastupdate becomes createdate on questions, choices and comments
                // alike.
                final String chapterNumber = obj.getString("chapter");
                // 節リスト
                JSONArray contents = obj.getJSONArray("contents");
                if (contents != null) {
                    for (int j = 0; j < contents.length(); j ++) {
                        JSONObject content = contents.getJSONObject(j);

                        final String sectionNumber = content.getString("section");

                        JSONArray qs = content.getJSONArray("questions");
                        for (int k=0; k<qs.length(); k ++) {
                            JSONObject q = qs.getJSONObject(k);

                            final int level = q.getInt("level");
                            // Chapter, section and question number together identify a question.
                            // Choices and comments carry the same triple to link back to it.
                            final String questionNumber = q.getString("number");

                            // QuestionInfo
                            QuestionData question = new QuestionData();
                            question.chapternumber = chapterNumber;
                            question.sectionnumber = sectionNumber;
                            question.questionnumber = questionNumber;
                            question.level = level;
                            question.type = q.getInt("type");
                            JSONObject jQuestion = q.getJSONObject("question");
                            question.maintxt = jQuestion.getString("main");
                            question.subtxt = jQuestion.getString("sub");
                            question.image = jQuestion.getString("img");
                            question.createdate = lastUpdate;

                            // questionsにquestion を追加
                            questions.add(question);

                            // ChoiceData
                            JSONArray jChoices = q.getJSONArray("choices");
                            // For example, one question with four choices and two comments adds
                            // one QuestionData, four ChoiceData and two CommentData, all sharing
                            // the same chapter, section and number.
                            for (int l=0; l<jChoices.length(); l ++) {
                                JSONObject jChoice = jChoices.getJSONObject(l);

                                ChoiceData choice = new ChoiceData();
                                choice.chapternumber = chapterNumber;
                                choice.sectionnumber = sectionNumber;
                                choice.questionnumber = questionNumber;
                                choice.choiceindex = jChoice.getInt("index");
                                choice.correct = jChoice.getInt("correct");
                                choice.txt = jChoice.getString("txt");
                                choice.image = jChoice.getString("img");
                                choice.createdate = lastUpdate;

                                // choices に choice を追加
                                choices.add(choice);
                            }

                            // CommentData
                            JSONArray jComments = q.getJSONArray("comments");
                            for (int l=0; l<jComments.length(); l ++) {
                                JSONObject jComment = jComments.getJSONObject(l);

                                CommentData comment = new CommentData();
                                comment.chapternumber = chapterNumber;
                                comment.sectionnumber = sectionNumber;
                                comment.questionnumber = questionNumber;
                                comment.commentindex = jComment.getInt("index");
                                comment.type = jComment.getInt("type");
                                comment.txt = jComment.getString("txt");
                                comment.image = jComment.getString("img");
                                comment.createdate = lastUpdate;

                                // comments に comment を追加
                                comments.add(comment);
                            }

                            // 指定されている場合は同じ問題の古いデータを削除
                            if (deleteBeforeDownload) {
                                // Removal happens inside the loop, while inserts wait until
                                // parsing ends. If a later entry fails to parse, questions already
                                // visited have lost their old rows and nothing new is written.
                                data.removeQuestionInfo(chapterNumber, sectionNumber, questionNumber);
                                data.removeTestResult(chapterNumber, sectionNumber, questionNumber);
                            }
                        }
                    }
                }
                contents = null;
            }

            // Each collected list is handed over in a single call after all chapters are parsed.
            // An empty list is skipped, so the model's replace methods never receive one.
            if (questions.size() > 0) {
                data.replaceQuestionDataList(questions);
            }
            questions = null;

            if (choices.size() > 0) {
                data.replaceChoiceDataList(choices);
            }
            choices = null;

            if (comments.size() > 0) {
                data.replaceCommentDataList(comments);
            }
            comments = null;

            return true;

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * アセットのJSONファイル (カテゴリリスト) を読み込み章、節情報と置き換える
     *
     * @param data 問題モデル
     * @param path JSONファイルのパス
     * @return True / False
     */
    public boolean replaceCategoryJSON(final ModelExercise data, final String path) {
        // アセットからJSONを読み込む
        // 文字列操作に効率のいいStringBuilderを利用する
        StringBuilder sb = new StringBuilder();
        // Reading and closing work as in replaceExerciseJSON: a missing asset throws an unchecked
        // exception, and only parse errors return false.
        InputStream in = null;
        BufferedReader reader = null;
        try {
            try {
                final AssetManager assetManager = this.getResources().getAssets();
                in = assetManager.open(path);

                reader = new BufferedReader(new InputStreamReader(in));
                String line = null;
                while((line = reader.readLine()) != null){
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException("Category JSON \u30d5\u30a1\u30a4\u30eb\u306b\u30a2\u30af\u30bb\u30b9\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002");
            }
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }

        return this.replaceCategoryJSONFromText(data, sb.toString());
    }

    /**
     * カテゴリリストのJSONテキストを章、節情報と置き換える
     *
     * @param data 問題モデル
     * @param json JSONテキスト
     * @return True / False
     */
    public boolean replaceCategoryJSONFromText(final ModelExercise data, final String json)
    {
        try {
            // 対象のフォーマットのJSONデータ
            // [{"clear_flg":"1", "lastupdate":"...",
            //   "chapters":[{"chapter":"...", "title":"...",
            //                "sections":[{"section":"...", "title":"..."}, ...]}, ...]}, ...]
            // 単一のオブジェクトの場合は配列として扱う

            String str = json.trim();
            // A lone object such as {"lastupdate":"x","chapters":[]} becomes [{...}], so the same
            // array loop handles both forms. The trim keeps surrounding whitespace or a trailing
            // newline from defeating the check.
            if (str.startsWith("{") && str.endsWith("}")) {
                str = "[" + str + "]";
            }

            final JSONArray jsonArray = new JSONArray(str);
            final int arrayLength = jsonArray.length();
            if(arrayLength <= 0) return true;

            // Limits the clear to one run, at the first object whose clear_flg is the string "1".
            // A later object with the flag does not wipe data written for earlier objects.
            boolean clearFlgExec = false;

            for (int i = 0; i < arrayLength; i ++) {
                final JSONObject obj = jsonArray.getJSONObject(i);

                // クリアフラグ
                if (!clearFlgExec && obj.has("clear_flg") && obj.getString("clear_flg").equals("1")) {
                    // すべての問題情報を削除する
                    data.removeQuestionInfoAll();
                    // すべての基本問題情報を削除する
                    data.removeQuestionList();
                    // すべてのテスト回答情報を削除する
                    data.removeTestResultAll();
                    clearFlgExec = true;
                }
                // 更新日
                final String lastUpdate = obj.getString("lastupdate");
                // 章リスト
                JSONArray jList = obj.getJSONArray("chapters");
                // The clear runs before this object's own keys are read. If lastupdate or chapters
                // is then missing, all question, list and test-result data stays removed and the
                // method returns false.
                if (jList != null) {
                    for (int j=0; j<jList.length(); j++) {
                        JSONObject jObj = jList.getJSONObject(j);

                        final String chapterTitle = jObj.getString("title");
                        final String chapterNumber = jObj.getString("chapter");

                        JSONArray jSections = jObj.getJSONArray("sections");
                        if (jSections != null) {
                            for (int k=0; k<jSections.length(); k++) {
                                JSONObject jObj2 = jSections.getJSONObject(k);

                                final String sectionTitle = jObj2.getString("title");
                                final String sectionNumber = jObj2.getString("section");

                                // Called once per section, repeating its chapter's title. For
                                // example, a chapter with three sections gives three calls that
                                // share chapterNumber and chapterTitle.
                                data.updateChapterData(chapterNumber, sectionNumber, chapterTitle, sectionTitle, lastUpdate);
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

//----------------------------------------------------------------------------------------------
//  ■ユーティリティ
//----------------------------------------------------------------------------------------------
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files so that classes in them can be found. It runs here, after
        // the base context is attached and before onCreate, because code reached later may live in
        // those files.
        MultiDex.install(this);
    }
}
