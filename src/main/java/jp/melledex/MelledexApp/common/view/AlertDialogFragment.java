/*
 * Shows a non-cancelable confirmation dialog whose title, message and buttons come from the
 * fragment arguments "title", "message" and "type". On attach, the fragment adopts its target
 * fragment as the button listener if that fragment implements DialogButtonClickListener.
 * onCreateDialog then wires buttons that report to that listener and dismiss the dialog. Callers
 * create it with newInstance and must set arguments before showing it, because onCreateDialog
 * reads getArguments() directly; they also set a target fragment when the chosen type reports
 * clicks.
 */
package jp.melledex.MelledexApp.common.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import jp.melledex.MelledexApp.common.R;

/**
 * 確認ダイアログを表示するフラグメントダイアログ
 */
public class AlertDialogFragment extends DialogFragment {
	/**
	 * Stays null unless the target fragment implements the interface; the yes/no and action types
	 * call it on click.
	 */
	private DialogButtonClickListener mListener = null;
	
	public static AlertDialogFragment newInstance() {
		AlertDialogFragment instance = new AlertDialogFragment();
		return instance;
	}	

    // インターフェース　////////////////////////////////////////////    
    /**
     * ダイアログイベントリスナ
     */
    public interface DialogButtonClickListener {
        /**
         * Called by the positive button of YES_NO_ALERT and by the OK button of
         * YES_ONLY_AND_ACTION_ALERT.
         */
        public void onPositiveClick();
        /**
         * Only the negative button of YES_NO_ALERT calls this.
         */
        public void onNegativeClick();
    }    
    
	// ライフサイクル/////////////////////////////////////////////////////
    /**
     * ダイアログアクティビティアタッチ時実行
     */
    @Override
    public void onAttach(Activity activity) {
    	 super.onAttach(activity);
    	 // 親フラグメントがリスナを実装していればリスナに設定
    	 if ( (getTargetFragment() != null) && (getTargetFragment() instanceof DialogButtonClickListener) ) {
    		 mListener = (DialogButtonClickListener)getTargetFragment();
    	 }
    }
    /**
     * ダイアログ作成時実行
     */
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The title falls back to the confirm string resource when no "title" argument is set; the
		// message falls back to an empty string.
		String title = getArguments().getString("title", getString(R.string.str_confirm));
		String message = getArguments().getString("message", "");
		// A missing "type" reads as 0, so the dialog defaults to YES_NO_ALERT.
		final int type = getArguments().getInt("type");

		// ダイアログ作成
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		// A type other than the three constants adds no buttons.
		if (type == YES_NO_ALERT) {
			// OKボタンリスナー
			builder.setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
		            mListener.onPositiveClick();
					dismiss();
				}
			});
			// キャンセルボタンリスナー
			builder.setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
		            mListener.onNegativeClick();
					dismiss();
				}
			});
		} else if (type == YES_ONLY_ALERT) {
			// Plain notice: OK only closes the dialog and never touches the listener.
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dismiss();
				}
			});
		} else if (type == YES_ONLY_AND_ACTION_ALERT) {
			// OKボタンリスナー
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
		            mListener.onPositiveClick();
		            dismiss();
				}
			});
		}
		// The builder flag and this DialogFragment flag are both set; the fragment flag is what
		// blocks dismissal of the shown dialog by the back key or an outside touch.
		setCancelable(false);
		return builder.create();
	}
    
    
    // メンバ定数 //////////////////////////////////////////////////////
    public static final int YES_NO_ALERT = 0;
    public static final int YES_ONLY_ALERT = 1;
    public static final int YES_ONLY_AND_ACTION_ALERT = 2;


}
