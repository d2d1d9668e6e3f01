/*
 * Shows the doctor's medical records in a list inside a pull-to-refresh frame that refreshes once
 * on entry. Pull-down requests page 0 and pull-up requests page pgIndex. Both go through
 * getAllByTypeHttpHandler, which reads isRefresh to decide whether to clear the list, then appends
 * rows to mainListData, the list the adapter renders. When started with the openAd extra and the
 * stored flag allows, it fetches ads and shows the first one full screen; tapping it reports the
 * open to the server before opening a web view. Results from the details and patient screens
 * update one row's status or trigger a reload.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.app.Dialog;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnotro.mirrorScope.ABaseActivity;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.bean.AdEntity;
import com.pelnotro.mirrorScope.bean.MedicalResultList;
import com.pelnotro.mirrorScope.model.AdModel;
import com.pelnotro.mirrorScope.model.MedicalModel;
import com.pelnotro.mirrorScope.utils.DateUtil;
import com.pelnotro.mirrorScope.utils.HttpStatusEnum;
import com.pelnotro.mirrorScope.utils.MyConfig;
import com.pelnotro.mirrorScope.utils.MyPreference;
import com.pelnotro.mirrorScope.utils.PaserJson;
import com.pelnotro.mirrorScope.view.CircleImageView;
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
 * 首页：医生的病历列表
 */
public class MedicalListViewActivity extends ABaseActivity {

    public static final String TAG = MedicalListViewActivity.class.getSimpleName();

    private PtrClassicFrameLayout mPtrFrame;
    private ListView listView;
    private IOSAlertDialog iosAlertDialog;

    /**
     * Cached in each row's tag so a recycled row skips the findViewById calls.
     */
    static final class ViewHolder {
        protected CircleImageView patientAvatar;// 病人头像
        protected TextView patientName;
        protected TextView patientSex;
        protected TextView patientAge;
        protected ImageView medicalCover;// 封面
        protected TextView medicalDate;
        protected TextView medicalType;
        protected TextView reportStatus;// 处理状态
    }

    /**
     * Acts as a page number, not an item offset. It is sent as pgIndex on load more, reset to 0 by
     * a successful refresh, and incremented once for each page that returns rows.
     */
    private int pgIndex = 0;// 记录当前数据下标
    /**
     * Page size sent with both refresh and load-more requests.
     */
    private int pgCnt = 10;// 每次加载数据的的个数
    /**
     * Set just before each request and read later by the shared response handler.
     */
    private boolean isRefresh = true;// 刷新则为true，加载更多则为false

