/*
 * Shows, as a grid, the doctors flagged as checked inside a Group passed in through the intent
 * extras, and lets the user drop them or submit the rest for a record. onCreate wires the views,
 * then setListViewData flattens the group's subgroups into one list with no repeated doctor ids,
 * and hands that list to the adapter, which adds a trailing add cell. Tapping a doctor unchecks it
 * in the group and removes it from the grid. The add cell and the back actions return the edited
 * group with result 1112. Confirm posts the joined ids through MedicalModel and finishes with
 * result 1111 when the server reports success.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.trinea.android.common.util.JSONUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnotro.mirrorScope.ABaseActivity;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.bean.ChoosedDoctor;
import com.pelnotro.mirrorScope.bean.Group;
import com.pelnotro.mirrorScope.model.MedicalModel;
import com.pelnotro.mirrorScope.utils.HttpStatusEnum;
import com.pelnotro.mirrorScope.utils.MyConfig;
import com.pelnotro.mirrorScope.view.CustomProgressDialog;
import com.pelnotro.mirrorScope.view.IOSAlertDialog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChooseDoctorsGridViewActivity extends ABaseActivity implements
		OnClickListener, OnItemClickListener {

	private final static String TAG = ChooseDoctorsGridViewActivity.class
			.getSimpleName();

	private ImageView include_settings_header_left_iv;
	private TextView include_settings_header_left_tv;
	private TextView include_settings_header_middle_tv;
	private TextView include_settings_header_commit_tv;

	private GridView gridView;

	/**
	 * The adapter keeps this same list object, not a copy, so removals through myAdapter.data also
	 * shrink this list; onItemClick relies on that when it compares a position against its size.
	 */
	private ArrayList<ChoosedDoctor> mainListData;

	private DoctorsGridViewAdapter myAdapter;

	private Bundle bundle;

	private String recordId;// 从上一页面获取
	private Group group;

	private CustomProgressDialog loadingDialog;// 刷新dialog

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_doctors_gridview);
		MirrorApplication.getInstance().addActivity(this);
		setTranslucentStatusBar(R.color.include_header_bar_background);
		// 控件初始化
		initView();

		// 设置监听
		include_settings_header_left_tv.setOnClickListener(this);
		include_settings_header_left_iv.setOnClickListener(this);
		include_settings_header_commit_tv.setOnClickListener(this);
		gridView.setOnItemClickListener(this);

		// Enabled here first; setListViewData switches it off again when no checked doctor is
		// found, so this line has to run before that call.
		include_settings_header_commit_tv.setEnabled(true);
		setListViewData();
	}

	private void initView() {
		include_settings_header_left_iv = (ImageView) this
				.findViewById(R.id.include_settings_header_left_iv);
		include_settings_header_left_tv = (TextView) this
				.findViewById(R.id.include_settings_header_left_tv);
		include_settings_header_left_tv
				.setText(R.string.include_header_left_tv);
		include_settings_header_middle_tv = (TextView) this
				.findViewById(R.id.include_settings_header_middle_tv);
		include_settings_header_middle_tv.setText("申请远程");
		include_settings_header_commit_tv = (TextView) this
				.findViewById(R.id.include_settings_header_commit_tv);
		include_settings_header_commit_tv.setText("确认");
		gridView = (GridView) this
				.findViewById(R.id.activity_choose_doctors_gridview);

		// Back can dismiss the dialog, but a touch outside it cannot.
		loadingDialog = new CustomProgressDialog(this,
				R.style.Translucent_NoTitle);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setCancelable(true);
	}

	/**
	 * 隐藏刷新数据等待
	 */
	private void hideLoadingDialog() {
		loadingDialog.dismiss();
	}

	private void setListViewData() {
		mainListData = new ArrayList<ChoosedDoctor>();
		// recordId and group come only from the extras under the keys "recordId" and "group"; the
		// loop below reads group's subgroups.
		bundle = getIntent().getExtras();
		if (bundle != null) {
			recordId = bundle.getString("recordId");
			group = bundle.getParcelable("group");
		}
		for (Group gp : group.getGroupList()) {
			for (ChoosedDoctor cDoc : gp.getDoctorList()) {
				// isCheck is a string, and only the exact value "true" counts; a null flag is
				// skipped. isExist drops repeats, so a doctor checked in two subgroups shows once,
				// in the order of its first appearance.
				if (cDoc.getIsCheck()!=null&&cDoc.getIsCheck().equals("true")&&!isExist(cDoc.getDoctorId())) {
					mainListData.add(cDoc);
				}
			}
		}
		// With nothing to submit, confirm stays disabled, though the grid still shows its add
		// cell.
		if (mainListData.isEmpty()) {
			include_settings_header_commit_tv.setEnabled(false);
		}
		myAdapter = new DoctorsGridViewAdapter(this, mainListData);
		gridView.setAdapter(myAdapter);
	}

	/**
	 * Matches by doctorId with a linear scan of the list built so far, so the whole build costs a
	 * quadratic number of comparisons.
	 */
	private boolean isExist(String doctorID) {
		for (ChoosedDoctor cDoctor : mainListData) {
			if (cDoctor.getDoctorId().equals(doctorID)) {
				return true;
			}
		}

		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.include_settings_header_left_iv:
			backPrevious();
			break;
		case R.id.include_settings_header_left_tv:
			backPrevious();
			break;
		case R.id.include_settings_header_commit_tv:// 提交所选医生
			// Joins the ids with commas and trims the trailing comma, e.g. ids "7" and "9" give
			// "7,9," and then "7,9". An empty list leaves the string empty, and no request is
			// sent.
			String doctorIds = "";
			for (ChoosedDoctor cDoctor : myAdapter.data) {
				doctorIds += cDoctor.getDoctorId() + ",";
			}
			if (!doctorIds.equals("")) {
				doctorIds = doctorIds.substring(0, doctorIds.length() - 1);
				chooseDoctors2ReportModel(doctorIds);
			}
			break;
		}
	}

	/**
	 * Both callbacks dismiss the loading dialog first, so a result or error alert never appears
	 * behind the spinner.
	 */
	private AsyncHttpResponseHandler chooseDoctors2ReportModelHttpHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (loadingDialog != null && loadingDialog.isShowing())
				hideLoadingDialog();

			// A reply with no body or a status other than 200 is handled as a failure here, even
			// though it arrived through onSuccess.
			if (responseBody == null || statusCode != 200) {
				Log.e(TAG, "chooseDoctors2ReportModelHttpHandler server not reply and response code = " + statusCode);
				new IOSAlertDialog(ChooseDoctorsGridViewActivity.this).builder().setMsg("请求数据失败")
						.setPositiveButton("确定", new OnClickListener() {

							@Override
							public void onClick(View v) {

							}
						}).show();
				if (responseBody != null) {
					Log.i(TAG, "chooseDoctors2ReportModelHttpHandler request get response = " + new String(responseBody));
				}
				return;
			}

			String response = new String(responseBody);
			Log.i(TAG, "chooseDoctors2ReportModelHttpHandler request get response = " + response);

			if (response == null || response.isEmpty())
				return;

			// The body is expected to be a flat JSON object whose "responseCode" field carries the
			// application-level result.
			Map<String, String> responMap = JSONUtils.parseKeyAndValueToMap(response);

			// Only a responseCode equal to HTTP_OK's value counts as success; the activity then
			// closes with result 1111 and no data intent.
			if (responMap != null && responMap.get("responseCode").equals(HttpStatusEnum.HTTP_OK.getValue())) {
				setResult(1111);
				finish();
			} else if (responMap != null) {
				// Other codes are turned into a readable message by HttpStatusEnum.getErrorStr and
				// shown in an alert; the activity stays open so the user can try again.
				String result = HttpStatusEnum.getErrorStr(ChooseDoctorsGridViewActivity.this,
						responMap.get("responseCode"));
				new IOSAlertDialog(ChooseDoctorsGridViewActivity.this).builder().setMsg(result)
						.setPositiveButton("确定", new OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).show();
			} else {
				new IOSAlertDialog(ChooseDoctorsGridViewActivity.this).builder().setMsg("请求数据失败")
						.setPositiveButton("确定", new OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			if (loadingDialog != null && loadingDialog.isShowing())
				hideLoadingDialog();
			// Every transport failure shows the same timeout text, whatever the status code or
			// cause.
			new IOSAlertDialog(ChooseDoctorsGridViewActivity.this).builder()
					.setMsg(getString(R.string.app_request_timeout)).setPositiveButton("确定", new OnClickListener() {

						@Override
						public void onClick(View v) {

						}
					}).show();
			Log.i(TAG, "chooseDoctors2ReportModelHttpHandler server not reply and response code =" + statusCode);
			if (responseBody != null) {
				Log.i(TAG, "chooseDoctors2ReportModelHttpHandler server not reply and response arg2 = "
						+ new String(responseBody));
			}
		}
	};

	private void chooseDoctors2ReportModel(String _doctorIds) {
		// The dialog shown here is dismissed only by one of the handler callbacks above.
		loadingDialog.show();
		Map<String, String> data = new HashMap<String, String>();
		data.put("recordId", recordId);
		data.put("doctorIds", _doctorIds);
		MedicalModel.getMedicalModel(this).chooseDoctors2ReportModel(
				chooseDoctors2ReportModelHttpHandler, data);
	}

	/**
	 * 返回上一页
	 * 
	 */
	private void backPrevious() {
		// Returns the group, whose isCheck flags may have been cleared in onItemClick, so the
		// caller can rebuild its selection; result 1112 tells it this was not a submit.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("recordId", recordId);
		bundle.putParcelable("group", group);
		intent.putExtras(bundle);
		setResult(1112, intent);
		finish();
	}

	/**
	 * 返回键盘监听
	 */
	public void onBackPressed() {
		backPrevious();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The grid has one more cell than there are doctors, and the last one is the add button:
		// with 3 doctors, positions 0 to 2 are doctors and position 3 is add.
		if (position != mainListData.size()) {
			// Clears the flag in every subgroup that lists the same doctorId, because
			// setListViewData merged those entries into one cell; otherwise the doctor would come
			// back as checked.
			for (Group gp : group.getGroupList()) {
				for (ChoosedDoctor cDoc : gp.getDoctorList()) {
					if (cDoc.getDoctorId().equals(myAdapter.data.get(position).getDoctorId())) {
						cDoc.setIsCheck("false");
					}
				}
			}
			// This also removes the doctor from mainListData, since both fields hold the same
			// list.
			myAdapter.data.remove(position);
			if (myAdapter.data.size()==0) {
				include_settings_header_commit_tv.setEnabled(false);
			}
			notifyDataSetChangedGridView();
		} else {
			// The add cell leaves the same way as backPrevious, with the current recordId and the
			// edited group, so the caller can offer more doctors.
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("recordId", recordId);
			bundle.putParcelable("group", group);
			intent.putExtras(bundle);
			setResult(1112, intent);
			finish();
		}
	}

	private void notifyDataSetChangedGridView() {
		myAdapter.notifyDataSetChanged();
	}

	/**
	 * Cached in each cell's tag, so a recycled cell skips findViewById.
	 */
	static final class DoctorViewHolder {

		protected TextView doctorName;
		protected ImageView doctorAvatar;

	}

	/**
	 * 已选医生网格适配器
	 */
	private class DoctorsGridViewAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;
		private ArrayList<ChoosedDoctor> data;

		/**
		 * The list is stored as given, so changes made by the activity are seen here after
		 * notifyDataSetChanged.
		 */
		public DoctorsGridViewAdapter(Context mContext, ArrayList<ChoosedDoctor> data) {
			this.data = data;
			layoutInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// 最后一格为添加按钮
			return data.size()+1;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			DoctorViewHolder viewHolder;
			// A recycled convertView may have shown a doctor or the add icon before, so both
			// branches below set every field they use.
			if (convertView == null) {
				viewHolder = new DoctorViewHolder();
				convertView = layoutInflater.inflate(R.layout.activity_choose_doctors_gridview_item, null);
				viewHolder.doctorName = (TextView) convertView.findViewById(R.id.activity_choose_doctors_gridview_tv);
				viewHolder.doctorAvatar = (ImageView) convertView.findViewById(R.id.activity_choose_doctors_gridview_item_iv);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (DoctorViewHolder) convertView.getTag();
			}
			
			if(position<data.size()){
				viewHolder.doctorName.setText(data.get(position).getDoctorName());
				String doctorAvatar = data.get(position).getDoctorAvatar();
				// The avatar URL is the configured "download" endpoint with the avatar's stored
				// path added as the path query parameter.
				String doctorAvatarURL = MyConfig.getUrlByName("download") + "?path=" + doctorAvatar;
				ImageLoader.getInstance().displayImage(doctorAvatarURL,
						viewHolder.doctorAvatar, MirrorApplication.patientAvatarOptions);
				// Made visible again because a recycled add cell had hidden the name.
				viewHolder.doctorName.setVisibility(View.VISIBLE);
			}else{
				// A recycled doctor cell's avatar may still be loading: it must not cover the add icon.
				ImageLoader.getInstance().cancelDisplayTask(viewHolder.doctorAvatar);
				viewHolder.doctorAvatar.setImageResource(R.drawable.activity_choose_doctors_gridview_add);
				// INVISIBLE rather than GONE keeps the add cell as tall as the doctor cells.
				viewHolder.doctorName.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

	}

}
