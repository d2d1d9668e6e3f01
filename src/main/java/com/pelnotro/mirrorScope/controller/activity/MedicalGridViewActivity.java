/*
 * Shows one patient's details, read from the launching intent's extras, above a grid of that
 * patient's medical records that the server sends page by page, and lets the user open or delete a
 * record. A pull-to-refresh frame drives the loading. Pulling down, and the automatic pull right
 * after creation, requests page 0 and replaces the list. Pulling up requests page pgIndex and
 * appends it. isRefresh tells the shared response handler which of the two is in flight.
 * mainListData is the one list that the handlers and the grid adapter all use, and a successful
 * delete makes leaving the screen report result code 1000.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.trinea.android.common.util.JSONUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnotro.mirrorScope.ABaseActivity;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.bean.MedicalSecondResultList;
import com.pelnotro.mirrorScope.model.MedicalModel;
import com.pelnotro.mirrorScope.utils.DateUtil;
import com.pelnotro.mirrorScope.utils.DisplayUtil;
import com.pelnotro.mirrorScope.utils.HttpStatusEnum;
import com.pelnotro.mirrorScope.utils.MyConfig;
import com.pelnotro.mirrorScope.utils.MyPreference;
import com.pelnotro.mirrorScope.utils.PaserJson;
import com.pelnotro.mirrorScope.view.CircleImageView;
import com.pelnotro.mirrorScope.view.CustomProgressDialog;
import com.pelnotro.mirrorScope.view.IOSActionSheetDialog;
import com.pelnotro.mirrorScope.view.IOSAlertDialog;

import cz.msebera.android.httpclient.Header;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 查看病例列表
 *
 */
