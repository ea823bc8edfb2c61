/*
 * Control bar with two buttons whose taps are forwarded to an OnClick listener registered through
 * setQuestionControl5Listener. The listener must be set before any tap, because the click handlers
 * call it directly. onDestroy unhooks both buttons and relies on onCreateView having assigned
 * them.
 */
package jp.melledex.MelledexApp.exercise.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import jp.melledex.MelledexApp.common.R;

public class QuestionControl5Fragment extends Fragment {
    private ImageButton nextbtn = null;
    private ImageButton detailbtn = null;

    /**
     * Receives both taps; it stays null until setQuestionControl5Listener is called.
     */
    OnClick onClick = null;

    /**
     * フラグメント 初期処理
     *
     * @param savedInstanceState
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Viewインスタンス解放
     */
    @Override
    public void onDestroy() {
        // Clears the listeners, which hold this fragment through their inner-class references.
        nextbtn.setOnClickListener(null);
        detailbtn.setOnClickListener(null);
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
        View view = inflater.inflate(R.layout.question_control5_fragment,
                container, false);

        // ビューの設定
        nextbtn = (ImageButton) view.findViewById(R.id.btn_result);
        nextbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick.onClickNext();
            }
        });

        // detailbtn is bound to btn_comment, and its tap reports onClickDetail.
        detailbtn = (ImageButton) view.findViewById(R.id.btn_comment);
        detailbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick.onClickDetail();
            }
        });
        return view;
    }

    public interface OnClick {
        void onClickNext();

        void onClickDetail();
    }

    /**
     * Replaces any earlier listener, so only the latest one receives taps.
     */
    public void setQuestionControl5Listener(OnClick listener) {
        onClick = listener;
    }


}
