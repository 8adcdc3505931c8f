/*
 * Shows a list of images as zoomable PhotoViews loaded by Picasso, with an optional select mode
 * that adds a check box to each cell. Selection lives in selectedImages plus a map from position
 * to checked state. setAllSelected sets the default for every cell, and per-position entries
 * written by check box taps override that default when a row is bound. setImages and leaving
 * select mode both clear all selection state. Taps on an image go to the ImageClickListener along
 * with the view and its source.
 */
package com.lanrezo.ppread.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.bm.library.PhotoView;
import com.lanrezo.ppread.R;
import com.lanrezo.ppread.entity.ImageEntity;
import com.live.utils.LogUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 页面: 图片列表适配器
 */
public class GalleryAdapter extends BaseAdapter {

    private Context context;
    private List<ImageEntity> images;
    private LayoutInflater inflater;

    private ImageClickListener listener;
    /**
     * Filled by setAllSelected and by check box taps. getSelectedImages hands out this same list,
     * so callers see later changes.
     */
    private ArrayList<ImageEntity> selectedImages = new ArrayList<>();

    private boolean selectMode = false;
    private boolean allSelected = false;
    /**
     * Keyed by row position. An entry records the last tap on that cell and wins over allSelected
     * when the row is drawn.
     */
    private Map<Integer, Boolean> checkedStates = new HashMap<>();

    public ArrayList<ImageEntity> getSelectedImages() {
        return selectedImages;
    }

    public GalleryAdapter(Context context, ImageClickListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public void setListener(ImageClickListener listener) {
        this.listener = listener;
    }

    /**
     * After a swap, positions in checkedStates would point at different images, so all selection
     * state is reset along with the new list.
     */
    public void setImages(List<ImageEntity> images) {
        this.images = images;

        selectedImages.clear();
        selectMode = false;
        allSelected = false;
        checkedStates.clear();

        notifyDataSetChanged();
    }

    /**
     * 设置是否进入选择模式
     */
    public void setSelectMode(boolean select) {
        selectMode = select;
        if (!selectMode) {
            selectedImages.clear();
            allSelected = false;
            checkedStates.clear();
        }
        notifyDataSetChanged();
    }


    /**
     * Appending leaves earlier positions unchanged, so the selection state is kept.
     */
    public void addImages(List<ImageEntity> newImages) {
        if (images == null) {
            images = new LinkedList<>();
        }
        images.addAll(newImages);
        notifyDataSetChanged();
    }

    /**
     * Clears the per-position entries so the new all-or-none default shows on every cell.
     * Selecting all copies every current image into selectedImages.
     */
    public void setAllSelected(boolean selected) {
        allSelected = selected;

        selectedImages.clear();
        checkedStates.clear();
        if (allSelected) {
            for (ImageEntity image : images) {
                selectedImages.add(image);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (images == null) {
            return 0;
        } else {
            return images.size();
        }
    }

    @Override
    public Object getItem(int i) {
        return images.get(i);
    }

    /**
     * The id is simply the position.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        GalleryViewHolder holder;
        if (view == null) {
            holder = new GalleryViewHolder();
            view = inflater.inflate(R.layout.read_adapter_gallery, viewGroup, false);
            PhotoView photoView = (PhotoView) view.findViewById(R.id.pv_gallery_image);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.image_checkbox);

            PhotoClickListener clickListener = new PhotoClickListener(0);
            photoView.setOnClickListener(clickListener);

            holder.photoView = photoView;
            holder.checkBox = checkBox;
            holder.clickListener = clickListener;
            view.setTag(holder);
        } else {
            holder = (GalleryViewHolder) view.getTag();
        }

        final ImageEntity image = (ImageEntity) getItem(i);
        holder.clickListener.setPosition(i);
        holder.clickListener.setPhotoView(holder.photoView);
        holder.clickListener.setImage(image);

        // The old listener is removed before setChecked, because setChecked fires it and would add
        // or remove images for a cell that is only being redrawn. The box starts from allSelected
        // and is then overridden by any tapped state stored for this position.
        if (selectMode) {
            // 清除监听器
            holder.checkBox.setOnCheckedChangeListener(null);

            if (allSelected) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            if (checkedStates.get(i) != null) {
                if (checkedStates.get(i)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            }

            holder.checkBox.setVisibility(View.VISIBLE);
            // A new listener is made on each bind and captures this position and image, so a tap
            // records both. Unchecking removes the image only if it is present.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (checked) {
                        selectedImages.add(image);
                        checkedStates.put(i, true);
                    } else {
                        if (selectedImages.contains(image)) {
                            selectedImages.remove(image);
                        }
                        checkedStates.put(i, false);
                    }

                    LogUtil.logError("checkChange", "选中位置：" + i + " 选中状态：" + checked);
                }
            });
        } else {
            // Outside select mode the box is hidden and detached, so it reports nothing.
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setOnCheckedChangeListener(null);
        }

        // The background colour serves as both the placeholder and the error image.
        Picasso.with(context)
                .load(image.getSrc())
                .error(R.color.whole_bg)
                .placeholder(R.color.whole_bg)
                .into(holder.photoView);

        return view;
    }

    // Click: -----------------------------------------------------------------------------------
    private final class PhotoClickListener implements View.OnClickListener {
        /**
         * Type 0 is the only case onClick handles. The bound view and image are set again on every
         * getView.
         */
        private int type;
        private int position;
        private PhotoView photoView;
        private ImageEntity image;

        public PhotoClickListener(int type) {
            this.type = type;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setPhotoView(PhotoView photoView) {
            this.photoView = photoView;
        }

        public void setImage(ImageEntity image) {
            this.image = image;
        }

        @Override
        public void onClick(View view) {
            switch (type) {
                case 0:
                    if (listener != null) {
                        listener.onImageClick(photoView, image.getSrc());
                    }
            }
        }
    }

    public interface ImageClickListener {
        void onImageClick(PhotoView imageView, String src);
    }

    private static class GalleryViewHolder {
        private PhotoClickListener clickListener;
        public PhotoView photoView;
        private CheckBox checkBox;
    }
}
