/*
 * Runs the phone sign-up screen: the user enters a phone number, an SMS code and a password, asks
 * the server for a code, then moves on to a details screen. Asking for a code sends a request
 * through LoginModel and starts a background TimeThread. TimeThread counts down 60 seconds and
 * posts each tick to the main-thread handler, which relabels and disables the code button. The
 * volatile timeRunFlag is shared with that thread, so the main thread can stop the countdown early
 * when the code request fails or the screen is destroyed. A text change in any field re-runs the
 * check that styles the confirm button, and register() repeats those checks before passing all
 * three values on.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.pelnotro.mirrorScope.view.IOSAlertDialog;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 注册界面
 * 
 */
public class RegisterActivity extends ABaseActivity implements
		OnClickListener, TextWatcher {

	// =========================调试参数================================
	/** 日志 */
	private static final String TAG = RegisterActivity.class.getSimpleName();
	// =========================组件================================
	// =========================Activity================================
	/** 头标题 */
	private TextView include_register_header_middle_tv;
	/** 头左回退标题 */
	private TextView include_register_header_left_tv;
	/** 头左回退图标 */
	private ImageView include_register_header_left_iv;
	/** 手机号编辑框 */
	private EditText activity_register_phoneNumber_et;
	/** 验证码编辑框 */
	private EditText activity_register_verification_et;
	/** 密码编辑框 */
	private EditText activity_register_password_et;
	/** 获取验证码 */
	private TextView activity_register_getVerification_tv;
	/** 注册确定按钮 */
	private Button activity_register_confirm_bt;
	/** 用户同意协议 */
	private TextView activity_register_userAgreement_commit_tv;
	// =========================变量================================
	/** 定时器标志 */
	private volatile boolean timeRunFlag = true;
	/** 定时器中定时检测正在运行 */
	private final int TIME_RUNNING = 1;
	/** 定时器时间结束 */
	private final int TIME_END = 2;
	/** 注册 */
	private final int REGISTER = 1000;
	/** 手机号 */
	private String phoneNumber;
	/** 验证码 */
	private String verification;
	/** 密码 */
	private String password;
	// =========================方法================================
	/**
	 * 定时器消息处理，更新获取验证码按钮
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		// Runs on the main thread, because the Handler was built while the activity was being
		// constructed there. This lets it change the button, while TimeThread itself never touches
		// a view.
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case TIME_RUNNING:
				// TimeThread stores the remaining seconds under the key "time". With 45, the
				// button reads "45重发" and stays disabled, so no second request can start during
				// the countdown.
				int time = msg.getData().getInt("time");
				activity_register_getVerification_tv
						.setEnabled(false);
				activity_register_getVerification_tv
						.setBackgroundResource(R.color.activity_register_getVerification_click_background);
				activity_register_getVerification_tv.setText(time + "重发");
				break;
			case TIME_END:
				// Restores the clickable state and the original hint, whether the countdown ran
				// out or was stopped through timeRunFlag.
				activity_register_getVerification_tv
						.setEnabled(true);
				activity_register_getVerification_tv
						.setBackgroundResource(R.color.activity_register_getVerification_background);
				activity_register_getVerification_tv
						.setText(getString(R.string.activity_register_getVerification_hint));
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well, and a plain
			// Handler's version does nothing.
			return false;
		}
	});

	/**
	 * 定时器线程
	 */
	class TimeThread implements Runnable {
		/** 时长 */
		private int timeAll = 60;

		@Override
		public void run() {
			// Counts down from 60. For i = 60 to 1, each pass sends a tick and sleeps one second,
			// so the label goes from 60 down to 1. About 60 seconds later, i reaches 0 and the
			// else branch sends TIME_END. If timeRunFlag turns false, say at i = 30, the next pass
			// takes the else branch at once, so the button is freed within about a second.
			for (int i = timeAll; i >= 0; i--) {
				if (i != 0 && timeRunFlag) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putInt("time", i);
					message.setData(bundle);
					message.what = TIME_RUNNING;
					handler.sendMessage(message);
					try {
						// If the sleep is interrupted, the stack trace is printed and the loop
						// moves on to the next tick early.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		MirrorApplication.getInstance().addActivity(this);
		setTranslucentStatusBar(R.color.include_header_bar_background);
		initView();
		// Starts the confirm button with the grey look. onTextChanged switches it once all three
		// fields are valid.
		setButtonBackgroundResource(activity_register_confirm_bt);
		// listener
		activity_register_confirm_bt.setOnClickListener(this);
		activity_register_getVerification_tv.setOnClickListener(this);
		// The same watcher is attached to all three fields, so editing any one of them re-checks
		// all three.
		activity_register_phoneNumber_et.addTextChangedListener(this);
		activity_register_verification_et.addTextChangedListener(this);
		activity_register_password_et.addTextChangedListener(this);
		include_register_header_left_tv.setOnClickListener(this);
		include_register_header_left_iv.setOnClickListener(this);
		activity_register_userAgreement_commit_tv.setOnClickListener(this);

	}

	/**
	 * 绑定布局
	 */
	private void initView() {
		include_register_header_middle_tv = (TextView) findViewById(R.id.include_register_header_middle_tv);
		include_register_header_left_tv = (TextView) findViewById(R.id.include_register_header_left_tv);
		include_register_header_left_tv
				.setText(R.string.include_header_left_tv);
		include_register_header_left_iv = (ImageView) findViewById(R.id.include_register_header_left_iv);

		// 获取验证码
		activity_register_getVerification_tv = (TextView) findViewById(R.id.activity_register_getVerification_tv);

		include_register_header_middle_tv
				.setText(getString(R.string.activity_login_register_tv));

		// 手机号
		activity_register_phoneNumber_et = (EditText) findViewById(R.id.activity_register_phoneNumber_et);
		// 验证码
		activity_register_verification_et = (EditText) findViewById(R.id.activity_register_verification_et);
		// 密码
		activity_register_password_et = (EditText) findViewById(R.id.activity_register_password_et);
		// 确定--注册
		activity_register_confirm_bt = (Button) findViewById(R.id.activity_register_confirm_bt);
		// 用户真实声明
		activity_register_userAgreement_commit_tv = (TextView) findViewById(R.id.activity_register_userAgreement_commit_tv);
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 获取验证码
		case R.id.activity_register_getVerification_tv:
			// Stored in the field because registerCode reads phoneNumber instead of taking an
			// argument.
			phoneNumber = activity_register_phoneNumber_et.getText().toString()
					.trim();
			// An invalid number only shows a dialog. A valid one first sends the code request,
			// then sets the flag and starts a new countdown thread.
			if (!BaseTools.isMobileNO(phoneNumber)) {
				new IOSAlertDialog(this).builder().setCancelable(true)
						.setCanceledOnTouchOutside(false).setMsg("手机号格式不对")
						.setPositiveButton("确定", new OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).show();
			} else {
				// 获取验证码请求
				registerCode();
				// 定时器开关
				timeRunFlag = true;
				// 定时器运行
				new Thread(new TimeThread()).start();
			}
			break;
		// 注册
		case R.id.activity_register_confirm_bt:
			// Only validates and opens the next screen. No registration request is sent from this
			// screen.
			register();
			break;
		// 用户真实声明
		case R.id.activity_register_userAgreement_commit_tv:
			startRegisterUserAgreementActivity();
			break;
		// 头左标题
		case R.id.include_register_header_left_tv:
			backPrevious();
			break;
		// 头左图标
		case R.id.include_register_header_left_iv:
			backPrevious();
			break;
		}
	}

	/**
	 * 用户真实声明
	 */
	private void startRegisterUserAgreementActivity() {
		Intent intent = new Intent().setClass(RegisterActivity.this,
				RegisterUserAgreementActivity.class);
		// Request code 0 is used for both child screens, and onActivityResult ignores it anyway.
		startActivityForResult(intent, 0);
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
		// Re-checks all three fields on every keystroke, whichever field changed. The phone must
		// pass BaseTools.isMobileNO, the code must be non-empty, and the trimmed password must be
		// 6 to 16 ASCII letters or digits. For example, "abc12" fails at 5 characters while
		// "abc123" passes.
		if (BaseTools.isMobileNO(activity_register_phoneNumber_et.getText()
				.toString().trim())
				&& activity_register_verification_et.length() > 0
				&& Pattern.matches("[0-9A-Za-z]{6,16}",
						activity_register_password_et.getText().toString()
								.trim())) {
			activity_register_confirm_bt
					.setBackgroundResource(R.drawable.activity_login_btn_selector);
			activity_register_confirm_bt.setEnabled(true);
		} else {
			// Only the background is reset here and enabled is not touched, so register() repeats
			// the same checks before it acts on a click.
			setButtonBackgroundResource(activity_register_confirm_bt);
		}
	}

	/**
	 * 设置按钮背景
	 * 
	 * @param button
	 */
	private void setButtonBackgroundResource(Button button) {
		button.setBackgroundResource(R.drawable.activity_login_bt_false);
	}

	/**
	 * 注册
	 */
	private void register() {
		// Re-reads all three fields at click time into the fields that
		// startRegisterDetailsActivity sends on.
		phoneNumber = activity_register_phoneNumber_et.getText().toString()
				.trim();
		verification = activity_register_verification_et.getText().toString()
				.trim();
		password = activity_register_password_et.getText().toString().trim();
		// The checks run in a fixed order: network, phone, code, password. Only the first failing
		// check shows its dialog, and the details screen opens only when all of them pass.
		if (!NetHelper.checkNetWorkStatus(RegisterActivity.this)) {
			new IOSAlertDialog(RegisterActivity.this).builder()
					.setCancelable(true).setCanceledOnTouchOutside(false)
					.setMsg("当前网络不可用，请查看网络连接")
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
		} else if (!BaseTools.isMobileNO(phoneNumber)) {
			new IOSAlertDialog(RegisterActivity.this).builder()
					.setCancelable(true).setCanceledOnTouchOutside(false)
					.setMsg("手机号格式不对")
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
		} else if (verification.length() < 1) {
			new IOSAlertDialog(RegisterActivity.this).builder().setMsg("请输入短信验证码")
					.setCancelable(true).setCanceledOnTouchOutside(false)
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
		} else if (!Pattern.matches("[0-9A-Za-z]{6,16}", password)) {
			new IOSAlertDialog(RegisterActivity.this).builder()
					.setMsg("请输入正确的密码(6至16位字母或数字)").setCancelable(true)
					.setCanceledOnTouchOutside(false)
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
		} else {
			startRegisterDetailsActivity();
		}
	}

	/**
	 * 注册详细信息
	 */
	private void startRegisterDetailsActivity() {
		Intent intent = new Intent().setClass(RegisterActivity.this,
				RegisterDetailsActivity.class);
		Bundle bundle = new Bundle();
		// The values travel as intent extras under the keys "phoneNumber", "verification" and
		// "password".
		intent.putExtra("phoneNumber", phoneNumber);
		intent.putExtra("verification", verification);
		intent.putExtra("password", password);
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
	}

	// ====================================网络=======================================
	AsyncHttpResponseHandler registerCodeHttpHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// A reply counts only with status 200 and a non-null body. Anything else is treated as
			// a failed request and stops the countdown.
			if (responseBody != null && statusCode == 200) {
				String response = new String(responseBody);
				Log.i(TAG, "registerCode request get response = " + response);
				// An empty body stops the countdown without showing any dialog.
				if (response == null || response.isEmpty()) {
					timeRunFlag = false;
					return;
				}
				// 解析以key和value进行断开的JSON格式
				Map<String, String> responMap = JSONUtils
						.parseKeyAndValueToMap(response);
				// Success means the parsed "responseCode" equals the value of
				// HttpStatusEnum.HTTP_OK. The countdown then keeps running, so the user has to
				// wait before asking again.
				if (responMap != null
						&& HttpStatusEnum.HTTP_OK.getValue().equals(
								responMap.get("responseCode"))) {
					Log.i(TAG, "获取验证码成功");
				} else {
					// Any other code, or a null map from parsing, clears timeRunFlag. TimeThread
					// then ends within about a second and re-enables the button.
					timeRunFlag = false;
					if (responMap != null) {
						// Turns the server's response code into a readable message through
						// HttpStatusEnum, using this activity as the context.
						String result = HttpStatusEnum.getErrorStr(
								RegisterActivity.this,
								responMap.get("responseCode"));
						new IOSAlertDialog(RegisterActivity.this).builder()
								.setMsg(result).setCancelable(true)
								.setCanceledOnTouchOutside(false)
								.setPositiveButton("确定", new OnClickListener() {
									@Override
									public void onClick(View v) {
									}
								}).show();
					} else {
						new IOSAlertDialog(RegisterActivity.this).builder()
								.setMsg("获取验证码失败").setCancelable(true)
								.setCanceledOnTouchOutside(false)
								.setPositiveButton("确定", new OnClickListener() {
									@Override
									public void onClick(View v) {
									}
								}).show();
					}
				}
			} else {
				// 服务器未正常响应
				timeRunFlag = false;
				Log.e(TAG,
						"registerCode server not reply and response code = "
								+ statusCode);
				new IOSAlertDialog(RegisterActivity.this).builder()
						.setMsg("获取验证码失败").setCancelable(true)
						.setCanceledOnTouchOutside(false)
						.setPositiveButton("确定", new OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).show();
				if (responseBody != null) {
					Log.i(TAG, "registerCode request get response = " + new String(responseBody));
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			// Runs when the request itself fails, and shows the timeout text. Like the failure
			// paths above, it frees the code button by stopping the countdown.
			timeRunFlag = false;
			new IOSAlertDialog(RegisterActivity.this).builder()
					.setMsg(getString(R.string.app_request_timeout))
					.setCancelable(true).setCanceledOnTouchOutside(false)
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
			Log.i(TAG,
					"registerCode server not reply and response code ="
							+ statusCode);
			if (responseBody != null) {
				Log.i(TAG, "registerCode server not reply and response arg2 ="
						+ new String(responseBody));
			}
		}
	};

	public void registerCode() {
		Map<String, String> data = new HashMap<String, String>();
		// Sends the phone number under the key "teleNo". phoneNumber must already be set, which
		// onClick does just before calling this.
		data.put("teleNo", phoneNumber);
		LoginModel.getLoginModel(this)
				.registerCodeModel(registerCodeHttpHandler, data);
	}

	// ====================================头左回退=====================================
	/**
	 * 头左回退
	 */
	private void backPrevious() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode is checked. REGISTER (1000) returned from either child screen closes
		// this screen too, and any other result leaves it open.
		switch (resultCode) {
		case REGISTER:
			backPrevious();
			break;
		}
	}

}
