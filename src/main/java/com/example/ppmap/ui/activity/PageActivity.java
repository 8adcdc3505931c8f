/*
 * Full-screen pager that shows an array of image URLs and opens on a chosen one. onCreate reads
 * both from the starting Intent and hands the array to ImagePagerAdapter. Tapping any image closes
 * the screen.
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
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.example.ppmap.R;
import com.live.common.act.BaseActivity;

public class PageActivity extends BaseActivity {

    private ViewPager viewPager;
    private String[] imageUrls;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        //隐藏标题栏
        getSupportActionBar().hide();
        setContentView(R.layout.activity_page);
        Intent intent = this.getIntent();
        // The position extra must be a decimal string, because Integer.parseInt throws otherwise.
        // The "imgs" array must also be present, since getCount reads its length.
        position = Integer.parseInt(intent.getStringExtra("position"));
        imageUrls = intent.getStringArrayExtra("imgs");
        viewPager = (ViewPager)findViewById(R.id.activity_page);
        viewPager.setAdapter(new ImagePagerAdapter(imageUrls));
        viewPager.setCurrentItem(position);
    }

    /**
     * Builds one page per URL on demand and keeps no saved state: saveState returns null and
     * restoreState does nothing.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private String[] imageUrls;
        private LayoutInflater inflater;

        //设置图片路径
        public ImagePagerAdapter(String[] imageUrls){
            this.imageUrls = imageUrls;
            this.inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            if (imageUrls.length == 0){
                return 0;
            }
            return imageUrls.length;
        }

        @Override
        public void startUpdate(View container) {

        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // The inflated layout itself is the key returned to the pager. isViewFromObject
            // therefore compares the view with it, and destroyItem removes it by that reference.
            View imageLayout = inflater.inflate(R.layout.view_page_image, container, false);
            final ImageView imageView = (ImageView)imageLayout.findViewById(R.id.ImageV);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

                Glide.with(PageActivity.this).load(imageUrls[position]).into(imageView);
                ((ViewPager) container).addView(imageLayout, 0);

            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {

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
            return null;
        }
    }
}