    private MedicalListViewAdapter myAdapter;
    /**
     * The same list object is handed to the adapter, so it is mutated in place and never replaced;
     * item positions index into it.
     */
    private List<MedicalResultList> mainListData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_listview);
        MirrorApplication.getInstance().addActivity(this);
        setTranslucentStatusBar(R.color.include_header_bar_background);

        // One dialog instance, reused by every showError call.
        iosAlertDialog = new IOSAlertDialog(this);
        // 设置：个人资料的修改在设置界面内显示，首页无需处理返回
        findViewById(R.id.include_main_header_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MedicalListViewActivity.this, SettingsActivity.class));
            }
        });
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.activity_main_listview_PtrClassicFrameLayout);
        listView = (ListView) findViewById(R.id.activity_main_listview);
        setPtrFrameInfo();

        // 新建病历：确认返回时以1001离开
        findViewById(R.id.activity_main_listview_new_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MedicalListViewActivity.this, MedicalNewActivity.class);
                intent.putExtra("int", 1001);
                startActivity(intent);
            }
        });

        // 全景扫描
        findViewById(R.id.activity_main_listview_panorama_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MedicalListViewActivity.this, PhotoPanoramaActivity.class));
            }
        });

        // 点击病历打开病历详情
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mainListData directly, the list the adapter shows in order.
                startMedicalDetailsActivity(mainListData.get(position).getRecordId());
            }
        });

        // 登录后进入首页时展示广告（isShowAD为false或未设置时展示）
        Bundle bundle = getIntent().getExtras();
        // getBoolean returns false when the extra is absent, so a plain launch shows no ad.
        if (bundle != null && bundle.getBoolean("openAd") && !MyPreference.getInstance(this).getIsShowAD()) {
            Map<String, String> data = new HashMap<String, String>();
            data.put("type", "1");
            AdModel.getAdModel(this).getAdListByTypeModel(getAdListHttpHandler, data);
        }
    }

    /**
     * 广告列表：展示第一条，点开后打开广告页面；没有广告或请求失败时不做处理
     */
    private AsyncHttpResponseHandler getAdListHttpHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // parseResponse gives null for a non-200 status or a missing body; in that case, as
            // with a non-OK code, no ad appears.
            Map<String, String> responMap = parseResponse(statusCode, responseBody);
            if (responMap != null && HttpStatusEnum.HTTP_OK.getValue().equals(responMap.get("responseCode"))) {
                ArrayList<AdEntity> ads = new PaserJson().getAdListByType(responMap.get("returnObject"));
                // Only the first ad is shown. An empty list shows nothing.
                if (!ads.isEmpty()) {
                    showAd(ads.get(0));
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Log.i(TAG, "getAdListHttpHandler server not reply and response code = " + statusCode);
        }
    };

    private void showAd(final AdEntity ad) {
        // Full-screen dialog without a title bar, so the ad covers the list.
        final Dialog adDialog = new Dialog(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        adDialog.setContentView(R.layout.activity_main_ad);
        ImageView adImage = (ImageView) adDialog.findViewById(R.id.activity_main_ad_iv);
        // The picture is loaded through the download endpoint with the ad's path as the path query
        // parameter.
        ImageLoader.getInstance().displayImage(MyConfig.getUrlByName("download") + "?path=" + ad.getAdPicture(),
                adImage, MirrorApplication.medicalCoverOptions);
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first; the web page itself opens only after the server confirms the
                // open call.
                adDialog.dismiss();
                openAd(ad);
            }
        });
        adDialog.findViewById(R.id.activity_main_ad_skip_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adDialog.dismiss();
            }
        });
        adDialog.show();
    }

    /**
     * 打开广告：记录打开后显示广告页面
     */
    private void openAd(final AdEntity ad) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("adId", ad.getAdId());
        // The ad's URL opens only when the open call returns HTTP 200 with an OK response code.
        // Any other outcome is logged or ignored.
        AdModel.getAdModel(this).openADModel(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Map<String, String> responMap = parseResponse(statusCode, responseBody);
                if (responMap != null && HttpStatusEnum.HTTP_OK.getValue().equals(responMap.get("responseCode"))) {
                    Intent intent = new Intent(MedicalListViewActivity.this, WebViewActivity.class);
                    intent.putExtra("url", ad.getAdUrl());
                    intent.putExtra("title", ad.getAdName());
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.i(TAG, "openAD server not reply and response code = " + statusCode);
            }
        }, data);
    }

    /**
     * 设置刷新控件，进入后自动刷新
     */
    private void setPtrFrameInfo() {
        // Builds the list and adapter before the frame handler, so the first response finds them
        // in place.
        mainListData = new ArrayList<MedicalResultList>();
        myAdapter = new MedicalListViewAdapter(this, mainListData);
        listView.setAdapter(myAdapter);

        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler2() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-down starts only when the list content is at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
                return PtrDefaultHandler2.checkContentCanBePulledUp(frame, content, footer);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                isRefresh = true;
                // Refresh always asks for page 0; the handler clears old rows only after a
                // successful answer.
                getAllByType(0, pgCnt);
            }

            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                isRefresh = false;
                // Asks for the page after the ones already loaded.
                getAllByType(pgIndex, pgCnt);
            }
        });

        // Posted, so autoRefresh runs after onCreate returns. It triggers onRefreshBegin, which
        // sends the first page request.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 10);
    }

    /**
     * 获得医生的所有病历
     */
    private void getAllByType(int _pgIndex, int _pgCnt) {
        // The doctor id comes from preferences. medicalType and keyword are sent empty, so no
        // filter is applied.
        Map<String, String> data = new HashMap<String, String>();
        data.put("doctorId", MyPreference.getInstance(this).getDoctorId());
        data.put("clientType", "3");
        data.put("medicalType", "");
        data.put("keyword", "");
        data.put("pgIndex", String.valueOf(_pgIndex));
        data.put("pgCnt", String.valueOf(_pgCnt));
        MedicalModel.getMedicalModel(this).getAllByTypeModel(getAllByTypeHttpHandler, data);
    }

    /**
     * Shared by refresh and load more; isRefresh tells them apart.
     */
    private AsyncHttpResponseHandler getAllByTypeHttpHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Map<String, String> responMap = parseResponse(statusCode, responseBody);
            if (responMap != null && HttpStatusEnum.HTTP_OK.getValue().equals(responMap.get("responseCode"))) {
                ArrayList<MedicalResultList> medicalList = new PaserJson().getMedicalResultList(responMap.get("returnObject"));
                // Old rows are cleared only here, after success, so a failed refresh keeps the
                // current list.
                if (isRefresh) {
                    mainListData.clear();
                    pgIndex = 0;
                }
                // 空页表示没有更多数据
                if (!medicalList.isEmpty()) {
                    // Example: a refresh returns 10 rows, giving a list of 10 and pgIndex 1. Load
                    // more sends page 1 and gets 4 rows, giving 14 rows and pgIndex 2. A later
                    // empty page leaves pgIndex at 2.
                    mainListData.addAll(medicalList);
                    pgIndex++;
                }
                myAdapter.notifyDataSetChanged();
                // Closes the header or footer. On the error paths this happens instead when the
                // dialog's OK button is tapped.
                mPtrFrame.refreshComplete();
            } else {
                // A null map means a non-200 status or no body, so a fixed message is used.
                // Otherwise the server's code is turned into text.
                String result = responMap != null
                        ? HttpStatusEnum.getErrorStr(MedicalListViewActivity.this, responMap.get("responseCode"))
                        : "加载数据失败";
                showError(result);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Log.i(TAG, "getAllByTypeHttpHandler server not reply and response code = " + statusCode);
            // Network failure or no reply: the timeout text is shown and the list is kept.
            showError(getString(R.string.app_request_timeout));
        }
    };

    /**
     * The frame stays in its loading state until the user confirms the dialog.
     */
    private void showError(String msg) {
        iosAlertDialog.builder().setMsg(msg)
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPtrFrame.refreshComplete();
                    }
                }).show();
    }

    // 病历列表适配器
    public class MedicalListViewAdapter extends BaseAdapter {

        /**
         * Same list object as the activity's mainListData.
         */
        private List<MedicalResultList> data;
        private Context context;
        private LayoutInflater layoutInflater;

        public MedicalListViewAdapter(Context context, List<MedicalResultList> data) {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Inflated with a null parent; the ListView supplies layout params when it adds
                // the row.
                convertView = layoutInflater.inflate(R.layout.activity_main_listview_item, null);
                viewHolder.patientAvatar = (CircleImageView) convertView.findViewById(R.id.activity_main_listview_item_headImage_iv);
                viewHolder.patientName = (TextView) convertView.findViewById(R.id.activity_main_listview_item_userName_tv);
                viewHolder.patientSex = (TextView) convertView.findViewById(R.id.activity_main_listview_item_sex_tv);
                viewHolder.patientAge = (TextView) convertView.findViewById(R.id.activity_main_listview_item_age_tv);
                viewHolder.medicalCover = (ImageView) convertView.findViewById(R.id.activity_main_listview_item_image_iv);
                viewHolder.medicalDate = (TextView) convertView.findViewById(R.id.activity_main_listview_item_time_tv);
                viewHolder.medicalType = (TextView) convertView.findViewById(R.id.activity_main_listview_item_medicalType_tv);
                viewHolder.reportStatus = (TextView) convertView.findViewById(R.id.activity_main_listview_item_report_tv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final MedicalResultList medical = data.get(position);
            viewHolder.patientName.setText(medical.getPatientName());
            viewHolder.patientSex.setText(getSexText(medical.getPatientSex()));
            viewHolder.patientAge.setText(medical.getPatientAge());
            // 点击病人打开该病人的病历
            convertView.findViewById(R.id.activity_main_listview_item_patient_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMedicalGridViewActivity(medical);
                }
            });
            // The avatar is always requested through the download endpoint; patientAvatarOptions
            // governs what shows while loading or on failure.
            ImageLoader.getInstance().displayImage(MyConfig.getUrlByName("download") + "?path=" + medical.getPatientAvatar(),
                    viewHolder.patientAvatar, MirrorApplication.patientAvatarOptions);

            //封面
            if (medical.getMedicalCover() != null && !"".equals(medical.getMedicalCover())) {
                // A null or empty cover uses the bundled default image through the loader's
                // drawable scheme instead of the server.
                ImageLoader.getInstance().displayImage(MyConfig.getUrlByName("download") + "?path=" + medical.getMedicalCover(),
                        viewHolder.medicalCover, MirrorApplication.medicalCoverOptions);
            } else {
                ImageLoader.getInstance().displayImage("drawable://" + R.drawable.default_cover, viewHolder.medicalCover, MirrorApplication.medicalCoverOptions);
            }
            // The date string is parsed with Long.valueOf, so a non-numeric value throws
            // NumberFormatException.
            viewHolder.medicalDate.setText(DateUtil.getDayNameAndMinute(Long.valueOf(medical.getMedicalDate())));
            viewHolder.medicalType.setText(medical.getMedicalTypeName());

            //处理状态
            int processStatus = medical.getProcessStatus();
            // The check covers both the enum lookup and the color table. Example: status 2 shows
            // the third enum constant's name in color_red. A status of 6 or -1 clears the text.
            if (processStatus >= 0 && processStatus < STATUS_COLORS.length) {
                viewHolder.reportStatus.setText(com.pelnotro.mirrorScope.bean.Enum.ProcessStatusEnum.values()[processStatus].name());
                viewHolder.reportStatus.setTextColor(context.getResources().getColor(STATUS_COLORS[processStatus]));
            } else {
                viewHolder.reportStatus.setText(null);
            }
            return convertView;
        }
    }

    // 病历详情、病人病历的请求码
    private static final int REQUEST_MEDICAL_DETAILS = 1;
    /**
     * Request codes that tell onActivityResult which screen returned.
     */
    private static final int REQUEST_PATIENT_MEDICALS = 2;

    private void startMedicalDetailsActivity(String recordId) {
        Intent intent = new Intent(this, MedicalDetailsActivity.class);
        intent.putExtra("recordId", recordId);
        startActivityForResult(intent, REQUEST_MEDICAL_DETAILS);
    }

    /**
     * 病人的病历：性别、年龄按显示的文字传递
     */
    private void startMedicalGridViewActivity(MedicalResultList medical) {
        Intent intent = new Intent(this, MedicalGridViewActivity.class);
        intent.putExtra("patientId", medical.getPatientId());
        intent.putExtra("patientAvatar", medical.getPatientAvatar());
        intent.putExtra("patientName", medical.getPatientName());
        // Sex is sent as display text from getSexText, not as the raw code.
        intent.putExtra("patientSex", getSexText(medical.getPatientSex()));
        intent.putExtra("patientAge", medical.getPatientAge());
        startActivityForResult(intent, REQUEST_PATIENT_MEDICALS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1001 from details: every row with the returned recordId takes the new status.
        if (requestCode == REQUEST_MEDICAL_DETAILS && resultCode == 1001) {
            // 详情返回的处理状态更新到该条病历
            String recordId = data.getStringExtra("recordId");
            for (MedicalResultList medical : mainListData) {
                if (medical.getRecordId().equals(recordId)) {
                    // If the extra is missing, the row keeps its current status.
                    medical.setProcessStatus(data.getIntExtra("processStatus", medical.getProcessStatus()));
                }
            }
            // Redraws rows in place without a server request.
            myAdapter.notifyDataSetChanged();
        } else if (requestCode == REQUEST_PATIENT_MEDICALS && resultCode == 1000) {
            // 删除过病历：重新加载
            mPtrFrame.autoRefresh();
        }
    }

    /**
     * 服务器应答：HTTP 200且有内容时解析为键值表，否则为null
     */
    private static Map<String, String> parseResponse(int statusCode, byte[] responseBody) {
        // Returns null when the status is not 200 or the body is missing. Otherwise the body text
        // is parsed into a key-value map.
        return responseBody == null || statusCode != 200 ? null
                : JSONUtils.parseKeyAndValueToMap(new String(responseBody));
    }

    // 处理状态0至5的文字颜色，与病人病历列表一致
    private static final int[] STATUS_COLORS = {R.color.color_yellow, R.color.color_blue, R.color.color_red,
            R.color.color_green, R.color.color_green, R.color.color_red};

    /**
     * 性别："0"为男，其他为女
     */
    static String getSexText(String sex) {
        // null, and any value other than "0", gives 女.
        return "0".equals(sex) ? "男" : "女";
    }
}
