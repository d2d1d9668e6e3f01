/*
 * Runs the forgot-password screen, where a user requests an SMS verification code for a phone
 * number and then submits that code with a new password. Clicking the code button validates the
 * phone number, sends the request through LoginModel, and starts a TimeThread that posts
 * once-per-second ticks to the main-thread handler, which shows a sixty-second countdown on the
 * button. The volatile timeRunFlag is shared by the click handler, both lifecycle ends and the
 * code-request callback, and clearing it makes the countdown end early and re-enable the button.
 * Submitting re-validates every field, hashes the password and sends the reset request, and its
 * callback finishes the screen on success.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.trinea.android.common.util.JSONUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pelnotro.mirrorScope.ABaseActivity;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.NetHelper;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.model.LoginModel;
import com.pelnotro.mirrorScope.utils.BaseTools;
import com.pelnotro.mirrorScope.utils.HttpStatusEnum;
import com.pelnotro.mirrorScope.utils.MD5Util;
import com.pelnotro.mirrorScope.view.IOSAlertDialog;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 忘记密码
 */

public class ForgetPasswordActivity extends ABaseActivity implements
		OnClickListener, TextWatcher {
	private final static String TAG = ForgetPasswordActivity.class
			.getSimpleName();
	private TextView include_register_header_middle_tv;
	private TextView include_register_header_left_tv;
	private ImageView include_register_header_left_iv;
	private TextView activity_forget_password_getVerification_et;
	private EditText activity_forget_password_phoneNumber_et;
	private EditText activity_forget_password_verification_et;
	private EditText activity_forget_password_password_et;
	private Button activity_forget_password_confirm_bt;

	// 倒计时是否继续
	private volatile boolean timeRunFlag = true;

	// 按钮显示常量
	private final int TIME_RUNNING = 1;
	/**
	 * TIME_RUNNING and TIME_END are message.what codes that TimeThread sends and the handler
	 * dispatches on; being final ints set to constants, they can serve as switch case labels.
	 */
	private final int TIME_END = 2;

	// 手机号码
	private String phoneNumber;
	// 验证码
	private String verification;
	// 密码
	private String password;

	/**
	 * The view fields must be bound by initView before any listener is attached, so the order here
	 * matters; one listener object, this activity, serves all clicks and all three text watchers.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		MirrorApplication.getInstance().addActivity(this);
		setTranslucentStatusBar(R.color.include_header_bar_background);
		initView();
		setButtonBackgroundResource(activity_forget_password_confirm_bt);
		activity_forget_password_confirm_bt.setOnClickListener(this);
		activity_forget_password_getVerification_et.setOnClickListener(this);
		activity_forget_password_phoneNumber_et.addTextChangedListener(this);
		activity_forget_password_verification_et.addTextChangedListener(this);
		activity_forget_password_password_et.addTextChangedListener(this);
		include_register_header_left_tv.setOnClickListener(this);
		include_register_header_left_iv.setOnClickListener(this);
	}

	private void initView() {
		include_register_header_middle_tv = (TextView) findViewById(R.id.include_register_header_middle_tv);
		include_register_header_middle_tv
				.setText(getString(R.string.activity_login_forgetPassword_tv1));
		include_register_header_left_tv  = (TextView) this
				.findViewById(R.id.include_register_header_left_tv);
		include_register_header_left_tv.setText(R.string.include_header_left_tv);
		include_register_header_left_iv = (ImageView) this
				.findViewById(R.id.include_register_header_left_iv);
		
		activity_forget_password_getVerification_et = (TextView) findViewById(R.id.activity_forget_password_getVerification_et);
		activity_forget_password_phoneNumber_et = (EditText) findViewById(R.id.activity_forget_password_phoneNumber_et);
		activity_forget_password_verification_et = (EditText) findViewById(R.id.activity_forget_password_verification_et);
		activity_forget_password_password_et = (EditText) findViewById(R.id.activity_forget_password_password_et);
		activity_forget_password_confirm_bt = (Button) findViewById(R.id.activity_forget_password_confirm_bt);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The countdown thread ends with the screen.
		timeRunFlag = false;
	}

	/**
	 * Only swaps in the inactive drawable, and it is applied at startup so the confirm button
	 * first looks unavailable until the inputs pass the checks in onTextChanged.
	 */
	private void setButtonBackgroundResource(Button button) {

		button.setBackgroundResource(R.drawable.activity_login_bt_false);
	}

	/**
	 * / 获取验证码
	 */
	public void registerCode() {
		// Reads the phoneNumber field, so onClick must store and validate the number before
		// calling this; the response arrives asynchronously in registerCodeHttpHandler.
		Map<String, String> data = new HashMap<String, String>();
		data.put("teleNo", phoneNumber);

		LoginModel.getLoginModel(this).registerCodeModel(registerCodeHttpHandler, data);
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	/**
	 * Runs after an edit in any of the three watched fields and re-checks all three together, so
	 * the button reflects the whole form, not just the field that changed.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The password rule accepts 6 to 16 ASCII letters or digits: "abc123" passes, "abc12" is
		// too short and "abc_123" fails on the underscore; the verification field only needs one
		// character.
		if (BaseTools.isMobileNO(activity_forget_password_phoneNumber_et
				.getText().toString().trim())
				&& activity_forget_password_verification_et.length() > 0
				&& Pattern.matches("[0-9A-Za-z]{6,16}",
						activity_forget_password_password_et.getText()
								.toString().trim())) {
			activity_forget_password_confirm_bt
					.setBackgroundResource(R.drawable.activity_login_btn_selector);
			activity_forget_password_confirm_bt.setEnabled(true);
		} else {
			// Only the background is reset here, so resetPassword repeats the same checks before
			// anything is sent.
			setButtonBackgroundResource(activity_forget_password_confirm_bt);
		}
	}

	/**
	 * / 重置密码
	 */
	private void resetPassword() {
		// Fields are re-read and trimmed at submit time, then checked in order: network, phone
		// format, non-empty code, password pattern; the first failing check shows its dialog and
		// returns, so at most one message appears per click.
		phoneNumber = activity_forget_password_phoneNumber_et.getText()
				.toString().trim();
		verification = activity_forget_password_verification_et.getText()
				.toString().trim();
		password = activity_forget_password_password_et.getText().toString()
				.trim();
		// 判断网络状态
		if (!NetHelper.checkNetWorkStatus(this)) {
			new IOSAlertDialog(this).builder().setCancelable(true)
					.setCanceledOnTouchOutside(false)
					.setMsg("当前网络不可用，请查看网络连接")
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
			return;
		} else if (!BaseTools.isMobileNO(phoneNumber)) {
			new IOSAlertDialog(this).builder().setCancelable(true)
					.setCanceledOnTouchOutside(false)
					.setMsg("手机号格式不对")
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
			return;
		} else if (verification.length() < 1) {
			new IOSAlertDialog(this).builder()
					.setMsg("请输入短信验证码").setCancelable(true)
					.setCanceledOnTouchOutside(false)
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
			return;
		} else if (!Pattern.matches("[0-9A-Za-z]{6,16}", password)) {
			new IOSAlertDialog(this).builder().setCancelable(true)
					.setCanceledOnTouchOutside(false)
					.setMsg("请输入正确的密码(6至16位字母或数字)")
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
			return;
		}
		// Reached only when every check above passed, which reSetPassWordCode relies on because it
		// reads the same fields without re-checking them.
		reSetPassWordCode();
	}

	/**
	 * 重置密码
	 */
	public void reSetPassWordCode() {
		Map<String, String> data = new HashMap<String, String>();
		data.put("doctorTeleno", phoneNumber);
		// The password goes out as the result of MD5Util.MD5, not as typed, while the phone number
		// and code are sent as entered.
		data.put("doctorPassword", MD5Util.MD5(password));
		data.put("code", verification);
		LoginModel.getLoginModel(this).resetPwdModel(reSetPassWordHttpHandler, data);
	}

	@Override
	public void onClick(View v) {
		// Each clickable view was registered in onCreate, so its id selects the action; the back
		// arrow and the back text both leave the screen the same way.
		switch (v.getId()) {
		case R.id.activity_forget_password_getVerification_et:
			phoneNumber = activity_forget_password_phoneNumber_et.getText()
					.toString().trim();
			// 判读手机号码格式
			if (!BaseTools.isMobileNO(phoneNumber)) {
				new IOSAlertDialog(this).builder().setCancelable(true)
						.setCanceledOnTouchOutside(false)
						.setMsg("手机号格式不对")
						.setPositiveButton("确定", new OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).show();
				break;
			}
			registerCode();
			// The flag must be set true before the thread starts, because an earlier failed
			// request may have left it false, and a thread seeing false sends TIME_END at once.
			timeRunFlag = true;
			// Each click starts a new thread; the countdown button is disabled by the first tick
			// it shows.
			new Thread(new TimeThread()).start();

			break;
		case R.id.activity_forget_password_confirm_bt:
			resetPassword();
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

	/**  
	 * 按钮显示倒计时线程
	 */
	class TimeThread implements Runnable {
		/**
		 * Number of seconds the countdown starts from.
		 */
		private  int timeAll = 60;

		@Override
		public void run() {
			// Counts i from 60 down; each pass with i above zero and the flag still set posts i as
			// the label value and sleeps a second, so the button reads 60, 59 … 1.
			for (int i = timeAll; i >= 0; i--) {
				// When i reaches 0 or the flag has been cleared, a single TIME_END is posted and
				// the loop breaks. A cleared flag is noticed only at the next pass, so the button
				// can take up to one second to come back.
				if (i != 0 && timeRunFlag) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putInt("time", i);
					message.setData(bundle);
					message.what = TIME_RUNNING;
					handler.sendMessage(message);
					try {
						// An interrupt only prints the stack trace and the loop goes on to the
						// next tick.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					Message message = new Message();
					message.what = TIME_END;
					handler.sendMessage(message);
					break;
				}
			}
		}
	}
	/**
	 * 按钮显示
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(new Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// The Handler is created while the activity is built on the main thread, so it runs on
			// the main looper and these view updates stay off the countdown thread.
			switch (msg.what) {
			case TIME_RUNNING:
				int time = msg.getData().getInt("time");
				// While ticks arrive the button is disabled and tinted, with the seconds left
				// before the resend text, e.g. "45重发" at i = 45.
				activity_forget_password_getVerification_et.setEnabled(false);
				activity_forget_password_getVerification_et
						.setBackgroundResource(R.color.activity_register_getVerification_click_background);
				activity_forget_password_getVerification_et.setText(time + "重发");

				break;
			case TIME_END:
				// TIME_END restores the enabled state, normal colour and hint text, undoing every
				// change a tick made.
				activity_forget_password_getVerification_et.setEnabled(true);
				activity_forget_password_getVerification_et
						.setBackgroundResource(R.color.activity_register_getVerification_background);
				activity_forget_password_getVerification_et
						.setText(getString(R.string.activity_register_getVerification_hint));
				break;

			default:
				break;
			}
			// Returning false lets the Handler's own handleMessage run after this callback.
			return false;
		}
	});

	/**
	 * 获取短信验证码回调函数
	 */
	private AsyncHttpResponseHandler registerCodeHttpHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// Only an HTTP 200 with a body is treated as a reply to parse; anything else falls to
			// the failure branch below.
			if (responseBody != null && statusCode == 200) {

				String response = new String(responseBody);
				Log.i(TAG, "registerCodeHttpHandler request get response = "
						+ response);
				// The body is read as a flat JSON map and success means its responseCode equals
				// HttpStatusEnum.HTTP_OK's value; on success the countdown simply keeps running.
				if (response != null && !response.isEmpty()) {

					Map<String, String> responMap = JSONUtils
							.parseKeyAndValueToMap(response);
					if (responMap != null
							&& HttpStatusEnum.HTTP_OK.getValue().equals(
									responMap.get("responseCode"))) {
						Log.i(TAG, "获取验证码成功");
					} else {
						// Clearing the flag makes the running TimeThread post TIME_END at its next
						// pass, so the user can ask for a new code right away.
						// HttpStatusEnum.getErrorStr turns the returned code into the dialog text
						// when a map was parsed.
						timeRunFlag = false;
						if (responMap != null) {
							String result = HttpStatusEnum.getErrorStr(
									ForgetPasswordActivity.this,
									responMap.get("responseCode"));
							new IOSAlertDialog(ForgetPasswordActivity.this)
									.builder().setMsg(result)
									.setCancelable(true)
									.setCanceledOnTouchOutside(false)
									.setPositiveButton("确定", new OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									}).show();
						} else {
							new IOSAlertDialog(ForgetPasswordActivity.this)
									.builder()
									.setMsg("获取验证码失败")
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
					// An empty 200 body stops the countdown but shows no dialog.
					timeRunFlag = false;
				}
			} else {
				// A non-200 status or missing body also stops the countdown before the generic
				// failure dialog is shown.
				timeRunFlag = false;
				Log.e(TAG,
						"registerCodeHttpHandler server not reply and response code = "
								+ statusCode);

				new IOSAlertDialog(ForgetPasswordActivity.this).builder()
						.setMsg("获取验证码失败").setCancelable(true)
						.setCanceledOnTouchOutside(false)
						.setPositiveButton("确定", new OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).show();
				if (responseBody != null) {
					Log.i(TAG, "registerCodeHttpHandler request get response = "
							+ new String(responseBody));
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			// Transport failures stop the countdown the same way, so every outcome other than an
			// OK responseCode re-enables the code button.
			timeRunFlag = false;
			new IOSAlertDialog(ForgetPasswordActivity.this).builder()
					.setMsg("获取验证码失败").setCancelable(true)
					.setCanceledOnTouchOutside(false)
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
			Log.i(TAG,
					"registerCodeHttpHandler server not reply and response code ="
							+ statusCode);
			if (responseBody != null) {
				Log.i(TAG,
						"registerCodeHttpHandler server not reply and response arg2 ="
								+ new String(responseBody));
			}
		}
	};

	/**
	 * 重置密码回调函数
	 */
	private AsyncHttpResponseHandler reSetPassWordHttpHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// Mirrors the code-request callback but never touches timeRunFlag, so an active
			// countdown keeps running whatever the reset result.
			if (responseBody != null && statusCode == 200) {

				String response = new String(responseBody);
				Log.i(TAG, "reSetPassWordHttpHandler request get response = "
						+ response);
				// If the 200 body is empty this branch has no else, so no dialog is shown and the
				// screen stays as it is.
				if (response != null && !response.isEmpty()) {

					Map<String, String> responMap = JSONUtils
							.parseKeyAndValueToMap(response);
					if (responMap != null
							&& HttpStatusEnum.HTTP_OK.getValue().equals(
									responMap.get("responseCode"))) {
						// On success the screen is closed only when the user confirms the dialog,
						// through finish() in its button listener.
						new IOSAlertDialog(ForgetPasswordActivity.this)
								.builder().setMsg("重置密码成功")
								.setCancelable(true)
								.setCanceledOnTouchOutside(false)
								.setPositiveButton("确定",
										new OnClickListener() {
											@Override
											public void onClick(View v) {
												finish();
											}
										}).show();
					} else {
						// A parsed map with a non-OK code shows the text from
						// HttpStatusEnum.getErrorStr; a body that does not parse shows the generic
						// reset-failed message.
						if (responMap != null) {
							String result = HttpStatusEnum.getErrorStr(
									ForgetPasswordActivity.this,
									responMap.get("responseCode"));
							new IOSAlertDialog(ForgetPasswordActivity.this)
									.builder().setMsg(result)
									.setCancelable(true)
									.setCanceledOnTouchOutside(false)
									.setPositiveButton("确定", new OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									}).show();
						} else {
							new IOSAlertDialog(ForgetPasswordActivity.this)
									.builder()
									.setMsg("重置密码失败")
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
				Log.e(TAG,
						"reSetPassWordHttpHandler server not reply and response code = "
								+ statusCode);

				new IOSAlertDialog(ForgetPasswordActivity.this).builder()
						.setMsg("重置密码失败").setCancelable(true)
						.setCanceledOnTouchOutside(false)
						.setPositiveButton("确定", new OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).show();
				if (responseBody != null) {
					Log.i(TAG,
							"reSetPassWordHttpHandler request get response = "
									+ new String(responseBody));
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			// Network errors and error statuses end here with the generic reset-failed dialog; the
			// entered fields are kept so the user can retry.
			new IOSAlertDialog(ForgetPasswordActivity.this).builder()
					.setMsg("重置密码失败").setCancelable(true)
					.setCanceledOnTouchOutside(false)
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
			Log.i(TAG,
					"reSetPassWordHttpHandler server not reply and response code = "
							+ statusCode);
			if (responseBody != null) {
				Log.i(TAG,
						"reSetPassWordHttpHandler server not reply and response arg2 = "
								+ new String(responseBody));
			}
		}
	};

	/**
	 * 返回上个界面
	 */
	private void backPrevious() {
		// Both header back controls route here, so any cleanup added on leaving the screen belongs
		// in this one place.
		finish();
	}
	
}
