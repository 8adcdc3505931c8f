/*
 * Shows one article split into flippable pages, restoring and saving the reader's page per news
 * id, with tap, button and voice navigation and a zoomable image overlay. onCreate restores the
 * saved page from ReadNewsDao and requests the article; onLoaded stores the text and schedules a
 * delayed rebuild through ReadHandler; buildPages paginates by measuring with contentView and
 * hands the pages to PageView through a new NewsDetailAdapter. Taps, adapter callbacks and
 * recognized voice words all go through showNextPage or showPrevPage, which wrap around and
 * persist the page. Voice control depends on the listening flag: an asr.exit event restarts
 * recognition while it is set, onPause clears it, and onResume sets it again from the toggle
 * button's label.
 */
package com.lanrezo.ppread.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.bm.library.Info;
import com.bm.library.PhotoView;
import com.squareup.picasso.Picasso;
import com.lanrezo.baselibrary.utils.DensityHelper;
import com.lanrezo.baselibrary.utils.PermissionUtils;
import com.lanrezo.ppread.R;
import com.lanrezo.ppread.adapter.NewsDetailAdapter;
import com.lanrezo.ppread.api.ArticleDetailApi;
import com.lanrezo.ppread.commom.act.BaseActivity;
import com.lanrezo.ppread.db.ReadNewsDao;
import com.lanrezo.ppread.util.SpeechConfig;
import com.lanrezo.ppread.util.TextPaginator;
import com.lanrezo.ppread.util.similiar.SimiliarCompare;
import com.lanrezo.ppread.view.PageView;
import com.live.utils.LogUtil;
import com.live.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @describe 文章阅读页面界面
 */
public class ReadActivity extends BaseActivity implements EventListener, ArticleDetailApi.ArticleDetailCallback, PageView.PageFlipListener {

    /**
     * 翻页视图
     */
    private PageView pageView;
    /**
     * activity的根布局
     */
    private View readRootView;
    /**
     * 声控开关按钮
     */
    private Button goPageButton;
    /**
     * 新闻标题TextView
     */
    private TextView titleView;
    /**
     * 显示页码的TextView
     */
    private TextView pageIndexView;
    /**
     * 测量字符串是否超出界面宽度的TextView
     */
    private TextView contentView;
    /**
     * Recreated on each buildPages and null until the first build, which is why onFlipFinished and
     * onDestroy check it first.
     */
    private NewsDetailAdapter pageAdapter;
    /**
     * 记录阅读新闻的数据库操作类
     */
    private ReadNewsDao readNewsDao;
    /**
     * Delays repagination; set to null in onDestroy so schedulePageBuild posts nothing afterwards.
     */
    private ReadHandler handler;

    private GestureDetector gestureDetector;

    /**
     * Empty until onLoaded supplies the trimmed article text.
     */
    private String articleText = "";
    private List<String> imageUrls;
    /**
     * pageCount is kept at least 1; currentPage is 1-based, restored from the database in onCreate
     * and reset to 1 by buildPages when it exceeds pageCount.
     */
    private int pageCount = 1;
    private int currentPage = 1;
    /**
     * Passed to TextView.setTextSize(float), which reads it as sp; it starts at 20 and cycles
     * between 18 and 22.
     */
    private float textSize;

    /**
     * Read from the "newsKey" extra, 0 when absent; keys both the saved-page row and the detail
     * request.
     */
    private int newsId;

    private ArticleDetailApi detailApi;

    /**
     * Both animations are shared by showImage, the overlay click and onBackPressed; the fade-out
     * listener hides backgroundView when it ends.
     */
    private AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
    private AlphaAnimation fadeOutAnimation = new AlphaAnimation(1, 0);

    private View parentView;
    private View backgroundView;
    private PhotoView photoView;
    /**
     * Thumbnail position captured in showImage, so closing the overlay animates the photo back to
     * where it came from.
     */
    private Info photoInfo;

    //语音识别相关
    private EventManager eventManager;//百度语音事件管理器
    /**
     * Recomputed on every startAsr call.
     */
    protected boolean decoderEnabled = false;//是否开启了解码器
    /**
     * True while the user has voice control switched on; it decides whether asr.exit restarts
     * recognition.
     */
    private boolean listening = false;

    /**
     * Sends asr.start with a JSON parameter string; recognition results come back through onEvent.
     */
    private void startAsr() {
        // "decoder" 2 (Baidu's offline recognition) is sent only when no network is available.
        decoderEnabled = !SpeechConfig.isNetworkAvailable();
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        if (decoderEnabled) {
            params.put("decoder", 2);
        }
        params.put("accept-audio-volume", false);
        params.put("vad.endpoint-timeout", 0);

        String json = new JSONObject(params).toString();
        eventManager.send("asr.start", json, null, 0, 0);
    }

