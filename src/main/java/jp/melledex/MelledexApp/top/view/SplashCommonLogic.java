/*
 * Startup helpers for the splash screen, bound to one activity and one database file name.
 * setSharedPreferenceSetting writes defaults for any preference keys that are missing, and
 * createNeedDirectory makes the app-specific external folders. setCommonAppAfterMoveDBFile copies
 * the bundled exercise archive and database when the database is absent. It then installs fresh
 * ModelBasic and ModelExercise objects on the shared CommonApp and stores the database check
 * result. A failed copy ends in a RuntimeException.
 */
package jp.melledex.MelledexApp.top.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.model.ModelBasic;
import jp.melledex.MelledexApp.common.model.ModelExercise;
import jp.melledex.MelledexApp.common.utils.UtilFunctionsKt;
import jp.melledex.MelledexApp.common.utils.Utils;

import kotlin.Unit;

public class SplashCommonLogic {
	private Activity activity;
	private CommonApp commonApp;
	private String dbName;
	
	public SplashCommonLogic(Activity activity,String dbName){
		this.activity = activity;
		this.commonApp = (CommonApp) activity.getApplicationContext();
		this.dbName = dbName;
	}
	
	
	
	/**
	 * Only keys absent from sp get defaults, so values already saved survive; all writes go
	 * through one editor and are saved by the commit below.
	 */
	public void setSharedPreferenceSetting(SharedPreferences sp){
		//共有プリファレンスセッティング
		
		 //共有プリファレンスのエディターを取得する。
		SharedPreferences.Editor edr = sp.edit();
		
		//初期値のセット(一回目のロード時)
		
		//効果音
		if(!(sp.contains("sound"))){
			edr.putBoolean("sound",true);
		}			
		//章間移動
		if(!(sp.contains("chaptermove"))){
			edr.putBoolean("chaptermove",true);
		}				
		//アニメーション表示
		if(!(sp.contains("anime"))){
			edr.putBoolean("anime",true);
		}
		if(!(sp.contains("firsttime"))){
			edr.putBoolean("firsttime",true);
		}			
		//左右フリップ
		if(!(sp.contains("slide"))){
			edr.putBoolean("slide",false);
		}		
		if(!(sp.contains("extract"))){
			edr.putBoolean("extract",false);
		}			
		//自動ログイン
		if(!(sp.contains("autologin"))){
			edr.putBoolean("autologin",false);
		}			
		//メールアドレス
		if(!(sp.contains("mailaddress"))){
			edr.putString("mailaddress","");
		}			
		//パスワード
		if(!(sp.contains("password"))){
			edr.putString("password","");
		}	
		//ログイン中
		if(!(sp.contains("islogin"))){
			edr.putBoolean("islogin",false);
		}	
        //エクササイズバージョン
        if (!sp.contains("exercise_version")) {
            edr.putString("exercise_version", "0.0");
        }
        if (!sp.contains("exercise_version_server")) {
            edr.putString("exercise_version_server", "0.0");
        }
		// This reads sp, not the pending edits, so on first run it sees the "0.0" fallback and
		// stores "0"; a saved "2.5" becomes "2". A value that is not a number makes parseDouble
		// throw NumberFormatException.
		edr.putString("exercise_version", String.valueOf((int)Double.parseDouble(sp.getString("exercise_version", "0.0"))));
		edr.commit();


		// Passes null and a callback that only returns Unit.INSTANCE, as the Kotlin function type
		// requires.
		UtilFunctionsKt.updateNumberOfTimesAppOpen(activity,null,()-> Unit.INSTANCE);

	}

    public void createNeedDirectory(){
        //ストレージへの権限がなくても、内部へのフォルダ作成はできる
        activity.getExternalFilesDir("data");
        activity.getExternalFilesDir("data/slide");
        activity.getExternalFilesDir("data/exercise");
        activity.getExternalFilesDir("data/exercise/json");
        activity.getExternalFilesDir("data/exercise/img");
        activity.getExternalFilesDir("data/temp"); // html用のtempディレクトリ(sd/data/temp)
    }
    
    private void initAssetFiles(){
    	try {
			Utils.copyExerciseZip(activity);
			Utils.copyDataBase(activity,dbName);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("file copy failed", e.getMessage());
            // An IOException from either copy is logged and rethrown unchecked, so startup stops
            // instead of going on without the database file.
            throw new RuntimeException("データベースファイルの移行に失敗しました。");
		}
    }
    
    
    public void moveDBFileFromAssetsToDataDirectory(){
		//AssetsにあるDBファイルをDataに移行する。
    	initAssetFiles();             
    }
    
  
    public void setCommonAppAfterMoveDBFile(int resid){
    	//移行に成功したらコモンアプリにモデルをセットする。
		 //存在チェック
        if(!(Utils.checkDataBaseExists(activity,dbName))){
        	//ファイルが移行されていない場合(DBの初回起動時・アップデート時にDBが移行されていない場合)
        	initAssetFiles();
        }


		//エクササイズモデルのセッティング
		commonApp.setModelBasic(new ModelBasic(commonApp));
        commonApp.setModelExercise(new ModelExercise(commonApp));
		ModelExercise model = commonApp.getModelExercise();
		// The first string of the array resource resid is split on "_" and must give at least
		// three parts; "a_b_c" passes "a", "b" and "c" to checkDB.
		String[] s = activity.getResources().getStringArray(resid)[0].split("_");

        commonApp.newdb = model.checkDB(s[0],s[1],s[2],CommonApp.MIDDLESAMPLE);

        //バージョン3.0以上なら、Web教材のプロダクトを削除する
        if (Utils.getVersionCodeNumber(commonApp.getCommonAppData().getVersionName()) >= 30000) {
            String productNameWeb = "jp.melledex." + activity.getString(R.string.productdir) + ".addon.web";
            commonApp.getModelBasic().deleteWebProduct(productNameWeb);
        }
    }

	public void setPushSettings(Class<? extends Activity> activity){
    }
    
}
