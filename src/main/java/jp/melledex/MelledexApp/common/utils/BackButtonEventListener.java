/*
 * Key listener that acts only on the back key's press-down: it consumes the event and calls
 * doOriginalAction, which does nothing here and is meant to be overridden. Other keys and key-up
 * events return false, so normal handling goes on. The constructors only store the activity,
 * fragment and app references for subclasses.
 */
package jp.melledex.MelledexApp.common.utils;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import jp.melledex.MelledexApp.common.CommonApp;

public class BackButtonEventListener implements View.OnKeyListener {

    protected Activity activity;
    protected Fragment fragment;
    protected CommonApp commonApp;

    public BackButtonEventListener() {
    }

    public BackButtonEventListener(Activity activity) {
        this.activity = activity;
    }

    public BackButtonEventListener(Fragment fragment) {
        this.fragment = fragment;
    }

    public BackButtonEventListener(Fragment fragment, CommonApp commonApp) {
        this.fragment = fragment;
        this.commonApp = commonApp;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Without this check the back action would run twice per press, once on down and once on
        // up.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doOriginalAction();
            return true;
        }

        return false;
    }

    protected void doOriginalAction() {
    }

}
