/*
 * Base activity that, on each resume, closes progress dialogs through Utils and then shows any
 * pending push notification stored in the default shared preferences. The message and title are
 * read from "msgPushNotification" and "titlePushNotification" and shown in a custom non-cancelable
 * dialog. Both keys are then cleared, so the same message is not shown again on the next resume.
 * hasPush reports whether that dialog is currently up.
 */
package jp.melledex.MelledexApp.common.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.utils.Utils;

public class BaseActivity extends FragmentActivity {
    /**
     * Progress dialog for all activity
     */
    public ProgressDialog progressDialog;

    private Dialog dialogShowPush = null;

    /**
     * True from the moment a push dialog is built until OK is tapped, the activity is destroyed,
     * or the next check finds no message.
     */
    public boolean hasPush = false;

    public BaseActivity() {
        super();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.closeAllProgressDialog();
        showDialogContentPush(this);
    }

    public void showDialogContentPush(Activity activity) {
        hasPush = false;
        // Splash screens skip the check by class name, so a stored message waits for the next
        // activity that resumes.
        if (getClass().getSimpleName().contains("SplashActivity")) {
            return;
        }
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        final String message = prefs.getString("msgPushNotification", "");
        String title = prefs.getString("titlePushNotification", "");
        // An empty or missing message means nothing is pending; an empty title is still shown as
        // is.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // Dismisses a dialog left open by an earlier resume, so only one push dialog shows at a
        // time.
        if (dialogShowPush != null && dialogShowPush.isShowing()) {
            dialogShowPush.dismiss();
        }
        hasPush = true;
        // custom dialog
        dialogShowPush = new Dialog(activity);
        dialogShowPush.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogShowPush.setCancelable(false);
        dialogShowPush.setContentView(R.layout.layout_push_notification);
        TextView text = (TextView) dialogShowPush
                .findViewById(R.id.tvMessageDialog);
        text.setText(message);

        TextView textTitle = (TextView) dialogShowPush
                .findViewById(R.id.tvTitleDialog);
        textTitle.setText(title);

        // if button is clicked, close the custom dialog
        ViewGroup buttonOK = (ViewGroup) dialogShowPush
                .findViewById(R.id.layoutButtonOK);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialogShowPush.dismiss();
                hasPush = false;
            }

        });
        // Clearing both keys before showing marks the message as consumed; a later resume then
        // finds it empty and returns early.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("msgPushNotification", "").commit();
        edit.putString("titlePushNotification", "").commit();
        edit.apply();
        dialogShowPush.show();
    }

    /**
     * Dismissing here keeps the dialog from outliving the activity's window.
     */
    protected void onDestroy() {
        super.onDestroy();
        hasPush = false;
        if (dialogShowPush != null) {
            dialogShowPush.dismiss();
        }
    }
}
