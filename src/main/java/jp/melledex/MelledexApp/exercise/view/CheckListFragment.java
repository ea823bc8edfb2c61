/*
 * Lists the questions the user has checked and opens QuestionActivity for a tapped row while not
 * in edit mode. The right button toggles edit mode, which swaps in a plain title adapter whose
 * rows can be multi-selected. Leaving edit mode with any row selected asks for confirmation, and
 * the AlertDialogFragment callbacks either remove the selections or stay in edit mode. editmode,
 * listview and adapter are shared across these steps and change in that order.
 */
package jp.melledex.MelledexApp.exercise.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.dto.QuestionListData;
import jp.melledex.MelledexApp.common.model.ModelExercise;
import jp.melledex.MelledexApp.common.utils.Utils;
import jp.melledex.MelledexApp.common.view.AlertDialogFragment;
import jp.melledex.MelledexApp.common.view.BaseListFragment;
import jp.melledex.MelledexApp.exercise.adapter.QuestionListAdapter;

public class CheckListFragment extends BaseListFragment implements
		AlertDialogFragment.DialogButtonClickListener{

	//アプリケーション
	private CommonApp commonApp;
	private Context context;
	private ModelExercise modelexercise;

	//データ
	private ArrayList<QuestionListData> exerciselist;

	private ListView listview = null;
	private QuestionListAdapter adapter = null;

	//編集モードなど
	private View rootView;
	private boolean editmode = false;

	private ImageButton leftbtn = null;
	private ImageButton rightbtn = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		commonApp = (CommonApp) getActivity().getApplicationContext();
		modelexercise = commonApp.getModelExercise();
		context = getActivity().getApplicationContext();
		// This holds the model's list object, and removeCheckedItem replaces it after rebuilding.
		exerciselist = modelexercise.exerciselist;
	}

	@Override
	public void onDestroy() {
		release();
		modelexercise.running = false;
		super.onDestroy();
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is attached here because getView() returns the inflated root only after
        // onCreateView. CHOICE_MODE_MULTIPLE keeps the row selections that changeMode and
        // removeCheckedItem read.
        adapter = new QuestionListAdapter(context, 0, exerciselist);
        listview = (ListView)getView().findViewById(android.R.id.list);
        listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        listview.setAdapter(adapter);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.check_fragment, container, false);

		//タイトル
		((TextView)rootView.findViewById(R.id.exercise_titlebar).findViewById(R.id.title)).setText("チェック問題");

		//左右ボタン
    	leftbtn = (ImageButton)rootView.findViewById(R.id.exercise_titlebar).findViewById(R.id.left_btn);
		leftbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				getFragmentManager().popBackStack();
			}
		});

		rightbtn = (ImageButton)rootView.findViewById(R.id.exercise_titlebar).findViewById(R.id.right_btn);
		rightbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				changeMode();
			}
		});
        
        return rootView;
	}

	//編集モードへの切替
	private void changeMode(){
		//チェック項目があるかチェック
		boolean ischecked = false;

        // The array can hold false entries for rows that were deselected, so each value is tested.
        // The result is taken before editmode flips, so it reflects the selections made while
        // editing.
        SparseBooleanArray checked = listview.getCheckedItemPositions();
        int size = checked.size();
        for (int i = 0; i < size; i++) {
            int key = checked.keyAt(i);
            boolean value = checked.get(key);
            if (value) {
            	ischecked = true;
            	break;
            }
        }

        //編集モード切替
		editmode = !editmode;

		//リセット処理
		if (adapter != null){
        	// In edit mode the new adapter below is a local that hides the field, so the field
        	// stays null until normal mode restores it.
        	listview.setAdapter(null);
        	adapter = null;
		}

		//削除モードと通常モードの切替時にアダプタを入れ替える
		if (editmode){
			Utils.showAlertDialog(this, "チェックを解除したい問題をチェックして「設定」アイコンをタップしてください。", getString(R.string.str_confirm), AlertDialogFragment.YES_ONLY_ALERT);

			ArrayList<String> titlelist = new ArrayList<String>();
			for (QuestionListData item : exerciselist){
				titlelist.add(item.title);
			}

			// The titles keep the order of exerciselist, so a selected position maps directly to
			// an exerciselist index in removeCheckedItem.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getView().getContext(), R.layout.checklist_row, titlelist);
	        listview.setAdapter(adapter);
		}
		else{
	        //チェックがあれば削除確認メッセージ表示
			if (ischecked == false){
				adapter = new QuestionListAdapter(context, 0, exerciselist);
				listview.setAdapter(adapter);
			}
			else{
				Utils.showAlertDialog(this, "チェックされたアイテムを削除しますか？", getString(R.string.str_confirm), AlertDialogFragment.YES_NO_ALERT);
			}
		}
	}

	//アイテム削除キャンセル
	@Override
	public void onNegativeClick() {
		// Cancelling reverts editmode to true, so the title list stays and the next right-button
		// tap leaves edit mode again.
		editmode = true;
	}

	//アイテム削除決定
	@Override
	public void onPositiveClick() {
		removeCheckedItem();
	}

	//チェック済み問題の削除
	private void removeCheckedItem(){
        SparseBooleanArray checked = listview.getCheckedItemPositions();

        int size = checked.size();
        for (int i = 0; i < size; i++) {
            int key = checked.keyAt(i);
            boolean value = checked.get(key);
            if (value) {
            	// The key is the row position, which equals the exerciselist index. A check value
            	// of 0 is written for each selected question.
            	QuestionListData data = exerciselist.get(key);
            	modelexercise.updateQuestionCheck(data.chapternumber, data.sectionnumber, data.questionnumber, 0);
            }
        }

        //チェック項目一覧作成
        modelexercise.createCheckedQuestionList();
        modelexercise.getQuestionList();
        exerciselist = modelexercise.exerciselist;
        int count = exerciselist.size();
        if (count == 0){
        	getFragmentManager().popBackStack();
        }

    	//リセット処理
    	if (adapter != null){
        	listview.setAdapter(null);
        	adapter = null;
    	}
    	adapter = new QuestionListAdapter(context, 0, exerciselist);
        listview.setAdapter(adapter);

        editmode = false;
	}

	//クリックイベント
	@Override
	public void onListItemClick(ListView l, View view, int index, long id){
		// Taps only select rows while editing and never open a question.
		if (editmode) return;

		QuestionListData data = exerciselist.get(index);
		modelexercise.getQuestionData(data.chapternumber, data.sectionnumber, data.questionnumber);
		// currentindex and maxcount refer to this checked list, so the question screen steps
		// through it; FUNC_CHECK records the mode.
		modelexercise.currentindex = index;
		modelexercise.maxcount = exerciselist.size();
		commonApp.getCommonAppData().setCurrentFunction(CommonApp.FUNC_CHECK);

		//問題画面へ
		Intent intent = new Intent(context, QuestionActivity.class);
		startActivity(intent);
	}

	//解放
	private void release(){
		if (listview != null){
			listview.setAdapter(null);
			listview = null;
		}

		if (adapter != null) {
			adapter.clear();
			adapter = null;
		}

		// The buttons are dereferenced without a null check, so this requires that onCreateView
		// has run.
		leftbtn.setOnClickListener(null);
		rightbtn.setOnClickListener(null);
	}

	@Override
	public void onBackPressed() {
		leftbtn.performClick();
	}

}
