/*
 * Shows the departments (groups) of one hospital for a medical record, loaded from the server, and
 * lets the user pick one to go on to choosing doctors. onCreate wires the header and list, reads
 * recordId from the intent extras, then posts selectDoctorsModel, which shows a loading dialog and
 * sends recordId and the stored doctor's id through MedicalModel. On success the handler wraps the
 * parsed groups in one Group, builds the adapter over it and expands the list. Tapping a
 * department starts ChooseDoctorsListViewActivity for a result, and onActivityResult either closes
 * this screen as well or takes back an updated Group.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.trinea.android.common.util.JSONUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pelnotro.mirrorScope.ABaseActivity;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.bean.Group;
import com.pelnotro.mirrorScope.model.MedicalModel;
import com.pelnotro.mirrorScope.utils.HttpStatusEnum;
import com.pelnotro.mirrorScope.utils.MyPreference;
import com.pelnotro.mirrorScope.utils.PaserJson;
import com.pelnotro.mirrorScope.view.CustomProgressDialog;
import com.pelnotro.mirrorScope.view.IOSAlertDialog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 选择分组(科室)
 */
public class ChooseGroupsActivity extends ABaseActivity implements
		View.OnClickListener, ExpandableListView.OnChildClickListener {

	/**
	 * Log tag for the request handler's messages.
	 */
	private static final String TAG = ChooseGroupsActivity.class
			.getSimpleName();
	/**
	 * 病历ID
	 */
	private String recordId;
	/**
	 * Extras of the starting intent; when there are none, recordId stays null and is sent as null
	 * in the request.
	 */
	private Bundle bundle;

	// header
	private TextView include_register_header_left_tv;
	private TextView include_register_header_middle_tv;

	private ImageView include_register_header_left_iv;

	/**
	 * Holds one parent row (the hospital) with one child per department.
	 */
	private ExpandableListView mainlistview = null;

	// 自定义适配器
	private ExpandableListAdapter myAdapter = null;

	// 科室数据源
	private Group groupData;

	/**
	 * Created in initView, shown in selectDoctorsModel and dismissed by whichever response
	 * callback runs.
	 */
	private CustomProgressDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_groups_expandablelistview);
		MirrorApplication.getInstance().addActivity(this);

		 setTranslucentStatusBar(R.color.include_header_bar_background);

		initView();

		include_register_header_left_iv.setOnClickListener(this);
		include_register_header_left_tv.setOnClickListener(this);

		// Removes the default expand arrow; group clicks are consumed below, so the single
		// hospital row cannot be collapsed anyway.
		mainlistview.setGroupIndicator(null);
		mainlistview.setOnChildClickListener(this);

		bundle = this.getIntent().getExtras();
		if (bundle != null) {
			recordId = bundle.getString("recordId");
		}

		// Starts as an empty Group so groupData is not null before the server answers; it is what
		// a child click passes on.
		groupData = new Group();

		int groupCount = mainlistview.getCount();
		for (int i = 0; i < groupCount; i++) {
			mainlistview.expandGroup(i);
		}

		// Returning true consumes the tap, so the parent row always stays expanded.
		mainlistview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// 返回true表示去掉(或者说“消费”掉)点击事件
				return true;
			}
		});

		// The Handler is made on the main thread, so the request starts about 10 ms after onCreate
		// returns, once the views are set up.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				selectDoctorsModel();
			}
		}, 10L);
	}

	private void initView() {

		include_register_header_middle_tv = (TextView) findViewById(R.id.include_register_header_middle_tv);
		include_register_header_middle_tv
				.setText(getString(R.string.activity_choose_groups_title));

		include_register_header_left_tv = (TextView) findViewById(R.id.include_register_header_left_tv);
		include_register_header_left_tv
				.setText(getString(R.string.include_header_left_tv));

		include_register_header_left_iv = (ImageView) findViewById(R.id.include_register_header_left_iv);

		mainlistview = (ExpandableListView) findViewById(R.id.activity_choose_groups_expandablelistview);

		// 初始化加载提示框
		loadingDialog = new CustomProgressDialog(this, R.style.Translucent_NoTitle);
		// Touching outside does not close the loading dialog, but the back key can.
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setCancelable(true);

	}

	/**
	 * 加载中对话框隐藏
	 */
	private void hideLoadingDialog(){
		loadingDialog.dismiss();
	}

	/**
	 * Needs a logged-in doctor in MyPreference; its id is sent with recordId, and the answer
	 * arrives in selectDoctorsModelHttpHandler.
	 */
	private void selectDoctorsModel() {

		loadingDialog.show();

		Map<String, String> data = new HashMap<String, String>();
		data.put("recordId", recordId);
		data.put("doctorId", MyPreference.getInstance(this).getDoctor().getDoctorId());

		// 调用接口接收数据
		MedicalModel.getMedicalModel(this).selectDoctorsModel(
				selectDoctorsModelHttpHandler, data);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	// 返回回调监听器
	@Override
	public void onClick(View v) {
		// The header arrow and the header text both close the screen.
		switch (v.getId()) {
		case R.id.include_register_header_left_iv:
			backPrevious();
			break;
		case R.id.include_register_header_left_tv:
			backPrevious();
			break;

		}

	}

	private void backPrevious() {
		finish();
	}

	// 以startActivityForResult，用setResult返回
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Switches on resultCode, not requestCode: 1111 means the doctor screen finished the flow,
		// so the same code is passed up and this screen closes too; 1112 brings back a Group under
		// the key "group".
		switch (resultCode) {
		case 1111:
			setResult(1111);
			finish();
			break;
		case 1112:
			if (data != null) {
				// Only groupData changes here; the adapter is not rebuilt.
				groupData = data.getExtras().getParcelable("group");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Caches the hospital-name TextView of a parent row, kept as the row view's tag so recycled
	 * rows skip findViewById.
	 */
	static final class ParentViewHolder {

		protected TextView hospitalName;

		public ParentViewHolder(View view) {
			hospitalName = ((TextView) view
					.findViewById(R.id.activity_choose_groups_parent_group_name_tv));
		}

	}

	/**
	 * Caches the department name, doctor count and divider of a child row, kept as the row's tag.
	 */
	static final class ChildrenViewHolder {

		protected TextView groupName;

		protected TextView doctor_count;

		protected View lineView;

		public ChildrenViewHolder(View view) {
			groupName = ((TextView) view
					.findViewById(R.id.activity_choose_groups_children_group_name_tv));
			doctor_count = ((TextView) view
					.findViewById(R.id.activity_choose_groups_children_group_count_tv));

			lineView = view.findViewById(R.id.activity_hospital_listview_item_line);
		}
	}

	// 自定义适配器
	class ExpandableListAdapter extends BaseExpandableListAdapter {

		/**
		 * Its hospital name fills the one parent row, and each entry of its group list is one
		 * child row.
		 */
		private Group _group;

		public ExpandableListAdapter(Group _groupData) {
			_group = _groupData;
		}

		// 重写ExpandableListAdapter中的各个方法
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// groupPosition is ignored because there is only one parent row; children index the
			// group list directly.
			return _group.getGroupList()
					.get(childPosition)
					.getGroupName();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return _group.getGroupList().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return _group.getHospitalName();
		}

		@Override
		public int getGroupCount() {
			// Always one parent row: the hospital shared by all departments.
			return 1;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are the positions themselves, so they stay the same while the data is unchanged.
			return true;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			String info = _group.getGroupList().get(
					childPosition).getGroupName();
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) ChooseGroupsActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater
						.inflate(
								R.layout.activity_choose_groups_expandablelistview_children_item,
								null);

				ChildrenViewHolder cViewHolder = new ChildrenViewHolder(
						convertView);
				convertView.setTag(cViewHolder);
			}
			ChildrenViewHolder cViewHolder = (ChildrenViewHolder) convertView
					.getTag();
			cViewHolder.groupName.setText(info);
			// Shows how many doctors the department has, e.g. a doctor list of 3 shows "3".
			String count = String.valueOf(_group
					.getGroupList().get(childPosition).getDoctorList()
					.size());
			cViewHolder.doctor_count.setText(count);

			// The divider is hidden under the last department; it must be set back to VISIBLE
			// because a recycled view may come from a last row.
			if (isLastChild) {
				cViewHolder.lineView.setVisibility(View.GONE);
			} else {
				cViewHolder.lineView.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) ChooseGroupsActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater
						.inflate(
								R.layout.activity_choose_groups_expandablelistview_parent_item,
								null);

				ParentViewHolder pViewHolder = new ParentViewHolder(convertView);
				convertView.setTag(pViewHolder);
			}
			ParentViewHolder pViewHolder = (ParentViewHolder) convertView
					.getTag();
			pViewHolder.hospitalName.setText(_group
					.getHospitalName());

			return convertView;
		}

	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Reads the department name from the adapter's Group at the tapped child position.
		String _groupName = myAdapter._group
				.getGroupList().get(childPosition).getGroupName();
		startChooseDoctorsActivity(_groupName, childPosition, groupData);
		// Returning false leaves the click unconsumed.
		return false;
	}

	private void startChooseDoctorsActivity(String _groupName,
			int _childPosition, Group _group) {

		// Passes recordId, the department name, its position and the whole Group, so the next
		// screen can pick that department out of the Group.
		Intent intent = new Intent(this, ChooseDoctorsListViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("recordId", recordId);
		bundle.putString("groupName", _groupName);
		bundle.putInt("childPosition", _childPosition);
		bundle.putParcelable("group", _group);
		intent.putExtras(bundle);
		// The request code is 1111, but onActivityResult looks only at the result code.
		startActivityForResult(
				intent,
				1111);
	}

	/**
	 * 加载科室分配服务器返回后的业务处理
	 */
	private AsyncHttpResponseHandler selectDoctorsModelHttpHandler = new AsyncHttpResponseHandler() {

		// Runs for any completed HTTP reply; the status and body are still checked below.
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

			// The loading dialog is closed first so it never stays up behind an alert.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				// 隐藏加载中
				hideLoadingDialog();
			}

			// A missing body or any status other than 200 shows a failure alert, logs the body if
			// there is one, and stops.
			if (responseBody == null || statusCode != 200) {

				Log.e(TAG,
						"selectDoctorsModelHttpHandler server not reply and response code = "
								+ statusCode);

				new IOSAlertDialog(ChooseGroupsActivity.this)
						.builder()
						.setMsg("\u52a0\u8f7d\u6570\u636e\u5931\u8d25")
						.setPositiveButton(
								"\u786e\u5b9a",
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {

									}
								}).show();

				if (responseBody != null) {
					Log.i(TAG,
							"selectDoctorsModelHttpHandler request get response = "
									+ new String(responseBody));
				}
				return;
			}

			// Decoded with the platform's default charset.
			String response = new String(responseBody);

			Log.i(TAG, "selectDoctorsModelHttpHandler request get response = "
					+ response);

			if (response == null || response.isEmpty()) {
				return;
			}

			// The top-level JSON keys become a string map; "responseCode" and "returnObject" are
			// read from it.
			Map<String, String> responMap = JSONUtils
					.parseKeyAndValueToMap(response);

			// Only a responseCode equal to HTTP_OK leads to parsing returnObject into the
			// department list.
			if (responMap != null
					&& responMap.get("responseCode").equals(
							HttpStatusEnum.HTTP_OK.getValue())) {

				PaserJson pJson = new PaserJson();
				ArrayList<Group> groupList = pJson.getSelectDoctorsGroups(responMap.get("returnObject"));

				// An empty list is only logged; the list on screen keeps whatever it showed
				// before.
				if (groupList.isEmpty()) {
					Log.i(TAG,
							"selectDoctorsModelHttpHandler request get response is null");
				} else {

					// The hospital name is taken from the first department, so every department is
					// shown under that one hospital.
					Group group = new Group();
					group.setHospitalName(groupList.get(0).getHospitalName());
					group.setGroupList(groupList);
					groupData = group;

					myAdapter = new ExpandableListAdapter(groupData);
					mainlistview.setAdapter(myAdapter);

					// Before expanding, the list shows just the parent row, so count is 1 and
					// group 0 is expanded.
					int count = mainlistview.getCount();
					for (int i = 0; i < count; i++) {
						mainlistview.expandGroup(i);
					}

				}

			} else if (responMap != null) {
				// Any other responseCode is turned into a message by HttpStatusEnum and shown in
				// an alert.
				String result = HttpStatusEnum.getErrorStr(
						ChooseGroupsActivity.this,
						responMap.get("responseCode"));

				new IOSAlertDialog(ChooseGroupsActivity.this)
						.builder()
						.setMsg(result)
						.setPositiveButton(
								"\u786e\u5b9a",
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {

									}
								}).show();
			} else {
				// Reached when the body could not be parsed into a map.
				new IOSAlertDialog(ChooseGroupsActivity.this)
						.builder()
						.setMsg("\u52a0\u8f7d\u6570\u636e\u5931\u8d25")
						.setPositiveButton(
								"\u786e\u5b9a",
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {

									}
								}).show();
			}

		}

		// Called on network errors or non-success statuses; shows the request-timeout text, then
		// logs the status and any body.
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {

			if (loadingDialog != null && loadingDialog.isShowing()) {
				// 隐藏加载中
				hideLoadingDialog();
			}

			new IOSAlertDialog(ChooseGroupsActivity.this)
					.builder()
					.setMsg(
							getString(R.string.app_request_timeout))
					.setPositiveButton("\u786e\u5b9a",
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {

								}
							}).show();

			Log.i(TAG,
					"selectDoctorsModelHttpHandler server not reply and response code = "
							+ statusCode);

			if (responseBody != null) {
				Log.i(TAG,
						"selectDoctorsModelHttpHandler server not reply and response arg2 = "
								+ new String(responseBody));
			}
		}
	};

}
