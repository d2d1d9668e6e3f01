/*
 * Shows the City rows that DataBaseManager.getSubCity returns for the cityCode passed in the
 * launching intent's extras, using the same pull-to-refresh list setup as the first-level screen.
 * setPtrFrameInfo creates the shared mainListData list and adapter and schedules an automatic
 * refresh. Each refresh re-reads cityCode from the intent and reloads the list. Tapping a row
 * packs that row's cityID, cityName and cityCode into a result intent with result code 1111 and
 * finishes; the first-level screen then forwards that intent to its own caller.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnotro.mirrorScope.ABaseActivity;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.bean.City;
import com.pelnotro.mirrorScope.db.DataBaseManager;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler2;

import java.util.ArrayList;
import java.util.List;

/**
 * 二级列表
 */
public class SettingsHospitalCitySecondLevelListViewActivity extends ABaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = SettingsHospitalCitySecondLevelListViewActivity.class.getSimpleName();

    private ImageView include_settings_header_left_iv;
    private TextView include_settings_header_left_tv;
    private TextView include_settings_header_middle_tv;
    private ImageView include_settings_header_share;
    private ListView listView;//listview列表

    /**
     * Shared by reference with the adapter; getSubCity refills it and onItemClick reads the tapped
     * row from it.
     */
    private ArrayList<City> mainListData;
    private MainListViewAdspter myAdapter;
    private PtrClassicFrameLayout mPtrFrame;//下拉刷新控件
    private boolean isRefresh = true;//是否是刷新动作
    /**
     * Holds the launching intent's extras and is reassigned on every getSubCity call.
     */
    private Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the first-level layout, so initView looks up the same header, frame and list ids.
        setContentView(R.layout.activity_settings_hospital_city_listview);
        MirrorApplication.getInstance().addActivity(this);
        setTranslucentStatusBar(R.color.include_header_bar_background);
        // initView has to come first, since the listener calls and setPtrFrameInfo use the view
        // fields it fills.
        initView();

        include_settings_header_left_iv.setOnClickListener(this);
        include_settings_header_left_tv.setOnClickListener(this);
        listView.setOnItemClickListener(this);

        //设置下拉刷新控件
        setPtrFrameInfo();

    }

    private void initView() {
        include_settings_header_middle_tv = (TextView) findViewById(R.id.include_settings_header_middle_tv);
        include_settings_header_middle_tv.setText(this.getString(R.string.activity_hospital_city_listview_title_tv));
        include_settings_header_left_iv = (ImageView) findViewById(R.id.include_settings_header_left_iv);
        include_settings_header_left_tv = (TextView) findViewById(R.id.include_settings_header_left_tv);
        include_settings_header_left_tv.setText(R.string.include_header_left_tv);
        include_settings_header_share = (ImageView) findViewById(R.id.include_settings_header_share);
        include_settings_header_share.setVisibility(View.INVISIBLE);

        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.activity_hospital_city_listview_pflayout);
        listView = (ListView) findViewById(R.id.activity_hospital_city_listview);

    }

    /**
     * 设置下拉刷新控件
     */
    private void setPtrFrameInfo() {
        // Both objects exist before the automatic refresh is posted, so getSubCity can rely on
        // them.
        mainListData = new ArrayList<City>();
        myAdapter = new MainListViewAdspter(SettingsHospitalCitySecondLevelListViewActivity.this, mainListData);
        listView.setAdapter(myAdapter);

        // 设置对于头部刷新时间显示有关联
        mPtrFrame.setLastUpdateTimeRelateObject(SettingsHospitalCitySecondLevelListViewActivity.this);
        // ptr头部刷新回调，触发刷新前，让代码去检查是否刷新的控制
        mPtrFrame.setPtrHandler(new PtrHandler2() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {

                // Only a list already scrolled to its top lets the header be pulled down.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
                // Pull-up loading is turned off by always answering false.
                return false;
            }
            // 触发头部刷新，用一个手动刷新
            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // Deferring by 10 ms lets the frame settle into its refreshing state before
                // getSubCity calls refreshComplete.
                mPtrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isRefresh = true;
                        getSubCity();
                    }
                }, 10);
            }
            // 触发加载更多，用一个手动加载。。
            @Override
            public void onLoadMoreBegin(final PtrFrameLayout frame) {
                // Reloads the full child list, the same as a header refresh, rather than fetching
                // another page.
                mPtrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isRefresh = false;
                        getSubCity();
                    }
                }, 10);
            }
        });

        // Dividing drag by 1.7 means 170 px of finger travel moves the header 100 px; a release
        // past 1.2 times the header height, e.g. 120 px for 100 px, starts a refresh.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        // Starts the first load automatically through onRefreshBegin, so opening the screen fills
        // the list without a manual pull.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 10);
    }

    /**
     * Loads the children of the chosen city on the UI thread and refreshes the list with them.
     */
    private void getSubCity() {
        // Extras are read from getIntent() on every refresh; if the intent has none, cityCode
        // stays null and is passed to getSubCity as null.
        bundle = this.getIntent().getExtras();
        String cityCode = null;
        if (bundle != null) {
            cityCode = bundle.getString("cityCode");
        }

        DataBaseManager dbm = DataBaseManager.getInstance(SettingsHospitalCitySecondLevelListViewActivity.this);
        List<City> citys = dbm.getSubCity(cityCode);

        // Replacing the contents in place keeps the adapter's reference valid and stops repeated
        // refreshes from duplicating rows.
        mainListData.clear();
        mainListData.addAll(citys);

        // Same list object as before; notifyDataSetChanged is what redraws the rows.
        myAdapter.data = mainListData;
        myAdapter.notifyDataSetChanged();
        // 刷新完成
        mPtrFrame.refreshComplete();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        // The header arrow and the header text both act as back; clicks on other views do nothing.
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

    /**
     * 返回按钮的功能
     */
    private void backPrevious() {
        // Finishing without setResult returns RESULT_CANCELED, which the first-level screen does
        // not match, so that screen stays open.
        finish();
    }

    /**
     * 列表点击功能
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // No header views are added, so position indexes mainListData directly; all three values
        // come from the same tapped row.
        String cityID = mainListData.get(position).getCityId();//城市ID
        String cityName = mainListData.get(position).getCityName();//城市名称
        String cityCode = mainListData.get(position).getCityCode();//城市编码
        //回传数据到上一级
        backSettingsHospitalListViewActivity(cityID, cityName, cityCode);
    }

    /**
     * 回传数据到上层页面
     * @param cityCode
     */
    private void backSettingsHospitalListViewActivity(String cityID, String cityName, String cityCode) {
        // This intent carries the three extras back as result data through setResult; it is not
        // started here.
        Intent intent = new Intent(this, SettingsDepartmentsSecondLevelListViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("cityID", cityID);
        bundle.putString("cityName", cityName);
        bundle.putString("cityCode", cityCode);
        intent.putExtras(bundle);
        // Result code 1111 is the value the first-level onActivityResult checks. For example,
        // tapping a row returns its cityID, cityName and cityCode there, and that screen hands the
        // same intent up and finishes, so both lists close.
        setResult(1111, intent);
        finish();
    }

    /**
     * 列表适配器
     */
    public class MainListViewAdspter extends BaseAdapter {
        private ArrayList<City> data;

        public MainListViewAdspter(Context context, ArrayList<City> data) {
            this.data = data;
            layoutInflater = LayoutInflater.from(context);
        }

        private LayoutInflater layoutInflater;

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

                // Uses the second-level item layout; with a null parent, the item root's layout
                // params are not applied.
                convertView = layoutInflater.inflate(R.layout.activity_settings_departments_listview_secondlevel_item, null);
                viewHolder.cityName = (TextView) convertView
                        .findViewById(R.id.activity_department_listview_item_secondlevel_departmentName_tv);

                convertView.setTag(viewHolder);
            } else {
                // A recycled row already holds its ViewHolder, so no lookup is repeated.
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.cityName.setText(data.get(position).getCityName());
            return convertView;
        }

    }

    /**
     * Caches one row's name TextView; as a static class it holds no reference to the activity.
     */
    static final class ViewHolder {
        protected TextView cityName;
    }
}
