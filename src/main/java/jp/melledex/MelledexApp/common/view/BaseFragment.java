package jp.melledex.MelledexApp.common.view;

import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

/**
 * 画面用Fragmentの基底クラス。画面の表示中(STARTED以降)はバックキーがonBackPressedに届く。
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addBackCallback(this, this::onBackPressed);
    }

    /** The callback lives as long as the fragment's view, so it also follows a retained fragment to its new activity. */
    static void addBackCallback(Fragment fragment, Runnable onBack) {
        fragment.requireActivity().getOnBackPressedDispatcher().addCallback(fragment.getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBack.run();
            }
        });
    }

    /**
     * 戻るボタン押下時
     */
    protected abstract void onBackPressed();
}
