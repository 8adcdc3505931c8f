/*
 * Shows a paged, pull-to-refresh list of goods fetched from a shop server, five per request, and
 * lets the user open a purchase screen, look up shipping for a paid order, or type a comment for
 * each item. MallActivity owns the page counter and the current MallListData. loadGoods either
 * replaces that data on refresh or appends to it on load more, then hands it to MallAdapter.
 * MallAdapter binds each row from that data, builds an ImagePagerAdapter for the row's image
 * carousel, and routes the row's three clickable views to ItemClickListener instances that read
 * the row position set at bind time. Typed comment text lives in the activity-level commentTexts
 * map, keyed by row position, so it survives view recycling.
 */
package com.example.ppmap.ui.activity;

import okhttp3.Request;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.example.ppmap.R;
import com.example.ppmap.http.ApiClient;
import com.example.ppmap.ui.mode.MallListData;
import com.lanrezo.baselibrary.view_pull.PullToRefreshLayout;
import com.example.ppmap.util.PrefsUtil;
import com.live.common.act.BaseActivity;
import com.live.utils.JsonHttpUtils;
import com.live.utils.LogUtil;
import com.live.utils.ToastUtil;
import com.lanrezo.baselibrary.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MallActivity extends BaseActivity {

    private ListView listView;
    private MallAdapter adapter;
    private ImageButton returnButton;
    // 页码初始为1
    private int pageNumber = 1;
    private PullToRefreshLayout refreshLayout;
    /**
     * Holds the list currently shown and is null until the first successful load, which
     * MallAdapter.getCount treats as zero rows. A refresh replaces it, and a load more appends the
     * next page's items to its data list.
     */
    private MallListData mallListData;
    /**
     * Started only from the comment button's paid branch; it hides the same progressBar when it
     * finishes.
     */
    private ProgressCountDownTimer countDownTimer;
    private ProgressBar progressBar;
    /**
     * Comment drafts keyed by row position, created in the MallAdapter constructor and filled by
     * CommentWatcher, so text typed in a row comes back when a recycled view is bound to that
     * position again.
     */
    private Map<Integer, String> commentTexts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_mall);

        returnButton = (ImageButton) findViewById(R.id.but_return_mall);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Two-second timer with a one-second tick; its onTick does nothing, so only the end
        // matters: hide the progress bar and show a toast.
        countDownTimer = new ProgressCountDownTimer(2000, 1000);
        countDownTimer.setProgressBar(progressBar);
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        listView= (ListView) findViewById(R.id.listView);
        adapter = new MallAdapter(this);
        listView.setAdapter(adapter);
        // mallListData is still null at this point, so the list starts empty until loadGoods
        // succeeds.
        adapter.setData(mallListData);
        // Pull-down resets to page 1 and replaces the data; pull-up advances the page counter
        // before the request, so the next page is asked for and its items are appended.
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // 下拉刷新操作
                pageNumber = 1;
                loadGoods(true);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                pageNumber++;
                loadGoods(false);
            }
        });
        // First load on creation; isReplace true means its outcome is reported through
        // refreshFinish.
        loadGoods(true);

    }

    /**
     * Requests page pageNumber of the goods list and, on success, replaces or extends
     * mallListData. isReplace also picks which of the refresh layout's two finish calls runs, so
     * the spinner that started the load is the one stopped.
     */
    private void loadGoods(final boolean isReplace){
        Map<String, String> map = new HashMap<>();
        map.put("page",String.valueOf(pageNumber));
        // Fixed page size of five items per request.
        map.put("limit","5");
        ApiClient.sendRequest("http://www.shop.example:8080" + "/app/goods/showGoods"  ,new ApiClient.JsonCallback<String>() {

            @Override
            public void onFailure(Request request, Exception e) {
                // On network failure, show a toast and report result 1 so the pull spinner stops
                // instead of staying open.
                ToastUtil.show(getApplicationContext(), "网络开小差了");
                finishLoading(1);
            }

            @Override
            public void onSuccess(String responseInfo) {
                LogUtil.logInfo("MallActivity",responseInfo);
                // Parse the whole response into MallListData; isSucc decides whether it is used.
                MallListData mallData=JsonHttpUtils.fromJson(responseInfo, MallListData.class);
                // 更新列表时，如果数据为空不可替换
                if (mallData.isSucc()) {
                    if (isReplace) {
                        mallListData = mallData;
                    } else {
                        // Load more appends the new page to the existing list, so rows already
                        // shown keep their positions and their drafts in commentTexts stay
                        // aligned.
                        mallListData.getData().addAll(mallData.getData());
                    }
                    // setData calls notifyDataSetChanged, so the list redraws from the updated
                    // data.
                    adapter.setData(mallListData);
                    // 刷新成功
                    finishLoading(0);
                } else {
                    //刷新失败
                    finishLoading(1);
                    // An unsuccessful response leaves the shown list unchanged.
                    Toast.makeText(getApplicationContext(), "暂无商品", Toast.LENGTH_LONG).show();
                }
            }

            // 0 is passed for success and 1 for failure, to whichever finish call matches the kind
            // of load.
            private void finishLoading(int result) {
                if (isReplace) {
                    refreshLayout.refreshFinish(result);
                } else {
                    refreshLayout.loadMoreFinish(result);
                }
            }
        },map);
    }

    /**
     * Binds goods rows. Views are recycled through ViewHolder: listeners and the text watcher are
     * created once per inflated row, and only their position is updated on each bind.
     * focusedPosition remembers which row's comment box the user last touched, so focus can be
     * restored after recycling.
     */
    public class MallAdapter extends BaseAdapter {
        private Context context;
        /**
         * Scratch arrays rebuilt on each getView call; each new ImagePagerAdapter receives the
         * arrays built for its own row.
         */
        private String[] imageUrls;
        private MallListData mallListData;

        //图片
        private View[] itemImages;


        private boolean pendingFocus = false;
        /**
         * -1 means no comment box should hold focus; set by the touch listener from the EditText's
         * tag and reset after a comment click.
         */
        private int focusedPosition = -1;

        public MallAdapter(Context context) {
            this.context = context;
            commentTexts = new HashMap<>();
        }

        /**
         * Converts epoch milliseconds to local date-time text, for example 0 becomes 1970-01-01
         * 08:00:00 in a UTC+8 zone.
         */
        public String formatTime(long time) {
            Date date = new Date(time);
            SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
            return ft.format(date);
        }

        public void setData(MallListData mallListData) {
            this.mallListData = mallListData;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (mallListData == null) {
                return 0;
            }
            return mallListData.getData().size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.view_list_itme, parent, false);
                TextView tView_name = (TextView) convertView.findViewById(R.id.text_name);
                TextView tView_price = (TextView) convertView.findViewById(R.id.text_pric);
                TextView tView_volume = (TextView) convertView.findViewById(R.id.text_volume);
                TextView tView_describe = (TextView) convertView.findViewById(R.id.text_describe);
                Button but_purchase = (Button) convertView.findViewById(R.id.but_purchase);
                ViewGroup viewGroup = (ViewGroup) convertView.findViewById(R.id.viewgrup);
                final RelativeLayout rel_logistics = (RelativeLayout) convertView.findViewById(R.id.rel_logistics);
                EditText edit_evaluate = (EditText) convertView.findViewById(R.id.edit_evaluate);
                Button but_evaluate = (Button) convertView.findViewById(R.id.but_submit);
                ViewPager viewPager = (ViewPager) convertView.findViewById(R.id.viewpage);

                // Action codes 0, 1 and 2 select purchase, logistics lookup and comment submission
                // in ItemClickListener.onClick.
                final ItemClickListener purchase = new ItemClickListener(0);
                final ItemClickListener logistics = new ItemClickListener(1);
                final ItemClickListener submit = new ItemClickListener(2);

                but_purchase.setOnClickListener(purchase);
                rel_logistics.setOnClickListener(logistics);
                but_evaluate.setOnClickListener(submit);

                holder.nameView = tView_name;
                holder.pager = viewPager;
                holder.priceView = tView_price;
                holder.describeView = tView_describe;
                holder.purchaseButton = but_purchase;
                holder.submitButton = but_evaluate;
                holder.commentInput = edit_evaluate;
                holder.volumeView = tView_volume;
                holder.commentContainer = viewGroup;
                holder.logisticsLayout = rel_logistics;
                holder.purchaseClickListener = purchase;
                holder.logisticsClickListener = logistics;
                holder.submitClickListener = submit;

                // Returning false lets the touch still reach the EditText for normal focus and
                // cursor handling; the tag read here is the position set further down in getView.
                holder.commentInput.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        focusedPosition = (Integer) view.getTag();
                        return false;
                    }
                });

                holder.commentWatcher = new CommentWatcher();
                holder.commentInput.addTextChangedListener(holder.commentWatcher);

                holder.updatePosition(position);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                holder.updatePosition(position);
            }
            try {
                // getImages is a JSON array string, and each element's string form is used as an
                // image URL, with one inflated page view per URL. A malformed string falls through
                // to empty arrays, which gives a carousel with no pages.
                JSONArray json=new JSONArray(mallListData.getData().get(position).getImages());
                itemImages=new View[json.length()];
                imageUrls=new String[json.length()];
                for (int i = 0; i < json.length(); i++) {
                    itemImages[i]=LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_pager_itme, null);
                    imageUrls[i]=json.get(i).toString();

                }

            } catch (JSONException e) {
                e.printStackTrace();
                itemImages = new View[0];
                imageUrls = new String[0];
            }
            // A fresh pager adapter on every bind, reset to the first page, so a recycled row does
            // not show the previous row's images.
            holder.pager.setAdapter(new ImagePagerAdapter(itemImages, imageUrls));
            holder.pager.setCurrentItem(0);

            holder.purchaseClickListener.setPosition(position);
            holder.logisticsClickListener.setPosition(position);
            holder.submitClickListener.setPosition(position);
            // The submit listener reads the comment text from this row's EditText at click time.
            holder.submitClickListener.setCommentInput(holder.commentInput);

            // 商品信息
            holder.nameView.setText(mallListData.getData().get(position).getName());
            // The price string is parsed and truncated, not rounded: "12.9" shows as ¥12.
            holder.priceView.setText("¥"+(int) Double.parseDouble(mallListData.getData().get(position).getPrice()));
            holder.volumeView.setVisibility(View.GONE);
            holder.describeView.setText(mallListData.getData().get(position).getDesc());
            // Clear comment views left from whatever row this view showed before, then add one
            // view per comment.
            holder.commentContainer.removeAllViews();
            if (mallListData.getData().get(position).getComment().size()!=0) {
                for (int i = 0; i < mallListData.getData().get(position).getComment().size(); i++) {
                    View itme = View.inflate(getApplicationContext(), R.layout.view_viewgrup, null);
                    TextView name= (TextView) itme.findViewById(R.id.text_evaluate_name);
                    TextView content=(TextView) itme.findViewById(R.id.text_evaluate_content);
                    TextView time=(TextView) itme.findViewById(R.id.text_evaluate_time);
                    String sub = mallListData.getData().get(position).getComment().get(i).getPhone();
                    // Masks the middle of the phone, keeping the first three characters and
                    // characters 7 to 10, so 12345678901 becomes 123****8901; it expects at least
                    // 11 characters.
                    name.setText(sub.substring(0, 3)+"****"+sub.substring(7, 11));
                    content.setText(mallListData.getData().get(position).getComment().get(i).getContent());
                    String time_s=formatTime(mallListData.getData().get(position).getComment().get(i).getCreatetime());
                    time.setText(time_s);
                    holder.commentContainer.addView(itme);
                }
            }
            // 根据position为当前的Item的EditText设置内容
            holder.commentInput.setTag(position);
            // setText below triggers CommentWatcher, so a row with no draft gets an empty string
            // stored for its position.
            if (commentTexts.get(position) != null) {
                holder.commentInput.setText(commentTexts.get(position));
            } else {
                holder.commentInput.setText("");
            }
            // 若当前的EditText获取到焦点，则对它进行设置
            if (focusedPosition == position) {
                holder.commentInput.requestFocus();
                holder.commentInput.setSelection(holder.commentInput.getText().length());
            } else {
                holder.commentInput.clearFocus();
            }

            return convertView;
        }


        /**
         * 监听文字变化
         */
        class CommentWatcher implements TextWatcher {

            /**
             * Row position the text belongs to; updated through ViewHolder.updatePosition on every
             * bind and 0 before the first one.
             */
            private int position;

            public void setPosition(int position) {
                this.position = position;
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit overwrites the draft for the current position, including the setText
                // calls in getView and after a comment click.
                commentTexts.put(position, editable.toString());

            }
        }



        /**
         * One instance per clickable view in a row. actionType is fixed at creation, while
         * position and the EditText are refreshed on each bind.
         */
        private final class ItemClickListener implements View.OnClickListener {
            private int actionType;
            private Integer position;
            private EditText commentInput;

            public ItemClickListener(int actionType) {
                this.actionType = actionType;
            }

            public void setCommentInput(EditText commentInput) {
                this.commentInput = commentInput;
            }

            public void setPosition(Integer position) {
                this.position = position;
            }

            public void onClick(final View v) {

                switch (actionType) {
                    case 0:
                        //购买
                        Intent intent=new Intent(MallActivity.this,PurchaseActivity.class);
                        // Passes the goods id as a string extra named id.
                        intent.putExtra("id",""+mallListData.getData().get(position).getId());
                        LogUtil.logInfo("mall", "" + mallListData.getData().get(position).getId()+"/");
                        startActivity(intent);
                        break;
                    case 1:
                        //物流
                        v.setClickable(false);
                        // The order lookup uses the stored phone, the goods id and flag 1.
                        String phone= PrefsUtil.getStringOrDefault(getApplicationContext(), "phone", null);
                        Map<String, String> map00 = new HashMap<>();
                        map00.put("phone",phone);
                        map00.put("flag","1");
                        map00.put("goodsId",""+mallListData.getData().get(position).getId());
                        ApiClient.sendRequest("http://www.shop.example:8080" + "/app/goodsOrder/byGoodsidAndflag" ,new ApiClient.JsonCallback<String>() {
                            @Override
                            public void onFailure(Request request, Exception e) {
                                ToastUtil.show(getApplicationContext(), "网络开小差了");
                                v.setClickable(true);
                            }
                            @Override
                            public void onSuccess(String responseInfo) {
                                LogUtil.logInfo("MallActivity", "查询运单订单：" + responseInfo);
                                try {
                                    JSONObject dataJson = new JSONObject(responseInfo);
                                    // ishaspay must be the string "true"; otherwise the user is
                                    // told the item was not bought.
                                    if (dataJson.getString("ishaspay").equals("true")) {
                                        JSONArray data = (JSONArray) dataJson.get("data");
                                        List<String> arr = new ArrayList<String>();
                                        for (int i = 0; i < data.length(); i++) {
                                            JSONObject json=(JSONObject)data.get(i);
                                            // Keeps orders whose state is 2 or 3. The last one
                                            // kept, in array order, supplies the carrier name and
                                            // tracking number; if none are kept, the package is
                                            // reported as awaiting shipment.
                                            if (json.getString("state").equals("2")|json.getString("state").equals("3")) {
                                                arr.add(json.toString());
                                            }
                                        }
                                        if (arr.size()!=0) {
                                            JSONObject last=new JSONObject(arr.get(arr.size() - 1));
                                            String company=last.getString("expname");
                                            String nub=last.getString("expnumber");
                                            Intent intent1=new Intent(getApplicationContext(),LogisticsActivity.class);
                                            intent1.putExtra("company", company);
                                            intent1.putExtra("nub", nub);
                                            startActivity(intent1);
                                        } else {
                                            Toast toast = Toast.makeText(getApplicationContext(), "您的包裹正在整装待发", Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    } else {
                                        Toast toast = Toast.makeText(getApplicationContext(), "您尚未购买该商品！", Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                } catch (JSONException e) {
                                    // A parse failure shows nothing, but the button is still
                                    // re-enabled below.
                                    e.printStackTrace();

                                }
                                v.setClickable(true);
                            }
                        },map00);
                        break;
                    case 2:
                        //评价
                        v.setClickable(false);
                        // For an empty comment, warn, re-enable the button and leave the switch
                        // without sending a request.
                        if (StringUtils.isEmpty(commentInput.getText().toString())) {
                            Toast.makeText(getApplicationContext(), "请填写评论内容", Toast.LENGTH_LONG).show();
                            v.setClickable(true);
                            break;
                        }
                        String p = PrefsUtil.getStringOrDefault(getApplicationContext(), "phone", null);
                        Map<String, String> m = new HashMap<>();
                        m.put("phone",p);
                        m.put("flag","1");
                        m.put("goodsId",""+mallListData.getData().get(position).getId());
                        // Same order query as the logistics case. A paid order shows the progress
                        // bar and starts the two-second timer, whose finish shows the success
                        // toast.
                        ApiClient.sendRequest("http://www.shop.example:8080" + "/app/goodsOrder/byGoodsidAndflag" ,new ApiClient.JsonCallback<String>() {
                            @Override
                            public void onFailure(Request request, Exception e) {
                                ToastUtil.show(getApplicationContext(), "网络开小差了");
                                v.setClickable(true);
                            }
                            @Override
                            public void onSuccess(String responseInfo) {
                                LogUtil.logInfo("MallActivity", "查询商品订单：" + responseInfo);
                                try {
                                    JSONObject dataJson = new JSONObject(responseInfo);
                                    if (dataJson.getString("ishaspay").equals("true")) {
                                        progressBar.setVisibility(View.VISIBLE);
                                        countDownTimer.start();
                                    } else {
                                        ToastUtil.show(getApplicationContext(), "您尚未购买该商品,无法提交评价");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                }
                                v.setClickable(true);
                            }
                        },m);
                        // Runs right after the request is queued, not in its callback. Clearing
                        // the box fires CommentWatcher, which stores an empty draft for this row,
                        // and -1 stops getView from refocusing it.
                        commentInput.setText("");
                        focusedPosition = -1;
                        break;
                }
            }
        }

        /**
         * Cached views and listeners for one inflated row, stored in the row view's tag.
         */
        private class ViewHolder {
            private TextView nameView;
            private TextView priceView;
            private TextView volumeView;
            private TextView describeView;
            private ViewGroup commentContainer;
            private ViewPager pager;
            private Button submitButton;
            private Button purchaseButton;
            private EditText commentInput;
            private RelativeLayout logisticsLayout;

            private ItemClickListener purchaseClickListener;
            private ItemClickListener logisticsClickListener;
            private ItemClickListener submitClickListener;

            private CommentWatcher commentWatcher;

            /**
             * 让文字监听器记录当前条目的位置
             *
             * @param position
             */
            public void updatePosition(int position) {
                commentWatcher.setPosition(position);
            }
        }
    }

    /**
     * Pages through one row's images. With three or more images it reports Integer.MAX_VALUE pages
     * and maps each page to its position modulo the image count, so swiping wraps around; with
     * fewer images it reports the real count. Each image's page view is the same object on every
     * lap: with 4 images, pages 1 and 5 both use images[1].
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private String[] imageUrls;
        private View[] images;

        public ImagePagerAdapter(View[] images,String[] imageUrls) {
            this.images = images;
            this.imageUrls = imageUrls;
        }

        @Override
        public int getCount() {
            //The views are reusable, this trick is similar like reusing the views in the ListView;
            //it needs three views, since the pager holds the shown page and its two neighbours
            return images.length < 3 ? images.length : Integer.MAX_VALUE;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // The same index, position modulo the count, also picks the URL below, so the view and
            // the image loaded into it match.
            ImageView img = (ImageView) images[position % images.length].findViewById(R.id.Pager_ImageView);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(),PageActivity.class);
                    // The viewer receives the index within the array, not the page number, along
                    // with the full URL array.
                    intent.putExtra("position",String.valueOf(position%images.length));
                    intent.putExtra("imgs",imageUrls);
                    startActivity(intent);
                }
            });
            Glide.with(MallActivity.this).load(imageUrls[position % images.length]).into(img);
            // Index 0 puts the page at the start of the container's children.
            container.addView(images[position % images.length], 0);
            return images[position % images.length];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same reused view that instantiateItem added for this index.
            container.removeView(images[position % images.length]);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }
    }

    /**
     * Countdown that ends by hiding the given progress bar and showing a success toast;
     * setProgressBar must be called before it finishes.
     */
    private class ProgressCountDownTimer extends CountDownTimer {
        private ProgressBar progressBar;

        public ProgressCountDownTimer(long millisUntilFinished, long countDownInterval) {
            super(millisUntilFinished, countDownInterval);
        }

        public void setProgressBar(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        /**
         * No per-tick update; the bar stays as it is until onFinish.
         */
        public void onTick(long millisUntilFinished) {

        }

        public void onFinish() {
            progressBar.setVisibility(View.GONE);
            Toast toast = Toast.makeText(getApplicationContext(), "提交成功", Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
