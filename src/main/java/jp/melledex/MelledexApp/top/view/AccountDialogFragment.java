/*
 * Shows the member-information dialog. It displays the saved mail address, has a switch that
 * writes the auto-login preference at once, and has a button that opens the member-info change
 * page in a web view. The logout button only asks for confirmation. The actual logout runs in the
 * positive callback, which clears the login flag, closes this dialog and any fragment tagged
 * config, and refreshes the top fragment's lead image. Settings come from the default
 * SharedPreferences under mailaddress, autologin, islogin and url_info.
 */
package jp.melledex.MelledexApp.top.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.utils.BackButtonEventListener;
import jp.melledex.MelledexApp.common.utils.Utils;
import jp.melledex.MelledexApp.common.view.AlertDialogFragment;
import jp.melledex.MelledexApp.common.view.WebViewActivity;
import jp.melledex.MelledexApp.common.view.WebViewFragment;

public class AccountDialogFragment extends DialogFragment
implements AlertDialogFragment.DialogButtonClickListener{
	
	private Context context;
	private CommonApp commonApp;
	private View rootView	= null;
	private Button rightbtn = null;
	private Button logoutbtn  = null;
	private Button changebtn = null;
	private Switch autologinsw = null;
	private AppTopActivity parent;
	private String	email = null;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be an AppTopActivity; any other activity makes this cast throw
		// ClassCastException.
		parent = (AppTopActivity)activity;
	}
	
	public void onDestroy()
	{
		// This requires onCreateView to have run, since every field cleared here is assigned
		// there.
		rootView.setOnKeyListener(null);
		rightbtn.setOnClickListener(null);
		logoutbtn.setOnClickListener(null);
		changebtn.setOnClickListener(null);
		autologinsw.setOnCheckedChangeListener(null);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		context = getActivity().getApplicationContext();
		// Both fields hold the same application object; the CommonApp cast gives access to the
		// shared running flag and info_url.
		commonApp = (CommonApp)getActivity().getApplicationContext();
		
		SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing address defaults to an empty string, which both the label and the change
		// page's email parameter then receive.
		email = config.getString("mailaddress", "");
	    
		rootView = inflater.inflate(R.layout.account_fragment, container, false);
		
		Button leftbtn = (Button) rootView.findViewById(R.id.config_titlebar).findViewById(R.id.left_btn);
		// This title bar uses only the close button on the right.
		leftbtn.setVisibility(android.view.View.GONE);
		
		rightbtn = (Button) rootView.findViewById(R.id.config_titlebar).findViewById(R.id.right_btn);
		rightbtn.setText(R.string.str_close);

		rightbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
        });
        //先頭のタイトル
        TextView title = (TextView) rootView.findViewById(R.id.config_titlebar).findViewById(R.id.title);
        title.setText("会員情報");
        
        //メールアドレス
        TextView maillabel = (TextView) rootView.findViewById(R.id.txt_mailaddress);
        maillabel.setText(email);
        
        //会員情報変更ボタン
        changebtn = (Button) rootView.findViewById(R.id.btn_changeinfo);
        changebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The change page opens only when getNetworkStatus returns true; the no-connection
				// message id is passed in for the offline case.
				if(Utils.getNetworkStatus(context, true, R.string.message_noconnection)){
					changeAccountInfo();
				}
			}
        });
        
        //ログアウトボタン
		logoutbtn = (Button) rootView.findViewById(R.id.btn_logout);
		logoutbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is logged out here; logout happens in onPositiveClick once the user
				// confirms.
				showMessageDialog(getString(R.string.str_confirm), "ログアウトしますか？");
			}
        });

		autologinsw = (Switch)rootView.findViewById(R.id.sw_autologin);
		boolean config_auto = config.getBoolean("autologin", false);
		autologinsw.setChecked(config_auto);
		autologinsw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor edit = config.edit();
				edit.putBoolean("autologin", isChecked);
				// commit writes synchronously, so the new value is stored before the listener
				// returns.
				edit.commit();
			}
		});
		
		rootView.setOnKeyListener(new BackButtonEventListener());
		// Being focusable in touch mode lets the root view receive key events, so the back-button
		// listener can fire.
		rootView.setFocusableInTouchMode(true);
		
        return rootView;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		// The no-title feature must be requested before setContentView, or Android throws an
		// exception.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		dialog.setContentView(R.layout.account_fragment);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Together these give a full-screen dialog with a transparent window that a tap outside
		// does not close.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	public void showMessageDialog(String ttl, String message) {
		// This fragment is passed as the dialog's target, so the buttons call back into
		// onPositiveClick and onNegativeClick.
		Utils.showAlertDialog(this, message, ttl, AlertDialogFragment.YES_ONLY_AND_ACTION_ALERT);
	}
	
	@Override
	public void onPositiveClick() {
		// Login state is cleared first, in both the shared running flag and the persisted islogin
		// preference, and the UI is closed afterwards.
		commonApp.running = false;
		SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = config.edit();
		edit.putBoolean("islogin", false);
		edit.commit();
		
		dismiss();
		// A config dialog may be open beneath this one; if it is, it is closed as well.
		Fragment configfr = requireFragmentManager().findFragmentByTag("config");
		if(configfr != null){
			DialogFragment d = (DialogFragment)configfr;
			d.dismiss();
		}
		// This requires a fragment with this id to be present in the layout and to be an
		// AppTopFragment.
		AppTopFragment top = (AppTopFragment)requireFragmentManager().findFragmentById(R.id.fragment_apptop);
		top.setImgLead();
	}

	/**
	 * Declining the logout prompt leaves every setting and screen unchanged.
	 */
	@Override
	public void onNegativeClick() {
	}
	
	/**
	 * ユーザ情報変更ページを開く
	 */
	public void changeAccountInfo(){
		Intent intent = new Intent(context, WebViewActivity.class);
		try{
			// The info URL is read from the url_info preference the first time and then cached on
			// the shared app object; it becomes an empty string if unset.
			if(commonApp.info_url == null){
				SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(context);
				commonApp.info_url = config.getString("url_info","");
			}
			// Only the email is encoded; for example, a value containing x+y is sent as x%2By.
			String addaddress = commonApp.info_url+"?email="+URLEncoder.encode(email, "UTF-8");
			intent.putExtra("url", addaddress);	//会員情報変更ページ
			intent.putExtra("title", "会員情報変更");
			intent.putExtra("type", WebViewFragment.DISPLAY_LEFT_RIGHT_BUTTON_AND_ACTIVITY_CLOSE);
			startActivity(intent);
		}catch(UnsupportedEncodingException e){
			// Java always supports UTF-8, so this branch only logs.
			e.printStackTrace();
		}
	}
}
