/*
 * Shows the doctors of one sub-group as a checkable list, with a header checkbox that selects or
 * clears them all. The launching Intent supplies a Parcelable group, and childPosition picks which
 * sub-group is shown. Each check change writes "true" or "false" into isCheck in the adapter's
 * list and into every doctor with the same doctorId in all sub-groups of the shared group. Confirm
 * opens ChooseDoctorsGridViewActivity with the checked doctors and the group. Back returns the
 * group with result code 1112; result 1111 from the grid finishes this screen, and result 1112
 * reloads the group.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnotro.mirrorScope.ABaseActivity;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.bean.ChoosedDoctor;
import com.pelnotro.mirrorScope.bean.Group;
import com.pelnotro.mirrorScope.utils.MyConfig;

import java.util.ArrayList;

public class ChooseDoctorsListViewActivity extends ABaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = ChooseDoctorsListViewActivity.class
			.getSimpleName();

	private ImageView include_settings_header_left_iv;
	private TextView include_settings_header_left_tv;
	private TextView include_settings_header_middle_tv;
	private TextView include_settings_header_commit_tv;

	private String recordId; // 病例ID
	private Bundle bundle;
	private Group group; // 被点击分组的数据集
	private ListView listView;
	private ArrayList<ChoosedDoctor> mainListData;// 主界面的数据集
	private String groupName;// 分组名称
	private DoctorsListViewAdapter myAdapter;// ListView的适配器
	private CheckBox activity_choose_doctors_cb;
	private RelativeLayout activity_choose_doctors_rl;

	/**
	 * Index into group.getGroupList() of the shown sub-group; onActivityResult uses it again to
	 * pick the same sub-group from a returned group.
	 */
	private int childPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_doctors_listview);
		MirrorApplication.getInstance().addActivity(this);
		
		setTranslucentStatusBar(R.color.include_header_bar_background);

		initView();
		include_settings_header_left_tv.setOnClickListener(this);
		include_settings_header_left_iv.setOnClickListener(this);
		include_settings_header_commit_tv.setOnClickListener(this);
		activity_choose_doctors_rl.setOnClickListener(this);
		listView.setOnItemClickListener(this);

		setListViewData();
	}

	private void initView() {
		include_settings_header_left_iv = (ImageView) findViewById(R.id.include_settings_header_left_iv);
		include_settings_header_left_tv = (TextView) findViewById(R.id.include_settings_header_left_tv);
		include_settings_header_left_tv
				.setText(R.string.include_header_left_tv);
		include_settings_header_middle_tv = (TextView) findViewById(R.id.include_settings_header_middle_tv);
		include_settings_header_commit_tv = (TextView) findViewById(R.id.include_settings_header_commit_tv);
		include_settings_header_commit_tv.setText("确定");
		include_settings_header_commit_tv.setEnabled(true);
		listView = (ListView) findViewById(R.id.activity_choose_doctors_listview);
		activity_choose_doctors_cb = (CheckBox) findViewById(R.id.activity_choose_doctors_cb);
		activity_choose_doctors_rl = (RelativeLayout) findViewById(R.id.activity_choose_doctors_rl);
	}

	/**
	 * Reads the extras and binds the adapter. Without extras it returns before an adapter is set,
	 * so the list stays empty.
	 */
	private void setListViewData() {
		mainListData = new ArrayList<ChoosedDoctor>();

		bundle = getIntent().getExtras();

		// 获取路由传递的参数
		if (bundle != null) {
			recordId = bundle.getString("recordId");
			childPosition = bundle.getInt("childPosition");
			groupName = bundle.getString("groupName");
			group = bundle.getParcelable("group");
			mainListData = group.getGroupList().get(childPosition)
					.getDoctorList();
		} else {
			return;
		}

		// An empty sub-group gets an empty list and no title.
		myAdapter = new DoctorsListViewAdapter(
				ChooseDoctorsListViewActivity.this, mainListData);
		listView.setAdapter(myAdapter);
		if (!mainListData.isEmpty()) {
			// The flag starts true and is ANDed with each doctor's state, so one null or
			// non-"true" isCheck clears it; e.g. "true", "true", null leaves the header checkbox
			// unchecked.
			boolean flagTrue = true;
			for (ChoosedDoctor cDoctor : mainListData) {
				boolean choosed = false;
				if (cDoctor.getIsCheck() != null) {
					choosed = "true".equals(cDoctor.getIsCheck());
				}
				flagTrue = flagTrue && choosed;
			}

			if (flagTrue) {
				activity_choose_doctors_cb.setChecked(true);
			} else {
				activity_choose_doctors_cb.setChecked(false);
			}
			setGroupName(groupName);

		} else {
			return;
		}
	}

	private void setGroupName(String _groupName) {
		include_settings_header_middle_tv.setText(_groupName);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * 普通的点击事件请放在这个方法中来进行处理
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_choose_doctors_rl:
			// The checkbox is toggled first, so each row below follows its new state.
			activity_choose_doctors_cb.toggle();
			for (int i = 0; i < myAdapter.data.size(); i++) {
				if (activity_choose_doctors_cb.isChecked()) {
					myAdapter.data.get(i).setIsCheck("true");
					// Also updates the same doctor in other sub-groups, keeping the group that is
					// passed on or returned consistent.
					setChoosedStatus(myAdapter.data.get(i).getDoctorId(), "true");
				} else {
					myAdapter.data.get(i).setIsCheck("false");
					setChoosedStatus(myAdapter.data.get(i).getDoctorId(), "false");
				}
			}
			// Makes getView rebind every visible row so its checkbox shows the new isCheck value.
			myAdapter.notifyDataSetChanged();
			break;
		case R.id.include_settings_header_left_iv:
			backPrevious();
			break;
		case R.id.include_settings_header_left_tv:
			backPrevious();
			break;
		case R.id.include_settings_header_commit_tv:
			startChooseDoctorsGridViewActivity(getOperateList());
			break;
		default:
			break;
		}
	}

	/**
	 * Scans every doctor of every sub-group and sets status on all that share doctorId. Select-all
	 * calls this once per row, so the work grows with rows times total doctors.
	 */
	private void setChoosedStatus(String doctorID, String status) {
		for (Group gp : group.getGroupList()) {
			for (ChoosedDoctor cDoc : gp.getDoctorList()) {
				if (cDoc.getDoctorId().equals(doctorID)) {
					cDoc.setIsCheck(status);
				}
			}
		}
	}
	
	/**
	 * Collects, in list order, the doctors whose isCheck is exactly "true"; null or any other
	 * string counts as unchecked.
	 */
	public ArrayList<ChoosedDoctor> getOperateList() {
		ArrayList<ChoosedDoctor> checkedDoctors = new ArrayList<ChoosedDoctor>();
		for (int i = 0; i < myAdapter.data.size(); i++) {
			if (myAdapter.data.get(i).getIsCheck() != null
					&& myAdapter.data.get(i).getIsCheck().equals("true")) {
				checkedDoctors.add(myAdapter.data.get(i));
			}
		}
		return checkedDoctors;
	}

	/**
	 * 点击手机物理"返回"键的处理
	 */
	@Override
	public void onBackPressed() {
		backPrevious();
	}

	/**
	 * 界面的回传<br>
	 * 返回上一层
	 */
	private void backPrevious() {
		// Returns the whole group, with all check changes made here, under code 1112, the same
		// code this screen accepts back from the grid.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putParcelable("group", group);
		intent.putExtras(bundle);
		setResult(1112, intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bundle bundle;
		switch (resultCode) {
		// The grid finished with 1111, so this screen passes 1111 up and closes too.
		case 1111:
			setResult(1111);
			finish();
			break;
		// The grid returned its own copy of the group; the adapter is pointed at the sub-group at
		// childPosition in that copy before the header checkbox is recomputed.
		case 1112:
			if (data != null) {
				bundle = data.getExtras();
				group = bundle.getParcelable("group");
				myAdapter.data = group.getGroupList().get(childPosition)
						.getDoctorList();
				myAdapter.notifyDataSetChanged();
				
				boolean flagTrue = true;
				for (ChoosedDoctor cDoctor : myAdapter.data) {
					boolean choosed = false;
					if (cDoctor.getIsCheck() != null) {
						choosed = "true".equals(cDoctor.getIsCheck());
					}
					flagTrue = flagTrue && choosed;
				}

				if (flagTrue) {
					activity_choose_doctors_cb.setChecked(true);
				} else {
					activity_choose_doctors_cb.setChecked(false);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Started with request code 1111; its result comes back through onActivityResult.
	 */
	private void startChooseDoctorsGridViewActivity(
			ArrayList<ChoosedDoctor> _doctorList) {
		Intent intent = new Intent(ChooseDoctorsListViewActivity.this,
				ChooseDoctorsGridViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("recordId", recordId);
		bundle.putParcelableArrayList("doctorList", _doctorList);
		bundle.putParcelable("group", group);
		intent.putExtras(bundle);
		startActivityForResult(intent, 1111);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tag is the holder set in getView. The row's checkbox is toggled and its new state is
		// copied into the data, because a click on the row does not go through the checkbox.
		DoctorViewHolder doctorViewHolder = (DoctorViewHolder) view.getTag();
		doctorViewHolder.doctorChoosed.toggle();
		if (doctorViewHolder.doctorChoosed.isChecked()) {
			myAdapter.data.get(position).setIsCheck("true");
		} else {
			myAdapter.data.get(position).setIsCheck("false");
		}

		// Matches by doctorId so this doctor is updated in every sub-group, including the one
		// shown.
		for (Group gp : group.getGroupList()) {
			for (ChoosedDoctor cDoc : gp.getDoctorList()) {
				if (cDoc.getDoctorId().equals(
						myAdapter.data.get(position).getDoctorId())) {
					cDoc.setIsCheck(doctorViewHolder.doctorChoosed.isChecked() ? "true"
							: "false");
				}
			}
		}
		
		// Recomputes select-all after each single change, so unchecking one row clears the header
		// checkbox and checking the last unchecked row sets it.
		boolean flagTrue = true;
		for (ChoosedDoctor cDoctor : myAdapter.data) {
			boolean choosed = false;
			if (cDoctor.getIsCheck() != null) {
				choosed = "true".equals(cDoctor.getIsCheck());
			}
			flagTrue = flagTrue && choosed;
		}

		if (flagTrue) {
			activity_choose_doctors_cb.setChecked(true);
		} else {
			activity_choose_doctors_cb.setChecked(false);
		}

	}

	/**
	 * The activity reads and replaces the data field directly, so getCount and getView always
	 * reflect whatever list was assigned last.
	 */
	private class DoctorsListViewAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;
		private ArrayList<ChoosedDoctor> data;

		public DoctorsListViewAdapter(Context context,
				ArrayList<ChoosedDoctor> data) {
			this.data = data;
			this.layoutInflater = LayoutInflater.from(context);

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
			// Item ids are just positions; no stable id is taken from the doctor.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DoctorViewHolder viewHolder;
			// A recycled row keeps its holder in the tag, so the views are looked up only when a
			// row is first inflated.
			if (convertView == null) {
				viewHolder = new DoctorViewHolder();

				convertView = layoutInflater.inflate(
						R.layout.activity_choose_doctors_listview_item, null);
				viewHolder.doctorChoosed = (CheckBox) convertView
						.findViewById(R.id.activity_choose_doctors_item_cb);
				viewHolder.doctorName = (TextView) convertView
						.findViewById(R.id.activity_choose_doctors_name_tv);
				viewHolder.doctorAvatar = (ImageView) convertView
						.findViewById(R.id.activity_choose_doctors_headImage_image);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (DoctorViewHolder) convertView.getTag();
			}

			// 设置CheckBox的状态
			boolean choosed = false;
			// A doctor with a null isCheck is drawn unchecked.
			if (data.get(position).getIsCheck() != null) {
				choosed = "true".equals(data.get(position).getIsCheck());
			}
			viewHolder.doctorChoosed.setChecked(choosed);
			viewHolder.doctorName.setText(data.get(position).getDoctorName());
			String doctorAvatar = data.get(position).getDoctorAvatar();
			// Builds the avatar address from the base URL named "download", then "?path=" and the
			// stored avatar value.
			String doctorAvatarURL = MyConfig.getUrlByName("download") + "?path=" + doctorAvatar;
			ImageLoader.getInstance().displayImage(doctorAvatarURL,
					viewHolder.doctorAvatar,
					MirrorApplication.patientAvatarOptions);

			return convertView;
		}
	}

	/**
	 * Holds one row's views; getView stores it as the row's tag, and onItemClick reads it from
	 * there.
	 */
	final static class DoctorViewHolder {
		protected TextView doctorName;
		protected CheckBox doctorChoosed;
		protected ImageView doctorAvatar;
	}

}
