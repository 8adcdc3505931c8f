/*
 * Shows notice details one per page in a swipeable pager, starting at the position passed in. The
 * type extra decides where the six parallel detail arrays come from: 1 reads TracingImagesBean,
 * and any other value reads MyTracingImagesBean. Those static holders must be filled before this
 * activity starts. The current page is saved with the instance state and, when present, takes
 * priority over the intent position.
 */
package com.example.ppmap.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.ppmap.R;
import com.example.ppmap.ui.mode.MyTracingImagesBean;
import com.example.ppmap.ui.mode.TracingImagesBean;
import com.example.ppmap.util.ClickFilter;
import com.live.common.act.BaseActivity;

public class TracingPagerActivity extends BaseActivity {

    private ViewPager viewPager;
    private Button returnButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_tracing_pager);

        returnButton = (Button) findViewById(R.id.but_return);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Bundle bundle = getIntent().getExtras();
        // Both extras default to 0 when absent, so a missing type selects MyTracingImagesBean.
        int initPos = bundle.getInt("position", 0);
        int type = bundle.getInt("type", 0);

        // After the activity is recreated, the saved page replaces the intent's starting position.
        if (savedInstanceState != null) {
            initPos = savedInstanceState.getInt("STATE_POSITION");
        }

        viewPager = (ViewPager) findViewById(R.id.pager);
        if (type == 1) {
            viewPager.setAdapter(new TracingPagerAdapter(TracingImagesBean.getImage(), TracingImagesBean.getName(), TracingImagesBean.getShuoMing(), TracingImagesBean.getShangJin(), TracingImagesBean.getPhone(), TracingImagesBean.getBeiZhu()));
        } else {
            viewPager.setAdapter(new TracingPagerAdapter(MyTracingImagesBean.getImage(), MyTracingImagesBean.getName(), MyTracingImagesBean.getShuoMing(), MyTracingImagesBean.getShangJin(), MyTracingImagesBean.getPhone(), MyTracingImagesBean.getBeiZhu()));
        }
        viewPager.setCurrentItem(initPos);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that onCreate reads back.
        outState.putInt("STATE_POSITION", viewPager.getCurrentItem());
    }

    /**
     * Builds each page from index i of the six arrays. The adapter keeps the array references it
     * is given.
     */
    private class TracingPagerAdapter extends PagerAdapter {

        private String[] imageUrls, names, descriptions, rewards, phones, remarks;
        private LayoutInflater inflater;

        TracingPagerAdapter(String[] images, String[] names, String[] descriptions, String[] rewards, String[] phones, String[] remarks) {
            this.imageUrls = images;
            inflater = getLayoutInflater();
            this.names = names;
            this.descriptions = descriptions;
            this.rewards = rewards;
            this.phones = phones;
            this.remarks = remarks;
        }

        @Override
        public int getCount() {
            // The count comes from the image array alone, so every other array must be at least
            // this long for instantiateItem to index it.
            return imageUrls.length;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.layout_traing_pager_item, view, false);
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            ((TextView) imageLayout.findViewById(R.id.text_name)).setText(names[position]);
            ((TextView) imageLayout.findViewById(R.id.text_shuoming)).setText(descriptions[position]);
            ((TextView) imageLayout.findViewById(R.id.text_money)).setText(rewards[position] + " 元");
            ((TextView) imageLayout.findViewById(R.id.text_phone)).setText(phones[position]);
            ((TextView) imageLayout.findViewById(R.id.text_beizhu)).setText(remarks[position]);
            // Every page's publish button opens the release screen, with the same fast-click guard
            // as in TracingActivity.
            imageLayout.findViewById(R.id.but_fabu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickFilter.isFastClick()) {
                        return;
                    }
                    startActivity(new Intent(getApplicationContext(), TracingReleaseActivity.class));
                }
            });

            // The page view inserted into the container is also the key returned, so
            // isViewFromObject matches it and destroyItem removes that same view.
            Glide.with(TracingPagerActivity.this).load(imageUrls[position]).into(imageView);
            ((ViewPager) view).addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved, and restoreState ignores its input.
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }

        @Override
        public void finishUpdate(View container) {
        }
    }

}
