/*
 * A TextView that measures how much of its text fits in its height. getLineNum finds the layout
 * line at the last full line position inside the padding, and getCharNum returns the character
 * offset where that line ends. Both need the layout to exist.
 */
package com.lanrezo.ppread.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ReadView extends TextView {
    public ReadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getCharNum() {
        return getLayout().getLineEnd(getLineNum());
    }

    public int getLineNum() {
        return getLayout().getLineForVertical(getHeight() - getPaddingTop() - getPaddingBottom() - getLineHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }
}
