/*
 * Hosts the lecture screen. On first creation it adds a LectureFragment under the tag "lecture";
 * after recreation the fragment manager restores that fragment, so no second one is added. The
 * back key goes to the fragment's stopVideo, which blanks the web view and finishes this activity.
 */
package jp.melledex.MelledexApp.top.view;

import android.os.Bundle;
import android.view.KeyEvent;

import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.utils.Utils;
import jp.melledex.MelledexApp.common.view.BaseActivity;

public class LectureActivity extends BaseActivity {
	private boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lecture_activity);
        if (savedInstanceState == null) {
        	Utils.addFragment(this, new LectureFragment(), R.id.fragment_lecture, "lecture");


        	// Saved into the state bundle under "loaded".
        	loaded = true;
        }



    }

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("loaded", loaded);
	}




	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				// Finds the fragment by the tag used in onCreate; returning true consumes the key,
				// so the default back handling does not run.
				LectureFragment  lectureFragment = (LectureFragment)getSupportFragmentManager().findFragmentByTag("lecture");
		     	lectureFragment.stopVideo();
				return true;
			default:
				break;
		}
		return false;
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
	}


}
