/*
 * Runs the phone-number login screen. It checks the network, then the mobile number and the
 * password format, shows a progress dialog, and sends the number with an MD5 digest of the
 * password through LoginModel. The asynchronous handler parses the JSON reply into a map. On the
 * success code it saves the login flag, credentials and a Doctor built from the DoctorNew payload
 * in MyPreference, then opens MedicalListViewActivity. Error codes, unparsable replies, non-200
 * statuses and request failures each end in a one-button alert. Text watchers restyle the fields
 * and the login button as input becomes valid, and the back key exits only on a second press
 * within two seconds.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.common.util.JSONUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pelnotro.mirrorScope.ABaseActivity;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.NetHelper;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.bean.City;
import com.pelnotro.mirrorScope.bean.Department;
import com.pelnotro.mirrorScope.bean.Doctor;
import com.pelnotro.mirrorScope.bean.DoctorNew;
import com.pelnotro.mirrorScope.bean.Hospital;
import com.pelnotro.mirrorScope.model.LoginModel;
import com.pelnotro.mirrorScope.utils.BaseTools;
import com.pelnotro.mirrorScope.utils.HttpStatusEnum;
import com.pelnotro.mirrorScope.utils.MD5Util;
import com.pelnotro.mirrorScope.utils.MyPreference;
import com.pelnotro.mirrorScope.utils.PaserJson;
import com.pelnotro.mirrorScope.view.CustomProgressDialog;
import com.pelnotro.mirrorScope.view.IOSAlertDialog;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A single click listener serves every clickable view, and a single text watcher serves both input
 * fields, so each callback tells its source apart by view id or by rereading both fields.
 */
public class LoginActivity extends ABaseActivity implements OnClickListener, TextWatcher {

    private static final String TAG = LoginActivity.class.getSimpleName();

    private EditText activity_login_username_et;
    private EditText activity_login_password_et;
    private TextView activity_login_register_tv, activity_login_forgetPassword_tv;
    private Button activity_login_bt, activity_login_demo_bt;

    /**
     * Holds the time in milliseconds of the last back press that showed the toast. Starting at 0
     * makes the first press always show the toast, because the current time minus 0 is far above
     * 2000.
     */
    private long exitTime = 0;

    /**
     * Filled by login() or by the demo button and read later by the response handler. The values
     * saved on success come from the latest attempt, not from whatever the fields hold when the
     * reply arrives.
     */
    private String mobileNO;
    private String password;


    private CustomProgressDialog loadingDialog;//加载的加载对话框

