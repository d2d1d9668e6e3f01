/*
 * Startup screen that checks for an app update before deciding where to send the user. onCreate
 * records whether this is a first launch or whether the installed versionName differs from the
 * stored one. Once write-storage permission is held or granted, it posts the current version to
 * the update service through updateHttpHandler. If the server reports a newer version, an update
 * dialog appears; otherwise going() shows one of two layouts and, after 1.5 s, opens the guide
 * screen, opens the login screen, or tries an automatic login with the stored phone and password.
 * The auto-login handler copies the returned doctor record into a Doctor and saves it to
 * MyPreference before opening the medical list, while its error paths lead back to the login
 * screen.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.trinea.android.common.util.JSONUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pelnotro.mirrorScope.ABaseActivity;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.bean.City;
import com.pelnotro.mirrorScope.bean.Department;
import com.pelnotro.mirrorScope.bean.Doctor;
import com.pelnotro.mirrorScope.bean.DoctorNew;
import com.pelnotro.mirrorScope.bean.Hospital;
import com.pelnotro.mirrorScope.bean.UpdateVersion;
import com.pelnotro.mirrorScope.model.LoginModel;
import com.pelnotro.mirrorScope.receiver.DownLoadReceiver;
import com.pelnotro.mirrorScope.utils.HttpStatusEnum;
import com.pelnotro.mirrorScope.utils.MD5Util;
import com.pelnotro.mirrorScope.utils.MyPreference;
import com.pelnotro.mirrorScope.utils.PaserJson;
import com.pelnotro.mirrorScope.view.IOSAlertDialog;
import com.pelnotro.mirrorScope.view.IOSAlertDialogUpdateAPP;
import com.pelnotro.mirrorScope.view.UploadProgressDialog;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * 启动界面
 * 状态:
 * 1.登录?自动登录调转  未登录:引导/登录页面
 *
 */
public class LoadingActivity extends ABaseActivity {
    private static final String TAG = LoadingActivity.class.getSimpleName();
    /**
     * Bound in onCreate to the view with id activity_loading_loading and made visible on an
     * ordinary launch.
     */
    private FrameLayout loadedLay;   // 正常打开
    /**
     * Bound in onCreate to the view with id activity_loading_loaded and shown instead of loadedLay
     * on a first launch or after an upgrade.
     */
    private FrameLayout unLoadLay;   // app首开或者app升级

    /**
     * Filled from MyPreference in going() and read later by loginByPhone and the login handler;
     * stays null until then.
     */
    private String mPhone = null;
    private String mPwd = null;
    /**
     * Overwritten in onCreate from MyPreference before any path reaches going().
     */
    private boolean mIsFirst = true;
    /**
     * True when the stored version string differs from the installed versionName; going() treats
     * this the same as a first launch.
     */
    private boolean isAppUpdated = false;

    /**
     * Created once in onCreate and shown only when the user accepts a forced upgrade; it cannot be
     * cancelled by touch or back.
     */
    private UploadProgressDialog uploadLoadingDialog;

    /**
     * Request code that onRequestPermissionsResult matches to tell this request apart from others.
     */
    private int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        // Registers this activity with the application object, whose exit() is called below on
        // permission denial or a cancelled forced upgrade.
        MirrorApplication.getInstance().addActivity(this);
        mIsFirst = MyPreference.getInstance(LoadingActivity.this).getIsFirst();
        setTranslucentStatusBar(R.color.include_header_bar_background);

        // Runs during onCreate on the main thread, which WebView construction needs.
        getUserAgent();

        unLoadLay = (FrameLayout) findViewById(R.id.activity_loading_loaded);
        loadedLay = (FrameLayout) findViewById(R.id.activity_loading_loading);
        uploadLoadingDialog = new UploadProgressDialog(this, R.style.Translucent_NoTitle, "正在更新,请勿关闭程序");
        uploadLoadingDialog.setCanceledOnTouchOutside(false);
        uploadLoadingDialog.setCancelable(false);


