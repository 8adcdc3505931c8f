/*
 * Reports whether a scrolling view has reached its top or bottom.
 */
package com.lanrezo.baselibrary.view_pull;

/**
 * 这个接口就一个作用，判断该View是否滑动到顶部、底部了
 */
public interface Pullable
{
    boolean isAtTop();

    boolean isAtBottom();
}
