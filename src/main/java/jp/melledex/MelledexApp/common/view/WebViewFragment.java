/*
 * Shows a web page in a WebView under a title bar with left and right buttons, configured by the
 * "url", "title" and "type" arguments. onCreate reads the arguments and, for the activity-close
 * types, keeps the hosting WebViewActivity. onCreateView sets up the buttons and the WebView
 * settings. It adds a chrome client that turns JavaScript alerts into store or login links, and a
 * view client that handles the app's own URL scheme and load errors. The back key and the left
 * button share one action: pop the back stack or close the activity.
 */
package jp.melledex.MelledexApp.common.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.utils.Utils;

/**
 * WebViewを表示するFragment
 * 
 * パラメータ type により以下のレイアウト構成に対応  
 * 　　DISPLAY_LEFT_RIGHT_BUTTON_AND_FRAGMENT_CLOSE：左右ボタン表示、左ボタンでフラグメントクローズ
 * 　　DISPLAY_LEFT_RIGHT_BUTTON_AND_ACTIVITY_CLOSE：左右ボタン表示、左ボタンでアクティビティクローズ（右ボタンは更新）
 * 　　UNDISPLAY_LEFT_RIGHT_BUTTON_AND_ACTIVITY_CLOSE：左右ボタン非表示
 */
public class WebViewFragment extends Fragment{
	
	private CommonApp           commonApp;
	private Context				context;
	private WebViewActivity		parent;
	private View				rootView = null;
	private WebView 			web		 = null;
	private String				titlestring 	= null;
	private String 				url	  	= null;
	private int					type;
	private Button				leftbtn  = null;
	private Button				rightbtn = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    commonApp = ((CommonApp)getActivity().getApplicationContext());
        context = getActivity().getApplicationContext();
	    
	    Bundle args = getArguments();
		
		titlestring = args.getString("title");
		url = args.getString("url");
		type = args.getInt("type");
		if (type != DISPLAY_LEFT_RIGHT_BUTTON_AND_FRAGMENT_CLOSE) {
			// Only the activity-close types need parent; with fragment-close the left button pops
			// the back stack instead, and parent stays null.
			parent = (WebViewActivity)getActivity();
		}
	    
