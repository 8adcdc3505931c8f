/*
 * Animates a page-curl turn between views supplied by an adapter. On each frame, dispatchDraw runs
 * calcPoints to build the fold geometry from touchPoint and the chosen corner. drawChild then
 * draws the current view outside the curl and the target view inside it with a shadow, and
 * drawBackShadow paints the folded-over back. startTurnPage binds the target page, starts a short
 * Scroller pull and, after a 200 ms delay, the full turn. computeScroll copies each scroller
 * position into touchPoint; when the animated turn ends it advances currentPosition with
 * wrap-around and notifies the listener. setAdapter must be called before startTurnPage, which
 * reads the adapter.
 */
package com.lanrezo.ppread.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Scroller;

@SuppressLint("ClickableViewAccessibility")
public class PageView extends FrameLayout {
	private int viewWidth = 360;// 窗口宽度
	private int viewHeight = 600;// 窗口高度
	/**
	 * Set only to 0 or to the view's width (cornerY: 0 or the height). setTouchPoint picks it from
	 * the half of the view that holds the touch, and calcPoints folds the page toward this corner.
	 */
	private int cornerX = 0;// 拖拽点对应的页脚
	private int cornerY = 0;
	/**
	 * Outline of the curled region. drawCurPage rebuilds it, and drawNextPageShadow and
	 * drawBackShadow use it as a clip, so the current view must be drawn first in each frame.
	 */
	private Path pagePath;
	GradientDrawable backShadowRight;// 翻起页背面阴影
	GradientDrawable backShadowLeft;

	GradientDrawable rightShadowGradient;// 下一页阴影
	GradientDrawable leftShadowGradient;

	GradientDrawable foldShadowFront;
	GradientDrawable foldShadowBack;

	GradientDrawable topShadowGradient;// 上下翻页阴影
	GradientDrawable bottomShadowGradient;
	Paint paint;
	Scroller scroller;

	/**
	 * The dragged corner of the page. It is reset to (0.01, 0.01) rather than (0, 0), which keeps
	 * cornerX - midX nonzero in calcPoints when the corner is the origin.
	 */
	PointF touchPoint = new PointF();
	PointF startPoint = new PointF();
	PointF controlPoint = new PointF();

	PointF vertexPoint = new PointF();
	PointF crossPoint = new PointF();
	PointF cornerPointX = new PointF();

	PointF cornerPointY = new PointF();
	PointF vertexPoint2 = new PointF();
	PointF crossPoint2 = new PointF();

	boolean turnToRight; // 是否向右翻页
	float midX, midY;
	/**
	 * Distance from the touch to the corner. A quarter of it sets the width of the next-page
	 * shadow strip.
	 */
	float touchDistance;
	int[] frontColors;
	int[] backColors;
	ColorMatrixColorFilter colorFilter;
	Matrix matrix;
	float[] matrixValues = {0, 0, 0, 0, 0, 0, 0, 0, 1.0f};
	/**
	 * Used as the length of every shadow strip, so a strip always spans the view whatever its
	 * rotation. onMeasure recomputes it.
	 */
	float diagonal = (float) Math.hypot(viewWidth, viewHeight);
	private Path shadowPath;
	/**
	 * Set by drawNextPageShadow and reused by drawBackShadow later in the same frame.
	 */
	float rotateDegrees;

	/**
	 * True only during the final automatic turn. While it is true, calcPoints skips its clamping,
	 * and computeScroll advances the page once the scroller finishes.
	 */
	private boolean isAnimating = false;
	private View curView = null;
	private View nextView = null;
	private View backView = null;
	private BaseAdapter adapter = null;
	private Context context;
	/**
	 * Zero-based index of the shown page. It is -1 when the adapter is empty or the start position
	 * is not positive.
	 */
	private int currentPosition = -1;
	private int pageCount = 0;

	public PageView(Context context) {
		super(context);
		this.context = context;
		initDrawables();
	}

