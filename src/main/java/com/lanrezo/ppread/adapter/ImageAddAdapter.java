/*
 * Feeds a drag-sortable grid of picked local images, followed by one add tile, up to nine images.
 * getCount adds the trailing tile and drops it once the limit is hit while adding is enabled.
 * getView draws images from their file paths and the add tile from a drawable. As a
 * DragGridCallback it hides the cell being dragged and forwards move and remove events to an
 * ImageAddListener, leaving its own list as it is.
 */
package com.lanrezo.ppread.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.lzy.imagepicker.bean.ImageItem;
import com.lanrezo.ppread.R;
import com.lanrezo.ppread.view.draggridview.DragGridCallback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class ImageAddAdapter extends BaseAdapter implements DragGridCallback {

    private Context context;
    private List<ImageItem> images;
    private boolean addEnabled;
    private LayoutInflater inflater;

    private int maxCount = 9;
    /**
     * Index of the cell drawn invisible while dragging; -1 matches no position.
     */
    private int hiddenPosition = -1;//占位位置

    private ImageAddListener listener;

    public int getMaxCount() {
        return maxCount;
    }

    public ImageAddAdapter(Context context, ImageAddListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.addEnabled = true;
        this.listener = listener;
    }

    @Override
    public void setHiddenPosition(int position) {
        this.hiddenPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Only forwards the move and leaves the list here unchanged, so any reorder must reach the
     * adapter through setImages or through the list from getImages.
     */
    @Override
    public void onItemMove(int dragPostion, int dropPostion) {
        if (listener != null) {
            listener.onItemMove(dragPostion, dropPostion);
        }
    }

    @Override
    public void onItemRemove(int i) {
        if (listener != null) {
            listener.onItemRemove(i);
        }
    }

    public void setListener(ImageAddListener listener) {
        this.listener = listener;
    }

    public void setImages(List<ImageItem> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    /**
     * Takes effect on the next redraw, since no change is signalled here.
     */
    public void setAddEnabled(boolean enabled) {
        this.addEnabled = enabled;
    }

    public List<ImageItem> getImages() {
        return images;
    }

    /**
     * True only when adding is enabled and exactly maxCount images are held. With adding disabled
     * it always answers false.
     */
    public boolean isImageLimitReached() {
        int count = 0;

        if (addEnabled) {
            if (images == null) {
                count = 0;
            } else {
                count = images.size();
            }
            return count == maxCount;
        }
        return false;
    }

    @Override
    public int getCount() {
        int count;
        // There is one cell per image plus the add tile, so 3 images give 4 cells. With adding
        // enabled, 9 images would give 10, so the tile is dropped and 9 is returned. With adding
        // disabled, the tile is always counted.
        if (images == null) {
            count = 1;
        } else {
            count = images.size() + 1;
        }

        // 达到上限时不再显示添加按钮
        if (addEnabled && count >= maxCount + 1) {
            return images.size();
        }
        return count;
    }

    /**
     * No item object is offered; callers read images through getImages.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh view is inflated on every call, so the invisible flag set for the hidden
        // position cannot carry over into another cell.
        view = inflater.inflate(R.layout.read_adapter_image_add, viewGroup, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_image);
        final Button deleteButton = (Button) view.findViewById(R.id.bt_image_del);

        final AddImageClickListener clickListener = new AddImageClickListener(0);
        imageView.setOnClickListener(clickListener);

        if (images != null && i < images.size()) {
            final ImageItem item = images.get(i);
            clickListener.setPosition(i);
            clickListener.setItem(item);

            Picasso.with(context)
                    .load(new File(item.path))
                    .placeholder(R.color.background_color)
                    .error(R.color.background_color)
                    .into(imageView);
        } else {
            // A position of -1 tells the listener that the add tile was tapped rather than an
            // image.
            clickListener.setPosition(-1);
            Picasso.with(context)
                    .load(R.drawable.sl_add_image)
                    .placeholder(R.drawable.sl_add_image)
                    .error(R.drawable.sl_add_image)
                    .into(imageView);
        }

        if (i == hiddenPosition) {
            view.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    // Click: -------------------------------------------------------------------------------------
    private final class AddImageClickListener implements View.OnClickListener {
        private int type;
        private int position;
        private ImageItem item;

        public AddImageClickListener(int type) {
            this.type = type;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setItem(ImageItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            switch (type) {
                case 0:
                    if (listener != null) {
                        listener.onItemClick(position);
                    }
                    break;
            }
        }
    }

    public interface ImageAddListener {
        void onItemClick(int position);

        void onItemMove(int dragPosition, int dropPostition);

        void onItemRemove(int position);
    }
}
