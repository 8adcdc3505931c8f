/*
 * Backs the news list: each row shows a NewsEntity's time, title and shortened description, and
 * taps on the row, its delete icon or its top icon are passed to a NewsActionListener. Items come
 * in through setItems or through addItems, which drops repeated ids. setSelectedIds supplies a
 * comma-wrapped id string. Rows whose id appears in it get a grey title and report themselves as
 * checked.
 */
package com.lanrezo.ppread.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrezo.baselibrary.utils.StringUtils;
import com.lanrezo.ppread.R;
import com.lanrezo.ppread.entity.NewsEntity;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Page: 资讯列表适配器
 */
public class NewsListAdapter extends BaseAdapter {

    /**
     * Matched as ",id,", so only ids wrapped in commas are found.
     */
    private String selectedIds = "";

    private Context context;
    private LayoutInflater inflater;
    private List<NewsEntity> items;
    private NewsActionListener listener;

    public NewsListAdapter(Context context, NewsActionListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public void setListener(NewsActionListener listener) {
        this.listener = listener;
    }

    public void removeItem(NewsEntity item) {
        if (items != null) {
            items.remove(item);
        }
        notifyDataSetChanged();
    }

    /**
     * Expects every id to be wrapped in commas: with ",3,7," both 3 and 7 match, while "3,7" would
     * match neither. Redraws so that title colours follow the new set.
     */
    public void setSelectedIds(String ids) {
        selectedIds = ids;
        notifyDataSetChanged();
    }

    /**
     * Stores the given list as it is, so addItems and removeItem then work on the caller's list.
     */
    public void setItems(List<NewsEntity> items) {
        this.items = items;
        notifyDataSetInvalidated();
    }

    /**
     * Duplicates are removed by id with the first one kept, so an incoming item never replaces one
     * already listed: [5,6] plus [6,8] becomes [5,6,8]. The filtered copy is written back into the
     * same list.
     */
    public void addItems(List<NewsEntity> newItems) {
        if (items == null) {
            items = new LinkedList<>();
        }
        items.addAll(newItems);

        // 按id去重，保留先出现的项
        Set<Integer> set = new HashSet<>();
        List<NewsEntity> newsList = new LinkedList<>();
        for (NewsEntity item : items) {
            if (set.add(item.getId())) {
                newsList.add(item);
            }
        }
        items.clear();
        items.addAll(newsList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    /**
     * The row position doubles as the id.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        NewsViewHolder holder;
        // Only a fresh view is inflated and wired; recycled views bring their holder as the tag.
        if (view == null) {
            holder = new NewsViewHolder();
            view = inflater.inflate(R.layout.read_adapter_news_list, parent, false);
            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.rl_adapter_news_list);
            TextView titleView = (TextView) view.findViewById(R.id.tx_news_title);
            TextView contentView = (TextView) view.findViewById(R.id.tx_news_content);
            TextView timeView = (TextView) view.findViewById(R.id.tx_news_time);

            ImageView deleteButton = (ImageView) view.findViewById(R.id.im_delete);
            ImageView topButton = (ImageView) view.findViewById(R.id.im_top);

            // onClick switches on this type: 0 is a row tap, 1 is delete and 2 is top.
            NewsClickListener rootClick = new NewsClickListener(0);
            NewsClickListener deleteClick = new NewsClickListener(1);
            NewsClickListener topClick = new NewsClickListener(2);
            layout.setOnClickListener(rootClick);
            deleteButton.setOnClickListener(deleteClick);
            topButton.setOnClickListener(topClick);

            holder.layout = layout;
            holder.deleteClick = deleteClick;
            holder.topClick = topClick;
            holder.rootClick = rootClick;
            holder.titleView = titleView;
            holder.contentView = contentView;
            holder.timeView = timeView;
            holder.deleteButton = deleteButton;
            holder.topButton = topButton;
            view.setTag(holder);
        } else {
            holder = (NewsViewHolder) view.getTag();
        }

        NewsEntity item = (NewsEntity) getItem(i);

        // Each bind re-points the three listeners, because a recycled row may last have shown
        // another item.
        holder.rootClick.setPosition(i);
        holder.rootClick.setItem(item);

        holder.deleteClick.setPosition(i);
        holder.deleteClick.setItem(item);

        holder.topClick.setPosition(i);
        holder.topClick.setItem(item);

        holder.timeView.setText(item.getCreateTime());
        holder.titleView.setText(item.getTitle());
        // Removes "<img>" markers and newlines, then StringUtils.truncate limits the preview to
        // 90.
        String content = item.getDescription().replace("<img>", "").replace("\n", "");
        holder.contentView.setText(StringUtils.truncate(content, 90));

        // The colour and checked flag are set in both branches, so a recycled row never keeps the
        // previous item's look. A row tap sends this bind-time flag to onCheckChanged.
        if (selectedIds.contains("," + item.getId() + ",")) {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.text_gray_one));
            holder.rootClick.setChecked(true);
        } else {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.text_black_one));
            holder.rootClick.setChecked(false);
        }

        return view;
    }

    private static class NewsViewHolder {
        public RelativeLayout layout;
        private NewsClickListener deleteClick;
        private NewsClickListener topClick;
        private NewsClickListener rootClick;
        public TextView titleView;
        private TextView contentView;
        private TextView timeView;
        private ImageView deleteButton;
        private ImageView topButton;
    }

    /**
     * Each holder owns three of these, so one row view reuses the same listeners for every item it
     * shows.
     */
    private final class NewsClickListener implements View.OnClickListener {
        private int position;
        private NewsEntity item;
        private int type;
        private boolean checked;

        public NewsClickListener(int type) {
            this.type = type;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setItem(NewsEntity item) {
            this.item = item;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        @Override
        public void onClick(View view) {
            switch (type) {
                case 0:
                    if (listener != null) {
                        listener.onCheckChanged(item, checked);
                    }
                    break;
                case 1:
                    if (listener != null) {
                        listener.onDelete(item);
                    }
                    break;
                case 2:
                    if (listener != null) {
                        listener.onTop(item);
                    }
                    break;
            }
        }
    }

    /**
     * Receives the bound item for each tapped control. The checked flag says whether the item's id
     * was in selectedIds when the row was drawn.
     */
    public interface NewsActionListener {
        void onDelete(NewsEntity item);

        void onCheckChanged(NewsEntity item, boolean checked);

        void onTop(NewsEntity item);
    }
}
