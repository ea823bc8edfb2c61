/*
 * Builds the exercise start screen, whose buttons hand navigation to the attached
 * ExerciseTopActivity through its moveTo methods and close(). Most navigation buttons share the
 * ModelExercise running flag: a tap is ignored while the flag is true and sets it before
 * navigating, and onCreateView clears it. The theme and test buttons also read the "islogin"
 * preference and the purchase state, and show a registration dialog when the user is neither
 * logged in nor a buyer. On start, if CommonApp has no auth URL, a progress dialog is shown and
 * DownloadUrlsTask fetches urls.json from the server and stores its five URLs in CommonApp.
 * entry() then uses those URLs to decide whether to fetch them or open registration.
 */
package jp.melledex.MelledexApp.exercise.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.model.ModelBasic;
import jp.melledex.MelledexApp.common.model.ModelExercise;
import jp.melledex.MelledexApp.common.utils.CustomDialogClickListener;
import jp.melledex.MelledexApp.common.utils.JSONFileAccessAsyncTask;
import jp.melledex.MelledexApp.common.utils.Utils;
import jp.melledex.MelledexApp.common.view.BaseFragment;
import jp.melledex.MelledexApp.common.view.AlertDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 練習開始画面
 */
public class ExerciseTopFragment extends BaseFragment {

	private CommonApp commonApp;
	private ProgressDialog progressDialog;
	private ExerciseTopActivity parent;
	private Context context;
	
	private ImageButton leftbtn = null;
	private ImageButton rightbtn = null;

	private ImageButton btnlow = null;
	private ImageButton btnmiddle = null;
	private ImageButton btnhigh = null;
	private ImageButton btnthema = null;
	private ImageButton btncontinue = null;
	private ImageButton btnmiss = null;
	private ImageButton btncheck = null;
	private ImageButton btntest = null;
	private ImageButton btnhistory = null;
	private ImageButton btnpurchase = null;

