/*
 * Lets the user pick a birthday on a year-month-day wheel picker and saves it to the server
 * together with the rest of the stored doctor profile. onCreate wires the header buttons and the
 * date text, reads the stored birthday from MyPreference, and uses it to seed both the picker and
 * the text. The picker callback only rewrites the text. Tapping commit reads that text and posts
 * it, along with the stored profile fields, through SettingsModel. The response handler then saves
 * a rebuilt Doctor carrying the new birthday and finishes with result 1111, or shows an alert and
 * stays open.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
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
import com.pelnotro.pickerview.TimePickerView;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself with MirrorApplication on creation and routes every tap on its own views
 * through onClick by view id.
 */
public class SettingsPersonalInfoUpdateBirthday extends ABaseActivity implements View.OnClickListener {
    private static final String TAG = SettingsPersonalInfoUpdateBirthday.class.getSimpleName();

    private ImageView
            include_settings_header_left_iv;//返回按钮
    private TextView
            include_settings_header_left_tv,//返回按钮
            include_settings_header_middle_tv,//标题
            include_settings_header_commit_tv,//完成按钮
            activity_settings_personal_updatebirthday_value_tv;//修改内容

    /**
     * Built in initTimePickerView during onCreate; onClick and onBackPressed both dereference it,
     * so it must exist before any tap or back press.
     */
    private TimePickerView pvTime;
    private CustomProgressDialog loadingDialog;

