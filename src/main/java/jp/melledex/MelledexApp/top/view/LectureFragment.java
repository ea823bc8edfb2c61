/*
 * Shows lecture content in a WebView. onCreateView builds a login URL from the credentials and
 * state held in CommonApp and the preferences, loads it and intercepts navigation. Links with the
 * melledex scheme are dispatched by authority: they load a movie page in the same view, open an
 * exercise in QuestionActivity, show an alert or open a URL externally. Play Store links are sent
 * to this app's own listing, and JavaScript alerts are treated as commands that open external
 * pages. The Top button, onBackPressed and stopVideo all blank the page and finish the hosting
 * LectureActivity, and onDestroy releases the WebView and clears commonApp.running.
 */
package jp.melledex.MelledexApp.top.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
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

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.model.ModelExercise;
import jp.melledex.MelledexApp.common.utils.Utils;
import jp.melledex.MelledexApp.common.view.BaseFragment;
import jp.melledex.MelledexApp.exercise.view.QuestionActivity;
import jp.melledex.MelledexApp.common.view.AlertDialogFragment;

public class LectureFragment extends BaseFragment {
	private CommonApp commonApp;
	private Context context;
	private WebView web;
	private String url;
	/**
	 * The product URL with the last path appended; rebuilt in onCreateView and again when a movie
	 * is chosen.
	 */
	private String topurl = "";
	/**
	 * The query built in onCreateView; it starts with "?" so it can follow the "login" path
	 * directly.
	 */
	private String param;
	private LectureActivity parent;
	private boolean slidemsg;
	private View rootView;
	private Button leftbtn = null;


	/**
	 * フラグメント生成時.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// CommonApp is the application object; it holds the login data, the exercise model and the
		// running flag used below.
		commonApp = (CommonApp)getActivity().getApplicationContext();
		context = getActivity().getApplicationContext();

		slidemsg = false;
	}

	@Override
	public void onAttach(Activity activity) {
		// This cast throws unless the host is LectureActivity; parent is finished by the Top
		// button and by stopVideo.
		parent = (LectureActivity)activity;
		super.onAttach(activity);
	}
	/**
	 * フラグメント破棄時.
	 */
	@Override
	public void onDestroy() {
			// The clients are detached before destroy so the overrides below cannot run against a
			// fragment that is going away.
			web.stopLoading();
			web.setWebViewClient(null);
			web.setWebChromeClient(null);
			web.destroy();
		web = null;
		leftbtn.setOnClickListener(null);

		commonApp.running = false;

		super.onDestroy();
	}

