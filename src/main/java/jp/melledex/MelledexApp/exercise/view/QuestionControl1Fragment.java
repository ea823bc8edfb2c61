/*
 * Bottom control bar with previous, next and done buttons; each tap is forwarded to an OnClick
 * listener that the host registers. The listener must be set through setQuestionControl1Listener
 * before any tap, because every click handler calls it directly. onDestroy unhooks the button
 * listeners and relies on onCreateView having assigned all three buttons.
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

public class QuestionControl1Fragment extends Fragment {
    private ImageButton prevbtn = null;
    private ImageButton nextbtn = null;
    private ImageButton donebtn = null;

    /**
     * Receives all three taps; it stays null until setQuestionControl1Listener is called.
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
        prevbtn.setOnClickListener(null);
        nextbtn.setOnClickListener(null);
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
        View view = inflater.inflate(R.layout.question_control1_fragment,
                container, false);

        // ビューの設定
        prevbtn = (ImageButton) view.findViewById(R.id.btn_prev);
        prevbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the tap to the host; this fragment keeps no question state of its own.
                onClick.onClickPrev();
            }
        });

        nextbtn = (ImageButton) view.findViewById(R.id.btn_next);
        nextbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick.onClickNext();
            }
        });

        donebtn = (ImageButton) view.findViewById(R.id.btn_done);
        donebtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick.onClickDone();
            }
        });
        return view;
    }

    /**
     * Callbacks the host implements, one for each button in question_control1_fragment.
     */
    public interface OnClick {
        void onClickPrev();

        void onClickNext();

        void onClickDone();
    }

    /**
     * Replaces any earlier listener, so only the latest one receives taps.
     */
    public void setQuestionControl1Listener(OnClick listener) {
        onClick = listener;
    }


}
