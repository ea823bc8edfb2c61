/*
 * Asks the server by GET whether the app may start, passing os, a key and the product directory.
 * It saves the server's exercise data version to preferences and puts the store link on CommonApp.
 * It then sets the splash flag to maintenance when stop_flg is "1", or to update when the
 * installed version number is below the latest. In every outcome, including null or malformed
 * responses, it starts a SplashHandler thread on the splash activity.
 */
package jp.melledex.MelledexApp.top.view;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.utils.JSONApiAccessAsyncTask;
import jp.melledex.MelledexApp.common.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MaintenanceHttp extends JSONApiAccessAsyncTask {
	private static final String STOP_FLG_ON = "1"; 
	private CommonApp commonApp;
	private SplashActivityInterface splashActivity;	
	
	public MaintenanceHttp(SplashActivityInterface activity){
		splashActivity	= activity;
		commonApp		= splashActivity.getCommonApp();
	}
	
	protected JSONObject doInBackground(String... params) {
		super.setHttpRequestMethodToGet();
		// Builds url?os=a&key=K&productdir=P from params[0], params[1] and the productdir
		// resource; the values are appended as given, without URL encoding.
		return super.doInBackground(new StringBuilder(params[0]).append("?os=a&key=").append(params[1]).append("&productdir=").append(commonApp.getString(R.string.productdir)).toString() );
	}
	
	protected void onPostExecute(JSONObject json) {
		try {
			// Maintenance takes precedence over an outdated version; if neither applies, the flag
			// set before this task is left as it was.
			if (json != null) {
				// レスポンスよりJSONを取得
				String stopFlg	= json.getString("stop_flg");
				String latestVer = json.getString("latest_ver");
				String serverExerciseVer = json.getString("exercise_version");
				// サーバーから取得した運動データのバージョンを保持する
				final SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(commonApp);
				String deviceVer = data.getString("exercise_version","0.0");
				SharedPreferences.Editor editor = data.edit();
				// The server value goes under its own key, so the device's "exercise_version" is
				// not changed here.
				editor.putString("exercise_version_server",serverExerciseVer);
				editor.commit();
				// アプリリンクの構築
				String app_link = "https://play.google.com/store/apps/details?id="+commonApp.getString(R.string.app_link);
				commonApp.platform_app_link = app_link;
				// 不要な文字列を除き数値のみに変換
				int latestVerNo	= Utils.getVersionCodeNumber(latestVer);
				// 端末のアプリバージョンを取得
				String versionName = commonApp.getCommonAppData().getVersionName();
				// 不要な文字列を除き数値のみに変換
				int myVerNo = Utils.getVersionCodeNumber(versionName);
				// メンテナンス中か確認
				if (stopFlg.equals(STOP_FLG_ON)) 
					// 取得したデータに基づきメンテナンス中へ
					splashActivity.setActflg(Actflg.MAINTANANCE);
				else if (myVerNo < latestVerNo)
					// アプリバージョンが古い（最新バージョンを検出した）
					splashActivity.setActflg(Actflg.UPDATE);
			} else {
				// JSON解析時のエラー発生
				splashActivity.setActflg(Actflg.JSONPARSEERROR);
			}
			// メンテナンス情報取得結果からの処理開始 
			new Thread(new SplashHandler(splashActivity)).start();
		} catch (JSONException e) {
			e.printStackTrace();
			// A missing key in the response is reported like a null response, and the splash
			// handler still runs.
			splashActivity.setActflg(Actflg.JSONPARSEERROR);
			new Thread(new SplashHandler(splashActivity)).start();
		}
	}
}
