/*
 * Draws outlined, shadowed text with an optional gradient fill. A second TextView built from the
 * same attributes is given a stroke paint with a shadow and drawn first, then this view draws its
 * own text over it. Measure, layout and layout params are forwarded to that copy so both texts
 * line up. Measuring also copies the text across whenever it differs.
 */
package com.lanrezo.baselibrary.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrezo.baselibrary.R;

public class SpecialTextView extends TextView {

    private static final int DEFAULT_STROKE_COLOR = Color.parseColor("#a8a8a8");

    /**
     * Never attached to a window; it is only measured, laid out and drawn by the methods here.
     */
    private TextView strokeView = null;
    private int strokeColor = DEFAULT_STROKE_COLOR;
    private float strokeWidth = 2;

    private float shadowRadius = 5;
    private float shadowDx = 3;
    private float shadowDy = 3;
    private int shadowColor = 0xff000000;

    /**
     * 1 leaves the fill plain, 2 gives a top-to-bottom gradient and 3 a left-to-right one; any
     * other value acts like 1.
     */
    private int gradientModel = 1;
    private int gradientColor1 = 0xffffffff;
    private int gradientColor2 = 0xff000000;

    public SpecialTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpecialTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // When an attribute is absent, its dimension default is used as raw pixels.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpecialTextView);

        strokeColor = a.getColor(R.styleable.SpecialTextView_strokeColor,
                DEFAULT_STROKE_COLOR);
        strokeWidth = a.getDimension(R.styleable.SpecialTextView_strokeWidth, 2);

        shadowColor = a.getColor(R.styleable.SpecialTextView_shadowColor, 0xff000000);
        shadowRadius = a.getDimension(R.styleable.SpecialTextView_shadowRadius, 5);
        shadowDx = a.getDimension(R.styleable.SpecialTextView_shadowDx, 3);
        shadowDy = a.getDimension(R.styleable.SpecialTextView_shadowDy, 3);

        gradientModel = a.getInt(R.styleable.SpecialTextView_gradientModel, 1);
        gradientColor1 = a.getColor(R.styleable.SpecialTextView_gradientColor1,
                0xffffffff);
        gradientColor2 = a.getColor(R.styleable.SpecialTextView_gradientColor2,
                0xff000000);
        a.recycle();

        // Built with the same attributes and style as this view, so text size, font and padding
        // match before applyStyle changes the paint.
        strokeView = new TextView(context, attrs, defStyle);

        applyStyle();
    }

    /**
     * Sets stroke width, style, shadow and color on the copy. Gravity is copied from this view at
     * call time, so call this again after changing gravity or the stroke fields.
     */
    public void applyStyle() {
        TextPaint paint = strokeView.getPaint();
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        strokeView.setTextColor(strokeColor);
        strokeView.setGravity(getGravity());
    }

    protected void onDraw(Canvas canvas) {
        // The outline is drawn first, so the fill covers its inner half and leaves the outer
        // stroke and the shadow visible.
        strokeView.draw(canvas);
        super.onDraw(canvas);
    }

    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The shader is rebuilt only when bounds change, because the gradient spans the current
        // height or width. For example, model 2 at 60 px height runs from color1 at y 0 to color2
        // at y 60, clamped beyond.
        if (changed) {
            Shader textShader = null;
            switch (gradientModel) {
                case 1:
                    break;
                case 2:
                    textShader = new LinearGradient(0, 0, 0, getHeight(),
                            gradientColor1, gradientColor2, Shader.TileMode.CLAMP);
                    getPaint().setShader(textShader);
                    break;
                case 3:
                    textShader = new LinearGradient(0, 0, getWidth(), 0,
                            gradientColor1, gradientColor2, Shader.TileMode.CLAMP);
                    getPaint().setShader(textShader);
                    break;
            }
            strokeView.layout(left, top, right, bottom);
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // setText on this view does not reach the copy, so the text is synced here. postInvalidate
        // asks for a redraw with the new outline.
        CharSequence s1 = strokeView.getText();
        CharSequence s2 = getText();
        if (s1 == null || !s1.equals(s2)) {
            strokeView.setText(getText());
            postInvalidate();
        }
        // Measured with the same specs as this view, so both come out the same size.
        strokeView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        strokeView.setLayoutParams(params);
    }
}
