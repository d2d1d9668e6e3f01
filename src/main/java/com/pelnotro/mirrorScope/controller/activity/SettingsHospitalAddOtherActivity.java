/*
 * Lets the user add a hospital that is missing from a list, in the city passed to this screen, and
 * then saves the current doctor's profile with that new hospital. A tap on the commit view calls
 * addHospital, and addHospitalHttpHandler receives the reply. When the reply holds a new hospital
 * id, it calls updateDoctor, whose reply goes to updateDoctorHttpHandler. That handler rebuilds
 * the cached Doctor, stores it, sets result code 1112 and finishes. The fields hospitalName,
 * hospitalID and cityID carry values across the two asynchronous callbacks, and the single
 * loadingDialog is shown before each request and dismissed at the start of each callback.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
 * Adds a hospital that is not in the list and assigns it to the current doctor.
 */
public class SettingsHospitalAddOtherActivity extends ABaseActivity implements View.OnClickListener, TextWatcher {

    /**
     * Log tag shared by both response handlers.
     */
    private static final String TAG = SettingsHospitalAddOtherActivity.class.getSimpleName();


    /**
     * Header views: the back icon and the back text both finish without a result, and the commit
     * text starts the add-then-update request chain.
     */
    private ImageView include_settings_header_left_iv;
    private TextView  include_settings_header_left_tv;//返回
    private TextView  include_settings_header_commit_tv;//提交

    /**
     * Hospital name input: its trimmed text is read on commit, and onTextChanged watches it to
     * enable or disable the commit view.
     */
    private EditText activity_settings_hospital_add_other_hospital_value_tv;

    /**
     * One dialog serves both requests: addHospital shows it, the add callback dismisses it,
     * updateDoctor shows it again, and the update callback dismisses it.
     */
    private CustomProgressDialog loadingDialog;

    private Bundle bundle;

