/*
 * Hosts the app's top screen and routes from it to lectures, notices, sign-up, help, login and the
 * account dialog. On create it registers a connectivity receiver built around the shared
 * CommonApp, and it arms a ten-second timer for the double-press back exit; the receiver is
 * unregistered on destroy. Each start sends an Analytics screen view named after the product
 * directory and version. Each resume, when connected, fetches the member rank in the background
 * and stores a non-empty reply in CommonApp.
 */
package jp.melledex.MelledexApp.top.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.utils.NetworkConnectionReceiver;
import jp.melledex.MelledexApp.common.utils.StringApiAccessAsyncTask;
import jp.melledex.MelledexApp.common.utils.Utils;
import jp.melledex.MelledexApp.common.view.BaseActivity;
import jp.melledex.MelledexApp.common.view.WebViewActivity;
import jp.melledex.MelledexApp.common.view.WebViewFragment;
import jp.melledex.MelledexApp.exercise.view.ExerciseTopActivity;

/**
 * アプリトップページ
 */
public class AppTopActivity extends BaseActivity{

	//IDはGoogleAnalyticsで調べられる
	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

	CommonApp commonApp;
	AppTopFragment appTopFragment;
	NetworkConnectionReceiver receiver;

	private boolean pressed = false;
	private CountDownTimer keyEventTimer;
	
	public enum TrackerName{
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER
	}