public class MedicalGridViewActivity extends ABaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    // 获取类名
    public static final String TAG = MedicalGridViewActivity.class.getSimpleName();

    /**
     * Holds the grid. Its handler turns pulls at the top into refreshes and pulls at the bottom
     * into load-more requests, and the pull indicator stays out until refreshComplete is called.
     */
    private PtrClassicFrameLayout mPtrFrame;
    private GridView gridView;
    private ImageView include_register_header_left_iv;
    private TextView include_register_header_middle_tv;// 标题栏中间病人姓名
    private TextView include_register_header_left_tv;// 标题栏最左边的“返回”

    /**
     * Caches one grid cell's child views so a recycled cell needs no findViewById. Being static,
     * it keeps no reference to the activity.
     */
    static final class ViewHolder {
        protected TextView medicalDate;
        protected ImageView medicalCover;// 封面
        protected TextView reportStatus;// 报告状态
        protected TextView medicalType;
    }

    /**
     * Reused by the record-list callbacks, which rebuild it through builder() each time; the
     * delete callbacks create new IOSAlertDialog instances instead.
     */
    private IOSAlertDialog iosAlertDialog;
    private Bundle bundle;
    private TextView activity_main_gridview_item_main_userName_tv;// 病人名字
    private TextView activity_main_gridview_item_main_sex_tv;// 病人性别
    private TextView activity_main_gridview_item_main_age_tv;// 病人年龄
    private CircleImageView activity_main_gridview_item_main_headImage_iv;// 病人头像
    /**
     * Shown only while a delete request runs, and closed by either delete callback if it is still
     * showing.
     */
    private CustomProgressDialog loadingDialog;// 加载动画

    /**
     * Filled from intent extras in setPatientInfo. patientId goes out with every record-list
     * request, so it must be set before the first refresh request is sent.
     */
    private String patientId;
    private String patientAvatar;
    private String patientName;
    private String patientSex;
    private String patientAge;

    /**
     * Counts the pages already merged into mainListData and is also the page number the next
     * load-more asks for. A refresh resets it to 0 and then increments it to 1. The first
     * load-more then sends pgIndex=1 with pgCnt=10, and a successful one raises it to 2.
     */
    private int pgIndex = 0;// 记录当前数据下标
    /**
     * Page size, sent as pgCnt on both refresh and load-more requests.
     */
    private int pgCnt = 10;// 每次加载数据的的个数

    private MedicalGridViewAdspter myAdapter;
    /**
     * The same list instance is handed to the adapter, so clearing, appending or removing here
     * changes what the grid shows once notifyDataSetChanged is called.
     */
    private List<MedicalSecondResultList> mainListData;
    /**
     * Set inside the posted refresh or load-more runnable just before the request goes out.
     * getAllByTypeByPtHttpHandler reads it to choose between replacing and appending.
     */
    private boolean isRefresh = true;// 刷新则为true，加载更多则为false

    // Activity回传值
    private boolean deleteSucceed = false;// 删除病历是否成功
    /**
     * Set only when the user confirms a delete. On a successful delete the record with that id is
     * removed from mainListData, wherever a refresh or load-more has put it meanwhile.
     */
    private String medicalListRecordId;// 长按条目，获得这条数据的recordId

    /**
     * initView must run first, because the listener setup and setPtrFrameInfo use the views it
     * looks up. setPatientInfo runs after setPtrFrameInfo and still fills patientId in time,
     * because the automatic refresh is only posted and its request is sent after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_gridview);
        MirrorApplication.getInstance().addActivity(this);
        // 是否透明状态栏-改变标题栏颜色
        setTranslucentStatusBar(R.color.include_header_bar_background);

        initView();

        // The back arrow and the back label both lead to backPrevious.
        include_register_header_left_iv.setOnClickListener(this);
        include_register_header_left_tv.setOnClickListener(this);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        setPtrFrameInfo();// 设置刷新控件的数据
        setPatientInfo();// 获得传参，设置界面信息

    }

    /**
     * 初始化控件
     *
     */
    private void initView() {
        // Later code uses these fields without null checks, so each id must exist in
        // activity_main_gridview.
        include_register_header_middle_tv = (TextView) findViewById(R.id.include_register_header_middle_tv);
        activity_main_gridview_item_main_userName_tv = (TextView) findViewById(R.id.activity_main_gridview_item_main_userName_tv);
        activity_main_gridview_item_main_sex_tv = (TextView) findViewById(R.id.activity_main_gridview_item_main_sex_tv);
        activity_main_gridview_item_main_age_tv = (TextView) findViewById(R.id.activity_main_gridview_item_main_age_tv);
        activity_main_gridview_item_main_headImage_iv = (CircleImageView) findViewById(R.id.activity_main_gridview_item_main_headImage_iv);

        include_register_header_left_tv = (TextView) findViewById(R.id.include_register_header_left_tv);
        include_register_header_left_tv
                .setText(getString(R.string.include_header_left_tv));

        include_register_header_left_iv = (ImageView) findViewById(R.id.include_register_header_left_iv);

        iosAlertDialog = new IOSAlertDialog(this);
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.activity_main_gridview_PtrClassicFrameLayout);
        gridView = (GridView) findViewById(R.id.activity_main_gridview);

        loadingDialog = new CustomProgressDialog(this, R.style.Translucent_NoTitle);
        loadingDialog.setCanceledOnTouchOutside(false);//设置在载入时不可点击其它区域
        loadingDialog.setCancelable(true);//设置返回键可使之消失

    }

    /**
     * 显示病人信息
     *
     */
    private void setPatientInfo() {
        // 获得上一个页面的传参
        bundle = getIntent().getExtras();
        // Without extras every patient field stays null. The TextViews then show empty text, and
        // the list request sends a null patientId.
        if (bundle != null) {
            // 获得病人ID
            patientId = bundle.getString("patientId");
            // 获得头像
            patientAvatar = bundle.getString("patientAvatar");
            // 获得名字
            patientName = bundle.getString("patientName");
            // 获得性别
            patientSex = bundle.getString("patientSex");
            // 获得年龄
            patientAge = bundle.getString("patientAge");
        }

        // The patient name appears twice: as the header title and beside the avatar.
        include_register_header_middle_tv.setText(patientName);
        activity_main_gridview_item_main_userName_tv.setText(patientName);
        activity_main_gridview_item_main_sex_tv.setText(patientSex);
        activity_main_gridview_item_main_age_tv.setText(patientAge);

        // The avatar URL is the configured download address followed by "?path=" and the avatar
        // path. A null path is appended as the text "null", and how a failed load looks is left to
        // patientAvatarOptions.
        String patientAvatarURL = new StringBuilder(String.valueOf(MyConfig.getUrlByName("download")))
                .append("?path=").append(patientAvatar)
                .toString();
        ImageLoader.getInstance().displayImage(patientAvatarURL, activity_main_gridview_item_main_headImage_iv, MirrorApplication.patientAvatarOptions);
    }

    /**
     * 设置刷新控件
     *
     */
    private void setPtrFrameInfo() {
        // Creates the shared list and binds the adapter before any request can finish, so the
        // response handler always has a list to fill.
        mainListData = new ArrayList<MedicalSecondResultList>();

        myAdapter = new MedicalGridViewAdspter(this, mainListData);
        gridView.setAdapter(myAdapter);

        // Ties the header's last-update time to this activity.
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        // 到顶和到底的回调函数
        mPtrFrame.setPtrHandler(new PtrHandler2() {
            // 询问是否应该触发刷新（滑动到顶部触发刷新）
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame,
                                             View content, View header) {
                // 简单的检查内容视图是否可以垂直滚动，基于AbsListView的当前实现。
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content,
                        header);
            }

            // 询问是否应该触发加载更多
            @Override
            public boolean checkCanDoLoadMore(PtrFrameLayout frame,
                                              View content, View footer) {
                // Lets the library decide, from whether the grid can still scroll down, if a
                // load-more may start.
                return PtrDefaultHandler2.checkContentCanBePulledUp(frame, content, footer);
            }

            // 请求刷新开始的回调函数
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // 请求结束后需手动调用refreshComplete()
                mPtrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The 10 ms post runs the request after the library callback returns.
                        // isRefresh is set right before sending so the reply replaces the list,
                        // and a refresh always asks for page 0.
                        isRefresh = true;
                        getAllByTypeByPt(0, pgCnt);
                    }
                }, 10);
            }

            // 请求开始加载更多数据调用回调函数
            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                mPtrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Asks for page pgIndex, for example 1 after the first refresh, and marks
                        // the reply to be appended.
                        isRefresh = false;
                        getAllByTypeByPt(pgIndex, pgCnt);
                    }
                }, 10);
            }
        });

        // Posted rather than called directly so it runs after onCreate, once setPatientInfo has
        // filled patientId. autoRefresh then goes through onRefreshBegin just like a manual pull.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 10);
    }

    /**
     * 获得所有病历信息
     */
    private void getAllByTypeByPt(int _pgIndex, int _pgCnt) {
        // Builds the list request from the doctorId in stored preferences, the patientId from the
        // extras, clientType "3", an empty medicalType and keyword, and the page pair.
        // MedicalModel sends it, and the reply arrives in getAllByTypeByPtHttpHandler.
        Map<String, String> data = new HashMap<String, String>();
        data.put("doctorId", MyPreference.getInstance(MedicalGridViewActivity.this).getDoctorId());
        // 病人id
        data.put("patientId", patientId);
        // 客户端类型
        data.put("clientType", "3");
        data.put("medicalType", "");
        data.put("keyword", "");
        data.put("pgIndex", String.valueOf(_pgIndex));
        data.put("pgCnt", String.valueOf(_pgCnt));

        MedicalModel.getMedicalModel(this).getAllByTypeByPtModel(getAllByTypeByPtHttpHandler, data);
    }

    /**
     * Handles both refresh and load-more replies. It cannot tell them apart by itself and relies
     * on isRefresh as it was set when the request was sent. Success needs HTTP 200, a non-null
     * body and a responseCode equal to the value of HTTP_OK; other outcomes show an alert.
     */
    private AsyncHttpResponseHandler getAllByTypeByPtHttpHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // 服务器回应成功
            if (responseBody != null && statusCode == 200) {
                // The body bytes are decoded with the platform default charset before being logged
                // and parsed.
                String response = new String(responseBody);
                Log.i(TAG, "getAllByTypeByPtHttpHandler request get response = " + response);

                if (response != null && !response.isEmpty()) {
                    // Reads the top-level JSON keys into a string map. returnObject holds the
                    // record data that PaserJson turns into MedicalSecondResultList items.
                    Map<String, String> responMap = JSONUtils.parseKeyAndValueToMap(response);

                    if (responMap != null && responMap.get("responseCode").equals(HttpStatusEnum.HTTP_OK.getValue())) {
                        PaserJson pJson = new PaserJson();
                        // 解析数据
                        ArrayList<MedicalSecondResultList> medicalList = pJson.getMedicalSecondResultList(responMap.get("returnObject"));

                        // An empty load-more page leaves both the list and pgIndex untouched and
                        // only stops the pull animation. An empty refresh empties the list.
                        if (medicalList.isEmpty() && !isRefresh) {
                            Log.i(TAG, "getAllByTypeByPt request get response is null");
                            mPtrFrame.refreshComplete();
                        } else {
                            // Example with pgCnt 10: a refresh that returns 10 records leaves 10
                            // in the list and pgIndex at 1. A load-more that then returns 4
                            // appends them, giving 14 records and pgIndex 2. An empty refresh
                            // still moves pgIndex to 1.
                            if (isRefresh) {
                                // 清空病历容器
                                mainListData.clear();
                                // 记录数据下标
                                pgIndex = 0;
                            }

                            //把这条数据拉入容器中
                            mainListData.addAll(medicalList);
                            //再给Adapter赋值
                            myAdapter.data = mainListData;
                            // The adapter already holds this same list, so the assignment above
                            // changes nothing, and the grid redraws because of
                            // notifyDataSetChanged.
                            mPtrFrame.refreshComplete();
                            //刷新Adapter
                            myAdapter.notifyDataSetChanged();
                            // 记录数据下标
                            pgIndex++;
                        }
                    } else {
                        // A non-OK responseCode is turned into a message by
                        // HttpStatusEnum.getErrorStr. In each error branch the pull indicator
                        // stays out until the user taps the dialog's button, which calls
                        // refreshComplete.
                        if (responMap != null) {
                            String result = HttpStatusEnum.getErrorStr(MedicalGridViewActivity.this, responMap.get("responseCode"));
                            iosAlertDialog.builder().setMsg(result)
                                    .setPositiveButton("确定", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mPtrFrame.refreshComplete();
                                        }
                                    }).show();
                        } else {
                            iosAlertDialog.builder().setMsg("加载数据失败")
                                    .setPositiveButton("确定", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mPtrFrame.refreshComplete();
                                        }
                                    }).show();
                        }
                    }
                }
            } else {
                // 数据传送失败
                Log.e(TAG, "getAllByTypeByPtHttpHandler server not reply and response code = " + statusCode);
                // Non-200 status or null body: the alert comes first, and then any body that
                // arrived is logged.
                iosAlertDialog.builder().setMsg("加载数据失败")
                        .setPositiveButton("确定", new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                mPtrFrame.refreshComplete();
                            }
                        }).show();
                if (responseBody != null) {
                    // 若存在数据，打印出数据
                    String tempStr = new String(responseBody);
                    Log.i(TAG, "getAllByTypeByPt request get response = " + tempStr);
                }
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                              Throwable error) {

            // Network-level failure of either a refresh or a load-more. The list and pgIndex keep
            // their values, and the dialog button releases the pull indicator.
            iosAlertDialog
                    .builder()
                    .setMsg(getString(R.string.app_request_timeout))
                    .setPositiveButton("确定", new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mPtrFrame.refreshComplete();
                        }
                    }).show();

            Log.i(TAG, "getAllByTypeByPtHttpHandler server not reply and response code = " + statusCode);
            if (responseBody != null) {
                // 若存在数据，打印出数据
                String tempStr = new String(responseBody);
                Log.i(TAG, "getAllByTypeByPtHttpHandler server not reply and response arg2 = " + tempStr);
            }

        }
    };

    /**
     * Called only from the delete callbacks, after they check that the dialog is showing.
     */
    private void hideLoadingDialog() {
        loadingDialog.dismiss();
    }

    // 重写点击监听事件
    @Override
    public void onClick(View v) {
        // Only the two header back controls are registered with this listener.
        switch (v.getId()) {
            case R.id.include_register_header_left_iv:
                backPrevious();
                break;
            case R.id.include_register_header_left_tv:
                backPrevious();
                break;
            default:
                break;
        }
    }

    /**
     * 点击返回更改数据
     */
    private void backPrevious() {
        // Result code 1000 tells the caller that at least one record was deleted during this
        // visit. Otherwise no result is set, and the caller gets the default canceled result of
        // Activity.
        if (deleteSucceed) {
            this.setResult(1000);
        }
        finish();
    }

    /**
     * 点击手机上的返回键，销毁当前activity并返回上一个activity
     */
    @Override
    public void onBackPressed() {
        // Sends the hardware back key through backPrevious so a delete is reported the same way as
        // with the header controls. super is not called; finish does the closing.
        backPrevious();
    }

    /**
     * 点击item按钮事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // position indexes mainListData directly, which matches the grid because the adapter shows
        // that same list.
        String recordId = mainListData.get(position).getRecordId();
        startMedicalDetailsActivity(recordId);
    }

    /**
     * 点击事件跳转
     *
     * @param recordId
     */
    private void startMedicalDetailsActivity(String recordId) {
        // 利用Intent从当前Activity跳转到另一个Activity
        Intent intent = new Intent(this, MedicalDetailsActivity.class);
        // The details screen receives only recordId and is started for a result with request code
        // 0.
        Bundle bundle = new Bundle();
        bundle.putString("recordId", recordId);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }

    /**
     * 长按弹出删除选项
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   final int position, long id) {
        // 将字符串转换为Int
        int isEnterprise = Integer.valueOf(MyPreference.getInstance(MedicalGridViewActivity.this).getDoctor().getIsEnterprise());
        // isEnterprise is parsed from the stored doctor profile, and a value of 1 shows no delete
        // option. The method still returns true in both cases, so the long press is consumed and
        // no item click follows.
        if (isEnterprise != 1) {
            new IOSActionSheetDialog(this).builder().setTitle("是否删除该病历")
                    .setCancelable(true).setCanceledOnTouchOutside(true)
                    .addSheetItem("删除", IOSActionSheetDialog.SheetItemColor.Red,
                            new IOSActionSheetDialog.OnSheetItemClickListener() {

                        @Override
                        public void onClick(int which) {
                            // The id is read when the delete item is tapped and kept in
                            // medicalListRecordId, which the reply handler matches against.
                            // userType is always sent as "0".
                            String recordId = mainListData.get(position).getRecordId();
                            medicalListRecordId = recordId;
                            String userID = MyPreference.getInstance(MedicalGridViewActivity.this).getDoctorId();
                            String userType = "0";
                            // 删除病历
                            deleteMedical(recordId, userID, userType);
                        }
                    }).show();
        }
        return true;
    }

    /**
     * 删除病例
     *
     * @param recordId
     * @param userId
     * @param userType
     */
    private void deleteMedical(String recordId, String userId, String userType) {
        // 加载动画
        loadingDialog.show();

        // Request for the delete call. deleteMedicalHttpHandler handles the reply and also closes
        // the loading dialog shown above.
        Map<String, String> data = new HashMap<String, String>();
        data.put("recordId", recordId);
        data.put("userId", userId);
        data.put("userType", userType);

        MedicalModel
                .getMedicalModel(this)
                .deleteMedicalModel(deleteMedicalHttpHandler, data);

    }

    /**
     * Handles the delete reply. On each path it first closes the loading dialog if it is showing.
     * Only an OK responseCode changes local state; the failure alerts have button handlers that do
     * nothing.
     */
    private AsyncHttpResponseHandler deleteMedicalHttpHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // 隐藏加载动画
            if (loadingDialog != null && loadingDialog.isShowing()) {
                hideLoadingDialog();
            }
            // 服务器回应成功
            if (responseBody != null && statusCode == 200) {
                String response = new String(responseBody);
                Log.i(TAG, "deleteMedicalHttpHandler request get response = " + response);

                if (response != null && !response.isEmpty()) {
                    Map<String, String> responMap = JSONUtils
                            .parseKeyAndValueToMap(response);
                    if (responMap != null
                            && responMap.get("responseCode").equals(
                                    HttpStatusEnum.HTTP_OK.getValue())) {// 服务器返回成功
                        // 删除（移除）该条目
                        for (int i = mainListData.size() - 1; i >= 0; i--) {
                            // Walking from the end lets remove(i) run without shifting entries
                            // that have not been checked yet. Every entry with the matching id is
                            // removed; for example, ids [a, b, a] with a deleted leave [b].
                            if (mainListData.get(i).getRecordId().equals(medicalListRecordId)) {
                                mainListData.remove(i);
                            }
                        }
                        // 再给Adapter赋值
                        myAdapter.data = mainListData;
                        // 刷新Adapter
                        myAdapter.notifyDataSetChanged();
                        // 删除病历成功的标记
                        deleteSucceed = true;
                    } else {

                        // The error messages follow the list request: text mapped from the
                        // responseCode, or a fixed message when the body did not parse into a map.
                        if (responMap != null) {
                            String result = HttpStatusEnum
                                    .getErrorStr(MedicalGridViewActivity.this, responMap.get("responseCode"));
                            new IOSAlertDialog(MedicalGridViewActivity.this)
                                    .builder()
                                    .setMsg(result)
                                    .setPositiveButton("确定",
                                            new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                }
                                            }).show();
                        } else {
                            new IOSAlertDialog(MedicalGridViewActivity.this)
                                    .builder()
                                    .setMsg("删除病历失败")
                                    .setPositiveButton("确定",
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                }
                                            }).show();
                        }
                    }
                }
            } else {
                // 数据传送失败
                Log.e(TAG, "deleteMedicalHttpHandler server not reply and response code = " + statusCode);
                // Non-200 status or null body: the record stays in the list and deleteSucceed
                // keeps its value.
                new IOSAlertDialog(MedicalGridViewActivity.this).builder()
                        .setMsg("删除病历失败")
                        .setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }).show();
                if (responseBody != null) {
                    // 若存在数据，打印出数据
                    String tempStr = new String(responseBody);
                    Log.i(TAG, "deleteMedicalHttpHandler request get response = " + tempStr);
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // 隐藏加载动画
            if (loadingDialog != null && loadingDialog.isShowing()) {
                hideLoadingDialog();
            }
            // Network failure: the list and deleteSucceed stay as they were.
            new IOSAlertDialog(MedicalGridViewActivity.this)
                    .builder()
                    .setMsg(getString(R.string.app_request_timeout))
                    .setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    }).show();
            Log.i(TAG, "deleteMedicalHttpHandler server not reply and response code = " + statusCode);
            if (responseBody != null) {
                // 若存在数据，打印出数据
                String tempStr = new String(responseBody);
                Log.i(TAG, "deleteMedicalHttpHandler server not reply and response arg2 = " + tempStr);
            }
        }
    };

    // 病历列表适配器
    public class MedicalGridViewAdspter extends BaseAdapter {

        /**
         * The same list object as mainListData. The activity writes this private field directly,
         * which Java allows from the enclosing class.
         */
        private List<MedicalSecondResultList> data;
        private Context context;
        private LayoutInflater layoutInflater;

        public MedicalGridViewAdspter(Context context,
                                      List<MedicalSecondResultList> data) {
            this.context = context;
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
            // Item ids are just positions, so they change when records are removed or the list is
            // refreshed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MedicalGridViewActivity.ViewHolder viewHolder;
            // A recycled cell carries its ViewHolder in its tag; a new cell is inflated and tagged
            // once. Because cells are reused, every view below is set again for each position.
            if (convertView == null) {
                // 缓存viewHolder对象，实例化每个组件
                viewHolder = new MedicalGridViewActivity.ViewHolder();
                convertView = layoutInflater.inflate(
                        R.layout.activity_main_gridview_item, null);

                viewHolder.medicalCover = (ImageView) convertView.findViewById(R.id.activity_main_gridview_item_main_image_iv);
                viewHolder.medicalDate = (TextView) convertView.findViewById(R.id.activity_main_gridview_item_main_time_tv);
                viewHolder.reportStatus = (TextView) convertView.findViewById(R.id.activity_main_gridview_item_main_report_tv);
                viewHolder.medicalType = (TextView) convertView.findViewById(R.id.activity_main_gridview_item_main_medicalType_tv);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MedicalGridViewActivity.ViewHolder) convertView.getTag();
            }
            // 设置病历类型
            String medicalTypeName = data.get(position).getMedicalTypeName();
            viewHolder.medicalType.setText(medicalTypeName);
            // 根据类型名字的长度设置排版
            if (medicalTypeName.length() < 3) {
                // 设置文字大小
                viewHolder.medicalType.setTextSize(12);
                // Text size is in sp, and padding is converted from dp. Names under 3 characters
                // get 12sp with 5dp top and 38dp right padding, 3 characters get 12sp with 6dp and
                // 33dp, 4 to 6 characters get 10sp with 2dp and 32dp, and longer names get 10sp
                // with 2dp and 30dp. The branches cover every length, so a reused cell never keeps
                // an earlier layout.
                viewHolder.medicalType.setPadding(0, DisplayUtil.dip2px(MedicalGridViewActivity.this, 5), DisplayUtil.dip2px(MedicalGridViewActivity.this, 38), 0);

            } else if (medicalTypeName.length() == 3) {
                // 设置文字大小
                viewHolder.medicalType.setTextSize(12);
                viewHolder.medicalType.setPadding(0, DisplayUtil.dip2px(MedicalGridViewActivity.this, 6), DisplayUtil.dip2px(MedicalGridViewActivity.this, 33), 0);

            } else if (medicalTypeName.length() == 4) {
                // 设置文字大小
                viewHolder.medicalType.setTextSize(10);
                viewHolder.medicalType.setPadding(0, DisplayUtil.dip2px(MedicalGridViewActivity.this, 2), DisplayUtil.dip2px(MedicalGridViewActivity.this, 32), 0);
            } else if (medicalTypeName.length() == 5) {
                // 设置文字大小
                viewHolder.medicalType.setTextSize(10);
                viewHolder.medicalType.setPadding(0, DisplayUtil.dip2px(MedicalGridViewActivity.this, 2), DisplayUtil.dip2px(MedicalGridViewActivity.this, 32), 0);
            } else if (medicalTypeName.length() == 6) {
                // 设置文字大小
                viewHolder.medicalType.setTextSize(10);
                viewHolder.medicalType.setPadding(0, DisplayUtil.dip2px(MedicalGridViewActivity.this, 2), DisplayUtil.dip2px(MedicalGridViewActivity.this, 32), 0);
            } else if (medicalTypeName.length() > 6) {
                // 设置文字大小
                viewHolder.medicalType.setTextSize(10);
                viewHolder.medicalType.setPadding(0, DisplayUtil.dip2px(MedicalGridViewActivity.this, 2), DisplayUtil.dip2px(MedicalGridViewActivity.this, 30), 0);
            }

            //封面
            String medicalCover = new StringBuilder(String.valueOf(MyConfig.getUrlByName("download")))
                    .append("?path=")
                    .append(data.get(position).getMedicalCover())
                    .toString();
            if (data.get(position).getMedicalCover() != null && !"".equals(data.get(position).getMedicalCover())) {
                ImageLoader.getInstance().displayImage(medicalCover, viewHolder.medicalCover, MirrorApplication.medicalCoverOptions);
            } else {
                ImageLoader.getInstance().displayImage("drawable://" + R.drawable.default_cover, viewHolder.medicalCover, MirrorApplication.medicalCoverOptions);
            }

            //日期
            // 先将string转换为long
            long medicalDate = Long.valueOf(data.get(position).getMedicalDate());
            // medicalDate is held as a string and must contain a number for Long.valueOf to parse;
            // DateUtil formats that number for the cell.
            String smedicalDate = DateUtil.getDayNameAndMinute(medicalDate);
            viewHolder.medicalDate.setText(smedicalDate);

            //处理状态
            String processStatusValue = null;
            int processStatus = data.get(position).getProcessStatus();
            // Maps processStatus 0 to 5 to a label and colour. Any other value leaves
            // processStatusValue null, so the cell shows empty text and keeps the colour it last
            // had.
            switch (processStatus) {
                case 0:
                    processStatusValue = "待出报告";
                    // 设置文字颜色
                    viewHolder.reportStatus.setTextColor(context.getResources().getColor(R.color.color_yellow));
                    break;
                case 1:
                    processStatusValue = "处理中";
                    viewHolder.reportStatus.setTextColor(context.getResources().getColor(R.color.color_blue));
                    break;
                case 2:
                    processStatusValue = "待复核";
                    viewHolder.reportStatus.setTextColor(context.getResources().getColor(R.color.color_red));
                    break;
                case 3:
                    processStatusValue = "待会诊";
                    viewHolder.reportStatus.setTextColor(context.getResources().getColor(R.color.color_green));
                    break;
                case 4:
                    processStatusValue = "待会诊结论";
                    viewHolder.reportStatus.setTextColor(context.getResources().getColor(R.color.color_green));
                    break;
                case 5:
                    processStatusValue = "已批复";
                    viewHolder.reportStatus.setTextColor(context.getResources().getColor(R.color.color_red));
                    break;
            }
            viewHolder.reportStatus.setText(processStatusValue);

            return convertView;
        }

    }

}
