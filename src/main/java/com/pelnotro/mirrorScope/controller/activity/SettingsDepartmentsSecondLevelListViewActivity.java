/*
 * Shows a list of second-level departments passed in through the launching intent and lets the
 * signed-in doctor move to one of them. A tap calls updateDoctor, which posts the stored doctor
 * profile with the new department id through SettingsModel; the reply lands in
 * updateDoctorHttpHandler. On a success code the handler saves a rebuilt Doctor to MyPreference
 * and finishes with result 1111; other outcomes show a dialog and keep the page open. The
 * departmentID and departmentName fields carry the tapped item from the click to the asynchronous
 * reply. The pull-to-refresh frame only closes its header and does not reload the list.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.content.Context;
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
import com.pelnotro.mirrorScope.bean.City;
import com.pelnotro.mirrorScope.bean.Department;
import com.pelnotro.mirrorScope.bean.Doctor;
import com.pelnotro.mirrorScope.bean.Hospital;
import com.pelnotro.mirrorScope.model.SettingsModel;
import com.pelnotro.mirrorScope.utils.HttpStatusEnum;
import com.pelnotro.mirrorScope.utils.MyPreference;
import com.pelnotro.mirrorScope.view.CustomProgressDialog;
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
 * Listens for the header back controls through onClick and for row taps through onItemClick; both
 * listeners are registered in onCreate.
 */
