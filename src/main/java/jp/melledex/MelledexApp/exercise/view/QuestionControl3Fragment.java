/*
 * Control bar with a single wide done button, whose tap is forwarded to the OnClick listener set
 * through setQuestionControl3Listener. The listener must be set before the first tap, because the
 * click handler calls it directly.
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

public class QuestionControl3Fragment extends Fragment {
    private ImageButton donebtn = null;

    /**
     * Receives the done tap; it stays null until setQuestionControl3Listener is called.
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
        // Relies on onCreateView having assigned donebtn.
        donebtn.setOnClickListener(null);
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
        View view = inflater.inflate(R.layout.question_control3_fragment,
                container, false);

        // ビューの設定
        donebtn = (ImageButton) view.findViewById(R.id.btn_done_wide);
        donebtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick.onClickDone();
            }
        });

        return view;
    }

    public interface OnClick {
        void onClickDone();
    }

    /**
     * Replaces any earlier listener, so only the latest one receives taps.
     */
    public void setQuestionControl3Listener(OnClick listener) {
        onClick = listener;
    }


}
