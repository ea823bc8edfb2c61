/*
 * Lists the days recorded in the exercise history and, when one is tapped, builds that day's
 * question list in the shared ModelExercise and opens ResultListFragment. The clickevent flag on
 * ModelExercise blocks repeated taps until the list is found empty or this fragment is created or
 * destroyed. onDestroy also clears the model's running flag, which the exercise top screen checks
 * before navigating. The day list is refilled each time the activity is created and is given to a
 * HistoryDayListAdapter.
 */
package jp.melledex.MelledexApp.exercise.view;

import android.content.Context;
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
import jp.melledex.MelledexApp.common.model.ModelExercise;
import jp.melledex.MelledexApp.common.utils.Utils;
import jp.melledex.MelledexApp.common.view.BaseListFragment;
import jp.melledex.MelledexApp.exercise.adapter.HistoryDayListAdapter;
import jp.melledex.MelledexApp.common.view.AlertDialogFragment;

/**
 * 履歴リスト画面
 */
public class HistoryDayListFragment extends BaseListFragment {

    private Context context;

    private ListView listview;

    private ArrayList<String> daylist = new ArrayList<String>();

    private HistoryDayListAdapter adapter = null;

    private CommonApp commonApp;

    private ModelExercise modelexercise;

    private ImageButton leftbtn = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        commonApp = (CommonApp) this.getActivity().getApplicationContext();
        // Marks history as the current function; the result list changes this, so it is set again
        // before each transition below.
        commonApp.getCommonAppData().setCurrentFunction(CommonApp.FUNC_HISTORY);

        modelexercise = commonApp.getModelExercise();
        // Starts with taps accepted, in case an earlier screen left the flag set.
        modelexercise.clickevent = false;
        context = getActivity().getApplicationContext();
    }

    @Override
    public void onDestroy() {

        releaseView();
        // Releasing running here lets the exercise top screen's buttons respond again after
        // leaving history.
        modelexercise.running = false;
        modelexercise.clickevent = false;
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The list is a field, so it is cleared before refilling to avoid duplicate days when this
        // runs again for the same instance.
        if (daylist.size() != 0)
            daylist.clear();

        modelexercise.getQuestionDayList(daylist);

        // アダプターの生成
        adapter = new HistoryDayListAdapter(context, 0, daylist);
        // android.R.id.list is the id that the ListFragment base class expects for its list view.
        listview = (ListView) getView().findViewById(android.R.id.list);
        listview.setAdapter(adapter);
    }

    /**
     * ビューの生成
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.historyday_fragment, container, false);

        /* TitleBar */
        TextView title_textview = (TextView)rootView.findViewById(R.id.exercise_titlebar).findViewById(R.id.title);
        title_textview.setText(R.string.str_history);

        /* Left button */
        leftbtn = (ImageButton)rootView.findViewById(R.id.exercise_titlebar).findViewById(R.id.left_btn);

        leftbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        /* Right button */
        ImageButton rightbtn = (ImageButton)rootView.findViewById(R.id.exercise_titlebar).findViewById(R.id.right_btn);

        rightbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ExerciseConfigDialogFragment newFragment = new ExerciseConfigDialogFragment();

                Bundle args = new Bundle();
                args.putInt("type", 0);
                newFragment.setArguments(args);

                newFragment.show(getFragmentManager(), "config");
            }
        });
        return rootView;
    }

    /**
     * アイテム選択時の処理
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Ignores further taps while one is being handled; the flag stays true after a successful
        // transition.
        if (modelexercise.clickevent)
            return;

        modelexercise.clickevent = true;

        final int currentindex = position;
        //解いた問題を取り出す
        modelexercise.createHistoryQuestionList(daylist.get(currentindex));
        modelexercise.getQuestionList();
        modelexercise.currentindex = currentindex;
        modelexercise.maxcount = modelexercise.exerciselist.size();
        if (modelexercise.maxcount==0) { //条件に一致する問題がない時にエラーとする
            // The alert is skipped while the app is already showing a message, but clickevent is
            // always released so another day can be tapped.
            if (!commonApp.isShowMessage)
                showMessageDialog(this.getString(R.string.str_confirm),"条件に一致する問題がありません",AlertDialogFragment.YES_ONLY_ALERT);

            modelexercise.clickevent = false;
            return;
        }
        // 結果リスト画面へ遷移（結果リストで問題を開くと8になるので日付タイトル用に戻す）
        commonApp.getCommonAppData().setCurrentFunction(CommonApp.FUNC_HISTORY);
        ResultListFragment newFragment = new ResultListFragment();
        Bundle args = new Bundle();
        args.putInt("type", 6);
        args.putString("title", daylist.get(currentindex));
        // Putting "type" a second time replaces the 6 above, so ResultListFragment receives type 0
        // with the day as its title.
        args.putInt("type", 0);
        newFragment.setArguments(args);

        // Replaces the content of layout_exercise with the result list, tagged "result".
        Utils.switchFragment(getActivity(), newFragment, R.id.layout_exercise, "result");

    }

    private void showMessageDialog(String text, String message, int type)
    {
        Utils.showAlertDialog(this, message, text, type);
    }

    /**
     * クリーンアップ用
     */
    private void releaseView() {

        // Detaches the adapter before clearing it so the list view no longer holds the day list.
        if (listview != null){
            listview.setAdapter(null);
            listview = null;
        }

        if (adapter != null){
            adapter.clear();
            adapter = null;
        }

        leftbtn.setOnClickListener(null);
    }

    /**
     * 戻るボタン処理
     */
    @Override
    public void onBackPressed()
    {
        // Back does the same as the left button and pops the back stack.
        leftbtn.performClick();
    }
}