	private ModelExercise modelexercise;
	private ModelBasic modelbasic;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes, so the fields below survive while the
		// activity is recreated.
		setRetainInstance(true);
		context = getActivity().getApplicationContext();
		commonApp = (CommonApp) getActivity().getApplicationContext();
	}

	/**
	 * アクティビティ追加時に呼ばれる
	 */
	@Override
	public void onAttach(Activity activity) {

		// The cast requires the host to be an ExerciseTopActivity; any other activity throws
		// ClassCastException here.
		parent = (ExerciseTopActivity)activity;

		super.onAttach(activity);				
	}

	/**
	 * 終了前のクリーンアップ用
	 */
	@Override
	public void onDestroy()
	{
		// Removes the anonymous listeners, each of which holds this fragment, so the views stop
		// referencing it. This relies on onCreateView having assigned every button.
		leftbtn.setOnClickListener(null);
		rightbtn.setOnClickListener(null);
		rightbtn.setImageDrawable(null);

		btnlow.setOnClickListener(null);
		btnlow.setImageDrawable(null);
		btnmiddle.setOnClickListener(null);
		btnmiddle.setImageDrawable(null);
		btnhigh.setOnClickListener(null);
		btnhigh.setImageDrawable(null);
		btnthema.setOnClickListener(null);
		btnthema.setImageDrawable(null);
		btncontinue.setOnClickListener(null);
		btncontinue.setImageDrawable(null);
		btnmiss.setOnClickListener(null);
		btnmiss.setImageDrawable(null);
		btncheck.setOnClickListener(null);
		btncheck.setImageDrawable(null);
		btntest.setOnClickListener(null);
		btntest.setImageDrawable(null);
		btnhistory.setOnClickListener(null);
		btnhistory.setImageDrawable(null);
		btnpurchase.setOnClickListener(null);
		btnpurchase.setImageDrawable(null);

		super.onDestroy();
	}

	/**
	 * ビューの生成
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View rootView = inflater.inflate(R.layout.exercisetop_fragment, container, false);

		commonApp = (CommonApp) getActivity().getApplicationContext();
		
		modelexercise = commonApp.getModelExercise();

		// Clears the flag each time the view is built, so coming back to this screen makes the
		// buttons usable again.
		if (modelexercise!=null)
			modelexercise.running = false;

		modelbasic = commonApp.getModelBasic();		

		/* Left button */
		leftbtn = (ImageButton)rootView.findViewById(R.id.exercise_titlebar).findViewById(R.id.left_btn);

		leftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parent.close();
			} 
		});

		/* Right button */
		rightbtn = (ImageButton)rootView.findViewById(R.id.exercise_titlebar).findViewById(R.id.right_btn);

		rightbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ExerciseConfigDialogFragment newFragment = new ExerciseConfigDialogFragment();

				Bundle args = new Bundle();
				args.putInt("type", 0);
				newFragment.setArguments(args);

				newFragment.show(getFragmentManager(), "config");
			}
		});

		/* TitleBar */
		TextView title_textview = (TextView)rootView.findViewById(R.id.exercise_titlebar).findViewById(R.id.title);
		title_textview.setText("問題演習");

		btnlow = (ImageButton) rootView.findViewById(R.id.btn_low);

		btnlow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (modelexercise!=null){
					// Ignores repeated taps while a screen change is already under way; the flag
					// is set before moving so a second quick tap returns here.
					if (modelexercise.running)
						return;

					modelexercise.running = true;
					parent.moveToCategory(0);
				}
			}
		});

		btnmiddle = (ImageButton) rootView.findViewById(R.id.btn_middle);

		btnmiddle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((modelexercise!=null) && (modelbasic!=null)){
					if (modelexercise.running)
						return;

					modelexercise.running = true;
					// The purchase state picks the category: if product 1 is bought the middle
					// level opens as category 1, otherwise category 11 opens.
					if (modelbasic.isProductPurchased(1)){
						// 中レベルへ
						parent.moveToCategory(1);
					}else{
						parent.moveToCategory(11);
					}					
				}
			}
		});

		btnhigh = (ImageButton) rootView.findViewById(R.id.btn_high);

		btnhigh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((modelexercise!=null) && (modelbasic!=null)){
					if (modelexercise.running)
						return;

					modelexercise.running = true;
					// Same pattern with product 2: category 2 if bought, else category 12.
					if (modelbasic.isProductPurchased(2)){
						// 上レベルへ
						parent.moveToCategory(2);
					}else{
						parent.moveToCategory(12);
					}					
				}
			}
		});

		btnthema = (ImageButton) rootView.findViewById(R.id.btn_thema);

		btnthema.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read on every tap, so a login made elsewhere takes effect without rebuilding the
				// view.
				Boolean islogin = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("islogin", false);

				if ((modelexercise!=null) && (modelbasic!=null)){
					if (!islogin){ // 未ログイン
						// A logged-out buyer goes straight to category 99. A logged-out non-buyer
						// gets the registration dialog and the running flag stays unset.
						if (modelbasic.checkPurchase()){ // 購入済みなら即移動
							if (modelexercise.running)
								return;

							modelexercise.running = true;
							parent.moveToCategory(99);
						}
						else
							showDialogEntry();
					}
					else{ // ログイン済
						if (modelexercise.running)
							return;

						modelexercise.running = true;
						parent.moveToCategory(99);
					}
				}
			}
		});

		btncontinue = (ImageButton) rootView.findViewById(R.id.btn_continue);

		btncontinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (modelexercise!=null){
					if (modelexercise.running)
						return;

					// 連続チェックへ
					modelexercise.running = true;
					parent.moveToContinue();
				}
			}
		});

		btnmiss = (ImageButton) rootView.findViewById(R.id.btn_miss);

		btnmiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (modelexercise!=null){
					if (modelexercise.running)
						return;

					// ミスへ
					modelexercise.running = true;
					parent.moveToMiss();
				}
			}
		});

		btncheck = (ImageButton) rootView.findViewById(R.id.btn_check);

		btncheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (modelexercise!=null){
					if (modelexercise.running)
						return;

					// チェックへ
					modelexercise.running = true;
					parent.moveToCheck();
				}
			}
		});

		btntest = (ImageButton) rootView.findViewById(R.id.btn_test);

		btntest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Boolean islogin = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("islogin", false);

				if ((modelexercise!=null) && (modelbasic!=null)){
					if (!islogin){ // 未ログイン
						// Same login and purchase rule as the theme button, leading to the test
						// screen instead of category 99.
						if (modelbasic.checkPurchase()){
							if (modelexercise.running)
								return;

							modelexercise.running = true;
							parent.moveToTest();
						}
						else
							showDialogEntry();
					}
					else{ // ログイン済
						if (modelexercise.running)
							return;

						modelexercise.running = true;
						parent.moveToTest();
					}
				}

			}
		});

		btnhistory = (ImageButton) rootView.findViewById(R.id.btn_history);

		btnhistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (modelexercise!=null){
					if (modelexercise.running)
						return;

					// 履歴へ
					modelexercise.running = true;
					parent.moveToHistory();
				}
			}
		});

		btnpurchase = (ImageButton) rootView.findViewById(R.id.btn_purchase);

		// The only navigation button that does not check or set the running flag.
		btnpurchase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 購入へ
				parent.moveToPurchase();
			}
		});

		return rootView;
	}
	
	/**
	 * 会員登録確認ダイアログ表示
	 */
	private void showDialogEntry()
	{
		// The message ends with "こちら", the same text passed as the span below, so that trailing
		// word becomes the tappable login link.
		String message = "無料会員登録が必要となります。\n\n無料会員登録を行いますか？\nログインは";
		message += "こちら";

		Utils.showRegDialog(getActivity(), message, "こちら", new CustomDialogClickListener() {

			@Override
			public void onNegativeClicked() {

			}

			@Override
			public void onPositiveClicked() {

				entry();
			}


			@Override
			public void onTextSpanClicked() {

				// The span opens the top screen with the login start action, while the positive
				// button goes through entry().
				Utils.gotoTopWith(requireActivity(), CommonApp.ACTION_START_LOGIN);	
			}
		});
	}
	
			
	/**
	 * URLが取得できているか確認
	 */
	private boolean isGetURL() 
	{
		// Returns true only when all five URLs have been loaded; a single null sends entry() back
		// to downloading.
		if(commonApp.auth_url == null ||
		commonApp.key_url == null ||
		commonApp.entry_url == null ||
		commonApp.info_url == null ||
		commonApp.reset_url == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * URL取得
	 */
	private void getURLs() 
	{		
		DownloadUrlsTask downloadUrlsTask = new DownloadUrlsTask();
		// The JSON path is appended to the server URL string resource.
		String url = Utils.appendingPathString(getString(R.string.serverurl), "common/json/urls.json");
		downloadUrlsTask.execute(new String[]{url});
	}
	
	/**
	 * 戻るボタン処理
	 */
	@Override
	public void onBackPressed()
	{
		// Back is handled by the title bar's left button, which closes the parent activity.
		leftbtn.performClick();
	}	

	//プログレス Close
	private void closeProgress()
	{
		// Clears the app-wide running flag, which is separate from ModelExercise.running.
		commonApp.running = false;
		Utils.closeProgress(progressDialog);
	}

	private void entry(){
		// When any URL is missing, only the download is started and this call does not move to the
		// entry screen.
		if(!isGetURL()) {
			getURLs();
		} else {	
			parent.moveToEntry();
		}		
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Only auth_url is tested here. Any earlier progress dialog is closed first so that two
		// dialogs never stack.
		if(commonApp.auth_url == null) {
			Utils.closeProgress(progressDialog);
			progressDialog = Utils.showProgress(getActivity(), "初期処理中...");
			getURLs();
		}
	}

	//URL取得
	private class DownloadUrlsTask extends JSONFileAccessAsyncTask 
	{
		@Override
		protected void onPostExecute(JSONObject result)	
		{
			// A null result means the download or parse failed; both failure paths close the
			// progress dialog and show the same alert.
			super.onPostExecute(result);

			// 認証URL取得

			if(result == null) 
			{
				closeProgress();
				Utils.showAlertDialog(ExerciseTopFragment.this,
						"サーバーとの通信に失敗しました。",
						"確認",
						AlertDialogFragment.YES_ONLY_ALERT);
			} 
			else 
			{
				if(analysisURLsJSON(result)) 
				{
					closeProgress();
				} 
				else 
				{
					closeProgress();
					Utils.showAlertDialog(ExerciseTopFragment.this,
							"サーバーとの通信に失敗しました。",
							"確認",
							AlertDialogFragment.YES_ONLY_ALERT);
				}
			}			
		}

		//Jsonの内容を解析
		private boolean analysisURLsJSON(JSONObject json)
		{
			// Expects {"urls":{"key","auth","entry","reset","info"}}. getString throws
			// JSONException for a missing key, leaving keys read before it already stored in
			// CommonApp and returning false.
			if (json == null) return false;

			JSONObject urlJson;
			try {
				urlJson = json.getJSONObject("urls");
				commonApp.key_url = urlJson.getString("key");
				commonApp.auth_url = urlJson.getString("auth");
				commonApp.entry_url = urlJson.getString("entry");
				commonApp.reset_url = urlJson.getString("reset");
				commonApp.info_url = urlJson.getString("info");
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}			
		}
	}
}