    /**
     * Ends the current recognition; butOnClick and the asr.exit restart use it.
     */
    private void stopAsr() {
        eventManager.send("asr.stop", null, null, 0, 0);
    }

    /**
     * Loads the keyword grammar from assets; called once in onCreate and paired with
     * unloadKeywordSpotter in onDestroy.
     */
    private void loadKeywordSpotter() {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("decoder", 2);
        params.put("grammar", "assets://baidu_speech_grammar.bsg");
        String json = new JSONObject(params).toString();
        eventManager.send("asr.kws.load", json, null, 0, 0);
    }

    private void unloadKeywordSpotter() {
        eventManager.send("asr.kws.unload", null, null, 0, 0);
    }

    /**
     * 增加文字大小
     */
    private void increaseTextSize() {
        textSize += 2;
        // Sizes cycle 20, 22, 18, 20...: 22 + 2 = 24 wraps to 18.
        if (textSize > 22) {
            textSize = 18;
        }
        // The size must be set on contentView before paginating, because TextPaginator measures
        // lines with this view.
        contentView.setTextSize(textSize);
        this.schedulePageBuild();
    }

    /**
     * 跳转到上一页
     */
    private void showPrevPage() {
        // With a single page there is nothing to flip, so a toast is shown instead. PageView gets
        // the 0-based index of the page on screen before movePrevPage changes currentPage.
        if (pageCount > 1) {
            pageView.setCurrentPosition(currentPage - 1);
            pageView.startTurnPage(false);
            movePrevPage();
        } else {
            ToastUtil.show(this, "当前内容只有一页，无法翻页");
        }
    }

    /**
     * 跳转到下一页
     */
    private void showNextPage() {
        // Same order as showPrevPage: the animation starts from the current page, then currentPage
        // advances and is saved.
        if (pageCount > 1) {
            pageView.setCurrentPosition(currentPage - 1);
            pageView.startTurnPage(true);
            moveNextPage();
        } else {
            ToastUtil.show(this, "当前内容只有一页，无法翻页");
        }
    }

    /**
     * 显示加载状态，并在1秒后重新分页
     */
    private void schedulePageBuild() {
        // The loading state stays until buildPages hides it. Removing message 0 first merges quick
        // requests, so three size taps within one second cause a single rebuild one second after
        // the last tap.
        showLoading();
        if (handler != null) {
            handler.removeMessages(0);
            Message msg = handler.obtainMessage();
            msg.what = 0;
            handler.sendMessageDelayed(msg, 1000);
        }
    }

    /**
     * 构建页面数据
     * 计算出总共有多少页、填充数据给PageAdapter并更新页码TextView的数据
     */
    private void buildPages() {
        TextPaginator paginator = new TextPaginator();
        // Line breaks depend on contentView's current text size, line spacing and letter spacing.
        List<List<String>> pages = paginator.paginate(contentView, this.articleText);
        //需要显示的页数
        pageCount = pages.size() == 0 ? 1 : pages.size();
        // For example, a saved page 7 after enlarging the text to 5 pages goes back to page 1.
        if (currentPage > pageCount) {
            currentPage = 1;
        }

        // The adapter forwards its own single tap, double tap and image tap events to the same
        // handlers as the activity's gesture detector.
        pageAdapter = new NewsDetailAdapter(this, pages, this.imageUrls, textSize);
        pageAdapter.setListener(new NewsDetailAdapter.NewsDetailListener() {
            @Override
            public void onSingleTap() {
                showNextPage();
            }

            @Override
            public void onImageClick(ImageView v, String uri) {
                // The thumbnail's view info is passed so the overlay can animate out of that
                // thumbnail.
                showImage(uri, PhotoView.getImageViewInfo(v));
            }

            @Override
            public void onDoubleTap() {
                showPrevPage();
            }

        });
        // currentPage is passed here 1-based, while showPrevPage and showNextPage pass currentPage
        // - 1 to setCurrentPosition.
        pageView.setAdapter(pageAdapter, currentPage);
        pageIndexView.setText(currentPage + "/" + pageCount);
        this.hideLoading();
    }

    /**
     * 跳转到上一页
     */
    private void movePrevPage() {
        // Wraps backwards: page 1 of 5 becomes 5. The new page is written to the database right
        // away, so reopening the article resumes here.
        currentPage = currentPage == 1 ? pageCount : currentPage - 1;
        readNewsDao.updateCurrentPage(currentPage, newsId);
        pageIndexView.setText(currentPage + "/" + pageCount);
    }

