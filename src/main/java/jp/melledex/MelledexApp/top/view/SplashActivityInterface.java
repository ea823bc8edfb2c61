/*
 * Lets SplashHandler drive the splash screen through a narrow contract: read the run flag and the
 * Actflg outcome, set a result code, start the next activity with a transition, and finish.
 */
package jp.melledex.MelledexApp.top.view;

import android.app.Activity;
import android.content.Intent;

import jp.melledex.MelledexApp.common.CommonApp;

public interface SplashActivityInterface {
	public Actflg getActflg();
	public boolean getRunFlag();

	public Activity getActivity();

	public CommonApp getCommonApp();
	public void setActflg(Actflg actflg);
	public void setRunFlag(boolean b);
	public void setResultCode(int resultCode);
	public void startActivityIF(Intent intent);
	public void overridePendingTransitionIF(int enterAnim, int exitAnim);
	public void finishActivity();
}
