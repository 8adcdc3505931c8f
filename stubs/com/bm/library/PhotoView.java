/*
 * Stand-in for com.bm.library.PhotoView of the PhotoView library (not served here): an ImageView
 * that, once enable() is called, zooms (pinch or double tap), moves the zoomed picture with a drag
 * and reports a single tap as a click; animaFrom/animaTo animate the picture from and back to the
 * bounds of a thumbnail (an Info taken with getInfo() or getImageViewInfo()).
 */
package com.bm.library;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private static final int DURATION = 300;
    private static final float MAX_SCALE = 4f;

    private boolean zoomEnabled;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Turns zooming on. */
    public void enable() {
        zoomEnabled = true;
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                performClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (getScaleX() > 1f) {
                    animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f).setDuration(DURATION);
                } else {
                    zoomBy(2f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (getScaleX() > 1f) {
                    setTranslationX(getTranslationX() - dx * getScaleX());
                    setTranslationY(getTranslationY() - dy * getScaleY());
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomEnabled) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /** Zooms by a factor, keeping the local point (x, y) where it is on the screen. */
    private void zoomBy(float factor, float x, float y) {
        // This stub zooms by scaling and moving the whole view around a top-left pivot, so the
        // view's scale and translation show the zoom. PhotoView changes its image matrix instead.
        float scale = Math.max(1f, Math.min(MAX_SCALE, getScaleX() * factor));
        setPivotX(0f);
        setPivotY(0f);
        setTranslationX(getTranslationX() + x * (getScaleX() - scale));
        setTranslationY(getTranslationY() + y * (getScaleY() - scale));
        setScaleX(scale);
        setScaleY(scale);
        if (scale == 1f) {
            setTranslationX(0f);
            setTranslationY(0f);
        }
    }

    /** Where this view and its picture lie on the screen. */
    public Info getInfo() {
        return getImageViewInfo(this);
    }

    /** Where an image view and its picture lie on the screen. */
    public static Info getImageViewInfo(ImageView view) {
        Info info = new Info();
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        info.rect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        RectF picture = pictureRect(view);
        picture.offset(location[0], location[1]);
        if (!picture.intersect(info.rect)) {
            picture.set(info.rect);
        }
        info.imgRect.set(picture);
        return info;
    }

    /** The picture's bounds in the view's own coordinates. */
    private static RectF pictureRect(ImageView view) {
        Drawable drawable = view.getDrawable();
        RectF rect;
        if (drawable == null || drawable.getBounds().isEmpty()) {
            rect = new RectF(0, 0, view.getWidth() - view.getPaddingLeft() - view.getPaddingRight(),
                    view.getHeight() - view.getPaddingTop() - view.getPaddingBottom());
        } else {
            rect = new RectF(drawable.getBounds());
            view.getImageMatrix().mapRect(rect);
        }
        rect.offset(view.getPaddingLeft(), view.getPaddingTop());
        return rect;
    }

    /** Scale x, scale y, translation x, translation y that show this view's picture at a screen rect. */
    private float[] placing(RectF target) {
        RectF picture = pictureRect(this);
        int[] origin = new int[2];
        View parent = (View) getParent();
        parent.getLocationOnScreen(origin);
        float left = origin[0] + getLeft() - parent.getScrollX();
        float top = origin[1] + getTop() - parent.getScrollY();
        float sx = picture.width() > 0 ? target.width() / picture.width() : 1f;
        float sy = picture.height() > 0 ? target.height() / picture.height() : 1f;
        return new float[] {sx, sy, target.left - (left + picture.left * sx), target.top - (top + picture.top * sy)};
    }

    /** Shows the picture at the thumbnail's bounds and animates it to fill this view. */
    public void animaFrom(final Info info) {
        animate().cancel();
        setScaleX(1f);
        setScaleY(1f);
        setTranslationX(0f);
        setTranslationY(0f);
        if (info == null) {
            return;
        }
        if (getWidth() == 0 || isLayoutRequested()) {
            // Not laid out yet (the overlay has just been made visible): start after the layout.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (getWidth() > 0) {
                        animaFrom(info);
                    }
                }
            });
            return;
        }
        float[] p = placing(info.imgRect);
        setPivotX(0f);
        setPivotY(0f);
        setScaleX(p[0]);
        setScaleY(p[1]);
        setTranslationX(p[2]);
        setTranslationY(p[3]);
        animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f).setDuration(DURATION);
    }

    /** Animates the picture back to the thumbnail's bounds, then runs the callback. */
    public void animaTo(Info info, final Runnable completeCallBack) {
        animate().cancel();
        Runnable end = new Runnable() {
            @Override
            public void run() {
                setScaleX(1f);
                setScaleY(1f);
                setTranslationX(0f);
                setTranslationY(0f);
                if (completeCallBack != null) {
                    completeCallBack.run();
                }
            }
        };
        if (info == null || getWidth() == 0) {
            end.run();
            return;
        }
        float[] p = placing(info.imgRect);
        setPivotX(0f);
        setPivotY(0f);
        animate().scaleX(p[0]).scaleY(p[1]).translationX(p[2]).translationY(p[3]).setDuration(DURATION)
                .withEndAction(end);
    }
}