    private IOSAlertDialog iosAlertDialog;//提示对话框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Registers this activity with the application object, whose exit() is what onBackPressed
        // calls on a confirmed second press.
        MirrorApplication.getInstance().addActivity(this);
        setTranslucentStatusBar(R.color.include_header_bar_background);
        initView();
        // The login button starts with the inactive drawable; onTextChanged switches it once both
        // inputs pass validation.
        setButtonBackgroundResource(activity_login_bt);
        activity_login_username_et.setOnClickListener(this);
        activity_login_password_et.setOnClickListener(this);
        activity_login_register_tv.setOnClickListener(this);
        activity_login_forgetPassword_tv.setOnClickListener(this);
        activity_login_bt.setOnClickListener(this);
        activity_login_demo_bt.setOnClickListener(this);
        // Both fields share one watcher; onTextChanged rereads both fields, so it does not matter
        // which one fired.
        activity_login_username_et.addTextChangedListener(this);
        activity_login_password_et.addTextChangedListener(this);
    }



    private void initView() {

        activity_login_username_et = (EditText) findViewById(R.id.activity_login_username_et);
        activity_login_password_et = (EditText) findViewById(R.id.activity_login_password_et);
        activity_login_register_tv = (TextView) findViewById(R.id.activity_login_register_tv);
        activity_login_forgetPassword_tv = (TextView) findViewById(R.id.activity_login_forgetPassword_tv);
        activity_login_bt = (Button) findViewById(R.id.activity_login_bt);
        activity_login_demo_bt = (Button) findViewById(R.id.activity_login_demo_bt);

        // Created once and reused for every request; touches outside the dialog do not close it
        // while a request is pending.
        loadingDialog = new CustomProgressDialog(this, R.style.Translucent_NoTitle);
        loadingDialog.setCanceledOnTouchOutside(false);

        // One alert dialog instance is shared by every error path, each of which calls builder()
        // before setting its message.
        iosAlertDialog  = new IOSAlertDialog(this);
    }

    /**
     * 登录前校验参数的 然后调用登录
     */
    private void login() {
        // Both inputs are trimmed before any check, so surrounding spaces never reach validation
        // or the request.
        mobileNO = activity_login_username_et.getText().toString().trim();
        password = activity_login_password_et.getText().toString().trim();

        // The checks run in order: network, then the number format via BaseTools.isMobileNO, then
        // the password pattern. The first failure shows an alert and stops; phoneLogin() runs only
        // when all three pass.
        if (!NetHelper.checkNetWorkStatus(this)) {//无网络的状态
            iosAlertDialog.builder()
            .setCancelable(true)
            .setCanceledOnTouchOutside(false)
            .setMsg("当前网络不可用，请查看网络连接")
            .setPositiveButton("确定", new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            })
            .show();
        }else {
            if (!BaseTools.isMobileNO(mobileNO)) {
                iosAlertDialog.builder()
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(false)
                        .setMsg("手机号格式不对")
                        .setPositiveButton("确定", new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        })
                        .show();
            }else{
                // Requires 6 to 16 ASCII letters or digits and nothing else. For example, "abc12"
                // fails with 5 characters, "abc123" passes, and "abc 123" fails because the inner
                // space survives trim().
                if (!Pattern.matches("[0-9A-Za-z]{6,16}", password)) {
                    iosAlertDialog.builder()
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(false)
                            .setMsg("请输入正确的密码(6至16位字母或数字)")
                            .setPositiveButton("确定", new OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            })
                            .show();
                }else{

                    phoneLogin();

                }
            }
        }


    }

    /**
     * 跳转注册页面
     */
    private void startRegisterActivity() {
        Intent intent = new Intent(this, RegisterActivity.class);
        // Starts registration with request code 0. This activity is not finished, so it stays
        // underneath on the back stack.
        startActivityForResult(intent, 0);
    }

    /**
     * 跳转到找回密码页面
     */
    private void startForgetPasswordActivity() {
        Intent intent = new Intent(this, ForgetPasswordActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * 开始主界面
     */
    private void startMainActivity(){
        Intent intent = new Intent(this, MedicalListViewActivity.class);
        Bundle bundle=new Bundle();
        // Passes an "openAd" flag of true to the main list screen. finish() then removes the login
        // screen, so pressing back from the main screen does not return here.
        bundle.putBoolean("openAd",true);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * 设置登陆按钮的背景
     *
     * @param button
     */
    private void setButtonBackgroundResource(Button button) {
        // The same inactive drawable is used both for the initial state and whenever the input
        // becomes invalid again.
        button.setBackgroundResource(R.drawable.activity_login_bt_false);
    }

    public void hideLoadingDialog() {
        loadingDialog.dismiss();
    }

    /**
     *
     * 手机登录的方法
     */
    private void phoneLogin() {
        // The dialog is shown before the request starts, and both onSuccess and onFailure dismiss
        // it.
        loadingDialog.show();
        Map<String, String> data = new HashMap<String, String>();
        data.put("doctorTeleno", mobileNO);
        // Only the MD5 digest of the password is sent. The plain password stays in the field and
        // is what setPwd stores on success.
        data.put("doctorPassword", MD5Util.MD5(password));
        data.put("deviceToken", "");
        // The phone number is saved before any reply arrives, so it is stored even when login
        // fails; a successful login saves it again.
        MyPreference.getInstance(this).setPhone(mobileNO);
        // LoginModel reports back through doLoginhttpHandler. That handler is a field initializer,
        // so it already exists by the time this runs.
        LoginModel.getLoginModel(this).doLoginModel(doLoginhttpHandler,data);
    }


    private AsyncHttpResponseHandler doLoginhttpHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            if(loadingDialog != null && loadingDialog.isShowing()){
                hideLoadingDialog();
            }

            // Only a non-null body with status 200 is parsed. Any other status ends in the "登录失败"
            // alert below.
            if(responseBody != null && statusCode == 200){
                String response = new String (responseBody);
                Log.i(TAG, "doLoginhttpHandler request get response = " + response);
                // An empty body falls through every branch, so the dialog closes without any
                // alert.
                if(response != null && !response.isEmpty()){
                    // The top-level JSON keys become a string map. A null map leads to the generic
                    // "登录失败" branch, while a map whose code is not the OK value goes to the
                    // error-code branch.
                    Map<String, String> responMap = JSONUtils.parseKeyAndValueToMap(response);
                    if (responMap != null && responMap.get("responseCode").equals(HttpStatusEnum.HTTP_OK.getValue())) {

                        // The login flag and credentials are stored before returnObject is parsed.
                        // If getDoctorNew returns null, they stay saved but no navigation happens.
                        MyPreference.getInstance(LoginActivity.this).setLoginSuccess(true);
                        MyPreference.getInstance(LoginActivity.this).setPhone(mobileNO);
                        MyPreference.getInstance(LoginActivity.this).setPwd(password);
                        PaserJson pJson=new PaserJson();
                        DoctorNew doctornew=pJson.getDoctorNew(responMap.get("returnObject"));
                        if (doctornew != null) {
                            // 转换存储
                            Doctor doctor = new Doctor();
                            // The telephone number comes from the entered mobileNO rather than
                            // from the payload.
                            doctor.setDoctorId(doctornew.getId());
                            doctor.setDoctorName(doctornew.getName());
                            doctor.setDoctorSex(doctornew.getSex());
                            doctor.setDoctorTeleno(mobileNO);
                            Department d=new Department();
                            // DoctorNew carries the department id as a string; Integer.parseInt
                            // accepts only a decimal integer and throws NumberFormatException
                            // otherwise.
                            d.setDepartmentId(Integer.parseInt(doctornew.getDepId()));
                            d.setDepartmentName(doctornew.getDepName());
                            doctor.setDepartment(d);
                            Hospital h=new Hospital();
                            h.setHospitalId(doctornew.getHospId());
                            h.setHospitalName(doctornew.getHospName());
                            // The hospital's city is given only its id; no other city field is
                            // copied.
                            City c=new City();
                            c.setCityId(doctornew.getCityId());
                            h.setCity(c);
                            doctor.setHospital(h);
                            doctor.setIsEnterprise(doctornew.getIsEnterprise());
                            doctor.setRoleCode(doctornew.getRoleCode());

                            // The eHospital and pHospital entries are separate Hospital objects
                            // carrying only an id and a name, with no city set.
                            Hospital eHospital=new Hospital();
                            eHospital.setHospitalId(doctornew.geteHospitalId());
                            eHospital.setHospitalName(doctornew.geteHospitalName());
                            doctor.seteHospital(eHospital);
                            Hospital pHospital=new Hospital();
                            pHospital.setHospitalId(doctornew.getpHospitalId());
                            pHospital.setHospitalName(doctornew.getpHospitalName());
                            doctor.setpHospital(pHospital);

                            doctor.setDoctorBirthday(doctornew.getBirthday());
                            doctor.setDoctorAvatar(doctornew.getAvatar());
                            doctor.setDoctorPictures(doctornew.getPictures());
                            doctor.setDoctorFee(doctornew.getFee());
                            doctor.setConsultationFee(doctornew.getConsultationFee());
                            doctor.setDoctorHonor(doctornew.getHonor());
                            doctor.setDoctorSpecialty(doctornew.getSpecialty());
                            // Status is also converted from a string, so it follows the same
                            // integer rule as the department id.
                            doctor.setDoctorStatus(Integer.parseInt(doctornew.getStatus()));
                            //存储登录信息
                            MyPreference.getInstance(LoginActivity.this).setDoctor(doctor);
                            // Beside the whole Doctor object, the id, avatar and status are also
                            // stored as separate preference values.
                            MyPreference.getInstance(LoginActivity.this).setDoctorId(doctor.getDoctorId());
                            MyPreference.getInstance(LoginActivity.this).setDoctorHeader(doctor.getDoctorAvatar());
                            MyPreference.getInstance(LoginActivity.this).setDoctorStatus(doctor.getDoctorStatus());
                            //开启主界面
                            startMainActivity();
                        }
                    } else if(responMap != null) {//服务器返回错误码
                       // HttpStatusEnum.getErrorStr maps the server's responseCode to the message
                       // shown in the alert.
                       String result = HttpStatusEnum.getErrorStr(LoginActivity.this,(responMap.get("responseCode")));
                       iosAlertDialog.builder()
                       .setMsg(result)
                       .setCancelable(true)
                       .setCanceledOnTouchOutside(false)
                       .setPositiveButton("确定", new OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                       })
                       .show();
                    }else{
                        //登陆失败
                        iosAlertDialog.builder()
                        .setMsg("登录失败")
                        .setCancelable(true).setCanceledOnTouchOutside(false)
                        .setPositiveButton("确定", new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        })
                        .show();
                    }
                }


            }else{//服务器无响应
                // Reached when the body is null or the status is not 200. The status is logged,
                // then the same generic failure alert is shown.
                Log.e(TAG, "doLoginhttpHandler server not reply and response code = " + statusCode);
                iosAlertDialog.builder()
                        .setMsg("登录失败")
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(false)
                        .setPositiveButton("确定", new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        })
                        .show();
                // The body is logged only when one exists, since a non-200 reply can still carry
                // content.
                if(responseBody != null){
                    Log.i(TAG, "doLoginhttpHandler request get response = " + new String (responseBody));
                }
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Every transport failure closes the dialog and shows the request-timeout string,
            // whatever the cause or status.
            if(loadingDialog != null && loadingDialog.isShowing()){
                hideLoadingDialog();
            }
            iosAlertDialog.builder()
                    .setMsg(getString(R.string.app_request_timeout))
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(false)
                    .setPositiveButton("确定", new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    })
                    .show();
            Log.i(TAG, "doLoginhttpHandler server not reply and response code =" + statusCode);
            if(responseBody != null){
                Log.i(TAG, "doLoginhttpHandler server not reply and response arg2 =" + new String (responseBody));
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Dispatch is by view id. The username and password fields are registered for clicks but
        // fall to the default case.
        switch (v.getId()) {

            // 登录
            case R.id.activity_login_bt:
                login();
                break;

            // 注册
            case R.id.activity_login_register_tv:
                startRegisterActivity();
                break;

            // 找回密码
            case R.id.activity_login_forgetPassword_tv:
                startForgetPasswordActivity();
                break;

            // Demo账号登录
            case R.id.activity_login_demo_bt:
                // The demo path fills both fields with fixed values, and setText fires
                // onTextChanged, which restyles the button. It then runs the same login(), which
                // rereads and revalidates the fields, so the fields must hold these values.
                mobileNO = "13900000000";
                password = "PLACEHOLDER";
                activity_login_username_et.setText(mobileNO);
                activity_login_password_et.setText(password);
                login();
                break;
            default:break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A non-empty field has its text centred; an empty one falls back to vertical centring
        // only.
        if (activity_login_username_et.getText().toString().trim().length() > 0)
            activity_login_username_et.setGravity(Gravity.CENTER);
        else
            activity_login_username_et.setGravity(Gravity.CENTER_VERTICAL);
        if (activity_login_password_et.getText().toString().trim().length() > 0)
            activity_login_password_et.setGravity(Gravity.CENTER);
        else
            activity_login_password_et.setGravity(Gravity.CENTER_VERTICAL);
        // Uses the same two checks as login(). When both pass, the button gets its pressable
        // selector and is enabled; otherwise the inactive drawable is restored.
        if(BaseTools.isMobileNO(activity_login_username_et.getText().toString().trim()) &&
                Pattern.matches("[0-9A-Za-z]{6,16}", activity_login_password_et.getText().toString().trim())){
            activity_login_bt.setBackgroundResource(R.drawable.activity_login_btn_selector);
            activity_login_bt.setEnabled(true);
        }else{
            setButtonBackgroundResource(activity_login_bt);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onBackPressed() {
        // For example, a first press at 10000 ms shows the toast and records the time. A second
        // press at 11500 ms (a 1500 ms gap) calls exit(). A press at 12500 ms instead (a 2500 ms
        // gap) shows the toast again and restarts the window.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            MirrorApplication.getInstance().exit();
        }
    }





}
