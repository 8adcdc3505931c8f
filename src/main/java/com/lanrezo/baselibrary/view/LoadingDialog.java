/*
 * A loading dialog that replaces ProgressDialog's content with layout_progressbar. When shown, it
 * spins a circle and fades a background in. When stopped, it fades the background out and
 * dismisses itself once the fade ends. onCreate builds the views and animations, so onStart and
 * onStop depend on it having run. The cancel and key-listener setters are intercepted: the dialog
 * registers itself as the real key listener, forwards keys to the stored one and handles Back
 * itself.
 */
package com.lanrezo.baselibrary.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import com.lanrezo.baselibrary.R;

/**
 * 带旋转和淡入淡出动画的加载对话框
 */
public class LoadingDialog extends ProgressDialog implements DialogInterface.OnKeyListener {

    /**
     * Listener passed through setOnKeyListener. onKey calls it first and returns its result unless
     * Back closes the dialog.
     */
    private DialogInterface.OnKeyListener keyListener;
    /**
     * Read once in initViews to set the platform cancelable flag, and on every key in onKey. It
     * defaults to false, so Back does nothing until setCancelable(true) is called.
     */
    private boolean cancelable = false;
    private View loadingCircle;
    private RelativeLayout loadingBg;
    private RotateAnimation rotateAnimation;
    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;

    public LoadingDialog(Context context) {
        super(context);
    }


    /**
     * Runs from onCreate and calls super's setCancelable and setOnKeyListener directly, because
     * the overrides here only store values. The window is centered with a transparent background,
     * so only the layout's own drawing shows.
     */
    private void initViews() {
        setContentView(R.layout.layout_progressbar);
        loadingCircle = findViewById(R.id.loading_circle);
        loadingBg = (RelativeLayout) findViewById(R.id.loading_bg);
        super.setCancelable(cancelable);
        super.setOnKeyListener(this);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        initAnimations();
    }

    private void initAnimations() {
        // One full turn about the view's center every 2000 ms, repeating forever at constant
        // speed.
        rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(2000);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        // fillAfter keeps the background at full alpha after the 200 ms fade in; the fade out
        // below likewise leaves it invisible.
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setDuration(200);
        fadeInAnimation.setInterpolator(new LinearInterpolator());

        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setDuration(100);
        fadeOutAnimation.setInterpolator(new LinearInterpolator());
        // When the 100 ms fade out ends, the background animation is cleared and the dialog is
        // dismissed.
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                loadingBg.clearAnimation();
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyListener != null) {
            result = keyListener.onKey(dialog, keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && isShowing() && cancelable) {
            dismiss();
            return true;
        }
        return result;
    }

    @Override
    public void onStart() {
        // Fade and spin start before super.onStart, on the views found in onCreate.
        loadingBg.startAnimation(fadeInAnimation);
        loadingCircle.startAnimation(rotateAnimation);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // The spin stops at once, while the background keeps fading for 100 ms before the
        // animation listener dismisses.
        loadingCircle.clearAnimation();
        loadingBg.startAnimation(fadeOutAnimation);
        super.onStop();
    }

    @Override
    public void setCancelable(boolean flag) {
        // Only stores the flag. Super's flag was copied from it in initViews, so a later call
        // changes Back handling in onKey only.
        cancelable = flag;
    }

    @Override
    public void setOnKeyListener(DialogInterface.OnKeyListener listener) {
        keyListener = listener;
    }
}
