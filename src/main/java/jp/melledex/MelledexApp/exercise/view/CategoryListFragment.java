/*
 * Shows the category list for the exercise level passed in the arguments and opens
 * QuestionActivity when a row is tapped. The list comes from the shared ModelExercise. onCreate
 * must load it before onCreateView wraps it in an adapter. onStart starts a background download of
 * server URLs when auth_url is unset, and entry() depends on those URLs once a tap hits the
 * registration gate in onListItemClick. The model's clickevent flag blocks repeated taps until the
 * row's screen opens, and onDestroy clears it again.
 */
package jp.melledex.MelledexApp.exercise.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.dto.ChapterData;
import jp.melledex.MelledexApp.common.dto.SectionData;
import jp.melledex.MelledexApp.common.model.ModelBasic;
import jp.melledex.MelledexApp.common.model.ModelExercise;
import jp.melledex.MelledexApp.common.utils.CustomDialogClickListener;
import jp.melledex.MelledexApp.common.utils.JSONFileAccessAsyncTask;
import jp.melledex.MelledexApp.common.utils.Utils;
import jp.melledex.MelledexApp.common.view.BaseListFragment;
import jp.melledex.MelledexApp.exercise.adapter.CategoryListAdapter;
import jp.melledex.MelledexApp.common.view.AlertDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListFragment extends BaseListFragment{

	//アプリケーション関連
	private CommonApp commonApp;
	private Context context;
	private ModelExercise modelexercise;
	private ModelBasic modelbasic;
	private ExerciseTopActivity parent;

	//データ関連
	private ArrayList<ChapterData> categorylist;
	private String titlestring;
	private CategoryListAdapter adapter = null;
	private ListView listview = null;

	private ImageButton leftbtn = null;
	private ImageButton rightbtn = null;
	private int level;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//パラメータ取り出し
		titlestring = getArguments().getString("title");
		// level selects which category list is loaded, whether a sample notice appears, and which
		// questions createQuestionList builds on a tap.
		level = getArguments().getInt("level");

		// The application context is cast to CommonApp, which holds the shared models and the URL
		// fields read by isGetURL.
		commonApp = (CommonApp) getActivity().getApplicationContext();
		commonApp.getCommonAppData().setCurrentFunction(CommonApp.FUNC_EXERCISE);
		modelexercise = commonApp.getModelExercise();
		context = getActivity().getApplicationContext();
		modelbasic = commonApp.getModelBasic();

		//データ取得
		if (modelexercise != null){
			modelexercise.currentlevel = level;	//行のグレーアウト判定もこのレベルで行う
			// getCategoryList fills modelexercise.categorylist, which is read on the next line.
			// When the model is null, categorylist stays null and onCreateView leaves the list
			// without an adapter.
			modelexercise.getCategoryList(level);
			categorylist = modelexercise.categorylist;
		}

		//アラート表示
		if (level == CommonApp.MIDDLESAMPLE){
    		// Only the two sample levels show a one-button notice; every other level shows nothing
    		// here.
    		Utils.showAlertDialog(this, getString(R.string.message_sample_middle), getString(R.string.str_confirm), AlertDialogFragment.YES_ONLY_ALERT);
    	}
    	else if (level == CommonApp.HIGHSAMPLE){
    		Utils.showAlertDialog(this, getString(R.string.message_sample_high), getString(R.string.str_confirm), AlertDialogFragment.YES_ONLY_ALERT);
    	}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Only auth_url is tested here, while entry() checks all five URLs. Any open progress
		// dialog is closed first so that only one is ever shown.
		if (commonApp.auth_url == null){
			Utils.closeProgress(progressDialog);
			progressDialog = Utils.showProgress(getActivity(), "初期処理中...");
			getURLs();
		}
	}

	@Override
	public void onDestroy() {
		release();
		// Clearing running and clickevent on the shared model lets list taps work again after this
		// screen is gone.
		if (modelexercise != null){
			modelexercise.running = false;
			modelexercise.clickevent = false;
		}

		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.check_fragment, container, false);

		//タイトル
		((TextView)view.findViewById(R.id.exercise_titlebar).findViewById(R.id.title)).setText(titlestring);

		//左右ボタン
    	leftbtn = (ImageButton)view.findViewById(R.id.exercise_titlebar).findViewById(R.id.left_btn);
		leftbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				getFragmentManager().popBackStack();
			}
		});

		rightbtn = (ImageButton) view.findViewById(R.id.exercise_titlebar).findViewById(R.id.right_btn);
		rightbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExerciseConfigDialogFragment dialog = new ExerciseConfigDialogFragment();
				Bundle args = new Bundle();
				args.putInt("type", 0);
				dialog.setArguments(args);
				dialog.show(getFragmentManager(), "config");
			}
		});

		//データ→ビュー
		if (categorylist != null){
			adapter = new CategoryListAdapter(context, 0, categorylist);
			listview = (ListView)view.findViewById(android.R.id.list);

			listview.setAdapter(adapter);
		}
		
        return view;
	}

	@Override
	public void onAttach(Activity activity) {
		// The cast requires the host to be ExerciseTopActivity, because entry() calls
		// parent.moveToEntry().
		parent = (ExerciseTopActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (modelexercise == null) return;
		if (modelexercise.clickevent) return;	//重複イベント防止

		//問題データ作成のパラメータ
		String chapter = (String)v.getTag(R.string.category_chapter);
		String section = (String)v.getTag(R.string.category_section);

		//問題データ作成
		modelexercise.createQuestionList(chapter, section, level);

		//演習関連パラメータ
		modelexercise.currentchapter = Integer.parseInt(chapter);
		modelexercise.currentsection = Integer.parseInt(section);
		modelexercise.currentindex = 0;
		modelexercise.currentlevel = level;

		//最大数
		int questioncount = 0;
		// The question count becomes maxcount. A count of 0 keeps the question screen from opening
		// further down.
		SectionData sectiondata = modelexercise.getSectionData(chapter, section);
		questioncount = sectiondata.questioncount;
		modelexercise.maxcount = questioncount;

		//ログイン情報
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The flag is read from the default preferences and defaults to false when it was never
		// stored.
		boolean islogined = pref.getBoolean("islogin", false);

		//未ログインかつ未購入の場合、一定番号以降の問題は会員登録ダイアログを表示
		if (!islogined){
			if (modelbasic != null && modelbasic.checkPurchase() == false){
				// The number of the section's question "1", minus one, gives a zero-based index.
				// Example: a first question numbered 16 gives index 15, which the first branch
				// (threshold 15) gates and the second (threshold 30) lets through.
				int questionIndex = modelexercise.questionPositionToNumber(chapter, section, "1") - 1;
				if (getString(R.string.productdir).equals("hs23gr")){
					if (questionIndex >= 15){
						showDialogEntry();
						return;
					}
				}
				else{
					if (questionIndex >= 30){
						showDialogEntry();
						return;
					}
				}

			}
		}

		// Set only after the gate passes, so showing the registration dialog does not block later
		// taps. It is cleared in onDestroy, or at once when no screen opens.
		modelexercise.clickevent = true;	//重複イベント防止

		//問題画面へ
		if (modelexercise.maxcount != 0){
			// The first question (index 0) is loaded into the model before QuestionActivity
			// starts, so it opens on that question.
			modelexercise.getQuestionData(modelexercise.currentindex);

			Intent intent = new Intent(context, QuestionActivity.class);
			Bundle extras = new Bundle();
			extras.putString("title_parent", titlestring);
			intent.putExtras(extras);
			startActivity(intent);
		}
		else{
			// No screen opens for an empty section, so the flag is cleared to allow another tap.
			modelexercise.clickevent = false;
		}

	}

	//無料会員登録ダイアログ表示
	private void showDialogEntry(){
		String title = "こちら";
		String msg = "ここからは無料会員登録が必要となります。\n無料会員登録を行いますか？\nログインは" + "こちら";
		// The message changes only when this list's title equals that exact theme-list title.
		if (titlestring.equals("問題テーマ一覧")){
			msg = "無料会員登録が必要となります。\n\n無料会員登録を行いますか？\nログインは" + "こちら";
		}
		Utils.showRegDialog(getActivity(), msg, title, new CustomDialogClickListener() {
			@Override
			public void onPositiveClicked() {
				// Confirming goes to registration, tapping the text span goes to the top screen
				// with the login action, and declining does nothing.
				entry();
			}

			@Override
			public void onTextSpanClicked() {
				Utils.gotoTopWith(requireActivity(), CommonApp.ACTION_START_LOGIN);
			}

			@Override
			public void onNegativeClicked() {
				// No additional action needed.
			}
		});
	}

	//URL取得済みかチェック
	private boolean isGetURL(){
		// The result is true only when all five URL fields are non-null.
		boolean result = false;
		if (commonApp.auth_url != null
				&& commonApp.key_url != null
				&& commonApp.entry_url != null
				&& commonApp.info_url != null
				&& commonApp.reset_url != null){
			result = true;
		}
		return result;
	}

	//URL取得
	private void getURLs(){
		DownloadUrlsTask task = new DownloadUrlsTask();
		// The URL list is read from a fixed relative path under the serverurl resource.
		String path = Utils.appendingPathString(getString(R.string.serverurl), "common/json/urls.json");
		task.execute(path);
	}

	//URL取得Task
	private class DownloadUrlsTask extends JSONFileAccessAsyncTask {

		@Override
		protected void onPostExecute(JSONObject json) {
			super.onPostExecute(json);

			// A null result means the download or parse failed. The progress dialog is closed
			// before the alert so the alert is not covered.
			if (json == null) {
				closeProgress();

				Utils.showAlertDialog(CategoryListFragment.this, "サーバーとの通信に失敗しました。", "確認", AlertDialogFragment.YES_ONLY_ALERT);
				return;
			}

			if (analysisURLsJSON(json)) {
				closeProgress();
			}
			else {
				closeProgress();

				Utils.showAlertDialog(CategoryListFragment.this, "サーバーとの通信に失敗しました。", "確認", AlertDialogFragment.YES_ONLY_ALERT);
			}
		}

		private boolean analysisURLsJSON(JSONObject json){
			if (json == null) return false;
			try {
				// The fields are assigned one by one. If a later key such as "entry" is missing,
				// the exception returns false but key_url and auth_url stay set. A later onStart
				// then skips the fetch, while entry() fetches again because isGetURL is false.
				JSONObject urls = json.getJSONObject("urls");
				commonApp.key_url = urls.getString("key");
				commonApp.auth_url = urls.getString("auth");
				commonApp.entry_url = urls.getString("entry");
				commonApp.reset_url = urls.getString("reset");
				commonApp.info_url = urls.getString("info");
			}
			catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

	}

	/**
	 * ProgressDialogクローズ
	 */
	private void closeProgress(){
		// Besides closing the dialog, this clears the application-wide running flag.
		commonApp.running = false;

		Utils.closeProgress(progressDialog);
	}

	//登録画面へ
	private void entry(){
		// When any URL is missing, entry() starts a new fetch and returns without navigating, so
		// the user has to confirm again after it finishes.
		if (isGetURL() == false){
			getURLs();
			return;
		}

		parent.moveToEntry();
	}

	//解放
	private void release(){
		if (listview != null){
			listview.setAdapter(null);
			listview = null;
		}

		if (adapter != null) {
			adapter.clear();
			adapter = null;
		}

		// The buttons are dereferenced without a null check, so this requires that onCreateView
		// has run.
		leftbtn.setOnClickListener(null);
		rightbtn.setOnClickListener(null);
	}

	@Override
	public void onBackPressed() {
		// Back is routed through the left button, so it pops the back stack just as a tap on that
		// button does.
		leftbtn.performClick();
	}
}
