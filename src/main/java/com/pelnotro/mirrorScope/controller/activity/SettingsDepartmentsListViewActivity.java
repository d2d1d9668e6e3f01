/*
 * Fetches the whole department tree of the doctor's hospital through a pull-to-refresh frame that
 * refreshes once on entry and never loads more. Each successful answer replaces mainListData, the
 * list the adapter renders, and closes the header. Failures show a dialog whose OK closes it
 * instead. A row tap sends that department's sub-list as a Parcelable list extra. onActivityResult
 * relays result 1111 to this screen's own caller.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.trinea.android.common.util.JSONUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pelnotro.mirrorScope.ABaseActivity;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.bean.Department;
import com.pelnotro.mirrorScope.model.SettingsModel;
import com.pelnotro.mirrorScope.utils.HttpStatusEnum;
import com.pelnotro.mirrorScope.utils.MyPreference;
import com.pelnotro.mirrorScope.utils.PaserJson;
import com.pelnotro.mirrorScope.view.IOSAlertDialog;

import cz.msebera.android.httpclient.Header;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 一级科室列表：从服务器取医生所在医院的科室，点击后打开其二级科室列表；二级列表返回1111时
 * 本页也以1111返回。
 */
public class SettingsDepartmentsListViewActivity extends ABaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = SettingsDepartmentsListViewActivity.class.getSimpleName();

    private ImageView include_settings_header_left_iv;
    private TextView include_settings_header_left_tv;
    private TextView include_settings_header_middle_tv;
    private ImageView include_settings_header_share;
    private ListView listView;//listview列表

    /**
     * The same list object is held by the adapter, so it is refilled in place and never replaced.
     */
    private ArrayList<Department> mainListData;
    private MainListViewAdspter myAdapter;
    private PtrClassicFrameLayout mPtrFrame;//下拉刷新控件

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_departments_listview);
        MirrorApplication.getInstance().addActivity(this);
        setTranslucentStatusBar(R.color.include_header_bar_background);
        // Must run before the listeners below, because it assigns the views they use.
        initView();

        include_settings_header_left_iv.setOnClickListener(this);
        include_settings_header_left_tv.setOnClickListener(this);
        listView.setOnItemClickListener(this);

        //设置下拉刷新控件
        setPtrFrameInfo();
    }

    private void initView() {
        include_settings_header_middle_tv = (TextView) findViewById(R.id.include_settings_header_middle_tv);
        include_settings_header_middle_tv.setText(this.getString(R.string.activity_departments_listview_title));
        include_settings_header_left_iv = (ImageView) findViewById(R.id.include_settings_header_left_iv);
        include_settings_header_left_tv = (TextView) findViewById(R.id.include_settings_header_left_tv);
        include_settings_header_left_tv.setText(R.string.include_header_left_tv);
        include_settings_header_share = (ImageView) findViewById(R.id.include_settings_header_share);
        // INVISIBLE hides the share icon but keeps its space in the header.
        include_settings_header_share.setVisibility(View.INVISIBLE);

        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.activity_departments_listview_pflayout);
        listView = (ListView) findViewById(R.id.activity_departments_listview);
    }

    /**
     * 设置下拉刷新控件
     */
    private void setPtrFrameInfo() {
        mainListData = new ArrayList<Department>();
        myAdapter = new MainListViewAdspter(SettingsDepartmentsListViewActivity.this, mainListData);
        listView.setAdapter(myAdapter);

        mPtrFrame.setLastUpdateTimeRelateObject(SettingsDepartmentsListViewActivity.this);
        // Only pull-down triggers a request here.
        mPtrFrame.setPtrHandler(new PtrHandler2() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
                // 一级科室一次取全，不加载更多
                return false;
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // The request is posted rather than sent inside the callback; the header stays
                // open until refreshComplete.
                mPtrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getFullLevel();
                    }
                }, 10);
            }

            @Override
            public void onLoadMoreBegin(final PtrFrameLayout frame) {
                // Unreachable through pulling while checkCanDoLoadMore is false; it would only
                // close the frame.
                mPtrFrame.refreshComplete();
            }
        });

        // Pull feel: resistance 1.7 and a refresh threshold of 1.2 times the header height.
        // setPullToRefresh(false) waits for release. The header stays visible while loading.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        // 进入页面自动刷新一次
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 10);
    }

    /**
     * 获取医生所在医院的科室（含二级科室）
     */
    private void getFullLevel() {
        Map<String, String> data = new HashMap<String, String>();
        // The hospital id comes from the doctor profile stored in preferences.
        data.put("hospitalId", MyPreference.getInstance(this).getDoctor().getHospital().getHospitalId());
        SettingsModel.getSettingsModel(this).getFullLevelModel(getFullLevelHttpHandler, data);
    }

    private AsyncHttpResponseHandler getFullLevelHttpHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // A null body or a non-200 status gives a failure dialog, and any body is logged.
            if (responseBody != null && statusCode == 200) {
                String response = new String(responseBody);
                // An empty body only closes the header. No message is shown and the list is
                // unchanged.
                if (response.isEmpty()) {
                    mPtrFrame.refreshComplete();
                    return;
                }
                Map<String, String> responMap = JSONUtils.parseKeyAndValueToMap(response);
                // On OK, the whole list is replaced with the parsed departments, sub-lists
                // included.
                if (responMap != null && responMap.get("responseCode").equals(HttpStatusEnum.HTTP_OK.getValue())) {
                    ArrayList<Department> departments = new PaserJson().getDepartments(responMap.get("returnObject"));
                    mainListData.clear();
                    mainListData.addAll(departments);
                    myAdapter.notifyDataSetChanged();
                    mPtrFrame.refreshComplete();
                } else if (responMap != null) {
                    // Known server codes are turned into readable text.
                    showFailure(HttpStatusEnum.getErrorStr(SettingsDepartmentsListViewActivity.this, responMap.get("responseCode")));
                } else {
                    showFailure("加载科室列表失败");
                }
            } else {
                showFailure("加载科室列表失败");
                if (responseBody != null) {
                    Log.i(TAG, "getFullLevel request get response = " + new String(responseBody));
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Network failure or no reply: the timeout text is shown and the list is kept.
            showFailure(getString(R.string.app_request_timeout));
        }
    };

    /**
     * A new dialog for each failure. The header stays in its loading state until OK is tapped.
     */
    private void showFailure(String msg) {
        new IOSAlertDialog(SettingsDepartmentsListViewActivity.this).builder()
                .setMsg(msg)
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPtrFrame.refreshComplete();
                    }
                }).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.include_settings_header_left_iv://返回键（箭头）
                backPrevious();
                break;
            case R.id.include_settings_header_left_tv://返回键（文字）
                backPrevious();
                break;
            default:
                break;
        }
    }

    private void backPrevious() {
        finish();
    }

    /**
     * 列表点击：打开该科室的二级科室列表
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Hands over only the tapped department's sub-list, indexed straight from mainListData.
        startSettingsDepartmentsSecondLevelListViewActivity(mainListData.get(position).getSubList());
    }

    private void startSettingsDepartmentsSecondLevelListViewActivity(ArrayList<Department> subList) {
        Intent intent = new Intent(this, SettingsDepartmentsSecondLevelListViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("subList", subList);
        intent.putExtras(bundle);
        // onActivityResult checks only the result code, not this request code.
        startActivityForResult(intent, 1111);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 二级科室已选定并保存
        switch (resultCode) {
            case 1111:
                setResult(1111);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 列表适配器
     */
    public class MainListViewAdspter extends BaseAdapter {
        private ArrayList<Department> data;
        private LayoutInflater layoutInflater;

        public MainListViewAdspter(Context context, ArrayList<Department> data) {
            this.data = data;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Inflated with a null parent; the ListView supplies layout params when it adds
                // the row.
                convertView = layoutInflater.inflate(R.layout.activity_settings_departments_listview_item, null);
                viewHolder.departmentName = (TextView) convertView
                        .findViewById(R.id.activity_department_listview_item_departmentName_tv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.departmentName.setText(data.get(position).getDepartmentName());
            return convertView;
        }
    }

    /**
     * Cached in each row's tag so a recycled row skips findViewById.
     */
    static final class ViewHolder {
        protected TextView departmentName;
    }
}
