package com.pelnotro.mirrorScope.controller.activity;

import android.Manifest;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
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
import com.pelnotro.mirrorScope.bean.MedicalPicturesList;
import com.pelnotro.mirrorScope.camera.AlbumItemAtyForJs;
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
import com.pelnotro.mirrorScope.view.UploadProgressDialog;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.iwf.photopicker.PhotoPickUtils;
import me.iwf.photopicker.PhotoPicker;

/**
 * Listens to its own buttons and to taps on grid cells. Cell 0 is the add tile and is never
 * removed, so the number of chosen pictures is the grid size minus one.
 */
public class VerificationActivity extends ABaseActivity implements OnClickListener, OnItemClickListener {
	private static final String TAG = VerificationActivity.class.getSimpleName();

	private ImageView include_register_header_left_iv;
	private Button activity_verification_finish_bt;
	private TextView include_register_header_left_tv;
	private TextView include_register_header_middle_tv;

	private GridView activity_verification_gridview;
	/**
	 * 拍照 上传图片地址
	 */
	private String patientAvatarsFolder;
	/**
	 * 拍照 上传医疗图片地址
	 */
	private String medicalPicturesFolder;

	// 相册图片另存的路径
	private String albumFileName;

	// 系统相机返回码

	private static final int SELECT_ORIGINAL_PIC = 0X0000007e;// 相册

	/**
	 * Request code for the camera intent; onActivityResult uses it to read the new picture back
	 * from imageUri.
	 */
	private static final int TAKE_ORIGINAL_PIC = 0X0000007f;// 相机

	/**
	 * File the camera is told to write to. It is set by selectFromTake before the intent starts
	 * and kept across recreation through onSaveInstanceState.
	 */
	private Uri imageUri;
	/**
	 * 医疗图片集合
	 */

	private List<MedicalPicturesList> medicalNewListData;
	/**
	 * Holds the very list object medicalNewListData, so list changes show up once
	 * notifyDataSetChangedGridView runs.
	 */
	private MedicalNewGridViewAdspter myAdapter;

	/**
	 * 上传成功的地址
	 */
	private String medicalPictures = "";
	/**
	 * Upload queue with one map per picture. The keys are imagePath (a plain path with no scheme),
	 * id (matching the grid item) and value, where "true" means still to upload and "false" means
	 * uploaded during the current submit.
	 */
	private ArrayList<Map<String, String>> upLoadMedicalPicturesList = new ArrayList<Map<String, String>>();

	/**
	 * Shown while the certificate request runs; the user cannot dismiss it.
	 */
	private CustomProgressDialog loadingDialog;

	/**
	 * Shown from submit until every upload finishes or one fails.
	 */
	private UploadProgressDialog uploadLoadingDialog;

	// 是否只弹一次上传文件失败信息
	private boolean upLoadFailureFlag = true;

	// 是否从相册选取图片
	private boolean selectFromGalleryFlag = false;

	// 权限
	private int MY_PERMISSIONS_REQUEST_CAMERA = 100;

	/**
	 * Request codes for the camera and storage permission prompts, matched in
	 * onRequestPermissionsResult.
	 */
	private int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 101;

	/**
	 * Its cancel(Context) is called whenever an upload fails.
	 */
	private FileModel fileModel;
	/**
	 * What-codes for mMainHandler: 100 marks one upload done, 101 means nothing is pending so the
	 * certificate goes out, 103 resets the queue after a failure, and 104 starts uploading. The
	 * numbers 100 and 101 are also the worker's own task codes, but those messages go to a
	 * different handler.
	 */
	private final int medicalPictureuploadisNullEmpty = 100;

	private final int medicalPictureuploadisEmpty = 101;

	private final int stopUpload = 102;

	private final int upLoadFailure = 103;

	private final int startUpload = 104;

	/**
	 * Set by submitCertificate. When the queue is empty or finished, the worker sends
	 * medicalPictureuploadisEmpty (leading to the certificate post) only while this is true, and
	 * sends stopUpload otherwise.
	 */
	private boolean sendMessage = false;

	/**
	 * Built while the activity is constructed on the main thread, so its cases run there. The
	 * worker thread and the upload callbacks post here to change the queue flags, the grid and the
	 * dialogs.
	 */
	private Handler mMainHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case startUpload:
				// 开始上传
				mWorkerThread.executeTask(100);
				break;
			case medicalPictureuploadisNullEmpty:
				// 更新医疗图片 处于未上传状态 文件对应的状态
				String id = msg.getData().getString("id");

