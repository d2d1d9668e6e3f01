/*
 * Shows the signed-in doctor's profile from the Doctor kept in MyPreference, and lets the user
 * change the avatar by camera or gallery or open other screens to edit name, sex, birthday,
 * hospital and department. A new avatar goes through onClick, getTakePhotoAndAlbum, selectFromTake
 * or selectFromGallery, onActivityResult and uploadFile. Then uploadHttpHandler calls
 * updateDoctor, and updateDoctorHttpHandler saves a rebuilt Doctor back to MyPreference.
 * patientAvatarValue carries the server path from the first handler to the second, and
 * loadingDialog is shared by both requests. isDoctorUpdated makes backPrevious return result 1111
 * to the caller, and a child screen returning 1111 reloads the fields through setPersonalInfo.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.common.util.JSONUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnotro.mirrorScope.ABaseActivity;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.bean.City;
import com.pelnotro.mirrorScope.bean.Department;
import com.pelnotro.mirrorScope.bean.Doctor;
import com.pelnotro.mirrorScope.bean.Hospital;
import com.pelnotro.mirrorScope.model.FileModel;
import com.pelnotro.mirrorScope.model.SettingsModel;
import com.pelnotro.mirrorScope.utils.HttpStatusEnum;
import com.pelnotro.mirrorScope.utils.MyConfig;
import com.pelnotro.mirrorScope.utils.MyPreference;
import com.pelnotro.mirrorScope.view.CustomProgressDialog;
import com.pelnotro.mirrorScope.view.IOSActionSheetDialog;
import com.pelnotro.mirrorScope.view.IOSActionSheetDialog.OnSheetItemClickListener;
import com.pelnotro.mirrorScope.view.IOSActionSheetDialog.SheetItemColor;
import com.pelnotro.mirrorScope.view.IOSAlertDialog;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 系统设置修改个人资料界面：
 */
