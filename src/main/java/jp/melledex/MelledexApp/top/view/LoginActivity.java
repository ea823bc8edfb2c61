/*
 * Hosts the login layout and keeps the CommonApp instance for moveToEntry. moveToEntry opens the
 * registration page in WebViewActivity, passing the entry URL, a title and a display type as
 * intent extras. close finishes the activity when no login is needed, and the save and destroy
 * overrides only call the superclass.
 */
package jp.melledex.MelledexApp.top.view;

import android.content.Intent;
import android.os.Bundle;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.view.BaseActivity;
import jp.melledex.MelledexApp.common.view.WebViewActivity;
import jp.melledex.MelledexApp.common.view.WebViewFragment;

public class LoginActivity extends BaseActivity {
    CommonApp commonApp;

	/*
	 * アクテビティ作成時
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        commonApp = (CommonApp)getApplicationContext();
    }
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	/**
	 * アクテヴィティ破棄時
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 *  新規会員登録メインページに遷移.
	 */
	void moveToEntry() {
		// WebViewActivity reads these extras by key. commonApp is assigned in onCreate, so this
		// must run after onCreate, and entry_url must already be set.
		Intent intent = new Intent(this.getApplicationContext(), WebViewActivity.class);
		// 値を付加.
		intent.putExtra("url", commonApp.entry_url);
		String title = "新規会員登録";
		intent.putExtra("title", title);
		intent.putExtra("type", WebViewFragment.DISPLAY_LEFT_RIGHT_BUTTON_AND_ACTIVITY_CLOSE);
		// 起動.
		startActivity(intent);

	}
	/**
	 * ログイン不要のときのクローズ処理
	 */
	public void close() {
		finish();
	}




}