	/**
	 * Trackers are created on first request and cached by name, so each kind is built at most once
	 * per activity instance.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	/**
	 * 	通知からアプリを開始したときの処理
	 */
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// Only intents carrying the ACTION_START_LOGIN extra open the login screen; other intents
		// do nothing here.
		if( intent.hasExtra(CommonApp.ACTION_START_LOGIN) ){
			showActivityLogin();
		}
	}
	
	/**
	 * Googleアナリティクス
	 */
	synchronized public Tracker getTracker(TrackerName trackerId){
		// The method is synchronized so that this check and the later put happen as one step on
		// the shared map.
		if(!mTrackers.containsKey(trackerId)){
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(getApplicationContext());
			analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
			Tracker t;
			if(trackerId == TrackerName.APP_TRACKER){
				t= analytics.newTracker(PROPERTY_ID);
			}else if(trackerId == TrackerName.GLOBAL_TRACKER){
				t = analytics.newTracker(R.xml.global_tracker);
			}else{
				// ECOMMERCE_TRACKER is the only name left here, and it uses the e-commerce config.
				t = analytics.newTracker(R.xml.ecommerce_tracker);
			}
			t.enableAdvertisingIdCollection(true);
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}
	@Override
	protected void onStart(){
		super.onStart();
		String pdir = getString(R.string.productdir);
		// The screen name is the product directory, a space, then the version; for example, abc
		// and 1.2 give "abc 1.2".
		pdir += " "+commonApp.getCommonAppData().getVersionName();
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		t.setScreenName(pdir);
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	protected void onResume() {
		super.onResume();
		//ランクチェック
		if(commonApp.isConnect){
			// The arguments are the URL, a status tag and the mail address, in the order that
			// doInBackground reads them.
			new ServerHttpmodiStr(this).execute(
					getString(R.string.serverurl)+getString(R.string.productdir)+"/api/modifiedrank", 
					"MODIFIED", commonApp.mailaddress);
		}
		if (hasPush) {
			closeProgress();
		}
	}

	/**
	 * 他の画面（resume）から戻ってきた時。sttopの後実行
	 */
	@Override
	protected void onRestart(){
		// A restart is followed by onStart, so a restart sends the screen view both here and in
		// onStart.
		super.onRestart();
		String pdir = getString(R.string.productdir);
		pdir += " "+commonApp.getCommonAppData().getVersionName();
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		t.setScreenName(pdir);
		t.send(new HitBuilders.AppViewBuilder().build());
		
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.apptop_activity);
		commonApp = (CommonApp)getApplicationContext();
		
		// レシーバー登録
		receiver = new NetworkConnectionReceiver(commonApp);
		IntentFilter filter = new IntentFilter();
		// Connectivity broadcasts reach the receiver only between this registration and the
		// unregister call in onDestroy.
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(receiver, filter);
		
		// The timer runs ten seconds with one-second ticks; only onFinish does anything, resetting
		// the back-press flag.
		keyEventTimer = new CountDownTimer(10000,1000)
		{
			public void onFinish(){
				pressed = false;
			}
			public void onTick(long millisUntilFinished){
				
			}
		};
	}
	@Override
	protected void onDestroy() {
		//レシーバー削除
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * 終了の終了
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// The first back press shows a toast and opens a ten-second window, and a second press
		// inside it moves the task to the background instead of finishing. For example, presses at
		// 0 s and 4 s exit, while presses at 0 s and 12 s just show the toast again.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(pressed == false){
				// Cancelling before starting restarts the ten-second window from the current
				// press.
				keyEventTimer.cancel();
				keyEventTimer.start();
				Toast.makeText(this, "終了する場合は、もう一度バックボタンを押してください", Toast.LENGTH_SHORT ).show();
				pressed = true;
				return true;
			}else{
				pressed = false;
				keyEventTimer.cancel();
				moveTaskToBack(true);
				return true;
			}	
		}
		// Returning false marks any key other than back as unhandled.
		return false;
	}
	
	/**
	 * スピーキング・リーディング学習ボタン押下時は、そのまま学習画面へ
	 */
	void moveToLecture(int func){
		// The selected function is stored in the shared app data before LectureActivity starts.
		commonApp.getCommonAppData().setCurrentFunction(func);
		Intent intent = new Intent(getApplicationContext(), LectureActivity.class);
		startActivity(intent);
	}

	/**
	 * お知らせ 一覧表示
	 */
	void moveToNotice(){
		Intent intent = new Intent(getApplicationContext(), NoticeActivity.class);
		startActivity(intent);
	}
    
	/**
	 * 新規会員登録ページを開く
	 */
	void moveToEntry(){
		Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
		intent.putExtra("url", commonApp.entry_url);	//会員登録ページ
		intent.putExtra("title", "新規会員登録");
		intent.putExtra("type", WebViewFragment.DISPLAY_LEFT_RIGHT_BUTTON_AND_ACTIVITY_CLOSE);
		startActivity(intent);
	}
    
	/**
	 * ヘルプ(サポート FAQ) : webview
	 */
	void moveToHelp(){
		Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
		intent.putExtra("url", getString(R.string.url_help));	//ヘルプページ
		intent.putExtra("title", getString(R.string.str_help));
		intent.putExtra("type", WebViewFragment.DISPLAY_LEFT_RIGHT_BUTTON_AND_ACTIVITY_CLOSE);
		startActivity(intent);
	}

	void showAccountDialog(){
		AccountDialogFragment option = new AccountDialogFragment();
		option.show(getSupportFragmentManager(), "account");
	}
	
	/**
	 * ログイン画面を表示する
	 */
	void showActivityLogin(){
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		startActivity(intent);
		// The fade animation applies to this one transition only.
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}
	/**
	 * ログアウト処理
	 */
	void logout(){
		finish();
	}
	/**
	 * エラーメッセージ
	 */
	void showOfflineMessage(){
		// オフラインメッセージが表示されてない時だけ
		if(!commonApp.isShowMessage){
			Utils.showOKDialog(this, "確認", "ただいまオフライン中です",new DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface dialog,
                        				int which) {
                	// Pressing OK sets RESULT_OK on this activity.
                	setResult(RESULT_OK);
                }
            });
		}
	}
	
	void setLead(){
		AppTopFragment.newInstance().setImgLead();
	}

	public void closeProgress(){
		if(appTopFragment!= null){
			appTopFragment.closeProgress();
		}
		
	}
	
	//ランクチェック
	private class ServerHttpmodiStr extends StringApiAccessAsyncTask {
		private ExerciseTopActivity context;
		
		public ServerHttpmodiStr(AppTopActivity appTopActivity) {
		}
		
		@Override
		protected String doInBackground(String... params) {
			// params[0] is the base URL, params[1] the status tag and params[2] the mail address.
			String status = params[1];
			
			// Connectivity is checked again on the background thread, since it can change after
			// execute is called.
			if(commonApp.isConnect){
				if(status.equals("MODIFIED")){
					// The mail address is encoded with Uri.encode and appended as the mail query
					// parameter; for example, x+y gives base?mail=x%2By.
					return super.doInBackground(new String[] {new StringBuffer(params[0]).
							append("?mail=").append(Uri.encode(params[2])).toString()});			
				}
			}
			// Returning null means no request was made.
			return null;
		}

		@Override
		protected void onPostExecute(String member_rank) {
			// A null or empty reply leaves the stored member rank unchanged.
			if(member_rank != null && member_rank.length() != 0){
				commonApp.member_rank = member_rank;
			}else{
				onCancelled();
			}
		}
		
	}

}
