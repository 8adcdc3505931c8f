/*
 * An expandable list that lets PullToRefreshLayout pull its header when scrolled to the top, but
 * never its footer.
 */
package com.lanrezo.baselibrary.view_pull;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class PullableExpandableListView extends ExpandableListView implements Pullable{
    public PullableExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullableExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isAtTop() {
        // An empty list counts as at the top. Otherwise the first row must be visible with its top
        // edge not above the list's top.
        if (getCount() == 0) {
            return true;
        } else if (getFirstVisiblePosition() == 0
                && getChildAt(0).getTop() >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 底部不上拉加载更多
     */
    @Override
    public boolean isAtBottom() {
        // With false, PullToRefreshLayout never starts an upward pull here.
        return false;
    }
}
