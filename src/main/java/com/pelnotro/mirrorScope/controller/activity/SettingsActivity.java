/*
 * Shows the logged-in doctor's name, hospital, department and avatar from MyPreference, and routes
 * taps on its rows and header to sub-screens, logout, going back or sharing the app. Sharing works
 * in steps. startShare fills the title, description, image path and link fields and opens a sheet
 * of four targets. If the target's client is installed, a ShareImageAsyncTask starts with code 1
 * to 4 and the handler. The handler wraps the delivered bitmap in a UMImage and calls the matching
 * share method, which passes content to the one social service through clickShare. Logout clears
 * stored login data and the models, then opens LoginActivity.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiyukf.unicorn.api.Unicorn;
import com.pelnotro.mirrorScope.ABaseActivity;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.asynctask.ShareImageAsyncTask;
import com.pelnotro.mirrorScope.model.AdModel;
import com.pelnotro.mirrorScope.model.FileModel;
import com.pelnotro.mirrorScope.model.LoginModel;
import com.pelnotro.mirrorScope.model.MedicalModel;
import com.pelnotro.mirrorScope.model.SettingsModel;
import com.pelnotro.mirrorScope.utils.MyConfig;
import com.pelnotro.mirrorScope.utils.MyPreference;
import com.pelnotro.mirrorScope.view.IOSActionSheetDialog;
import com.pelnotro.mirrorScope.view.IOSActionSheetDialog.OnSheetItemClickListener;
import com.pelnotro.mirrorScope.view.IOSActionSheetDialog.SheetItemColor;
import com.pelnotro.mirrorScope.view.IOSAlertDialog;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.List;

/**
 * 个人设置
 * 
 */
public class SettingsActivity extends ABaseActivity implements OnClickListener {

	/**
	 * Used only as the tag for the share result logs in mShareListener.
	 */
	private static final String TAG = SettingsActivity.class.getSimpleName();

	private ImageView include_settings_header_left_iv;
	private TextView include_settings_header_middle_tv;
	private TextView include_settings_header_left_tv;
	private RelativeLayout activity_settings_personalInfo_ll;
	private RelativeLayout activity_settings_about_app_ll;
	private RelativeLayout activity_settings_contact_us_ll;
	private LinearLayout activity_settings_eixt_ll;

	private ImageView activity_settings_personalInfo_headImage;

