/*
 * Lets the signed-in doctor change their display name and saves it both on the server and in the
 * local profile cache. onCreate prefills the EditText from the doctor held by MyPreference, and
 * the TextWatcher turns the header's commit text on or off as the trimmed input changes. Tapping
 * commit sends the whole cached profile with the new name through SettingsModel.updateDoctorModel.
 * updateDoctorHttpHandler handles the reply: on success it writes a rebuilt Doctor back to the
 * cache and finishes with result 1111, and otherwise it shows an alert and stays open. The
 * userName field links these steps.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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
 * 用户信息修改-修改用户名
 */
public class SettingsPersonalInfoUpdateName extends ABaseActivity implements
		OnClickListener, TextWatcher {

	private final static String TAG = SettingsPersonalInfoUpdateName.class
			.getSimpleName();

	/**
	 * Acts as the submit button. onTextChanged disables it whenever the trimmed input is empty,
	 * and onClick checks the input again before sending.
	 */
	private TextView include_settings_header_commit_tv;// 公共头布局里的提交按钮TextView

	private ImageView include_settings_header_left_iv;// 公共头布局里的返回箭头ImageView

	private TextView include_settings_header_left_tv;// 公共头布局里的返回文字TextView

	private TextView include_settings_header_middle_tv;// 公共头布局里的"用户名"TextView

	private EditText activity_settings_personal_updatename_tv;// 修改用户名的EditText

	private CustomProgressDialog loadingDialog;
	/**
	 * Written by onTextChanged and by onClick, and read by the success handler as the name to
	 * cache, so the handler sees whatever value was last stored here.
	 */
	private String userName;// 保存输入的修改用户名

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_personal_updatename);
		MirrorApplication.getInstance().addActivity(this);
		setTranslucentStatusBar(R.color.include_header_bar_background);// 设置状态栏半透明
		// 加载控件
		initView();
		// 控件设置点击事件
		include_settings_header_commit_tv.setOnClickListener(this);
		include_settings_header_left_iv.setOnClickListener(this);
		include_settings_header_left_tv.setOnClickListener(this);
		// The watcher is registered before the current name is put in the field, so that setText
		// runs onTextChanged at once and the commit button's enabled state matches the prefilled
		// name.
		activity_settings_personal_updatename_tv.addTextChangedListener(this);
		// 显示当前医生用户名
		activity_settings_personal_updatename_tv
				.setText(MyPreference.getInstance(
						SettingsPersonalInfoUpdateName.this).getDoctor()
						.getDoctorName());
	}

	/**
	 * 加载控件
	 */
	private void initView() {
		include_settings_header_left_iv = (ImageView) findViewById(R.id.include_settings_header_left_iv);
		include_settings_header_left_tv = (TextView) findViewById(R.id.include_settings_header_left_tv);
		include_settings_header_left_tv
				.setText(R.string.include_header_left_tv);
		include_settings_header_middle_tv = (TextView) findViewById(R.id.include_settings_header_middle_tv);
		include_settings_header_middle_tv
				.setText(R.string.activity_settings_personal_updatename_username_tv);
		include_settings_header_commit_tv = (TextView) findViewById(R.id.include_settings_header_commit_tv);
		activity_settings_personal_updatename_tv = (EditText) findViewById(R.id.activity_settings_personal_updatename_tv);

		// One dialog is made per activity and reused for every request; it is shown in
		// updateDoctor and dismissed by both handler callbacks.
		loadingDialog = new CustomProgressDialog(this,
				R.style.Translucent_NoTitle);
		loadingDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		// Both back views end in backPrevious, which finishes without a result. Only a successful
		// commit goes through backWithResult.
		switch (v.getId()) {
		case R.id.include_settings_header_left_iv:
			backPrevious();
			break;
		case R.id.include_settings_header_left_tv:
			backPrevious();
			break;
		case R.id.include_settings_header_commit_tv:
			// The text is read and trimmed again here. For example, "  Li  " is sent as "Li", and
			// input made only of spaces trims to empty, so no request is sent.
			userName = activity_settings_personal_updatename_tv.getText()
					.toString().trim();// 将修改用户名保存
			if (!TextUtils.isEmpty(userName)) {
				updateDoctor(userName);// 修改医生信息
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Passed to updateDoctorModel as the callback. onSuccess covers any reply the library routes
	 * there, including ones with a non-200 status, and onFailure covers the rest.
	 */
	private AsyncHttpResponseHandler updateDoctorHttpHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			// The dialog is dismissed before any branching, so every outcome of onSuccess clears
			// the spinner.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			// 下面为http处理成功后的操作
			if (responseBody != null && statusCode == 200) {
				// The body is decoded with the platform default charset. If the result is empty,
				// no branch below runs, so the screen stays open with no alert.
				String response = new String(responseBody);
				if (response != null && !response.isEmpty()) {
					// Only the "responseCode" entry of the parsed map is used here, for the
					// success test and for the error message.
					Map<String, String> responMap = JSONUtils
							.parseKeyAndValueToMap(response);
					// The update counts as successful only if responseCode equals HTTP_OK's value;
					// a reply without a responseCode is a failure.
					if ((responMap != null)
							&& (HttpStatusEnum.HTTP_OK.getValue()
									.equals(responMap.get("responseCode")))) {// 更新成功
						// The replacement Doctor copies every value from the cached doctor except
						// the name, which comes from userName. The result is the cached profile
						// with only the name changed.
						Doctor doctor = new Doctor();
						doctor.setDoctorId(MyPreference.getInstance(
								SettingsPersonalInfoUpdateName.this).getDoctor()
								.getDoctorId());// 设置id
						doctor.setDoctorName(userName);// 设置修改的用户名
						doctor.setDoctorSex(MyPreference.getInstance(
								SettingsPersonalInfoUpdateName.this).getDoctor()
								.getDoctorSex());// 设置性别
						doctor.setDoctorTeleno(MyPreference.getInstance(
								SettingsPersonalInfoUpdateName.this).getDoctor()
								.getDoctorTeleno());
						// Department and Hospital are new objects that carry only an id and a name
						// copied from the cache.
						Department d = new Department();
						d.setDepartmentId(MyPreference.getInstance(
								SettingsPersonalInfoUpdateName.this).getDoctor()
								.getDepartment().getDepartmentId());
						d.setDepartmentName(MyPreference.getInstance(
								SettingsPersonalInfoUpdateName.this).getDoctor()
								.getDepartment().getDepartmentName());
						doctor.setDepartment(d);
						Hospital h = new Hospital();
						h.setHospitalId(MyPreference.getInstance(
								SettingsPersonalInfoUpdateName.this).getDoctor()
								.getHospital().getHospitalId());
						h.setHospitalName(MyPreference.getInstance(
								SettingsPersonalInfoUpdateName.this).getDoctor()
								.getHospital().getHospitalName());
						// Only the city id is copied; the other City fields keep whatever new
						// City() gives them.
						City c = new City();
						c.setCityId(MyPreference
								.getInstance(SettingsPersonalInfoUpdateName.this)
								.getDoctor().getHospital().getCity()
								.getCityId());
						h.setCity(c);
						doctor.setHospital(h);
						doctor.setDoctorBirthday(MyPreference.getInstance(
								SettingsPersonalInfoUpdateName.this).getDoctor()
								.getDoctorBirthday());
						doctor.setDoctorAvatar(MyPreference.getInstance(
								SettingsPersonalInfoUpdateName.this).getDoctor()
								.getDoctorAvatar());
						doctor.setDoctorPictures(MyPreference.getInstance(
								SettingsPersonalInfoUpdateName.this).getDoctor()
								.getDoctorPictures());
						doctor.setDoctorFee(MyPreference.getInstance(
								SettingsPersonalInfoUpdateName.this).getDoctor()
								.getDoctorFee());
						doctor.setConsultationFee(MyPreference.getInstance(
								SettingsPersonalInfoUpdateName.this).getDoctor()
								.getConsultationFee());
						doctor.setDoctorHonor(MyPreference.getInstance(
								SettingsPersonalInfoUpdateName.this).getDoctor()
								.getDoctorHonor());
						doctor.setDoctorSpecialty(MyPreference.getInstance(
								SettingsPersonalInfoUpdateName.this).getDoctor()
								.getDoctorSpecialty());
						doctor.setDoctorStatus(MyPreference.getInstance(
								SettingsPersonalInfoUpdateName.this).getDoctor()
								.getDoctorStatus());
						doctor.setIsEnterprise(MyPreference.getInstance(
								SettingsPersonalInfoUpdateName.this).getDoctor()
								.getIsEnterprise());
						doctor.setRoleCode(MyPreference.getInstance(
								SettingsPersonalInfoUpdateName.this).getDoctor()
								.getRoleCode());
						doctor.seteHospital(MyPreference.getInstance(
								SettingsPersonalInfoUpdateName.this).getDoctor()
								.geteHospital());
						doctor.setpHospital(MyPreference.getInstance(
								SettingsPersonalInfoUpdateName.this).getDoctor()
								.getpHospital());
						// setDoctor replaces the cached profile, so the next time this screen
						// opens it is prefilled with the new name. backWithResult then returns
						// code 1111 to the caller.
						if (doctor != null) {
							// 保存至缓存
							MyPreference.getInstance(
									SettingsPersonalInfoUpdateName.this)
									.setDoctor(doctor);// 将医生信息存入缓存
							// 设置结果码并返回上一页面
							backWithResult();
						}
					} else {
						// A parsed reply whose code is not HTTP_OK is turned into message text by
						// HttpStatusEnum.getErrorStr. If the reply could not be parsed into a map,
						// a fixed failure message is shown.
						if (responMap != null) {
							String result = HttpStatusEnum
									.getErrorStr(
											SettingsPersonalInfoUpdateName.this,
											responMap.get("responseCode"));
							new IOSAlertDialog(
									SettingsPersonalInfoUpdateName.this)
									.builder().setMsg(result)
									.setCancelable(true)
									.setCanceledOnTouchOutside(false)
									.setPositiveButton("确定", new OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									}).show();
						} else {
							new IOSAlertDialog(
									SettingsPersonalInfoUpdateName.this)
									.builder().setMsg("更新医生信息失败")
									.setCancelable(true)
									.setCanceledOnTouchOutside(false)
									.setPositiveButton("确定", new OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									}).show();
						}
					}
				}
			} else {
				// Reached when the body is null or the status is not 200. The user sees the same
				// fixed failure message, and the body, if any, is logged.
				Log.e(TAG,
						"updateDoctorHttpHandler server not reply and response code = "
								+ statusCode);
				new IOSAlertDialog(SettingsPersonalInfoUpdateName.this)
						.builder().setMsg("更新医生信息失败").setCancelable(true)
						.setCanceledOnTouchOutside(false)
						.setPositiveButton("确定", new OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).show();
				if (responseBody != null) {
					Log.i(TAG, "updateDoctorHttpHandler request get response = "
							+ new String(responseBody));
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			// isShowing is checked here as well as null. The message is always the timeout string,
			// whatever the cause of the failure.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			// 下面为失败操作,弹出请求失败信息AlertDialog
			new IOSAlertDialog(SettingsPersonalInfoUpdateName.this).builder()
					.setMsg(getString(R.string.app_request_timeout))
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
	 * 更新医生信息
	 */
	private void updateDoctor(String userName) {
		// The spinner goes up before the request; it blocks further taps until a handler callback
		// dismisses it.
		loadingDialog.show();
		// The request carries the cached profile with only doctorName replaced. Nested ids are
		// sent under dotted keys such as "department.departmentId", and non-string values are
		// converted with String.valueOf.
		Map<String, String> data = new HashMap<String, String>();
		data.put("doctorId", MyPreference
				.getInstance(SettingsPersonalInfoUpdateName.this).getDoctor()
				.getDoctorId());
		data.put("doctorStatus", String.valueOf(MyPreference.getInstance(
				SettingsPersonalInfoUpdateName.this).getDoctor()
				.getDoctorStatus()));
		data.put("doctorName", userName);// 修改后将用户名保存
		data.put("doctorSex", MyPreference
				.getInstance(SettingsPersonalInfoUpdateName.this).getDoctor()
				.getDoctorSex());
		data.put("doctorTeleno", MyPreference
				.getInstance(SettingsPersonalInfoUpdateName.this).getDoctor()
				.getDoctorTeleno());
		data.put("department.departmentId", String.valueOf(MyPreference
				.getInstance(SettingsPersonalInfoUpdateName.this).getDoctor()
				.getDepartment().getDepartmentId()));
		data.put("hospital.hospitalId", String.valueOf(MyPreference
				.getInstance(SettingsPersonalInfoUpdateName.this).getDoctor()
				.getHospital().getHospitalId()));
		data.put("doctorBirthday", MyPreference
				.getInstance(SettingsPersonalInfoUpdateName.this).getDoctor()
				.getDoctorBirthday());
		data.put("doctorAvatar", MyPreference
				.getInstance(SettingsPersonalInfoUpdateName.this).getDoctor()
				.getDoctorAvatar());
		data.put("doctorHonor", MyPreference
				.getInstance(SettingsPersonalInfoUpdateName.this).getDoctor()
				.getDoctorHonor());
		data.put("doctorSpecialty", MyPreference
				.getInstance(SettingsPersonalInfoUpdateName.this).getDoctor()
				.getDoctorSpecialty());
		data.put("doctorFee", MyPreference
				.getInstance(SettingsPersonalInfoUpdateName.this).getDoctor()
				.getDoctorFee());
		data.put("consultationFee", MyPreference
				.getInstance(SettingsPersonalInfoUpdateName.this).getDoctor()
				.getConsultationFee());
		// The model is fetched on each submit and only forwards the map and the callback. The
		// reply arrives later in updateDoctorHttpHandler.
		SettingsModel model = SettingsModel
				.getSettingsModel(SettingsPersonalInfoUpdateName.this);
		model.updateDoctorModel(updateDoctorHttpHandler, data);
	}

	/**
	 * 设置结果码并关闭当前页面
	 */
	private void backWithResult() {
		// 1111 is the code the opening screen receives after a successful change. backPrevious
		// sets no result, so that path returns Android's default RESULT_CANCELED.
		setResult(1111);// 返回代号1111
		finish();
	}

	/**
	 * 返回上一页面，不做数据修改
	 */
	private void backPrevious() {
		finish();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The value is read from the EditText rather than from s, and trimmed. For example, "Li "
		// enables commit, while "   " trims to empty and disables it.
		userName = activity_settings_personal_updatename_tv.getText().toString()
				.trim();// 将修改用户名保存
		if (!TextUtils.isEmpty(userName)) {
			include_settings_header_commit_tv.setEnabled(true);
		} else {
			include_settings_header_commit_tv.setEnabled(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}
}