    /**
     * Set on commit and read again in updateDoctorHttpHandler, so the name cached locally is the
     * trimmed text as it was at commit time.
     */
    private String hospitalName;
    /**
     * The three city values come from the launching intent's extras and stay null when the intent
     * has no extras.
     */
    private String cityID;
    private String cityName;
    private String cityCode;
    /**
     * Filled from "returnObject" of a successful add reply, then used as the update request's
     * hospital id and as the id of the cached Hospital.
     */
    private String hospitalID;// 医院id

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_hospital_add_other);
        MirrorApplication.getInstance().addActivity(this);
        setTranslucentStatusBar(R.color.include_header_bar_background);
        // initView must run before the listener calls below, because the view fields are null
        // until findViewById assigns them.
        initView();

        include_settings_header_left_tv.setOnClickListener(this);
        include_settings_header_left_iv.setOnClickListener(this);

        include_settings_header_commit_tv.setOnClickListener(this);
        activity_settings_hospital_add_other_hospital_value_tv.addTextChangedListener(this);

        // Extras are read after the listeners are set; if there are no extras, addHospital later
        // puts null city values into its request map.
        bundle = getIntent().getExtras();
        if (bundle != null) {
            cityID = bundle.getString("cityID");
            cityName = bundle.getString("cityName");
            cityCode = bundle.getString("cityCode");
        }
    }

    private void initView() {
        include_settings_header_left_iv = (ImageView) findViewById(R.id.include_settings_header_left_iv);
        include_settings_header_left_tv = (TextView) findViewById(R.id.include_settings_header_left_tv);
        include_settings_header_left_tv.setText(R.string.include_header_left_tv);
        include_settings_header_commit_tv = (TextView) findViewById(R.id.include_settings_header_commit_tv);
        activity_settings_hospital_add_other_hospital_value_tv = (EditText) findViewById(R.id.activity_settings_hospital_add_other_hospital_value_tv);
        // The dialog is created once per activity instance and cannot be dismissed by touching
        // outside it, so only the response callbacks close it.
        loadingDialog = new CustomProgressDialog(this, R.style.Translucent_NoTitle);
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    @Override protected void onStart() {
        super.onStart();
    }

    /**
     * Dispatches on view id: both back views finish with no result set, and the commit view reads
     * the input and starts the request chain.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.include_settings_header_left_iv:
                backPrevious();
                break;
            case R.id.include_settings_header_left_tv:
                backPrevious();
                break;
            case R.id.include_settings_header_commit_tv:
                // The trim means "  General  " is sent and later cached as "General"; the value is
                // kept in a field because the update callback needs it after this method returns.
                hospitalName = activity_settings_hospital_add_other_hospital_value_tv
                        .getText().toString().trim();

                // 请求网络加入 医院
                addHospital(cityID, hospitalName, cityCode, "0");
                break;
        }
    }

    /**
     * Handles the add-hospital reply; only a non-null body with status exactly 200 is parsed, so a
     * 204 with an empty body goes to the generic failure dialog below.
     */
    private AsyncHttpResponseHandler addHospitalHttpHandler
            = new AsyncHttpResponseHandler() {

        @Override public void onSuccess(int statusCode, Header[] headers, byte[] response) {

            // Dismissed first so the dialog is not left under an alert; when the chain continues,
            // updateDoctor shows it again.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            if (response != null && statusCode == 200) {
                String result = new String(response);
                if (result != null && !result.isEmpty()) {
                    // The body is parsed as a flat JSON key/value map, and "responseCode" is
                    // compared as a string with HttpStatusEnum.HTTP_OK's value.
                    Map<String, String> responMap = JSONUtils.parseKeyAndValueToMap(result);
                    if (responMap != null
                            && HttpStatusEnum.HTTP_OK.getValue().equals(
                            responMap.get("responseCode"))) {
                        // "returnObject" is read as the new hospital id string.
                        hospitalID = responMap.get("returnObject");

                        // A null or empty id ends the chain here with no message, because the
                        // loading dialog was already dismissed and nothing else is shown.
                        if (!"".equals(hospitalID) && hospitalID != null) {
                            // 更新用户表医院
                            updateDoctor(hospitalID);
                        }

                    } else if (responMap != null) {
                        // Any other response code is turned into a user message by
                        // HttpStatusEnum.getErrorStr and shown in a one-button dialog.
                        String result_de = HttpStatusEnum.getErrorStr(
                                SettingsHospitalAddOtherActivity.this, responMap
                                        .get("responseCode"));
                        // The button listener is empty, so the activity stays on this screen and
                        // the user can edit the name and commit again.
                        new IOSAlertDialog(SettingsHospitalAddOtherActivity.this).builder()
                                .setMsg(result_de)
                                .setCancelable(true)
                                .setCanceledOnTouchOutside(false)
                                .setPositiveButton("确定", new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                    }
                                }).show();
                    } else {
                        // A body that parses to no map gets the fixed add-failure message.
                        new IOSAlertDialog(SettingsHospitalAddOtherActivity.this).builder()
                                .setMsg("添加医院失败")
                                .setCancelable(true)
                                .setCanceledOnTouchOutside(false)
                                .setPositiveButton("确定", new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                    }
                                }).show();
                    }
                }
            } else {
                // A null body or a status other than 200 also gets the fixed add-failure message,
                // and the body, if any, is logged.
                new IOSAlertDialog(SettingsHospitalAddOtherActivity.this).builder()
                        .setMsg("添加医院失败")
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(false)
                        .setPositiveButton("确定", new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                            }
                        }).show();
                if (response != null) {
                    Log.i(TAG,
                            "addHospitalHttpHandler request get response = "
                                    + new String(response));
                }
            }
        }

        // The async client reports network errors and non-2xx statuses here; every such case shows
        // the request-timeout string, whatever the real cause.
        @Override public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {

            // Dismissed only if showing, unlike onSuccess, which dismisses without checking.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            new IOSAlertDialog(SettingsHospitalAddOtherActivity.this).builder()
                    .setMsg(getString(R.string.app_request_timeout))
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(false)
                    .setPositiveButton("确定", new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                        }
                    }).show();
            if (response != null) {
                Log.i(TAG,
                        "addHospitalHttpHandler server not reply and response arg2 ="
                                + new String(response));
            }
        }
    };

    /**
     * 添加
     *
     * @param _cityID
     * @param _hospitalName 医院名称
     * @param _cityCode
     * @param _type
     */
    private void addHospital(String _cityID, String _hospitalName, String _cityCode, String _type) {
        // Shown before the asynchronous send and closed by whichever add callback runs.
        loadingDialog.show();
        Map<String, String> data = new HashMap<String, String>();
        // The form fields sent to the server; from the commit path, type is always "0".
        data.put("name", _hospitalName);// 医院名称
        data.put("cityId", _cityID);
        data.put("cityCode", _cityCode);
        data.put("type", _type);
        // The call returns at once, and the result arrives later in addHospitalHttpHandler.
        SettingsModel.getSettingsModel(this).addHospitalModel(addHospitalHttpHandler, data);
    }

    /**
     * Handles the profile-update reply; its status, parse and error branches mirror the add
     * handler, and its success branch rewrites the locally cached doctor.
     */
    private AsyncHttpResponseHandler updateDoctorHttpHandler = new AsyncHttpResponseHandler() {
        @Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            if (responseBody != null && statusCode == 200) {
                String result = new String(responseBody);
                if (result != null && !result.isEmpty()) {
                    Map<String, String> responMap = JSONUtils.parseKeyAndValueToMap(result);
                    if (responMap != null
                            && HttpStatusEnum.HTTP_OK.getValue().equals(
                            responMap.get("responseCode"))) {

                        // A new Doctor is built by copying fields one at a time from the cached
                        // doctor, so any field not copied here is not set on the object that gets
                        // saved.
                        Doctor _doctor = new Doctor();

                        _doctor.setDoctorId(MyPreference
                                .getInstance(SettingsHospitalAddOtherActivity.this)
                                .getDoctor().getDoctorId());
                        _doctor.setDoctorName(MyPreference
                                .getInstance(SettingsHospitalAddOtherActivity.this)
                                .getDoctor().getDoctorName());
                        _doctor.setDoctorSex(MyPreference
                                .getInstance(SettingsHospitalAddOtherActivity.this)
                                .getDoctor().getDoctorSex());
                        _doctor.setDoctorTeleno(MyPreference.getInstance(
                                SettingsHospitalAddOtherActivity.this).getDoctor()
                                .getDoctorTeleno());

                        // Only the department's id and name are copied into a new Department.
                        Department _department = new Department();
                        _department.setDepartmentId(MyPreference.getInstance(
                                SettingsHospitalAddOtherActivity.this).getDoctor()
                                .getDepartment().getDepartmentId());
                        _department.setDepartmentName(MyPreference.getInstance(
                                SettingsHospitalAddOtherActivity.this).getDoctor()
                                .getDepartment().getDepartmentName());
                        _doctor.setDepartment(_department);

                        // The hospital comes from this activity's own state, not from the cached
                        // doctor: the id from the add reply and the name from the commit.
                        Hospital _hospital = new Hospital();
                        _hospital.setHospitalId(hospitalID);
                        _hospital.setHospitalName(hospitalName);
                        // Only the city id is set on the new City: the cityID extra passed to
                        // this screen, the city the hospital was added in.
                        City city = new City();
                        city.setCityId(cityID);
                        _hospital.setCity(city);
                        _doctor.setHospital(_hospital);

                        _doctor.setDoctorBirthday(MyPreference.getInstance(
                                SettingsHospitalAddOtherActivity.this)
                                .getDoctor().getDoctorBirthday());

                        _doctor.setDoctorAvatar(MyPreference
                                .getInstance(SettingsHospitalAddOtherActivity.this)
                                .getDoctor().getDoctorAvatar());

                        _doctor.setDoctorPictures(MyPreference.getInstance(
                                SettingsHospitalAddOtherActivity.this).getDoctor()
                                .getDoctorPictures());

                        _doctor.setDoctorFee(MyPreference
                                .getInstance(SettingsHospitalAddOtherActivity.this)
                                .getDoctor().getDoctorFee());

                        _doctor.setConsultationFee(MyPreference.getInstance(
                                SettingsHospitalAddOtherActivity.this).getDoctor()
                                .getConsultationFee());

                        _doctor.setDoctorHonor(MyPreference
                                .getInstance(SettingsHospitalAddOtherActivity.this)
                                .getDoctor().getDoctorHonor());

                        _doctor.setDoctorSpecialty(MyPreference.getInstance(
                                SettingsHospitalAddOtherActivity.this).getDoctor()
                                .getDoctorSpecialty());

                        _doctor.setDoctorStatus(MyPreference
                                .getInstance(SettingsHospitalAddOtherActivity.this)
                                .getDoctor().getDoctorStatus());

                        _doctor.setIsEnterprise(MyPreference
                                .getInstance(SettingsHospitalAddOtherActivity.this)
                                .getDoctor().getIsEnterprise());

                        _doctor.setRoleCode(MyPreference
                                .getInstance(SettingsHospitalAddOtherActivity.this)
                                .getDoctor().getRoleCode());

                        _doctor.seteHospital(MyPreference
                                .getInstance(SettingsHospitalAddOtherActivity.this)
                                .getDoctor().geteHospital());

                        _doctor.setpHospital(MyPreference
                                .getInstance(SettingsHospitalAddOtherActivity.this)
                                .getDoctor().getpHospital());

                        if (_doctor != null) {
                            // The rebuilt doctor replaces the cached one before the screen closes,
                            // so the caller resumes with the new hospital stored in MyPreference.
                            MyPreference.getInstance(SettingsHospitalAddOtherActivity.this)
                                    .setDoctor(_doctor);
                            backWithResult();
                        }
                    } else if (responMap != null) {
                        // Server-side rejection of the update shows the translated error code, and
                        // the screen stays open.
                        String result_de = HttpStatusEnum.getErrorStr(
                                SettingsHospitalAddOtherActivity.this, responMap
                                        .get("responseCode"));
                        new IOSAlertDialog(SettingsHospitalAddOtherActivity.this).builder()
                                .setMsg(result_de)
                                .setCancelable(true)
                                .setCanceledOnTouchOutside(false)
                                .setPositiveButton("确定", new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                    }
                                }).show();
                    } else {
                        // An unparseable update reply shows the fixed update-failure message.
                        new IOSAlertDialog(SettingsHospitalAddOtherActivity.this).builder()
                                .setMsg("更新医院信息失败")
                                .setCancelable(true)
                                .setCanceledOnTouchOutside(false)
                                .setPositiveButton("确定", new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                    }
                                }).show();
                    }
                }
            } else {
                // A non-200 status or a null body is logged with its status code before the
                // failure dialog.
                Log.e(TAG,
                        "updateDoctorHttpHandler server not reply and response code = "
                                + statusCode);
                new IOSAlertDialog(SettingsHospitalAddOtherActivity.this).builder()
                        .setMsg("更新医院信息失败")
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(false)
                        .setPositiveButton("确定", new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                            }
                        }).show();
                if (responseBody != null) {
                    Log.i(TAG,
                            "updateDoctorHttpHandler request get response = "
                                    + new String(responseBody));
                }
            }
        }

        // Covers network errors and non-2xx statuses for the update, showing the same timeout
        // message as the add handler.
        @Override public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            new IOSAlertDialog(SettingsHospitalAddOtherActivity.this).builder()
                    .setMsg(getString(R.string.app_request_timeout))
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(false)
                    .setPositiveButton("确定", new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                        }
                    }).show();
            Log.i(TAG,
                    "updateDoctorHttpHandler server not reply and response code =" + statusCode);

            if (responseBody != null) {
                Log.i(TAG,
                        "updateDoctorHttpHandler server not reply and response arg2 ="
                                + new String(responseBody));
            }
        }
    };

    /**
     * @param _hospitalID 医院ID
     * @desc 更新用户基本信息
     */
    private void updateDoctor(String _hospitalID) {
        // Called only after a successful add, so this re-shows the dialog the add callback just
        // dismissed.
        loadingDialog.show();
        Map<String, String> data = new HashMap<String, String>();
        // The full profile is re-sent from the cached doctor with only the hospital changed;
        // dotted keys such as "hospital.hospitalId" name nested fields of the doctor.
        data.put("doctorId", MyPreference.getInstance(this).getDoctor().getDoctorId());
        // String.valueOf turns the status into form text, for example 1 into "1".
        data.put("doctorStatus", String.valueOf(MyPreference.getInstance(
                this).getDoctor().getDoctorStatus()));// 用户状态
        data.put("hospital.hospitalId", _hospitalID);// 医院ID
        data.put("doctorName", MyPreference.getInstance(this).getDoctor().getDoctorName());// 医生名称
        data.put("doctorBirthday", MyPreference.getInstance(this)
                .getDoctor().getDoctorBirthday());
        data.put("doctorSex", MyPreference.getInstance(this).getDoctor().getDoctorSex());
        data.put("doctorTeleno", MyPreference.getInstance(this).getDoctor().getDoctorTeleno());
        // The department id is read through getDepartment(), so the cached doctor must have a
        // department for this request to be built.
        data.put("department.departmentId", String.valueOf(MyPreference
                .getInstance(this).getDoctor().getDepartment().getDepartmentId()));
        data.put("doctorAvatar", MyPreference.getInstance(this).getDoctor().getDoctorAvatar());
        data.put("doctorHonor", MyPreference.getInstance(this).getDoctor().getDoctorHonor());
        data.put("doctorSpecialty", MyPreference
                .getInstance(this).getDoctor().getDoctorSpecialty());
        data.put("doctorFee", MyPreference.getInstance(this).getDoctor().getDoctorFee());
        data.put("consultationFee", MyPreference
                .getInstance(this).getDoctor().getConsultationFee());
        // Asynchronous; the reply arrives in updateDoctorHttpHandler.
        SettingsModel.getSettingsModel(this).updateDoctorModel(updateDoctorHttpHandler, data);
    }


    /**
     * @desc 返回上一页
     */
    private void backWithResult() {
        // Result code 1112 is set with no data intent; the back paths set no result, so the caller
        // gets RESULT_CANCELED for them.
        setResult(1112);
        finish();
    }


    private void backPrevious() {
        finish();
    }

    /**
     * Required by TextWatcher; no work is needed before a change.
     */
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Reads the EditText rather than s and trims it, so "   " gives length 0 and disables commit,
     * while " a " gives length 1 and enables it.
     */
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (activity_settings_hospital_add_other_hospital_value_tv
                .getText().toString().trim().length() > 0) {
            include_settings_header_commit_tv.setEnabled(true);
        } else {
            include_settings_header_commit_tv.setEnabled(false);
        }
    }

    /**
     * Required by TextWatcher; onTextChanged already updates the commit state.
     */
    @Override public void afterTextChanged(Editable s) {

    }
}
