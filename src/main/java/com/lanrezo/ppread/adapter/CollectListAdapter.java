/*
 * Backs a list of saved news items, binding each NewsEntity's time, title and shortened
 * description into a recycled row and passing taps to a CollectActionListener. setItems replaces
 * the list, and addItems appends while dropping repeated ids. Every row view carries one click
 * listener for the whole row, one for delete and one for top, and each is re-pointed at the
 * current item on every bind. A title is drawn grey and reported as checked when its id is found
 * in the comma-wrapped selectedIds string.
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
 * 页面: 资讯收藏页面列表适配器
 */
public class CollectListAdapter extends BaseAdapter {

    /**
     * Ids are matched as ",id,", so the string must wrap each id in commas, as in ",3,7,".
     */
    private String selectedIds = "";

    private Context context;
    private LayoutInflater inflater;
    private List<NewsEntity> items;
    private CollectActionListener listener;

    public CollectListAdapter(Context context, CollectActionListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public void setListener(CollectActionListener listener) {
        this.listener = listener;
    }

    public void removeItem(NewsEntity item) {
        if (items != null) {
            items.remove(item);
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list itself, so later addItems and removeItem calls change that same
     * list. Invalidating tells the view that the old data set is gone.
     */
    public void setItems(List<NewsEntity> items) {
        this.items = items;
        notifyDataSetInvalidated();
    }

    /**
     * Appends, then rebuilds the list keeping only the first item seen for each id, so existing
     * entries win over incoming ones: ids [1,2] plus [2,3] gives [1,2,3] with the old 2 kept. The
     * filtered result is copied back into the same list object.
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
     * The id is the row position, not the entity id.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        CollectViewHolder holder;
        // A row is inflated and wired only when no recycled view is given. The holder saved as the
        // tag lets later binds skip the view lookups.
        if (view == null) {
            holder = new CollectViewHolder();
            view = inflater.inflate(R.layout.read_adapter_collect_list, parent, false);
            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.rl_adapter_collect_list);
            TextView titleView = (TextView) view.findViewById(R.id.tx_collect_news_title);
            TextView contentView = (TextView) view.findViewById(R.id.tx_collect_news_content);
            TextView timeView = (TextView) view.findViewById(R.id.tx_collect_news_time);

            ImageView deleteButton = (ImageView) view.findViewById(R.id.im_collect_delete);
            ImageView topButton = (ImageView) view.findViewById(R.id.im_collect_top);

            // The type value picks the callback in onClick: 0 is the whole row, 1 is delete and 2
            // is top.
            CollectItemClickListener rootClick = new CollectItemClickListener(0);
            CollectItemClickListener deleteClick = new CollectItemClickListener(1);
            CollectItemClickListener topClick = new CollectItemClickListener(2);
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
            holder = (CollectViewHolder) view.getTag();
        }

        NewsEntity item = (NewsEntity) getItem(i);

        // A recycled row may have shown another item, so every listener is re-pointed at this
        // position and entity on each bind.
        holder.rootClick.setPosition(i);
        holder.rootClick.setEntity(item);

        holder.deleteClick.setPosition(i);
        holder.deleteClick.setEntity(item);

        holder.topClick.setPosition(i);
        holder.topClick.setEntity(item);

        holder.timeView.setText(item.getCreateTime());
        holder.titleView.setText(item.getTitle());
        // Drops "<img>" markers and line breaks before StringUtils.truncate cuts the text at 90.
        String content = item.getDescription().replace("<img>", "").replace("\n", "");
        holder.contentView.setText(StringUtils.truncate(content, 90));

        // Both branches set the colour and the checked state, because a recycled row keeps
        // whatever the previous item left. The checked value is the state at bind time, and a row
        // tap hands it to onCheckChanged.
        if (selectedIds.contains("," + item.getId() + ",")) {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.text_gray_one));
            holder.rootClick.setChecked(true);
        } else {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.text_black_one));
            holder.rootClick.setChecked(false);
        }

        return view;
    }

    private static class CollectViewHolder {
        private RelativeLayout layout;
        private CollectItemClickListener deleteClick;
        private CollectItemClickListener topClick;
        private CollectItemClickListener rootClick;
        private TextView titleView;
        private TextView contentView;
        private TextView timeView;
        private ImageView deleteButton;
        private ImageView topButton;
    }

    /**
     * There is one instance per clickable view, created with a fixed type and updated with the
     * bound item by getView.
     */
    private final class CollectItemClickListener implements View.OnClickListener {
        private int position;
        private NewsEntity entity;
        private int type;
        private boolean checked;

        private CollectItemClickListener(int type) {
            this.type = type;
        }

        private void setPosition(int position) {
            this.position = position;
        }

        private void setEntity(NewsEntity entity) {
            this.entity = entity;
        }
        private void setChecked(boolean checked) {
            this.checked = checked;
        }

        @Override
        public void onClick(View view) {
            switch (type) {
                case 0:
                    if (listener != null) {
                        listener.onCheckChanged(entity, checked);
                    }
                    break;
                case 1:
                    if (listener != null) {
                        listener.onDelete(entity);
                    }
                    break;
                case 2:
                    if (listener != null) {
                        listener.onTop(entity);
                    }
                    break;
            }
        }
    }

    public interface CollectActionListener {
        void onDelete(NewsEntity entity);

        void onCheckChanged(NewsEntity entity, boolean checked);

        void onTop(NewsEntity entity);
    }
}
