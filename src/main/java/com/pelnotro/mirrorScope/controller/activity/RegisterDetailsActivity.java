/*
 * Collects the remaining sign-up details (name, sex and birthday) and submits them with the phone
 * number, verification code and password received in the launching Intent's extras. onCreate binds
 * the views, fills the birthday with today's date through the date picker and sets sex to "0". The
 * click handlers then toggle sex, open the picker or call register(). register() checks the
 * network and the two text fields; registerCode() then builds the request map and hands it to
 * LoginModel with registerHttpHandler, which reports the outcome in dialogs and, on server
 * success, returns REGISTER to the caller and closes the screen.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.trinea.android.common.util.JSONUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pelnotro.mirrorScope.ABaseActivity;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.NetHelper;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.model.LoginModel;
import com.pelnotro.mirrorScope.utils.HttpStatusEnum;
import com.pelnotro.mirrorScope.utils.MD5Util;
import com.pelnotro.mirrorScope.view.IOSAlertDialog;
import com.pelnotro.pickerview.TimePickerView;
import com.pelnotro.pickerview.TimePickerView.OnTimeSelectListener;
import com.pelnotro.pickerview.TimePickerView.Type;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 详细资料完善界面
 */
public class RegisterDetailsActivity extends ABaseActivity implements
		OnClickListener, TextWatcher {

	private static final String TAG = RegisterDetailsActivity.class
			.getSimpleName();
	private TextView include_register_header_left_tv;
	private TextView include_register_header_middle_tv;
	private ImageView include_register_header_left_iv;
	private LinearLayout activity_register_details_info_sex_male_ll;
	private LinearLayout activity_register_details_info_sex_woman_ll;
	private EditText activity_register_details_info_phoneNumber_et;
	private TextView activity_register_details_info_birthday_et;
	private Button activity_register_details_info_confirm_bt;
	private ImageView activity_register_details_info_sex_male_iv;
	private ImageView activity_register_details_info_sex_woman_iv;
	private TextView activity_register_details_info_sex_male_tv;
	private TextView activity_register_details_info_sex_woman_tv;

	/**
	 * Result code passed to setResult only after the server confirms registration and the user
	 * taps OK on the success dialog.
	 */
	private final int REGISTER = 1000;
	private String verification;
	private String phoneNumber;
	private String password;
	private String userName;
	/**
	 * Holds "0" after the male option is chosen (also the initial value) or "1" after the woman
	 * option; it is sent unchanged as doctorSex.
	 */
	private String sex;
	private String birthday;
	private Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_details_info);
		MirrorApplication.getInstance().addActivity(this);
		setTranslucentStatusBar(R.color.include_header_bar_background);
		initView();
		initTimePickerView();
		bundle = getIntent().getExtras();
		// The extras are optional: without them, phoneNumber, verification and password stay null
		// and are still put into the request map by registerCode().
		if (bundle != null) {
			phoneNumber = bundle.getString("phoneNumber");
			verification = bundle.getString("verification");
			password = bundle.getString("password");
		}
		// The confirm button starts with the inactive background; onTextChanged switches it to the
		// active selector once both fields hold text.
		setButtonBackgroundResource(activity_register_details_info_confirm_bt);
		// The highlighted male option matches sex = "0" set below, so the visible choice and the
		// submitted value agree before any tap.
		activity_register_details_info_sex_male_iv
				.setImageResource(R.drawable.activity_register_details_info_sex_male_iv_yes);
		activity_register_details_info_sex_male_tv.setTextColor(getResources()
				.getColor(R.color.activity_register_details_info_sex_male_color));
		sex = "0";
		include_register_header_left_tv.setOnClickListener(this);
		include_register_header_left_iv.setOnClickListener(this);
		activity_register_details_info_confirm_bt.setOnClickListener(this);
		activity_register_details_info_birthday_et.setOnClickListener(this);
		activity_register_details_info_sex_male_ll.setOnClickListener(this);
		activity_register_details_info_sex_woman_ll.setOnClickListener(this);
		// Both watchers are added after initTimePickerView() has already written today's date, so
		// that first setText never reaches onTextChanged and the button stays inactive until the
		// name field is edited.
		activity_register_details_info_phoneNumber_et.addTextChangedListener(this);
		activity_register_details_info_birthday_et.addTextChangedListener(this);
	}

	private void initView() {
		include_register_header_middle_tv = (TextView) findViewById(R.id.include_register_header_middle_tv);
		include_register_header_middle_tv
				.setText(getString(R.string.activity_login_register_details_tv));
		include_register_header_left_tv = (TextView) findViewById(R.id.include_register_header_left_tv);
		include_register_header_left_tv.setText(R.string.include_header_left_tv);
		include_register_header_left_iv = (ImageView) findViewById(R.id.include_register_header_left_iv);
		activity_register_details_info_sex_male_iv = (ImageView) findViewById(R.id.activity_register_details_info_sex_male_iv);
		activity_register_details_info_sex_woman_iv = (ImageView) findViewById(R.id.activity_register_details_info_sex_woman_iv);
		activity_register_details_info_phoneNumber_et = (EditText) findViewById(R.id.activity_register_details_info_phoneNumber_et);
		activity_register_details_info_sex_male_tv = (TextView) findViewById(R.id.activity_register_details_info_sex_male_tv);
		activity_register_details_info_sex_woman_tv = (TextView) findViewById(R.id.activity_register_details_info_sex_woman_tv);
		activity_register_details_info_birthday_et = (TextView) findViewById(R.id.activity_register_details_info_birthday_et);
		activity_register_details_info_confirm_bt = (Button) findViewById(R.id.activity_register_details_info_confirm_bt);
		activity_register_details_info_sex_male_ll = (LinearLayout) findViewById(R.id.activity_register_details_info_sex_male_ll);
		activity_register_details_info_sex_woman_ll = (LinearLayout) findViewById(R.id.activity_register_details_info_sex_woman_ll);
	}

	@SuppressLint("SimpleDateFormat")
	private void initTimePickerView() {
		Date today = new Date();
		pvTime = new TimePickerView(this, Type.YEAR_MONTH_DAY);

		// 可选年份范围：最近200年
		Calendar calendar = Calendar.getInstance();
		// The year range passed is the current year minus 200 up to the current year; with current
		// year Y that is Y-200 through Y.
		pvTime.setRange(calendar.get(Calendar.YEAR) - 200,
				calendar.get(Calendar.YEAR));
		pvTime.setTime(today);
		pvTime.setCyclic(true);
		pvTime.setCancelable(true);
		// Fills the birthday field with today's date, formatted by getTime, before the user opens
		// the picker.
		upDateDate(today);

		// 时间选择后回调
		pvTime.setOnTimeSelectListener(new OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date) {
				// Each confirmed pick overwrites the birthday text, which fires onTextChanged and
				// re-evaluates the confirm button.
				upDateDate(date);
			}
		});
	}

	/**
	 * As an instance field initializer, this is set before onCreate runs, so initTimePickerView
	 * can use it despite being declared later. A date on day 5 of month 3 renders zero-padded as
	 * yyyy-03-05.
	 */
	private DateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * 将日期格式化为 yyyy-MM-dd
	 */
	@SuppressLint("SimpleDateFormat")
	public String getTime(Date date) {
		return fmtDate.format(date);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		// The two sex branches mirror each other: each highlights its own text and icon, greys the
		// other with color_settings_font2 and sets sex, so the last tap decides the value sent.
		switch (v.getId()) {
		case R.id.activity_register_details_info_sex_male_ll:
			activity_register_details_info_sex_male_tv
					.setTextColor(getResources()
							.getColor(
									R.color.activity_register_details_info_sex_male_color));
			activity_register_details_info_sex_woman_tv
					.setTextColor(getResources().getColor(
							R.color.color_settings_font2));
			activity_register_details_info_sex_male_iv
					.setImageResource(R.drawable.activity_register_details_info_sex_male_iv_yes);
			activity_register_details_info_sex_woman_iv
					.setImageResource(R.drawable.activity_register_details_info_sex_woman_iv_no);
			sex = "0";
			break;
		case R.id.activity_register_details_info_sex_woman_ll:
			activity_register_details_info_sex_male_tv
					.setTextColor(getResources().getColor(
							R.color.color_settings_font2));
			activity_register_details_info_sex_woman_tv
					.setTextColor(getResources()
							.getColor(
									R.color.activity_register_details_info_sex_woman_color));
			activity_register_details_info_sex_male_iv
					.setImageResource(R.drawable.activity_register_details_info_sex_male_iv_no);
			activity_register_details_info_sex_woman_iv
					.setImageResource(R.drawable.activity_register_details_info_sex_woman_iv_yes);
			sex = "1";
			break;
		// The birthday field is a TextView that opens the picker when tapped; its text only
		// changes through upDateDate.
		case R.id.activity_register_details_info_birthday_et:
			pvTime.show();
			break;
		case R.id.activity_register_details_info_confirm_bt:
			register(); // 注册
			break;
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

	@Override
	public void onBackPressed() {
		// Back first closes an open date picker; only when the picker is hidden does the default
		// back action run.
		if (pvTime.isShowing()) {
			pvTime.dismiss();
		} else {
			super.onBackPressed();
		}
	}

	private void upDateDate(Date date) {
		activity_register_details_info_birthday_et.setText(getTime(date));
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// This one callback serves both watchers, so it rechecks both fields whichever view
		// changed.
		if (activity_register_details_info_phoneNumber_et.length() > 0
				&& activity_register_details_info_birthday_et.length() > 0) {
			activity_register_details_info_confirm_bt
					.setBackgroundResource(R.drawable.activity_login_btn_selector);
			activity_register_details_info_confirm_bt.setEnabled(true);
		} else {
			// Only the background is reset here; the enabled state is left unchanged, and
			// register() still checks both fields on click.
			setButtonBackgroundResource(activity_register_details_info_confirm_bt);
		}
	}

	private void backPrevious() {
		finish();
	}

	private TimePickerView pvTime;

	private void setButtonBackgroundResource(Button button) {
		button.setBackgroundResource(R.drawable.activity_login_bt_false);
	}

	private void register() {
		// The trimmed text of the phoneNumber_et view becomes userName, which the name check below
		// and the doctorName request field both use; input of only spaces counts as empty.
		userName = activity_register_details_info_phoneNumber_et.getText()
				.toString().trim();
		birthday = activity_register_details_info_birthday_et.getText()
				.toString().trim();
		// The checks run in the order network, name, birthday; the first failure shows its dialog
		// and stops, and the request is sent only when all three pass.
		if (!NetHelper.checkNetWorkStatus(this)) {
			new IOSAlertDialog(this).builder().setCancelable(true)
					.setCanceledOnTouchOutside(false)
					.setMsg("当前网络不可用，请查看网络连接")
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					}).show();
		} else if (userName.length() <= 0) {
			new IOSAlertDialog(this).builder().setCancelable(true)
					.setCanceledOnTouchOutside(false)
					.setMsg("请输入您的姓名")
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					}).show();
		} else if (birthday.length() < 1) {
			new IOSAlertDialog(this).builder()
					.setMsg("请输入您的生日")
					.setCancelable(true).setCanceledOnTouchOutside(false)
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					}).show();
		} else {
			registerCode();
		}
	}



	/**
	 * phoneNumber, verification and password come from the Intent extras, while sex, birthday and
	 * userName are set by the UI and register().
	 */
	public void registerCode() {
		Map<String, String> data = new HashMap<String, String>();
		data.put("doctorTeleno", phoneNumber);
		// The password goes through MD5Util.MD5 before it is put into the map.
		data.put("doctorPassword", MD5Util.MD5(password));
		data.put("code", verification);
		data.put("doctorSex", sex);
		data.put("doctorBirthday", birthday);
		data.put("doctorName", userName);
		data.put("clientType", "3");
		// The outcome is delivered later to registerHttpHandler, not returned here.
		LoginModel.getLoginModel(this).registerModel(registerHttpHandler, data);
	}

	/**
	 * The response is sorted in three tiers: transport failure in onFailure; a non-200 status or
	 * null body in onSuccess's outer else; and success or error chosen by the responseCode field
	 * of the JSON body.
	 */
	AsyncHttpResponseHandler registerHttpHandler = new AsyncHttpResponseHandler() {
		@SuppressWarnings("deprecation")
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (responseBody != null && statusCode == 200) {
				String response = new String(responseBody);
				Log.i(TAG, "registerCode request get response = " + response);
				// A 200 reply with an empty body returns here without showing any dialog.
				if (response == null || response.isEmpty()) {
					return;
				}
				// The JSON object's keys and values are turned into a string map; a null map falls
				// through to the generic failure dialog below.
				Map<String, String> responMap = JSONUtils.parseKeyAndValueToMap(response);
				if (responMap != null) {
					// Success only when responseCode equals the value of HttpStatusEnum.HTTP_OK;
					// any other code is turned into a message by HttpStatusEnum.getErrorStr.
					if (responMap.get("responseCode").equals(HttpStatusEnum.HTTP_OK.getValue())) {
						IOSAlertDialog dialog = new IOSAlertDialog(
								RegisterDetailsActivity.this)
								.builder()
								.setMsg("注册成功")
								.setCancelable(true)
								.setCanceledOnTouchOutside(false)
								.setPositiveButton("确定", new OnClickListener() {
									@Override
									public void onClick(View v) {
										// Setting the result and finishing happen only in this OK
										// handler, after the user acknowledges the success dialog.
										setResult(REGISTER);
										finish();
									}
								});
						dialog.show();
					} else {
						String result = HttpStatusEnum.getErrorStr(RegisterDetailsActivity.this,
								responMap.get("responseCode"));
						IOSAlertDialog dialog = new IOSAlertDialog(
								RegisterDetailsActivity.this)
								.builder()
								.setMsg(result)
								.setCancelable(true)
								.setCanceledOnTouchOutside(false)
								.setPositiveButton("确定", new OnClickListener() {
									@Override
									public void onClick(View v) {
										;
									}
								});
						dialog.show();
					}
				} else {
					IOSAlertDialog dialog = new IOSAlertDialog(
							RegisterDetailsActivity.this)
							.builder()
							.setMsg("注册失败")
							.setCancelable(true)
							.setCanceledOnTouchOutside(false)
							.setPositiveButton("确定", new OnClickListener() {
								@Override
								public void onClick(View v) {
									;
								}
							});
					dialog.show();

				}
			} else {
				// Reached for any non-200 status or a null body; any body present is logged after
				// the dialog is shown.
				Log.e(TAG, "registerCode server not reply and response code = " + statusCode);
				IOSAlertDialog dialog = new IOSAlertDialog(
						RegisterDetailsActivity.this).builder().setMsg("注册失败")
						.setCancelable(true).setCanceledOnTouchOutside(false)
						.setPositiveButton("确定", new OnClickListener() {
							@Override
							public void onClick(View v) {
								;
							}
						});
				dialog.show();
				if (responseBody != null) {
					String response = new String(responseBody);
					Log.i(TAG, "registerCode request get response = " + response);
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// A transport-level failure shows the app_request_timeout string whatever the cause;
			// the status code and body are only logged.
			IOSAlertDialog dialog = new IOSAlertDialog(
					RegisterDetailsActivity.this).builder()
					.setMsg(getString(R.string.app_request_timeout))
					.setCancelable(true).setCanceledOnTouchOutside(false)
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
							;
						}
					});
			dialog.show();
			Log.i(TAG, "registerCode server not reply and response code =" + statusCode);
			if (responseBody != null) {
				String response = new String(responseBody);
				Log.i(TAG, "registerCode server not reply and response arg2 =" + response);
			}
		}
	};

}