    /**
     * Holds the stored birthday until commit, then is overwritten with the trimmed text that is
     * sent; the success handler reads this field, so the saved copy matches what was posted.
     */
    private String userBirthday;
    /**
     * One pattern serves both parsing the stored birthday and formatting picked dates, so a stored
     * value such as "1980-05-07" round-trips unchanged. SimpleDateFormat is lenient by default, so
     * an out-of-range month such as "1980-13-01" rolls over into the next year instead of failing.
     */
    private DateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd");//标准日期格式化
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_personal_updatebirthday);
        MirrorApplication.getInstance().addActivity(this);
        this.setTranslucentStatusBar(R.color.include_header_bar_background);
        initView();
        // The button is enabled from the start; an empty date is rejected at click time instead.
        include_settings_header_commit_tv.setEnabled(true);
        include_settings_header_commit_tv.setOnClickListener(this);
        include_settings_header_left_iv.setOnClickListener(this);
        include_settings_header_left_tv.setOnClickListener(this);
        activity_settings_personal_updatebirthday_value_tv.setOnClickListener(this);
        // Runs after initView and before initTimePickerView, because the picker setup parses this
        // value and writes into the text view; it assumes a stored doctor exists.
        userBirthday = MyPreference.getInstance(SettingsPersonalInfoUpdateBirthday.this).getDoctor().getDoctorBirthday();
        initTimePickerView();
    }

    private void initView(){
        include_settings_header_left_iv = (ImageView) findViewById(R.id.include_settings_header_left_iv);
        include_settings_header_left_tv = (TextView) findViewById(R.id.include_settings_header_left_tv);
        include_settings_header_left_tv.setText(R.string.include_header_left_tv);
        include_settings_header_middle_tv = (TextView) findViewById(R.id.include_settings_header_middle_tv);
        include_settings_header_middle_tv.setText(R.string.activity_settings_personal_info_birthday_tv);
        include_settings_header_commit_tv = (TextView) findViewById(R.id.include_settings_header_commit_tv);
        activity_settings_personal_updatebirthday_value_tv = (TextView) findViewById(R.id.activity_settings_personal_updatebirthday_value_tv);
        // Shown by updateDoctor and dismissed in both response callbacks; blocking outside touches
        // keeps it visible while the request is in flight.
        loadingDialog = new CustomProgressDialog(SettingsPersonalInfoUpdateBirthday.this, R.style.Translucent_NoTitle);
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    private void initTimePickerView() {
        // Stays null when the stored birthday is empty or does not match yyyy-MM-dd, in which case
        // the picker receives null and the text keeps its layout default.
        Date birthday = null;
        try {
            if (!TextUtils.isEmpty(userBirthday)) {
                birthday = fmtDate.parse(userBirthday);
            }
        } catch (ParseException e) {
            // A malformed stored value is only printed, and setup continues with a null date.
            e.printStackTrace();
        }
        // 时间选择器
        pvTime = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY);
        // 控制时间范围：最近200年
        Calendar calendar = Calendar.getInstance();
        // Allows the current year and the 200 years before it, so a current year of Y gives Y-200
        // through Y.
        pvTime.setRange(calendar.get(Calendar.YEAR)-200, calendar.get(Calendar.YEAR));
        pvTime.setTime(birthday);
        // Cyclic wheels wrap around, so scrolling past the last day or month returns to the first.
        pvTime.setCyclic(true);
        pvTime.setCancelable(true);
        if (birthday != null) {
            // Seeding the text means that tapping commit without opening the picker resends the
            // stored birthday in normalised form.
            upDateDate(birthday);
        }
        //时间选择后回调
        pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                // Selecting a date only updates the text; nothing reaches the server until commit
                // is tapped.
                upDateDate(date);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_settings_personal_updatebirthday_value_tv:
                pvTime.show();
                break;
            case R.id.include_settings_header_left_iv:
                backPrevious();
                break;
            case R.id.include_settings_header_left_tv:
                backPrevious();
                break;
            case R.id.include_settings_header_commit_tv://点击上传到服务器
                // Reads the text rather than the picker, so the sent value is whatever the picker
                // callback or the initial seed last wrote. If it is empty because there is no
                // stored birthday and nothing was picked, no request is made and no message is
                // shown.
                userBirthday = activity_settings_personal_updatebirthday_value_tv.getText().toString().trim();
                if (!TextUtils.isEmpty(userBirthday)) {
                    updateDoctor(userBirthday);
                }
                break;
        }
    }

    private void upDateDate(Date date) {
        activity_settings_personal_updatebirthday_value_tv.setText(getTime(date));
    }

    /**
     * Formats with the shared yyyy-MM-dd pattern; this is the only path by which dates reach the
     * text view.
     */
    public String getTime(Date date) {
        return fmtDate.format(date);
    }

    /**
     * Builds a form map from the stored doctor, with only the birthday taken from the argument, so
     * the server receives the profile unchanged apart from that field. The nested department and
     * hospital ids are sent under dotted keys. These lines need the stored department and hospital
     * to be non-null. The call is asynchronous, and its result arrives in updateDoctorHttpHandler.
     */
    private void updateDoctor(String userBirthday) {
        loadingDialog.show();
        Map<String, String> data = new HashMap<>();
        data.put("doctorId", MyPreference.getInstance(this).getDoctor().getDoctorId());
        data.put("doctorStatus", String.valueOf(MyPreference.getInstance(this).getDoctor().getDoctorStatus()));//当前医生状态
        data.put("doctorName", MyPreference.getInstance(this).getDoctor().getDoctorName());//默认的医生名字
        data.put("doctorBirthday", userBirthday);//用户编辑的生日
        data.put("doctorSex", MyPreference.getInstance(this).getDoctor().getDoctorSex());//默认的性别
        data.put("doctorTeleno", MyPreference.getInstance(this).getDoctor().getDoctorTeleno());//默认的电话号码
        data.put("department.departmentId", String.valueOf(MyPreference.getInstance(this).getDoctor().getDepartment().getDepartmentId()));//默认的科室
        data.put("hospital.hospitalId", String.valueOf(MyPreference.getInstance(this).getDoctor().getHospital().getHospitalId()));//默认的医院
        data.put("doctorAvatar", MyPreference.getInstance(this).getDoctor().getDoctorAvatar());//默认的头像
        data.put("doctorHonor", MyPreference.getInstance(this).getDoctor().getDoctorHonor());//默认的荣誉
        data.put("doctorSpecialty", MyPreference.getInstance(this).getDoctor().getDoctorSpecialty());//默认的擅长
        data.put("doctorFee", MyPreference.getInstance(this).getDoctor().getDoctorFee());//当前用户默认的出诊费
        data.put("consultationFee", MyPreference.getInstance(this).getDoctor().getConsultationFee());//当前用户默认的咨询费
        SettingsModel.getSettingsModel(this).updateDoctorModel(updateDoctorHttpHandler, data);
    }

    //updateDoctor请求回调处理
    private AsyncHttpResponseHandler updateDoctorHttpHandler = new AsyncHttpResponseHandler() {
        // The loopj handler calls onSuccess for 2xx statuses. The dialog is dismissed first, so
        // every exit path below leaves the screen usable.
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

            // Any 2xx status other than 200, such as 204, is treated as a failure here and gets
            // the generic alert.
            if (responseBody == null || statusCode != 200) {
                Log.e(TAG, "updateDoctorHttpHandler server not reply and response code = " + statusCode);
                new IOSAlertDialog(SettingsPersonalInfoUpdateBirthday.this).builder().setMsg("更新医生信息失败")
                        .setCancelable(true).setCanceledOnTouchOutside(false)
                        .setPositiveButton("确定", new View.OnClickListener() {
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
            // An empty body returns silently: the dialog is already gone and the activity stays
            // open without a message.
            if (null == response || response.isEmpty()) {
                return;
            }

            // Success is decided by the body's responseCode field matching HTTP_OK, not by the
            // HTTP status alone.
            Map<String, String> responMap = JSONUtils.parseKeyAndValueToMap(response);
            if (responMap != null && responMap.get("responseCode").equals(HttpStatusEnum.HTTP_OK.getValue())) {
                // Rebuilds the profile from the stored doctor, copying department and hospital
                // names plus the hospital's city id into fresh objects. The birthday comes from
                // the field set at commit.
                Doctor doctor = new Doctor();
                doctor.setDoctorId(MyPreference.getInstance(SettingsPersonalInfoUpdateBirthday.this).getDoctor().getDoctorId());//默认的医生标识
                doctor.setDoctorName(MyPreference.getInstance(SettingsPersonalInfoUpdateBirthday.this).getDoctor().getDoctorName());//默认的医生名字
                doctor.setDoctorSex(MyPreference.getInstance(SettingsPersonalInfoUpdateBirthday.this).getDoctor().getDoctorSex());//默认的性别
                doctor.setDoctorTeleno(MyPreference.getInstance(SettingsPersonalInfoUpdateBirthday.this).getDoctor().getDoctorTeleno());//默认的电话号码
                Department d = new Department();
                d.setDepartmentId(MyPreference.getInstance(SettingsPersonalInfoUpdateBirthday.this).getDoctor().getDepartment().getDepartmentId());//获取默认的科室ID
                d.setDepartmentName(MyPreference.getInstance(SettingsPersonalInfoUpdateBirthday.this).getDoctor().getDepartment().getDepartmentName());//默认的科室
                doctor.setDepartment(d);
                Hospital h = new Hospital();
                h.setHospitalId(MyPreference.getInstance(SettingsPersonalInfoUpdateBirthday.this).getDoctor().getHospital().getHospitalId());//获取默认的医院ID
                h.setHospitalName(MyPreference.getInstance(SettingsPersonalInfoUpdateBirthday.this).getDoctor().getHospital().getHospitalName());//默认的医院
                City c = new City();
                c.setCityId(MyPreference.getInstance(SettingsPersonalInfoUpdateBirthday.this).getDoctor().getHospital().getCity().getCityId());
                h.setCity(c);
                doctor.setHospital(h);
                doctor.setDoctorBirthday(userBirthday);//用户编辑的生日
                doctor.setDoctorAvatar(MyPreference.getInstance(SettingsPersonalInfoUpdateBirthday.this).getDoctor().getDoctorAvatar());//默认的头像
                doctor.setDoctorPictures(MyPreference.getInstance(SettingsPersonalInfoUpdateBirthday.this).getDoctor().getDoctorPictures());//默认的图片
                doctor.setDoctorFee(MyPreference.getInstance(SettingsPersonalInfoUpdateBirthday.this).getDoctor().getDoctorFee());//默认的出诊费
                doctor.setConsultationFee(MyPreference.getInstance(SettingsPersonalInfoUpdateBirthday.this).getDoctor().getConsultationFee());//默认的咨询费
                doctor.setDoctorHonor(MyPreference.getInstance(SettingsPersonalInfoUpdateBirthday.this).getDoctor().getDoctorHonor());//默认的荣誉
                doctor.setDoctorSpecialty(MyPreference.getInstance(SettingsPersonalInfoUpdateBirthday.this).getDoctor().getDoctorSpecialty());//默认的擅长
                doctor.setDoctorStatus(MyPreference.getInstance(SettingsPersonalInfoUpdateBirthday.this).getDoctor().getDoctorStatus());//当前医生状态
                doctor.setIsEnterprise(MyPreference.getInstance(SettingsPersonalInfoUpdateBirthday.this).getDoctor().getIsEnterprise());//当前运营模式标识
                doctor.setRoleCode(MyPreference.getInstance(SettingsPersonalInfoUpdateBirthday.this).getDoctor().getRoleCode());//当前角色编码
                doctor.seteHospital(MyPreference.getInstance(SettingsPersonalInfoUpdateBirthday.this).getDoctor().geteHospital());
                doctor.setpHospital(MyPreference.getInstance(SettingsPersonalInfoUpdateBirthday.this).getDoctor().getpHospital());
                if (doctor != null) {
                    // The profile is saved before finishing, so the caller sees the new birthday
                    // when it handles result 1111.
                    MyPreference.getInstance(SettingsPersonalInfoUpdateBirthday.this).setDoctor(doctor);//保存要修改的医生数据
                    backWithResult();
                }
            }else if(responMap != null){
                // A non-OK responseCode is mapped to a readable message through HttpStatusEnum and
                // shown; the activity stays open so the user can retry.
                String result = HttpStatusEnum.getErrorStr(SettingsPersonalInfoUpdateBirthday.this, responMap.get("responseCode"));
                new IOSAlertDialog(SettingsPersonalInfoUpdateBirthday.this).builder().setMsg(result)
                        .setCancelable(true).setCanceledOnTouchOutside(false)
                        .setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }).show();
            }else {
                // Reached when the body could not be parsed into a map.
                new IOSAlertDialog(SettingsPersonalInfoUpdateBirthday.this).builder().setMsg("更新医生信息失败")
                        .setCancelable(true).setCanceledOnTouchOutside(false)
                        .setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
            // Called on network errors and on non-2xx statuses. Every cause shows the same timeout
            // message, and the status and body are only logged.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            new IOSAlertDialog(SettingsPersonalInfoUpdateBirthday.this).builder()
                    .setMsg(getString(R.string.app_request_timeout))
                    .setCancelable(true).setCanceledOnTouchOutside(false)
                    .setPositiveButton("确定", new View.OnClickListener() {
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

    private void backWithResult() {
        // The caller checks for 1111 to know the update succeeded. backPrevious finishes without
        // setting a result, so the caller then gets the default RESULT_CANCELED.
        setResult(1111);//通知调用方更新成功
        finish();
    }

    private void backPrevious() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // A back press while the picker is open only closes the picker; a second back press leaves
        // the screen without saving.
        if (pvTime.isShowing()) {
            pvTime.dismiss();
        } else {
            super.onBackPressed();
        }
    }
}
