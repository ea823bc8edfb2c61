/*
 * Hosts a MessageFragment in layout_messagefragment and passes it the "messagetype" integer from
 * the launching intent as its argument. The fragment calls close() to finish this activity when
 * its OK button is tapped.
 */
package jp.melledex.MelledexApp.common.view;

import android.content.Intent;
import android.os.Bundle;

import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.utils.Utils;

public class MessageActivity extends BaseActivity {
	
	private MessageFragment	fragment = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // メッセージ種別を取得
	    Intent intent = getIntent();
	    // getExtras() requires the launching intent to carry extras; a missing "messagetype" key
	    // reads as 0.
	    int messageType = intent.getExtras().getInt("messagetype");
	    
	    setContentView(R.layout.message_activity);
	
	    // メッセージフラグメント作成
	    fragment = new MessageFragment();
        
	    Bundle args = new Bundle();
	    args.putInt("messagetype", messageType);
	    fragment.setArguments(args);
	    Utils.addFragment(this, fragment, R.id.layout_messagefragment, "message");
	}

	@Override
    public void onDestroy() {
        fragment = null;
        super.onDestroy();
    }
    
    public void close() {
    	finish();
    }
}
