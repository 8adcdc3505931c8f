/*
 * List view that tells whether its first or last item is fully in view at the matching edge. Both
 * checks answer false once their flag, which is true by default, has been turned off by its
 * setter.
 */
package com.lanrezo.baselibrary.view_pull;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 可以下拉刷新ListView
 *
 */
public class PullableListView extends ListView implements Pullable{

    private boolean canPullDown = true;
    private boolean canPullUp = true;

    public PullableListView(Context context)
    {
        super(context);
    }

    public PullableListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PullableListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isAtTop()
    {
        if (!canPullDown) {
            return false;
        }
        // An empty list still counts as being at the top. With items, position 0 must be shown and
        // its top must not be scrolled above the list.
        if (getCount() == 0)
        {
            // 如果没有item的话，也判断为滚动到了顶部
            return true;
        } else if (getFirstVisiblePosition() == 0
                && getChildAt(0).getTop() >= 0)
        {
            // 滑到ListView的顶部了
            return true;
        } else
            return false;
    }

    /**
     * An empty list can never be pulled up. Otherwise the last item must be visible, and its view
     * must end within the measured height; that view is found at last minus first visible
     * position, so it is child 2 when positions 8 to 10 of 11 are showing.
     */
    @Override
    public boolean isAtBottom() {
        if (!canPullUp) {
            return false;
        }
        // 判断最后一个可见项的index是否为最后一项
        if (getCount() == 0) {
            // 没有item的时候不可以上拉
            return false;
        } else if (getLastVisiblePosition() == getCount() - 1) {
            // 滑到底部了
            if (getChildAt(getLastVisiblePosition()
                    - getFirstVisiblePosition()) != null
                    && getChildAt(
                    getLastVisiblePosition()
                            - getFirstVisiblePosition()).getBottom() <= getMeasuredHeight())
                return true;
        }
        return false;
    }

    /**
     * 是否允许下拉
     */
    public void setCanPullDown(boolean canPullDown)
    {
        this.canPullDown = canPullDown;
    }

    /**
     * 是否允许上拉
     */
    public void setCanPullUp(boolean canPullUp)
    {
        this.canPullUp = canPullUp;
    }
}
