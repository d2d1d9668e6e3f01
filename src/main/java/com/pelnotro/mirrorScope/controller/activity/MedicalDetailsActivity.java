/*
 * Shows the details of one medical record fetched by recordId and lets the current doctor view a
 * report, pick images for a new report, or send the record on for remote consultation. onCreate
 * binds the views and an empty picture adapter, then setPtrFrameInfo starts an automatic
 * pull-to-refresh whose callback calls getMedicalDetail. The response handler parses a
 * MedicalDetailDr, and setMedicalDetailDrInfo fills the text fields, builds image URLs, adds extra
 * attribute rows and decides which action buttons show. Checkboxes in each image grid add or
 * remove server paths in three shared selection lists, and outReport turns those lists into a
 * report-creation URL opened in WebViewActivity. Results from child screens either trigger a
 * process-status check, which reloads when the status changed, or hide the actions and reload;
 * back navigation hands recordId and processStatus back to the list screen.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.common.util.JSONUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnotro.mirrorScope.ABaseActivity;
import com.pelnotro.mirrorScope.ActivityManager;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.bean.MedicalDetailDr;
import com.pelnotro.mirrorScope.bean.MedicalValue1;
import com.pelnotro.mirrorScope.camera.AlbumItemAtyForJs;
import com.pelnotro.mirrorScope.model.MedicalModel;
import com.pelnotro.mirrorScope.utils.DateUtil;
import com.pelnotro.mirrorScope.utils.DisplayUtil;
import com.pelnotro.mirrorScope.utils.HttpStatusEnum;
import com.pelnotro.mirrorScope.utils.MD5Util;
import com.pelnotro.mirrorScope.utils.MyConfig;
import com.pelnotro.mirrorScope.utils.MyPreference;
import com.pelnotro.mirrorScope.utils.PaserJson;
import com.pelnotro.mirrorScope.view.CustomProgressDialog;
import com.pelnotro.mirrorScope.view.IOSActionSheetDialog;
import com.pelnotro.mirrorScope.view.IOSActionSheetDialog.OnSheetItemClickListener;
import com.pelnotro.mirrorScope.view.IOSActionSheetDialog.SheetItemColor;
import com.pelnotro.mirrorScope.view.IOSAlertDialog;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One onClick in this activity serves every header and action button and dispatches on the view
 * id.
 */