	private TextView activity_settings_userName_tv;
	private TextView activity_settings_hospital_tv;
	private TextView activity_settings_department_tv;
	private ImageView include_settings_header_share;
	/**
	 * Built once in initView and reused for the logout confirmation; the "not installed" warnings
	 * build their own dialogs.
	 */
	private IOSAlertDialog iosAlertDialog;
	/**
	 * Each share tap replaces this with a new task, so the field refers only to the most recent
	 * one.
	 */
	private ShareImageAsyncTask shareImageAsyncTask;
	/**
	 * Set by the handler just before the share call that reads it.
	 */
	private UMImage localImage;
	/**
	 * Filled by setPersonalInfo and read by startShare, so the share title uses the name from the
	 * last refresh.
	 */
	private String userName;
	//分享
	private String title;
	/**
	 * These share values are fields because the handler reads them later, after the image task
	 * delivers its bitmap.
	 */
	private String description;
	private String imagePath;
	private String shareURL;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// Registers this screen with the application singleton.
		MirrorApplication.getInstance().addActivity(this);
		setTranslucentStatusBar(R.color.include_header_bar_background);
		// initView must run before setPersonalInfo and the setOnClickListener calls below, since
		// both use the views it looks up.
		initView();
		setPersonalInfo();
		activity_settings_personalInfo_ll.setOnClickListener(this);
		activity_settings_about_app_ll.setOnClickListener(this);
		activity_settings_contact_us_ll.setOnClickListener(this);
		activity_settings_eixt_ll.setOnClickListener(this);
		include_settings_header_share.setOnClickListener(this);
		include_settings_header_left_iv.setOnClickListener(this);
		// Every listener is this activity; onClick tells them apart by view id.
		include_settings_header_left_tv.setOnClickListener(this);
		//友盟社交
		configPlatform("YOUR_WX_APP_ID", "YOUR_QQ_APP_ID");
	}

	private void initView() {
		// Built here so the logout branch of onClick can reuse it.
		iosAlertDialog = new IOSAlertDialog(this);
		include_settings_header_middle_tv = (TextView) findViewById(R.id.include_settings_header_middle_tv);
		include_settings_header_middle_tv
				.setText(getString(R.string.include_settings_header_middle_tv));
		include_settings_header_left_iv = (ImageView) findViewById(R.id.include_settings_header_left_iv);
		include_settings_header_left_tv = (TextView) findViewById(R.id.include_settings_header_left_tv);
		include_settings_header_left_tv.setText(R.string.include_header_left_tv);
		include_settings_header_share = (ImageView) findViewById(R.id.include_settings_header_share);
		activity_settings_personalInfo_ll = (RelativeLayout) findViewById(R.id.activity_settings_personalInfo_ll);
		activity_settings_about_app_ll = (RelativeLayout) findViewById(R.id.activity_settings_about_app_ll);
		activity_settings_contact_us_ll = (RelativeLayout) findViewById(R.id.activity_settings_contact_us_ll);
		activity_settings_eixt_ll = (LinearLayout) findViewById(R.id.activity_settings_eixt_ll);
		activity_settings_personalInfo_headImage = (ImageView) findViewById(R.id.activity_settings_personalInfo_headImage);
		activity_settings_userName_tv = (TextView) findViewById(R.id.activity_settings_userName_tv);
		activity_settings_hospital_tv = (TextView) findViewById(R.id.activity_settings_hospital_tv);
		activity_settings_department_tv = (TextView) findViewById(R.id.activity_settings_department_tv);
		include_settings_header_share = (ImageView) findViewById(R.id.include_settings_header_share);
	}

	private void setPersonalInfo() {
		// Each value is read through MyPreference's stored doctor; if getDoctor, getHospital or
		// getDepartment returned null, these chains would throw.
		userName = MyPreference.getInstance(this).getDoctor()
				.getDoctorName();
		String hospitalName = MyPreference.getInstance(this).getDoctor()
				.getHospital().getHospitalName();

		String departmentName = MyPreference.getInstance(this).getDoctor()
				.getDepartment().getDepartmentName();
		String userAvatar = MyPreference.getInstance(this).getDoctor()
				.getDoctorAvatar();
		activity_settings_userName_tv.setText(userName);
		activity_settings_hospital_tv.setText(hospitalName);
		activity_settings_department_tv.setText(departmentName);
		// The avatar path is appended unchanged as a query, e.g. an avatar of "a/b.jpg" gives the
		// download URL followed by "?path=a/b.jpg".
		String patientAvatarURL = MyConfig.getUrlByName("download") + "?path="
				+ userAvatar;
		// ImageLoader fetches the image and sets it on the view, using the shared avatar options
		// from MirrorApplication.
		ImageLoader.getInstance().displayImage(patientAvatarURL,
				activity_settings_personalInfo_headImage,
				MirrorApplication.patientAvatarOptions);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	public void onClick(View v) {
		// Both left header views, icon and text, lead to backPrevious.
		switch (v.getId()) {
		case R.id.activity_settings_personalInfo_ll:
			startSettingsPersonalInfoActivity();
			break;
		case R.id.activity_settings_about_app_ll:
			startSettingsAboutAppActivity();
			break;
		case R.id.activity_settings_contact_us_ll:
			startSettingsContactUsActivity();
			break;
		case R.id.activity_settings_eixt_ll:
			// Only the positive button acts; it calls exitAPP, while the negative button's handler
			// is empty.
			iosAlertDialog.builder().setMsg("是否确定退出登录?")
					.setPositiveButton("确定", new OnClickListener() {

						@Override
						public void onClick(View v) {
							// 退出登录
							exitAPP();
						}
					}).setNegativeButton("取消", new OnClickListener() {

						@Override
						public void onClick(View v) {

						}
					}).show();
			break;
		case R.id.include_settings_header_left_iv:
			backPrevious();
			break;
		case R.id.include_settings_header_left_tv:
			backPrevious();
			break;
		case R.id.include_settings_header_share:
			startShare();
			break;
		default:
			break;
		}
		
	}

	private void startSettingsPersonalInfoActivity() {
		Intent intent = new Intent(this, SettingsPersonalInfoActivity.class);
		// All three child screens use request code 0; onActivityResult branches on the result code
		// alone.
		startActivityForResult(intent, 0);
	}

	private void startSettingsAboutAppActivity() {
		Intent intent = new Intent(this, SettingsAboutAppActivity.class);
		startActivityForResult(intent, 0);
	}

	private void startSettingsContactUsActivity() {
		Intent intent = new Intent(this, SettingsContactUsActivity.class);
		startActivityForResult(intent, 0);
	}
	private void startShare(){
		// The title starts with the cached user name; string concatenation turns a null name into
		// the text "null".
		title=userName+"向你推荐了泰瑞镜下";
		description="显微镜的忠实伴侣，为数字化而生";
		// The logo is fetched from the share API base URL plus a fixed download path.
		imagePath=MyConfig.getShareUrlByName("shareApi")+"file/download?path=logo/jx_logo.jpg";
		shareURL="http://a.app.qq.com/o/simple.jsp?pkgname=com.pelnotro.mirrorScope#opened";
		// Each of the four sheet items checks its client first and passes a code from 1 to 4 that
		// selects the matching case in handler.
		new IOSActionSheetDialog(this).builder().setTitle("分享应用给好友")
				.setCancelable(true)
				.setCanceledOnTouchOutside(true)
				.addSheetItem("微信好友", SheetItemColor.Blue,
						new OnSheetItemClickListener() {

							@Override
							public void onClick(int which) {
								boolean isWeiXin=isWeixinAvailable(SettingsActivity.this);
								// Without the client, only an alert with an OK button appears and
								// no task is started.
								if(isWeiXin==false){
									new IOSAlertDialog(SettingsActivity.this).builder().setMsg("微信客户端没有安装")
									.setPositiveButton("确定", new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											
										}
									}).show();
								}else{
								// Code 1 reaches handler case 1, which shares to a WeChat friend.
								shareImageAsyncTask=new ShareImageAsyncTask(SettingsActivity.this,imagePath,1,handler);
								shareImageAsyncTask.execute();
								
							}
							}
						}).addSheetItem("微信朋友圈", SheetItemColor.Blue,
								new OnSheetItemClickListener() {

									@Override
									public void onClick(int which) {
										boolean isWeiXin=isWeixinAvailable(SettingsActivity.this);
										if(isWeiXin==false){
											new IOSAlertDialog(SettingsActivity.this).builder().setMsg("微信客户端没有安装")
											.setPositiveButton("确定", new OnClickListener() {
												
												@Override
												public void onClick(View v) {
													
												}
											}).show();
										}else{
										// Code 2 reaches handler case 2, which shares to WeChat
										// Moments.
										shareImageAsyncTask=new ShareImageAsyncTask(SettingsActivity.this,imagePath,2,handler);
										shareImageAsyncTask.execute();
										
									}
									}
								}).addSheetItem("QQ好友", SheetItemColor.Blue,
										new OnSheetItemClickListener() {

											@Override
											public void onClick(int which) {
												boolean isQQ=isQQClientAvailable(SettingsActivity.this);
												if(isQQ==false){
													new IOSAlertDialog(SettingsActivity.this).builder().setMsg("QQ客户端没有安装")
													.setPositiveButton("确定", new OnClickListener() {
														
														@Override
														public void onClick(View v) {
															
														}
													}).show();
												}else{
												// Code 3 reaches handler case 3, which shares to a
												// QQ friend.
												shareImageAsyncTask=new ShareImageAsyncTask(SettingsActivity.this,imagePath,3,handler);
												shareImageAsyncTask.execute();
												
											}
											}
										})
				.addSheetItem("QQ空间", SheetItemColor.Blue,
						new OnSheetItemClickListener() {

							@Override
							public void onClick(int which) {
								boolean isQQ=isQQClientAvailable(SettingsActivity.this);
								if(isQQ==false){
									new IOSAlertDialog(SettingsActivity.this).builder().setMsg("QQ客户端没有安装")
									.setPositiveButton("确定", new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											
										}
									}).show();
								}else{
								// Code 4 reaches handler case 4, which shares to QQ Zone.
								shareImageAsyncTask=new ShareImageAsyncTask(SettingsActivity.this,imagePath,4,handler);
								shareImageAsyncTask.execute();
								
							}
							}
						}).show();
	}
	private void backPrevious() {
		// Finishing this activity returns to the one below it on the back stack.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child started above that finishes with result code 1111 makes the header info reload
		// from MyPreference; every other result is ignored.
		switch (resultCode) {
		case 1111:
			setPersonalInfo();
			break;

		default:
			break;
		}

	}

	/**
	 * 退出APP
	 */
	private void exitAPP() {
		// 退出客服登录
		logoutKefu();
		// 清除MyPerference
		MyPreference.getInstance(this).removeLoginSuccess();
		// The stored doctor id and password are removed along with the login flag.
		MyPreference.getInstance(this).removeDoctorId();
		MyPreference.getInstance(this).removePwd();
		// 清除所有数据
		AdModel.getAdModel(this).setModelNull();
		FileModel.getFileModel(this).setModelNull();
		LoginModel.getLoginModel(this).setModelNull();
		MedicalModel.getMedicalModel(this).setModelNull();
		SettingsModel.getSettingsModel(this).setModelNull();
		Intent intent = new Intent(this, LoginActivity.class);
		// This activity is not finished here; LoginActivity is simply started on top.
		startActivity(intent);
	}

	/**
	 * 退出客服
	 */
	private void logoutKefu() {
		// Passing null user info to the Unicorn customer-service SDK ends its user session.
		Unicorn.setUserInfo(null);
			
	}
	//配置平台
	private void configPlatform(String appid,String qq_app_id) {
		// 微信,朋友圈的设置
		UMWXHandler wxHandler = new UMWXHandler(this, appid,
				"YOUR_WX_APP_SECRET");
		// Each handler only takes effect after addToSocialSDK registers it with the SDK.
		wxHandler.addToSocialSDK();
		// 朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(this,
				appid, "YOUR_WX_APP_SECRET");
		// The second WeChat handler uses the same ids; setToCircle(true) is what makes it target
		// Moments instead of a friend.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
		// 添加QQ好友
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this,
				qq_app_id, "YOUR_QQ_APP_KEY");
		qqSsoHandler.addToSocialSDK();
		// 添加QQ空间
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this,
				qq_app_id, "YOUR_QQ_APP_KEY");
		qZoneSsoHandler.addToSocialSDK();
	}
	// 微信好友
		private void shareWXFriend(String title, String description,
				UMImage localImage, String url) {
			WeiXinShareContent weixinContent = new WeiXinShareContent();
			weixinContent.setShareContent(description);
			weixinContent.setTitle(title);
			weixinContent.setTargetUrl(url);
			weixinContent.setShareMedia(localImage);
			// Content is set on the shared controller, so it must be set before clickShare shares
			// it; each share method replaces the content of the one before.
			mController.setShareMedia(weixinContent);
			clickShare(true, SHARE_MEDIA.WEIXIN);
		}
		private void shareWXCircle(String title, String description,
				UMImage localImage, String url) {
			// 设置朋友圈分享的内容
			CircleShareContent circleMedia = new CircleShareContent();
			circleMedia.setShareContent(description);
			circleMedia.setTitle(title);
			circleMedia.setShareMedia(localImage);
			circleMedia.setTargetUrl(url);
			mController.setShareMedia(circleMedia);
			clickShare(true, SHARE_MEDIA.WEIXIN_CIRCLE);
		}
		// qq好友
		private void shareQQ(String title, String description,
				UMImage localImage, String url) {
			QQShareContent qqShareContent = new QQShareContent();
			qqShareContent.setShareContent(description);
			qqShareContent.setTitle(title);
			qqShareContent.setShareMedia(localImage);
			qqShareContent.setTargetUrl(url);
			mController.setShareMedia(qqShareContent);
			clickShare(true, SHARE_MEDIA.QQ);
		}
		// qq空间
		private void shareQZone(String title, String description,
				UMImage localImage, String url) {
			QZoneShareContent qzone = new QZoneShareContent();
			qzone.setShareContent(description);
			qzone.setTargetUrl(url);
			qzone.setTitle(title);
			qzone.setShareMedia(localImage);
			mController.setShareMedia(qzone);
			clickShare(true, SHARE_MEDIA.QZONE);

		}
		
		private void clickShare(boolean isDirectShare, final SHARE_MEDIA platform) {
			// SDK toasts are turned off, so the outcome shows up only in mShareListener's log.
			mController.getConfig().closeToast();
			// true shares straight to the platform with directShare; false uses postShare instead.
			if (isDirectShare) {
				mController.directShare(this, platform, mShareListener);
			} else {
				mController.postShare(this, platform, mShareListener);
			}
		}
		//友盟分享监听 
		private SocializeListeners.SnsPostListener mShareListener = new SocializeListeners.SnsPostListener() {

			@Override
			public void onStart() {

			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int stCode,
					SocializeEntity entity) {
				// The SDK reports success as status code 200; any other code is logged as a
				// failure, and both are logged at error level.
				if (stCode == 200) {
					Log.e(TAG, "分享成功");
				} else {
					Log.e(TAG, "分享失败");
				}
			}
		};
		// 友盟分享
		final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
		
		/**
		 * Created when the activity is constructed, on the main thread, so handleMessage and the
		 * share calls run there. It expects msg.what to be the code given to ShareImageAsyncTask
		 * and msg.obj a Bitmap; unknown codes are ignored.
		 */
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:// 微信好友
					Bitmap bitmap = (Bitmap) msg.obj;
					// The bitmap is wrapped for the SDK and kept in localImage before the share
					// call uses it.
					localImage = new UMImage(SettingsActivity.this, bitmap);
					shareWXFriend(title, description, localImage,
							shareURL);
					break;

				case 2:// 微信朋友圈
					Bitmap bitmap1 = (Bitmap) msg.obj;
					localImage = new UMImage(SettingsActivity.this, bitmap1);
					shareWXCircle(title, description, localImage,
							shareURL);
					break;

				case 3:// qq好友
					Bitmap bitmap2 = (Bitmap) msg.obj;
					localImage = new UMImage(SettingsActivity.this, bitmap2);
					shareQQ(title, description, localImage,
							shareURL);
					break;
				case 4:// qq空间
					Bitmap bitmap3 = (Bitmap) msg.obj;
					localImage = new UMImage(SettingsActivity.this, bitmap3);
					shareQZone(title, description, localImage,
							shareURL);
					break;
				default:
					break;
				}
			};
		};
		/**
		 * Lists every installed package and returns true on the first exact match of the WeChat
		 * client package; it returns false on a null list or no match.
		 */
		private static boolean isWeixinAvailable(Context context) {    
		     final PackageManager packageManager = context.getPackageManager();// 获取packagemanager    
		        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息    
		          if(pinfo != null){    
		            for(int i = 0; i < pinfo.size(); i++){    
		                    String pn = pinfo.get(i).packageName;    
		                    if(pn.equals("com.tencent.mm")){    
		                            return true;       
		                    }    
		            }    
		          }    
		            return false;
		    }
		    /**
		     * Same scan as isWeixinAvailable, checking a different package name.
		     */
		    private static boolean isQQClientAvailable(Context context) {  
		        final PackageManager packageManager = context.getPackageManager();  
		        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);  
		        if (pinfo != null) {  
		            for (int i = 0; i < pinfo.size(); i++) {  
		                String pn = pinfo.get(i).packageName;  
		                // The match is exact, so clients installed under other package names count
		                // as missing.
		                if (pn.equals("com.tencent.mobileqq")) {  
		                    return true;  
		                }  
		            }  
		        }
		        return false;  
		    }
}
