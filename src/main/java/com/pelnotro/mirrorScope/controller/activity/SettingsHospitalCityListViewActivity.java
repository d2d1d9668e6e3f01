/*
 * Shows the top-level City rows returned by DataBaseManager.getPro() in a pull-to-refresh list.
 * onCreate binds the views and listeners, then setPtrFrameInfo creates the shared mainListData
 * list and its adapter and schedules an automatic refresh. Each refresh reloads mainListData from
 * the database and redraws the list. Tapping a row starts the second-level screen with request
 * code 1111 and that row's cityCode. When that screen returns result code 1111, this activity
 * passes the same result data to its own caller and closes.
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
 * One object serves as the activity, the click listener for the header back controls and the item
 * listener for the list, so the same instance is registered for each.
 */
public class SettingsHospitalCityListViewActivity extends ABaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = SettingsHospitalCityListViewActivity.class.getSimpleName();

    private ImageView include_settings_header_left_iv;
    private TextView include_settings_header_left_tv;
    private TextView include_settings_header_middle_tv;
    private ImageView include_settings_header_share;
    private ListView listView;//listview列表

    /**
     * Backing list shared by reference with the adapter; getProCity refills it in place, and
     * onItemClick indexes it by list position.
     */
    private ArrayList<City> mainListData;
    private MainListViewAdspter myAdapter;
    private PtrClassicFrameLayout mPtrFrame;//下拉刷新控件
    private boolean isRefresh = true;//是否是刷新动作

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_hospital_city_listview);
        MirrorApplication.getInstance().addActivity(this);
        setTranslucentStatusBar(R.color.include_header_bar_background);
        // initView must run before the listener setup and setPtrFrameInfo below, because both
        // dereference the view fields it assigns.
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
        // INVISIBLE rather than GONE hides the share icon but keeps its space in the header, so
        // the header layout keeps its spacing.
        include_settings_header_share.setVisibility(View.INVISIBLE);

        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.activity_hospital_city_listview_pflayout);
        listView = (ListView) findViewById(R.id.activity_hospital_city_listview);

    }

    /**
     * 设置下拉刷新控件
     */
    private void setPtrFrameInfo() {
        // The list and adapter are created before the refresh is scheduled, so getProCity always
        // finds both non-null.
        mainListData = new ArrayList<City>();
        myAdapter = new MainListViewAdspter(SettingsHospitalCityListViewActivity.this, mainListData);
        listView.setAdapter(myAdapter);

        // 设置对于头部刷新时间显示有关联
        mPtrFrame.setLastUpdateTimeRelateObject(SettingsHospitalCityListViewActivity.this);
        // ptr头部刷新回调，触发刷新前，让代码去检查是否刷新的控制
        mPtrFrame.setPtrHandler(new PtrHandler2() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {

                // A header pull is allowed only when the list content is scrolled to its top, as
                // PtrDefaultHandler checks.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
                // Returning false refuses a pull-up from the footer on this screen.
                return false;
            }
            // 触发头部刷新，用一个手动刷新
            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // The reload is posted 10 ms later instead of running inside the callback, so the
                // frame finishes entering its refreshing state before getProCity calls
                // refreshComplete.
                mPtrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isRefresh = true;
                        getProCity();
                    }
                }, 10);
            }

            @Override
            public void onLoadMoreBegin(final PtrFrameLayout frame) {
                // Uses the same deferred reload as onRefreshBegin; both paths replace the whole
                // list rather than appending a page.
                mPtrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isRefresh = false;
                        getProCity();
                    }
                }, 10);
            }
        });

        // Finger travel is divided by the resistance, so 170 px of drag moves the header 100 px; a
        // refresh needs a pull of 1.2 times the header height, e.g. 120 px for a 100 px header.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        // With false, the refresh starts when the finger is released past that threshold, not as
        // soon as it is reached; the header then stays shown until refreshComplete.
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        // The first load runs as an automatic refresh once the frame is posted, so initial data
        // arrives through the same onRefreshBegin path as a manual pull.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 10);
    }

    /**
     * Reads all top-level cities synchronously on the UI thread (it runs from a posted Runnable),
     * replaces the contents of mainListData, redraws the list and closes the refresh header.
     */
    private void getProCity() {
        DataBaseManager dbm = DataBaseManager.getInstance(SettingsHospitalCityListViewActivity.this);
        List<City> pros = dbm.getPro();

        // Clearing before addAll makes each refresh replace rather than append, so repeated pulls
        // do not duplicate rows.
        mainListData.clear();
        mainListData.addAll(pros);

        // The adapter already holds this same list object, so the assignment leaves it unchanged;
        // notifyDataSetChanged is what makes the ListView rebuild its rows.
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
        // The arrow and the text in the header both close the screen; any other view falls
        // through.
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
        // No result is set before finishing, so the caller receives RESULT_CANCELED.
        finish();
    }

    /**
     * 列表点击功能
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // No header views are added to the ListView, so position maps directly to an index in
        // mainListData.
        String cityCode = mainListData.get(position).getCityCode();
        startSettingsHospitalCitySecondLevelListViewActivity(cityCode);
    }

    /**
     * 启动城市二级列表页面
     * @param cityCode
     */
    private void startSettingsHospitalCitySecondLevelListViewActivity(String cityCode) {
        Intent intent = new Intent(this, SettingsHospitalCitySecondLevelListViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("cityCode", cityCode);
        intent.putExtras(bundle);
        // Request code 1111 is also the result code the child sets on a pick, and onActivityResult
        // matches on that result code.
        startActivityForResult(intent, 1111);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the second-level screen returns 1111 after a pick, its data (cityID, cityName,
        // cityCode) goes unchanged to this activity's caller and this screen finishes too, so one
        // pick closes both levels; any other code, such as a cancel from the back button, leaves
        // this list open.
        switch (resultCode) {
            case 1111:
                setResult(1111, data);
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

                // Inflates only when no recycled row is given; with a null parent, the item root's
                // layout params are not applied.
                convertView = layoutInflater.inflate(R.layout.activity_settings_departments_listview_item, null);
                viewHolder.cityName = (TextView) convertView
                        .findViewById(R.id.activity_department_listview_item_departmentName_tv);

                convertView.setTag(viewHolder);
            } else {
                // Recycled rows carry their ViewHolder in the tag, so findViewById runs only once
                // per row view.
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.cityName.setText(data.get(position).getCityName());
            return convertView;
        }

    }

    /**
     * Holds the name TextView of one row view; being static, holders keep no reference to the
     * activity.
     */
    static final class ViewHolder {
        protected TextView cityName;
    }
}
