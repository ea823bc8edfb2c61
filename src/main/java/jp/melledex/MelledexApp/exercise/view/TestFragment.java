/*
 * Offers the test menu: start a 10, 15 or 30 question test, or view past test results. onCreate
 * marks FUNC_TEST as the current function and clears the shared clickevent guard. Each start
 * button sets the guard and calls startTest, which has ModelExercise build the test, loads the
 * first question and opens QuestionActivity. The results button asks the model for past results,
 * then either shows a message dialog when there are none or switches to ResultListFragment in the
 * exercise container.
 */
package jp.melledex.MelledexApp.exercise.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.dto.QuestionListData;
import jp.melledex.MelledexApp.common.model.ModelExercise;
import jp.melledex.MelledexApp.common.utils.Utils;
import jp.melledex.MelledexApp.common.view.AlertDialogFragment;
import jp.melledex.MelledexApp.common.view.BaseFragment;

public class TestFragment extends BaseFragment {

	private CommonApp commonApp;
	private ModelExercise modelexercise;
	private ImageButton backbtn = null;
	private ImageButton tenbtn = null;
	private ImageButton fifteenbtn = null;
	private ImageButton thirtybtn = null;
	private ImageButton resultbtn = null;
	private Context context;
	private View v = null;

	/**
	 * Removes the listeners and button images set in onCreateView; every view field is
	 * dereferenced, so onCreateView must have run first.
	 */
	private void release() {
		v.setOnClickListener(null);
		backbtn.setOnClickListener(null);
		tenbtn.setOnClickListener(null);
		tenbtn.setImageDrawable(null);
		fifteenbtn.setOnClickListener(null);
		fifteenbtn.setImageDrawable(null);
		thirtybtn.setOnClickListener(null);
		thirtybtn.setImageDrawable(null);
		resultbtn.setOnClickListener(null);
		resultbtn.setImageDrawable(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		commonApp = (CommonApp) (getActivity().getApplicationContext());
		commonApp.getCommonAppData().setCurrentFunction(CommonApp.FUNC_TEST);
		modelexercise = commonApp.getModelExercise();
		modelexercise.clickevent = false;
		context = getActivity().getApplicationContext();
	}

	@Override
	public void onDestroy() {
		release();
		modelexercise.running = false;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.test_fragment, container, false);
		// The root view consumes touches; see touchListener.
		v.setOnTouchListener(touchListener);
		TextView title = (TextView) v.findViewById(R.id.exercise_titlebar)
				.findViewById(R.id.title);
		title.setText(R.string.str_test);
		backbtn = (ImageButton) v.findViewById(R.id.exercise_titlebar)
				.findViewById(R.id.left_btn);
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		ImageButton knobbtn = (ImageButton) v.findViewById(R.id.exercise_titlebar).findViewById(R.id.right_btn);
		// The settings button of the shared title bar is hidden on this screen.
		knobbtn.setVisibility(View.GONE);

		tenbtn = (ImageButton) v.findViewById(R.id.btn_10);
		tenbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only the first tap across all three start buttons starts a test; the flag then
				// stays set, so further taps are ignored until it is cleared.
				if (modelexercise.clickevent == false) {
					modelexercise.clickevent = true;
					startTest(10);
				}
			}
		});
		fifteenbtn = (ImageButton) v.findViewById(R.id.btn_15);
		fifteenbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (modelexercise.clickevent == false) {
					modelexercise.clickevent = true;
					startTest(15);
				}
			}
		});
		thirtybtn = (ImageButton) v.findViewById(R.id.btn_30);
		thirtybtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (modelexercise.clickevent == false) {
					modelexercise.clickevent = true;
					startTest(30);
				}
			}
		});
		resultbtn = (ImageButton) v.findViewById(R.id.btn_result);
		resultbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Fills modelexercise.exerciselist with past test results, which both the empty
				// check below and ResultListFragment read.
				modelexercise.getTestResultList();
				if (modelexercise.exerciselist.size() == 0) {
					// No dialog is shown while commonApp.isShowMessage is true.
					if ((commonApp.isShowMessage == false)) {
						showMessageDialog(getString(R.string.str_confirm),"条件に一致する問題がありません",
								AlertDialogFragment.YES_ONLY_ALERT);
					}
				} else {
					// Opens the result list titled テスト結果 in the exercise container under the tag
					// "result".
					ResultListFragment dlf = new ResultListFragment();
					Bundle bundle = new Bundle();
					bundle.putInt("type",5);
					bundle.putString("title","テスト結果");
					bundle.putInt("type",0);
					dlf.setArguments(bundle);
					Utils.switchFragment(getActivity(), dlf, R.id.layout_exercise, "result");
				}
			}
		});
		return v;
	}

	protected void showMessageDialog(String title, String message, int type) {
		final AlertDialogFragment alertDlgFragment = AlertDialogFragment.newInstance();
		Bundle data = new Bundle();
		data.putString("title", title);
		data.putString("message", message);
		data.putInt("type", type);
		alertDlgFragment.setArguments(data);
		// Only YES_NO dialogs get this fragment as target; YES_ONLY dialogs report nothing back.
		if( type== AlertDialogFragment.YES_NO_ALERT ) {
			alertDlgFragment.setTargetFragment(this, 0); // ダイアログの閉じた修了を知るためにリスナーを設定する
		}
		alertDlgFragment.show(getFragmentManager(), "AlertDialog");

	}

	/**
	 * Builds a test of count questions through the model, loads question 0 and starts
	 * QuestionActivity at index 0, with maxcount set to the list size, e.g. 15 after the 15 button
	 * if the model returns that many. Precondition: exerciselist is not empty after
	 * getQuestionList, because element 0 is read without a size check.
	 */
	private void startTest(int count) {
		modelexercise.createTestData(count);
		modelexercise.getQuestionList();
		// 問題を出題する
		QuestionListData dt = modelexercise.exerciselist.get(0);
		modelexercise.getQuestionData(dt.chapternumber, dt.sectionnumber,
				dt.questionnumber);
		modelexercise.currentindex = 0;
		modelexercise.maxcount = modelexercise.exerciselist.size();
		// Set again right before the launch, since ResultListFragment sets FUNC_RESULT when a
		// result row is opened.
		commonApp.getCommonAppData().setCurrentFunction(CommonApp.FUNC_TEST);
		Intent intent = new Intent(context, QuestionActivity.class);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		backbtn.performClick();
	}

	/**
	 * Returning true consumes every touch on the root view, so touches on empty space are not
	 * passed to views behind this fragment.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			return true;
		}
	};
}
