/*
 * Hosts the question screen. onCreate reads an optional title_parent extra and, on first creation
 * only, adds QuestionFragment to the layout_questionfragment container. Later calls can swap that
 * container to a result list, close the activity, or open a web page for new member registration.
 */
package jp.melledex.MelledexApp.exercise.view;

import android.content.Intent;
import android.os.Bundle;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.model.ModelExercise;
import jp.melledex.MelledexApp.common.utils.Utils;
import jp.melledex.MelledexApp.common.view.BaseActivity;
import jp.melledex.MelledexApp.common.view.WebViewActivity;
import jp.melledex.MelledexApp.common.view.WebViewFragment;

public class QuestionActivity extends BaseActivity {
    private String titlestring = "";
    private CommonApp commonApp;

    public void onCreate(Bundle savedInstanceState) {
        // スーパークラスのメソッドの呼び出し
        super.onCreate(savedInstanceState);

        // ビューの設定
        setContentView(R.layout.question_activity);

        commonApp = (CommonApp)getApplicationContext();

        if (getIntent().getExtras() != null) {

            // Stays as the empty string when the activity is launched without extras, as it is
            // from MissListFragment.
            titlestring = getIntent().getExtras().getString("title_parent");
        }

        // Skipped on recreation because the fragment manager restores the existing fragment, so it
        // is not added twice.
        if(savedInstanceState == null) {

            // 初期処理
            QuestionFragment questionfragment = new QuestionFragment();
            Utils.addFragment(this, questionfragment, R.id.layout_questionfragment,
                    "questionfragment");
        }
    }

    public void close() {
        finish();
    }

    public String getTitlestring() {
        return titlestring;
    }

    /**
     * Has the model prepare test results before the result fragment replaces the question fragment
     * in the same container.
     */
    public void showTestResult() {
        CommonApp app = (CommonApp)getApplicationContext();
        ModelExercise modelexercise = app.getModelExercise();
        modelexercise.getTestResultList();
        ResultListFragment fragment = new ResultListFragment();
        Bundle args = new Bundle();
        args.putInt("type",5);
        args.putString("title","テスト結果");
        // This second putInt replaces the earlier value, so the fragment receives type 1.
        args.putInt("type", 1);
        fragment.setArguments(args);
        Utils.switchFragment(this, fragment, R.id.layout_questionfragment,
                "result");
    }

    /**
     * Opens WebViewActivity at commonApp.entry_url with a title and a button display type for the
     * web view.
     */
    void moveToEntry() {
        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
        intent.putExtra("url",commonApp.entry_url);
        intent.putExtra("title","新規会員登録");
        intent.putExtra("type", WebViewFragment.DISPLAY_LEFT_RIGHT_BUTTON_AND_ACTIVITY_CLOSE);
        startActivity(intent);
    }
}
