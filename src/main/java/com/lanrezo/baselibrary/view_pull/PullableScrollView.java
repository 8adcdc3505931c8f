/*
 * Scroll view whose pull-down check is simply a zero vertical scroll offset, gated by a flag that
 * starts false, so it never reports the top until setCanPullDown(true) is called. The bottom check
 * always answers false, so pulling up is never offered.
 */
package com.lanrezo.baselibrary.view_pull;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 可以下拉刷新的ScrollView
 */
public class PullableScrollView extends ScrollView implements Pullable {

    private boolean canPullDown = false;

    public PullableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullableScrollView(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isAtTop() {
        if (!canPullDown) {
            return false;
        }
        return getScrollY() == 0;
    }

    @Override
    public boolean isAtBottom() {
        return false;
    }

    /**
     * 设置是否可以下拉
     */
    public void setCanPullDown(boolean canPullDown)
    {
        this.canPullDown = canPullDown;
    }

}
