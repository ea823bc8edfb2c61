/*
 * Reuses BaseFragment's back handling, registered against the view lifecycle, so the callback is
 * removed when the list view is destroyed.
 */
package jp.melledex.MelledexApp.common.view;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.ListFragment;

/**
 * 一覧画面用ListFragmentの基底クラス。画面の表示中(STARTED以降)はバックキーがonBackPressedに届く。
 */
public abstract class BaseListFragment extends ListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BaseFragment.addBackCallback(this, this::onBackPressed);
    }

    /**
     * 戻るボタン押下時
     */
    protected abstract void onBackPressed();
}