public class SettingsPersonalInfoActivity extends ABaseActivity implements
        OnClickListener
{

    /**
     * Tag used by every Log call in this class.
     */
    private static final String TAG = SettingsPersonalInfoActivity.class
            .getSimpleName();
    // base and include layout
    private RelativeLayout activity_settings_personal_info_head_rl,
            activity_settings_personal_info_hospital_ll,
            activity_settings_personal_info_department_ll;
    /**
     * Arrows beside the name, sex and birthday rows. setLayoutByUserStatus shows or hides them
     * together with setting or clearing those rows' click listeners.
     */
    private ImageView include_settings_personal_info_userName_arrow,
            include_settings_personal_info_sex_arrow,
            include_settings_personal_info_birthday_arrow;
    // acctivity_settings_personal_info
    private ImageView activity_settings_personal_info_headImage_image;
    /**
     * The value views are filled by setPersonalInfo from the stored Doctor. The middle header view
     * gets its title in initView.
     */
    private TextView include_settings_header_middle_tv,
            activity_settings_personal_info_userName_value_tv,
            activity_settings_personal_info_sex_value_tv,
            activity_settings_personal_info_birthday_value_tv,
            activity_settings_personal_info_hospital_value_tv,
            activity_settings_personal_info_department_value_tv,
            activity_settings_personal_info_phoneNumber_value_tv;
    private Button activity_settings_personal_info_certificate_bt;

    private ImageView include_settings_header_left_iv;
    /**
     * Made invisible in initView, so the header's right side takes up space but shows nothing.
     */
    private LinearLayout include_settings_header_right;
    private TextView include_settings_header_left_tv;

    /**
     * Absolute path of the medicalPictures folder under the app's external files directory, set in
     * onCreate. Both the camera output file and the gallery copy are named inside it.
     */
    private String medicalPicturesFolder;

    /**
     * Request codes that onActivityResult's first switch uses to tell a gallery pick from a camera
     * shot. They are case labels there, so they must stay distinct from each other, and apart from
     * 0 and 1111 used for the other child screens.
     */
    private static final int SELECT_ORIGINAL_PIC = 126;
    private static final int TAKE_ORIGINAL_PIC = 127;

    /**
     * Uri of the file the camera writes to. It is set in selectFromTake, saved in
     * onSaveInstanceState and read back in onCreate and onActivityResult.
     */
    private Uri imageUri;
    /**
     * Full destination path for the copy of a gallery image, built just before the picker opens
     * and used by copyToOtherPath when the pick returns.
     */
    private String albumFileName;
    /**
     * Server-side path of the uploaded avatar, taken from "returnObject" in uploadHttpHandler.
     * updateDoctorHttpHandler writes it into the rebuilt Doctor, so it must be assigned before
     * updateDoctor is called.
     */
    private String patientAvatarValue;

    /**
     * Becomes true once the stored Doctor has been rewritten or a child screen returned 1111.
     * backPrevious then sets result 1111 so the caller knows to refresh.
     */
    private boolean isDoctorUpdated = false;

    /**
     * Modal spinner shared by both requests. uploadFile and updateDoctor show it, and each handler
     * dismisses it. During one avatar change it closes after the upload and opens again for the
     * doctor update.
     */
    private CustomProgressDialog loadingDialog;
    private RelativeLayout activity_settings_personal_info_userName_ll;
    private RelativeLayout activity_settings_personal_info_sex_ll;
    private RelativeLayout activity_settings_personal_info_birthday_ll;
	/**
	 * Request code for the runtime camera permission, matched in onRequestPermissionsResult.
	 */
	private int MY_PERMISSIONS_REQUEST_CAMERA=100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_personal_info);
        MirrorApplication.getInstance().addActivity(this);
        // A screen recreated while the camera was in front gets back the file the camera writes.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("imageUri");
        }
        setTranslucentStatusBar(R.color.include_header_bar_background);

        // initView must run before the listeners below and before setPersonalInfo, since both
        // dereference the view fields it assigns.
        initView();

        // The folder lies in the app-specific external files directory. mkdirs also creates any
        // missing parent directories.
        medicalPicturesFolder = getExternalFilesDir(null).getAbsolutePath()
                + File.separator + "medicalPictures";
        File mFolder = new File(medicalPicturesFolder);
        if (!mFolder.exists()) {
            mFolder.mkdirs();
        }

        // The name, sex and birthday rows get no listener here. setLayoutByUserStatus decides that
        // from the doctor status.
        activity_settings_personal_info_head_rl.setOnClickListener(this);
        activity_settings_personal_info_hospital_ll.setOnClickListener(this);
        activity_settings_personal_info_department_ll.setOnClickListener(this);

        include_settings_header_left_iv.setOnClickListener(this);
        include_settings_header_left_tv.setOnClickListener(this);

        // Fills every field from the stored Doctor and then applies the status-based row layout.
        setPersonalInfo();
    }

    /**
     * 内置注册控件
     */
    private void initView()
    {
        // Finds every view this screen uses and gives the header its title and back label.
        include_settings_header_middle_tv = (TextView) findViewById(R.id.include_settings_header_middle_tv);
        include_settings_header_middle_tv
                .setText(getString(R.string.activity_settings_personal_info_tv));

        include_settings_header_left_iv = (ImageView) findViewById(R.id.include_settings_header_left_iv);
        include_settings_header_left_tv = (TextView) findViewById(R.id.include_settings_header_left_tv);
        include_settings_header_left_tv
                .setText(R.string.include_header_left_tv);

        activity_settings_personal_info_head_rl = (RelativeLayout) findViewById(R.id.activity_settings_personal_info_head_rl);
        activity_settings_personal_info_hospital_ll = (RelativeLayout) findViewById(R.id.activity_settings_personal_info_hospital_ll);
        activity_settings_personal_info_department_ll = (RelativeLayout) findViewById(R.id.activity_settings_personal_info_department_ll);
        activity_settings_personal_info_userName_ll = (RelativeLayout) findViewById(R.id.activity_settings_personal_info_userName_ll);
        activity_settings_personal_info_sex_ll = (RelativeLayout) findViewById(R.id.activity_settings_personal_info_sex_ll);
        activity_settings_personal_info_birthday_ll = (RelativeLayout) findViewById(R.id.activity_settings_personal_info_birthday_ll);

        include_settings_header_right = (LinearLayout) findViewById(R.id.include_settings_header_right);
        // INVISIBLE rather than GONE keeps the header's layout the same without the right-hand
        // action.
        include_settings_header_right.setVisibility(View.INVISIBLE);

        activity_settings_personal_info_headImage_image = (ImageView) findViewById(R.id.activity_settings_personal_info_headImage_image);

        activity_settings_personal_info_userName_value_tv = (TextView) findViewById(R.id.activity_settings_personal_info_userName_value_tv);
        activity_settings_personal_info_sex_value_tv = (TextView) findViewById(R.id.activity_settings_personal_info_sex_value_tv);
        activity_settings_personal_info_birthday_value_tv = (TextView) findViewById(R.id.activity_settings_personal_info_birthday_value_tv);
        activity_settings_personal_info_hospital_value_tv = (TextView) findViewById(R.id.activity_settings_personal_info_hospital_value_tv);
        activity_settings_personal_info_department_value_tv = (TextView) findViewById(R.id.activity_settings_personal_info_department_value_tv);
        activity_settings_personal_info_phoneNumber_value_tv = (TextView) findViewById(R.id.activity_settings_personal_info_phoneNumber_value_tv);

        include_settings_personal_info_userName_arrow = (ImageView) findViewById(R.id.include_settings_personal_info_userName_arrow);
        include_settings_personal_info_sex_arrow = (ImageView) findViewById(R.id.include_settings_personal_info_sex_arrow);
        include_settings_personal_info_birthday_arrow = (ImageView) findViewById(R.id.include_settings_personal_info_birthday_arrow);

        activity_settings_personal_info_certificate_bt = (Button) findViewById(R.id.activity_settings_personal_info_certificate_bt);
        // The certificate button is hidden as soon as the layout is bound.
        activity_settings_personal_info_certificate_bt
                .setVisibility(View.GONE);

        // The dialog is created once and reused by every request on this screen. Touches outside
        // it do not dismiss it, so it stays up until a handler closes it.
        loadingDialog = new CustomProgressDialog(this,
                R.style.Translucent_NoTitle);
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * 更新头像图片
     */
    private AsyncHttpResponseHandler uploadHttpHandler = new AsyncHttpResponseHandler() {

        // Handles the avatar file upload reply. On success it shows the new image and starts the
        // doctor update.
        @Override
        public void onSuccess(int statusCode, Header[] headers,
                byte[] responseBody) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

            // Only status 200 with a body is handled. For example a 204 reply, or a 200 with an
            // empty body, dismisses the spinner and shows no message at all.
            if (responseBody != null && statusCode == 200) {
                String response = new String(responseBody);
                if (response != null && !response.isEmpty()) {
                    // The reply is read as a flat key/value map. Success means its "responseCode"
                    // equals HttpStatusEnum.HTTP_OK's value.
                    Map<String, String> responMap = JSONUtils
                            .parseKeyAndValueToMap(response);
                    if (responMap != null
                            && HttpStatusEnum.HTTP_OK.getValue().equals(
                                    responMap.get("responseCode"))) {

                        // "returnObject" holds the stored file's server path. It is kept in
                        // patientAvatarValue before updateDoctor runs because
                        // updateDoctorHttpHandler reads it from that field.
                        String uploadFilePath = responMap.get("returnObject");
                        patientAvatarValue = uploadFilePath;

                        // The path is appended as it stands. For example the path a/b.jpg gives
                        // the download URL followed by "?path=a/b.jpg".
                        String patientAvatarURL = MyConfig
                                .getUrlByName("download")
                                + "?path=" + uploadFilePath;

                        // The new image is shown as soon as the upload succeeds, before the doctor
                        // record is updated. If the update then fails, the screen keeps this image
                        // while the stored Doctor keeps the old avatar.
                        ImageLoader.getInstance().displayImage(
                                patientAvatarURL,
                                activity_settings_personal_info_headImage_image,
                                MirrorApplication.patientAvatarOptions);

                        // Second request: sends the whole doctor record with the new avatar path.
                        updateDoctor(patientAvatarValue);
                    } else if (responMap != null) {
                        // A non-OK response code is turned into display text by
                        // HttpStatusEnum.getErrorStr.
                        String result = HttpStatusEnum
                                .getErrorStr(SettingsPersonalInfoActivity.this,
                                        responMap.get("responseCode"));
                        // The positive button's listener does nothing further.
                        IOSAlertDialog sureDialog = new IOSAlertDialog(
                                SettingsPersonalInfoActivity.this).builder();
                        sureDialog.setMsg(result)
                                .setPositiveButton("确定", new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
                    } else {
                        // Reached when the reply could not be parsed into a map, so only a fixed
                        // upload-failure message is shown.
                        IOSAlertDialog sureDialog = new IOSAlertDialog(
                                SettingsPersonalInfoActivity.this).builder();
                        sureDialog.setMsg("上传头像图片失败")
                                .setPositiveButton("确定", new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
                    }
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                byte[] responseBody, Throwable error) {
            // Dismisses only if showing, then always shows the fixed upload-failure message
            // whatever the status code.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            IOSAlertDialog sureDialog = new IOSAlertDialog(
                    SettingsPersonalInfoActivity.this).builder();
            sureDialog.setMsg("上传头像图片失败")
                    .setPositiveButton("确定", new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                        }
                    }).show();
        }
    };

    private AsyncHttpResponseHandler updateDoctorHttpHandler = new AsyncHttpResponseHandler() {

        // Handles the doctor update reply. On success it saves a rebuilt Doctor locally, and on
        // any other outcome it shows a dialog.
        @Override
        public void onSuccess(int statusCode, Header[] headers,
                byte[] responseBody) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

            // A null body or any status other than 200 goes to the else branch at the end, which
            // logs the status and shows the avatar-update failure message.
            if (responseBody != null && statusCode == 200) {
                String response = new String(responseBody);
                if (response != null && !response.isEmpty()) {
                    Map<String, String> responMap = JSONUtils
                            .parseKeyAndValueToMap(response);

                    if (responMap != null
                            && HttpStatusEnum.HTTP_OK.getValue().equals(
                                    responMap.get("responseCode"))) {
                        // Logs the returned object at error level even on success.
                        Log.e(TAG, "responMap.get(returnObject) = "
                                + responMap.get("returnObject"));
                        /*
                         * 用本地保存的医生信息和新头像重建Doctor并保存。
                         */
                        Doctor doctor = new Doctor();
                        // Each getter re-reads MyPreference.getDoctor() and copies one field into
                        // a new Doctor. A Doctor field not copied here keeps the new object's
                        // default in the saved copy, so any new Doctor field must also be added
                        // here.
                        doctor.setDoctorId(MyPreference.getInstance(
                                SettingsPersonalInfoActivity.this).getDoctor()
                                .getDoctorId());
                        doctor.setDoctorName(MyPreference.getInstance(
                                SettingsPersonalInfoActivity.this).getDoctor()
                                .getDoctorName());
                        doctor.setDoctorSex(MyPreference.getInstance(
                                SettingsPersonalInfoActivity.this).getDoctor()
                                .getDoctorSex());
                        doctor.setDoctorTeleno(MyPreference.getInstance(
                                SettingsPersonalInfoActivity.this).getDoctor()
                                .getDoctorTeleno());

                        // The saved Department carries only the id and name taken from the stored
                        // one.
                        Department department = new Department();
                        department.setDepartmentId(MyPreference.getInstance(
                                SettingsPersonalInfoActivity.this).getDoctor()
                                .getDepartment().getDepartmentId());
                        department.setDepartmentName(MyPreference.getInstance(
                                SettingsPersonalInfoActivity.this).getDoctor()
                                .getDepartment().getDepartmentName());
                        doctor.setDepartment(department);

                        // The saved Hospital carries only id, name and a City. The City at 315
                        // gets only its id, so other City fields are not kept.
                        Hospital hospital = new Hospital();
                        hospital.setHospitalId(MyPreference.getInstance(
                                SettingsPersonalInfoActivity.this).getDoctor()
                                .getHospital().getHospitalId());
                        hospital.setHospitalName(MyPreference.getInstance(
                                SettingsPersonalInfoActivity.this).getDoctor()
                                .getHospital().getHospitalName());
                        City city = new City();
                        city.setCityId(MyPreference
                                .getInstance(SettingsPersonalInfoActivity.this)
                                .getDoctor().getHospital().getCity()
                                .getCityId());
                        hospital.setCity(city);
                        doctor.setHospital(hospital);

                        doctor.setDoctorBirthday(MyPreference.getInstance(
                                SettingsPersonalInfoActivity.this).getDoctor()
                                .getDoctorBirthday());
                        // The avatar is the only value taken from this screen. Everything else
                        // comes from the stored Doctor.
                        doctor.setDoctorAvatar(patientAvatarValue);
                        doctor.setDoctorPictures(MyPreference.getInstance(
                                SettingsPersonalInfoActivity.this).getDoctor()
                                .getDoctorPictures());
                        doctor.setDoctorFee(MyPreference.getInstance(
                                SettingsPersonalInfoActivity.this).getDoctor()
                                .getDoctorFee());
                        doctor.setConsultationFee(MyPreference.getInstance(
                                SettingsPersonalInfoActivity.this).getDoctor()
                                .getConsultationFee());
                        doctor.setDoctorHonor(MyPreference.getInstance(
                                SettingsPersonalInfoActivity.this).getDoctor()
                                .getDoctorHonor());
                        doctor.setDoctorSpecialty(MyPreference.getInstance(
                                SettingsPersonalInfoActivity.this).getDoctor()
                                .getDoctorSpecialty());

                        doctor.setDoctorStatus(MyPreference.getInstance(
                                SettingsPersonalInfoActivity.this).getDoctor()
                                .getDoctorStatus());
                        doctor.setIsEnterprise(MyPreference.getInstance(
                                SettingsPersonalInfoActivity.this).getDoctor()
                                .getIsEnterprise());
                        doctor.setRoleCode(MyPreference.getInstance(
                                SettingsPersonalInfoActivity.this).getDoctor()
                                .getRoleCode());
                        doctor.seteHospital(MyPreference.getInstance(
                                SettingsPersonalInfoActivity.this).getDoctor()
                                .geteHospital());
                        doctor.setpHospital(MyPreference.getInstance(
                                SettingsPersonalInfoActivity.this).getDoctor()
                                .getpHospital());

                        if (doctor != null) {
                            // Saving here is what later setPersonalInfo and updateDoctor calls
                            // read. The flag makes backPrevious report the change. The avatar view
                            // itself was already refreshed by the upload handler.
                            MyPreference.getInstance(
                                    SettingsPersonalInfoActivity.this)
                                    .setDoctor(doctor);
                            isDoctorUpdated = true;
                        }
                    } else if (responMap != null) {
                        // The server answered but rejected the update. Its code is turned into
                        // text and shown in a dialog that can be cancelled but not dismissed by an
                        // outside touch.
                        String result = HttpStatusEnum
                                .getErrorStr(SettingsPersonalInfoActivity.this,
                                        responMap.get("responseCode"));
                        IOSAlertDialog sureDialog = new IOSAlertDialog(
                                SettingsPersonalInfoActivity.this).builder();
                        sureDialog
                                .setMsg(result)
                                .setCancelable(true)
                                .setCanceledOnTouchOutside(false)
                                .setPositiveButton("确定", new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
                    } else {
                        // Reached when the body could not be parsed into a map. A fixed message is
                        // shown with the same dialog settings.
                        IOSAlertDialog sureDialog = new IOSAlertDialog(
                                SettingsPersonalInfoActivity.this).builder();
                        sureDialog
                                .setMsg("更新头像失败")
                                .setCancelable(true)
                                .setCanceledOnTouchOutside(false)
                                .setPositiveButton("确定", new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
                    }
                }
            } else {
                // Also reached for a 200 reply with no body.
                Log.e(TAG,
                        "updateDoctorHttpHandler server not reply and response code = "
                                + statusCode);

                IOSAlertDialog sureDialog = new IOSAlertDialog(
                        SettingsPersonalInfoActivity.this).builder();
                sureDialog
                        .setMsg("更新头像失败")
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(false)
                        .setPositiveButton("确定", new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                            }
                        }).show();

                // The body is logged when present to help read what the server sent back.
                if (responseBody != null) {
                    Log.i(TAG, "updateDoctorHttpHandler request get response = "
                            + new String(responseBody));
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                byte[] responseBody, Throwable error) {
            // Transport failure. The message shown is the app's request-timeout string, whatever
            // the status code, and the status and any body are then logged.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            IOSAlertDialog sureDialog = new IOSAlertDialog(
                    SettingsPersonalInfoActivity.this).builder();
            sureDialog.setMsg(getString(R.string.app_request_timeout))
                    .setCancelable(true).setCanceledOnTouchOutside(false)
                    .setPositiveButton("确定", new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                        }
                    }).show();
            Log.i(TAG,
                    "updateDoctorHttpHandler server not reply and response code ="
                            + statusCode);
            if (responseBody != null) {
                Log.i(TAG,
                        "updateDoctorHttpHandler server not reply and response arg2 ="
                                + new String(responseBody));
            }
        }
    };

    /**
     * Reads each field from the stored Doctor on every call, so calling it again after the store
     * changes redraws the screen. onCreate and a 1111 result in onActivityResult call it.
     */
    private void setPersonalInfo() {
        String userName = MyPreference.getInstance(
                SettingsPersonalInfoActivity.this).getDoctor().getDoctorName();

        String hospitalName = MyPreference
                .getInstance(SettingsPersonalInfoActivity.this).getDoctor()
                .getHospital().getHospitalName();

        String departmentName = MyPreference
                .getInstance(SettingsPersonalInfoActivity.this).getDoctor()
                .getDepartment().getDepartmentName();

        String userAvatar = MyPreference.getInstance(
                SettingsPersonalInfoActivity.this).getDoctor().getDoctorAvatar();

        // Sex "0" maps to the first label. Any other value, such as "1" or "", maps to the second.
        // A null sex throws NullPointerException because equals is called on it.
        String sexText = MyPreference.getInstance(
                SettingsPersonalInfoActivity.this).getDoctor().getDoctorSex()
                .equals("0") ? "男" : "女";

        String userBirthday = MyPreference.getInstance(
                SettingsPersonalInfoActivity.this).getDoctor()
                .getDoctorBirthday();

        String phoneNumber = MyPreference.getInstance(
                SettingsPersonalInfoActivity.this).getDoctor().getDoctorTeleno();

        activity_settings_personal_info_userName_value_tv.setText(userName);
        activity_settings_personal_info_sex_value_tv.setText(sexText);
        activity_settings_personal_info_birthday_value_tv
                .setText(userBirthday);
        activity_settings_personal_info_hospital_value_tv
                .setText(hospitalName);
        activity_settings_personal_info_department_value_tv
                .setText(departmentName);
        activity_settings_personal_info_phoneNumber_value_tv
                .setText(phoneNumber);

        // Same URL form as in uploadHttpHandler. A null avatar is concatenated as the text "null",
        // giving "...?path=null".
        String patientAvatarURL = MyConfig
                .getUrlByName("download")
                + "?path="
                + userAvatar;

        ImageLoader
                .getInstance()
                .displayImage(
                        patientAvatarURL,
                        activity_settings_personal_info_headImage_image,
                        MirrorApplication.patientAvatarOptions);
        // Called last so the row state is worked out again on every reload, for example after a
        // child screen returns 1111.
        setLayoutByUserStatus();
    }

    private void setLayoutByUserStatus() {
        // Status 3 hides the arrows and clears the click listeners of the name, sex and birthday
        // rows. Any other status makes them editable.
        if (MyPreference.getInstance(SettingsPersonalInfoActivity.this)
                .getDoctor().getDoctorStatus() != 3) {
            include_settings_personal_info_userName_arrow
                    .setVisibility(View.VISIBLE);
            include_settings_personal_info_sex_arrow.setVisibility(View.VISIBLE);
            include_settings_personal_info_birthday_arrow
                    .setVisibility(View.VISIBLE);

            activity_settings_personal_info_userName_ll
                    .setOnClickListener(this);
            activity_settings_personal_info_sex_ll.setOnClickListener(this);
            activity_settings_personal_info_birthday_ll.setOnClickListener(this);
        } else {
            include_settings_personal_info_userName_arrow
                    .setVisibility(View.INVISIBLE);
            include_settings_personal_info_sex_arrow
                    .setVisibility(View.INVISIBLE);
            include_settings_personal_info_birthday_arrow
                    .setVisibility(View.INVISIBLE);

            activity_settings_personal_info_userName_ll.setOnClickListener(null);
            activity_settings_personal_info_sex_ll.setOnClickListener(null);
            activity_settings_personal_info_birthday_ll.setOnClickListener(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Stores imageUri under the same "imageUri" key that onCreate reads. The two key strings must
     * match or a restored screen loses the camera file.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    public void onClick(View v) {
        // Both header back views lead to backPrevious, and so do the system back key and
        // onBackPressed.
        switch (v.getId()) {
        case R.id.activity_settings_personal_info_head_rl:
            updateHeadImage();
            break;
        case R.id.activity_settings_personal_info_userName_ll:
            updateName();
            break;
        case R.id.activity_settings_personal_info_sex_ll:
            updateSex();
            break;
        case R.id.activity_settings_personal_info_birthday_ll:
            updateBirthday();
            break;
        case R.id.activity_settings_personal_info_hospital_ll:
            updateHospital();
            break;
        case R.id.activity_settings_personal_info_department_ll:
            updateDepartment();
            break;
        case R.id.activity_settings_personal_info_certificate_bt:
            startVerification();
            break;
        case R.id.include_settings_header_left_iv:
            backPrevious();
            break;
        case R.id.include_settings_header_left_tv:
            backPrevious();
            break;
        default:
            break;
        }
    }

    /**
     * Uses request code 1111. Any child returning result 1111 is handled by the second switch in
     * onActivityResult, whatever its request code.
     */
    private void startVerification() {
        Intent intent = new Intent(SettingsPersonalInfoActivity.this,
                VerificationActivity.class);
        startActivityForResult(intent, 1111);
    }

    @Override
    public void onBackPressed() {
        // Goes through backPrevious so the 1111 result is set before finishing.
        backPrevious();
    }

    private void backPrevious() {
        // Sets only a result code, with no data Intent. The caller sees it only if it started this
        // screen for a result.
        if (isDoctorUpdated) {
            this.setResult(1111);
        }
        finish();
    }

    /**
     * 头像更新处理
     */
    private void updateHeadImage() {
        // Always passes medicalPicturesFolder, the same folder onRequestPermissionsResult uses
        // when it starts the camera after a grant.
        getTakePhotoAndAlbum(medicalPicturesFolder);
    }

    /**
     * 弹出照片和相册选择框
     * 
     * @param imgFolder
     */
    private void getTakePhotoAndAlbum(final String imgFolder) {
        // Shows an action sheet with a camera item and an album item. Each item leads to a
        // different activity result code.
        IOSActionSheetDialog zoomDialog = new IOSActionSheetDialog(this)
                .builder();
        zoomDialog
                .setTitle("选择图片")
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .addSheetItem("相机", SheetItemColor.Blue,
                        new OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
								// Without the CAMERA permission the camera is not started here.
								// The request is made, and onRequestPermissionsResult starts the
								// camera if it is granted.
								if (ContextCompat.checkSelfPermission(SettingsPersonalInfoActivity.this,
											Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
										
							            ActivityCompat.requestPermissions(SettingsPersonalInfoActivity.this,
							                    new String[]{Manifest.permission.CAMERA},
							                    MY_PERMISSIONS_REQUEST_CAMERA);
							        
										}
								
								else{
								SettingsPersonalInfoActivity.this.selectFromTake(imgFolder);
								}
                            }
                        })
                .addSheetItem("相册", SheetItemColor.Blue,
                        new OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                // The album item opens the picker directly, with no permission
                                // check.
                                SettingsPersonalInfoActivity.this
                                        .selectFromGallery(imgFolder);
                            }
                        }).show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
    	// An empty grantResults, as when the request is interrupted, counts as a denial and shows
    	// the toast. Other request codes go to the superclass.
    	if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
        	if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
        		selectFromTake(medicalPicturesFolder);
        	}else{
        		Toast.makeText(SettingsPersonalInfoActivity.this, "无法获取相机权限", Toast.LENGTH_SHORT).show();
        	}
        }else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * 处理照相功能
     * 
     * 
     */
    private void selectFromTake(String _imgFolder) {
        // 执行照相
        String imgName = createFileName(".jpg");
        // imageUri is kept in a field, and in the saved state, because onActivityResult uploads
        // the file the camera writes to. It must be set before the camera is started.
        imageUri = Uri.fromFile(new File(_imgFolder, imgName));
        // With EXTRA_OUTPUT set, the camera writes the image into imageUri's file. The
        // TAKE_ORIGINAL_PIC branch of onActivityResult reads that file and does not use the
        // returned Intent.
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, TAKE_ORIGINAL_PIC);
    }

    /**
     * 处理选择相册功能
     * 
     * 
     */
    private void selectFromGallery(String _imgFolder) {
        // 执行相册
        albumFileName = _imgFolder + File.separator + createFileName(".jpg");
        // The pick result comes back under SELECT_ORIGINAL_PIC, and albumFileName is already set
        // when it arrives.
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, SELECT_ORIGINAL_PIC);
    }

    /**
     * 获得创建图片时的文件名，以时间为文件名
     * 
     * @return
     */
    private String createFileName(String type) {
        // The name is the current time in milliseconds plus the extension, with a dot added if
        // missing. For example 1234567 with "jpg" gives "1234567.jpg". Two calls in the same
        // millisecond return the same name.
        long formatDate = System.currentTimeMillis();
        if (!type.startsWith(".")) {
            type = "." + type;
        }

        return formatDate + type;
    }

    /**
     * convert Uri to File path
     * 
     * @param contentUri
     * @return
     */
    private String getRealPathFromURI(Uri contentUri) {
        // Looks up the DATA column of the media store row behind the Uri. Any exception falls back
        // to the Uri's own path, including an empty cursor, where moveToFirst fails and getString
        // throws. managedQuery leaves the cursor to the activity to manage.
        String string;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = managedQuery(contentUri, proj, null, null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            string = cursor.getString(column_index);
        } catch (Exception e) {
            string = contentUri.getPath();
        }
        return string;
    }

    /**
     * 将相册选择的图片文件拷贝到指定的目标目录（即以当前时间戳命名的文件）
     * 
     * @param sourcePath
     * @param toPath
     */
    private void copyToOtherPath(String sourcePath, String toPath) {
        // Copies the whole source file with FileChannel.transferFrom from position 0 for the
        // source's size. Any exception, such as a missing source, is only logged, and the caller
        // is not told.
        try {
            File file = new File(toPath);
            FileChannel srcChannel = new FileInputStream(sourcePath)
                    .getChannel();
            FileChannel dstChannel = new FileOutputStream(toPath).getChannel();
            dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
            srcChannel.close();
            dstChannel.close();

        } catch (Exception e) {
            Log.e(TAG, "copyToOtherPath:", e);
        }
    }

    // 更新医院信息
    private void updateHospital() {
        // Each editing screen is started with request code 0, which the first switch in
        // onActivityResult ignores. Only a 1111 result from it matters.
        Intent intent = new Intent(SettingsPersonalInfoActivity.this,
                SettingsHospitalListViewActivity.class);
        startActivityForResult(intent, 0);
    }

    // 更新科室信息
    private void updateDepartment() {
        // Like the hospital screen: request code 0, and the reload depends on a 1111 result.
        Intent intent = new Intent(SettingsPersonalInfoActivity.this,
                SettingsDepartmentsListViewActivity.class);
        startActivityForResult(intent, 0);
    }

    // 更新姓名
    private void updateName() {
        // The name screen is reached only when setLayoutByUserStatus wired this row.
        Intent intent = new Intent(SettingsPersonalInfoActivity.this,
                SettingsPersonalInfoUpdateName.class);
        startActivityForResult(intent, 0);
    }

    // 更新性别
    private void updateSex() {
        // Reached only when the sex row is wired, that is, when the status is not 3.
        Intent intent = new Intent(SettingsPersonalInfoActivity.this,
                SettingsPersonalInfoUpdateSex.class);
        startActivityForResult(intent, 0);
    }

    // 更新生日
    private void updateBirthday() {
        // Reached only when the birthday row is wired.
        Intent intent = new Intent(SettingsPersonalInfoActivity.this,
                SettingsPersonalInfoUpdateBirthday.class);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two independent switches. The first handles image results by request code, and the
        // second reloads the screen for any child that returned 1111.
        switch (requestCode) {
        case SELECT_ORIGINAL_PIC:
            if (resultCode == RESULT_OK) {
                // The returned Intent's data Uri identifies the chosen image.
                Uri selectedImage = data.getData();

                String sourcePathString = selectedImage.getPath();

                // The copy reads the Uri's own path component, while the upload uses the path
                // resolved through the media store. The copy placed at albumFileName is not used
                // again after this.
                copyToOtherPath(sourcePathString, albumFileName);
                // The upload uses the media-store path, or the Uri's path if the lookup fails.
                String picturePath = getRealPathFromURI(selectedImage);

                uploadFile(picturePath, "avatar");
            }
            break;

        case TAKE_ORIGINAL_PIC:
            if (resultCode == RESULT_OK) {
                // The camera branch uploads the file the camera wrote to, found through imageUri,
                // which may have been restored in onCreate.
                uploadFile(imageUri.getPath(), "avatar");
            }
            break;

        default:
            break;
        }
        // RESULT_OK is -1, so an image result never matches 1111. Only child screens that set 1111
        // trigger the reload, for example the verification screen or any editing screen.
        switch (resultCode) {
        case 1111:
            isDoctorUpdated = true;
            setPersonalInfo();
            break;

        default:
            break;
        }
    }

    /**
     * 图片头像上传
     * 
     * @param filePath
     *            图片路径
     */
    private void uploadFile(String filePath, String fileType) {
        // A request is sent only if the file exists, and the dialog is shown only with it.
        // For fileType "avatar" this gives "fileType=avatar". It is passed to uploadModel
        // separately from the multipart params, where the file goes under the part name "upload".
        String paramStr = "fileType=" + fileType;
        File file = new File(filePath);
        try {
            if (file.exists()) {
                RequestParams params = new RequestParams();
                // RequestParams.put with a File can throw FileNotFoundException, which is why the
                // catch is there. The file exists check above makes that unlikely.
                params.put("upload", file);
                // The spinner is shown before sending. uploadHttpHandler dismisses it in both
                // success and failure.
                loadingDialog.show();
                FileModel.getFileModel(this).uploadModel(uploadHttpHandler,
                        params, paramStr);
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "uploadFile error!" + e);
        }
    }

    private void updateDoctor(String _doctorAvatar) {

        // Shown again because the upload handler has just dismissed it. updateDoctorHttpHandler
        // dismisses it.
        loadingDialog.show();

        // The request sends the full doctor record built from the stored Doctor, with only the
        // avatar replaced. Nested fields use dotted keys such as "department.departmentId".
        Map<String, String> data = new HashMap<String, String>();
        data.put("doctorId", MyPreference
                .getInstance(SettingsPersonalInfoActivity.this).getDoctor()
                .getDoctorId());
        // The status and the department and hospital ids go through String.valueOf, so a null id
        // is sent as "null".
        data.put("doctorStatus", String.valueOf(MyPreference
                .getInstance(SettingsPersonalInfoActivity.this).getDoctor()
                .getDoctorStatus()));
        data.put("doctorName", MyPreference
                .getInstance(SettingsPersonalInfoActivity.this).getDoctor()
                .getDoctorName());
        // The new avatar path from the upload reply, passed in rather than read from the stored
        // Doctor.
        data.put("doctorAvatar", _doctorAvatar);
        data.put("doctorBirthday", MyPreference
                .getInstance(SettingsPersonalInfoActivity.this).getDoctor()
                .getDoctorBirthday());
        data.put("doctorSex",
                MyPreference
                        .getInstance(SettingsPersonalInfoActivity.this)
                        .getDoctor().getDoctorSex());
        data.put("doctorTeleno", MyPreference
                .getInstance(SettingsPersonalInfoActivity.this).getDoctor()
                .getDoctorTeleno());
        data.put("department.departmentId", String.valueOf(MyPreference
                .getInstance(SettingsPersonalInfoActivity.this).getDoctor()
                .getDepartment().getDepartmentId()));
        data.put("hospital.hospitalId", String.valueOf(MyPreference
                .getInstance(SettingsPersonalInfoActivity.this).getDoctor()
                .getHospital().getHospitalId()));
        data.put("doctorHonor", MyPreference
                .getInstance(SettingsPersonalInfoActivity.this).getDoctor()
                .getDoctorHonor());
        data.put("doctorSpecialty", MyPreference
                .getInstance(SettingsPersonalInfoActivity.this).getDoctor()
                .getDoctorSpecialty());
        data.put("doctorFee", MyPreference
                .getInstance(SettingsPersonalInfoActivity.this).getDoctor()
                .getDoctorFee());
        data.put("consultationFee", MyPreference
                .getInstance(SettingsPersonalInfoActivity.this).getDoctor()
                .getConsultationFee());

        // Sends the map. updateDoctorHttpHandler saves the rebuilt Doctor only after the server
        // confirms with HTTP_OK.
        SettingsModel.getSettingsModel(SettingsPersonalInfoActivity.this)
                .updateDoctorModel(updateDoctorHttpHandler, data);

    }

}
