package jp.melledex.MelledexApp.common.view;

import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

/**
 * 画面用Fragmentの基底クラス。画面の表示中(STARTED以降)はバックキーがonBackPressedに届く。
 */
public abstract class BaseFragment extends Fragment {

    /** The callback lives as long as this view, so it also follows a retained fragment to its new activity. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressed();
            }
        });
    }

    /**
     * 戻るボタン押下時
     */
    protected abstract void onBackPressed();
}
