/*
 * Grid view that reports whether it is scrolled to its first or last row by checking the positions
 * of its visible children. Each check first reads its own flag, which starts true and is changed
 * through setCanPullDown or setCanPullUp, and answers false whenever that flag is off.
 */
package com.lanrezo.baselibrary.view_pull;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class PullableGridView extends GridView implements Pullable{

    private boolean canPullDown = true;
    private boolean canPullUp = true;

    public PullableGridView(Context context) {
        super(context);
    }

    public PullableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullableGridView(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isAtTop() {
        if (!canPullDown) {
            return false;
        }
        // Having no items counts as being at the top, so pulling down still works. Otherwise item
        // 0 must be on screen, with its top edge not above the grid's top edge.
        if (getCount() == 0) {
            // 如果没有item的话，也判断为滚动到了顶部
            return true;
        } else if (getFirstVisiblePosition() == 0
                && getChildAt(0).getTop() >= 0) {
            // 滑到顶部了
            return true;
        } else {
            return false;
        }
    }

    /**
     * getChildAt counts from the first visible item, so the last item's view sits at last minus
     * first. For example, when items 5 to 9 of 10 are showing, that is child 4, and its bottom
     * must lie within the measured height.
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