public class SettingsDepartmentsSecondLevelListViewActivity extends ABaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = SettingsDepartmentsSecondLevelListViewActivity.class.getSimpleName();
    private TextView include_settings_header_middle_tv;
    private ImageView include_settings_header_share;
    private ListView listView;
    private CustomProgressDialog loadingDialog;

    private Bundle bundle;
    private MainListViewAdspter myAdapter;
    private PtrClassicFrameLayout mPtrFrame;
    private boolean isRefresh = true;

    /**
     * Holds the same list instance the adapter shows, so a row position from onItemClick indexes
     * the department that row displays.
     */
    private ArrayList<Department> mainListData;

    private ImageView include_settings_header_left_iv;
    private TextView include_settings_header_left_tv;

    /**
     * Set on each tap and read later by the response handler, which builds the saved department
     * from these fields rather than from the server reply; a second tap before the reply arrives
     * overwrites them.
     */
    private int departmentID;
    private String departmentName;

    /**
     * initView must run before the listener calls and setPtrFrameInfo, because those use the view
     * fields it assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_departments_listview_secondlevel);
        MirrorApplication.getInstance().addActivity(this);
        setTranslucentStatusBar(R.color.include_header_bar_background);
        initView();
        include_settings_header_left_iv.setOnClickListener(this);
        include_settings_header_left_tv.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        setPtrFrameInfo();
    }

    private void initView() {
        include_settings_header_middle_tv = (TextView) findViewById(R.id.include_settings_header_middle_tv);
        include_settings_header_middle_tv.setText(getString(R.string.activity_departments_listview_title_secondlevel));
        include_settings_header_left_iv = (ImageView) findViewById(R.id.include_settings_header_left_iv);
        include_settings_header_left_tv = (TextView) findViewById(R.id.include_settings_header_left_tv);
        include_settings_header_left_tv.setText(R.string.include_header_left_tv);
        include_settings_header_share = (ImageView) findViewById(R.id.include_settings_header_share);
        include_settings_header_share.setVisibility(View.INVISIBLE);
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.activity_departments_listview_secondlevel_pflayout);
        listView = (ListView) findViewById(R.id.activity_departments_secondlevel_listview);
        // Shown for the length of the update request; outside touches do not cancel it, so the
        // list stays covered until a handler dismisses it.
        loadingDialog = new CustomProgressDialog(SettingsDepartmentsSecondLevelListViewActivity.this, R.style.Translucent_NoTitle);
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    private void setPtrFrameInfo() {
        // Starts with an empty list so the adapter has data when no extras are passed; when extras
        // exist, the list stored under "subList" replaces it.
        mainListData = new ArrayList<>();
        bundle = this.getIntent().getExtras();
        if (bundle != null) {
            mainListData = bundle.getParcelableArrayList("subList");
        }
        myAdapter = new MainListViewAdspter(SettingsDepartmentsSecondLevelListViewActivity.this, mainListData);
        listView.setAdapter(myAdapter);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        // PtrHandler2 adds a load-more footer to the plain pull-down handler; both callbacks are
        // wired here.
        mPtrFrame.setPtrHandler(new PtrHandler2() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // 默认实现，根据实际情况做改动
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
                // Returning false keeps the frame from starting a load-more pull, so
                // onLoadMoreBegin is not reached through a footer drag.
                return false;
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // The refresh fetches nothing: after 10 ms it flags a refresh and closes the
                // header, and the rows stay as they came from the intent.
                mPtrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isRefresh = true;
                        mPtrFrame.refreshComplete();
                    }
                }, 10);
            }

            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                mPtrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isRefresh = false;
                        mPtrFrame.refreshComplete();
                    }
                }, 10);
            }
        });
        // Drag tuning: resistance 1.7 slows the pull; the header must travel 1.2 times its own
        // height to trigger; the frame closes in 200 ms and the header in 1000 ms.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        // With pull-to-refresh off, the refresh starts on release past the trigger distance, not
        // as soon as the distance is reached; the header then stays visible until refreshComplete.
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        // Posting defers autoRefresh until after onCreate returns, so the frame has been laid out
        // before the header is pulled open.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 10);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The back icon and the back text both finish without setting a result, so the caller sees no
     * change.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.include_settings_header_left_iv:
                backPrevious();
                break;
            case R.id.include_settings_header_left_tv:
                backPrevious();
                break;
        }
    }

    private void backPrevious() {
        finish();
    }

    /**
     * The list has no header rows, so position maps straight into mainListData; for example,
     * tapping the third row reads index 2.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        departmentID = mainListData.get(position).getDepartmentId();
        departmentName = mainListData.get(position).getDepartmentName();
        updateDoctor(departmentID);
    }

    /**
     * Sends the whole stored profile with every field copied from MyPreference except the
     * department id, which comes from the tap; the stored doctor and its hospital must be set,
     * since their getters are called directly.
     */
    private void updateDoctor(int _departmentID) {
        loadingDialog.show();
        Map<String, String> data = new HashMap<>();
        data.put("doctorId", MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getDoctorId());
        data.put("doctorStatus", String.valueOf(MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getDoctorStatus()));
        // The dotted keys name the department's fields; the hospital id is sent under the
        // department key too, taken from the doctor's stored hospital.
        data.put("department.departmentId", String.valueOf(_departmentID));
        data.put("doctorName", MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getDoctorName());
        data.put("doctorBirthday", MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getDoctorBirthday());
        data.put("doctorSex", MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getDoctorSex());
        data.put("doctorTeleno", MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getDoctorTeleno());
        data.put("department.hospitalId", String.valueOf(MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getHospital().getHospitalId()));
        data.put("doctorAvatar", MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getDoctorAvatar());
        data.put("doctorHonor", MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getDoctorHonor());
        data.put("doctorSpecialty", MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getDoctorSpecialty());
        data.put("doctorFee", MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getDoctorFee());
        data.put("consultationFee", MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getConsultationFee());
        // Returns before the reply; the outcome arrives in updateDoctorHttpHandler, which
        // dismisses the loading dialog on every path.
        SettingsModel.getSettingsModel(SettingsDepartmentsSecondLevelListViewActivity.this).updateDoctorModel(updateDoctorHttpHandler, data);
    }

    /**
     * 修改用户模块
     */
    private AsyncHttpResponseHandler updateDoctorHttpHandler = new AsyncHttpResponseHandler() {
        // Dismisses the dialog before any check, so each return below leaves the page usable.
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            // A missing body or a status other than 200 counts as a failed update, even though the
            // library reported success.
            if (responseBody == null || statusCode != 200) {
                Log.e(TAG, "updateDoctorHttpHandler server not reply and response code = " + statusCode);
                new IOSAlertDialog(SettingsDepartmentsSecondLevelListViewActivity.this).builder().setMsg("更新科室信息失败").setCancelable(true).setCanceledOnTouchOutside(false).setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).show();
                if (responseBody != null) {
                    Log.i(TAG, "updateDoctorHttpHandler request get response = " + new String(responseBody));
                }
                return;
            }
            String response = new String(responseBody);
            // An empty body ends the handler with no dialog; the page stays open and the stored
            // doctor is unchanged.
            if (response.isEmpty()) {
                return;
            }
            // Success needs a parsed map whose "responseCode" equals the HTTP_OK value; any other
            // code falls to the error-message branch.
            Map<String, String> responMap = JSONUtils.parseKeyAndValueToMap(response);
            if (responMap != null && responMap.get("responseCode").equals(HttpStatusEnum.HTTP_OK.getValue())) {
                // 更新成功，保存医生信息后返回
                Log.e(TAG, "responMap.get(returnObject) = " + responMap.get("returnObject"));
                // Rebuilds the doctor from the stored copy and swaps in only the tapped
                // department's id and name; the returned object is logged but not read.
                Doctor doctor = new Doctor();
                doctor.setDoctorId(MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getDoctorId());
                doctor.setDoctorName(MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getDoctorName());
                doctor.setDoctorSex(MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getDoctorSex());
                doctor.setDoctorTeleno(MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getDoctorTeleno());
                Department d = new Department();
                d.setDepartmentId(departmentID);
                d.setDepartmentName(departmentName);
                doctor.setDepartment(d);
                // The hospital gets a fresh object holding the stored id and name, and a City that
                // carries only the stored city id.
                Hospital h = new Hospital();
                h.setHospitalId(MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getHospital().getHospitalId());
                h.setHospitalName(MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getHospital().getHospitalName());
                City c = new City();
                c.setCityId(MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getHospital().getCity().getCityId());
                h.setCity(c);
                doctor.setHospital(h);
                doctor.setDoctorBirthday(MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getDoctorBirthday());
                doctor.setDoctorAvatar(MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getDoctorAvatar());
                doctor.setDoctorPictures(MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getDoctorPictures());
                doctor.setDoctorFee(MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getDoctorFee());
                doctor.setConsultationFee(MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getConsultationFee());
                doctor.setDoctorHonor(MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getDoctorHonor());
                doctor.setDoctorSpecialty(MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getDoctorSpecialty());
                doctor.setDoctorStatus(MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getDoctorStatus());
                doctor.setIsEnterprise(MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getIsEnterprise());
                doctor.setRoleCode(MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getRoleCode());
                doctor.seteHospital(MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().geteHospital());
                doctor.setpHospital(MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).getDoctor().getpHospital());
                if (doctor != null) {
                    // Saving before backWithResult means the caller reads the new department from
                    // MyPreference when it resumes.
                    MyPreference.getInstance(SettingsDepartmentsSecondLevelListViewActivity.this).setDoctor(doctor);
                    backWithResult();
                    return;
                }
            } else if (responMap != null) {
                //停留在当前页面，提示服务器的错误码信息
                String result = HttpStatusEnum.getErrorStr(SettingsDepartmentsSecondLevelListViewActivity.this, responMap.get("responseCode"));
                new IOSAlertDialog(SettingsDepartmentsSecondLevelListViewActivity.this).builder().setMsg(result).setCancelable(true).setCanceledOnTouchOutside(false).setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).show();
                return;
            } else {
                new IOSAlertDialog(SettingsDepartmentsSecondLevelListViewActivity.this).builder().setMsg("更新科室信息失败").setCancelable(true).setCanceledOnTouchOutside(false).setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).show();
            }
        }

        // Reached when the request itself fails, for example no connection or an error status; the
        // dialog is dismissed only if it is still showing, then a timeout message is shown.
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            //请求失败，提示服务器无响应
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            new IOSAlertDialog(SettingsDepartmentsSecondLevelListViewActivity.this).builder().setMsg(getString(R.string.app_request_timeout)).setCancelable(true).setCanceledOnTouchOutside(false).setPositiveButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            }).show();
            Log.i(TAG, "updateDoctorHttpHandler server not reply and response code =" + statusCode);
            if (responseBody != null) {
                Log.i(TAG, "updateDoctorHttpHandler server not reply and response arg2 =" + new String(responseBody));
            }
        }
    };

    /**
     * 设置返回结果并关闭当前页面
     */
    private void backWithResult() {
        // Result code 1111 tells the launching screen, in onActivityResult, that the department
        // was changed and saved.
        setResult(1111);
        finish();
    }

    /**
     * Wraps the list reference it is given without copying, so changes to mainListData show after
     * the adapter is notified.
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
            // The row position doubles as its id, matching how onItemClick indexes the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.activity_settings_departments_listview_secondlevel_item, null);
                viewHolder.departmentName = (TextView) convertView.findViewById(R.id.activity_department_listview_item_secondlevel_departmentName_tv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.departmentName.setText(data.get(position).getDepartmentName());
            return convertView;
        }
    }

    /**
     * Caches the row's TextView in the view tag so rebinding a recycled row skips findViewById.
     */
    static final class ViewHolder {
        protected TextView departmentName;
    }
}