    /**
     * 跳转到下一页
     */
    private void moveNextPage() {
        // Wraps forwards: page 5 of 5 becomes 1, then it is saved and shown like movePrevPage.
        currentPage = currentPage == pageCount ? 1 : currentPage + 1;
        readNewsDao.updateCurrentPage(currentPage, newsId);
        pageIndexView.setText(currentPage + "/" + pageCount);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_activity_read);
        // 请求权限
        PermissionUtils.requestPermissions(this, 0, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Defaults to 0 when the extra is missing.
        newsId = getIntent().getIntExtra("newsKey", 0);
        detailApi = new ArticleDetailApi(this);
        readNewsDao = new ReadNewsDao(this);
        readRootView = findViewById(R.id.activity_read);
        //<editor-fold desc="布局控件">
        titleView = (TextView) findViewById(R.id.tx_title);
        pageIndexView = (TextView) findViewById(R.id.tx_page);
        contentView = (TextView) findViewById(R.id.readview);
        pageView = (PageView) findViewById(R.id.read_viewpager);
        goPageButton = (Button) findViewById(R.id.bt_go_page);
        //</editor-fold>

        titleView.setText("阅读APP");

        // Extra line spacing of 14sp converted to pixels; setLetterSpacing is only called on API
        // 21 and above, where it exists.
        contentView.setLineSpacing(DensityHelper.spToPx(this, 14), 1.0f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            contentView.setLetterSpacing(0.2f);
        }
        //初始化字体大小为20sp
        this.textSize = 20f;
        //设置字体大小
        contentView.setTextSize(this.textSize);
        contentView.setText(articleText);
        pageView.setListener(this);

        if (handler == null) {
            handler = new ReadHandler(this);
        }

        // 初始化EventManager对象
        eventManager = EventManagerFactory.create(this, "asr");
        // 注册自己的输出事件类
        eventManager.registerListener(this);

        // The keyword grammar is loaded before any recognition starts.
        loadKeywordSpotter();

        // onSingleTapConfirmed only fires once a double tap is ruled out, so one tap turns forward
        // and a double tap turns back.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                showPrevPage();
                return super.onDoubleTap(event);
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                return super.onDoubleTapEvent(event);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                showNextPage();
                return super.onSingleTapConfirmed(e);
            }
        });

        // Image overlay: parentView is the container, backgroundView the fading backdrop and
        // photoView the zoomable image.
        parentView = findViewById(R.id.parent);
        backgroundView = findViewById(R.id.bg);
        photoView = (PhotoView) findViewById(R.id.img);
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        this.fadeInAnimation.setDuration(300);
        this.fadeOutAnimation.setDuration(300);

        // An alpha animation does not change visibility, so the backdrop is made invisible when
        // the fade-out ends.
        this.fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation anim) {
            }

            @Override
            public void onAnimationRepeat(Animation anim) {

            }

            @Override
            public void onAnimationEnd(Animation anim) {
                backgroundView.setVisibility(View.INVISIBLE);
            }
        });

        photoView.enable();
        // Tapping the enlarged image reverses showImage: fade the backdrop, animate the photo back
        // to photoInfo, then hide the container.
        photoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                backgroundView.startAnimation(fadeOutAnimation);
                photoView.animaTo(photoInfo, new Runnable() {
                    public void run() {
                        parentView.setVisibility(View.GONE);
                    }
                });
            }
        });
        // Loading stays visible until buildPages or onFailure hides it.
        showLoading();
        this.currentPage = readNewsDao.queryCurrentPage("SELECT * FROM readNews where newsid = ?",
                new String[] { String.valueOf(newsId) });
        // The result arrives in onLoaded or onFailure.
        detailApi.loadDetail(newsId);
    }

    /**
     * Holds the activity weakly so a delayed message does not keep a finished activity alive;
     * message 0 triggers buildPages.
     */
    private static final class ReadHandler extends Handler {
        private WeakReference<ReadActivity> activityRef;

        ReadHandler(ReadActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ReadActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 0:
                        //获取文本并且初始化页面数据
                        activity.buildPages();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Recognition is cancelled and the grammar unloaded before the listener is removed;
        // clearing the API, PageView and adapter callbacks keeps late results from reaching this
        // activity.
        eventManager.send("asr.cancel", "{}", null, 0, 0);
        this.unloadKeywordSpotter();
        eventManager.unregisterListener(this);
        readNewsDao.close();
        detailApi.setCallback(null);
        pageView.setListener(null);
        if (pageAdapter != null) {
            pageAdapter.setListener(null);
        }
        if (handler != null) {
            // Pending repagination is dropped, and handler set to null so schedulePageBuild skips
            // posting after destruction.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        LogUtil.logError("ReadActivity", "name=" + name + "  params=" + params);
        String logTxt = "";
        if (name.equals("asr.ready")) {
            logTxt = "引擎就绪，可以说话";
        } else if (name.equals("asr.partial")) {
            try {
                JSONObject object = new JSONObject(params);
                // Only final results can trigger navigation; partial results are only logged.
                String resultType = object.getString("result_type");
                if ("final_result".equals(resultType)) {
                    String text = object.getString("best_result");

                    {
                        //与字符“过”的相似度
                        int gua = SimiliarCompare.compare(text, "过");
                        //与字符“走”的相似度
                        int zou = SimiliarCompare.compare(text, "走");
                        //与字符“嗯”的相似度
                        int en = SimiliarCompare.compare(text, "嗯");
                        //与字符“退”的相似度
                        int tui = SimiliarCompare.compare(text, "退");
                        LogUtil.logError("ReadActivity", "与“过”的相似度：" + gua + "\n与“退”的相似度：" + tui + "\n与“走”的相似度：" + zou
                                + "\n与“嗯”的相似度：" + en);

                        // A score of 0 or 1 against a keyword counts as a match, and a set of
                        // listed words also counts. The next-page test runs first, so text
                        // matching both it and "退" turns the page instead of closing.
                        if (gua == 0 || gua == 1
                                || "个".equals(text) || "顾".equals(text) || "灌".equals(text)
                                || zou == 0 || zou == 1 || en == 0 || en == 1
                                || "周".equals(text) || "早".equals(text) || "总".equals(text) || "嗯嗯".equals(text)) {
                            showNextPage();
                        } else if (tui == 0 || tui == 1) {
                            finish();
                        }

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Without semantic data the event returns early and nothing more is logged.
            if (length > 0 && data.length > 0) {
                logTxt = "语义解析结果：" + new String(data, offset, length);
            } else {
                return;
            }

        } else if (name.equals("asr.finish")) {
            logTxt = "识别结束";
        } else if (name.equals("asr.exit")) {
            LogUtil.logError("ReadActivity", "引擎停止识别");
            // Recognition ends after each utterance, so while listening is set it is restarted to
            // keep voice control running until the user switches it off.
            if (listening) {
                stopAsr();
                startAsr();
            }
            return;
        } else {
            return;
        }

        LogUtil.logError("ReadActivity", logTxt);
    }

    @Override
    public void onFailure(int rspCode, String reason) {
        // The tip's button closes the activity, because there is no article to show.
        hideLoading();
        showTip(reason, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    public void onLoaded(int rspCode, List<String> imageUrls, String artText) {
        this.articleText = artText.trim();
        this.imageUrls = imageUrls;
        // contentView gets the text before the delayed build, which then measures it.
        contentView.setText(this.articleText);
        schedulePageBuild();
    }

    /**
     * A null uri shows the launcher icon; otherwise Picasso loads the image, using whole_bg as
     * placeholder and on error. The info is stored first so closing can animate back.
     */
    public void showImage(String uri, Info info) {
        if (uri == null) {
            photoView.setImageResource(R.mipmap.ic_launcher);
        } else {
            Picasso.with(this)
                    .load(uri).placeholder(R.drawable.whole_bg).error(R.drawable.whole_bg).into(photoView);
        }

        photoInfo = info;
        backgroundView.startAnimation(fadeInAnimation);
        backgroundView.setVisibility(View.VISIBLE);
        parentView.setVisibility(View.VISIBLE);
        photoView.animaFrom(photoInfo);
    }

    @Override
    public void onFlipFinished() {
        if (pageAdapter != null) {
            pageAdapter.clearTapped();
        }
    }

    /**
     * 按钮的点击事件，替代onclick监听
     */
    public void butOnClick(View view) {
        if (view.getId() == R.id.im_back) {
            finish();
        } else if (view.getId() == R.id.bt_text_size) {
            increaseTextSize();
        } else if (view.getId() == R.id.bt_go_page) {
            // The button label ("声控" off, "结束" on) mirrors listening, and onResume reads it to
            // restore voice control.
            if (listening) {
                stopAsr();
                goPageButton.setText("声控");
            } else {
                startAsr();
                goPageButton.setText("结束");
            }
            listening = !listening;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open image overlay with the reverse animation; only otherwise does
        // it leave the activity.
        if (parentView.getVisibility() == View.VISIBLE) {

            backgroundView.startAnimation(this.fadeOutAnimation);
            photoView.animaTo(photoInfo, new Runnable() {
                public void run() {
                    parentView.setVisibility(View.GONE);
                }
            });

        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // listening is cleared before cancelling so the resulting asr.exit does not restart
        // recognition; the button label still shows "结束", which onResume uses.
        listening = false;
        eventManager.send("asr.cancel", "{}", null, 0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes voice control when it was on before pausing.
        if ("结束".equals(goPageButton.getText().toString())) {
            listening = true;
            this.startAsr();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches the child views do not consume go to the gesture detector for tap paging.
        return gestureDetector.onTouchEvent(event);
    }

}
