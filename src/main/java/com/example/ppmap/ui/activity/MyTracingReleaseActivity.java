/*
 * Shows the current user's own posted tracing notices as a photo grid and lets them be deleted in
 * bulk. loadMyNotices posts to the notice endpoint, refills photoUrls (the list the grid adapter
 * reads by reference), fills the index-aligned ids array and passes every field array to
 * MyTracingImagesBean. Tapping a photo opens TracingPagerActivity at that index. Edit turns on
 * editMode so each cell shows a checkbox that adds or removes ids in selectedIds. Select-all
 * copies every id into selectedIds, and Delete sends them in one query string, then resets the
 * selection state and reloads.
 */
package com.example.ppmap.ui.activity;

import okhttp3.Call;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.example.ppmap.R;
import com.example.ppmap.http.RequestHelper;
import com.example.ppmap.http.SessionCallback;
import com.example.ppmap.util.ClickFilter;
import com.example.ppmap.util.JsonUtil;
import com.example.ppmap.util.PrefsUtil;
import com.example.ppmap.ui.mode.MyTracingImagesBean;
import com.example.ppmap.ui.mode.TraingMainMode;
import com.live.common.act.BaseActivity;
import com.live.utils.JsonHttpUtils;
import com.live.utils.LogUtil;
import com.live.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：我的寻人发布的页面
 */

public class MyTracingReleaseActivity extends BaseActivity {
    /**
     * Read by getView on every redraw: when true each cell shows its checkbox. Set by Edit and
     * cleared after a successful delete.
     */
    private boolean editMode = false;//编辑模式
    private GridView gridView;//GridView
    private Button returnButton;//返回按钮
    private Button editButton;//编辑按钮
    private Button selectButton;//全选按钮
    private Button deleteButton;//删除按钮
    private TextView textNoData;//无数据时显示的
    private CheckBox checkBox;//选择控件
    /**
     * Ids of checked notices, taken from ids[position]. Delete turns this list into the request's
     * query string, and getView uses it to restore each checkbox's checked state.
     */
    private ArrayList<String> selectedIds = new ArrayList<String>();//点击后拿到的id
    private TracingGridAdapter adapter;//整个大数据适配器
    /**
     * Positions of checked cells as 1-based strings (cell 0 is stored as "1"), removed by string
     * value when a box is unchecked.
     */
    private ArrayList<String> selectedPositions = new ArrayList<String>();//选中的位置
    /**
     * Switches the Select-all button between selecting everything (true, label 全选) and clearing
     * the selection (false, label 取消).
     */
    private boolean selectAllNext = true;  //下一个状态是全选
    private boolean allChecked = false;//是否全选
    /**
     * The adapter holds this same list instance after setUrls, so loadMyNotices clears and refills
     * it in place.
     */
    private List<String> photoUrls = new ArrayList<String>();//图片地址
    private String logTag = "MyTracingActivity:";  //标志
    /**
     * Notice ids in response order, index-aligned with the grid cells. Null until the first
     * successful load, and left unchanged by a later load that does not report success.
     */
    private String[] ids;//返回的id值


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        //隐藏标题栏
        getSupportActionBar().hide();
        setContentView(R.layout.activity_my_tracing_release);
        //获取控件
        gridView = (GridView)findViewById(R.id.gridview);
        //返回
        returnButton = (Button)findViewById(R.id.but_return);
        //编辑
        editButton = (Button)findViewById(R.id.but_edit);
        //全选
        selectButton = (Button)findViewById(R.id.but_select);
        //删除
        deleteButton = (Button)findViewById(R.id.but_delete);
        //无数据显示
        textNoData = (TextView)findViewById(R.id.text_no);

