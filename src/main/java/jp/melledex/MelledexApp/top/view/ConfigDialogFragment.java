/*
 * Shows a full-screen settings dialog over AppTopActivity, with a title bar whose right button
 * closes it, an account button, a contact button and a version label. onAttach stores the host
 * activity, which the account buttons use, and takes the target fragment as the listener for
 * download or initialize requests. onCreateView then wires the buttons from the layout, and
 * onDestroy clears their listeners, so the view must have been created before the fragment is
 * destroyed. The login flag is read from default shared preferences once, when the view is built,
 * and it sets both the account button's label and the screen that button opens. onPositiveClick is
 * the alert callback: it forwards to the listener according to tag and then closes the dialog.
 */
package jp.melledex.MelledexApp.top.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.utils.BackButtonEventListener;
import jp.melledex.MelledexApp.common.utils.Utils;
import jp.melledex.MelledexApp.common.view.AlertDialogFragment;

public class ConfigDialogFragment extends DialogFragment implements AlertDialogFragment.DialogButtonClickListener {

	private Context context = null;
	private CommonApp commonApp;
	private AppTopActivity parent;
	private Button rightbtn = null;
	private Button contactbtn = null;
	private Button accountbtn = null;
	private View rootView = null;
	/**
	 * Decides what onPositiveClick forwards: 0 calls onDownload and any other value calls
	 * onInitialize.
	 */
	private int tag;
	/**
	 * Implemented by the target fragment and called from onPositiveClick once an alert is
	 * confirmed.
	 */
	public interface OnFunctionConfigListener {
		public void onDownload();
		public void onInitialize();
	}




	OnFunctionConfigListener mListener;
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This cast throws ClassCastException unless the host is AppTopActivity; the account
        // button handlers need parent.
        parent = (AppTopActivity)activity;
        // getTargetFragment returns null when no target was set, and mListener then stays null.
        mListener = (OnFunctionConfigListener)getTargetFragment();
        if (mListener != null) {
            if (!(mListener instanceof OnFunctionConfigListener)) {
                throw new ClassCastException(getString(R.string.str_error));
            }
        }
    }

    /*
     * 画面破棄時に実行される
     */
	@Override
	public void onDestroy() {
		// Each of these fields is assigned in onCreateView.
		rootView.setOnKeyListener(null);
		rightbtn.setOnClickListener(null);
		contactbtn.setOnClickListener(null);
		accountbtn.setOnClickListener(null);
		super.onDestroy();
	}

	/*
	 * 画面作成時の処理
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context  = getActivity().getApplicationContext();
		commonApp = (CommonApp)getActivity().getApplicationContext();
		rootView = inflater.inflate(R.layout.config_fragment, container, false);
		/*
		* 各種設定ダイアログのタイトルバー設定処理
		*/
		((Button)rootView.findViewById(R.id.config_titlebar).findViewById(R.id.left_btn)).setVisibility(View.GONE);
		rightbtn = ((Button)rootView.findViewById(R.id.config_titlebar).findViewById(R.id.right_btn));
		rightbtn.setText(R.string.str_close);
		rightbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
		});
		((TextView)rootView.findViewById(R.id.config_titlebar).findViewById(R.id.title)).setText(getString(R.string.str_setting));
		// The flag defaults to false when it was never stored; its value is captured here and not
		// read again while this view exists.
		Boolean isLogin = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("islogin", false);
		accountbtn = (Button)rootView.findViewById(R.id.btn_account);
		accountbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Uses the captured flag, so a login that finishes while the dialog is open
				// changes neither this choice nor the label until the view is rebuilt.
				if (isLogin) {
					showAccountDialog();
				} else {
					showAccountLogin();
				}
			}
		});
		String acountbtnText= isLogin ? "会員情報":"ログイン";
		accountbtn.setText(acountbtnText);

		contactbtn = (Button)rootView.findViewById(R.id.btn_contact);
		contactbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// When the network check fails, the handler returns without opening the inquiry
				// page.
				if (!Utils.getNetworkStatus(context,true,R.string.message_noconnection)) {
					return;
				}
				// Opens the inquiry URL from resources in whichever app handles ACTION_VIEW for
				// it.
				Uri uri = Uri.parse(getString(R.string.url_inquiry));

				Intent i = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(i);
			}
		});
		TextView versiontxt = (TextView)rootView.findViewById(R.id.txt_version);
		String versiontxtStr = "バージョン　"+commonApp.getCommonAppData().getVersionName();
		versiontxt.setText(versiontxtStr);

		/*
		 * キーリスナーを登録.
		 */
		rootView.setOnKeyListener(new BackButtonEventListener());
		// The root view must be focusable in touch mode to receive key events; without it the
		// BackButtonEventListener registered above would not be called.
		rootView.setFocusableInTouchMode(true);


		return rootView;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Android requires window features to be requested before setContentView, so
		// requestFeature comes before the content is set.
		Dialog dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				);
		dialog.setContentView(R.layout.config_fragment);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Touching outside does not dismiss the dialog; the right title-bar button closes it.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}



	/**
	 * アカウント情報ダイアログを表示する.
	 */
	 public void showAccountDialog() {
		 parent.showAccountDialog();
	 }
	 /**
	  * ログイン画面を表示する.
	  */
	 public void showAccountLogin() {
		 parent.showActivityLogin();
	 }



	@Override
	public void onPositiveClick() {
		// With tag 0, onDownload runs; any other value runs onInitialize. The dialog is dismissed
		// in both cases.
		if (tag == 0 ) {
			mListener.onDownload();
		} else {
			mListener.onInitialize();
		}

		dismiss();
	    return;

	}
	/**
	 * A cancel needs no action here.
	 */
	@Override
	public void onNegativeClick() {
	}

}
