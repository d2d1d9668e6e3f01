package com.pelnotro.mirrorScope.controller.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.common.util.JSONUtils;

import com.valdadex.swsi.SWSIInterface.SWSIInterface;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnotro.mirrorScope.ABaseActivity;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.bean.MedicalPicturesList;
import com.pelnotro.mirrorScope.bean.Patient;
import com.pelnotro.mirrorScope.camera.AlbumItemAtyForJs;
import com.pelnotro.mirrorScope.model.FileModel;
import com.pelnotro.mirrorScope.model.MedicalModel;
import com.pelnotro.mirrorScope.utils.BaseTools;
import com.pelnotro.mirrorScope.utils.HttpStatusEnum;
import com.pelnotro.mirrorScope.utils.MyConfig;
import com.pelnotro.mirrorScope.utils.MyPreference;
import com.pelnotro.mirrorScope.utils.PaserJson;
import com.pelnotro.mirrorScope.view.CustomProgressDialog;
import com.pelnotro.mirrorScope.view.IOSActionSheetDialog;
import com.pelnotro.mirrorScope.view.IOSActionSheetDialog.OnSheetItemClickListener;
import com.pelnotro.mirrorScope.view.IOSActionSheetDialog.SheetItemColor;
import com.pelnotro.mirrorScope.view.IOSAlertDialog;
import com.pelnotro.mirrorScope.view.UploadProgressDialog;
import com.pelnotro.pickerview.OptionsPickerView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.iwf.photopicker.PhotoPickUtils;
import me.iwf.photopicker.PhotoPicker;

/**
 *
 * 创建病历
 *
 */
public class MedicalNewActivity extends ABaseActivity implements OnClickListener,OnItemClickListener,TextWatcher{
/**
 * Request codes for the gallery and camera intents. onActivityResult branches on them, so they
 * must differ from each other and from the 0 used when opening the album and details screens.
 */
private static final int SELECT_ORIGINAL_PIC = 126;
private static final int TAKE_ORIGINAL_PIC = 127;
private static final String TAG = MedicalNewActivity.class.getSimpleName();
private Button activity_medical_new_finish_bt;
private ImageView include_register_header_left_iv;
private TextView include_register_header_left_tv;
private TextView include_register_header_middle_tv;
private TextView activity_medical_new_sex_value_tv,activity_medical_new_age_type_tv,activity_medical_new_checktype_value_tv;
private EditText activity_medical_new_phoneNumber_value_tv,activity_medical_new_userName_value_tv,activity_medical_new_age_value_tv;
private EditText activity_medical_new_clinical_et,activity_medical_new_patientNumber_value_tv,activity_medical_new_medicalRecord_value_tv;
private EditText activity_medical_new_hospitalizationNumber_value_tv;
private RelativeLayout activity_medical_new_sex_rl,activity_medical_new_age_rl,activity_medical_new_checktype_rl,activity_medical_new_patientData_rl;
private GridView activity_medical_new_gridview;
private LinearLayout activity_medical_new_ll2;
private TextView activity_medical_new_doctor_hospital_tv,activity_medical_new_doctor_department_tv,activity_medical_new_doctor_userName_tv;
private CustomProgressDialog loadingDialog;

private OptionsPickerView pvOptions;//自定义选择器
/**
 * Choices for the shared picker, in the order shown. The picker callback indexes them with
 * options1, so index 0 of sexList is the sex that addByDoctor maps to "0".
 */
private ArrayList<String> sexList;
private ArrayList<String> ageList;
private List<MedicalPicturesList> medicalNewListData;
private MedicalNewGridViewAdspter myAdapter;
/**
 * Records which row opened the shared picker: "1" for sex, "2" for age unit, "3" for check type.
 * The select callback reads it to know which list options1 refers to, so it must be set before
 * showOptionsPickerView.
 */
private String selectRelativeLayout = "0";
private String userNameValue,ageValue,checkTypeValue,clinicalValue;
private ImageView activity_medical_new_phoneNumber_cancel,activity_medical_new_userName_cancel,activity_medical_new_patientDataiv;
/**
 * Full height of the collapsible patient-data layout, recorded once by getHeightHandler.
 * animateOpen animates up to this value, so it stays 0 until that message has run.
 */
private int mHiddenViewMeasuredHeight;
/**
 * One map per check type with the keys "name" and "id". Either type request fills it, the picker
 * shows the names, and addByDoctor maps the chosen name back to its id.
 */
private ArrayList<Map<String, String>> medicalTypeMap;//获取病历类型
private boolean isMedicalPicture = false;//判断是否上传图片的标志
private boolean isExistImage;//是否已有图片
private String patientAvatarsFolder;//头像文件存放文件夹
/**
 * Each successful upload appends the server path and a comma, giving for example "a.jpg,b.jpg,".
 * addByDoctor drops the last comma, and any upload or submit failure resets the string to empty.
 */
private String medicalPictures = "";//医疗图片用","号分割
/**
 * The last valid number that was looked up. onTextChanged compares the field against it, so edits
 * to other fields do not query the same number again.
 */
private String patientPhoneNumber = "";//患者的手机号
private String phoneNumber;
private String medicalPicturesFolder;//医学图片存放文件夹
private String albumFileName;
/**
 * Runs on the main thread once onCreate's delayed post fires, reading the layout's height after
 * views have been laid out rather than during onCreate.
 */
private Handler getHeightHandler = new Handler(){

	@Override
	public void handleMessage(Message msg) {
		mHiddenViewMeasuredHeight = activity_medical_new_ll2.getHeight();
		
		super.handleMessage(msg);
	}
	
};
/**
 * Image paths passed in by the launching screen. This is replaced by whatever the extras hold,
 * which is null when the key is absent.
 */
private ArrayList<String> selectPaths = new ArrayList<String>();
/**
 * Images still to upload. Each map has imagePath (raw path), id (shared with a grid entry) and
 * value, which is "true" while the image is pending and "false" once uploaded in the current
 * attempt.
 */
private ArrayList<Map<String,String>> upLoadMedicalPicturesList = new ArrayList<Map<String,String>>();
private WorkerThread mWorkerThread;//子线程
/**
 * Is true while no upload-failure alert is on screen. Showing one clears it and the alert's OK
 * button sets it again, so several failing uploads in one batch produce a single alert.
 */
private boolean upLoadFailureFlag = true;//上传失败的标志
/**
 * Message codes shared by the worker's handler and mMainHandler. The same number means "send
 * pending uploads" to the worker and "one upload done" to the main handler.
 */
private final int medicalPictureuploadisNullEmpty = 100;
private final int medicalPictureuploadisEmpty = 101;
private final int stopUpload = 102;//终止上传
private final int upLoadFailure = 103;//上传失败

private final int startUpload = 104;//开始上传
/**
 * Set when the finish button starts an upload. When it is true, the worker's "all uploaded" path
 * leads to addByDoctor; when false, only stopUpload is posted. Cleared when addByDoctor runs.
 */
private boolean sendMessage = false;//是否发送消息
/**
 * Main-thread side of the upload exchange: it receives completion, failure and refresh messages
 * and holds all the state changes that follow a finished upload.
 */
private Handler mMainHandler = new Handler(){
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case medicalPictureuploadisNullEmpty:
			// The uploaded image is marked "false" so a later pass does not send it again. The
			// worker is then asked whether anything is still pending.
			String id = msg.getData().getString("id");
			Iterator<Map<String,String>> itor;
			for (itor = upLoadMedicalPicturesList.iterator(); itor.hasNext();) {
				Map<String, String> mapV = itor.next();
				if(mapV.get("id").equals(id)){
					mapV.put("value", "false");
				}
			}
			mWorkerThread.executeTask(medicalPictureuploadisEmpty);
			break;
		case medicalPictureuploadisEmpty:
			// Two last uploads handled here before the worker's checks both report "none left":
			// the record is submitted once per tap of the finish button.
			if(!sendMessage){
				break;
			}
			sendMessage = false;
			uploadLoadingDialog.dismiss();
			addByDoctor();
			break;
		// Sent by the adapter's constructor so the grid height is computed after onCreate has
		// attached the adapter.
		case 1000:
			notifyDataSetChangedGridView();
			break;
		case stopUpload:
			
			break;
		case startUpload:
			mWorkerThread.executeTask(medicalPictureuploadisNullEmpty);
			break;
		// After a failed upload or submit, every image is marked pending again. The next finish
		// tap therefore re-uploads all of them, which matches medicalPictures having been cleared.
		case upLoadFailure:
			for (Map<String, String> mapV : upLoadMedicalPicturesList) {
				mapV.put("value", "true");
			}
			break;

		default:
			break;
		}
	}
};
/**
 * Set when the photo picker is launched. From then on, every activity result is also handed to
 * PhotoPickUtils.
 */
