/*
 * A full-screen settings dialog for exercises, with two switches whose states are saved at once to
 * the default shared preferences under "sound" and "chaptermove". The "type" argument picks the
 * mode. Type 1 hides the data area, and on dismiss it notifies the target fragment through
 * OnSyncConfigListener. Any other type wires four buttons. Each button records a tag and opens a
 * yes/no alert, and onPositiveClick switches on that tag to call the matching ModelExercise reset.
 * Progress events from the model reach mHandler, which opens and closes a progress dialog.
 */
package jp.melledex.MelledexApp.exercise.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.IOException;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.model.ModelExercise;
import jp.melledex.MelledexApp.common.utils.BackButtonEventListener;
import jp.melledex.MelledexApp.common.utils.UnZipTask;
import jp.melledex.MelledexApp.common.utils.Utils;
import jp.melledex.MelledexApp.common.view.AlertDialogFragment;

public class ExerciseConfigDialogFragment extends DialogFragment implements
		AlertDialogFragment.DialogButtonClickListener {

	private Button rightbtn = null;
	private Switch ts = null;
	private Switch tm = null;
	private Button checkinibtn = null;
	private Button resultinibtn = null;
	private Button historyinibtn = null;
	private Button resetbtn = null;
	/**
	 * Set in onAttach from the target fragment, so it is null when no target was given.
	 */
	private OnSyncConfigListener mListener;
	
	private Context _c;
	private ProgressDialog _progressDialog;
    private ModelExercise modelexercise;
    private CommonApp commonApp;
    
	@Override
	public void onDestroy() {
		// These three are assigned before the type 1 early return in onCreateView, so they are
		// cleared without a null check; the four data buttons stay null in type 1 and are guarded.
		rightbtn.setOnClickListener(null);
		ts.setOnCheckedChangeListener(null);
		tm.setOnCheckedChangeListener(null);
 		if(checkinibtn != null){
			checkinibtn.setOnClickListener(null);
		}
 		if(resultinibtn != null){
 			resultinibtn.setOnClickListener(null);
		}
		if(historyinibtn != null){
			historyinibtn.setOnClickListener(null);
		}
		if(resetbtn != null){
			resetbtn.setOnClickListener(null);
		}
		super.onDestroy();
	}
	
	/**
	 * Progress messages from the model: what 1 closes any open progress dialog and opens a new one
	 * with msg.obj as its text, what 2 closes it. Registered in onCreateView and removed in
	 * onDismiss, however the dialog closes.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ModelExercise.EVENT_LOADING_BAR_SHOW:
				// The old dialog is closed first because assigning _progressDialog would otherwise
				// drop the only reference to it.
				Utils.closeProgress(_progressDialog);
				_progressDialog = Utils.showProgress(getActivity(),
						(String) msg.obj);
				break;
			case ModelExercise.EVENT_LOADING_BAR_HIDE:
				Utils.closeProgress(_progressDialog, true);
				break;

			default:
				break;
			}
		}
	};

	/** However the dialog closes (its close button, Back, the screen being recreated), it ends alike. */
	@Override
	public void onDismiss(DialogInterface dialog) {
		/** 親画面でもONにする **/
		if (getArguments().getInt("type") == 1) {
			// Only type 1 calls back, and it needs a target fragment to have been set when the
			// dialog was attached.
			mListener.onSyncConfig();
		}
		modelexercise.removeHandler(mHandler);
		super.onDismiss(dialog);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The listener comes from the target fragment, not from the hosting activity.
		mListener = (OnSyncConfigListener) getTargetFragment();
		if (mListener != null) {
			if (!(mListener instanceof OnSyncConfigListener)) {
				throw new ClassCastException(
						getString(R.string.str_error));
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The application context is used for every preference read and write in the switch
		// listeners below.
		_c = getActivity().getApplicationContext();
		
		/* 用意しておくもの */
        commonApp = (CommonApp)this.getActivity().getApplicationContext();
        modelexercise = commonApp.getModelExercise();
        modelexercise.addHandler(mHandler);
        
		/* どのモードで開いたか */
		final int type = getArguments().getInt("type");

		final View menu = inflater.inflate(R.layout.exerciseconfig_fragment,
				container, false);

		Button b1 = (Button) menu.findViewById(R.id.exercise_titlebar_reset).findViewById(R.id.left_btn);
		// Only the right title-bar button is used; it closes the dialog.
		b1.setVisibility(View.GONE);

		/* 設定画面を閉じる */
		rightbtn = (Button) menu.findViewById(R.id.exercise_titlebar_reset).findViewById(R.id.right_btn);
		rightbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});

		TextView title = (TextView) menu.findViewById(R.id.exercise_titlebar_reset).findViewById(R.id.title);
		title.setText(R.string.str_setting);

		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_c);

		/* 音の設定 */
		ts = (Switch)menu.findViewById(R.id.sw_sound);
		// An absent key reads as true, the same value the full reset writes back.
		ts.setChecked(pref.getBoolean("sound", true));
		ts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(_c).edit();
				editor.putBoolean("sound", isChecked);
				// commit() writes synchronously; its boolean result is ignored.
				editor.commit();
				
			}

		});
		
		/* 前の章を表示させるか */
		tm= (Switch) menu.findViewById(R.id.sw_move);
		tm.setChecked(pref.getBoolean("chaptermove", true));
		tm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(_c).edit();
				editor.putBoolean("chaptermove", isChecked);
				editor.commit();				
			}

		});
		
		// 親画面から開いた場合は初期化ボタンを表示しない
		if(type == 1){
			// Returning here skips the reset buttons and the Back key listener.
			LinearLayout linearLayout = (LinearLayout)menu.findViewById(R.id.area_data);
			linearLayout.setVisibility(View.GONE);
			return menu;
		}
		
		// チェック初期化ボタン
		checkinibtn = (Button) menu.findViewById(R.id.btn_checkini);
		checkinibtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The tag is stored before the alert is shown, so the button clicked last decides
				// what onPositiveClick does.
				tag = TAG_CHECK;
				showMessageDialog(getString(R.string.str_confirm), "チェックを初期化しますか？");
			}
		});
		// 履歴初期化ボタン
		historyinibtn = (Button) menu.findViewById(R.id.btn_historyini);
		historyinibtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				tag = TAG_HISTORY;
				showMessageDialog(getString(R.string.str_confirm), "履歴を初期化しますか？");
			}
		});
		// 結果初期化ボタン
		resultinibtn = (Button) menu.findViewById(R.id.btn_resultini);
		resultinibtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				tag = TAG_RESULT;
				showMessageDialog(getString(R.string.str_confirm), "結果を初期化しますか？");
			}
		});
		// リセットボタン
		resetbtn = (Button) menu.findViewById(R.id.btn_reset);
		resetbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tag  = TAG_RESET;
				showMessageDialog(getString(R.string.str_confirm), "すべてのデータを初期化しますか？");
			}
		});
		//onKeyListenerセット
		menu.setOnKeyListener(new BackButtonEventListener());
		// Without focus in touch mode the root view would not receive the key events
		// BackButtonEventListener handles.
		menu.setFocusableInTouchMode(true);
		return menu;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = new Dialog(getActivity());
		// Window features must be requested before setContentView, so this order is required.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.exerciseconfig_fragment);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Touches outside the window do not close it; it closes through the right button or Back.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

    // TAG
    static final int TAG_CHECK = 1;
    static final int TAG_RESULT = 2;
    static final int TAG_HISTORY = 3;
    static final int TAG_RESET = 4;
    /**
     * Starts at 0, which falls to the default branch of onPositiveClick and does nothing.
     */
    private int tag;
	// ダイアログを表示する
	public void showMessageDialog(String title, String message) {
		// The answer comes back through this fragment's onPositiveClick or onNegativeClick as a
		// DialogButtonClickListener.
		Utils.showAlertDialog(this, message, title, AlertDialogFragment.YES_NO_ALERT);
	}
	
	// ダイアログが押された時に呼び出されるメソッド
	@Override
	public void onPositiveClick() {
		// push OK in Dialog

		switch (tag) {
		case TAG_CHECK:
			modelexercise.initializeQuestionCheck();
			break;
		case TAG_RESULT:
			// Clearing results also clears error counts and dates, so it includes everything
			// TAG_HISTORY clears.
			modelexercise.initializeQuestionResult();
			modelexercise.initializeQuestionErrorCount();
			modelexercise.initializeQuestionDate();
			break;
		case TAG_HISTORY:
			// History is reset by clearing only the question dates.
			modelexercise.initializeQuestionDate();
			break;
		case TAG_RESET:
			// Both model stores are emptied before the preferences are rewritten and the bundled
			// data is reinstalled.
			modelexercise.removeQuestionInfoAll();
			modelexercise.removeTestResultAll();

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).edit();
			editor.putBoolean("sound", true);
			// These values match the defaults that onCreateView uses for the two switches.
			editor.putBoolean("chaptermove", true);
			editor.putBoolean("anime", true);
			// The last-question position is written as a fixed string.
			editor.putString("lastquestion", "0-1-1-0");
			editor.commit();

			// The copy runs to completion on this thread before the UnZipTask on "exercise.zip" is
			// executed.
			copyExerciseZip();
			UnZipTask task = new UnZipTask(this, commonApp, "exercise.zip", R.string.message_extract_progress, true);
			task.execute();
			break;
		default:
			break;
		}
		
	}
	
	// ダイアログが押された時に呼び出されるメソッド
	@Override
	public void onNegativeClick() {
		// push NG in Dialog
	}
    
    /**
     * 演習ZIPファイルをコピー
     */
    private void copyExerciseZip() {
        try {
            Utils.copyExerciseZip(this.getActivity());
        } catch (IOException e) {
            // The IOException becomes an unchecked exception, so a failed copy stops the reset
            // before the unzip task is created.
            throw new RuntimeException("Failed copying database.");
        }
    }
    
	/**
	 * The target fragment implements this, and its onSyncConfig is called from onDismiss only when
	 * type is 1.
	 */
	public interface OnSyncConfigListener {
		public void onSyncConfig();
	}

}
