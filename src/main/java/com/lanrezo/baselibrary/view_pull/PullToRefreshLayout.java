/*
 * Lays out three children in order, a header, a content view implementing Pullable and a footer,
 * and shifts all three by the current pull. dispatchTouchEvent turns vertical drags into
 * headerOffset (positive, pulling down) or footerOffset (negative, pulling up), damped by
 * dragRatio. It also moves a state machine from INIT through RELEASE_TO_REFRESH or RELEASE_TO_LOAD
 * to REFRESHING or LOADING, calling the listener on release. A MessageTimer posts to scrollHandler
 * every 5 ms; scrollHandler eases the offset back toward zero, or holds it at the header or footer
 * height while work runs. The caller ends the work with refreshFinish or loadMoreFinish, which
 * shows the result and lets it scroll away.
 */
package com.lanrezo.baselibrary.view_pull;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrezo.baselibrary.R;
import com.live.utils.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 支持下拉刷新和上拉加载的布局，子View依次为头部、内容（实现Pullable）和尾部
 */
public class PullToRefreshLayout extends RelativeLayout {
    /**
     * Pull states. DONE marks a finished operation whose result still shows, until the offset
     * scrolls back to zero or a new drag passes below the trigger.
     */
    private static final int INIT = 0;
    private static final int RELEASE_TO_REFRESH = 1; // 释放刷新
    private static final int REFRESHING = 2; // 正在刷新
    private static final int RELEASE_TO_LOAD = 3; // 释放加载
    private static final int LOADING = 4; // 正在加载
    private static final int DONE = 5; // 操作完毕

    /**
     * refreshFinish and loadMoreFinish treat 0 as success and any other value as failure.
     */
    private static final int SUCCEED = 0; // 刷新或加载成功

    private int state = INIT;// 当前状态
    private View headerView; // 下拉头部
    private View footerView; // 上拉尾部
    /**
     * Downward pull in pixels, from 0 to the measured height; only one of the two offsets is
     * nonzero at a time.
     */
    public float headerOffset = 0; // 下拉距离
    /**
     * Upward pull as a negative number, from minus the measured height to 0.
     */
    private float footerOffset = 0;
    /**
     * These defaults are replaced on the first layout by the height of the first child of the
     * header and of the footer.
     */
    private float refreshDistance = 200;// 释放刷新的距离
    private float loadDistance = 200;// 释放加载的距离

    // 滑动控制
    private float downX; // 按下X
    private float downY; // 按下Y
    private float lastY; // 上次移动Y
    /**
     * Finger movement is divided by this value, recomputed on each move, so pulling gets harder
     * the further it goes.
     */
    private float dragRatio = 2;// 下拉阻尼系数
    /**
     * Null from each ACTION_DOWN until the first move decides the direction for the rest of the
     * gesture.
     */
    private Boolean horizontalSwipe = null;


    /**
     * Pixels moved per tick, recomputed on each tick from the current offset.
     */
    public float scrollSpeed = 8; // 回滚速度
    private MessageTimer timer; // 匀速滑动的Timer
    // 执行自动回滚的handler
    Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Speed is 8 + 5·tan(π/2 · offset / height). At height 1000 and offset 500, tan(π/4) =
            // 1 gives 13 px per 5 ms tick; near zero it tends to 8, so the return slows as it
            // ends.
            scrollSpeed = (float) (8 + 5 * Math.tan(Math.PI / 2 / getMeasuredHeight() * (headerOffset + Math.abs(footerOffset)))); // 慢慢的
            // While refreshing or loading, and without keepOffset, the offset stops at the header
            // or footer height and the timer is cancelled, keeping the spinning icon in view.
            if (!keepOffset) { // 刷新或加载时停在头部或尾部的高度
                // 高度到达下拉高度
                if (state == REFRESHING && headerOffset <= refreshDistance) {
                    headerOffset = refreshDistance;
                    timer.cancelTask();// 停止计时器
                } else if (state == LOADING && -footerOffset <= loadDistance) {
                    footerOffset = -loadDistance;
                    timer.cancelTask();
                }
            }

            // 正在回滚
            if (headerOffset > 0) {
                // Only one offset moves per tick, the header's first.
                headerOffset -= scrollSpeed;// 回滚速度
            } else if (footerOffset < 0) {
                footerOffset += scrollSpeed;
            }

