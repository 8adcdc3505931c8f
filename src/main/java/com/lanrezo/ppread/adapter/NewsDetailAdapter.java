/*
 * Renders an article as list rows, where each row is a list of string segments turned into child
 * views. A segment ending in "<img>" carries a number before that marker, which indexes imageUrls
 * and becomes an image. Any other segment becomes a selectable text view. One GestureDetector
 * receives touches from every row layout, and from text views that have no selection, and reports
 * single and double taps to the listener. The tapped flag and selectedView are the state shared
 * between getView and the detector: tapped is set on each reported tap and cleared only by
 * clearTapped.
 */
package com.lanrezo.ppread.adapter;

import android.content.Context;
import android.os.Build;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrezo.baselibrary.utils.DensityHelper;
import com.lanrezo.ppread.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class NewsDetailAdapter extends BaseAdapter {

    public interface NewsDetailListener {
        void onSingleTap();

        void onImageClick(ImageView img, String imageUrl);

        void onDoubleTap();
    }


    private Context context;
    /**
     * One inner list per row; each string is a text segment or an image marker.
     */
    private List<List<String>> data;
    private LayoutInflater inflater;
    /**
     * Indexed by the number before "<img>"; it may be null or shorter than the indexes used.
     */
    private List<String> imageUrls;
    private NewsDetailListener listener;
    private float textSize;
    private GestureDetector gestureDetector;
    private boolean tapped = false;
    /**
     * The text view touched most recently; a double tap turns off its selectability.
     */
    private TextView selectedView;

    public void clearTapped() {
        tapped = false;
    }

    public void setListener(NewsDetailListener listener) {
        this.listener = listener;
    }

    public NewsDetailAdapter(Context context, List<List<String>> data, List<String> imageUrls, float textSize) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
        this.imageUrls = imageUrls;
        this.textSize = textSize;

        gestureDetector = new GestureDetector(this.context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) {
                    tapped = true;
                    if (selectedView != null) {
                        selectedView.setTextIsSelectable(false);
                    }
                    selectedView = null;
                    listener.onDoubleTap();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    tapped = true;
                    selectedView = null;
                    listener.onSingleTap();
                }
                return true;
            }
        });
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are not exposed as items; this always returns null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row creates its layout and touch hookup once; recycled rows reuse them through the
        // holder.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.read_adapter_news_detail, parent, false);

            LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.view_news_detail);
            layout.setClickable(true);
            layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
            viewHolder.layout = layout;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A recycled row still holds the previous row's children, so they are removed and every
        // segment is rebuilt.
        viewHolder.layout.removeAllViewsInLayout();
        for (String segment : data.get(position)) {
            View view;
            if (segment.endsWith("<img>")) {
                // For example, "2<img>" splits to ["2"] and gives index 2; a non-numeric prefix
                // makes parseInt throw.
                final int imageIndex = Integer.parseInt(segment.split("<img>")[0]);
                ImageView img = new ImageView(context);
                view = img;

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DensityHelper.dpToPx(context, 154.0f));
                params.setMargins(0, DensityHelper.dpToPx(context, 8.0f), 0, DensityHelper.dpToPx(context, 8.0f));
                img.setLayoutParams(params);

                // Index + 1 greater than the URL count means the index is out of range; for
                // example, index 2 with 2 URLs gives 3 > 2, so the launcher icon is shown.
                if (imageIndex + 1 > (imageUrls == null ? 0 : imageUrls.size())) {
                    img.setImageResource(R.mipmap.ic_launcher);
                } else {
                    Picasso.with(context).load(imageUrls.get(imageIndex)).placeholder(R.color.whole_bg).error(R.color.whole_bg).into(img);
                }
                img.setAdjustViewBounds(true);
                img.setMaxWidth(DensityHelper.dpToPx(context, 500.0f));
                img.setMaxHeight(DensityHelper.dpToPx(context, 154.0f));
                img.setScaleType(ImageView.ScaleType.FIT_XY);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Uses the same range test as above, so an out-of-range image reports
                            // a null URL.
                            if (imageIndex + 1 > (imageUrls == null ? 0 : imageUrls.size())) {
                                listener.onImageClick((ImageView) v, null);
                            } else {
                                listener.onImageClick((ImageView) v, imageUrls.get(imageIndex));
                            }
                        }
                    }
                });
            } else {
                TextView text = new TextView(context);
                view = text;

                text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                text.setTextSize(textSize);
                text.setTextColor(context.getResources().getColor(R.color.text_black_one));
                text.setText(segment);

                text.setTextIsSelectable(true);
                text.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        TextView textView = (TextView) v;
                        // Taps go to the detector only while nothing is selected; once text is
                        // selected, returning false lets the TextView handle its selection
                        // gestures itself.
                        if (!textView.hasSelection()) {
                            selectedView = textView;
                            return gestureDetector.onTouchEvent(event);
                        }
                        return false;
                    }
                });

                // Adds 14 sp between lines with a multiplier of 1.
                text.setLineSpacing(DensityHelper.spToPx(context, 14.0f), 1.0f);
                // Letter spacing needs API 21, so older devices keep the default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    text.setLetterSpacing(0.2f);
                }
            }
            viewHolder.layout.addView(view);
        }
        return convertView;
    }

    private static class ViewHolder {
        public LinearLayout layout;
    }
}
