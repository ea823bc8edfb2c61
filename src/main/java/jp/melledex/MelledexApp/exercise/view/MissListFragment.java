/*
 * Shows a list of missed questions filtered by a selectable condition and opens a tapped question
 * in QuestionActivity. The condition button opens SelectConditionDialogFragment, which writes the
 * static condition and updates the static conditiontext label. The extraction button then runs
 * showSearchResult, which has the shared ModelExercise build the matching list and binds that list
 * to the ListView through a new QuestionListAdapter. ModelExercise.clickevent serves as a busy
 * flag shared by the extraction button, the list tap and showSearchResult, so taps are ignored
 * while it is set. onDestroy releases the views and resets the model's flags.
 */
package jp.melledex.MelledexApp.exercise.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.dto.QuestionListData;
import jp.melledex.MelledexApp.common.model.ModelExercise;
import jp.melledex.MelledexApp.common.utils.Utils;
import jp.melledex.MelledexApp.common.view.BaseListFragment;
import jp.melledex.MelledexApp.exercise.adapter.QuestionListAdapter;
import jp.melledex.MelledexApp.common.view.AlertDialogFragment;

/**
 * The static condition and conditiontext fields are shared with the nested dialog and outlive any
 * one instance within the process. A condition of 0 selects the latest misses, and a value N
 * selects questions missed N or more times.
 */
public class MissListFragment extends BaseListFragment {
    /**
     * 条件値
     */
    private static int condition;

    /**
     * 条件
     */
    private static TextView conditiontext;

    /**
     * Adapterの宣言
     */
    private QuestionListAdapter adapter = null;

    /**
     * ListViewの宣言
     */
    private ListView listview = null;

    /**
     * Shared exercise model from CommonApp; it holds the result list, the current index and the
     * running and clickevent flags that this fragment sets and resets.
     */
    private ModelExercise modelexercise;

    private CommonApp commonApp;
    /**
     * The application context, not the activity, is used for the adapter and for the
     * QuestionActivity intent.
     */
    private Context context;


    /**
     * リスト情報格納コレクションの宣言
     */
    private ArrayList<QuestionListData> exerciselist;

    private ImageButton leftbtn     = null;    // back button
    private ImageButton conditionbtn = null;
    private ImageButton extractionbtn = null;

    /**
     * フラグメント 初期処理
     *
     * @param savedInstanceState
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        commonApp = (CommonApp)getActivity().getApplicationContext();
        // Marks the missed-question function as current; onListItemClick switches this to
        // FUNC_CHECK before it opens a question.
        commonApp.getCommonAppData().setCurrentFunction(CommonApp.FUNC_MISS);
        modelexercise = commonApp.getModelExercise();
        context = getActivity().getApplicationContext();;
    }

    /**
     * Viewインスタンス解放
     */
    @Override
    public void onDestroy() {
        // release dereferences the buttons assigned in onCreateView, so that method must have run
        // first.
        release();

        // Resets the model flags; a clickevent left true would make every later list tap and
        // extraction tap do nothing.
        modelexercise.running = false;
        modelexercise.clickevent = false;

        super.onDestroy();
    }

