/*
 * Hosts a WebViewFragment in layout_webviewfragment and forwards the intent's "url", "title" and
 * "type" extras as fragment arguments. The fragment calls close() from its left button or from a
 * return link to finish this activity.
 */
package jp.melledex.MelledexApp.common.view;

import android.content.Intent;
import android.os.Bundle;

import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.utils.Utils;

public class WebViewActivity extends BaseActivity{
	
	private WebViewFragment	fragment = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    Intent intent = getIntent();
	    String url = intent.getStringExtra("url");
	    String title = intent.getStringExtra("title");
	    // When the extra is absent, the type defaults to showing both buttons, with the left one
	    // closing the activity.
	    int type = intent.getIntExtra("type",WebViewFragment.DISPLAY_LEFT_RIGHT_BUTTON_AND_ACTIVITY_CLOSE);
	    
	    setContentView(R.layout.webview_activity);
	
	    // webViewfragment 作成
	    fragment = new WebViewFragment();
        
	    Bundle args = new Bundle();
	    args.putString("url", url);
	    args.putString("title", title);
	    args.putInt("type", type);
	    fragment.setArguments(args);
	    Utils.addFragment(this, fragment, R.id.layout_webviewfragment, "webview");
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
