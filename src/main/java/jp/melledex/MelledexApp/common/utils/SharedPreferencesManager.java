package jp.melledex.MelledexApp.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.dto.CommonAppData;
import jp.melledex.MelledexApp.common.dto.ModelBasicData;
import jp.melledex.MelledexApp.common.dto.ModelExerciseData;
import jp.melledex.MelledexApp.common.model.ModelBasic;
import jp.melledex.MelledexApp.common.model.ModelExercise;

/**
 * 共通の処理をするクラス
 * SharedPreferencesへの保存や読み込み
 *
 */
public class SharedPreferencesManager {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private SharedPreferencesManager(){}

    /*** SharedPreferencesにモデルデータを保存するためのKEY ***/
    /// ** モデルの基本データ用
    public static final String MODEL_BASIC = "model_basic_key";
    /// ** モデルの運動データ用
    public static final String MODEL_EXERCISE = "model_exercise_key";
    /// ** 共通のアプリデータ用
    public static final String COMMON_APP_DATA = "common_app_data_key";
    /*** Preference ***/
    /// ** Preference ID
    public static final String SHARED_PREFERENCE_ID = "MelledexDataSaver";
    // ** Preference version code
    public static final String SHARED_PREFERENCE_VERSION_CODE = "version_code_key";
    // ** Preference アプリを起動した回数を管理する用
    public static final String SHARED_NUMBER_OF_TIMES_APP_OPEN = "count_number_of_times_app_open";
    // ** Recent selection dialog rating
    public static final String SHARED_RECENT_SELECTION_DIALOG_RATING = "recent_selection_dialog_rating";

    /**
     * SharePreferanceを取得する
     * @param context {@link Context}
     * @return SharedPreferences {@link SharedPreferences}
     */
    private static SharedPreferences getSharedPreferences(final Context context){
        // Every key of this class lives in this one private file. Renaming the file or changing a
        // key value leaves previously saved data unreachable.
        return context.getSharedPreferences(SHARED_PREFERENCE_ID, Context.MODE_PRIVATE);
    }

    /**
     * SharedPreferencesにモデル基本データを保存する
     * @param context {@link Context}
     * @param modelBasicData モデル基本データ {@link ModelBasicData}
     */
    public static void saveModelBasicData(final Context context, final ModelBasicData modelBasicData) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after this call already sees the new JSON.
        getSharedPreferences(context).edit()
                .putString(MODEL_BASIC, new Gson().toJson(modelBasicData))
                .apply();
    }

    /**
     * SharedPreferencesにモデル運動データを保存する
     * @param context {@link Context}
     * @param modelExerciseData モデル運動データ {@link ModelExerciseData}
     */
    public static void saveModelExerciseData(final Context context, final ModelExerciseData modelExerciseData) {
        getSharedPreferences(context).edit()
                .putString(MODEL_EXERCISE, new Gson().toJson(modelExerciseData))
                .apply();
    }

    /**
     * SharedPreferencesに共通のアプリデータを保存する
     * @param context {@link Context}
     * @param commonAppData 共通のアプリデータ {@link CommonAppData}
     */
    public static void saveCommonAppData(final Context context, final CommonAppData commonAppData) {
        getSharedPreferences(context).edit()
                .putString(COMMON_APP_DATA, new Gson().toJson(commonAppData))
                .apply();
    }

    /**
     * SharedPreferencesにデータを書き込む
     * @param context {@link Context}
     * @param key 保存時のキー
     * @param value 保存するデータ
     */
    public static void writeSharedPreference(final Context context, final String key, final String value) {
        // Stores a raw string. Read it back with readSharedPreference and the same key.
        getSharedPreferences(context).edit()
                .putString(key, value)
                .apply();
    }

    /**
     * モデル基本データを取得する
     * @param context {@link Context}
     * @return モデル基本データ
     */
    public static ModelBasicData getModelBasicData(final Context context){
        ModelBasicData modelBasicData;
        // The default JSON is built from a new ModelBasic on every call, even when a saved value
        // exists, because Java evaluates the argument first. When nothing has been saved yet, this
        // default is what gets parsed.
        String json = getSharedPreferences(context)
                .getString(MODEL_BASIC, new Gson().toJson(new ModelBasic(context).getModelBasicData()));
        // Each call parses a new object, so changes to the result are kept only after
        // saveModelBasicData is called.
        modelBasicData = new Gson().fromJson(json, ModelBasicData.class);
        return modelBasicData;
    }

    /**
     * モデル運動データを取得する
     * @param context {@link Context}
     * @return モデル運動データ
     */
    public static ModelExerciseData getModelExerciseData(final Context context){
        ModelExerciseData modelExerciseData;
        // Follows the same pattern as getModelBasicData: it falls back to freshly built exercise
        // data when the key is absent.
        String json = getSharedPreferences(context)
                .getString(MODEL_EXERCISE, new Gson().toJson(new ModelExercise(context).getModelExerciseData()));
        modelExerciseData = new Gson().fromJson(json, ModelExerciseData.class);
        return modelExerciseData;
    }

    /**
     * 共通のアプリデータを取得する
     * @param commonApp {@link CommonApp}
     * @return 共通のアプリデータ
     */
    public static CommonAppData getCommonAppData(final CommonApp commonApp){
        CommonAppData commonAppData;
        // CommonApp is used as the Context here. The default is an empty CommonAppData that is
        // serialized and then parsed back.
        String json = getSharedPreferences(commonApp)
                .getString(COMMON_APP_DATA, new Gson().toJson(new CommonAppData()));
        commonAppData = new Gson().fromJson(json, CommonAppData.class);
        return commonAppData;
    }

    /**
     * SharedPreferenceからデータを取得する
     * @param context {@link Context}
     * @param key 保存時に指定したキー
     * @param defaultVal データがない場合の初期値
     * @return 取得したデータ
     */
    public static String readSharedPreference(final Context context, final String key, final String defaultVal){
        // defaultVal is returned only when the key has never been written.
        return getSharedPreferences(context).getString(key, defaultVal);
    }
}
