/*
 * Turns the splash screen's outcome into the next step. When the run flag is set, the Actflg value
 * selects a maintenance, update, connection or server-error dialog, or a fade transition to
 * AppTopActivity; otherwise a generic error dialog appears. Dialogs are posted through a Handler.
 * Pressing OK sets RESULT_OK and finishes, and the update dialog first opens the store page.
 */
package jp.melledex.MelledexApp.top.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.utils.Utils;

public class SplashHandler implements Runnable {

	private SplashActivityInterface activity;
	private final Handler handler;

	public SplashHandler(SplashActivityInterface activity) {
		this.activity = activity;
		// new Handler() binds to the looper of the thread that builds this object, so construction
		// needs a thread with a looper; dialogs posted later show on that thread even when run()
		// is called elsewhere.
		this.handler = new Handler();
	}

	@Override
	public void run() {
		//OKを押した際にリザルトをRESULT_OKにして終了する。
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.setResultCode(Activity.RESULT_OK);
				activity.finishActivity();
			}
		};

		if(activity.getRunFlag()){
			if(activity.getActflg().equals(Actflg.MAINTANANCE)){
				//メンテナンス中
				showMessage("確認", "只今メンテナンス中です。ご迷惑をおかけして申し訳ありません。復旧まで暫くお待ち下さい。",ocl);
			}
			else if(activity.getActflg().equals(Actflg.UPDATE)){
				//アップデートチェック
				showMessage("確認", "新しいバージョンがあります。アップデートしてください。", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.setResultCode(Activity.RESULT_OK);
						//ストアを開く
						showUpdatePage();

						activity.finishActivity();
					}
				});
			}
			else if(activity.getActflg().equals(Actflg.IOERROR)){
				//インターネットアクセスチェック
				showMessage("確認", "インターネットに接続されているかご確認ください。", ocl);
			}
			else if(activity.getActflg().equals(Actflg.JSONPARSEERROR)){
				//不具合発生
				showMessage("確認", "サーバに不具合が発生しております。復旧するまでしばらく待つか、または弊社までお問い合わせください。", ocl);
			}
			else{
				//正常、トップ画面へ
				activity.startActivityIF(new Intent(activity.getActivity(), AppTopActivity.class));
				activity.overridePendingTransitionIF(R.anim.fadein,R.anim.fadeout);

				activity.finishActivity();
			}
		}
		else{
			showMessage("確認", "予期せぬ不具合が発生しました。", ocl);
		}

	}

	private void showMessage(final String title, final String msg, final DialogInterface.OnClickListener ocl){

		handler.post(new Runnable() {
			public void run() {
				Utils.showOKDialog(activity.getActivity(), title, msg, ocl);
			}
		});
	}


    /**
     * アップデートを確認するためにGooglePlayのページを開く
     */
    private void showUpdatePage(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market URI names the package built from the productdir string.
        intent.setData(Uri.parse("market://details?id=jp.melledex.MelledexApp."
                + activity.getActivity().getString(R.string.productdir)));
        activity.startActivityIF(intent);
        activity.finishActivity();
    }
}
