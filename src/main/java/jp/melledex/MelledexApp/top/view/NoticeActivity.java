/*
 * Hosts the notice list screen from its layout; close() ends it and is called by the list
 * fragment's back button.
 */
package jp.melledex.MelledexApp.top.view;

import android.os.Bundle;

import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.view.BaseActivity;

/** お知らせ一覧画面 */
public class NoticeActivity extends BaseActivity {
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // コンテントビューを設定
        setContentView(R.layout.notice_activity);
    }

    // 画面を閉じる処理
    public void close(){
    	this.finish();
    }
}