		setRetainInstance(true);
	}
	

	@Override
    public void onDestroy() {
		// Loading is stopped and both clients are cleared before destroy, so no callback reaches
		// this fragment after teardown.
		web.stopLoading();
		web.setWebViewClient(null);
		web.setWebChromeClient(null);
		web.destroy();
		web = null;
		rootView.setOnKeyListener(null);
		leftbtn.setOnClickListener(null);
		rightbtn.setOnClickListener(null);
        super.onDestroy();
       
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Saves the WebView history into the bundle; onCreateView restores it when that bundle is
    	// present.
    	web.saveState(outState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container , Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.webview_fragment, container, false);
        
        
        leftbtn = (Button)rootView.findViewById(R.id.webview_titlebar).findViewById(R.id.left_btn);
        leftbtn.setText(R.string.str_back);
        leftbtn.setOnClickListener(new View.OnClickListener(){
		
			@Override
			public void onClick(View v) {
				if (type == DISPLAY_LEFT_RIGHT_BUTTON_AND_FRAGMENT_CLOSE) {
					getFragmentManager().popBackStack();
				} else {
					parent.close();
				}
			}
		});
        
		rightbtn = (Button)rootView.findViewById(R.id.webview_titlebar).findViewById(R.id.right_btn);
		// With type 2 both buttons are hidden, so the back key, through performClick, is the only
		// way to trigger the left button's close.
		if (type == UNDISPLAY_LEFT_RIGHT_BUTTON_AND_ACTIVITY_CLOSE) {
			// 左右ボタンを非表示にする
			rightbtn.setVisibility(View.GONE);
			leftbtn.setVisibility(View.GONE);
		}
				
		// Only type 1 relabels the right button; other types keep the layout's text.
		if (type == DISPLAY_LEFT_RIGHT_BUTTON_AND_ACTIVITY_CLOSE) {
			rightbtn.setText(R.string.str_update);
		}
		// The right button clears the cache, including disk files, and then reloads the current
		// page.
		rightbtn.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				web.clearCache(true);
	 			web.loadUrl(web.getUrl());
			}
		});
		// タイトルバーの表示
		TextView titilebartext = (TextView)rootView.findViewById(R.id.webview_titlebar).findViewById(R.id.title);
		titilebartext.setText(titlestring);
		
		web = (WebView)rootView.findViewById(R.id.webView);
		WebSettings ws = web.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setPluginState(WebSettings.PluginState.ON);
		ws.setUseWideViewPort(true);
		ws.setAllowContentAccess(false);
		ws.setBuiltInZoomControls(false);
		ws.setDomStorageEnabled(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		ws.setSupportMultipleWindows(true);
		ws.setSaveFormData(false);
		ws.setSavePassword(false);
		web.setVerticalScrollbarOverlay(true);
		
		web.setWebViewClient(new MyWebViewClient(getActivity()));
		// webページのJavascriptイベントをフック
		web.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            	
            	if (Utils.getNetworkStatus(context,true,R.string.message_noconnection)){
	            	String s = "https://play.google.com/store/apps/developer?id=Example%20Developer&hl=ja";
	            	
	            	// One special message opens a login page, but only when the alerting page
	            	// shares the server's host and scheme. Otherwise it just confirms. "all" keeps
	            	// the developer listing. Any other message is appended as a package suffix to
	            	// form a store details link.
	            	if (message.equals("passabc")) {
	            		if (!isServerPage(url)) {
	            			result.confirm();
	            			return true;
	            		}
			            // The link carries the stored mail address, password and check key, each
			            // URL-encoded so characters such as & or + cannot split the query.
			            s = getString(R.string.serverurl) + getString(R.string.productdir) + "/login?email=" + Uri.encode(commonApp.mailaddress) + "&password=" + Uri.encode(commonApp.password) + 
			            		"&slug=" + getString(R.string.productdir) + "&check_key=" + Uri.encode(commonApp.check_key) + "&device=a&cat=lppage";
		            }else if (!message.equals("all")){
		            	s = "https://play.google.com/store/apps/details?id=jp.melledex.MelledexApp." + message + "&hl=ja";
		            }
		            Uri uri = Uri.parse(s);
		            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		            startActivity(intent);
            	}
	            // Confirming releases the page's blocked alert call; without it the page's script
	            // would stay waiting.
	            result.confirm();	  
	        
		            
	            
	            return true;
	        }
	    });
		if (savedInstanceState != null){
			web.restoreState(savedInstanceState);
		}
		web.loadUrl(url);
		web.setFocusableInTouchMode(true);
		web.requestFocus();
		web.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acting only on ACTION_UP fires the left button once per press rather than on
				// both down and up.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
					// 左ボタンのクリック（閉じるボタン、戻すボタン）
					leftbtn.performClick();
				}
				// Returning false lets the key still reach the WebView's default handling after
				// the left button runs.
				return false;
			}
		});
        return rootView;
    }
	
	// ページがサーバーのものかを判定
	private boolean isServerPage(String pageUrl) {
		// A null page URL, or a server string with no host or scheme, never matches.
		if (pageUrl == null) {
			return false;
		}
		Uri page = Uri.parse(pageUrl);
		Uri server = Uri.parse(getString(R.string.serverurl));
		// Host and scheme are both compared case-insensitively; a page on the same host over a
		// different scheme, such as http against https, does not match.
		return server.getHost() != null && server.getHost().equalsIgnoreCase(page.getHost())
				&& server.getScheme() != null && server.getScheme().equalsIgnoreCase(page.getScheme());
	}

	// WebViewClientクラス
	public class MyWebViewClient extends WebViewClient {
		
		// Activityのcontextがここに入る
		Context ctx;
		
		public MyWebViewClient(Context context) {
		  super();
		  ctx = context;
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("melledex://")) {
				Uri uri = Uri.parse(url);
				String authority = uri.getAuthority();
				// getQuery returns the whole raw query, so the target URL is everything after "?"
				// with no key name.
				String oneurl = uri.getQuery();
				if (authority.equals("openurl")) {
					Intent baseintent = new Intent(Intent.ACTION_VIEW, Uri.parse(oneurl));
					startActivity(baseintent);
				} else if (authority.equals("return")) {
					parent.close();
				}
				return true;
			} else {
				return false;
			}
		}
		// エラー処理
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			
			// Replaces the failed page with an error page bundled as a raw resource.
			view.loadUrl("file:///android_res/raw/failed.html");
		
		}
	}
	
	public final static int DISPLAY_LEFT_RIGHT_BUTTON_AND_FRAGMENT_CLOSE = 0;
	public final static int DISPLAY_LEFT_RIGHT_BUTTON_AND_ACTIVITY_CLOSE = 1;
	public final static int UNDISPLAY_LEFT_RIGHT_BUTTON_AND_ACTIVITY_CLOSE = 2;

}