	/**
	 * インスタンス保存処理.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("slidemsg", slidemsg);
		// The WebView's history and page state go into the same bundle and are read back in
		// onCreateView and onActivityCreated.
		web.saveState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			slidemsg = savedInstanceState.getBoolean("slidemsg");
			web.restoreState(savedInstanceState);
		}
	};


	/*
	 * 画面生成処理
	 */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.lecture_fragment, container, false);
		rootView.findViewById(R.id.lecture_titlebar).setVisibility(View.GONE);

        /*
         * 動画タイトルバー
         */

		 rootView.findViewById(R.id.lecture_titlebar).setVisibility(View.VISIBLE);
		 leftbtn = ((Button)rootView.findViewById(R.id.lecture_titlebar).findViewById(R.id.left_btn));
		 leftbtn.setText("Top");
		 leftbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        // The client is removed first so the blank load is not intercepted; the empty
			        // page replaces the lecture page, which ends any video in it before the
			        // activity finishes.
			        web.setWebViewClient(null);
			        web.loadData("", "text/html; charset=utf-8", "UTF-8");
					parent.finish();
				}
		 });

		((TextView)rootView.findViewById(R.id.lecture_titlebar).findViewById(R.id.title)).setText(R.string.str_lecture);



		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		StringBuilder b = new StringBuilder();
		// Uri.encode keeps an & or = inside a value from splitting the query; for example, "a+b@x"
		// becomes "a%2Bb%40x". The slug is appended without encoding.
		b.append("?email=").append(Uri.encode(commonApp.mailaddress));
		b.append("&password=").append(Uri.encode(commonApp.base64password));
		b.append("&slug=").append(getString(R.string.productdir));
		b.append("&check_key=").append(Uri.encode(commonApp.check_key));
		b.append("&token_key=").append(Uri.encode(commonApp.base64mail));
		b.append("&device=a");
		b.append("&cat=").append("movie");
		// Sends "1.0" when no exercise version has been stored.
		b.append("&exercise_version=").append(prefs.getString("exercise_version", "1.0"));
		b.append("&button=");
		// button_type must not be null here. A pending "home" value is sent once and then cleared,
		// so later builds send "inner".
		if (commonApp.button_type.equals("home")) {
			b.append("home");
			commonApp.button_type = "";
		} else {
			b.append("inner");
		}




	    b.append("&slug2=o_1_1");
		param = b.toString();


	    topurl = Utils.getProductUrl(context);



		// The result is the product URL with "login?email=...&slug2=o_1_1" appended through
		// Utils.appendingPathString.
		topurl = Utils.appendingPathString(topurl, "login"+param);
		url = topurl;

        // 訓練画面設定
		web = (WebView)rootView.findViewById(R.id.webView);
		WebSettings ws = web.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setUseWideViewPort(true);
		ws.setAllowContentAccess(false);
		ws.setAllowUniversalAccessFromFileURLs(false);
		ws.setBuiltInZoomControls(false);
		ws.setDomStorageEnabled(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		// マルチウィンドウ設定
		ws.setSupportMultipleWindows(true);
		int ver = Build.VERSION.SDK_INT;
		// setMediaPlaybackRequiresUserGesture exists only from API 17, hence the guard; false lets
		// videos start without a tap.
		if(ver > Build.VERSION_CODES.JELLY_BEAN) {
			ws.setMediaPlaybackRequiresUserGesture(false );
		}
		if(ver >= Build.VERSION_CODES.LOLLIPOP ) {
			// Mixed content mode exists from API 21; NEVER_ALLOW blocks http resources on https
			// pages.
			ws.setMixedContentMode( WebSettings.MIXED_CONTENT_NEVER_ALLOW );
		}

		ws.setSaveFormData(false);
		ws.setSavePassword (false);
		web.setVerticalScrollbarOverlay(true);


		/*
		 * WebChromeクライアント　オーバーライド
		 */

		web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            	// Without a network the alert is only confirmed, so the page's script continues
            	// and nothing is opened.
            	if (!Utils.getNetworkStatus(context,true,R.string.message_noconnection)) {
            		result.confirm();
    				return true;
    			}
            	Uri uri= null;
    			// The alert text picks the target. One value builds a login URL that carries the
    			// plain password and cat=lppage, "all" opens the developer page in the store, and
    			// any other text becomes an app id suffix; for example, "abc" opens
    			// details?id=jp.melledex.MelledexApp.abc.
    			if (message.equals("passabc")) {
    				StringBuilder b = new StringBuilder();
    				b.append(getString(R.string.serverurl)).append(getString(R.string.productdir)).append("/login");
    				b.append("?email=").append(Uri.encode(commonApp.mailaddress));
    				b.append("&password=").append(Uri.encode(commonApp.password));
    				b.append("&slug=").append(getString(R.string.productdir));
    				b.append("&check_key=").append(Uri.encode(commonApp.check_key));
    				b.append("&device=a");
    				b.append("&cat=").append("lppage");
    				uri = Uri.parse(b.toString());

    			} else if (message.equals("all")) {
    				uri = Uri.parse("https://play.google.com/store/apps/developer?id=ONLINE%20SCHOOL%20Co.%2CLtd&hl=ja");
    			} else {
    				uri = Uri.parse("https://play.google.com/store/apps/details?id=jp.melledex.MelledexApp."+message+"&hl=ja");
    			}

    			Intent i = new Intent(Intent.ACTION_VIEW,uri);
    			startActivity(i);
    			// confirm() lets the page's alert call return; returning true tells the WebView
    			// that no dialog of its own should appear.
    			result.confirm();
    			return true;
            }
    	});

        // WebView Clientセット
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.startsWith("melledex://")) {
					Uri uri = Uri.parse(url);
					// オーソリティを取得
					String app = uri.getAuthority();
					String query = uri.getQuery();
					Log.d("url check url",url);
					Log.d("url check query",query);
					if (app.equals("movie")) {
						changeFunction(CommonApp.FUNC_MOVIE, query);
					} else if (app.equals("exercise")) {
						changeFunction(CommonApp.FUNC_EXERCISE, query);
					} else if (app.equals("message")) {
		    			showMessage(query);
					} else if (app.equals("openurl")) {
						Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(query));
						startActivity(i);
					}

					return true;
				}
				// Any Play Store link is replaced by this app's own listing, whose id comes from
				// app_link.
				if(url.startsWith("https://play.google.com")) {
					String id = getString(R.string.app_link);
					String encUrl = "https://play.google.com/store/apps/details?id=" + id;
					System.out.println("URL: " + encUrl);
					Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(encUrl));
					startActivity(i);
					return true;
				}

				// Returning false lets the WebView load every other URL itself.
				return false;
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Any load error replaces the page with a bundled failure page from res/raw.
				view.loadUrl("file:///android_res/raw/failed.html");
			}
		});

		web.getSettings().setPluginState(WebSettings.PluginState.ON);
		web.getSettings().setAllowFileAccess(true);

        // After recreation the saved history is restored, and the login URL is not requested
        // again.
        if(savedInstanceState != null) {
        	slidemsg = savedInstanceState.getBoolean("slidemsg");
        	web.restoreState(savedInstanceState);
        } else {
        		web.loadUrl(url);

        }


		return rootView;
    }

	/**
	 * 動画停止処理
	 */
    public void stopVideo() {
        // Same steps as the Top button; LectureActivity calls this on the back key.
        web.setWebViewClient(null);
        web.loadData("", "text/html; charset=utf-8", "UTF-8");
    	parent.finish();
    }




	/**
	 * 各機能切り替え処理 演習(2)は直接startActivityで遷移、動画(1)は本クラスで表示する.
	 * @param target
	 * @param query
	 */
	private void changeFunction(int target, String query) {
		switch(target) {


		case CommonApp.FUNC_EXERCISE:
			// 引数の情報をchapterとsectionに分ける

			String[] allpaths = query.split("&");
			// The query needs at least two name=value pairs; the values of the first two become
			// chapter and section whatever their names are. For example, "chapter=3&section=2"
			// gives "3" and "2". A missing pair throws ArrayIndexOutOfBoundsException, and a
			// non-numeric value throws NumberFormatException at parseInt.
			String [] paths = allpaths[0].split("=");
			String chapter = paths[1];
			paths = allpaths[1].split("=");
			String section = paths[1];
			ModelExercise modelExercise = commonApp.getModelExercise();
			//レベルを指定
			modelExercise.currentlevel = 99;
			//問題第２階層データ作成.
			modelExercise.getCategoryList(modelExercise.currentlevel);
			modelExercise.createQuestionList(chapter, section, modelExercise.currentlevel);
			modelExercise.getQuestionList();

			// The position fields are set after the lists are built; maxcount comes from the size
			// of exerciselist.
			modelExercise.currentchapter = Integer.parseInt(chapter);
			modelExercise.currentsection = Integer.parseInt(section);
			modelExercise.currentindex = 0;
			modelExercise.currentlevel = 99;
			modelExercise.maxcount = modelExercise.exerciselist.size();
			// With no questions nothing opens and the lecture page stays shown.
			if (modelExercise.maxcount == 0) break;
			modelExercise.getQuestionData(0);;
			// QuestionActivity reads the state prepared above from the shared ModelExercise.
			Intent intent = new Intent(context,QuestionActivity.class);
	        startActivity(intent);
			break;



		case CommonApp.FUNC_MOVIE:
			/*
			 * 動画再生画面への遷移
			 */
			View titlebar = rootView.findViewById(R.id.lecture_titlebar);
			TextView titletext = (TextView)titlebar.findViewById(R.id.title);
			commonApp.getCommonAppData().setCurrentFunction(CommonApp.FUNC_MOVIE);
			// The movie page gets the link's query unchanged; for example, a query of "id=5" loads
			// movie.html?id=5.
			topurl = Utils.getProductUrl(context);
			topurl = Utils.appendingPathString(topurl, "movie.html");
			StringBuilder b = new StringBuilder();
			b.append(topurl).append("?").append(query);;
			url = b.toString();

			titletext.setText(R.string.str_lecture);

			web.loadUrl(url);
			break;
		default:
			break;
		}
	}
	/**
	 * アラームメッセージ処理
	 * @param msg
	 */
	public void showMessage(String msg) {
		// The alert has a single confirm button.
		Utils.showAlertDialog(this, msg, getString(R.string.str_confirm), AlertDialogFragment.YES_ONLY_ALERT);
	}

	/**
	  * 戻るボタン押下時.
	  */
	@Override
	protected void onBackPressed() {
		// A back press takes the same path as the Top button.
		leftbtn.performClick();
	}
}
