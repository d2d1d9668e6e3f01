/*
 * Lets the signed-in doctor choose a sex value, "0" or "1", and save it to the server. onCreate
 * reads the sex from the doctor profile stored in MyPreference and shows the check image on the
 * matching row. Tapping a row moves the check and changes the userSex field; nothing is sent until
 * the commit header view is tapped. The commit tap sends the stored profile with the new sex
 * through SettingsModel. On an OK reply, updateDoctorHttpHandler saves a rebuilt profile with that
 * sex and closes the screen with result 1111; every other outcome shows an alert and leaves the
 * stored profile unchanged.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

import java.util.HashMap;
import java.util.Map;

/**
 * 用户修改性别
 */
public class SettingsPersonalInfoUpdateSex extends ABaseActivity implements View.OnClickListener {


    /**
     * Log tag used only by the response handler to report non-200 replies, failures and raw
     * response bodies.
     */
    private static final String TAG = SettingsPersonalInfoUpdateSex.class.getSimpleName();
    private ImageView include_settings_header_left_iv;
    private TextView include_settings_header_left_tv;
    private TextView include_settings_header_middle_tv;
    private TextView include_settings_header_commit_tv;
    /**
     * Current selection, shared by the click handler, updateDoctor and the response handler; it
     * starts as the stored profile's value and is then overwritten by row taps, "0" for the man
     * row and "1" for the woman row.
     */
    private String userSex;
    private ImageView activity_settings_personal_updateSex_man_iv;
    private ImageView activity_settings_personal_updateSex_woman_iv;
    private RelativeLayout activity_settings_personal_updateSex_man_rl;
    private RelativeLayout activity_settings_personal_updateSex_woman_rl;
    /**
     * Progress dialog shown while the update request is pending and dismissed by both handler
     * callbacks.
     */
    private CustomProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because findViewById returns views only from the
        // content view.
        setContentView(R.layout.activity_settings_personal_updatesex);
        MirrorApplication.getInstance().addActivity(this);
        setTranslucentStatusBar(R.color.include_header_bar_background);
        initView();
        // Listeners are attached after initView, since the view fields are still null before it
        // runs.
        include_settings_header_commit_tv.setOnClickListener(this);
        include_settings_header_left_iv.setOnClickListener(this);
        include_settings_header_left_tv.setOnClickListener(this);
        activity_settings_personal_updateSex_man_rl.setOnClickListener(this);
        activity_settings_personal_updateSex_woman_rl.setOnClickListener(this);
        // Commit stays enabled even when the selection is unchanged, so tapping it with the stored
        // value still sends a full update request.
        include_settings_header_commit_tv.setEnabled(true);
        // Runs after initView because it toggles the two check images bound there.
        setUserSex();
    }

    /**
     * Binds the header and row views, fills in the header texts and creates the loading dialog;
     * touching outside the dialog does not dismiss it, so the user cannot interact with the screen
     * while the request runs.
     */
    private void initView(){
        include_settings_header_left_iv=(ImageView) findViewById(R.id.include_settings_header_left_iv);
        include_settings_header_left_tv=(TextView) findViewById(R.id.include_settings_header_left_tv);
        include_settings_header_left_tv.setText(R.string.include_header_left_tv);
        include_settings_header_middle_tv=(TextView)findViewById(R.id.include_settings_header_middle_tv);
        include_settings_header_middle_tv.setText(R.string.activity_settings_personal_info_sex_tv);
        include_settings_header_commit_tv=(TextView) findViewById(R.id.include_settings_header_commit_tv);
        activity_settings_personal_updateSex_man_iv = (ImageView) findViewById(R.id.activity_settings_personal_updateSex_man_iv);
        activity_settings_personal_updateSex_woman_iv = (ImageView) findViewById(R.id.activity_settings_personal_updateSex_woman_iv);
        activity_settings_personal_updateSex_man_rl = (RelativeLayout) findViewById(R.id.activity_settings_personal_updateSex_man_rl);
        activity_settings_personal_updateSex_woman_rl = (RelativeLayout) findViewById(R.id.activity_settings_personal_updateSex_woman_rl);
        loadingDialog = new CustomProgressDialog(this, R.style.Translucent_NoTitle);
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Any stored value other than "0" marks the woman row, so "1" gives man INVISIBLE and woman
     * VISIBLE. INVISIBLE rather than GONE keeps the hidden image's space, so the rows do not shift
     * when the check moves.
     */
    private void setUserSex(){
        userSex = MyPreference.getInstance(this).getDoctor().getDoctorSex();
        if(userSex.equals("0")){
            activity_settings_personal_updateSex_man_iv.setVisibility(View.VISIBLE);
            activity_settings_personal_updateSex_woman_iv.setVisibility(View.INVISIBLE);
        }else{
            activity_settings_personal_updateSex_man_iv.setVisibility(View.INVISIBLE);
            activity_settings_personal_updateSex_woman_iv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        // Only calls through to the superclass; the screen does no extra work when started.
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        // The row cases change only local state (the two images and userSex). Both back views
        // close the screen without saving, and only the commit view starts a request.
        switch (v.getId()){
            case R.id.activity_settings_personal_updateSex_man_rl:
                activity_settings_personal_updateSex_man_iv.setVisibility(View.VISIBLE);
                activity_settings_personal_updateSex_woman_iv.setVisibility(View.INVISIBLE);
                userSex = "0";
                break;
            case R.id.activity_settings_personal_updateSex_woman_rl:
                userSex = "1";
                activity_settings_personal_updateSex_man_iv.setVisibility(View.INVISIBLE);
                activity_settings_personal_updateSex_woman_iv.setVisibility(View.VISIBLE);
                break;
            case R.id.include_settings_header_left_iv:
                backPrevious();
                break;
            case R.id.include_settings_header_left_tv:
                backPrevious();
                break;
            case R.id.include_settings_header_commit_tv:
                // Sends whatever the last row tap or the stored profile left in userSex.
                updateDoctor(userSex);
                break;
            default:
                break;
        }
    }



    /**
     * Every value except doctorSex is copied from the stored profile, so the server receives the
     * whole profile with only the sex changed. Nested objects are sent as flat keys such as
     * "department.departmentId", and numeric fields go through String.valueOf. The loading dialog
     * is shown first and is dismissed only in the response handler.
     */
    private void updateDoctor(String userSex){
        loadingDialog.show();
        Map<String,String> data =new HashMap<>();
        data.put("doctorId", MyPreference.getInstance(this).getDoctor().getDoctorId());//医生ID
        data.put("doctorStatus",String.valueOf(MyPreference.getInstance(this).getDoctor().getDoctorStatus()));//状态
        data.put("doctorName",MyPreference.getInstance(this).getDoctor().getDoctorName());//姓名
        data.put("doctorSex",userSex);
        data.put("doctorTeleno",MyPreference.getInstance(this).getDoctor().getDoctorTeleno());//电话
        data.put("department.departmentId",String.valueOf(MyPreference.getInstance(this).getDoctor().getDepartment().getDepartmentId()));//部门id
        data.put("hospital.hospitalId",String.valueOf(MyPreference.getInstance(this).getDoctor().getHospital().getHospitalId()));//医院id
        data.put("doctorBirthday",MyPreference.getInstance(this).getDoctor().getDoctorBirthday());//生日
        data.put("doctorAvatar",MyPreference.getInstance(this).getDoctor().getDoctorAvatar());//头像
        data.put("doctorHonor",MyPreference.getInstance(this).getDoctor().getDoctorHonor());//简介
        data.put("doctorSpecialty",MyPreference.getInstance(this).getDoctor().getDoctorSpecialty());//擅长
        data.put("doctorFee",MyPreference.getInstance(this).getDoctor().getDoctorFee());//门诊费
        data.put("consultationFee",MyPreference.getInstance(this).getDoctor().getConsultationFee());//咨询费
        // The call is asynchronous; the outcome arrives in updateDoctorHttpHandler, not as a
        // return value.
        SettingsModel.getSettingsModel(this).updateDoctorModel(updateDoctorHttpHandler,data);
    }

    /**
     * Handles the update reply; onSuccess checks the HTTP status and the JSON responseCode, while
     * onFailure covers requests that the library reports as failed.
     */
    private AsyncHttpResponseHandler updateDoctorHttpHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // The dialog is dismissed before any branch, so every alert below appears without the
            // loading dialog behind it.
            if (loadingDialog != null) loadingDialog.dismiss();
            // Only a status of 200 with a body goes on to parsing; any other status, or a null
            // body, takes the else branch with a generic alert.
            if (responseBody != null && statusCode == 200) {
                String response = new String(responseBody);
                // An empty body of status 200 matches neither branch, so no alert is shown and the
                // screen stays open.
                if (response != null && !response.isEmpty()) {
                    Map<String, String> responMap = JSONUtils.parseKeyAndValueToMap(response);
                    // The JSON responseCode must equal the HTTP_OK value from HttpStatusEnum; the
                    // HTTP status alone does not count as success.
                    if (responMap != null && responMap.get("responseCode").equals(HttpStatusEnum.HTTP_OK.getValue())) {
                        // Rebuilds the profile from the stored one with the new sex; it copies
                        // more fields than the request sent, such as department and hospital
                        // names, pictures, role code and the city id, so the locally stored
                        // profile keeps data the server was not sent.
                        Doctor doctor = new Doctor();
                        doctor.setDoctorId(MyPreference.getInstance(SettingsPersonalInfoUpdateSex.this).getDoctor().getDoctorId());
                        doctor.setDoctorName(MyPreference.getInstance(SettingsPersonalInfoUpdateSex.this).getDoctor().getDoctorName());
                        doctor.setDoctorSex(userSex);
                        doctor.setDoctorTeleno(MyPreference.getInstance(SettingsPersonalInfoUpdateSex.this).getDoctor().getDoctorTeleno());
                        Department d = new Department();
                        d.setDepartmentId(MyPreference.getInstance(SettingsPersonalInfoUpdateSex.this).getDoctor().getDepartment().getDepartmentId());
                        d.setDepartmentName(MyPreference.getInstance(SettingsPersonalInfoUpdateSex.this).getDoctor().getDepartment().getDepartmentName());
                        doctor.setDepartment(d);
                        Hospital h = new Hospital();
                        h.setHospitalId(MyPreference.getInstance(SettingsPersonalInfoUpdateSex.this).getDoctor().getHospital().getHospitalId());
                        h.setHospitalName(MyPreference.getInstance(SettingsPersonalInfoUpdateSex.this).getDoctor().getHospital().getHospitalName());
                        // The city object carries only its id, taken from the stored hospital's
                        // city.
                        City c = new City();
                        c.setCityId(MyPreference.getInstance(SettingsPersonalInfoUpdateSex.this).getDoctor().getHospital().getCity().getCityId());
                        h.setCity(c);
                        doctor.setHospital(h);
                        doctor.setDoctorBirthday(MyPreference.getInstance(SettingsPersonalInfoUpdateSex.this).getDoctor().getDoctorBirthday());
                        doctor.setDoctorAvatar(MyPreference.getInstance(SettingsPersonalInfoUpdateSex.this).getDoctor().getDoctorAvatar());
                        doctor.setDoctorPictures(MyPreference.getInstance(SettingsPersonalInfoUpdateSex.this).getDoctor().getDoctorPictures());
                        doctor.setDoctorFee(MyPreference.getInstance(SettingsPersonalInfoUpdateSex.this).getDoctor().getDoctorFee());
                        doctor.setConsultationFee(MyPreference.getInstance(SettingsPersonalInfoUpdateSex.this).getDoctor().getConsultationFee());
                        doctor.setDoctorHonor(MyPreference.getInstance(SettingsPersonalInfoUpdateSex.this).getDoctor().getDoctorHonor());
                        doctor.setDoctorSpecialty(MyPreference.getInstance(SettingsPersonalInfoUpdateSex.this).getDoctor().getDoctorSpecialty());
                        doctor.setDoctorStatus(MyPreference.getInstance(SettingsPersonalInfoUpdateSex.this).getDoctor().getDoctorStatus());
                        doctor.setIsEnterprise(MyPreference.getInstance(SettingsPersonalInfoUpdateSex.this).getDoctor().getIsEnterprise());
                        doctor.setRoleCode(MyPreference.getInstance(SettingsPersonalInfoUpdateSex.this).getDoctor().getRoleCode());
                        doctor.seteHospital(MyPreference.getInstance(SettingsPersonalInfoUpdateSex.this).getDoctor().geteHospital());
                        doctor.setpHospital(MyPreference.getInstance(SettingsPersonalInfoUpdateSex.this).getDoctor().getpHospital());
                        if (doctor != null) {
                            // The stored profile is replaced before the screen closes, so the
                            // caller reads the new sex once it gets result 1111.
                            MyPreference.getInstance(SettingsPersonalInfoUpdateSex.this).setDoctor(doctor);
                            backWithResult();
                        }
                    } else {
                        // A parsed reply with another responseCode shows the text that
                        // HttpStatusEnum maps to that code; if parsing gave no map, a fixed
                        // message saying the doctor update failed is shown. The button listeners
                        // do nothing themselves.
                        if(responMap !=null){
                            String result = HttpStatusEnum.getErrorStr(SettingsPersonalInfoUpdateSex.this,responMap.get("responseCode"));
                            new IOSAlertDialog(SettingsPersonalInfoUpdateSex.this).builder().setMsg(result)
                                    .setCancelable(true).setCanceledOnTouchOutside(false)
                                    .setPositiveButton("确定", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                        }
                                    })
                                    .show();
                        }else{
                            new IOSAlertDialog(SettingsPersonalInfoUpdateSex.this).builder().setMsg("更新医生信息失败").setCancelable(true).setCanceledOnTouchOutside(false)
                                    .setPositiveButton("确定", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                        }
                                    })
                                    .show();
                        }
                    }
                }
            } else {
                // Logs the status, shows the generic failure alert and, when a body exists, logs
                // it for diagnosis.
                Log.e(TAG, "updateDoctorHttpHandler server not reply and response code = " + statusCode);
                new IOSAlertDialog(SettingsPersonalInfoUpdateSex.this).builder()
                        .setMsg("更新医生信息失败").setCancelable(true).setCanceledOnTouchOutside(false)
                        .setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        })
                        .show();
                if (responseBody != null) {
                    Log.i(TAG, "updateDoctorHttpHandler request get response = " + new String(responseBody));
                }
            }
        }

        // Dismisses the loading dialog only if it is still showing, then shows the request-timeout
        // text for any failure, whatever its status code.
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
            new IOSAlertDialog(SettingsPersonalInfoUpdateSex.this).builder().setMsg(getString(R.string.app_request_timeout)).setCancelable(true).setCanceledOnTouchOutside(false)
                    .setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    })
                    .show();
            // Status and body are logged after the alert; the body is logged only when the library
            // passed one.
            Log.i(TAG, "updateDoctorHttpHandler server not reply and response code =" + statusCode);
            if (responseBody != null) {
                Log.i(TAG, "updateDoctorHttpHandler server not reply and response arg2 =" + new String
                        (responseBody));
            }
        }
    };


    /**
     * Result code 1111 tells the caller that the stored profile has changed; finish then returns
     * control to it.
     */
    private void backWithResult(){
        setResult(1111);
        finish();
    }

    /**
     * Closes the screen without setting a result, so the caller gets the Android default result of
     * RESULT_CANCELED and the stored profile is unchanged.
     */
    private void backPrevious(){
        finish();
    }
}