        // Grid and Edit stay hidden until loadMyNotices reports success.
        gridView.setVisibility(View.INVISIBLE);
        editButton.setVisibility(View.INVISIBLE);
        textNoData.setVisibility(View.GONE);
        // The adapter gets the still-empty photoUrls list, which the load fills later.
        adapter = new TracingGridAdapter();
        //设置适配器
        adapter.setUrls(photoUrls);
        gridView.setAdapter(adapter);
        //网络请求
        loadMyNotices();
        //点击item响应事件
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //避免快速点击
                if (ClickFilter.isFastClick()) return;
                // The tapped index is passed on unchanged, so it must match the order of the data
                // loaded into the grid.
                openPager(position);
            }
        });

        //点击“编辑”事件
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only switches cells into checkbox mode; the selection lists are left as they
                // are.
                editMode = true;
                deleteButton.setVisibility(View.VISIBLE);
                selectButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.INVISIBLE);
                //刷新列表
                adapter.notifyDataSetChanged();
            }
        });

        //点击“删除”事件
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //避免快速点击
                if (ClickFilter.isFastClick(R.id.but_delete)) return;
                // Nothing is sent when no id is checked.
                if (selectedIds.size() == 0 || selectedIds == null){
                    Toast.makeText(getApplicationContext(), "请选择要删除的内容", Toast.LENGTH_LONG).show();
                    return;
                }
                // Builds a repeated id parameter. For ids [7, 9, 12] the first pass writes
                // "?id=7&", the middle one "id=9&" and the last "id=12", giving
                // "?id=7&id=9&id=12". With a single id only the first branch runs, giving
                // "?id=7&".
                String urlId = null;
                for (int i = 0; i < selectedIds.size(); i++){  //循环拼接
                    if (i == 0){
                        urlId = "?id=" + selectedIds.get(i) + "&";
                    }else{
                        if(i == selectedIds.size() - 1){  //最后一条不加"&"
                            urlId += "id=" + selectedIds.get(i);
                        }else{
                            urlId += "id=" + selectedIds.get(i) + "&";
                        }

                    }
                }
                String deleteIdUrl = "http://api.tracing.example:8080/lanpada/api/v1/search/deleteOfList" + urlId;

                // The delete request carries no body; every id travels in the URL.
                RequestHelper.deleteJson(true, deleteIdUrl, null, new SessionCallback() {
                    @Override
                    public void onFailure(Call call, Exception e, int id) {
                    //网络请求失败显示内容
                        ToastUtil.show(MyTracingReleaseActivity.this, "网络开小差了");
                    }

                    @Override
                    public void onSuccess(String response, int id) {
                        //json数据返回处理
                        LogUtil.logError(logTag, "删除我的寻人：" + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String resultString = jsonObject.getString("success");
                            // Success depends only on the text of the "success" field. Any other
                            // value, or a response without that field (JSONException), shows 删除失败
                            // and keeps the current selection.
                            if (resultString.equals("true")){  //状态“true”
                                //删除成功
                                Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_LONG).show();
                                //清空所有数据，编辑模式复位
                                selectedIds.clear();
                                selectedPositions.clear();
                                // editMode is cleared here, but cells drop their checkboxes only
                                // when the reload below ends in setUrls and redraws the grid.
                                editMode = false;
                                selectAllNext = true;
                                selectButton.setText("全选");
                                allChecked = false;
                                deleteButton.setVisibility(View.GONE);
                                selectButton.setVisibility(View.GONE);
                                //重新获取数据
                                loadMyNotices();
                            }else{
                                Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        //点击“全选”事件
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //未全选时全选，否则取消全选
                if (selectAllNext == true){
                    // Select-all copies every id from the last successful load into selectedIds.
                    // selectedPositions is cleared and not refilled, so it stays empty while
                    // everything is selected.
                    selectAllNext = false;
                    selectButton.setText("取消");
                    allChecked = true;
                    selectedPositions.clear();
                    selectedIds.clear();
                    //获取所有的id值，添加到选中的数据中显示
                    for (int i = 0; i < ids.length; i++ ){
                        selectedIds.add(ids[i]);
                    }
                    // The redraw makes getView check every box, because each box's checked state
                    // comes from selectedIds.
                    adapter.notifyDataSetChanged();
                }else{
                    //如果已经全选，点击之后，所有滴数据清空，重新显示
                    selectAllNext = true;
                    selectButton.setText("全选");
                    allChecked = false;
                    adapter.notifyDataSetChanged();
                    selectedPositions.clear();
                    selectedIds.clear();
                }
            }
        });

        //点击“返回”事件
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    //点击图片方法
    private void openPager(int position){
        // Only the tapped index is passed, as an int extra named "position".
        Intent intent = new Intent(this, TracingPagerActivity.class);
        intent.putExtra("position",position);
        startActivity(intent);
    }

    /**
     * 网络请求方法
     * */
    private void loadMyNotices(){

        //获取当前用户手机号
        String contectPhoneNum = PrefsUtil.getStringOrDefault(getApplicationContext(), "phone", "");
        Map<String, String> map = new HashMap<>();
        //网络请求地址
        String url = "http://api.tracing.example:8080/lanpada/api/v1/search/showUserMsg";

        // Posts with no form parameters. Each load creates a new callback object, so its array
        // fields start out null.
        RequestHelper.postForm(true, url, null, new SessionCallback() {

            // Per-field arrays filled in parallel from the "data" array, so index i of each one
            // describes the same notice.
            private String[] photos;
            private String[] findDetails;
            private String[] findNames ;
            private String[] rewards;
            private String[] contacts;
            private String[] memos;

            @Override
            public void onFailure(Call call, Exception e, int id) {
                // On failure the grid and Edit are hidden and the no-data text is shown, whatever
                // an earlier load displayed.
                if (gridView != null){
                    gridView.setVisibility(View.INVISIBLE);
                }
                if (editButton != null) {
                    editButton.setVisibility(View.INVISIBLE);
                }
                if (textNoData != null){
                    textNoData.setVisibility(View.VISIBLE);
                }
                ToastUtil.show(MyTracingReleaseActivity.this, "网络开小差了");

            }

            @Override
            public void onSuccess(String response, int id) {
                LogUtil.logError(logTag, "我的寻人 " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    //判断状态是否为true
                    String resultString = jsonObject.getString("success");
                    // Only the text of "success" decides the branch. A missing field throws
                    // JSONException and lands in the catch.
                    if (resultString.equals("true")) {
                        //显示gridView
                        TraingMainMode info = JsonHttpUtils.fromJson(response, TraingMainMode.class);
                        photoUrls.clear();
                        for (int i = 0; i < info.getData().size(); i++){
                            photoUrls.add(info.getData().get(i).getPhoto());
                        }
                        // photoUrls is already the adapter's list, so this call mainly triggers
                        // notifyDataSetChanged for the refilled contents.
                        adapter.setUrls(photoUrls);
                        gridView.setVisibility(View.VISIBLE);
                        editButton.setVisibility(View.VISIBLE);
                        textNoData.setVisibility(View.GONE);

                        // Every entry needs all seven keys, because getString throws on a missing
                        // one. By then the grid has already been made visible above, so the catch
                        // shows the no-data text alongside it.
                        JSONArray data = (JSONArray) jsonObject.get("data");
                        photos = new String[data.length()];
                        findDetails = new String[data.length()];
                        findNames = new String[data.length()];
                        rewards = new String[data.length()];
                        contacts = new String[data.length()];
                        memos = new String[data.length()];
                        ids = new String[data.length()];
                        for (int i = 0; i < data.length(); i ++){
                            JSONObject temp = (JSONObject) data.get(i);
                            photos[i] = temp.getString("photo");
                            findDetails[i] = temp.getString("findDetail");
                            findNames[i] = temp.getString("findName");
                            rewards[i] = temp.getString("reward");
                            contacts[i] = temp.getString("contact");
                            memos[i] = temp.getString("memo");
                            ids[i] = temp.getString("id");
                        }
                        // Each array goes to MyTracingImagesBean's static setters. The id array
                        // written here is the same one the adapter and Select-all read.
                        MyTracingImagesBean.setImage(photos);
                        MyTracingImagesBean.setName(findNames);
                        MyTracingImagesBean.setShuoMing(findDetails);
                        MyTracingImagesBean.setShangJin(rewards);
                        MyTracingImagesBean.setPhone(contacts);
                        MyTracingImagesBean.setBeiZhu(memos);
                        MyTracingImagesBean.setId(ids);
                    }else{
                        //为空显示
                        gridView.setVisibility(View.INVISIBLE);
                        editButton.setVisibility(View.INVISIBLE);
                        textNoData.setVisibility(View.VISIBLE);
                        MyTracingImagesBean.setImage(photos);
                        MyTracingImagesBean.setName(findNames);
                        MyTracingImagesBean.setShuoMing(findDetails);
                        MyTracingImagesBean.setShangJin(rewards);
                        MyTracingImagesBean.setPhone(contacts);
                        MyTracingImagesBean.setBeiZhu(memos);
                        MyTracingImagesBean.setId(ids);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure only reveals the no-data text; grid and Edit keep whatever
                    // visibility was set before it.
                    textNoData.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 描述：GridView的适配器
     */
    private class TracingGridAdapter extends BaseAdapter {

        /**
         * After setUrls this points at the activity's photoUrls; getCount and getView read it.
         */
        private List<String> urls;
        public TracingGridAdapter() {

        }

        public void setUrls(List<String> urls){
            this.urls = urls;
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return urls == null ? null : urls.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // getItem returns null, so cells are identified by position alone, which indexes both
            // urls and ids.
            return position;
        }

        private ImageView imageView;
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // convertView is ignored and a fresh cell is inflated every time, so each checkbox
            // starts unchecked and gets its checked state only from selectedIds below.
            convertView = View.inflate(getApplicationContext(), R.layout.layout_mytracingrel_grid_item,null);
            imageView = (ImageView)convertView.findViewById(R.id.imageView);
            // The activity's checkBox field is overwritten with the checkbox of whichever cell was
            // drawn last.
            checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);

            //是否显示checkBox（编辑状态）
            if (editMode == true){
                //已选中（含全选）时，checkbox是“选中状态”
                if (selectedIds.contains(ids[position])){
                    checkBox.setChecked(true);
                }
                checkBox.setVisibility(View.VISIBLE);
                // Checking adds the id and the 1-based position; unchecking removes both only if
                // the id is present. Example: position 2 with id "15" adds "15" and "3".
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        //把选中的的id、编号添加到集合中
                        if (isChecked == true){
                            selectedIds.add(ids[position]);
                            selectedPositions.add(String.valueOf(position+1));
                        }else {
                            if (selectedIds.contains(ids[position])) {
                                selectedIds.remove(ids[position]);
                                selectedPositions.remove(String.valueOf(position+1));
                            }
                        }
                    }
                });
            }
            //默认背景图片
            imageView.setBackgroundResource(R.mipmap.pictures_no);
            //加载
            Glide.with(MyTracingReleaseActivity.this).load(urls.get(position)).into(imageView);
            return convertView;
        }
    }
}