@SuppressLint("InflateParams")
public class MedicalDetailsActivity extends ABaseActivity implements
		OnClickListener {

	private static final String TAG = MedicalDetailsActivity.class
			.getSimpleName();
	/**
	 * Matched with contains() against the doctor's role code string, so any role code that
	 * includes this text qualifies.
	 */
	private static final String ROLE_JCYS = "ROLE_JCYS"; // 结论发布权限code
	/**
	 * The only message mMainHandler acts on; it is sent after the main picture list is filled and
	 * from every adapter constructor.
	 */
	private static final int UPDATE_GRIDVIEW = 1000;// 更新Gridview界面

	/**
	 * Intent extras, read only in onCreate; when absent, recordId stays null and isNewMedicalFlag
	 * stays false.
	 */
	private Bundle bundle;
	private TextView include_register_header_middle_tv,
			include_register_header_left_tv,
			/** 申请用户姓名 */
			activity_medical_details_doctor_userName_tv,
			/** 申请单位 */
			activity_medical_details_doctor_hospital_tv,
			/** 申请科室 */
			activity_medical_details_doctor_department_tv,
			/** 病人姓名 */
			activity_medical_exist_userName_tv,
			/** 病人性别 */
			activity_medical_exist_sex_tv,
			/** 病人年龄 */
			activity_medical_exist_age_tv,
			/** 检查时间 */
			activity_medical_details_tmie_tv,
			/** 临床诊断value */
			activity_medical_details_clinical_value_tv,
			/** 病人ID */
			activity_medical_exist_patientNumber_value_tv,
			/** 就诊号 */
			activity_medical_exist_hospitalizationNumber_value_tv,
			/** 病历号 */
			activity_medical_exist_medicalRecord_value_tv,
			/** 检查图像为空提示 */
			activity_medical_details_gridview_nodata_tv;

	private ImageView include_register_header_left_iv;

	private GridView activity_medical_details_gridview;

	private LinearLayout activity_medical_details_ll6,
			activity_medical_details_ll7;

	/**
	 * Extra attributes of the record; setMedicalDetailDrInfo renders attrType 1 as a text row and
	 * attrType 4 as an image grid and skips every other type.
	 */
	private List<MedicalValue1> otherInfo;

	private Button activity_medical_details_check_report_bt,
			activity_medical_details_remote_bt,
			activity_medical_details_reports_bt;

	private ScrollView activity_medical_details_sl;

	/** 其它属性 */
	private LinearLayout activity_medical_details_otherinfo;

	private PtrClassicFrameLayout mPtrFrame;

	private MedicalDetailsGridViewAdapter myAdapter;

	/**
	 * Copied from the latest MedicalDetailDr on each load; shareId is also handed to the
	 * image-attribute adapters and appended to the report URLs.
	 */
	private String patientName, patientAge, patientSex, hospitalName,
			departmentName, doctorName, medicalConclusion, shareId,
			medicalPictures;

	/**
	 * Epoch milliseconds from the server, wrapped in a Date before formatting.
	 */
	private long medicalDate = 0L;

	private CustomProgressDialog loadingDialog;

	/** 图片列表 */
	private ArrayList<String> medicalNewListData;

	/** 生成报告图片集合 */
	private ArrayList<String> createReportImages, createReportImages_left,
			createReportImages_right;

	/**
	 * 诊收状态 0表示已经诊收 1表示未诊收
	 */
	private int reportStatus, isEnterprise, isBase, processStatus,
			newProcessStatus;

	/**
	 * 添加人ID
	 */
	private String assignee;

	/**
	 * 唯一key
	 */
	private String medicalKey;

	/**
	 * Sent with every detail and status request and passed on to the group-choosing screen and
	 * back to the list screen.
	 */
	private String recordId;

	/** 是否是新建诊断病例 */
	private boolean isNewMedicalFlag;

	/**
	 * 病人ID
	 */
	private String patientNo;

	/**
	 * 住院号
	 */
	private String admissionNo;

	/**
	 * 病历号
	 */
	private String recordNo;

	/**
	 * Order matters: views are looked up before listeners are attached, and the adapter is bound
	 * to the still-empty list before setPtrFrameInfo starts the first load, so the load can fill
	 * that same list in place.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_details);
		MirrorApplication.getInstance().addActivity(this);
		setTranslucentStatusBar(R.color.include_header_bar_background);

		// Allocated here so outReport and the checkbox listeners never meet a null list before the
		// first load; every load replaces them again.
		createReportImages = new ArrayList<String>();
		createReportImages_left = new ArrayList<String>();
		createReportImages_right = new ArrayList<String>();
		// 初始化view
		initView();

		activity_medical_details_check_report_bt.setOnClickListener(this);
		activity_medical_details_remote_bt.setOnClickListener(this);
		include_register_header_left_iv.setOnClickListener(this);
		include_register_header_left_tv.setOnClickListener(this);
		activity_medical_details_reports_bt.setOnClickListener(this);

		bundle = getIntent().getExtras();
		if (bundle != null) {
			recordId = bundle.getString("recordId");
			isNewMedicalFlag = bundle
					.getBoolean("isNewMedical");
		}

		medicalNewListData = new ArrayList<String>();

		// The adapter keeps a reference to medicalNewListData rather than a copy;
		// "medical_pictures" sends checked images to createReportImages and makes a tap open the
		// album viewer, and a null shareId is enough because this grid never takes the
		// path_combine branch.
		myAdapter = new MedicalDetailsGridViewAdapter(
				MedicalDetailsActivity.this, medicalNewListData,
				"medical_pictures", null);
		activity_medical_details_gridview.setAdapter(myAdapter);

		// Starts the pull-to-refresh setup, which also triggers the first network load.
		setPtrFrameInfo();
	}

	/**
	 * Must run before any other method touches the view fields. The loading dialog can be
	 * dismissed with back but not by touching outside it.
	 */
	private void initView() {
		include_register_header_middle_tv = (TextView) findViewById(R.id.include_register_header_middle_tv);
		include_register_header_middle_tv
				.setText(getString(R.string.activity_medical_details_title));
		include_register_header_left_tv = (TextView) findViewById(R.id.include_register_header_left_tv);
		include_register_header_left_tv
				.setText(getString(R.string.include_header_left_tv));
		include_register_header_left_iv = (ImageView) findViewById(R.id.include_register_header_left_iv);
		activity_medical_details_tmie_tv = (TextView) findViewById(R.id.activity_medical_details_tmie_tv);
		activity_medical_details_gridview = (GridView) findViewById(R.id.activity_medical_details_gridview);
		activity_medical_details_check_report_bt = (Button) findViewById(R.id.activity_medical_details_check_report_bt);
		activity_medical_details_remote_bt = (Button) findViewById(R.id.activity_medical_details_remote_bt);
		activity_medical_details_reports_bt = (Button) findViewById(R.id.activity_medical_details_reports_bt);
		activity_medical_exist_userName_tv = (TextView) findViewById(R.id.activity_medical_exist_userName_tv);
		activity_medical_exist_sex_tv = (TextView) findViewById(R.id.activity_medical_exist_sex_tv);
		activity_medical_exist_age_tv = (TextView) findViewById(R.id.activity_medical_exist_age_tv);
		activity_medical_details_doctor_hospital_tv = (TextView) findViewById(R.id.activity_medical_details_doctor_hospital_tv);
		activity_medical_details_doctor_department_tv = (TextView) findViewById(R.id.activity_medical_details_doctor_department_tv);
		activity_medical_details_doctor_userName_tv = (TextView) findViewById(R.id.activity_medical_details_doctor_userName_tv);
		activity_medical_details_clinical_value_tv = (TextView) findViewById(R.id.activity_medical_details_clinical_value_tv);
		activity_medical_details_otherinfo = (LinearLayout) findViewById(R.id.activity_medical_details_otherinfo);
		activity_medical_details_gridview_nodata_tv = (TextView) findViewById(R.id.activity_medical_details_gridview_nodata_tv);
		activity_medical_details_ll6 = (LinearLayout) findViewById(R.id.activity_medical_details_ll6);
		activity_medical_details_ll7 = (LinearLayout) findViewById(R.id.activity_medical_details_ll7);
		activity_medical_details_sl = (ScrollView) findViewById(R.id.activity_medical_details_sl);
		activity_medical_exist_patientNumber_value_tv = (TextView) findViewById(R.id.activity_medical_exist_patientNumber_value_tv);
		activity_medical_exist_medicalRecord_value_tv = (TextView) findViewById(R.id.activity_medical_exist_medicalRecord_value_tv);
		activity_medical_exist_hospitalizationNumber_value_tv = (TextView) findViewById(R.id.activity_medical_exist_hospitalizationNumber_value_tv);

		loadingDialog = new CustomProgressDialog(MedicalDetailsActivity.this,
				R.style.Translucent_NoTitle);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setCancelable(true);
	}

	/**
	 * 设置病例详情信息
	 */
	private void setMedicalDetailDrInfo(MedicalDetailDr medicalDetailDr) {

		// New lists on every load drop any image selections made before the refresh.
		createReportImages = new ArrayList<String>();
		createReportImages_left = new ArrayList<String>();
		createReportImages_right = new ArrayList<String>();

		patientName = medicalDetailDr.getPatientName();
		patientAge = medicalDetailDr.getPatientAge();
		patientSex = medicalDetailDr.getPatientSex();
		medicalDate = medicalDetailDr.getMedicalDate();
		// medicalDate is taken as epoch milliseconds; 0 becomes the start of 1970.
		Date date = new Date(medicalDate);
		String smedicalDate = DateUtil.getDayNameAndMinute(date);
		hospitalName = medicalDetailDr.getHospitalName();
		departmentName = medicalDetailDr.getDepartmentName();
		doctorName = medicalDetailDr.getDoctorName();
		medicalConclusion = medicalDetailDr.getMedicalConclusion();
		medicalPictures = medicalDetailDr.getMedicalPictures();
		otherInfo = medicalDetailDr.getOtherInfo();
		reportStatus = medicalDetailDr.getReportStatus();
		isEnterprise = medicalDetailDr.getIsEnterprise();
		assignee = medicalDetailDr.getAssignee();
		isBase = medicalDetailDr.getIsBase();
		medicalKey = medicalDetailDr.getMedicalKey();
		shareId = medicalDetailDr.getShareId();
		patientNo = medicalDetailDr.getPatientNo();
		admissionNo = medicalDetailDr.getAdmissionNo();
		recordNo = medicalDetailDr.getRecordNo();
		processStatus = medicalDetailDr.getProcessStatus();

		activity_medical_exist_userName_tv.setText(patientName);
		// "0" shows 男; any other value shows 女.
		activity_medical_exist_sex_tv.setText((patientSex.equals("0")) ? "男"
				: "女");

		activity_medical_exist_age_tv.setText(patientAge);
		activity_medical_details_tmie_tv.setText(smedicalDate);
		activity_medical_details_doctor_hospital_tv.setText(hospitalName);
		activity_medical_details_doctor_department_tv.setText(departmentName);
		activity_medical_details_doctor_userName_tv.setText(doctorName);
		activity_medical_exist_patientNumber_value_tv.setText(patientNo);
		activity_medical_exist_hospitalizationNumber_value_tv
				.setText(admissionNo);
		activity_medical_exist_medicalRecord_value_tv.setText(recordNo);

		activity_medical_details_clinical_value_tv.setText(medicalConclusion);
		// The picture field is a comma-separated list of server paths. For example "a.jpg,b.jpg"
		// becomes two entries "<download>?path=a.jpg" and "<download>?path=b.jpg", and the
		// checkbox listener later recovers each path from after "?path=". An empty or null value
		// shows the no-data text and leaves the list from a previous load as it was.
		if (!"".equals(medicalPictures) && medicalPictures != null) {
			medicalNewListData.clear();
			activity_medical_details_gridview_nodata_tv.setVisibility(View.GONE);
			String[] pictureArray = medicalPictures
					.split("\\,");
			for (String picture : pictureArray) {
				String pictureURL = MyConfig.getUrlByName("download")
						+ "?path=" + picture;
				medicalNewListData.add(pictureURL);
			}
			// The message is handled after this method returns, so the grid is measured and
			// redrawn only once the button visibility below has been set; getView reads that
			// visibility to decide whether checkboxes show.
			Message message = new Message();
			message.what = UPDATE_GRIDVIEW;
			mMainHandler.sendMessage(message);

		} else {
			activity_medical_details_gridview_nodata_tv
					.setVisibility(View.VISIBLE);
		}

		// Rows are cleared only when the new list has entries, so an empty list leaves rows from
		// an earlier load in place.
		if (!otherInfo.isEmpty()) {
			activity_medical_details_otherinfo.removeAllViews();

			for (MedicalValue1 medicalOtherInfo : otherInfo) {
				switch (medicalOtherInfo.getAttrType()) {
				case 1:// 字符串
					activity_medical_details_otherinfo
							.addView(createStringView(medicalOtherInfo));
					break;
				case 4:// 图片
					activity_medical_details_otherinfo
							.addView(createImageView(medicalOtherInfo));
					break;

				default:
					break;
				}
			}
		}
		// 诊收状态 0表示已经诊收 1表示未诊收
		if (reportStatus == 1) {
			// Not yet received (reportStatus 1): only the view-report button shows. A received
			// record gets actions below only when the stored assignee equals the current doctor's
			// id; otherwise visibility is left as it was.
			activity_medical_details_check_report_bt.setVisibility(View.VISIBLE);
			activity_medical_details_ll6.setVisibility(View.GONE);
			activity_medical_details_remote_bt.setVisibility(View.GONE);
			activity_medical_details_reports_bt.setVisibility(View.GONE);
			activity_medical_details_ll7.setVisibility(View.GONE);
		} else if (reportStatus == 0 && assignee != null
				&& assignee.equals(MyPreference.getInstance(this).getDoctor().getDoctorId())) {
			// 添加人
			if (isEnterprise == 0) {// 机构
				// Institution record: the report button and ll6 show, remote consultation stays
				// hidden.
				activity_medical_details_check_report_bt.setVisibility(View.GONE);
				activity_medical_details_ll6.setVisibility(View.VISIBLE);
				activity_medical_details_remote_bt.setVisibility(View.GONE);
				activity_medical_details_reports_bt.setVisibility(View.VISIBLE);
				activity_medical_details_ll7.setVisibility(View.GONE);
			} else if (isEnterprise == 1) {// 企业
				if (isBase == 1) {// 基地
					// Enterprise base record: all actions show only for a role containing
					// ROLE_JCYS; without that role this branch changes no visibility at all.
					if (MyPreference.getInstance(this).getDoctor().getRoleCode()
							.contains(ROLE_JCYS)) {
						activity_medical_details_check_report_bt.setVisibility(View.GONE);
						activity_medical_details_ll6.setVisibility(View.VISIBLE);
						activity_medical_details_remote_bt.setVisibility(View.VISIBLE);
						activity_medical_details_reports_bt.setVisibility(View.VISIBLE);
						activity_medical_details_ll7.setVisibility(View.VISIBLE);
					}
				} else if (isBase == 0) {// 门诊
					// Enterprise outpatient record: the same layout as the institution case.
					activity_medical_details_check_report_bt.setVisibility(View.GONE);
					activity_medical_details_ll6.setVisibility(View.VISIBLE);
					activity_medical_details_remote_bt.setVisibility(View.GONE);
					activity_medical_details_reports_bt.setVisibility(View.VISIBLE);
					activity_medical_details_ll7.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * 创建文本view
	 * 
	 * @return
	 */
	private View createStringView(MedicalValue1 medicalOtherInfo) {
		// Inflated without a parent, so layout params are set explicitly to full width and wrapped
		// height.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		View view = LayoutInflater.from(MedicalDetailsActivity.this).inflate(
				R.layout.activity_medical_details_chilren_string, null);

		view.setLayoutParams(lp);

		// 初始化view
		TextView name = (TextView) view
				.findViewById(R.id.activity_medical_details_chilren_string_tv);
		TextView value = (TextView) view
				.findViewById(R.id.activity_medical_details_chilren_string_value_tv);

		name.setText(medicalOtherInfo.getAttrNameC());
		value.setText(medicalOtherInfo.getAttrValue());

		return view;
	}

	/**
	 * 创建图片view
	 * 
	 * @return
	 */
	private View createImageView(MedicalValue1 medicalOtherInfo) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// Each image attribute gets its own grid and adapter. attrNameE decides which selection
		// list its checked images go to and what a tap or long press does.
		View view = LayoutInflater.from(MedicalDetailsActivity.this).inflate(
				R.layout.activity_medical_details_chilren_image, null);

		view.setLayoutParams(lp);

		// 初始化view
		TextView name = (TextView) view
				.findViewById(R.id.activity_medical_details_chilren_image_tv);
		TextView noData = (TextView) view
				.findViewById(R.id.activity_medical_details_chilren_image_no_Data);
		GridView gridView = (GridView) view
				.findViewById(R.id.activity_medical_details_chilren_image_gridview);

		name.setText(medicalOtherInfo.getAttrNameC());

		/** 图片列表 */
		ArrayList<String> imageListData = new ArrayList<String>();

		String otherInfoImage = medicalOtherInfo.getAttrValue();

		// Same comma-splitting and download URL building as the main picture list; an empty or
		// null value shows the row's no-data text.
		if (!"".equals(otherInfoImage) && otherInfoImage != null) {
			noData.setVisibility(View.GONE);
			String[] pictureArray = otherInfoImage
					.split("\\,");
			for (String picture : pictureArray) {
				String pictureURL = MyConfig.getUrlByName("download")
						+ "?path=" + picture;
				imageListData.add(pictureURL);
			}
		} else {
			noData.setVisibility(View.VISIBLE);
		}

		// The constructor also posts UPDATE_GRIDVIEW, which refreshes the main grid, not this one;
		// this grid's height is set directly on the next line.
		MedicalDetailsGridViewAdapter imageAdapter = new MedicalDetailsGridViewAdapter(
				MedicalDetailsActivity.this, imageListData,
				medicalOtherInfo.getAttrNameE(), shareId);
		gridView.setAdapter(imageAdapter);
		setListViewHeightBasedOnChildren(gridView);
		imageAdapter.notifyDataSetChanged();

		return view;
	}

	/**
	 * Created on the main thread as a field initialiser, so messages run on the UI thread; any
	 * code other than UPDATE_GRIDVIEW is ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mMainHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_GRIDVIEW:
				notifyDataSetChangedGridView();
				break;

			}
		}
	};

	/**
	 * Load-more is always refused, and a refresh may start only when the content can be pulled
	 * down. Every load path ends in refreshComplete, either at once or when the user presses the
	 * dialog button.
	 */
	private void setPtrFrameInfo() {
		mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.activity_medical_details_ptr);
		mPtrFrame.setLastUpdateTimeRelateObject(this);
		mPtrFrame.setPtrHandler(new PtrHandler2() {
			@Override
			public boolean checkCanDoLoadMore(PtrFrameLayout frame,
					View content, View footer) {
				return false;
			}

			@Override
			public boolean checkCanDoRefresh(final PtrFrameLayout frame,
					final View content, final View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}

			@Override
			public void onLoadMoreBegin(PtrFrameLayout frame) {

			}

			@Override
			public void onRefreshBegin(final PtrFrameLayout frame) {
				// The 10 ms delay puts the request after the refresh header has started animating.
				mPtrFrame.postDelayed(new Runnable() {
					@Override
					public void run() {
						getMedicalDetail();
					}
				}, 10);
			}
		});
		// autoRefresh runs onRefreshBegin, which performs the first fetch; the same trigger
		// reloads the page after a report is created or the process status changes.
		mPtrFrame.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPtrFrame.autoRefresh();
			}
		}, 10);
	}

	/**
	 * 根据病例ID获取病例详情
	 */
	private void getMedicalDetail() {
		// userType is always "0" and the user id is the logged-in doctor's id from preferences.
		Map<String, String> data = new HashMap<String, String>();
		data.put("recordId", recordId);
		data.put("userId", MyPreference.getInstance(
				MedicalDetailsActivity.this).getDoctor().getDoctorId());
		data.put("userType", "0");
		MedicalModel.getMedicalModel(MedicalDetailsActivity.this)
				.medicalDetailModel(getMedicalDetailHttpHandler, data);
	}

	/**
	 * 获取病例详情
	 */
	private AsyncHttpResponseHandler getMedicalDetailHttpHandler = new AsyncHttpResponseHandler() {
		// Only a 200 status with a body is parsed. A blank body ends the refresh silently, and
		// every error case shows a dialog whose button ends the refresh.
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (responseBody != null && statusCode == HttpStatus.SC_OK) {
				String response = new String(responseBody);
				Log.i(TAG, "getMedicalDetailHttpHandler request get response = "
						+ response);
				if (response != null && !response.isEmpty()) {
					Map<String, String> responMap = JSONUtils
							.parseKeyAndValueToMap(response);
					// The record is parsed only when responseCode equals HttpStatusEnum.HTTP_OK's
					// value; any other code goes to the error dialog branch.
					if (responMap != null
							&& responMap.get("responseCode").equals(
									HttpStatusEnum.HTTP_OK.getValue())) {
						PaserJson pJson = new PaserJson();
						MedicalDetailDr medicalDetailDr = pJson
								.getMedicalDetailDr(responMap.get("returnObject"));
						// A null parse ends the refresh but leaves the scroll view in its previous
						// visibility.
						if (medicalDetailDr == null) {
							Log.i(TAG,
									"getMedicalDetailHttpHandler request get response is null");
							mPtrFrame.refreshComplete();
						} else {
							// 设置已成功获取的患者信息
							setMedicalDetailDrInfo(medicalDetailDr);
							// The scroll view is made visible only after a record has been
							// applied, then scrolled to y = 20.
							mPtrFrame.refreshComplete();
							activity_medical_details_sl
									.setVisibility(View.VISIBLE);
							activity_medical_details_sl.smoothScrollTo(0, 20);
						}
					} else if (responMap != null) {
						// The server's response code is turned into readable text by
						// HttpStatusEnum; the pull header stays until OK is pressed.
						String result = HttpStatusEnum.getErrorStr(
								MedicalDetailsActivity.this,
								responMap.get("responseCode"));
						new IOSAlertDialog(MedicalDetailsActivity.this)
								.builder()
								.setMsg(result)
								.setPositiveButton(
										"确定",
										new OnClickListener() {
											@Override
											public void onClick(View v) {
												mPtrFrame.refreshComplete();
											}
										}).show();
					} else {
						// The body could not be parsed into a map, so a generic load-failure
						// message is shown.
						new IOSAlertDialog(MedicalDetailsActivity.this)
								.builder()
								.setMsg("加载数据失败")
								.setPositiveButton(
										"确定",
										new OnClickListener() {
											@Override
											public void onClick(View v) {
												mPtrFrame.refreshComplete();
											}
										}).show();
					}
				} else {
					mPtrFrame.refreshComplete();
				}
			} else {
				// Non-200 statuses or a null body land here; the body, if present, is only logged.
				Log.e(TAG,
						"getMedicalDetailHttpHandler server not reply and response code = "
								+ statusCode);
				new IOSAlertDialog(MedicalDetailsActivity.this)
						.builder()
						.setMsg("加载数据失败")
						.setPositiveButton(
								"确定",
								new OnClickListener() {
									@Override
									public void onClick(View v) {
										mPtrFrame.refreshComplete();
									}
								}).show();
				if (responseBody != null) {
					Log.i(TAG,
							"getMedicalDetailHttpHandler request get response = "
									+ new String(responseBody));
				}
			}
		}

		// Network failures show the timeout string, and pressing OK ends the refresh.
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			new IOSAlertDialog(MedicalDetailsActivity.this)
					.builder()
					.setMsg(getString(R.string.app_request_timeout))
					.setPositiveButton("确定",
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									mPtrFrame.refreshComplete();
								}
							}).show();
			Log.i(TAG,
					"getMedicalDetailHttpHandler server not reply and response code ="
							+ statusCode);
			if (responseBody != null) {
				Log.i(TAG,
						"getMedicalDetailHttpHandler server not reply and response arg2 = "
								+ new String(responseBody));
			}
		}
	};
	
	/**
	 * onDestroy and onStart only call through to the base class.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	}

	@Override
	public void onClick(View v) {
		// Both the header arrow and the header text go back the same way.
		switch (v.getId()) {
		case R.id.activity_medical_details_check_report_bt:
			checkReport();
			break;
		case R.id.activity_medical_details_remote_bt:
			startChooseDoctorsActivity();
			break;
		case R.id.activity_medical_details_reports_bt:
			outReport();
			break;
		case R.id.include_register_header_left_iv:
			backPrevious();
			break;
		case R.id.include_register_header_left_tv:
			backPrevious();
			break;
		}
	}

	/**
	 * 查看报告
	 */
	private void checkReport() {

		// Builds a login URL from the stored phone and the MD5 of the stored password, with
		// "report_view_" + medicalKey + shareId as the page to open, and shows it in
		// WebViewActivity.
		String userID = MyPreference.getInstance(MedicalDetailsActivity.this)
				.getPhone();
		String passWord = MyPreference.getInstance(MedicalDetailsActivity.this)
				.getPwd();
		passWord = MD5Util.MD5(passWord);

		String url = MyConfig.getShareUrlByName("shareDoctorWeb")
				+ "login?userId=" + userID + "&key=" + passWord + "&url="
				+ "report_view_" + medicalKey + shareId;

		String title = "查看报告";
		openBrowser(url, title);
	}

	/**
	 * 出报告
	 */
	private void outReport() {

		// At least one image must be checked in any of the three lists; otherwise a hint dialog
		// shows and nothing opens.
		if (createReportImages.isEmpty() && createReportImages_left.isEmpty()
				&& createReportImages_right.isEmpty()) {
			new IOSAlertDialog(MedicalDetailsActivity.this).builder()
					.setMsg("请至少选择一个图像,勾选图像右上角进行选择")
					.setPositiveButton("确定",
							new OnClickListener() {
								@Override
								public void onClick(View v) {
								}
							}).show();
			return;
		}

		String userID = MyPreference.getInstance(MedicalDetailsActivity.this)
				.getPhone();
		String passWord = MyPreference.getInstance(MedicalDetailsActivity.this)
				.getPwd();
		passWord = MD5Util.MD5(passWord);

		String url = MyConfig.getShareUrlByName("shareDoctorWeb")
				+ "login?userId=" + userID + "&key=" + passWord + "&url=";

		// The first parameter must not start with "&", so later prefixes are shortened when
		// earlier lists are empty. For example, centre ["p1","p2"] with left ["L1"] gives
		// "?images=p1,p2&left=L1"; empty centre with left ["L1"] and right ["R1"] gives
		// "?left=L1&right=R1"; only right ["R1"] gives "?right=R1".
		String urlCode = "report_create_" + medicalKey + shareId + "?";

		String images = "images=";
		String left = "&left=";
		String right = "&right=";

		if (!createReportImages.isEmpty()) {
			for (String img : createReportImages) {
				images += img + ",";
			}
			// Drops the trailing comma added by the loop.
			images = images.substring(0, images.length() - 1);
			urlCode += images;
		}

		if (createReportImages.isEmpty()) {
			left = "left=";
		}
		if (!createReportImages_left.isEmpty()) {
			for (String img : createReportImages_left) {
				left += img + ",";
			}
			left = left.substring(0, left.length() - 1);
			urlCode += left;
		}

		if (createReportImages.isEmpty() && createReportImages_left.isEmpty()) {
			right = "right=";
		}
		if (!createReportImages_right.isEmpty()) {
			for (String img : createReportImages_right) {
				right += img + ",";
			}
			right = right.substring(0, right.length() - 1);
			urlCode += right;
		}
		String title = "出报告";
		// The whole report path is the value of the url= parameter, so it is URL-encoded to keep
		// its ?, & and = from being read as parts of the login URL.
		openBrowser(url + URLEncoder.encode(urlCode), title);
	}

	/**
	 * 获取病例处理状态
	 */
	private void getMedicalProcessStatus() {
		// Sends the same request as getMedicalDetail but to a handler that reads only
		// processStatus.
		Map<String, String> data = new HashMap<String, String>();
		data.put("recordId", recordId);
		data.put("userId", MyPreference.getInstance(
				MedicalDetailsActivity.this).getDoctor().getDoctorId());
		data.put("userType", "0");
		MedicalModel.getMedicalModel(MedicalDetailsActivity.this)
				.medicalDetailModel(getMedicalProcessStatusHttpHandler, data);
	}

	/**
	 * 获取病例处理状态
	 */
	private AsyncHttpResponseHandler getMedicalProcessStatusHttpHandler = new AsyncHttpResponseHandler() {
		// No pull refresh is running here, so no branch calls refreshComplete. A blank body is
		// ignored, and errors show dialogs whose button does nothing.
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (responseBody != null && statusCode == HttpStatus.SC_OK) {
				String response = new String(responseBody);
				Log.i(TAG, "getMedicalDetailHttpHandler request get response = "
						+ response);
				if (response != null && !response.isEmpty()) {
					Map<String, String> responMap = JSONUtils
							.parseKeyAndValueToMap(response);
					if (responMap != null
							&& responMap.get("responseCode").equals(
									HttpStatusEnum.HTTP_OK.getValue())) {
						PaserJson pJson = new PaserJson();
						MedicalDetailDr medicalDetailDr = pJson
								.getMedicalDetailDr(responMap.get("returnObject"));
						if (medicalDetailDr == null) {
							Log.i(TAG,
									"getMedicalDetailHttpHandler request get response is null");
						} else {
							// processStatus itself changes only when a full reload runs
							// setMedicalDetailDrInfo; until then it holds the value from the last
							// load.
							newProcessStatus = medicalDetailDr
									.getProcessStatus();
							// A changed status reloads the whole page through the pull-to-refresh
							// path, which also resets the visible actions.
							if (newProcessStatus != processStatus) {
								// 刷新数据
								mPtrFrame.postDelayed(new Runnable() {
									@Override
									public void run() {
										mPtrFrame.autoRefresh();
									}
								}, 10);
							}
						}
					} else if (responMap != null) {
						// Same code-to-text mapping as the detail handler; the OK button only
						// closes the dialog.
						String result = HttpStatusEnum.getErrorStr(
								MedicalDetailsActivity.this,
								responMap.get("responseCode"));
						new IOSAlertDialog(MedicalDetailsActivity.this)
								.builder()
								.setMsg(result)
								.setPositiveButton(
										"确定",
										new OnClickListener() {
											@Override
											public void onClick(View v) {

											}
										}).show();
					} else {
						new IOSAlertDialog(MedicalDetailsActivity.this)
								.builder()
								.setMsg("请求数据失败")
								.setPositiveButton(
										"确定",
										new OnClickListener() {
											@Override
											public void onClick(View v) {
											}
										}).show();
					}
				}
			} else {
				Log.e(TAG,
						"getMedicalDetailHttpHandler server not reply and response code = "
								+ statusCode);
				new IOSAlertDialog(MedicalDetailsActivity.this)
						.builder()
						.setMsg("请求数据失败")
						.setPositiveButton(
								"确定",
								new OnClickListener() {
									@Override
									public void onClick(View v) {
									}
								}).show();
				if (responseBody != null) {
					Log.i(TAG,
							"getMedicalDetailHttpHandler request get response = "
									+ new String(responseBody));
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			// A network failure only shows the timeout message; the page is not reloaded.
			new IOSAlertDialog(MedicalDetailsActivity.this)
					.builder()
					.setMsg(getString(R.string.app_request_timeout))
					.setPositiveButton("确定",
							new OnClickListener() {
								@Override
								public void onClick(View v) {
								}
							}).show();
			Log.i(TAG,
					"getMedicalDetailHttpHandler server not reply and response code ="
							+ statusCode);
			if (responseBody != null) {
				Log.i(TAG,
						"getMedicalDetailHttpHandler server not reply and response arg2 = "
								+ new String(responseBody));
			}
		}
	};

	/**
	 * 开始选择远程专家界面
	 */
	private void startChooseDoctorsActivity() {
		// Request code 0, like every screen started here; onActivityResult looks only at the
		// result code.
		Intent intent = new Intent(MedicalDetailsActivity.this,
				ChooseGroupsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("recordId", recordId);
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
	}

	/**
	 * The URL and title go to WebViewActivity as extras; its result comes back through
	 * onActivityResult.
	 */
	private void openBrowser(String url, String title) {
		Intent intent = new Intent(MedicalDetailsActivity.this,
				WebViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putString("title", title);
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
	}

	/**
	 * For a record opened from the new-record flow, every tracked activity is closed and a fresh
	 * list screen is started. Otherwise the caller gets result 1001 with recordId and
	 * processStatus so it can update its row.
	 */
	private void backPrevious() {
		Intent intent = new Intent(MedicalDetailsActivity.this,
				MedicalListViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("recordId", recordId);
		bundle.putInt("processStatus", processStatus);
		intent.putExtras(bundle);

		if (isNewMedicalFlag) {
			// 先关闭已记录的界面，再打开新首页（延时关闭会连新首页一起关掉）
			ActivityManager.getInstance().finishAllActivity();
			backMainListViewActivity();
		} else {
			setResult(1001, intent);
			finish();
		}
	}

	/**
	 * The processStatus parameter hides the field of the same name. In the new-record case the
	 * close-all runnable is posted, so it runs after this method has started the list screen and
	 * finished this one.
	 */
	private void backPrevious(final int processStatus) {
		Intent intent = new Intent(MedicalDetailsActivity.this,
				MedicalListViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("recordId", recordId);
		bundle.putInt("processStatus", processStatus);
		intent.putExtras(bundle);

		if (isNewMedicalFlag) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					ActivityManager.getInstance().finishAllActivity();
				}
			}, 0);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_exit_lefttoright,
					R.anim.activity_enter_lefttoright);
			finish();
		} else {
			setResult(1001, intent);
			finish();
		}
	}

	/**
	 * 回到病例列表界面
	 */
	private void backMainListViewActivity() {
		// Opens the list screen with no extras and a left-to-right transition, then closes this
		// screen.
		Intent intent = new Intent(MedicalDetailsActivity.this,
				MedicalListViewActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_exit_lefttoright,
				R.anim.activity_enter_lefttoright);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case 1000:// 开始远程专家
			// Checks the process status first and reloads only if it changed.
			getMedicalProcessStatus();
			break;
		case 1111:// 出报告

			// All five action views are hidden before the reload; if the reloaded record matches
			// none of the visibility branches in setMedicalDetailDrInfo, they stay hidden.
			activity_medical_details_check_report_bt.setVisibility(View.GONE);
			activity_medical_details_ll6.setVisibility(View.GONE);
			activity_medical_details_remote_bt.setVisibility(View.GONE);
			activity_medical_details_reports_bt.setVisibility(View.GONE);
			activity_medical_details_ll7.setVisibility(View.GONE);
			// Reloads the page so the new report state is shown.
			mPtrFrame.postDelayed(new Runnable() {
				@Override
				public void run() {
					mPtrFrame.autoRefresh();
				}
			}, 10);
			break;

		}
	}
	
	@Override
	public void onBackPressed() {
		// System back takes the same path as the header back button.
		backPrevious();
	}
	
	/**
	 * 保存当前图像
	 * 
	 * @param view
	 * @param file
	 */
	public void saveBitmap(ImageView view, File file) {
		// Without a drawable there is nothing to save, and the method returns without a toast.
		Drawable drawable = view.getDrawable();
		if (drawable == null) {
			return;
		}

		FileOutputStream outStream = null;
		try {

			outStream = new FileOutputStream(file);

			// A drawable that is not a BitmapDrawable makes this cast throw; the catch below then
			// shows the failure toast.
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

			// 把位图的压缩信息写入到一个指定的输出流中
			bitmap.compress(CompressFormat.JPEG, 100, outStream);

			// 把缓存数据写入到输出流中
			outStream.flush();

		} catch (Exception e) {
			// The finally block still closes the stream after this early return.
			e.printStackTrace();
			Toast toast = Toast.makeText(MedicalDetailsActivity.this,
					"图片保存失败", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, DisplayUtil.dip2px(
					MedicalDetailsActivity.this, 100));// 控制toast显示的位置
			toast.show();
			return;
		} finally {
			try {
				if (outStream != null) {
					outStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// 发送广播，通知刷新图库的显示
		MedicalDetailsActivity.this.sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
						+ file.getAbsolutePath())));

		// The toast sits centred, shifted down by DisplayUtil.dip2px(this, 100), the same as the
		// failure toast.
		Toast toast = Toast.makeText(MedicalDetailsActivity.this, "保存图片成功",
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0,
				DisplayUtil.dip2px(MedicalDetailsActivity.this, 100));// 控制toast显示的位置
		toast.show();

	}
	/**
	 * Binds a list of image URLs to grid cells. attrNameE controls what a tap and a long press do
	 * and which selection list a checkbox updates. The list is held by reference, so the caller
	 * can refill it and call notifyDataSetChanged.
	 */
	private class MedicalDetailsGridViewAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;
		private ArrayList<String> data;
		private String attrNameE, shareId;

		public MedicalDetailsGridViewAdapter(Context context,
				ArrayList<String> data, String _attrNameE, String _shareId) {
			this.data = data;
			layoutInflater = LayoutInflater.from(context);
			attrNameE = _attrNameE;
			shareId = _shareId;
			// Always refreshes the main grid, whichever grid this adapter serves.
			Message message = new Message();
			message.what = UPDATE_GRIDVIEW;
			mMainHandler.sendMessage(message);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id because URLs have no stable numeric key.
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			// New cells are inflated once and their child views cached in the tag; recycled cells
			// reuse the holder.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(
						R.layout.activity_medical_details_gridview_item, null);
				viewHolder.medicalPicture = (ImageView) convertView
						.findViewById(R.id.activity_medical_details_gridview_item_imageview);
				viewHolder.medicalPictureChoosed = (CheckBox) convertView
						.findViewById(R.id.activity_medical_details_gridview_item_choosed);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final String medicalCover = data.get(position);

			// Loads asynchronously through the shared loader with the app's small-image options.
			ImageLoader.getInstance().displayImage(medicalCover,
					viewHolder.medicalPicture,
					MirrorApplication.smallOptions);

			viewHolder.medicalPicture
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							// For any attribute other than path_combine, the album opens with
							// every URL suffixed "&scale=0", for example
							// "<download>?path=a.jpg&scale=0", and the tapped one preselected. A
							// path_combine image opens the seadragon page instead, and only when a
							// shareId exists.
							if (!attrNameE.equals("path_combine")) {
								ArrayList<String> originalImage = new ArrayList<String>();
								for (String s : data) {
									originalImage.add(s + "&scale=0");
								}
								startAlbumItemAtyForJs(originalImage,
										originalImage.get(position));
							} else {
								if (shareId != null) {
									String url = MyConfig
											.getShareUrlByName("shareDoctorWeb")
											+ "seadragon"
											+ shareId
											+ "?showAd=0";
									String title = "图片浏览";
									openBrowser(url, title);
								}
							}

						}
					});

			final ViewHolder holder = viewHolder;
			viewHolder.medicalPicture
					.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							// Only path_combine images offer saving. The current bitmap is written
							// to mirrorScope/pelnotroImages under external storage, with the
							// current milliseconds as the file name and the folder created if
							// missing.
							if (attrNameE.equals("path_combine")) {
								new IOSActionSheetDialog(MedicalDetailsActivity.this)
										.builder()
										.setTitle("保存图片")
										.setCancelable(true)
										.setCanceledOnTouchOutside(true)
										.addSheetItem(
												"保存图片到相册",
												SheetItemColor.Blue,
												new OnSheetItemClickListener() {
													@Override
													public void onClick(int which) {
														File appDir = new File(
																Environment
																		.getExternalStorageDirectory(),
																"mirrorScope"
																		+ File.separator
																		+ "pelnotroImages");
														if (!appDir.exists()) {
															appDir.mkdirs();
														}
														String fileName = System
																.currentTimeMillis()
																+ ".jpg";
														File file = new File(
																appDir,
																fileName);
														saveBitmap(
																holder.medicalPicture,
																file);
													}
												}).show();
							}
							// A press that shows the sheet is used up, so the click's browser doesn't open.
							return attrNameE.equals("path_combine");
						}
					});

			// Checkboxes appear only while the report button is visible. Each bind clears the box,
			// and on a recycled cell this runs the listener still attached from its earlier item,
			// removing that item's path before the new listener is set.
			if (activity_medical_details_reports_bt.getVisibility() == View.VISIBLE) {
				viewHolder.medicalPictureChoosed.setVisibility(View.VISIBLE);
				viewHolder.medicalPictureChoosed.setChecked(false);
			} else {
				viewHolder.medicalPictureChoosed.setVisibility(View.GONE);
			}
			viewHolder.medicalPictureChoosed
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// "?path=" is 6 characters, so "<download>?path=a.jpg" yields "a.jpg";
							// every URL in these lists is built with that marker.
							int index = medicalCover.lastIndexOf("?path=") + 6;
							String pictures = medicalCover.substring(index, medicalCover.length());
							if (isChecked) {
								// medical_pictures and path_combine both feed the centre list,
								// eye_left feeds the left list and eye_right the right list.
								// Checks on any other attribute are not recorded and do not count
								// for outReport.
								if (attrNameE.equals("medical_pictures")) {
									createReportImages.add(pictures);
								} else if (attrNameE.equals("path_combine")) {
									createReportImages.add(pictures);
								} else if (attrNameE.equals("eye_left")) {
									createReportImages_left.add(pictures);
								} else if (attrNameE.equals("eye_right")) {
									createReportImages_right.add(pictures);
								}
							} else {
								// remove drops the first equal path, so the same path checked in
								// two grids that feed one list is held twice until both are
								// unchecked.
								if (attrNameE.equals("medical_pictures")) {
									createReportImages.remove(pictures);
								} else if (attrNameE.equals("path_combine")) {
									createReportImages.remove(pictures);
								} else if (attrNameE.equals("eye_left")) {
									createReportImages_left.remove(pictures);
								} else if (attrNameE.equals("eye_right")) {
									createReportImages_right.remove(pictures);
								}
							}
						}
					});
			return convertView;

		}

	}

	/**
	 * Cached child views of one grid cell, kept in the cell's tag.
	 */
	static final class ViewHolder {
		protected ImageView medicalPicture;
		protected CheckBox medicalPictureChoosed;
	}

	/**
	 * 开启跳转activity，并传递路径列表
	 * 
	 * @param _picturesList
	 * @param _selectPath
	 */
	private void startAlbumItemAtyForJs(ArrayList<String> _picturesList,
			String _selectPath) {
		// Passes the full URL list and the tapped URL; request code 0 like the other child
		// screens.
		Intent intent = new Intent(MedicalDetailsActivity.this,
				AlbumItemAtyForJs.class);
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("pathList", _picturesList);
		bundle.putString("selectPath", _selectPath);
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
	}

	/**
	 * 刷新gridView
	 */
	private void notifyDataSetChangedGridView() {
		// The height is set before the redraw so the grid shows every row at once.
		setListViewHeightBasedOnChildren(activity_medical_details_gridview);
		myAdapter.notifyDataSetChanged();
	}

	/**
	 * 设置gridView高度
	 * 
	 * @param listView
	 */
	private void setListViewHeightBasedOnChildren(GridView listView) {

		// 获取listview的适配器
		ListAdapter listAdapter = listView.getAdapter();
		// A grid with no adapter keeps its current height.
		if (listAdapter == null) {
			// pre-condition
			return;
		}
		// Assumes three columns and measures only the first cell of each row. For 7 items, cells
		// 0, 3 and 6 are measured and their heights summed; spacing between rows is not added, and
		// an empty adapter gives height 0.
		int col = 3;
		int totalHeight = 0;
		// iterate all listview items and get total height
		for (int i = 0; i < listAdapter.getCount(); i += col) {
			// A fresh view is built for each measurement, which also binds image loading and
			// listeners to that throwaway view.
			View listItem = listAdapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED in both directions, so each cell reports its
			// natural height.
			listItem.measure(0, 0); // measure child view of listView
			totalHeight += listItem.getMeasuredHeight(); // get child totalHeight
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight;
		// reset listView height
		listView.setLayoutParams(params);
	}
}