				// Flips only the entry whose id came back from a successful upload. An id whose
				// picture was deleted meanwhile matches nothing.
				for (Map<String, String> map : upLoadMedicalPicturesList) {
					if (map.get("id").equals(id)) {
						map.put("value", "false");
					}
				}
				// 轮询
				mWorkerThread.executeTask(101);
				break;
			// Posted once by the adapter constructor, so the grid height and button state are set
			// after setAdapter has run.
			case 1000:
				notifyDataSetChangedGridView();
				// 更新修改后的数据
				break;
			case upLoadFailure:

				// 上传失败 将上传的队列改为true状态

				for (Map<String, String> map : upLoadMedicalPicturesList) {
					// Every entry goes back to pending, so the next submit resends all pictures,
					// including those that had already got through.
					map.put("value", "true");
				}
				break;
			case medicalPictureuploadisEmpty:
				// All uploads are done: the upload dialog closes before the certificate request
				// opens its own loading dialog.
				uploadLoadingDialog.dismiss();
				// 提交资质证书
				uploadCertificate();
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verification);

		MirrorApplication.getInstance().addActivity(this); // 添加该Activity到销毁列表
		setTranslucentStatusBar(R.color.include_header_bar_background);
		// A screen recreated while the camera was in front gets back the file the camera writes.
		if (savedInstanceState != null) {
			imageUri = savedInstanceState.getParcelable("imageUri");
		}

		fileModel = FileModel.getFileModel(this);

		// The worker starts its own looper thread in its constructor. executeTask drops any task
		// sent before that looper exists.
		mWorkerThread = new WorkerThread();

		initView();

		// 监听
		activity_verification_finish_bt.setOnClickListener(this);
		include_register_header_left_iv.setOnClickListener(this);
		include_register_header_left_tv.setOnClickListener(this);

		/**
		 * patientAvatarsFolder
		 */
		patientAvatarsFolder = getExternalFilesDir(null).getAbsolutePath() + File.separator + "patientAvatars";
		// Both folders sit under the app's external files directory and are created when missing.
		File pFolder = new File(patientAvatarsFolder);
		if (!pFolder.exists()) {
			pFolder.mkdirs();
		}
		/**
		 * medicalPicturesFolder
		 */
		medicalPicturesFolder = getExternalFilesDir(null).getAbsolutePath() + File.separator + "medicalPictures";
		// Camera shots go into this folder; it is the folder passed on to selectFromTake and
		// selectFromGallery.
		File mFolder = new File(medicalPicturesFolder);
		if (!mFolder.exists()) {
			mFolder.mkdirs();
		}
		activity_verification_gridview.setOnItemClickListener(this);
		medicalNewListData = new ArrayList<MedicalPicturesList>();

		MedicalPicturesList mList = new MedicalPicturesList();
		mList.setImagePath("drawable://" + R.drawable.activity_medical_add_picture);
		medicalNewListData.add(mList);

		myAdapter = new MedicalNewGridViewAdspter(this, medicalNewListData);

		activity_verification_gridview.setAdapter(myAdapter);
		// 设置数据
	}

	/**
	 * Looks up the header views, grid and button and builds both progress dialogs. The finish
	 * button starts with the background used when there are no pictures.
	 */
	private void initView() {
		include_register_header_middle_tv = (TextView) findViewById(R.id.include_register_header_middle_tv);
		include_register_header_middle_tv
				.setText(getString(R.string.activity_verification_gridview_title));

		include_register_header_left_tv = (TextView) findViewById(R.id.include_register_header_left_tv);
		include_register_header_left_tv.setText(getString(R.string.include_header_left_tv));

		include_register_header_left_iv = (ImageView) findViewById(R.id.include_register_header_left_iv);

		activity_verification_gridview = (GridView) findViewById(R.id.activity_verification_gridview);

		activity_verification_finish_bt = (Button) findViewById(R.id.activity_verification_finish_bt);
		setButtonBackgroundResource(activity_verification_finish_bt);

		loadingDialog = new CustomProgressDialog(this, R.style.Translucent_NoTitle);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setCancelable(false);

		uploadLoadingDialog = new UploadProgressDialog(this,
				R.style.Translucent_NoTitle, "正在上传图片...");
		uploadLoadingDialog.setCanceledOnTouchOutside(false);
		uploadLoadingDialog.setCancelable(false);
	}

	
	/**
	 * Returns true as soon as any queue entry is still "true", meaning an upload is pending. An
	 * empty queue gives false.
	 */
	private boolean getUpLoadMedicalPicturesStatus(ArrayList<Map<String, String>> _uploadMedicalPicturesList) {
		boolean isValue = false;
		for (Map<String, String> map : _uploadMedicalPicturesList) {
			if (map.get("value").equals("true")) {
				isValue = true;
				break;
			}
		}
		return isValue;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Quits the worker's looper so its thread can end along with the screen.
		mWorkerThread.exit();
		mWorkerThread = null;
		
	}

	// 按钮
	private void setButtonBackgroundResource(Button button) {
		// Background for the state with no pictures; it changes only the look of the button.
		button.setBackgroundResource(R.drawable.activity_login_bt_false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("imageUri", imageUri);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_verification_finish_bt:

			submitCertificate();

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

	private void backPrevious() {
		// Result 1000 tells the caller the screen was left without submitting. The back key takes
		// the same path.
		setResult(1000);
		finish();
	}

	private void backMainListViewActivity() {
		// Opens the medical list screen for a result, with request code 0 and a left-to-right
		// transition.
		Intent intent = new Intent(VerificationActivity.this, MedicalListViewActivity.class);
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.activity_exit_lefttoright,
				R.anim.activity_enter_lefttoright);
	}

	@Override
	public void onBackPressed() {
		backPrevious();
	}

	private void submitCertificate() {

		// One item means only the add tile is present, so at least one picture is required.
		if (medicalNewListData.size() < 2) {
			new IOSAlertDialog(VerificationActivity.this).builder()
					.setMsg("请至少选择一张附件")
					.setPositiveButton("确定", new OnClickListener() {

						@Override
						public void onClick(View v) {

						}
					}).show();
		} else {
			uploadLoadingDialog.show();
			// Each submit uploads the pictures shown now, as after a failed upload: those sent
			// before a submit that failed go again, so the worker has them to send.
			medicalPictures = "";
			for (Map<String, String> map : upLoadMedicalPicturesList) {
				map.put("value", "true");
			}
			sendMessage = true;
			// Task 100 on the worker starts one upload for each pending entry.
			mWorkerThread.executeTask(100);
		}
	}

	private void uploadCertificate() {
		// certificate is sent only when at least one upload returned a path. The trailing comma
		// that medicalUpload adds is cut, so returned paths a and b give "a,b".
		loadingDialog.show();
		Map<String, String> data = new HashMap<String, String>();
		data.put("doctorId", MyPreference.getInstance(this).getDoctorId());
		if (medicalPictures != null && !"".equals(medicalPictures)) {
			data.put("certificate",
					medicalPictures.substring(0, medicalPictures.length() - 1));
		}

		// The reply arrives in uploadCertificateHttpHandler, which hides the loading dialog.
		SettingsModel.getSettingsModel(this).uploadCertificateModel(
				uploadCertificateHttpHandler, data);
	}

	private void backWithResult() {
		// Result 1111 tells the caller the certificate was accepted and the stored doctor was
		// updated.
		setResult(1111);
		finish();
	}

	private void hideLoadingDialog() {
		loadingDialog.dismiss();

	}

	/**
	 * Sends one file as the multipart field "upload" to the upload URL, with fileType in the
	 * query. The request is asynchronous, so the method returns before the reply. A file that does
	 * not exist sends nothing, and its queue entry stays pending.
	 */
	private synchronized void medicalUpload(String filePath, String fileType, final String id) {
		String paramStr = "fileType=" + fileType;
		File file = new File(filePath);
		String url = MyConfig.getUrlByName("upload") + "?" + paramStr;
		try {
			if (file.exists()) {

				RequestParams params = new RequestParams();
				params.put("upload", file);

				FileModel.anotherHttpClient.post(url, params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						// A reply counts as success only with status 200, a non-empty body and a
						// responseCode equal to HTTP_OK.
						if (responseBody != null && statusCode == 200) {
							String response = new String(responseBody);
							if (response != null && !response.isEmpty()) {
								Map<String, String> responMap = JSONUtils
										.parseKeyAndValueToMap(response);
								if (responMap != null
										&& HttpStatusEnum.HTTP_OK.getValue().equals(
												responMap.get("responseCode"))) {

									String medicalUploadFilePath = responMap
											.get("returnObject");

									if (medicalUploadFilePath != null
											&& !"".equals(medicalUploadFilePath)) {
										// Each returned path is appended with a trailing comma,
										// which uploadCertificate later drops from the end.
										medicalPictures += medicalUploadFilePath;
										medicalPictures += ",";
									}
									// Tells the main thread to mark this id as done and to have
									// the worker poll for entries still pending.
									Message message = new Message();
									Bundle bundle = new Bundle();
									bundle.putString("id", id);
									message.setData(bundle);
									message.what = medicalPictureuploadisNullEmpty;
									mMainHandler.sendMessage(message);

								} else {
									// A rejected upload calls fileModel.cancel, drops the
									// collected paths, sets the queue back to pending through
									// upLoadFailure and closes the upload dialog.
									fileModel.cancel(VerificationActivity.this);
									medicalPictures = "";
									Message message = new Message();
									message.what = upLoadFailure;
									mMainHandler.sendMessage(message);

									if (uploadLoadingDialog != null
											&& uploadLoadingDialog.isShowing()) {
										uploadLoadingDialog.dismiss();
									}
									// upLoadFailureFlag lets only one alert show while several
									// uploads fail; tapping OK allows the next alert.
									if (upLoadFailureFlag) {
										upLoadFailureFlag = false;
										// The server's responseCode is turned into a message, and
										// a body that did not parse falls back to a generic text.
										if (responMap != null) {
											String result = HttpStatusEnum.getErrorStr(
													VerificationActivity.this,
													responMap.get("responseCode"));

											new IOSAlertDialog(VerificationActivity.this).builder()
													.setMsg(result)
													.setPositiveButton("确定", new OnClickListener() {

														@Override
														public void onClick(View v) {
															upLoadFailureFlag = true;
														}
													}).show();

										} else {
											new IOSAlertDialog(VerificationActivity.this).builder()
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
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						// A transport failure takes the same path as a rejected reply: cancel,
						// clear the paths, reset the queue, close the dialog and show at most one
						// alert.
						fileModel.cancel(VerificationActivity.this);
						medicalPictures = "";
						Message message = new Message();
						message.what = upLoadFailure;
						mMainHandler.sendMessage(message);

						if (uploadLoadingDialog != null && uploadLoadingDialog.isShowing()) {
							uploadLoadingDialog.dismiss();
						}
						if (upLoadFailureFlag) {
							upLoadFailureFlag = false;
							new IOSAlertDialog(VerificationActivity.this).builder().setMsg("上传文件失败")
									.setPositiveButton("确定", new OnClickListener() {

										@Override
										public void onClick(View v) {
											upLoadFailureFlag = true;
										}
									}).show();
						}

					}
				});
			}
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		case SELECT_ORIGINAL_PIC:
			if (resultCode == RESULT_OK) {

				String id = UUID.randomUUID().toString();


				Uri selectedImage = data.getData();
				// 保存图片到一个自定义的路径
				copyToOtherPath(selectedImage.getPath(), albumFileName);

				String picturePath = getRealPathFromURI(selectedImage);
				String picturePathURI = "file://" + picturePath;

				Map<String, String> mapValue = new HashMap<String, String>();

				mapValue.put("imagePath", picturePath);
				mapValue.put("value", "true");
				mapValue.put("id", id);

				upLoadMedicalPicturesList.add(mapValue);

				MedicalPicturesList mList2 = new MedicalPicturesList();
				mList2.setImagePath(picturePathURI);
				mList2.setValue("true");
				mList2.setId(id);
				medicalNewListData.add(mList2);

				myAdapter.data = medicalNewListData;
				// TODO 可以监听数据的变化 只要list一变化就更新视图
				notifyDataSetChangedGridView();
			}
			break;
		case TAKE_ORIGINAL_PIC:
			// A picture is added only if the camera wrote its file; a missing one would stay
			// pending and keep the upload dialog up.
			if (resultCode == RESULT_OK && new File(imageUri.getPath()).exists()) {

				String id = UUID.randomUUID().toString();


				String imgPath = "file://" + imageUri.getPath();
				Map<String, String> mapValue = new HashMap<String, String>();

				mapValue.put("imagePath", imageUri.getPath());
				mapValue.put("value", "true");
				mapValue.put("id", id);

				upLoadMedicalPicturesList.add(mapValue);

				MedicalPicturesList mList2 = new MedicalPicturesList();
				mList2.setImagePath(imgPath);
				mList2.setValue("true");
				mList2.setId(id);
				medicalNewListData.add(mList2);

				myAdapter.data = medicalNewListData;
				// TODO 可以监听数据的变化 只要list一变化就更新视图
				notifyDataSetChangedGridView();
			}
			break;
		default:
			break;
		}

		// Once the picker has been opened, every later result is also passed on to PhotoPickUtils.
		if (selectFromGalleryFlag) {
			PhotoPickUtils.onActivityResult(requestCode, resultCode, data,
					new PhotoPickUtils.PickHandler() {

						@Override
						public void onPreviewBack(ArrayList<String> photos) {

						}

						@Override
						public void onPickSuccess(ArrayList<String> photos) {

							// Picker paths are plain file paths. Each one gets its own id and is
							// added the same way as a camera shot, and the grid refreshes once
							// after the loop.
							for (String photo : photos) {

								String id = UUID.randomUUID().toString();

								String picturePathURI = "file://" + photo;

								Map<String, String> mapValue = new HashMap<String, String>();

								mapValue.put("imagePath", photo);
								mapValue.put("value", "true");
								mapValue.put("id", id);

								upLoadMedicalPicturesList.add(mapValue);

								MedicalPicturesList mList2 = new MedicalPicturesList();
								mList2.setImagePath(picturePathURI);
								mList2.setValue("true");
								mList2.setId(id);
								medicalNewListData.add(mList2);

							}
							myAdapter.data = medicalNewListData;
							notifyDataSetChangedGridView();
						}

						@Override
						public void onPickFail(String error) {
							// 在各种不得意的情况下，选择器会返回
						}

						@Override
						public void onPickCancle() {
						}
					});
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads the DATA column of the first row for the URI. Any exception, such as no row or no such
	 * column, gives the URI's own path instead.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String realPath;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			realPath = cursor.getString(column_index);
		} catch (Exception e) {
			realPath = contentUri.getPath();
		}

		return realPath;
	}

	/**
	 * Copies sourcePath to toPath through file channels. Any exception is only logged, and the
	 * caller carries on.
	 */
	private void copyToOtherPath(String sourcePath, String toPath) {
		try {
			File toFile = new File(toPath);
			FileChannel srcChannel = new FileInputStream(sourcePath).getChannel();
			FileChannel dstChannel = new FileOutputStream(toPath).getChannel();
			dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
			srcChannel.close();
			dstChannel.close();
		} catch (Exception e) {
			Log.e(TAG, "copyToOtherPath:", e);
		}
	}

	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	private WorkerThread mWorkerThread;

	/**
	 * Background looper thread that starts the uploads and decides when the queue is finished. It
	 * reads upLoadMedicalPicturesList, which the main thread also changes.
	 */
	private class WorkerThread extends Thread {

		private Looper mLooper;

		private Handler mHandler = null;

		public WorkerThread() {
			// Starts the thread at construction. mLooper and mHandler are set only once run()
			// executes, so an executeTask call before that point is lost.
			start();
		}

		@Override
		public void run() {
			// Prepares a looper for this thread and builds mHandler on it before looping, so tasks
			// run one after another on this thread.
			Looper.prepare();

			mLooper = Looper.myLooper();
			mHandler = new Handler(mLooper) {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					switch (msg.what) {
					// Task 100 starts an upload for each pending entry. With an empty queue it
					// reports that the queue is done straight away.
					case 100:
						if (!upLoadMedicalPicturesList.isEmpty()) {

							synchronized (this) {

								for (Map<String, String> map : upLoadMedicalPicturesList) {
									if (map.get("value").equals("true")) {
										medicalUpload(map.get("imagePath"), "specify",
												map.get("id"));
									}
								}
							}
						} else {

							// 处于空状态，该处不处理 直接上传资质证书
							if (sendMessage) {
								Message message = new Message();
								message.what = medicalPictureuploadisEmpty;
								mMainHandler.sendMessage(message);
							} else {
								Message message = new Message();
								message.what = stopUpload;
								mMainHandler.sendMessage(message);
							}
						}
						break;
					// Task 101 is sent after each success. It does nothing while any entry is
					// still pending, so the last upload to finish is the one that triggers the
					// certificate post.
					case 101:
						if (getUpLoadMedicalPicturesStatus(upLoadMedicalPicturesList)) {
							// 还有值为true的状态 代表处于上传状态 轮询查询

						} else {
							if (sendMessage) {
								Message message = new Message();
								message.what = medicalPictureuploadisEmpty;
								mMainHandler.sendMessage(message);
							} else {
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
		 * Quits the looper once; a second call finds mLooper null and returns.
		 */
		public void exit() {
			if (mLooper != null) {
				mLooper.quit();
				mLooper = null;
			}
		}

		/**
		 * Posts a task code (100 or 101) to the worker's handler. The call is ignored while the
		 * looper is not set.
		 */
		public void executeTask(int what) {
			if (mLooper != null && mHandler != null) {
				Message message = new Message();
				message.what = what;
				mHandler.sendMessage(message);
			}
		}

	}

	/**
	 * Handles the certificate reply. Every success callback hides the loading dialog before it
	 * reads the body.
	 */
	private AsyncHttpResponseHandler uploadCertificateHttpHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (loadingDialog != null) {
				hideLoadingDialog();
			}
			if (responseBody != null && statusCode == 200) {
				String response = new String(responseBody);
				if (response != null && !response.isEmpty()) {
					Map<String, String> responMap = JSONUtils.parseKeyAndValueToMap(response);
					if (responMap != null
							&& HttpStatusEnum.HTTP_OK.getValue().equals(
									responMap.get("responseCode"))) {

						// The stored doctor is copied field by field into a new Doctor, including
						// the nested department, hospital and city id, so it can be saved again
						// with the new status.
						Doctor doctor = new Doctor();
						doctor.setDoctorId(MyPreference.getInstance(VerificationActivity.this)
								.getDoctor().getDoctorId());
						doctor.setDoctorName(MyPreference.getInstance(VerificationActivity.this)
								.getDoctor().getDoctorName());
						doctor.setDoctorSex(MyPreference.getInstance(VerificationActivity.this)
								.getDoctor().getDoctorSex());
						doctor.setDoctorTeleno(MyPreference.getInstance(VerificationActivity.this)
								.getDoctor().getDoctorTeleno());

						Department d = new Department();
						d.setDepartmentId(MyPreference.getInstance(VerificationActivity.this)
								.getDoctor().getDepartment().getDepartmentId());
						d.setDepartmentName(MyPreference.getInstance(VerificationActivity.this)
								.getDoctor().getDepartment().getDepartmentName());

						doctor.setDepartment(d);

						Hospital h = new Hospital();
						h.setHospitalId(MyPreference.getInstance(VerificationActivity.this)
								.getDoctor().getHospital().getHospitalId());
						h.setHospitalName(MyPreference.getInstance(VerificationActivity.this)
								.getDoctor().getHospital().getHospitalName());

						City c = new City();
						c.setCityId(MyPreference.getInstance(VerificationActivity.this).getDoctor()
								.getHospital().getCity().getCityId());
						h.setCity(c);

						doctor.setHospital(h);

						doctor.setDoctorBirthday(MyPreference.getInstance(VerificationActivity.this)
								.getDoctor().getDoctorBirthday());
						doctor.setDoctorAvatar(MyPreference.getInstance(VerificationActivity.this)
								.getDoctor().getDoctorAvatar());
						doctor.setDoctorPictures(MyPreference.getInstance(
								VerificationActivity.this).getDoctor().getDoctorPictures());
						doctor.setDoctorFee(MyPreference.getInstance(VerificationActivity.this)
								.getDoctor().getDoctorFee());
						doctor.setConsultationFee(MyPreference.getInstance(
								VerificationActivity.this).getDoctor().getConsultationFee());
						doctor.setDoctorHonor(MyPreference.getInstance(VerificationActivity.this)
								.getDoctor().getDoctorHonor());
						doctor.setDoctorSpecialty(MyPreference.getInstance(
								VerificationActivity.this).getDoctor().getDoctorSpecialty());
						doctor.setIsEnterprise(MyPreference.getInstance(VerificationActivity.this)
								.getDoctor().getIsEnterprise());
						doctor.setRoleCode(MyPreference.getInstance(VerificationActivity.this)
								.getDoctor().getRoleCode());
						doctor.seteHospital(MyPreference.getInstance(VerificationActivity.this)
								.getDoctor().geteHospital());
						doctor.setpHospital(MyPreference.getInstance(VerificationActivity.this)
								.getDoctor().getpHospital());

						// 状态为1或4时 提交证书后状态改为2
						int doctorStatus = MyPreference.getInstance(VerificationActivity.this)
								.getDoctor().getDoctorStatus();
						doctor.setDoctorStatus(doctorStatus);
						// Status 1 or 4 becomes 2 after a submit. For example, a stored 4 is saved
						// as 2 both through setDoctorStatus and in the saved doctor, while a 3
						// stays 3.
						if (doctorStatus == 1 || doctorStatus == 4) {
							doctor.setDoctorStatus(2);
							MyPreference.getInstance(VerificationActivity.this).setDoctorStatus(2);
						}

						if (doctor != null) {
							// 在配置文件中 加入医生信息
							MyPreference.getInstance(VerificationActivity.this).setDoctor(doctor);
							backWithResult();
						}

					} else if (responMap != null) {
						// Known error codes become text through HttpStatusEnum, and the user stays
						// on the screen.
						String result = HttpStatusEnum.getErrorStr(VerificationActivity.this,
								responMap.get("responseCode"));

						new IOSAlertDialog(VerificationActivity.this).builder().setMsg(result)
								.setPositiveButton("确定", new OnClickListener() {
									@Override
									public void onClick(View v) {
									}
								}).show();
					} else {
						new IOSAlertDialog(VerificationActivity.this).builder()
								.setMsg("更新资质证书失败")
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
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							  Throwable error) {
			// Any failed request shows the timeout text, then logs the status and the body.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				hideLoadingDialog();
			}
			new IOSAlertDialog(VerificationActivity.this).builder()
					.setMsg(getString(R.string.app_request_timeout))
					.setPositiveButton("确定", new OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					}).show();

			Log.i(TAG, "addByDoctor server not reply and response code =" + statusCode);
			if (responseBody != null) {
				Log.i(TAG, "addByDoctor server not reply and response arg2 = "
						+ new String(responseBody));
			}

		}

	};

	/**
	 * Builds a file name from the current time in milliseconds plus the type, adding a dot if it
	 * is missing. For example, at 12345 ms both "jpg" and ".jpg" give "12345.jpg".
	 */
	private String createFileName(String type) {
		long formatDate = System.currentTimeMillis();
		if (!type.startsWith(".")) {
			type = "." + type;
		}
		return formatDate + type;
	}

	@Override
	public void onItemClick(AdapterView<?> paramAdapterView, View view, int position, long id) {
		// Position 0 is the add tile, and five items means four pictures, which is the limit.
		switch (position) {
		case 0:
			if (medicalNewListData.size() == 5) {
				// 第一项为添加按钮 最多4张附件
				new IOSAlertDialog(VerificationActivity.this).builder().setMsg("最多上传4张附件")
						.setPositiveButton("确定", new OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).show();
			} else {
				getTakePhotoAndAlbum(medicalPicturesFolder);
			}
			break;

		default:

			String selectPath = medicalNewListData.get(position).getImagePath().substring(7);
			startAlbumItemAtyForJs(upLoadMedicalPicturesList, selectPath);

			break;
		}

	}

	private void startAlbumItemAtyForJs(ArrayList<Map<String, String>> _upLoadMedicalPicturesList,
			String _selectPath) {
		if (!_upLoadMedicalPicturesList.isEmpty()) {

			ArrayList<String> path = new ArrayList<String>();
			for (Map<String, String> map : _upLoadMedicalPicturesList) {
				path.add("file://" + map.get("imagePath"));
			}
			Intent intent = new Intent(VerificationActivity.this, AlbumItemAtyForJs.class);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("pathList", path);
			bundle.putString("selectPath", "file://" + _selectPath);
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);

		}
	}

	/**
	 * Offers camera or gallery. Each choice first asks for its permission, and the permission
	 * callback then goes on with the same choice on medicalPicturesFolder.
	 */
	private void getTakePhotoAndAlbum(final String imgFolder) {

		new IOSActionSheetDialog(VerificationActivity.this).builder().setTitle("选择图片")
				.setCancelable(true).setCanceledOnTouchOutside(true)
				.addSheetItem("相机", SheetItemColor.Blue, new OnSheetItemClickListener() {

					@Override
					public void onClick(int which) {
						if (ContextCompat.checkSelfPermission(VerificationActivity.this,
								Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

							ActivityCompat.requestPermissions(VerificationActivity.this,
									new String[] { Manifest.permission.CAMERA },
									MY_PERMISSIONS_REQUEST_CAMERA);

						} else {
							selectFromTake(imgFolder);
						}

					}
				}).addSheetItem("相册", SheetItemColor.Blue, new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {

						if (ContextCompat.checkSelfPermission(VerificationActivity.this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							ActivityCompat
									.requestPermissions(
											VerificationActivity.this,
											new String[] {
													Manifest.permission.WRITE_EXTERNAL_STORAGE,
													Manifest.permission.WRITE_EXTERNAL_STORAGE },
											MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);

						} else {
							selectFromGallery(imgFolder);
						}

					}
				}).show();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		// A grant resumes the action that asked for it; a denial only shows a toast.
		if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				selectFromTake(medicalPicturesFolder);

			} else {
				// Permission Denied
				Toast.makeText(VerificationActivity.this, "无法获取相机权限", Toast.LENGTH_SHORT).show();

			}
		} else if (requestCode == MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				selectFromGallery(medicalPicturesFolder);

			} else {
				// Permission Denied
				Toast.makeText(VerificationActivity.this, "无法获取存储读写权限", Toast.LENGTH_SHORT).show();

			}

		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * imageUri has to be stored before the intent starts because the camera is handed the target
	 * file; onActivityResult reads the picture back from it.
	 */
	private void selectFromTake(String _imgFolder) {
		// 系统相机
		String imgName = createFileName(".jpg");
		imageUri = Uri.fromFile(new File(_imgFolder, imgName));

		Intent intent = new Intent();
		intent.setAction("android.media.action.IMAGE_CAPTURE");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, TAKE_ORIGINAL_PIC);

	}

	private void selectFromGallery(String _imgFolder) {

		// The picker limit keeps the total at four. getCount includes the add tile, so with two
		// pictures (count 3) the picker allows 5 - 3 = 2 more.
		int maxCount = 5 - myAdapter.getCount();
		PhotoPicker.builder().setPhotoCount(maxCount).setShowCamera(false).start(this);

		// From now on onActivityResult also passes results to PhotoPickUtils.
		selectFromGalleryFlag = true;
	}

	private void notifyDataSetChangedGridView() {
		// The height is measured before notifyDataSetChanged. This works because the adapter holds
		// the same list, which has already changed.
		setListViewHeightBasedOnChildren(activity_verification_gridview);
		myAdapter.notifyDataSetChanged();
		// More than one item means at least one picture, which enables the finish button.
		if (medicalNewListData.size() > 1) {
			activity_verification_finish_bt
					.setBackgroundResource(R.drawable.activity_login_btn_selector);
			activity_verification_finish_bt.setEnabled(true);
		} else {
			setButtonBackgroundResource(activity_verification_finish_bt);
		}
	}

	/**
	 * Sizes the grid to show every row without scrolling, assuming three columns. It measures the
	 * first cell of each row, so five items measure cells 0 and 3 and add up two cell heights.
	 */
	private void setListViewHeightBasedOnChildren(GridView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		int col = 3;
		for (int i = 0; i < listAdapter.getCount(); i += col) {
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight;
		listView.setLayoutParams(params);
	}

	/**
	 * 自定义适配器
	 */
	private class MedicalNewGridViewAdspter extends BaseAdapter {

		private LayoutInflater layoutInflater;

		/**
		 * Same list object as medicalNewListData; onActivityResult assigns that same list to it
		 * again.
		 */
		private List<MedicalPicturesList> data;

		public MedicalNewGridViewAdspter(Context context, List<MedicalPicturesList> data) {
			this.data = data;
			layoutInflater = LayoutInflater.from(context);
			// The refresh is posted rather than run here, because while this constructor runs the
			// grid has no adapter yet and myAdapter is still unset.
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
			// Reuses inflated cells through the ViewHolder stored in the view's tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.activity_medical_gridview_item, null);
				viewHolder.medicalPicture = (ImageView) convertView
						.findViewById(R.id.activity_medical_gridview_item_imageview);
				viewHolder.deletePicture = (ImageView) convertView
						.findViewById(R.id.activity_medical_gridview_item_imageview_delete);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// 实现相应的UI效果
			String medicalCover = data.get(position).getImagePath();
			ImageLoader.getInstance().displayImage(medicalCover, viewHolder.medicalPicture,
					MirrorApplication.smallOptions);
			// The add tile at 0 has no delete icon.
			if (position == 0) {
				viewHolder.deletePicture.setVisibility(View.GONE);
			} else {
				viewHolder.deletePicture.setVisibility(View.VISIBLE);
			}
			// The listener captures this position. Confirming removes the queue entry that has the
			// item's id and then the grid item itself, which keeps both lists in step.
			viewHolder.deletePicture.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					new IOSAlertDialog(VerificationActivity.this).builder().setMsg("确定要删除这张图片?")
							.setPositiveButton("确定", new OnClickListener() {

								@Override
								public void onClick(View v) {
									String id = data.get(position).getId();

									try {
										for (Iterator<Map<String, String>> it = upLoadMedicalPicturesList
												.iterator(); it.hasNext();) {
											Map<String, String> map = it.next();
											if (map.get("id").equals(id)) {
												it.remove();
												break;
											}
										}
									} catch (Exception e) {
										Log.e(TAG, "upLoadMedicalPicturesList.iterator():", e);
									}

									data.remove(position);

									notifyDataSetChangedGridView();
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
	};

	/**
	 * Holds the picture icon and the delete icon of one grid cell.
	 */
	static final class ViewHolder {
		protected ImageView medicalPicture;
		protected ImageView deletePicture;
	}

}
