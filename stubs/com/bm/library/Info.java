/*
 * Stand-in for com.bm.library.Info of the PhotoView library (not served here): where an image view
 * and its picture lie on the screen, so that a PhotoView can animate from and back to them.
 */
package com.bm.library;

import android.graphics.RectF;

public class Info {
    /** The view's bounds on the screen. */
    final RectF rect = new RectF();
    /** The picture's bounds on the screen (the part of the view the drawable covers). */
    final RectF imgRect = new RectF();
}