	public PageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initDrawables();
	}

    // 开始自动滑动
	private void startAutoScroll(int speed) {
		int dx, dy;
		// The corner sets the end point one view width past the opposite edge. With the right
		// corner, width 360 and touch x 120, dx = -(360 + 120) = -480, so x ends at -360. From the
		// left corner, x ends at 720.
		if (cornerX > 0) {
			dx = -(int) (viewWidth + touchPoint.x);
		} else {
			dx = (int) (viewWidth - touchPoint.x + viewWidth);
		}

		// The touch ends at the corner's own edge: y = viewHeight for bottom corners, or y = 1 for
		// top corners.
		if (cornerY > 0) {
			dy = (int) (viewHeight - touchPoint.y);
		} else {
			dy = (int) (1 - touchPoint.y);
		}
		scroller.startScroll((int) touchPoint.x, (int) touchPoint.y, dx, dy, speed);
	}
	
    // 绘制下一页阴影
	private void drawNextPageShadow(Canvas canvas, View nextPage) {
		// Region between the fold line and the corner, where the target page shows through.
		// Intersected with pagePath, it limits the target view and its shadow to the curled area.
		shadowPath.reset();
		shadowPath.moveTo(startPoint.x, startPoint.y);
		shadowPath.lineTo(vertexPoint.x, vertexPoint.y);
		shadowPath.lineTo(vertexPoint2.x, vertexPoint2.y);
		shadowPath.lineTo(cornerPointX.x, cornerPointX.y);
		shadowPath.lineTo(cornerX, cornerY);
		shadowPath.close();
		// Angle of the fold line. Rotating the canvas by it lines the axis-aligned shadow strip up
		// with the fold.
		rotateDegrees = (float) Math.toDegrees(Math.atan2(controlPoint.x - cornerX, cornerPointY.y - cornerY));
		int left;
		int right;
		GradientDrawable shadowDrawable;
		if (turnToRight) {
			left = (int) startPoint.x;
			// The strip extends a quarter of touchDistance away from the fold, on the side that
			// depends on turnToRight. For example, a distance of 200 gives a 50 px strip.
			right = (int) (startPoint.x + touchDistance / 4);
			shadowDrawable = leftShadowGradient;
		} else {
			left = (int) (startPoint.x - touchDistance / 4);
			right = (int) startPoint.x;
			shadowDrawable = rightShadowGradient;
		}
		canvas.save();
		canvas.clipPath(pagePath);
		canvas.clipPath(shadowPath, Region.Op.INTERSECT);

		nextPage.draw(canvas);
		canvas.rotate(rotateDegrees, startPoint.x, startPoint.y);
		shadowDrawable.setBounds(left, (int) startPoint.y, right, (int) (startPoint.y + diagonal));
		shadowDrawable.draw(canvas);
		canvas.restore();
	}

    // 绘制当前页
	private void drawCurPage(Canvas canvas, View curPage, Path pathPage) {
		pagePath.reset();
		pagePath.moveTo(startPoint.x, startPoint.y);

		pagePath.quadTo(controlPoint.x, controlPoint.y, crossPoint.x, crossPoint.y);
		pagePath.lineTo(touchPoint.x, touchPoint.y);
		pagePath.lineTo(crossPoint2.x, crossPoint2.y);
		pagePath.quadTo(cornerPointY.x, cornerPointY.y, cornerPointX.x, cornerPointX.y);
		pagePath.lineTo(cornerX, cornerY);
		pagePath.close();
		canvas.save();
		canvas.clipPath(pathPage, Region.Op.XOR);
		curPage.draw(canvas);
		canvas.restore();
	}

    // 绘制翻起页背面阴影
	private void drawBackShadow(Canvas canvas, View backPage) {
		int left, right;
		float degree;
		// Shadow width is the smaller of two values: half the horizontal gap between startPoint
		// and controlPoint, and half the vertical gap between cornerPointX and cornerPointY. The
		// int casts truncate the midpoints.
		float width = Math.min(Math.abs((int) (startPoint.x + controlPoint.x) / 2 - controlPoint.x),
				Math.abs((int) (cornerPointX.y + cornerPointY.y) / 2 - cornerPointY.y));
		// Outline of the folded flap, from the two curve midpoints through the crossing points to
		// the touch.
		shadowPath.reset();
		shadowPath.moveTo(vertexPoint2.x, vertexPoint2.y);
		shadowPath.lineTo(vertexPoint.x, vertexPoint.y);
		shadowPath.lineTo(crossPoint.x, crossPoint.y);
		shadowPath.lineTo(touchPoint.x, touchPoint.y);
		shadowPath.lineTo(crossPoint2.x, crossPoint2.y);
		shadowPath.close();
		GradientDrawable shadowDrawable;
		if (turnToRight) {
			left = (int) (startPoint.x - 1);
			right = (int) (startPoint.x + width + 1);
			shadowDrawable = backShadowLeft;
		} else {
			left = (int) (startPoint.x - width - 1);
			right = (int) (startPoint.x + 1);
			shadowDrawable = backShadowRight;
		}
		canvas.save();
		canvas.clipPath(pagePath);
		canvas.clipPath(shadowPath, Region.Op.INTERSECT);
		// Rotation of the back page: the direction from the touch to cornerPointY, turned by 90
		// degrees. A further 180 degrees is taken off for top corners so the page is not drawn
		// upside down.
		degree = (float) Math.toDegrees(Math.atan2(cornerPointY.y - touchPoint.y, cornerPointY.x - touchPoint.x) + Math.PI / 2);

		if (cornerY == 0) {
			degree = degree - 180;
		}
		matrix.reset();
		// A one-point polyToPoly is a pure translation. It moves the horizontally opposite corner
		// onto the touch; with cornerX = 360 and cornerY = 0, the point (0, 0) lands on the touch.
		// The rotation about the touch follows.
		float[] src = {Math.abs(viewWidth - cornerX), cornerY};
		float[] dst = {touchPoint.x, touchPoint.y};
		matrix.setPolyToPoly(src, 0, dst, 0, 1);
		matrix.postRotate(degree, touchPoint.x, touchPoint.y);
		canvas.save();
		canvas.concat(matrix);
		if (backPage != null) {
			backPage.draw(canvas);
		}
		canvas.restore();
		canvas.rotate(rotateDegrees, startPoint.x, startPoint.y);
		shadowDrawable.setBounds(left, (int) startPoint.y, right, (int) (startPoint.y + diagonal));
		shadowDrawable.draw(canvas);
		canvas.restore();
	}

    // 初始化
	private void initDrawables() {
		pagePath = new Path();
		shadowPath = new Path();
		initGradients();
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		ColorMatrix cm = new ColorMatrix();
		float[] array = {0.55f, 0, 0, 0, 80.0f, 0, 0.55f, 0, 0, 80.0f, 0, 0, 0.55f, 0, 80.0f, 0, 0, 0, 0.2f, 0};
		cm.set(array);
		colorFilter = new ColorMatrixColorFilter(cm);
		matrix = new Matrix();
		scroller = new Scroller(getContext());
		touchPoint.x = 0.01f;
		touchPoint.y = 0.01f;
	}

    // 重新计算关键点的位置
	private void calcPoints() {
		// Worked example for corner (360, 600) and touch (200, 400). The midpoint is (280, 500).
		// controlPoint.x = 280 - 100·100/80 = 155, which is where the perpendicular bisector of
		// the touch-corner segment meets the edge y = cornerY. cornerPointY.y = 500 - 80·80/100 =
		// 436, where it meets x = cornerX.
		midX = (touchPoint.x + cornerX) / 2;
		midY = (touchPoint.y + cornerY) / 2;
		controlPoint.x = midX - (cornerY - midY) * (cornerY - midY) / (cornerX - midX);
		controlPoint.y = cornerY;
		cornerPointY.x = cornerX;
		// A touch level with the corner would divide by zero, so 0.1 replaces the divisor. This
		// pushes cornerPointY far off the view.
		if (cornerY - midY == 0)
			cornerPointY.y = midY - (cornerX - midX) * (cornerX - midX) / 0.1F;
		else
			cornerPointY.y = midY - (cornerX - midX) * (cornerX - midX) / (cornerY - midY);
		// startPoint lies beyond controlPoint, half the control-to-corner distance further on. In
		// the example, 155 - 205/2 = 52.5.
		startPoint.x = controlPoint.x - (cornerX - controlPoint.x) / 2;
		startPoint.y = cornerY;

		// While the page is being dragged, startPoint is kept inside the width. The touch offset
		// from the corner is scaled by viewWidth / startPoint.x, keeping its direction, and the
		// points are recomputed. The automatic turn skips this so it can leave the view.
		if (!isAnimating && (touchPoint.x > 0 && touchPoint.x < viewWidth)) {
			if (startPoint.x < 0 || startPoint.x > viewWidth) {
				if (startPoint.x < 0)
					startPoint.x = viewWidth - startPoint.x;
				float f1 = Math.abs(cornerX - touchPoint.x);
				float f2 = viewWidth * f1 / startPoint.x;
				touchPoint.x = Math.abs(cornerX - f2);
				float f3 = Math.abs(cornerX - touchPoint.x) * Math.abs(cornerY - touchPoint.y) / f1;
				touchPoint.y = Math.abs(cornerY - f3);
				midX = (touchPoint.x + cornerX) / 2;
				midY = (touchPoint.y + cornerY) / 2;
				controlPoint.x = midX - (cornerY - midY) * (cornerY - midY) / (cornerX - midX);
				controlPoint.y = cornerY;
				cornerPointY.x = cornerX;
				if (cornerY - midY == 0)
					cornerPointY.y = midY - (cornerX - midX) * (cornerX - midX) / 0.1F;
				else
					cornerPointY.y = midY - (cornerX - midX) * (cornerX - midX) / (cornerY - midY);
				startPoint.x = controlPoint.x - (cornerX - controlPoint.x) / 2;
			}
		}

		cornerPointX.x = cornerX;
		// Mirrors startPoint on the vertical edge. In the example, 436 - (600 - 436)/2 = 354.
		cornerPointX.y = cornerPointY.y - (cornerY - cornerPointY.y) / 2;
		touchDistance = (float) Math.hypot(touchPoint.x - cornerX, touchPoint.y - cornerY);
		// Each call returns a new PointF, so crossPoint and crossPoint2 are replaced every frame.
		// They lie where the touch-to-control lines cross the startPoint to cornerPointX line.
		crossPoint = getCrossPoint(touchPoint, controlPoint, startPoint, cornerPointX);
		crossPoint2 = getCrossPoint(touchPoint, cornerPointY, startPoint, cornerPointX);
		// Each vertex is the midpoint (t = 0.5) of a quadratic Bezier: a quarter of the start,
		// half the control point and a quarter of the end.
		vertexPoint.x = (startPoint.x + controlPoint.x * 2 + crossPoint.x) / 4;
		vertexPoint.y = (controlPoint.y * 2 + startPoint.y + crossPoint.y) / 4;

		vertexPoint2.x = (cornerPointX.x + cornerPointY.x * 2 + crossPoint2.x) / 4;
		vertexPoint2.y = (cornerPointY.y * 2 + cornerPointX.y + crossPoint2.y) / 4;
	}

    // 初始化阴影
	private void initGradients() {
		int[] mBackShadowColors = {0x333333, 0xb0333333};
		backShadowRight = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, mBackShadowColors);
		backShadowRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		backShadowLeft = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, mBackShadowColors);
		backShadowLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		backColors = new int[]{0xff111111, 0x111111};
		rightShadowGradient = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, backColors);
		rightShadowGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		leftShadowGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, backColors);
		leftShadowGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		frontColors = new int[]{0x80111111, 0x111111};
		foldShadowFront = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, frontColors);
		foldShadowFront.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		foldShadowBack = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, frontColors);
		foldShadowBack.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		topShadowGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, frontColors);
		topShadowGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		bottomShadowGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, frontColors);
		bottomShadowGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	}

	private void resetPages() {
		// Rebinds curView to currentPosition, passing the old view for reuse, and returns the curl
		// to the origin corner.
		curView = adapter.getView(currentPosition, curView, null);
		touchPoint.x = 0.01f;
		touchPoint.y = 0.01f;
		cornerX = 0;
		cornerY = 0;
		PageView.this.postInvalidate();
	}

    // 计算直线交点
	public PointF getCrossPoint(PointF p1, PointF p2, PointF p3, PointF p4) {
		PointF CrossPoint = new PointF();
		float a1 = (p2.y - p1.y) / (p2.x - p1.x);
		float b1 = (p1.x * p2.y - p2.x * p1.y) / (p1.x - p2.x);
		float a2 = (p4.y - p3.y) / (p4.x - p3.x);
		float b2 = (p3.x * p4.y - p4.x * p3.y) / (p3.x - p4.x);
		CrossPoint.x = (b2 - b1) / (a1 - a2);
		CrossPoint.y = a1 * CrossPoint.x + b1;
		return CrossPoint;
	}

    // 停止滑动
	public void stopScroll() {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
	}

	/**
	 * Sets only the corner and the direction, not touchPoint. A point on the exact middle goes to
	 * the 0 side: with width 360, x = 180 gives cornerX = 0. turnToRight holds for the bottom-left
	 * and top-right corners.
	 */
	public void setTouchPoint(float x, float y) {
		if (x <= viewWidth / 2) {
			cornerX = 0;
		} else {
			cornerX = viewWidth;
		}
		if (y <= viewHeight / 2) {
			cornerY = 0;
		} else {
			cornerY = viewHeight;
		}

		if ((cornerX == 0 && cornerY == viewHeight) || (cornerX == viewWidth && cornerY == 0))
			turnToRight = true;
		else
			turnToRight = false;
	}

    // 设置适配器
	public void setAdapter(BaseAdapter adapter, int initPosition) {
		this.adapter = adapter;
		pageCount = this.adapter.getCount();
		curView = null;
		nextView = null;
		backView = null;
		removeAllViews();
		// initPosition counts from 1. A value above the count falls back to the first page.
		if (pageCount == 0 || initPosition <= 0) {
			currentPosition = -1;
		} else {
			if (initPosition > pageCount) {
				currentPosition = 0;
				curView = this.adapter.getView(currentPosition, null, null);
				// curView is added first, so drawChild handles it first and pagePath is ready
				// before the other children use it.
				addView(curView);
				if (pageCount > 1) {
					nextView = this.adapter.getView(currentPosition + 1, null, null);
					// Two separate views of the same page are needed: one is drawn as the page
					// underneath, the other as the back of the flap.
					backView = this.adapter.getView(currentPosition + 1, null, null);
					addView(nextView);
					addView(backView);
				}
			} else {
				currentPosition = initPosition - 1;
				curView = this.adapter.getView(currentPosition, null, null);
				addView(curView);
				if (pageCount > 1) {
					// For pageCount 5 and initPosition 5, currentPosition is 4 and the page
					// underneath wraps to 0.
					if (initPosition == pageCount) { // 如果是最后一页
						nextView = this.adapter.getView(0, null, null);
						backView = this.adapter.getView(0, null, null);
					} else {
						nextView = this.adapter.getView(currentPosition + 1, null, null);
						backView = this.adapter.getView(currentPosition + 1, null, null);
					}

					addView(nextView);
					addView(backView);
				}
			}
			
			// The views that are not current start disabled and hidden until a turn makes them
			// visible.
			if (nextView != null) {
				if (nextView instanceof ViewGroup) {
					for (int i = 0; i < ((ViewGroup) nextView).getChildCount(); i++) {
						View anyView = ((ViewGroup) nextView).getChildAt(i);
						anyView.setEnabled(false);
					}
				} else {
					nextView.setEnabled(false);
				}
				nextView.setVisibility(GONE);
			}
			if (backView != null) {
				if (backView instanceof ViewGroup) {
					for (int i = 0; i < ((ViewGroup) backView).getChildCount(); i++) {
						View anyView = ((ViewGroup) backView).getChildAt(i);
						anyView.setEnabled(false);
					}
				} else {
					backView.setEnabled(false);
				}
				backView.setVisibility(GONE);
			}
		}
		touchPoint.x = 0.01f;
		touchPoint.y = 0.01f;
		cornerX = 0;
		cornerY = 0;
		PageView.this.postInvalidate();
	}

	public void startTurnPage(final boolean next) {
		resetPages();
		stopScroll();
		if (next) { // 如果是下一页
            // The target page wraps at both ends: next from the last page is 0, and previous from
            // page 0 is the last page.
            if (currentPosition == pageCount - 1) {
				nextView = adapter.getView(0, nextView, null);
				backView = adapter.getView(0, backView, null);
			} else {
				nextView = adapter.getView(currentPosition + 1, nextView, null);
				backView = adapter.getView(currentPosition + 1, backView, null);
			}
		} else { // 如果是上一页
			if (currentPosition == 0) {
				nextView = adapter.getView(pageCount - 1, nextView, null);
				backView = adapter.getView(pageCount - 1, backView, null);
			} else {
				nextView = adapter.getView(currentPosition - 1, nextView, null);
				backView = adapter.getView(currentPosition - 1, backView, null);
			}
		}
		nextView.setVisibility(VISIBLE);
		backView.setVisibility(VISIBLE);
		// Kept false during the pull, so calcPoints clamps it and computeScroll does not advance
		// the page.
		isAnimating = false;
		// A next turn starts at the top-right corner and a previous turn at the bottom-left.
		// setTouchPoint turns these into cornerX/cornerY and sets turnToRight to true for both.
		float x = next ? viewWidth : 0;
		float y = next ? 0 : viewHeight;
		setTouchPoint(x, y);
		touchPoint.x = x;
		touchPoint.y = y;
		if (next) {
			// Animates a short pull of one third of the view toward the center first. After 200 ms
			// the background thread has the UI thread start the full turn.
			scroller.startScroll((int) touchPoint.x, (int) touchPoint.y, -viewWidth / 3, viewHeight / 3, 1000);
		} else {
			scroller.startScroll((int) touchPoint.x, (int) touchPoint.y, viewWidth / 3, -viewHeight / 3, 1000);
		}
		PageView.this.postInvalidate();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// touchPoint, isAnimating and the scroller are written on the UI thread, which reads
				// them in computeScroll and dispatchDraw.
				PageView.this.post(new Runnable() {
					@Override
					public void run() {
						if (next) {
							// startAutoScroll then restarts the scroller, replacing the pull. From
							// (W/3, H/3) against the top-right corner, the next turn ends at (-W,
							// 1). From (2W/3, 2H/3), the previous turn ends at (2W, H).
							touchPoint.x = viewWidth * 1 / 3;
							touchPoint.y = viewHeight * 1 / 3;
						} else {
							touchPoint.x = viewWidth * 2 / 3;
							touchPoint.y = viewHeight * 2 / 3;
						}
						isAnimating = true;
						startAutoScroll(600);
						PageView.this.postInvalidate();
					}
				});
			}
		}).start();
	}

    /**
     * A left corner means a turn to the previous page, which is how computeScroll picks the
     * direction.
     */
    public boolean isTouchOnLeft(){
        return cornerX <= 0;
    }

	@Override
	public void computeScroll() {
		super.computeScroll();
		// Each interpolated scroller point becomes the new touch and triggers another frame until
		// the scroll ends.
		if (scroller.computeScrollOffset()) {
			float x = scroller.getCurrX();
			float y = scroller.getCurrY();
			touchPoint.x = x;
			touchPoint.y = y;
			PageView.this.postInvalidate();
		}
		// Only the automatic turn advances the page; the initial pull never does. With pageCount
		// 5, a next turn from index 4 gives 0.
		if (isAnimating && scroller.isFinished()) {
			// 动画结束
			isAnimating = false;
			if (isTouchOnLeft()) {
				// 上一页
				currentPosition = currentPosition == 0 ? (pageCount - 1) : (currentPosition - 1);
			} else {
				currentPosition = currentPosition == pageCount - 1 ? 0 : (currentPosition + 1);
			}
			// 屏蔽触摸事件
			if (curView != null) {
                if (curView instanceof ViewGroup){
                    for (int n = 0; n < ((ViewGroup) curView).getChildCount(); n++){
                        ((ViewGroup) curView).getChildAt(n).setEnabled(false);
                    }
                } else {
                    curView.setEnabled(false);
                }
            }
			// Called on the UI thread at the end of each completed turn.
			if (pageListener != null){
				pageListener.onFlipFinished();
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Geometry is computed before any child is drawn, so every draw helper sees the same
		// frame's points. The flap is drawn only with more than one page, because backView exists
		// only then.
		calcPoints();
		super.dispatchDraw(canvas);
		if (pageCount > 1) {
			drawBackShadow(canvas, backView);
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Returns true without calling super, so children appear only through these clipped
		// helpers.
		if (child.equals(curView))
			drawCurPage(canvas, child, pagePath);
		else
			drawNextPageShadow(canvas, child);
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The measured size replaces the 360x600 defaults, and the shadow length follows it.
		viewWidth = this.getMeasuredWidth();
		viewHeight = this.getMeasuredHeight();
		diagonal = (float) Math.hypot(viewWidth, viewHeight);
	}

	/**
	 * Sets the index directly. Later turns and wrap-around treat it as zero-based within
	 * pageCount.
	 */
	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}
	
	public interface PageFlipListener{
		void onFlipFinished();
	}
	
	private PageFlipListener pageListener;

	public void setListener(PageFlipListener listener){
		this.pageListener = listener;
	}
}