        //判断是否app更新过
        String version = MyPreference.getInstance(LoadingActivity.this).getVersion();
        // Example: stored "1.0" and installed "1.1" give true, so going() routes to the guide. If
        // getCurVersion fails it returns an empty string, which also differs from any non-empty
        // stored value.
        isAppUpdated = !version.equals(getCurVersion());

        //版本校验
        new Handler().postDelayed(new Runnable() {
            public void run() {
                //判断权限
                if (ContextCompat.checkSelfPermission(LoadingActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(LoadingActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
                } else {
                    updateVersion();
                }
            }
        }, 10);
    }

    /*该函数中的初始化逻辑*/
    private void going(){
        //首次打开或app升级
        if (mIsFirst || isAppUpdated) {
            // going() is reached once the update check finds no newer version or the user
            // dismisses an optional update. Swapping the layouts here shows the first-run screen
            // for 1.5 s before the guide opens.
            loadedLay.setVisibility(View.GONE);
            unLoadLay.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    startGuideActivity();
                }
            }, 1500);
        } else {
            loadedLay.setVisibility(View.VISIBLE);
            unLoadLay.setVisibility(View.GONE);
            //从本地存储获取
            mPhone = MyPreference.getInstance(LoadingActivity.this).getPhone();
            mPwd = MyPreference.getInstance(LoadingActivity.this).getPwd();

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // A user who never logged in successfully, or whose stored phone equals this
                    // fixed number, is sent to the login screen.
                    if (!MyPreference.getInstance(LoadingActivity.this).getLoginSuccess() || mPhone.equals("13800000000")) {//如果没有登录成功过
                        gotoLogin();
                    } else if (!TextUtils.isEmpty(mPhone) && !TextUtils.isEmpty(mPwd)) {//如果登录成功过,而且手机号、密码不为空
                        autoLogin();
                    } else {
                        gotoLogin();
                    }
                }
            }, 1500);
        }
    }

    /**
     * Opens the guide screen and finishes this one so the splash is removed from the back stack.
     */
    private void startGuideActivity() {
        Intent intent = (new Intent()).setClass(this, GuideActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 自动登录
     */
    private void autoLogin() {
        // Repeats the check made in going(), so calling autoLogin with missing credentials still
        // falls back to the login screen.
        if (!TextUtils.isEmpty(mPhone) && !TextUtils.isEmpty(mPwd)) {

            loginByPhone();
        } else {
            gotoLogin();
        }
    }

    /**
     * 登录
     */
    private void loginByPhone() {
        Map<String, String> data = new HashMap<String, String>();
        data.put("doctorTeleno", mPhone);
        // Only an MD5 digest of the stored password is sent; the plain value stays in mPwd and is
        // saved again on success. deviceToken is sent empty.
        data.put("doctorPassword", MD5Util.MD5(mPwd));
        data.put("deviceToken", "");
        // The phone is saved before the request, so it persists even if the login fails.
        MyPreference.getInstance(this).setPhone(mPhone);
        // The reply arrives in auDoLoginhttpHandler, which decides the next screen.
        LoginModel.getLoginModel(this).doLoginModel(auDoLoginhttpHandler, data);
    }

    /**
     * 跳转到登录页面
     */
    private void gotoLogin() {
        // Most error dialogs in both handlers end here; finishing removes the splash from the back
        // stack.
        Intent intent = (new Intent()).setClass(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 跳转到HomeActivity
     */
    private void gotoMainActivity() {
        Intent intent = new Intent(this, MedicalListViewActivity.class);
        // The Bundle is empty, so the target gets no extras from here; the doctor data was saved
        // to MyPreference just before this call.
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        startActivity(intent);
        this.finish();
    }

    /**
     * Returns the installed versionName, or an empty string if the package lookup fails; the
     * upgrade check in onCreate and updateVersion both use it.
     */
    private String getCurVersion() {
        String curVersion = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            curVersion = pInfo.versionName;
            Log.i("version", curVersion);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return curVersion;
    }

    /**
     * 重写此界面的返回健事件：此界面无法返回
     */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the splash immediately; returning false means no key is consumed here.
        if (keyCode == event.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    /**
     * 用于获取调用手机的UserAgent值
     */
    public void getUserAgent() {
        // A throwaway WebView is built only to read the system default user-agent string, which
        // MirrorApplication keeps for later use.
        WebView webview = new WebView(LoadingActivity.this);
        webview.layout(0, 0, 0, 0);
        WebSettings settings = webview.getSettings();
        String ua = settings.getUserAgentString();
        MirrorApplication.setUserAgent(ua);
    }


    /**
     * 自动登陆的结果回调处理
     */
    private AsyncHttpResponseHandler auDoLoginhttpHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // A body only counts when the status is 200; anything else skips to the final
            // gotoLogin.
            if (responseBody != null && statusCode == HttpStatus.SC_OK) {
                String response = new String(responseBody);
                Log.i(TAG, "getMedicalDetailHttpHandler request get response = " + response);
                if (response != null && !response.isEmpty()) {
                    Map<String, String> responMap = JSONUtils.parseKeyAndValueToMap(response);
                    // A responseCode equal to HTTP_OK means the server accepted the credentials;
                    // the success flag, phone and plain password are then stored for the next
                    // launch's auto-login.
                    if (responMap != null && HttpStatusEnum.HTTP_OK.getValue().equals(responMap.get("responseCode"))) {
                        MyPreference.getInstance(LoadingActivity.this).setLoginSuccess(true);
                        MyPreference.getInstance(LoadingActivity.this).setPhone(mPhone);
                        MyPreference.getInstance(LoadingActivity.this).setPwd(mPwd);

                        PaserJson pJson = new PaserJson();
                        // returnObject holds the doctor JSON; if PaserJson cannot build a
                        // DoctorNew, the user is sent to log in manually.
                        DoctorNew doctornew = pJson.getDoctorNew(responMap.get("returnObject"));
                        if (doctornew == null) {
                            gotoLogin();
                            return;
                        }
                        // DoctorNew's flat fields are copied into the nested Doctor, Department,
                        // Hospital and City beans.
                        Doctor doctor = new Doctor();
                        doctor.setDoctorId(doctornew.getId());
                        doctor.setDoctorName(doctornew.getName());
                        doctor.setDoctorSex(doctornew.getSex());
                        // The phone number is taken from the previously stored Doctor, not from
                        // the server reply.
                        doctor.setDoctorTeleno(MyPreference.getInstance(LoadingActivity.this).getDoctor().getDoctorTeleno());
                        Department d = new Department();
                        // getDepId and getStatus (below) return strings parsed with
                        // Integer.parseInt, which throws NumberFormatException if either is not a
                        // decimal integer, for example an empty string.
                        d.setDepartmentId(Integer.parseInt(doctornew.getDepId()));
                        d.setDepartmentName(doctornew.getDepName());
                        doctor.setDepartment(d);
                        Hospital h = new Hospital();
                        h.setHospitalId(doctornew.getHospId());
                        h.setHospitalName(doctornew.getHospName());
                        City c = new City();
                        c.setCityId(doctornew.getCityId());
                        h.setCity(c);
                        doctor.setHospital(h);
                        doctor.setIsEnterprise(doctornew.getIsEnterprise());
                        doctor.setRoleCode(doctornew.getRoleCode());
                        // eHospital and pHospital each carry only an id and a name.
                        Hospital eHospital = new Hospital();
                        eHospital.setHospitalId(doctornew.geteHospitalId());
                        eHospital.setHospitalName(doctornew.geteHospitalName());
                        doctor.seteHospital(eHospital);
                        Hospital pHospital = new Hospital();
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
                        doctor.setDoctorStatus(Integer.parseInt(doctornew.getStatus()));

                        if (doctor != null) {
                            // Saves the whole doctor plus separate id, avatar and status keys
                            // before opening the list screen.
                            MyPreference.getInstance(LoadingActivity.this).setDoctor(doctor);
                            MyPreference.getInstance(LoadingActivity.this).setDoctorId(doctor.getDoctorId());
                            MyPreference.getInstance(LoadingActivity.this).setDoctorHeader(doctor.getDoctorAvatar());
                            MyPreference.getInstance(LoadingActivity.this).setDoctorStatus(doctor.getDoctorStatus());
                            gotoMainActivity();
                            return;
                        }
                    } else if (responMap != null) {
                        // A non-OK code is turned into a message by HttpStatusEnum; once the user
                        // confirms, the login screen opens.
                        String result = HttpStatusEnum.getErrorStr(LoadingActivity.this, responMap.get("responseCode"));
                        new IOSAlertDialog(LoadingActivity.this).builder()
                                .setMsg(result)
                                .setPositiveButton("确定", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        gotoLogin();
                                    }
                                }).show();
                        return;
                    } else {
                        // Reached when parsing the body returns no map.
                        new IOSAlertDialog(LoadingActivity.this).builder()
                                .setMsg("自动登录失败")
                                .setPositiveButton("确定", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        gotoLogin();
                                    }
                                }).show();
                        return;
                    }
                }
            }
            // A non-200 status, a null body or an empty body all land here.
            gotoLogin();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
            // Any transport failure shows the app's request-timeout message, then opens the login
            // screen.
            new IOSAlertDialog(LoadingActivity.this).builder().setMsg(getString(R.string.app_request_timeout))
                    .setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            gotoLogin();
                        }
                    }).show();
        }
    };

    /**
     * Handles the version-check reply requested by updateVersion and decides whether going() runs
     * now, after a dialog, or not at all when a forced download is accepted.
     */
    private AsyncHttpResponseHandler updateHttpHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Only a 200 reply with a non-empty body is acted on.
            if (responseBody != null && statusCode == HttpStatus.SC_OK) {
                String response = new String(responseBody);
                if (response != null && !response.isEmpty()) {
                    Map<String, String> responMap = JSONUtils.parseKeyAndValueToMap(response);
                    if (responMap != null && HttpStatusEnum.HTTP_OK.getValue().equals(responMap.get("responseCode"))) {
                        PaserJson pJson = new PaserJson();
                        // No UpdateVersion in returnObject means there is nothing to offer, so
                        // startup continues.
                        final UpdateVersion updateVersion = pJson.getUpdateVersion(responMap.get("returnObject"));
                        if (updateVersion == null) {
                            going();
                            return;
                        }
                        String versionServer = updateVersion.getVersion();
                        final String downloadUrl = updateVersion.getDownloadUrl();

                        String versionLocal = getCurVersion();
                        int forceUpgrade;/*1-强制更新,0-非强制更新*/
                        // A missing forceupgrade value is treated as 0, a non-forced update.
                        if ("".equals(updateVersion.getForceupgrade()) || updateVersion.getForceupgrade() == null) {
                            forceUpgrade = 0;
                        } else {
                            forceUpgrade = updateVersion.getForceupgrade();
                        }
                        // Only a result of 1, a server version newer by versionComparison, opens
                        // the dialog; any other result continues with going().
                        if (versionComparison(versionServer, versionLocal) == 1) {
                            // Copied to a final local so the click listeners can read it.
                            final int i = forceUpgrade;
                            new IOSAlertDialogUpdateAPP(LoadingActivity.this).builder().setTitle("新版本升级").setMsg(updateVersion.getDescription()).setCancelable(false).setCanceledOnTouchOutside(false)
                                    .setPositiveButton("下载", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Accepting starts the download; a forced upgrade then
                                            // covers the screen with the non-cancelable progress
                                            // dialog, while an optional one continues startup.
                                            new DownLoadReceiver().downloadAPK(downloadUrl, LoadingActivity.this);
                                            if (i == 1) {

                                                uploadLoadingDialog.show();

                                            } else {
                                                going();
                                            }
                                        }
                                    })
                                    .setNegativeButton("取消", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Declining a forced upgrade calls the application's
                                            // exit() before going(); declining an optional one
                                            // just continues startup.
                                            if (i == 1) {
                                                MirrorApplication.getInstance().exit();
                                            }
                                            going();
                                        }
                                    }).show();
                        } else {
                            going();
                        }

                    } else if (responMap != null) {
                        // A server error code gets its message from HttpStatusEnum and then sends
                        // the user to log in.
                        String result = HttpStatusEnum.getErrorStr(LoadingActivity.this, responMap.get("responseCode"));
                        new IOSAlertDialog(LoadingActivity.this).builder()
                                .setMsg(result)
                                .setPositiveButton("确定", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        gotoLogin();
                                    }
                                }).show();
                    } else {
                        new IOSAlertDialog(LoadingActivity.this).builder()
                                .setMsg("检查更新失败")
                                .setPositiveButton("确定", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        gotoLogin();
                                    }
                                }).show();
                    }
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
            // A transport failure during the version check shows the timeout message and then
            // opens the login screen without running going().
            new IOSAlertDialog(LoadingActivity.this).builder().setMsg(getString(R.string.app_request_timeout))
                    .setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            gotoLogin();
                        }
                    }).show();
        }
    };

    /**
     * Sends the os, type and current versionName fields; the reply goes to updateHttpHandler.
     */
    private void updateVersion() {
        Map<String, String> data = new HashMap<String, String>();
        data.put("os", "1");
        data.put("type", "3");
        data.put("version", getCurVersion());
        LoginModel.getLoginModel(LoadingActivity.this).updateModel(updateHttpHandler, data);
    }

    /**
     * 版本比较
     */
    private int versionComparison(String versionServer, String versionLocal) {
        String version1 = versionServer;
        String version2 = versionLocal;
        // A null or empty version on either side throws IllegalArgumentException.
        if (version1 == null || version1.length() == 0 || version2 == null || version2.length() == 0) {
            throw new IllegalArgumentException("Invalid parameter!");
        }
        int index1 = 0;
        int index2 = 0;
        // Walks both strings one dot-separated segment at a time and compares segments as
        // integers. Example: "1.10" against "1.9": the first segments tie at 1, each index moves
        // past the dot, then 10 > 9 returns 1, whereas a plain string comparison would rank "1.10"
        // lower.
        while (index1 < version1.length() && index2 < version2.length()) {
            int[] number1 = getValue(version1, index1);
            int[] number2 = getValue(version2, index2);

            if (number1[0] < number2[0]) {
                return -1;
            } else if (number1[0] > number2[0]) {
                return 1;
            } else {
                // Each index jumps past the dot that ended its segment, landing one past the end
                // after the last segment.
                index1 = number1[1] + 1;
                index2 = number2[1] + 1;
            }
        }
        if (index1 == version1.length() && index2 == version2.length()) {
            return 0;
        }
        // When the loop stops, leftover characters in the server string mean it has extra
        // segments. Example: "1.2.1" against "1.2" stops with index1 at 4 of length 5, so the
        // result is 1.
        if (index1 < version1.length()) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Reads the segment from index up to the next dot or the end and returns {segment value, index
     * of that dot or the string length}. Example: ("1.10", 2) returns {10, 4}. An empty or
     * non-numeric segment makes Integer.parseInt throw NumberFormatException.
     */
    private static int[] getValue(String version, int index) {
        int[] value_index = new int[2];
        StringBuilder sb = new StringBuilder();
        while (index < version.length() && version.charAt(index) != '.') {
            sb.append(version.charAt(index));
            index++;
        }
        value_index[0] = Integer.parseInt(sb.toString());
        value_index[1] = index;

        return value_index;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. Granting continues with the update check;
        // refusing shows a toast and calls the application's exit() without running the update
        // check or going().
        if (requestCode == MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateVersion();
            } else {
                Toast.makeText(this, "无法获取存储读写权限", Toast.LENGTH_SHORT).show();
                MirrorApplication.getInstance().exit();
                return;
            }
        } else {
            // Other request codes are passed to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