    /**
     * フラグメント表示処理
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.miss_fragment,
                container, false);
        View titleview = view.findViewById(R.id.exercise_titlebar);

        TextView title = titleview.findViewById(R.id.title);
        title.setText("間違えた問題");

        // ビューの設定

        leftbtn = (ImageButton) titleview.findViewById(R.id.left_btn);
        leftbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops this fragment off the back stack and returns to the previous screen.
                getFragmentManager().popBackStack();
            }
        });

        ImageButton rightbtn = (ImageButton) titleview.findViewById(R.id.right_btn);
        rightbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ExerciseConfigDialogFragment dialog = new ExerciseConfigDialogFragment();
                Bundle d = new Bundle();
                // The config dialog receives type 0 as its only argument.
                d.putInt("type", 0);
                dialog.setArguments(d);
                dialog.show(getFragmentManager(),"config");
            }
        });

        // 抽出条件
        conditionbtn = (ImageButton)view.findViewById(R.id.btn_condition);
        conditionbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectConditionDialogFragment dialog = new SelectConditionDialogFragment();
                dialog.show(requireFragmentManager(),"condition");
            }
        });
        conditiontext = (TextView)view.findViewById(R.id.condition_text);
        // Rebuilds the label from the static condition, so a recreated view matches the last
        // choice; for example, condition 3 shows the past-3-or-more text.
        conditiontext.setText(condition == 0 ? "前回間違えた問題" : "過去" + condition + "回以上間違えた問題");
        // 抽出結果表示
        extractionbtn = view.findViewById(R.id.btn_sample);
        extractionbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-entry guard: the flag is set here and cleared at the end of showSearchResult,
                // so a quick double tap runs only one search.
                if(modelexercise.clickevent == false) {
                    modelexercise.clickevent = true;
                    showSearchResult();
                }
            }
        });

        return view;
    }

    /**
     * リスト項目選択処理
     *
     * @param l
     * @param v
     * @param position
     * @param id
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Same guard as the extraction button, but this method leaves the flag set; this
        // fragment's onDestroy resets it.
        if(modelexercise.clickevent == false) {
            modelexercise.clickevent = true;
            // position indexes exerciselist, the list most recently bound to the adapter, so the
            // tapped row gives its chapter, section and question numbers.
            QuestionListData exercise = exerciselist.get(position);
            modelexercise.getQuestionData(exercise.chapternumber, exercise.sectionnumber, exercise.questionnumber);
            // Stores the tapped position as the model's current index before the question screen
            // starts.
            modelexercise.currentindex = position;
            commonApp.getCommonAppData().setCurrentFunction(CommonApp.FUNC_CHECK);
            startActivity(new Intent(context, QuestionActivity.class));
        }
    }

    /**
     * Builds the result list for the current condition and binds it. A condition of 0 uses the
     * latest-miss list, and any other value N passes N to the count-based query.
     */
    private void showSearchResult() {
        if(condition == 0) {
            modelexercise.createErrorQuestionList();
        } else {
            modelexercise.createErrorQuestionListWithCount(condition);
        }
        // After getQuestionList, the size of modelexercise.exerciselist becomes maxcount, and an
        // empty list takes the empty branch.
        modelexercise.getQuestionList();
        modelexercise.maxcount = modelexercise.exerciselist.size();
        if(modelexercise.maxcount == 0) {
            // The no-match message is shown only while commonApp.isShowMessage is false.
            if(commonApp.isShowMessage == false) {
                showMessageDialog(getString(R.string.str_confirm), "条件に一致する問題がありません", AlertDialogFragment.YES_ONLY_ALERT);
            }
            // Clears earlier rows so an empty search leaves nothing stale; adapter is still null
            // before the first search that finds results.
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
            }
        } else {
            exerciselist = modelexercise.exerciselist;

            // ListViewのインスタンスを生成。
            listview = (ListView) getView().findViewById(android.R.id.list);

            // BaseAdapterを継承したadapterのインスタンスを生成。問題一覧情報を格納したコレクションを渡してインスタンス化。
            if (adapter != null) {
                // Detaches and drops the previous adapter before a new one is built over the fresh
                // list.
                listview.setAdapter(null);
                adapter = null;
            }
            adapter = new QuestionListAdapter(context, 0, exerciselist);
            listview.setAdapter(adapter);
        }
        // Reached on both branches, so the busy flag is cleared whether or not anything matched.
        modelexercise.clickevent = false;
    }

    private void showMessageDialog(String title, String message, int ntype) {
        Utils.showAlertDialog(this, message, title, ntype);
    }

    /**
     * Delegates to the back button's click, so the hardware back key and the title-bar button both
     * pop the back stack.
     */
    public void onBackPressed() {
        leftbtn.performClick();
    }

    /**
     * Viewインスタンス解放
     */
    private void release() {
        // listviewの解除
        if (listview != null) {
            // Detaches the adapter before the ListView reference is dropped.
            listview.setAdapter(null);
            listview = null;
        }

        if (adapter != null) {
            // リストの解除
            adapter.clear();
            adapter = null;
        }
        // Unhooks listeners and images from the buttons that onCreateView assigned.
        leftbtn.setOnClickListener(null);
        conditionbtn.setOnClickListener(null);
        conditionbtn.setImageDrawable(null);
        extractionbtn.setOnClickListener(null);
        extractionbtn.setImageDrawable(null);
        // Drops the static label reference; onCreateView assigns it again for the next view.
        conditiontext = null;
    }

    /**
     * Picker that writes the chosen index into the outer static condition and relabels
     * conditiontext; it does not start a search.
     */
    public static class SelectConditionDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Indices 0 to 5 map straight to condition values, and the last item, index 6, is
            // cancel.
            final CharSequence[] items = {"前回","過去1回以上","過去2回以上","過去3回以上","過去4回以上","過去5回以上","キャンセル"};

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("抽出条件");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // キャンセル選択時は条件を変更しない
                    if (which == items.length - 1) {
                        // Cancel keeps both the previous condition and its label.
                        return;
                    }
                    // The item index becomes the condition; for example, tapping the fourth item
                    // sets 3, which showSearchResult later passes to
                    // createErrorQuestionListWithCount.
                    condition = which;
                    switch(condition) {
                        case 0:
                            conditiontext.setText("前回間違えた問題");
                            break;
                        case 1:
                            conditiontext.setText("過去1回以上間違えた問題");
                            break;
                        case 2:
                            conditiontext.setText("過去2回以上間違えた問題");
                            break;
                        case 3:
                            conditiontext.setText("過去3回以上間違えた問題");
                            break;
                        case 4:
                            conditiontext.setText("過去4回以上間違えた問題");
                            break;
                        case 5:
                            conditiontext.setText("過去5回以上間違えた問題");
                            break;
                        case 6:
                            conditiontext.setText("過去6回以上間違えた問題");
                            break;
                    }
                }
            });
            AlertDialog alertDialog = builder.create();
            return alertDialog;
        }
    }
}
