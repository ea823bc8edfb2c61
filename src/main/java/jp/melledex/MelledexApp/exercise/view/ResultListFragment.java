/*
 * Shows a list of exercise questions held in the shared ModelExercise and opens QuestionActivity
 * on the tapped one. onCreate reads the "title" and "type" arguments and takes the model's
 * exerciselist. Depending on the app's current function, it either keeps the hosting
 * QuestionActivity as parent or reformats the title as a date. onCreateView builds the title bar
 * and binds the list. The model's clickevent flag, cleared on create and destroy, lets only the
 * first tap open a question.
 */
package jp.melledex.MelledexApp.exercise.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.dto.QuestionListData;
import jp.melledex.MelledexApp.common.model.ModelExercise;
import jp.melledex.MelledexApp.common.utils.Utils;
import jp.melledex.MelledexApp.common.view.BaseListFragment;
import jp.melledex.MelledexApp.exercise.adapter.QuestionListAdapter;

public class ResultListFragment extends BaseListFragment {

	private ListView listview = null;
	private QuestionListAdapter adapter = null;
	private ModelExercise modelexercise;
	private ImageButton backbtn = null;
	private String titlestring;
	private Context context;
	/**
	 * Argument value; 1 makes the back button close the parent QuestionActivity, any other value
	 * pops the fragment back stack.
	 */
	private int type;
	private ArrayList<QuestionListData> exerciselist;
	/**
	 * Assigned only when the current function is FUNC_TEST and type is 1.
	 */
	private QuestionActivity parent;

	private CommonApp commonApp;

	// リソース解放
	private void release() {
		if (listview != null) {
			listview.setAdapter(null);
			listview = null;
		}
		if (adapter != null) {
			adapter.clear();
			adapter = null;
		}
		backbtn.setOnClickListener(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titlestring = this.getArguments().getString("title");
		type = this.getArguments().getInt("type");
		commonApp = (CommonApp) (getActivity().getApplicationContext());
		modelexercise = commonApp.getModelExercise();
		// Clear the shared double-tap guard so the first list tap on this screen is accepted.
		modelexercise.clickevent = false;
		context = getActivity().getApplicationContext();
		exerciselist = modelexercise.exerciselist;
		int functionid = commonApp.getCommonAppData().getCurrentFunction();
		switch (functionid) {
		case CommonApp.FUNC_TEST:
			if (type== 1 ) {
				//テストから呼び出された場合は親をQuestionActivityにする
				parent = (QuestionActivity) getActivity();

			}
			break;
		case CommonApp.FUNC_HISTORY:
			// History titles arrive as a date string and are shown in the yyyy年MM月dd日 form; the
			// case then falls through to default, which does nothing more.
			titlestring = Utils.convertDateFormat(titlestring, "yyyy年MM月dd日");
		default:
			break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDestroy() {
		release();
		// Marks the shared model as no longer running and reopens the tap guard for the next
		// screen.
		modelexercise.running = false;
		modelexercise.clickevent = false;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.result_fragment, container,
				false);
		TextView title = (TextView) v.findViewById(R.id.exercise_titlebar)
				.findViewById(R.id.title);
		title.setText(titlestring);
		backbtn = (ImageButton) v.findViewById(R.id.exercise_titlebar)
				.findViewById(R.id.left_btn);
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( type== 1 ) {
					parent.close();
				} else {
					getFragmentManager().popBackStack();
				}
			}
		});
		ImageButton knobbtn = (ImageButton) v.findViewById(R.id.exercise_titlebar)
				.findViewById(R.id.right_btn);
		knobbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The right title bar button opens the exercise settings dialog with type 0.
				ExerciseConfigDialogFragment df = new ExerciseConfigDialogFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("type", 0);
				df.setArguments(bundle);
				df.show(getFragmentManager(), "config");
			}
		});

		// Rows come from exerciselist, which onListItemClick indexes by the same position.
		adapter = new QuestionListAdapter(context, 1, exerciselist);
		listview = (ListView) v.findViewById(android.R.id.list);
		listview.setAdapter(adapter);

		return v;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The flag is set before QuestionActivity starts and is not reset here, so later taps are
		// ignored until it is cleared again.
		if (modelexercise.clickevent == false) {
			modelexercise.clickevent = true;
			QuestionListData dt = exerciselist.get(position);
			modelexercise.getQuestionData(dt.chapternumber, dt.sectionnumber,
					dt.questionnumber);
			// Tapping the third row of a 10-item list sets currentindex 2 and maxcount 10.
			modelexercise.currentindex = position;
			modelexercise.maxcount = exerciselist.size();
			commonApp.getCommonAppData().setCurrentFunction(CommonApp.FUNC_RESULT);
			Intent intent = new Intent(context, QuestionActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		// Routes the hardware back key through the title bar back button, so both follow the same
		// type rule.
		backbtn.performClick();
	}

}