            // 已经回滚到最顶部
            if (headerOffset < 0) {
                // An overshoot below zero is clamped to 0. State returns to INIT unless work is
                // still running, so a hidden header can still be REFRESHING.
                headerOffset = 0;
                headerPullIcon.clearAnimation();
                if (state != REFRESHING && state != LOADING) {
                    changeState(INIT);
                }
                timer.cancelTask();
                requestLayout();
            }

            // 已经回滚到最底部
            if (footerOffset > 0) {
                footerOffset = 0;
                footerArrow.clearAnimation();
                if (state != REFRESHING && state != LOADING) {
                    changeState(INIT);
                }
                timer.cancelTask();
                requestLayout();
            }

            LogUtil.logInfo("handle","handle");
            requestLayout();

            // Stops the timer once both offsets are exactly zero.
            if (headerOffset + Math.abs(footerOffset) == 0) {
                timer.cancelTask();
            }
        }
    };
    /**
     * Set when the user drags during a refresh or load. The hold above is then skipped, so the
     * view can scroll fully away while work goes on, unless ACTION_UP clears it after a release
     * beyond the trigger distance.
     */
    private boolean keepOffset = false; // 保持加载的头部

    // 布局view
    private View contentView; // content View
    private View headerPullIcon; // 下拉的箭头
    private View refreshingIcon; // 正在刷新的图标
    private TextView headerStateText; // 刷新结果：成功或失败
    private View headerStateIcon; // 刷新结果图标
    private View footerArrow; // 上拉的箭头
    private View footerLoadingIcon; // 正在加载的图标
    private TextView footerStateText; // 加载结果：成功或失败
    private View footerStateIcon; // 加载结果图标

    private RotateAnimation rotateAnimation; // 刷新和加载图标的旋转
    private RotateAnimation reverseAnimation; // 箭头翻转
    private boolean canPullDown = true;// 是否可下拉
    private boolean canPullUp = true;// 是否可上拉
    private boolean initialized = false;// 第一次加载
    private OnRefreshListener refreshListener;// 刷新监听器
    private Context context;
    /**
     * 0 normally. ACTION_POINTER_DOWN and ACTION_POINTER_UP set -1, which makes the next move skip
     * pulling and set it back to 0.
     */
    private int pointerState;

    public PullToRefreshLayout(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The first message goes out immediately, then one every 5 ms; any running task is replaced.
     */
    private void startTimer() {
        timer.schedule(5);
    }

    /**
     * The timer drives scrollHandler. Given the casts, both animation resources must have a rotate
     * root.
     */
    private void init(Context context) {
        this.context = context;
        timer = new MessageTimer(scrollHandler);
        reverseAnimation = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.reverse_anim);
        rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.rotating);
        LinearInterpolator lir = new LinearInterpolator();
        reverseAnimation.setInterpolator(lir);
        rotateAnimation.setInterpolator(lir);
    }

    /**
     * Re-allows both directions. Called on each ACTION_DOWN and on a move where neither pull
     * applies.
     */
    private void resetFlags() {
        // 可以上下拉拽
        canPullDown = true;
        canPullUp = true;
    }

    /**
     * These ids must exist inside the header and footer, because every state method below uses
     * these views.
     */
    private void initViews() {
        headerPullIcon = headerView.findViewById(R.id.pull_icon);
        headerStateText = (TextView) headerView.findViewById(R.id.state_tv);
        refreshingIcon = headerView.findViewById(R.id.refreshing_icon);
        headerStateIcon = headerView.findViewById(R.id.state_iv);
        footerArrow = footerView.findViewById(R.id.pullup_icon);
        footerStateText = (TextView) footerView.findViewById(R.id.loadstate_tv);
        footerLoadingIcon = footerView.findViewById(R.id.loading_icon);
        footerStateIcon = footerView.findViewById(R.id.loadstate_iv);
    }

    /**
     * 改变状态，例如顶部正在加载，底部上划即可显示释放加载
     *
     * @param to 新状态
     */
    private void changeState(int to) {
        // state is set before the views change. DONE falls to default and leaves the result icon
        // and text set by the finish methods.
        state = to;
        switch (state) {
            case INIT:
                headerStateIcon.setVisibility(View.GONE);
                headerStateText.setText(R.string.pull_to_refresh);
                headerPullIcon.clearAnimation();
                headerPullIcon.setVisibility(View.VISIBLE);
                footerStateIcon.setVisibility(View.GONE);
                footerStateText.setText(R.string.pullup_to_load);
                footerArrow.clearAnimation();
                footerArrow.setVisibility(View.VISIBLE);
                break;
            case RELEASE_TO_REFRESH:
                headerStateText.setText(R.string.release_to_refresh);
                headerPullIcon.startAnimation(reverseAnimation);
                break;
            case REFRESHING:
                headerPullIcon.clearAnimation();
                refreshingIcon.setVisibility(View.VISIBLE);
                headerPullIcon.setVisibility(View.INVISIBLE);
                refreshingIcon.startAnimation(rotateAnimation);
                headerStateText.setText(R.string.refreshing);
                break;
            case RELEASE_TO_LOAD:
                footerStateText.setText(R.string.release_to_load);
                footerArrow.startAnimation(reverseAnimation);
                break;
            case LOADING:
                footerArrow.clearAnimation();
                footerLoadingIcon.setVisibility(View.VISIBLE);
                footerArrow.setVisibility(View.INVISIBLE);
                footerLoadingIcon.startAnimation(rotateAnimation);
                footerStateText.setText(R.string.loading);
                break;
            default:
        }
    }

    /**
     * 刷新完成，refreshResult为0表示成功，其他表示失败
     */
    public void refreshFinish(int refreshResult) {
        // Stops the spinner and shows the result icon and text. If the header is still visible,
        // the result stays for 1000 ms before DONE and the scroll back; otherwise DONE and the
        // timer start at once. The delayed Handler needs the calling thread's looper, and views
        // change here, so call this from the main thread.
        refreshingIcon.clearAnimation();
        refreshingIcon.setVisibility(View.GONE);
        int resId;
        switch (refreshResult) {
            case SUCCEED:
                // 刷新成功
                headerStateIcon.setVisibility(View.VISIBLE);
                headerStateText.setText(R.string.refresh_succeed);
                resId = R.drawable.refresh_succeed;
                break;
            default:
                // 刷新失败
                headerStateIcon.setVisibility(View.VISIBLE);
                headerStateText.setText(R.string.refresh_fail);
                resId = R.drawable.refresh_failed;
                break;
        }
        headerStateIcon.setBackgroundResource(resId);
        // For example, a header held at 200 px shows the result for a second; a header already
        // scrolled to 0 goes straight to DONE.
        if (headerOffset > 0) {
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    changeState(DONE);
                    startTimer();
                }
            }.sendEmptyMessageDelayed(0, 1000);
        } else {
            changeState(DONE);
            startTimer();
        }
    }

    /**
     * 加载完成，refreshResult为0表示成功，其他表示失败
     */
    public void loadMoreFinish(int refreshResult) {
        // Mirrors refreshFinish for the footer, choosing the delay when footerOffset < 0.
        footerLoadingIcon.clearAnimation();
        footerLoadingIcon.setVisibility(View.GONE);
        int resId;
        switch (refreshResult) {
            case SUCCEED:
                // 加载成功
                footerStateIcon.setVisibility(View.VISIBLE);
                footerStateText.setText(R.string.load_succeed);
                resId = R.drawable.load_succeed;
                break;
            default:
                // 加载失败
                footerStateIcon.setVisibility(View.VISIBLE);
                footerStateText.setText(R.string.load_fail);
                resId = R.drawable.load_failed;
                break;
        }
        footerStateIcon.setBackgroundResource(resId);
        if (footerOffset < 0) {
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    changeState(DONE);
                    startTimer();
                }
            }.sendEmptyMessageDelayed(0, 1000);
        } else {
            changeState(DONE);
            startTimer();
        }
    }

    /**
     * 触摸滑动:主要控制向上和向下的滑动，然后调用super将触摸回传，否则将不能监听到滑动
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Sees every event before the children. Every path passes the event to super and returns
        // true, so this layout keeps receiving the whole gesture.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                /*
                 *  判断第一次是水平滑动还是竖直滑动，如果是水平，就由系统自动处理，如果是竖直，就由我自己处理，下面的Boolean就是这个作用
                 */
                if (horizontalSwipe == null) {
                    // Decided once per gesture: a first move of dx 10 and dy 4 marks it
                    // horizontal, and all later moves go straight to the children.
                    horizontalSwipe = Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY);
                }
                //左右滑动，已经不再是竖直了
                if (horizontalSwipe) {
                    super.dispatchTouchEvent(event);
                    return true;
                } else if (pointerState == 0) { // 没有多点触控时处理拉动

                    // Pulling down needs either a visible header, or content at its top with
                    // pulling down allowed and no load running. The cast requires the second child
                    // to implement Pullable.
                    if (headerOffset > 0 || (((Pullable) contentView)
                            .isAtTop() && canPullDown && state != LOADING)) {
                        // 可以下拉，正在加载的时候不能下拉
                        // 对实际滑动距离做缩小，造成用力拉的感觉
                        headerOffset += (event.getY() - lastY) / dragRatio;
                        // Pushing the header back past zero ends pulling down for this gesture,
                        // while canPullUp lets the same gesture go on into a footer pull.
                        if (headerOffset < 0) {
                            headerOffset = 0;
                            canPullDown = false; // 把拉动完置为false
                            canPullUp = true;
                        }
                        // Capped at the layout's measured height.
                        if (headerOffset > getMeasuredHeight()) {
                            headerOffset = getMeasuredHeight();
                        }
                        // Dragging during a refresh sets keepOffset; its field comment explains
                        // the effect.
                        if (state == REFRESHING) {
                            // 正在刷新的时候触摸移动
                            keepOffset = true;
                        }
                    } else if (footerOffset < 0 || (((Pullable) contentView)
                            .isAtBottom() && canPullUp && state != REFRESHING)) {
                        // 可以上拉，正在刷新的时候不能上拉
                        footerOffset += (event.getY() - lastY) / dragRatio;
                        // Mirrors the header case with the flags swapped.
                        if (footerOffset > 0) {
                            footerOffset = 0;
                            canPullDown = true;
                            canPullUp = false;
                        }
                        if (footerOffset < -getMeasuredHeight())
                            footerOffset = -getMeasuredHeight();
                        if (state == LOADING) {
                            // 正在加载的时候触摸移动
                            keepOffset = true;
                        }
                    } else
                        resetFlags();
                } else {
                    // A move after a pointer change only clears the flag. lastY is still updated
                    // below, so the next move measures from here and the offset does not jump.
                    pointerState = 0;
                }
                // After lastY, dragRatio becomes 2 + 2·tan(π/2 · offset / height): 2 at rest, 4 at
                // half height since tan(π/4) = 1, and rising without bound toward full height.
                lastY = event.getY();
                // 根据下拉距离改变比例
                dragRatio = (float) (2 + 2 * Math.tan(Math.PI / 2 / getMeasuredHeight() * (headerOffset + Math.abs(footerOffset))));
                // Relayout happens only while something is pulled, because onLayout reads the
                // offsets.
                if (headerOffset > 0 || footerOffset < 0)
                    requestLayout();

                // 下拉的距离大于释放距离时，状态变为释放，否则变为取消
                if (headerOffset > 0) {
                    // With a 200 px trigger, reaching 250 px in INIT gives RELEASE_TO_REFRESH, and
                    // dropping back to 150 returns INIT. DONE also returns to INIT below the
                    // trigger; REFRESHING is never changed here.
                    if (headerOffset <= refreshDistance && (state == RELEASE_TO_REFRESH || state == DONE)) {
                        changeState(INIT);
                    }
                    if (headerOffset >= refreshDistance && state == INIT) {
                        changeState(RELEASE_TO_REFRESH);
                    }
                } else if (footerOffset < 0) {

                    // The same rules apply to the footer, using -footerOffset.
                    if (-footerOffset <= loadDistance && (state == RELEASE_TO_LOAD || state == DONE)) {
                        changeState(INIT);
                    }
                    if (-footerOffset >= loadDistance && state == INIT) {
                        changeState(RELEASE_TO_LOAD);
                    }

                }

                // 因为刷新和加载操作不能同时进行，所以headerOffset和footerOffset不会同时不为0，因此这里用(headerOffset +
                // Math.abs(footerOffset))就可以不对当前状态作区分了
                if ((headerOffset + Math.abs(footerOffset)) > 8) {
                    // 防止下拉过程中误触发长按事件和点击事件
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
            // Stops any scroll back so the finger picks up the header or footer where it is, and
            // re-allows both directions.
            case MotionEvent.ACTION_DOWN:
                horizontalSwipe = null;
                downX = event.getX();
                downY = event.getY();
                lastY = downY;
                timer.cancelTask();
                pointerState = 0;
                resetFlags();
                break;
            case MotionEvent.ACTION_UP:
                // A release beyond the trigger distance clears keepOffset, so the scroll back
                // holds at the header or footer height again.
                if (headerOffset > refreshDistance || -footerOffset > loadDistance)
                    // 正在刷新时往下拉或者正在加载时往上拉，释放后下拉头不会隐藏
                    keepOffset = false;

                // changeState runs before the listener, so the spinner is already showing when
                // work starts. startTimer then runs for every release, either hiding the pull or
                // holding it at the trigger height.
                if (state == RELEASE_TO_REFRESH) {
                    changeState(REFRESHING);
                    // 刷新操作
                    if (refreshListener != null) {
                        refreshListener.onRefresh(this);
                    }
                } else if (state == RELEASE_TO_LOAD) {
                    changeState(LOADING);
                    // 加载操作
                    if (refreshListener != null) {
                        refreshListener.onLoadMore(this);
                    }
                }
                startTimer();
                break;
            case MotionEvent.ACTION_POINTER_DOWN: // 多点按下
            case MotionEvent.ACTION_POINTER_UP: // 多点放开
                // Any extra finger going down or up makes the next move skip pulling;
                // pointerState's comment has the details.
                pointerState = -1;
                break;
            default:
                break;
        }
        // 事件分发交给父类
        super.dispatchTouchEvent(event);
        // Returns true even when no child used the event; super has already received it, possibly
        // turned into ACTION_CANCEL.
        return true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The three children are picked up once inflated, so that a load finishing before the
        // first layout finds their views.
        headerView = getChildAt(0);
        contentView = getChildAt(1);
        footerView = getChildAt(2);
        initViews();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed by hand without calling super. With headerOffset 120 and a 200 px
        // header, the header spans -80 to 120, the content starts at 120 and the footer follows
        // the content; an upward pull moves all three up by the same amount.
        LogUtil.logInfo("Test","Test");
        // On the first layout the trigger distances are read.
        // Header and footer must be ViewGroups with at least one child.
        if (!initialized) {
            initialized = true;
            refreshDistance = ((ViewGroup) headerView).getChildAt(0).getMeasuredHeight();
            loadDistance = ((ViewGroup) footerView).getChildAt(0).getMeasuredHeight();
        }
        // 按拉动的偏移量依次布局头部、内容和尾部
        headerView.layout(0, (int) (headerOffset + footerOffset) - headerView.getMeasuredHeight(), headerView.getMeasuredWidth(), (int) (headerOffset + footerOffset));
        contentView.layout(0, (int) (headerOffset + footerOffset), contentView.getMeasuredWidth(), (int) (headerOffset + footerOffset) + contentView.getMeasuredHeight());
        footerView.layout(0, (int) (headerOffset + footerOffset) + contentView.getMeasuredHeight(), footerView.getMeasuredWidth(), (int) (headerOffset + footerOffset) + contentView.getMeasuredHeight() + footerView.getMeasuredHeight());

    }

    /**
     * Without a listener, a release still enters REFRESHING or LOADING, and the spinner shows
     * until a finish method is called.
     */
    public void setOnRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /**
     * onRefresh runs on a release past the header trigger and onLoadMore on one past the footer
     * trigger. Each is expected to end with refreshFinish or loadMoreFinish.
     */
    public static interface OnRefreshListener {
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    /**
     * 定时向handler发送消息的计时器
     */
    class MessageTimer {
        /**
         * One java.util.Timer thread per layout; tasks run on it, not on the main thread.
         */
        private Timer timer;
        private MessageTask task;
        private Handler handler;// handler

        public MessageTimer(Handler handler) {
            this.handler = handler;
            timer = new Timer();
        }

        /**
         * Does nothing when no task is scheduled; the Timer thread itself keeps running.
         */
        public void cancelTask() {
            if (task != null) {
                task.cancel();
                task = null;
            }
        }

        /**
         * Replaces the running task so ticks never double up; the first run is immediate.
         */
        public void schedule(long period) {
            if (task != null) {
                task.cancel();
                task = null;
            }
            task = new MessageTask(handler);
            timer.schedule(task, 0, period);
        }

        class MessageTask extends TimerTask {
            private Handler handler;// handler

            public MessageTask(Handler handler) {
                this.handler = handler;
            }

            @Override
            public void run() {// 向主线程发送空的消息
                // Runs on the Timer thread. sendToTarget queues the message on the handler's
                // looper, so scrollHandler's view work runs on the thread that created it.
                handler.obtainMessage().sendToTarget();
            }
        }
    }

}
