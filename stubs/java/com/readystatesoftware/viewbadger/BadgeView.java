// Stand-in for android-viewbadger's BadgeView (not served): a TextView badge laid over a target view.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The constructor puts the target in a FrameLayout (same place and layout params in its parent)
 * and lays the badge over it, hidden until show(). A later badge on the same target replaces the
 * earlier one. Positions: 1 top left, 2 top right, 3 bottom left, 4 bottom right, other centre.
 */
public class BadgeView extends TextView {

    private final FrameLayout.LayoutParams params =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    public BadgeView(Context context, View target) {
        super(context);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        int pad = dip(4);
        setPadding(pad, 0, pad, 0);
        setVisibility(GONE);

        ViewGroup parent = (ViewGroup) target.getParent();
        FrameLayout container;
        if (parent.getTag() == BadgeView.class) {
            container = (FrameLayout) parent;
            container.removeViews(1, container.getChildCount() - 1);
        } else {
            container = new FrameLayout(context);
            container.setTag(BadgeView.class);
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            parent.removeView(target);
            parent.addView(container, index, lp);
            container.addView(target, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        container.addView(this, params);
        setBadgePosition(2);
    }

    private int dip(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setBadgePosition(int position) {
        switch (position) {
            case 1: params.gravity = Gravity.TOP | Gravity.LEFT; break;
            case 2: params.gravity = Gravity.TOP | Gravity.RIGHT; break;
            case 3: params.gravity = Gravity.BOTTOM | Gravity.LEFT; break;
            case 4: params.gravity = Gravity.BOTTOM | Gravity.RIGHT; break;
            default: params.gravity = Gravity.CENTER; break;
        }
        setLayoutParams(params);
    }

    /** Margins in dp from the target's edges: horizontal, then vertical. */
    public void setBadgeMargin(int horizontal, int vertical) {
        params.setMargins(dip(horizontal), dip(vertical), dip(horizontal), dip(vertical));
        setLayoutParams(params);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