private boolean selectFromGalleryFlag = false;
private Uri imageUri;
private MedicalModel medicalModel;
private FileModel fileModel;
private Bundle bundle;
private boolean isScanning;
/**
 * The grid size at which the add tile refuses more images. It is 10 normally (add tile plus 9
 * images) and 11 in scanning mode (add tile, scanning tile and 9 images).
 */
private int count;//gridview的上限个数
private String pathMark;
/**
 * Read from the "int" extra. backPrevious finishes only for 1000 or 1001 and passes the same value
 * back as the result code.
 */
private int returnFlag;
private int scanningRate;//投射率
	/**
	 * Builds the screen in this order: views, pickers and listeners, the two image folders under
	 * the app's external files directory, launch extras, the doctor header, and finally the grid
	 * with its first tiles.
	 */
	@Override
protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_new);
		MirrorApplication.getInstance().addActivity(this);
		setTranslucentStatusBar(R.color.include_header_bar_background);
		medicalModel = MedicalModel.getMedicalModel(this);
		fileModel = FileModel.getFileModel(this);
		// The worker starts its looper thread in its own constructor. executeTask calls made
		// before that thread has created its handler are dropped.
		mWorkerThread = new WorkerThread();
		initView();
		initOptionsPickerView();
		activity_medical_new_sex_rl.setOnClickListener(this);
		activity_medical_new_age_rl.setOnClickListener(this);
		activity_medical_new_checktype_rl.setOnClickListener(this);
		activity_medical_new_finish_bt.setOnClickListener(this);
		include_register_header_left_iv.setOnClickListener(this);
		include_register_header_left_tv.setOnClickListener(this);
		// All four text views share onTextChanged, which re-checks phone, name and age on each
		// edit and then updates the finish button's look.
		activity_medical_new_phoneNumber_value_tv.addTextChangedListener(this);
		activity_medical_new_userName_value_tv.addTextChangedListener(this);
		activity_medical_new_age_value_tv.addTextChangedListener(this);
		activity_medical_new_checktype_value_tv.addTextChangedListener(this);
		activity_medical_new_patientData_rl.setOnClickListener(this);
		activity_medical_new_userName_cancel.setOnClickListener(this);
		activity_medical_new_phoneNumber_cancel.setOnClickListener(this);
		//获得患者头像所在的文件夹
		patientAvatarsFolder = getExternalFilesDir(null).getAbsolutePath()+File.separator+"patientAvatars";
		File pFolder = new File(patientAvatarsFolder);
		// mkdirs also creates missing parent folders. Its result is not checked.
		if(!pFolder.exists()){
			pFolder.mkdirs();
		}
		//获得医学图片所在的文件夹
		medicalPicturesFolder = getExternalFilesDir(null).getAbsolutePath()+File.separator+"medicalPictures";
		File mFolder = new File(medicalPicturesFolder);
		if(!mFolder.exists()){
			mFolder.mkdirs();
		}
		//初始化并设置监听器
		activity_medical_new_gridview.setOnItemClickListener(this);
		bundle = getIntent().getExtras();
		if(bundle !=null){
			isScanning = bundle.getBoolean("isScanning");
			selectPaths = bundle.getStringArrayList("selectPaths");
			pathMark = bundle.getString("pathMark");
			returnFlag = bundle.getInt("int");
			scanningRate = bundle.getInt("scanningRate");
		}
		// The hospital name comes from one of two getters chosen by the doctor's isEnterprise
		// value, where 0 picks getHospital. Integer.valueOf throws NumberFormatException if the
		// stored value is not numeric.
		int isEnterprise = Integer.valueOf(MyPreference.getInstance(this).getDoctor().getIsEnterprise());
		if(isEnterprise == 0){
			activity_medical_new_doctor_hospital_tv.setText(MyPreference.getInstance(this).getDoctor().getHospital().getHospitalName());
		}else{
			activity_medical_new_doctor_hospital_tv.setText(MyPreference.getInstance(this).getDoctor().geteHospital().getHospitalName());
		}
		
		activity_medical_new_doctor_department_tv.setText(MyPreference.getInstance(this).getDoctor().getDepartment().getDepartmentName());
		activity_medical_new_doctor_userName_tv.setText(MyPreference.getInstance(this).getDoctor().getDoctorName());
		medicalNewListData = new ArrayList<MedicalPicturesList>();
		MedicalPicturesList mList = new MedicalPicturesList();
		mList.setImagePath("drawable://" + R.drawable.activity_medical_add_picture);
		medicalNewListData.add(mList);
		// In scanning mode the scanning tile takes position 1, and the record counts as having an
		// image even with nothing picked. The upload list then starts empty, so the worker goes
		// straight to submission.
		if(isScanning){
			count = 11;
			MedicalPicturesList mList1 = new MedicalPicturesList();
			mList1.setImagePath("drawable://" + R.drawable.activity_medical_scanning_picture);
			medicalNewListData.add(mList1);
			isExistImage = true;
		}else{
			count = 10;
            // Each passed path becomes both a pending upload and a grid entry, linked by a fresh
            // UUID. That link is how deletion and upload completion find the matching entry.
            if (selectPaths!=null && !selectPaths.isEmpty()) {
				for (String filePath : selectPaths) {
					Map<String,String> mapValue = new HashMap<String,String>();
					String id = UUID.randomUUID().toString();
					mapValue.put("imagePath", filePath);
					mapValue.put("value","true");
					mapValue.put("id", id);
					upLoadMedicalPicturesList.add(mapValue);
					MedicalPicturesList	mList2 = new MedicalPicturesList();
					mList2.setImagePath("file://" + filePath);
					mList2.setValue("true");
					mList2.setId(id);
					medicalNewListData.add(mList2);
				}
				isExistImage = true;
			}
		}
		myAdapter = new MedicalNewGridViewAdspter(this,medicalNewListData);
		activity_medical_new_gridview.setAdapter(myAdapter);
		//初始化病历类型
		new Handler().postDelayed(new Runnable() {  
			public void run() {
				//execute the task
				getMedicalByClient();
			}
		}, 10);
		new Handler().postDelayed(new Runnable() {  
			public void run() {
				//execute the task
				getHeightHandler.sendEmptyMessage(0);
			}
		}, 10);
	}
	/**
	 * 
	 * 视图初始化
	 *
	 */
	private void initView() {
		include_register_header_middle_tv = (TextView) findViewById(R.id.include_register_header_middle_tv);
		include_register_header_middle_tv.setText(getString(R.string.activity_medical_new_title));
		include_register_header_left_tv = (TextView) findViewById(R.id.include_register_header_left_tv);
		include_register_header_left_tv.setText(getString(R.string.include_header_left_tv));
		include_register_header_left_iv = (ImageView) findViewById(R.id.include_register_header_left_iv);
		activity_medical_new_sex_value_tv = (TextView) findViewById(R.id.activity_medical_new_sex_value_tv);
		activity_medical_new_age_type_tv = (TextView) findViewById(R.id.activity_medical_new_age_type_tv);
		activity_medical_new_checktype_value_tv = (TextView) findViewById(R.id.activity_medical_new_checktype_value_tv);
		activity_medical_new_sex_rl = (RelativeLayout) findViewById(R.id.activity_medical_new_sex_rl);
		activity_medical_new_age_rl = (RelativeLayout) findViewById(R.id.activity_medical_new_age_rl);
		activity_medical_new_checktype_rl = (RelativeLayout) findViewById(R.id.activity_medical_new_checktype_rl);
		activity_medical_new_gridview = (GridView) findViewById(R.id.activity_medical_new_gridview);
		activity_medical_new_finish_bt = (Button) findViewById(R.id.activity_medical_new_finish_bt);		
		activity_medical_new_userName_value_tv = (EditText) findViewById(R.id.activity_medical_new_userName_value_tv);		
		activity_medical_new_age_value_tv = (EditText) findViewById(R.id.activity_medical_new_age_value_tv);		
		activity_medical_new_clinical_et = (EditText) findViewById(R.id.activity_medical_new_clinical_et);
		activity_medical_new_ll2 = (LinearLayout) findViewById(R.id.activity_medical_new_ll2);
		activity_medical_new_patientData_rl = (RelativeLayout) findViewById(R.id.activity_medical_new_patientData_rl);
		activity_medical_new_doctor_hospital_tv = (TextView) findViewById(R.id.activity_medical_new_doctor_hospital_tv);
		activity_medical_new_doctor_department_tv = (TextView) findViewById(R.id.activity_medical_new_doctor_department_tv);
		activity_medical_new_doctor_userName_tv = (TextView) findViewById(R.id.activity_medical_new_doctor_userName_tv);	
		activity_medical_new_patientDataiv = (ImageView) findViewById(R.id.activity_medical_new_patientDataiv);
		activity_medical_new_phoneNumber_value_tv = (EditText) findViewById(R.id.activity_medical_new_phoneNumber_value_tv);
		activity_medical_new_patientNumber_value_tv = (EditText) findViewById(R.id.activity_medical_new_patientNumber_value_tv);
		activity_medical_new_medicalRecord_value_tv = (EditText) findViewById(R.id.activity_medical_new_medicalRecord_value_tv);
		activity_medical_new_hospitalizationNumber_value_tv = (EditText) findViewById(R.id.activity_medical_new_hospitalizationNumber_value_tv);
		activity_medical_new_phoneNumber_cancel = (ImageView) findViewById(R.id.activity_medical_new_phoneNumber_cancel);
		activity_medical_new_userName_cancel = (ImageView) findViewById(R.id.activity_medical_new_userName_cancel);
		// The clear icons stay invisible until onTextChanged sees text in their field.
		activity_medical_new_phoneNumber_cancel.setVisibility(View.INVISIBLE);
		activity_medical_new_userName_cancel.setVisibility(View.INVISIBLE);
		setButtonBackgroundResource(activity_medical_new_finish_bt);
		//初始化加载框
		loadingDialog = new CustomProgressDialog(this, R.style.Translucent_NoTitle);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setCancelable(false);
		uploadLoadingDialog = new UploadProgressDialog(this, R.style.Translucent_NoTitle, "正在上传图片...");
		uploadLoadingDialog.setCanceledOnTouchOutside(false);
		uploadLoadingDialog.setCancelable(false);
	}
	/**
	 * 
	 * 具体事件初始化
	 *
	 */
	private void initOptionsPickerView(){
		sexList = new ArrayList<String>();
		sexList.add("男");
		sexList.add("女");
		ageList = new ArrayList<String>();
		ageList.add("岁");
		ageList.add("月");
		ageList.add("周");
		ageList.add("天");
		medicalTypeMap = new ArrayList<Map<String, String>>();
		//创建弹出式
		pvOptions = new OptionsPickerView(this);
		pvOptions.setCancelable(true);
		//设置监听
		pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {

			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {	
				// Fills whichever field opened the picker. For example, option 1 with
				// selectRelativeLayout "2" sets the age unit to the second entry of ageList.
				if (selectRelativeLayout.equals("1")) {
					//回显选定的数据
					result = sexList.get(options1);
					activity_medical_new_sex_value_tv.setText(result);
				} else if (selectRelativeLayout.equals("2")) {
					//回显选定的数据
					result = ageList.get(options1);
					activity_medical_new_age_type_tv.setText(result);
				} else if (selectRelativeLayout.equals("3")) {
					// Check-type selections are ignored while the type list is empty.
					if(!medicalTypeMap.isEmpty()){
						//回显选定的数据
						result = medicalTypeMap.get(options1).get("name");
						activity_medical_new_checktype_value_tv.setText(result);
					}
				}
			}
		});
	}
	

	/**
	 * 
	 * 弹出选择器
	 */
	private String result;
	/**
	 * One picker instance serves all three lists. setPicker swaps in the list for this call, and
	 * the callback relies on selectRelativeLayout having been set first.
	 */
	private void showOptionsPickerView(ArrayList<String> arrList){
		pvOptions.setPicker(arrList);
		pvOptions.setCyclic(false);
		pvOptions.show();
	}

	/**
	 * 判断是否还有待上传的图片
	 * @return
	 */
	private boolean getUpLoadMedicalPicturesStatus(ArrayList<Map<String,String>> _uploadMedicalPicturesList){
		// Returns true as soon as one entry is still "true". An empty list returns false, which
		// means nothing is pending.
		boolean hasSelected = false;
		for (Map<String, String> map : _uploadMedicalPicturesList) {
			if(map.get("value").equals("true")){
				hasSelected = true;
				break;
			}
		}
		return hasSelected;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Quits the worker's looper so its thread can end together with the activity.
		mWorkerThread.exit();
		mWorkerThread = null;
	}
	/**
	 * 
	 * 设置button背景颜色
	 *
	 * @param button
	 */
	private void setButtonBackgroundResource(Button button){
		// Only changes the background to the grey drawable. The button's enabled state is left as
		// it is.
		button.setBackgroundResource(R.drawable.activity_login_bt_false);
	}
	@Override
	protected void onStart() {
		super.onStart();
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
		// Re-read on every edit of any watched field, so the comparison with patientPhoneNumber
		// decides whether the phone field actually changed.
		phoneNumber = activity_medical_new_phoneNumber_value_tv.getText().toString().trim();
		if(!patientPhoneNumber.equals(phoneNumber)){
			// A changed or cleared number forgets the patient of the last one (and its number, so
			// typing it again looks it up again); a hit sets both again.
			patientID = null;
			patientPhoneNumber = "";
			// A non-empty field shows the clear icon. Only a number that passes
			// BaseTools.isMobileNO is stored and looked up, and the return skips the name and age
			// checks for that edit.
			if(activity_medical_new_phoneNumber_value_tv.length() > 0){
				activity_medical_new_phoneNumber_cancel.setVisibility(View.VISIBLE);
				if(BaseTools.isMobileNO(phoneNumber)){
					patientPhoneNumber = phoneNumber;
					//发送获取患者请求
					getByTeleNo(phoneNumber);
					return;
				}
			}else{
				activity_medical_new_phoneNumber_cancel.setVisibility(View.INVISIBLE);
			}
		}
		userNameValue = activity_medical_new_userName_value_tv.getText().toString().trim();
		if(userNameValue.length() > 0){
			activity_medical_new_userName_cancel.setVisibility(View.VISIBLE);
			// A name longer than 10 characters raises the alert on every edit until it is
			// shortened, and the return skips the button update.
			if(userNameValue.length() > 10){
				new IOSAlertDialog(MedicalNewActivity.this).builder()
				.setMsg("姓名长度不能大于10位")
				.setPositiveButton("确定", new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}).show(); 
				return;
			}
		}else{
			activity_medical_new_userName_cancel.setVisibility(View.INVISIBLE);
		}
		ageValue = activity_medical_new_age_value_tv.getText().toString().trim();
		// The age must be one to three digits: "25" and "103" pass, while "1a" and "1234" raise
		// the alert. A leading zero passes here, but createMedical rejects it.
		String regex = "^\\d{1,3}$";
		if (ageValue!=null && !ageValue.equals("") && !match(regex, ageValue)) {
			new IOSAlertDialog(MedicalNewActivity.this).builder()
			.setMsg("年龄格式错误")
			.setPositiveButton("确定", new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			}).show(); 
		}else{
			verification();
		}
	}
	private void verification() {
		// Finish looks active only when a check type is shown and isExistImage is set. Any other
		// case falls back to the grey background.
		if (!activity_medical_new_checktype_value_tv.getText().toString().trim().equals("")) {
			if (isExistImage) {
				activity_medical_new_finish_bt.setBackgroundResource(R.drawable.activity_login_btn_selector);
				activity_medical_new_finish_bt.setEnabled(true);
			} else {
				setButtonBackgroundResource(activity_medical_new_finish_bt);
			}
		} else {
			setButtonBackgroundResource(activity_medical_new_finish_bt);
		}
	}
	
	@Override
	public void onClick(View v) {
		InputMethodManager imm;
		switch (v.getId()) {
		case R.id.activity_medical_new_patientData_rl:
			// The patient-data section toggles on its visibility. GONE is reached only when a
			// close animation ends, so the next tap after that opens the section again.
			if(activity_medical_new_ll2.getVisibility()==View.GONE){
				animateOpen(activity_medical_new_ll2);
				animationIvOpen();
			}else{
				animateClose(activity_medical_new_ll2);
				animationIvClose();
			}
			break;
		case R.id.activity_medical_new_phoneNumber_cancel:
			activity_medical_new_phoneNumber_value_tv.setText("");
			break;
		case R.id.activity_medical_new_userName_cancel:
			activity_medical_new_userName_value_tv.setText("");
			break;
		case R.id.activity_medical_new_sex_rl:
			//隐藏软键盘
			imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity_medical_new_sex_rl.getWindowToken(), 0);
			selectRelativeLayout = "1";
			showOptionsPickerView(sexList);
			break;
		case R.id.activity_medical_new_age_rl:
			imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity_medical_new_sex_rl.getWindowToken(), 0);
			selectRelativeLayout = "2";
			showOptionsPickerView(ageList);
			break;
		case R.id.activity_medical_new_checktype_rl:
			imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity_medical_new_checktype_rl.getWindowToken(), 0);
			selectRelativeLayout = "3";
			ArrayList<String> medicalTypeList = new ArrayList<String>();
			// If no types are loaded yet, because the startup request failed or has not answered,
			// getMedicalByClient1 fetches them and opens the picker itself on success.
			if(medicalTypeMap.isEmpty()){
				getMedicalByClient1();
			}else{
				for (Map<String, String> map : medicalTypeMap) {
					medicalTypeList.add(map.get("name"));
				}
				showOptionsPickerView(medicalTypeList);
			}
			break;
			
		case R.id.activity_medical_new_finish_bt:
			//向服务器传递数据
			createMedical();
			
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
	 * 打开动画
	 *
	 * @param view
	 */
	private void animateOpen(View view) {
		view.setVisibility(View.VISIBLE);
		// The height grows from 0 to the height recorded at startup. Each frame is written by
		// createDropAnimator.
		ValueAnimator animator = createDropAnimator(view, 0, mHiddenViewMeasuredHeight);
		animator.start();
	}
	/**
	 * 打开箭头动画
	 */
	private void animationIvOpen(){
		// Turns the arrow 180 degrees about its centre in 100 ms. setFillAfter keeps it turned
		// after the animation, and animationIvClose turns it back.
		RotateAnimation animation = new RotateAnimation(0.0f, 180.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,0.5f);
		animation.setFillAfter(true);
		animation.setDuration(100);
		activity_medical_new_patientDataiv.startAnimation(animation);
	}
	/**
	 * 关闭箭头动画
	 */
	private void animationIvClose(){
		RotateAnimation animation = new RotateAnimation(180.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,0.5f);
		animation.setFillAfter(true);
		animation.setDuration(100);
		activity_medical_new_patientDataiv.startAnimation(animation);
	}

	/**
	 * 关闭动画
	 *
	 * @param view
	 */
	private void animateClose(final View view) {
		// Animates from the current height down to 0. GONE is set only once the animation ends.
		int origHeight = view.getHeight();
		ValueAnimator animator = createDropAnimator(view, origHeight, 0);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(View.GONE);
			}
		});
		animator.start();
	}

	/**
	 * Each frame writes the animated integer into layoutParams.height. setLayoutParams then makes
	 * the view re-layout at that height.
	 */
	private ValueAnimator createDropAnimator(final View view, int start, int end) {
		ValueAnimator animator = ValueAnimator.ofInt(start, end);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (int) animation.getAnimatedValue();
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				layoutParams.height = value;
				view.setLayoutParams(layoutParams);
			}
		});
		return animator;
	}
	/**
	 * 
	 * 逻辑处理
	 */
	private void backPrevious() {
		new IOSAlertDialog(MedicalNewActivity.this).builder()
		.setMsg("返回将丢失本页数据，是否返回")
		.setPositiveButton("确定", new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The OK button finishes only for returnFlag 1000 or 1001. For any other value the
				// dialog closes and the form stays open.
				if(returnFlag == 1000){
					setResult(1000);
					finish();
				}
				if(returnFlag == 1001){
					setResult(1001);
					finish();
				}
			}
		}).setNegativeButton("取消", new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		}).show();
		
		
	}
	/**
	 * 
	 * 跳转到首页
	 */
	@SuppressWarnings("unused")
	private void backMainListViewActivity() {
		// Opens the record list for a result, using a left-to-right transition.
		Intent intent = new Intent(MedicalNewActivity.this, MedicalListViewActivity.class);
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.activity_exit_lefttoright, R.anim.activity_enter_lefttoright);
		
	}
	/**
	 * 
	 * 跳转到病例详情
	 */
	private void startMedicalDetailsActivity(String recordId) {
		// The record id comes from the server's returnObject, and isNewMedical is passed as true.
		// finish removes this form from the back stack.
		SWSIInterface.resetView();
		Intent intent = new Intent(MedicalNewActivity.this, MedicalDetailsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("recordId", recordId);
		bundle.putBoolean("isNewMedical", true);
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
		finish();
		
	}
	@Override
	public void onBackPressed() {
		// Back first closes an open picker. Only when no picker is showing does it ask before
		// leaving.
		if(pvOptions.isShowing()){
			pvOptions.dismiss();
		}else{
			backPrevious();
		}
	}
	/**
	 * 
	 * 创建病例
	 *
	 */
	private void createMedical() {
		// Validates in order: phone format, then age, then check type, then at least one image.
		// Each failure shows one alert and stops, and only a fully valid form reaches the upload.
		userNameValue = activity_medical_new_userName_value_tv.getText().toString().trim();
		ageValue = activity_medical_new_age_value_tv.getText().toString().trim();
		checkTypeValue = activity_medical_new_checktype_value_tv.getText().toString().trim();
		clinicalValue = activity_medical_new_clinical_et.getText().toString().trim();
		// An empty clinical note is sent as the fixed text below instead of an empty string.
		if(clinicalValue.equals("")){
			clinicalValue = "无内容";
		}
		phoneNumber = activity_medical_new_phoneNumber_value_tv.getText().toString().trim();
		// An empty phone number is allowed. A non-empty one must pass isMobileNO, otherwise the
		// final else branch raises the format alert.
		if(phoneNumber.equals("")|| BaseTools.isMobileNO(phoneNumber)){
			if(!ageValue.equals("")){
				String regex = "^\\d{1,3}$";
				// Age text must be 1 to 3 digits and must not start with 0. "25" passes, while
				// "025" and "0" fail. An empty age is not checked.
				if (!match(regex, ageValue)||ageValue.substring(0, 1).equals("0")) {
					new IOSAlertDialog(MedicalNewActivity.this).builder()
					.setMsg("年龄格式错误")
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show(); 
					return;
				}
			}
			if(checkTypeValue.equals("")){
				new IOSAlertDialog(MedicalNewActivity.this).builder()
				.setMsg("检查类型为空")
				.setPositiveButton("确定", new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}).show();
			}else if(!isExistImage){
				new IOSAlertDialog(MedicalNewActivity.this).builder()
				.setMsg("至少上传一张图片")
				.setPositiveButton("确定", new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}).show();
			}
			else{
				// sendMessage is set before posting to the worker, so the worker's "nothing
				// pending" replies lead to addByDoctor rather than stopUpload.
				uploadLoadingDialog.show();
				sendMessage = true;
				mWorkerThread.executeTask(medicalPictureuploadisNullEmpty);
			}
		}else{
			new IOSAlertDialog(MedicalNewActivity.this).builder()
			.setCancelable(true)
			.setCanceledOnTouchOutside(false)
			.setMsg("手机号格式不对")
			.setPositiveButton("确定", new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			}).show();
		}
	}
	/**
	 * 
	 * 提交病历数据到服务器
	 */
	private void addByDoctor() {
		// Builds the submission from the current field values. It runs only after every pending
		// image has uploaded, so medicalPictures holds every returned path.
		loadingDialog.show();
		Map<String, String> data = new HashMap<String, String>();
		data.put("doctorId", MyPreference.getInstance(this).getDoctor().getDoctorId());
		// patientID is null unless a phone lookup matched a patient. HashMap accepts the null
		// value.
		data.put("patientId", patientID);
		data.put("patientTeleno", activity_medical_new_phoneNumber_value_tv.getText().toString().trim());
		data.put("patientName", activity_medical_new_userName_value_tv.getText().toString().trim());
		// Sex is "0" only for the first sexList entry. An empty field, like the second entry,
		// sends "1".
		if(activity_medical_new_sex_value_tv.getText().toString().trim().equals("")){
			data.put("patientSex", "1");
		}else{
			data.put("patientSex", activity_medical_new_sex_value_tv.getText().toString().trim().equals("男")?"0":"1");
		}
		// A non-empty age is sent with its unit attached, so "25" with the first ageList entry
		// becomes "25" followed by that unit. An empty age is sent as "".
		if(!activity_medical_new_age_value_tv.getText().toString().trim().equals("")){
			data.put("patientAge", activity_medical_new_age_value_tv.getText().toString().trim()
					+ activity_medical_new_age_type_tv.getText().toString().trim());
		}else{
			data.put("patientAge", activity_medical_new_age_value_tv.getText().toString().trim());
		}
		data.put("patientNo", activity_medical_new_patientNumber_value_tv.getText().toString().trim());
		data.put("admissionNo", activity_medical_new_hospitalizationNumber_value_tv.getText().toString().trim());
		data.put("recordNo", activity_medical_new_medicalRecord_value_tv.getText().toString().trim());
		data.put("medicalConclusion", clinicalValue);
		//根据检查类型名称查找对应的id
		String medicalTypeID = null;
		for (Map<String, String> map : medicalTypeMap) {
			if(map.get("name").equals(checkTypeValue)){
				medicalTypeID = map.get("id");
				break;
			}
		}
		data.put("medicalType", medicalTypeID);
		data.put("clientType", "3");
		// Removes the trailing comma, turning "a.jpg,b.jpg," into "a.jpg,b.jpg". With no uploaded
		// paths the key is left out.
		if(medicalPictures != null && !"".equals(medicalPictures)){
			//去掉末尾的","
			data.put("medicalPictures", medicalPictures.substring(0, medicalPictures.length()-1));
		}
		data.put("otherInfo", "{\"path_combine\" : \"\"}");
		// Outside scanning mode, pathMark is the stored uuid, an underscore and the current time
		// as yyyyMMddhhmmssSSS, where hh is the 12-hour field.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddhhmmssSSS");
		String date = format.format(new Date());
		String sessionId = MyPreference.getInstance(this).getUuid() + "_" + date;
		if(!isScanning){
			data.put("pathMark", sessionId);
		}else{
			data.put("pathMark", pathMark);
			// In scanning mode, photoCount and hdCount are the row counts of two queries on the
			// stored pathMark. The database adapter is opened and closed around each query.
			MirrorApplication.scanningDBAdapter.open();
			Cursor photoCountCursor = MirrorApplication.scanningDBAdapter.getAllImagesByPathMarkAndScanning(pathMark);
			int photoCount = photoCountCursor.getCount();
			photoCountCursor.close();
			MirrorApplication.scanningDBAdapter.close();
			data.put("photoCount", String.valueOf(photoCount));
			data.put("createType", "1");
			data.put("scanRate", String.valueOf(scanningRate));
			MirrorApplication.scanningDBAdapter.open();
			Cursor hdCursor = MirrorApplication.scanningDBAdapter.getAllImagesByPathMarkAndSHOT(pathMark);
			int hdPhotoCount = hdCursor.getCount();
			hdCursor.close();
			MirrorApplication.scanningDBAdapter.close();
			data.put("hdCount", String.valueOf(hdPhotoCount));
			// bundle is non-null here, because isScanning can only be true when it was read from
			// these extras.
			String configInfo = bundle.getString("configInfo");
			data.put("configInfo", configInfo);
		}
		Log.e(TAG, "addByDoctor data-->" + data);
		medicalModel.addByDoctorModel(addByDoctorHttpHandler, data);
	}
	private String patientID;
	private UploadProgressDialog uploadLoadingDialog;
	/**
	 * 创建病历
	 * addByDoctorHttpHandler
	 */
	private AsyncHttpResponseHandler addByDoctorHttpHandler = new AsyncHttpResponseHandler() {
		
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// The loading dialog closes on every reply. A non-200 status or an empty body returns
			// without an alert, leaving the form as it is.
			if(loadingDialog!=null&&loadingDialog.isShowing()){
				hideLoadingDialog();
			}
			if ((responseBody == null) || (statusCode != HttpStatus.SC_OK)) {
				return;
			}
			String response = new String(responseBody);
			if (response == null || response.isEmpty()){
				return;
			}
			Map<String, String> responMap = JSONUtils
					.parseKeyAndValueToMap(response);
			if ((responMap != null)
					&& (responMap.get("responseCode").equals(HttpStatusEnum.HTTP_OK
							.getValue()))) {
				// returnObject carries the new record id, which opens the details screen.
				String recordID = responMap.get("returnObject");
				startMedicalDetailsActivity(recordID);
			}else{
				// On any non-OK code the collected paths are cleared and all images are marked
				// pending again, so the next finish tap re-uploads everything before resubmitting.
				medicalPictures = "";
				Message message = new Message();
				message.what = upLoadFailure;
				mMainHandler.sendMessage(message);
				if(responMap!=null){
					String result = HttpStatusEnum.getErrorStr(MedicalNewActivity.this, responMap.get("responseCode"));
					new IOSAlertDialog(MedicalNewActivity.this).builder()
					.setMsg(result)
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
				}else{
					new IOSAlertDialog(MedicalNewActivity.this).builder()
					.setMsg("创建病历失败")
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			if(loadingDialog!=null&&loadingDialog.isShowing()){
				hideLoadingDialog();
			}
			// A transport failure resets state the same way as a rejected submission, then shows
			// the timeout message.
			medicalPictures = "";
			Message message = new Message();
			message.what = upLoadFailure;
			mMainHandler.sendMessage(message);
			new IOSAlertDialog(MedicalNewActivity.this).builder()
			.setMsg(getString(R.string.app_request_timeout))
			.setPositiveButton("确定", new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			}).show();
			Log.i(TAG, "addByDoctorHttpHandler server not reply and response code ="+statusCode);
			if(responseBody != null){
				Log.i(TAG, "addByDoctorHttpHandler server not reply and response arg2 = "+new String(responseBody));
			}
		}

	};
	AsyncHttpResponseHandler getByTeleNoHttpHandler = new AsyncHttpResponseHandler(){
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// The loading dialog opened by getByTeleNo closes on every reply, whatever its status.
			if(loadingDialog!=null){
				loadingDialog.dismiss();
			}
			if ((responseBody == null) || (statusCode != HttpStatus.SC_OK)) {
				Log.e(TAG, "getByTeleNo server not reply and response code = "+statusCode);
				new IOSAlertDialog(MedicalNewActivity.this).builder()
				.setMsg("获取患者信息失败")
				.setCancelable(true)
				.setCanceledOnTouchOutside(false)
				.setPositiveButton("确定", new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}).show();
				if(responseBody != null){
					Log.d(TAG, "getByTeleNo request get response = "+new String(responseBody));
				}
				return;
			}
			String response = new String(responseBody);
			Log.i(TAG, "getByTeleNo request get response = "+response);
			if (response == null || response.isEmpty()){
					return;
			}
			Map<String, String> responMap = JSONUtils.parseKeyAndValueToMap(response);
			if ((responMap != null) && (responMap.get("responseCode").equals(
					HttpStatusEnum.HTTP_OK.getValue()))) {
				PaserJson pJson = new PaserJson();
				Patient patient = pJson.getPatient(responMap.get("returnObject"));
				if(patient!=null){
					// Only a patient with an id is adopted. patientID is kept for addByDoctor, and
					// only empty fields are filled, so values the user has typed are kept.
					if(patient.getId()!=null){
						patientID = patient.getId();
						if(activity_medical_new_userName_value_tv.getText().toString().trim().equals("")){
							activity_medical_new_userName_value_tv.setText(patient.getName());
						}
						if(activity_medical_new_sex_value_tv.getText().toString().trim().equals("")){
							// A stored sex of "0" shows the first label, and any other value shows
							// the second.
							activity_medical_new_sex_value_tv.setText(patient.getSex().equals("0")?"男":"女");
						}
						if(activity_medical_new_age_value_tv.getText().toString().trim().equals("")
								&& !TextUtils.isEmpty(patient.getAge())){
							// The stored age is expected to end in a one-character unit: "25岁"
							// splits into "25" and "岁". A patient saved without an age has "".
							activity_medical_new_age_value_tv.setText(patient.getAge().substring(0, patient.getAge().length()-1));
							activity_medical_new_age_type_tv.setText(patient.getAge().substring(patient.getAge().length()-1, patient.getAge().length()));
						}
					}
				}
			}else{
				if(responMap!=null){
					String result = HttpStatusEnum.getErrorStr(MedicalNewActivity.this, responMap.get("responseCode"));
					new IOSAlertDialog(MedicalNewActivity.this).builder()
					.setMsg(result)
					.setCancelable(true)
					.setCanceledOnTouchOutside(false)
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
				}else{
					new IOSAlertDialog(MedicalNewActivity.this).builder()
					.setMsg("获取患者信息失败")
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

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			if(loadingDialog!=null&&loadingDialog.isShowing()){
				loadingDialog.dismiss();
			}
			new IOSAlertDialog(MedicalNewActivity.this).builder()
			.setMsg(getString(R.string.app_request_timeout))
			.setCancelable(true)
			.setCanceledOnTouchOutside(false)
			.setPositiveButton("确定", new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			}).show();
			Log.i(TAG, "getByTeleNo server not reply and response code ="+statusCode);
			if(responseBody!=null){
				Log.d(TAG, "getByTeleNo server not reply and response arg2 ="
						+ new String(responseBody));
			}
		}

	};
	/**
	 * 创建病历结束
	 */
	
	private boolean match(String regex, String str) {
		// matches() tests the whole string, so "12a" fails against a digit-only pattern instead of
		// matching its prefix.
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}
	/**
	 * 隐藏进度框
	 */
	private void hideLoadingDialog() {
		loadingDialog.dismiss();
	}
	
	/**
	 * 根据手机号请求个人信息
	 */
	public void getByTeleNo(String teleNo){
		// Shows the loading dialog, which getByTeleNoHttpHandler dismisses in each of its
		// callbacks.
		loadingDialog.show();
		Map<String, String> data = new HashMap<String, String>();
		data.put("teleNo", teleNo);
		MedicalModel.getMedicalModel(MedicalNewActivity.this).getByTeleNoModel(getByTeleNoHttpHandler, data);
	}
	/**
	 * 获取病历类型
	 *
	 */
	private void getMedicalByClient(){
		// Silent fetch started from onCreate. It shows no dialog and only logs failures, leaving
		// medicalTypeMap empty so the check-type tap fetches again.
		Map<String,String> data = new HashMap<String, String>();
		data.put("clientType", "3");
		medicalModel.getMedicalByClientModel(getMedicalByClientHttpHandler, data);
	}
	private AsyncHttpResponseHandler getMedicalByClientHttpHandler = new AsyncHttpResponseHandler(){

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			Log.i(TAG, "getMedicalByClientHttpHandler request get response = ="+statusCode);
			if ((responseBody == null) || (statusCode != HttpStatus.SC_OK)) {
				return;
			}
			String response = new String(responseBody);
			if (response == null || response.isEmpty()){
					return;
			}
			Map<String, String> responMap = JSONUtils.parseKeyAndValueToMap(response);
			if ((responMap != null) && (responMap.get("responseCode").equals(
					HttpStatusEnum.HTTP_OK.getValue()))) {
				PaserJson pJson = new PaserJson();
				// The server list replaces the empty one. An empty result leaves the check-type
				// tap to fetch again.
				medicalTypeMap = pJson.getMedicalType(responMap.get("returnObject"));
				if(medicalTypeMap.isEmpty()){
				}
			}else{
				Log.i(TAG, "获取病历类型失败");
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			Log.i(TAG, "getMedicalByClientHttpHandler server not reply and response code ="+statusCode);
		}

	};
	private void getMedicalByClient1(){
		// Fetched on demand when the check-type row is tapped with no types loaded. Unlike
		// getMedicalByClient, it shows the loading dialog and opens the picker on success.
		loadingDialog.show();
		Map<String,String> data = new HashMap<String, String>();
		data.put("clientType", "3");
		medicalModel.getMedicalByClientModel(getMedicalByClientHttpHandler1, data);
	}
	private AsyncHttpResponseHandler getMedicalByClientHttpHandler1 = new AsyncHttpResponseHandler(){

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			Log.i(TAG, "getMedicalByClientHttpHandler1 request get response = ="+statusCode);
			if ((responseBody == null) || (statusCode != HttpStatus.SC_OK)) {
				return;
			}
			if(loadingDialog!=null&&loadingDialog.isShowing()){
				hideLoadingDialog();
			}
			String response = new String(responseBody);
			if (response == null || response.isEmpty()){
					return;
			}
			
			Map<String, String> responMap = JSONUtils.parseKeyAndValueToMap(response);
			if ((responMap != null) && (responMap.get("responseCode").equals(
					HttpStatusEnum.HTTP_OK.getValue()))) {
				PaserJson pJson = new PaserJson();
				medicalTypeMap = pJson.getMedicalType(responMap.get("returnObject"));
				// The picker opens with the new names. selectRelativeLayout was already set to "3"
				// by the tap, so a selection fills the check-type field.
				if(!medicalTypeMap.isEmpty()){
					ArrayList<String> medicalTypeList = new ArrayList<String>();
					for (Map<String, String> map : medicalTypeMap) {
						medicalTypeList.add(map.get("name"));
					}
					showOptionsPickerView(medicalTypeList);
				}
			}else{
				if(responMap!=null){
					String result = HttpStatusEnum.getErrorStr(MedicalNewActivity.this, responMap.get("responseCode"));
					new IOSAlertDialog(MedicalNewActivity.this).builder()
					.setMsg(result)
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
				}else{
					new IOSAlertDialog(MedicalNewActivity.this).builder()
					.setMsg("获取病历类型失败")
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			if(loadingDialog!=null&&loadingDialog.isShowing()){
				hideLoadingDialog();
			}
			Log.i(TAG, "getMedicalByClientHttpHandler1 server not reply and response code ="+statusCode);
			new IOSAlertDialog(MedicalNewActivity.this).builder()
			.setMsg(getString(R.string.app_request_timeout))
			.setPositiveButton("确定", new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			}).show();
		}

	};
	/**
	 * 上传文件
	 * @param filePath
	 * @param fileType
	 */
	private void uploadFile(String filePath,String fileType){
		// Sends the file as the "upload" part, with fileType in the query string, through
		// FileModel.uploadModel. Replies go to uploadHttpHandler.
		loadingDialog.show();
		String paramStr = "fileType=" + fileType;
		File file = new File(filePath);
		try {
			if (file.exists()) {
				RequestParams params = new RequestParams();
				params.put("upload", file);
				fileModel.uploadModel(uploadHttpHandler, params, paramStr);
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "uploadFile error!"+e);
		}
	}
	private AsyncHttpResponseHandler uploadHttpHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if(loadingDialog!=null&&loadingDialog.isShowing()){
				hideLoadingDialog();
			}
			if ((responseBody == null) || (statusCode != HttpStatus.SC_OK)) {
				return;
			}
			String response = new String(responseBody);
			if (response == null || response.isEmpty()){
					return;
			}

			Map<String, String> responMap = JSONUtils.parseKeyAndValueToMap(response);
			if ((responMap != null) && (responMap.get("responseCode").equals(
					HttpStatusEnum.HTTP_OK.getValue()))) {
			}else{
				if(responMap!=null){
					String result = HttpStatusEnum.getErrorStr(MedicalNewActivity.this, responMap.get("responseCode"));
					new IOSAlertDialog(MedicalNewActivity.this).builder()
					.setMsg(result)
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
				}else{
					new IOSAlertDialog(MedicalNewActivity.this).builder()
					.setMsg("上传文件失败")
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			if(loadingDialog!=null&&loadingDialog.isShowing()){
				hideLoadingDialog();
			}
			new IOSAlertDialog(MedicalNewActivity.this).builder()
			.setMsg("上传文件失败")
			.setPositiveButton("确定", new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			}).show();
		}
	};
	/**
	 * Called from the worker thread once per pending image and synchronized on the activity. The
	 * post returns immediately, and each reply later reports to mMainHandler by message.
	 */
	private synchronized void medicalUpload(String filePath,String fileType,final String id) {
		String userID = MyPreference.getInstance(this).getDoctor().getDoctorId();
		// For an image the query becomes "fileType=medicalrecord&userId=" followed by the doctor
		// id and "&userType=0".
		String paramStr = "fileType=" + fileType + "&userId=" + userID
				+ "&userType=" + 0;
		File file = new File(filePath);
		String url = MyConfig.getUrlByName("medicalUpload") + "?" + paramStr;
		try {
			// Nothing is sent for a path that does not exist on disk: the batch fails as below.
			if (file.exists()) {
				RequestParams params = new RequestParams();
				params.put("upload", file);
				// Called only for its effect before the static anotherHttpClient is used. The
				// returned instance is not kept.
				FileModel.getFileModel(this);
				FileModel.anotherHttpClient.post(url, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						if ((responseBody == null) || (statusCode != HttpStatus.SC_OK)) {
							return;
						}
						String response = new String(responseBody);
						if (response == null || response.isEmpty()){
								return;
						}
						Map<String, String> responMap = JSONUtils.parseKeyAndValueToMap(response);
						if ((responMap != null) && (responMap.get("responseCode").equals(
								HttpStatusEnum.HTTP_OK.getValue()))) {
							// returnObject holds the server path of the uploaded file. An empty
							// path is not appended, but the completion message is still sent so
							// the image counts as done.
							String medicalUploadFilePath = responMap.get("returnObject");
							if(medicalUploadFilePath !=null && !"".equals(medicalUploadFilePath)){
								medicalPictures = medicalPictures + medicalUploadFilePath;// 此处最好修改为数组,然后切割
								medicalPictures = medicalPictures + ",";
							}
							// The image's id travels back so the main handler marks the right
							// entry as uploaded.
							Message message = new Message();
							Bundle bundle = new Bundle();
							bundle.putString("id", id);
							message.setData(bundle);
							message.what = medicalPictureuploadisNullEmpty;
							mMainHandler.sendMessage(message);
							
						}else{
							// Cancels every other upload still running on that client, so one
							// rejected file stops the whole batch.
							FileModel.anotherHttpClient.cancelAllRequests(true);
							//上传图片失败的标志
							medicalPictures = "";
							Message message = new Message();
							message.what = upLoadFailure;
							mMainHandler.sendMessage(message);
							if(uploadLoadingDialog!=null&&uploadLoadingDialog.isShowing()){
								uploadLoadingDialog.dismiss();
							}
							// Only the first failure of a batch shows an alert. Later ones find
							// the flag cleared until OK is pressed.
							if(upLoadFailureFlag){
								upLoadFailureFlag = false;
								if(responMap!=null){
									String result = HttpStatusEnum.getErrorStr(MedicalNewActivity.this, responMap.get("responseCode"));
									new IOSAlertDialog(MedicalNewActivity.this).builder()
									.setMsg(result)
									.setPositiveButton("确定", new OnClickListener() {
										@Override
										public void onClick(View v) {
											upLoadFailureFlag = true;
										}
									}).show();
								}else{
									new IOSAlertDialog(MedicalNewActivity.this).builder()
									.setMsg("上传文件失败")
									.setPositiveButton("确定", new OnClickListener() {
										@Override
										public void onClick(View v) {
											upLoadFailureFlag = true;
										}
									}).show();
								}
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						medicalUploadFailed();
					}
				});
			}else{
				medicalUploadFailed();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * An upload that failed, or a file gone from disk: the batch stops as a whole and the failure
	 * is shown once.
	 */
	private void medicalUploadFailed() {
		FileModel.anotherHttpClient.cancelAllRequests(true);
		//上传图片失败的标志
		medicalPictures = "";
		Message message = new Message();
		message.what = upLoadFailure;
		// Every image goes back to pending on the main thread, so a retry starts the whole batch
		// again.
		mMainHandler.sendMessage(message);
		if(uploadLoadingDialog!=null&&uploadLoadingDialog.isShowing()){
			uploadLoadingDialog.dismiss();
		}
		if(upLoadFailureFlag){
			upLoadFailureFlag = false;
			new IOSAlertDialog(MedicalNewActivity.this).builder()
			.setMsg("上传文件失败")
			.setPositiveButton("确定", new OnClickListener() {
				@Override
				public void onClick(View v) {
					upLoadFailureFlag = true;
				}
			}).show();
		}
	}
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		// Handles images from the system gallery and the camera. The photo picker's result is
		// handled afterwards, whatever the request code.
		switch (requestCode) {
		case SELECT_ORIGINAL_PIC:
			if (resultCode == RESULT_OK) {
				// The chosen file is copied to albumFileName. Its real path is then resolved
				// through MediaStore for display and upload.
				Uri selectedImage = data.getData();
				String filemanagerstring = selectedImage.getPath();//获取图片路径
				copyToOtherPath(filemanagerstring, albumFileName);
				String picturePath = getRealPathFromURI(selectedImage);
				String picturePathURI = "file://"+picturePath;
				// With isMedicalPicture set, the image joins the record as a pending upload and a
				// grid entry. Otherwise it is uploaded right away as an avatar.
				if(isMedicalPicture){
					String id = UUID.randomUUID().toString();
					Map<String,String> mapValue = new HashMap<String,String>();
					mapValue.put("imagePath", picturePath);
					mapValue.put("value","true");
					mapValue.put("id", id);
					upLoadMedicalPicturesList.add(mapValue);
					isExistImage = true;
					verification();
					MedicalPicturesList	mList2 = new MedicalPicturesList();
					mList2.setImagePath(picturePathURI);
					mList2.setValue("true");
					mList2.setId(id);
					medicalNewListData.add(mList2);
					// The adapter's data field refers to the same list, and
					// notifyDataSetChangedGridView also resizes the grid for the added row.
					myAdapter.data = medicalNewListData;
					notifyDataSetChangedGridView();
				}else{
					uploadFile(picturePath,"avatar");
				}
				
			}
			break;
		case TAKE_ORIGINAL_PIC:
			if(resultCode == RESULT_OK){
				// The camera wrote the photo to imageUri, which selectFromTake chose before
				// launching it, so no returned Intent data is read here.
				String imgPath = "file://"+imageUri.getPath();
				if(isMedicalPicture){
					String id = UUID.randomUUID().toString();
					Map<String,String> mapValue = new HashMap<String,String>();
					mapValue.put("imagePath", imageUri.getPath());
					mapValue.put("value","true");
					mapValue.put("id", id);
					upLoadMedicalPicturesList.add(mapValue);
					isExistImage = true;
					verification();
					MedicalPicturesList	mList2 = new MedicalPicturesList();
					mList2.setImagePath(imgPath);
					mList2.setValue("true");
					mList2.setId(id);
					medicalNewListData.add(mList2);
					myAdapter.data = medicalNewListData;
					notifyDataSetChangedGridView();
				}else{
					uploadFile(imageUri.getPath(),"avatar");
				}
			}
			break;
		default:
			break;
		}
		// Once the photo picker has been launched, PhotoPickUtils checks each result itself and
		// calls onPickSuccess only for its own.
		if(selectFromGalleryFlag){
			PhotoPickUtils.onActivityResult(requestCode, resultCode, data, new PhotoPickUtils.PickHandler() {
				@Override
				public void onPickSuccess(ArrayList<String> photos) {
					// Each picked photo gets its own UUID linking the pending-upload map to the
					// grid entry, in the same way as camera and gallery images.
					for (String photo : photos) {
						String id = UUID.randomUUID().toString();
						String picturePathURI = "file://"+photo;
						Map<String,String> mapValue = new HashMap<String,String>();
						mapValue.put("imagePath", photo);
						mapValue.put("value","true");
						mapValue.put("id", id);
						upLoadMedicalPicturesList.add(mapValue);
						MedicalPicturesList	mList2 = new MedicalPicturesList();
						mList2.setImagePath(picturePathURI);
						mList2.setValue("true");
						mList2.setId(id);
						medicalNewListData.add(mList2);
					}
					isExistImage = true;
					verification();
					myAdapter.data = medicalNewListData;
					notifyDataSetChangedGridView();
				}

				@Override
				public void onPickFail(String error) {
				}

				@Override
				public void onPreviewBack(ArrayList<String> photos) {
				}

				@Override
				public void onPickCancle() {
				}
			});
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Reads the MediaStore DATA column for a content Uri. Any exception, such as a missing column
	 * or a null cursor, falls back to the Uri's own path.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String path=null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		} catch (Exception e) {
			path = contentUri.getPath();
		}
		return path;
	}
	/**
	 * 
	 * 复制文件到另一个文件夹
	 *
	 * @param sourcePath
	 * @param toPath
	 */
	private void copyToOtherPath(String sourcePath,String toPath){
		// Copies the whole source file with one channel transfer of srcChannel.size() bytes. Any
		// error is logged and otherwise ignored.
		try {
			File toFile = new File(toPath);
			FileChannel srcChannel = new FileInputStream(sourcePath).getChannel(); 
			FileChannel dstChannel = new FileOutputStream(toPath).getChannel(); 
			dstChannel.transferFrom(srcChannel, 0, srcChannel.size()); 
			srcChannel.close(); 
			dstChannel.close(); 
		} catch (Exception  e) {
			Log.e(TAG, "copyToOtherPath:",e);
		} 
	}
	/**
	 * Builds a file name from the current millisecond count, adding a dot when missing, so both
	 * "jpg" and ".jpg" give names like "12345.jpg".
	 */
	private String createFileName(String type) {
		long formatDate = System.currentTimeMillis();
		String suffix = type;
		if (!type.startsWith(".")) {
			suffix = "." + type;
		}
		return formatDate + suffix;
	}
	/**
	 * 线程处理
	 *
	 */
	private class WorkerThread extends Thread {
		/**
		 * The worker's handler and looper are created inside run(), so they stay null until the
		 * started thread gets there.
		 */
		private Handler mHandler;
		private Looper mLooper;
		public WorkerThread() {
			start();
		}
		@Override
		public void run() {
			// prepare must come before the Handler is built on this thread's looper, and loop()
			// then blocks until exit() quits it.
			Looper.prepare();
			mLooper = Looper.myLooper();			
			mHandler = new Handler(mLooper){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case medicalPictureuploadisNullEmpty:
						//同时得把selection为false的过滤掉
						if(!upLoadMedicalPicturesList.isEmpty()){
							synchronized (this) {
								for (Map<String, String> mapV : upLoadMedicalPicturesList) {
									if(mapV.get("value").equals("true")){
										medicalUpload(mapV.get("imagePath"), "medicalrecord",mapV.get("id"));
									}
								}
								
							}
						}else{
							if(sendMessage){
								Message message = new Message();
								message.what = medicalPictureuploadisEmpty;
								mMainHandler.sendMessage(message);
							}else{
								Message message = new Message();
								message.what = stopUpload;
								mMainHandler.sendMessage(message);
							}
						}
							
						break;
					case medicalPictureuploadisEmpty:
						// Replies only once no image is pending. With three images, the first two
						// completions find one still "true" and send nothing, and the third
						// completion sends the reply.
						if (!getUpLoadMedicalPicturesStatus(upLoadMedicalPicturesList)) {
							if(sendMessage){
								Message message = new Message();
								message.what = medicalPictureuploadisEmpty;
								mMainHandler.sendMessage(message);
							}else{
								Message message = new Message();
								message.what = stopUpload;
								mMainHandler.sendMessage(message);
							}
						}
						break;

					default:
						break;
					}
				}
			};
			Looper.loop();
		}

		/**
		 * Quitting the looper ends loop() in run(), and clearing mLooper makes later executeTask
		 * calls do nothing.
		 */
		public void exit() {
			if (mLooper != null) {
				mLooper.quit();
				mLooper = null;
			}
		}

		/**
		 * Silently drops the request if the thread has not yet created its handler or has already
		 * been told to exit.
		 */
		public void executeTask(int what) {
			if (mLooper != null && mHandler != null) {
				Message message = new Message();
				message.what = what;
				mHandler.sendMessage(message);
			}
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (position == 0) {
			// The add tile refuses once the grid is full. For example, 10 entries equal count 10
			// outside scanning mode: the add tile and nine images.
			if (medicalNewListData.size() == count) {
				new IOSAlertDialog(MedicalNewActivity.this).builder()
						.setMsg("最多只能上传九张图片")
						.setPositiveButton("确定", new OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).show();
			} else {
				isMedicalPicture = true;
				getTakePhotoAndAlbum(medicalPicturesFolder);
			}
		} else {
			if (isScanning) {
				//扫描模式下第二项为扫描入口
				if (position != 1) {
					String selectPath = medicalNewListData.get(position).getImagePath().substring(7);
					startAlbumItemAtyForJs(upLoadMedicalPicturesList, selectPath);
				}

			} else {
				String selectPath = medicalNewListData.get(position).getImagePath().substring(7);
				startAlbumItemAtyForJs(upLoadMedicalPicturesList, selectPath);
			}
		}
	}
	/**
	 * Shows the pending-upload list rather than the grid list, so the album gets the same images
	 * in upload order. With an empty list nothing opens.
	 */
	private void startAlbumItemAtyForJs(ArrayList<Map<String,String>> _upLoadMedicalPicturesList,String _selectPath){
		if(!_upLoadMedicalPicturesList.isEmpty()){
			ArrayList<String> path = new ArrayList<String>();
			for (Map<String, String> map : _upLoadMedicalPicturesList) {
				path.add("file://"+map.get("imagePath"));
			}
			Intent intent = new Intent(MedicalNewActivity.this, AlbumItemAtyForJs.class);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("pathList", path);
			bundle.putString("selectPath", "file://"+_selectPath);
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);
		}
	}
	/**
	 * 
	 * 拍照或者选择图片
	 *
	 */
	private void getTakePhotoAndAlbum(final String imgFolder){
		// Both choices check their runtime permission first. When it is missing, the request's
		// result continues in onRequestPermissionsResult, which opens the camera or picker with
		// medicalPicturesFolder.
		new IOSActionSheetDialog(this)
		.builder()
		.setTitle("选择图片")
		.setCancelable(true)
		.setCanceledOnTouchOutside(true)
		.addSheetItem("相机", SheetItemColor.Blue,
				new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						//6.0权限问题
						if (ContextCompat.checkSelfPermission(MedicalNewActivity.this,
								Manifest.permission.CAMERA)
								!= PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(MedicalNewActivity.this,
									new String[]{Manifest.permission.CAMERA},
									MY_PERMISSIONS_REQUEST_CAMERA);
						}else{
							selectFromTake(imgFolder);
						}
					}
				})
		.addSheetItem("相册", SheetItemColor.Blue,
				new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						//6.0权限问题
						if (ContextCompat.checkSelfPermission(MedicalNewActivity.this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE)
								!= PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(MedicalNewActivity.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
									Manifest.permission.WRITE_EXTERNAL_STORAGE},
									MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
						}else{
							selectFromGallery(imgFolder);
						}
					}
				}).show();
	}
	/**
	 * Permission request codes, matched only in onRequestPermissionsResult and independent of the
	 * handler message codes with the same numbers.
	 */
	private int MY_PERMISSIONS_REQUEST_CAMERA = 100;
	private int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 101;
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
			// Only the first grant result is checked. A denial shows a toast and does not open the
			// camera or picker.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				selectFromTake(medicalPicturesFolder);
			} else {
				Toast.makeText(this, "无法获取相机权限", Toast.LENGTH_SHORT).show();
			}
		}else if (requestCode == MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				selectFromGallery(medicalPicturesFolder);
			} else {
				Toast.makeText(this, "无法获取存储读写权限", Toast.LENGTH_SHORT).show();
			}
		}else {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}
	/**
	 * 选择拍照的文件
	 *
	 * @param _imgFolder
	 */
	private void selectFromTake(String _imgFolder) {
		// The photo is written straight to a new timestamped file in the given folder through
		// EXTRA_OUTPUT. imageUri keeps that location for the TAKE_ORIGINAL_PIC result.
		String imgName = createFileName(".jpg");	
		imageUri = Uri.fromFile(new File(_imgFolder,imgName)); 
		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);         
		startActivityForResult(intent,TAKE_ORIGINAL_PIC);
	}
	/**
	 * 选择相册的文件
	 *
	 * @param _imgFolder
	 */
	private void selectFromGallery(String _imgFolder) {
		// Limits the picker to the free slots: with count 10 and the add tile plus three images
		// shown, it allows six more.
		PhotoPicker.builder()
				.setPhotoCount(count - myAdapter.getCount())
				//照片的数量
				.setShowCamera(false)
				//是否显示拍照
				.start(this);
		selectFromGalleryFlag = true;
	}

	/**
	 * 内部类
	 *
	 */
	static final class ViewHolder{
		/**
		 * Holds a row's two image views in the convertView tag, so recycled rows skip
		 * findViewById.
		 */
		protected ImageView medicalPicture,deletePicture;
	}

	private class MedicalNewGridViewAdspter extends BaseAdapter {
		private LayoutInflater layoutInflater;
		private List<MedicalPicturesList> data;
		/**
		 * The refresh message is handled after the current main-thread work ends, that is after
		 * onCreate attaches this adapter, so the height pass finds the adapter set.
		 */
		public MedicalNewGridViewAdspter(Context context, List<MedicalPicturesList> data) {
			this.data = data;
			layoutInflater = LayoutInflater.from(context);
			Message message = new Message();
			message.what = 1000;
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
			return position;
		}


		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.activity_medical_gridview_item, null);
				viewHolder.medicalPicture = (ImageView) convertView.findViewById(R.id.activity_medical_gridview_item_imageview);
				viewHolder.deletePicture = (ImageView) convertView.findViewById(R.id.activity_medical_gridview_item_imageview_delete);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			String medicalCover = data.get(position).getImagePath();
			ImageLoader.getInstance().displayImage(medicalCover, viewHolder.medicalPicture,MirrorApplication.smallOptions);
			// The delete icon is hidden on the add tile and, in scanning mode, on the scanning
			// tile. Every image row shows it.
			if(position==1){
				if(isScanning){
					viewHolder.deletePicture.setVisibility(View.GONE);
				}else{
					viewHolder.deletePicture.setVisibility(View.VISIBLE);
				}
			}else if(position == 0){
				viewHolder.deletePicture.setVisibility(View.GONE);
			}else{
				viewHolder.deletePicture.setVisibility(View.VISIBLE);
			}
			viewHolder.deletePicture.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					new IOSAlertDialog(MedicalNewActivity.this).builder()
					.setMsg("确定要删除这张图片?")
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Deletion removes the pending-upload map by its id and then the grid
							// entry by the row's position, keeping the two lists in step.
							String id = data.get(position).getId();
							try{
								for (Iterator<Map<String, String>> iterator = upLoadMedicalPicturesList.iterator(); iterator.hasNext();) {
									String value = iterator.next().get("id");
									if(value.equals(id)){
										iterator.remove();
										break;
									}
								}
							}catch(Exception e){
								Log.e(TAG, "upLoadMedicalPicturesList.iterator():",e);
							}
							data.remove(position);
							notifyDataSetChangedGridView();
							// With no image left to upload, the finish button is greyed again,
							// except in scanning mode, which counts as having an image.
							if(upLoadMedicalPicturesList.isEmpty() && !isScanning){
								isExistImage = false;
								verification();
							}
						}
					}).setNegativeButton("取消", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
				}
			});
			return convertView;
		}
		
	}
	/**
	 * 刷新Gridview
	 */
	private void notifyDataSetChangedGridView(){
		// The height is recomputed from the current item count before the grid redraws, so added
		// or removed rows change its size.
		setListViewHeightBasedOnChildren(activity_medical_new_gridview);
		myAdapter.notifyDataSetChanged();
	}

	/**
	 * Sizes the GridView to show every row instead of scrolling. It measures the first item of
	 * each row and adds their heights together.
	 */
	private void setListViewHeightBasedOnChildren(GridView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		// The column count is fixed at 3. With 7 items, i takes the values 0, 3 and 6, so three
		// row heights are summed.
		int col = 3;//列
		for (int i = 0; i < listAdapter.getCount(); i+=col) {//listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);  //计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight();  //统计所有子项的总高度
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		//params.height最后得到整个GridView完整显示需要的高度
		params.height = totalHeight;
		listView.setLayoutParams(params);
	}
}
