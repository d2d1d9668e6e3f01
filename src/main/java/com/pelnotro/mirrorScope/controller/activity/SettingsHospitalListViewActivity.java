/*
 * Lets the user choose a hospital for the doctor kept in MyPreference and saves the choice to that
 * stored profile. With location permission it registers a receiver and starts LocationService; the
 * city name broadcast back is matched to a City in the local database, which sets cityCode and
 * triggers an auto-refresh of the pull-to-refresh frame. The frame's refresh and load-more
 * gestures page through hospitals for that city, either by city alone or by the search keyword,
 * and both reply handlers write into one list shared with the adapter, while latest() drops
 * replies to superseded requests. Tapping a row sends the profile with the new hospital id; on
 * success the rebuilt doctor is saved and the screen finishes with result 1111.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.common.util.JSONUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pelnotro.mirrorScope.ABaseActivity;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.bean.City;
import com.pelnotro.mirrorScope.bean.Department;
import com.pelnotro.mirrorScope.bean.Doctor;
import com.pelnotro.mirrorScope.bean.Hospital;
import com.pelnotro.mirrorScope.controller.service.LocationService;
import com.pelnotro.mirrorScope.db.DataBaseManager;
import com.pelnotro.mirrorScope.model.SettingsModel;
import com.pelnotro.mirrorScope.utils.HttpStatusEnum;
import com.pelnotro.mirrorScope.utils.MyPreference;
import com.pelnotro.mirrorScope.utils.PaserJson;
import com.pelnotro.mirrorScope.view.CustomProgressDialog;
import com.pelnotro.mirrorScope.view.IOSAlertDialog;

import cz.msebera.android.httpclient.Header;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsHospitalListViewActivity extends ABaseActivity implements OnClickListener, OnItemClickListener ,TextWatcher {

	private static final String TAG = SettingsHospitalListViewActivity.class.getSimpleName();
	private ImageView include_settings_header_left_iv, include_settings_header_share,include_hospital_search_cancel;
	private TextView include_settings_header_left_tv, activity_hospital_listview_location_city_value_tv, 
	include_settings_header_middle_tv, activity_hospital_notdata_add_tv;
	private EditText include_hospital_search_middle_et;
	private RelativeLayout activity_hospital_listview_location_rl;
	private ListView listView;

	/**
	 * cityID, cityName and cityCode are set when a location broadcast matches a city in the
	 * database or when the city list returns one, and cityCode goes into every list request.
	 * hospitalID and hospitalName hold the tapped row for the update reply, keyWord holds the
	 * trimmed search text and hospitalNames holds the stored doctor's hospital name, which drives
	 * the check icon.
	 */
	private String cityID,cityName, cityCode,hospitalID,hospitalName,keyWord,hospitalNames;

	private FrameLayout activity_hospital_listview_framelayout,activity_hospital_textview_framelayout;
	// 下拉刷新控件
	private PtrClassicFrameLayout mPtrFrame;
	/**
	 * One list object shared by reference with the adapter; the reply handlers clear it or append
	 * to it, and onTextChanged clears it before a new search.
	 */
	private List<Hospital> mainListData;
	/**
	 * pgIndex is the next page to request on load-more and pgCnt is the number of rows per page.
	 * After a refresh reply pgIndex is 1, so the first load-more asks for page 1, the next for
	 * page 2.
	 */
	private int pgIndex = 0,pgCnt = 20;
	private Bundle bundle;
	private MainListViewAdspter myAdapter;
	/**
	 * isRefresh tells the reply handlers whether to replace the list (pull down) or append to it
	 * (pull up); searchKeyWord makes both gestures use the keyword endpoint instead of the city
	 * endpoint.
	 */
	private boolean isRefresh = true, searchKeyWord = false;
	
	private ProgressBar activity_hospital_listview_location_progressbar;

	/**
	 * Stays null when location permission is not granted, which onDestroy checks before
	 * unregistering.
	 */
	private LocationBroadcastReceiver locationBroadcastReceiver;

	private DataBaseManager dbm;

	/**
	 * Request code matched in onRequestPermissionsResult to tell this request apart from others,
	 * which are passed to super.
	 */
	private int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_hospital_listview);
		MirrorApplication.getInstance().addActivity(this);
		setTranslucentStatusBar(R.color.include_header_bar_background);
		initView();

		// Read once here; list rows whose name equals this value show the check icon.
		hospitalNames = MyPreference.getInstance(this).getDoctor().getHospital().getHospitalName();

		activity_hospital_listview_location_rl.setOnClickListener(this);
		include_settings_header_left_iv.setOnClickListener(this);
		include_settings_header_left_tv.setOnClickListener(this);
		activity_hospital_notdata_add_tv.setOnClickListener(this);
		include_hospital_search_cancel.setOnClickListener(this);

		listView.setOnItemClickListener(this);
		include_hospital_search_middle_et.addTextChangedListener(this);
		// Location starts only with permission, either right away or from the permission callback;
		// until a broadcast arrives the city label keeps the text set below.
		if(ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)
                !=PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},MY_PERMISSIONS_REQUEST_FINE_LOCATION);
		}else{
			startLocationService();
		}		

		activity_hospital_listview_location_city_value_tv.setText("正在定位...");
		// Registered receivers get their callbacks on the main thread, so none can run before
		// onCreate returns; dbm and the list built below are ready by the time the first location
		// arrives.
		dbm = DataBaseManager.getInstance(this);
		setPtrFrameInfo();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		if (requestCode == MY_PERMISSIONS_REQUEST_FINE_LOCATION) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0]
					== PackageManager.PERMISSION_GRANTED) {
				startLocationService();
			} else {
				// Without permission no receiver is registered, so the city can come only from the
				// city list screen.
				Toast.makeText(this,"无法获取定位权限",Toast.LENGTH_SHORT).show();
			}
		}else{
			super.onRequestPermissionsResult(requestCode,permissions,grantResults);
		}
	}

	private void startLocationService() {
		// The receiver is registered before the service starts, so a broadcast sent as soon as the
		// service runs is not missed.
		IntentFilter filter = new IntentFilter();
		filter.addAction(MirrorApplication.LOCATIONACTION);
		locationBroadcastReceiver = new LocationBroadcastReceiver();
		registerReceiver(locationBroadcastReceiver, filter);

		Intent intent1 = new Intent();
		intent1.setClass(this, LocationService.class);
		startService(intent1);
	}

	private void initView() {
		include_settings_header_middle_tv = (TextView) findViewById(R.id.include_settings_header_middle_tv);
		include_settings_header_middle_tv.setText(getString(R.string.activity_hospital_listview_title_tv));

		include_settings_header_left_iv = (ImageView) findViewById(R.id.include_settings_header_left_iv);
		include_settings_header_left_tv = (TextView) findViewById(R.id.include_settings_header_left_tv);
		include_settings_header_left_tv.setText(R.string.include_header_left_tv);

		include_settings_header_share = (ImageView) findViewById(R.id.include_settings_header_share);
		include_settings_header_share.setVisibility(View.INVISIBLE);

		activity_hospital_listview_framelayout = (FrameLayout) findViewById(R.id.activity_hospital_listview_framelayout);
		activity_hospital_textview_framelayout = (FrameLayout) findViewById(R.id.activity_hospital_textview_framelayout);

		activity_hospital_notdata_add_tv = (TextView) findViewById(R.id.activity_hospital_notdata_add_tv);
		
		include_hospital_search_cancel = (ImageView) findViewById(R.id.include_hospital_search_cancel);
		include_hospital_search_cancel.setVisibility(View.INVISIBLE);
		include_hospital_search_middle_et = (EditText) findViewById(R.id.include_hospital_search_middle_et); 

		activity_hospital_listview_location_city_value_tv = (TextView) findViewById(R.id.activity_hospital_listview_location_city_value_tv);
		activity_hospital_listview_location_progressbar = (ProgressBar) findViewById(R.id.activity_hospital_listview_location_progressbar);
		activity_hospital_listview_location_rl = (RelativeLayout) findViewById(R.id.activity_hospital_listview_location_rl);

		mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.activity_hospital_listview_pflayout);
		listView = (ListView) findViewById(R.id.activity_hospital_listview);
		
		// Shown by updateDoctor and dismissed by both update callbacks.
		loadingDialog = new CustomProgressDialog(this, R.style.Translucent_NoTitle);
		loadingDialog.setCanceledOnTouchOutside(false);
	}

	private void setPtrFrameInfo() {
		// The list, the adapter and the pull handler are built once here; the reply handlers and
		// the search box assume they exist.
		mainListData = new ArrayList<Hospital>();
		myAdapter = new MainListViewAdspter(this, mainListData);
		listView.setAdapter(myAdapter);	
		
		mPtrFrame.setLastUpdateTimeRelateObject(this);
		// Both gestures post their request 10 ms later on the frame's handler and differ only in
		// the page asked for and in isRefresh.
		mPtrFrame.setPtrHandler(new PtrHandler2() {

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,View content, View header) {
				// A pull down starts only when the list is scrolled to its top, and a pull up only
				// when it is at its bottom.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,content, header);
			}

			@Override
			public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
				return PtrDefaultHandler2.checkContentCanBePulledUp(frame,content, footer);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				mPtrFrame.postDelayed(new Runnable() {
					@Override
					public void run() {
						// A refresh always asks for page 0; the reply then clears the list and
						// resets pgIndex.
						isRefresh = true;
						if(searchKeyWord){
							getByCityHospName(keyWord,0,pgCnt);
						}else{
							getByCity(0,pgCnt);
						}
					}
				}, 10);
			}
			@Override
			public void onLoadMoreBegin(PtrFrameLayout frame) {
				mPtrFrame.postDelayed(new Runnable() {

					@Override
					public void run() {
						// Load-more asks for the page that pgIndex points at, and the reply
						// appends those rows.
						isRefresh = false;
						if(searchKeyWord){
							getByCityHospName(keyWord,pgIndex,pgCnt);
						}else{
							getByCity(pgIndex,pgCnt);
						}
					}
				}, 10);
			}

		});

		// Pull resistance is 1.7, a pull of 1.2 header heights is needed, refresh starts on
		// release rather than during the pull, and the header stays shown until refreshComplete is
		// called.
		mPtrFrame.setResistance(1.7f);
		mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
		mPtrFrame.setDurationToClose(200);
		mPtrFrame.setDurationToCloseHeader(1000);
		mPtrFrame.setPullToRefresh(false);
		mPtrFrame.setKeepHeaderWhenRefresh(true);

	}
	
	//获取医院列表
	private void getByCity(int _pgIndex,int _pgCnt) {
		// Pages are counted from 0, so a refresh sends pgIndex 0 with 20 rows. Each call goes
		// through latest, which makes it replace any city or keyword request still pending.
		Map<String, String> data = new HashMap<String, String>();
		data.put("cityCode",cityCode);
		data.put("pgIndex", String.valueOf(_pgIndex));
		data.put("pgCnt", String.valueOf(_pgCnt));	
		
		Log.e(TAG, "data:"+data);
		SettingsModel.getSettingsModel(this).getByCityCodeModel(latest(getByCityHttpHandler), data);
	}
	/**
	 * Each list request, of the city or of a keyword, replaces the ones sent before it: a reply is
	 * handed on only while its request is the latest, so replies that arrive out of order (one per
	 * keystroke) show no rows of an older keyword.
	 */
	private int listRequest = 0;
	/**
	 * Example: typing a then ab sends requests 1 and 2 and leaves listRequest at 2; if the reply
	 * to request 1 comes last, its check 1 == 2 fails and it is dropped.
	 */
	private AsyncHttpResponseHandler latest(final AsyncHttpResponseHandler handler) {
		final int request = ++listRequest;
		return new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (request == listRequest) {
					handler.onSuccess(statusCode, headers, responseBody);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (request == listRequest) {
					handler.onFailure(statusCode, headers, responseBody, error);
				}
			}
		};
	}
	/**
	 * Handles city listing replies: a 200 with a parseable body whose responseCode equals HTTP_OK
	 * fills the list, and every other outcome shows an alert whose OK button ends the pull
	 * animation.
	 */
	private AsyncHttpResponseHandler getByCityHttpHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (responseBody != null&&statusCode == 200){
				String response = new String(responseBody);
				if(response == null||response.isEmpty()){
					return;
				}
				Map<String, String> responMap = JSONUtils.parseKeyAndValueToMap(response);
				// responseCode picks the branch, and returnObject holds the hospital array that
				// PaserJson turns into Hospital objects.
				if(responMap != null&&HttpStatusEnum.HTTP_OK.getValue().equals(responMap.get("responseCode"))){
					PaserJson pJson=new PaserJson();
					ArrayList<Hospital> hospitalList = pJson.getHospitalResultList(responMap.get("returnObject"));
					// An empty page shows the empty-state panel on a refresh (which clears the list
					// below) or when the list is empty already.
					if(hospitalList.isEmpty()){
						if(isRefresh||mainListData.isEmpty()){						
							showTextViewFramelayout();
						}
					}else{
						showListViewFramelayout();
					}
					// Rows named exactly 其他 are dropped, and i is stepped back after each removal
					// so the row that slides into slot i is checked too. Example: [A, 其他, 其他, B]
					// removes index 1, checks index 1 again, removes it and leaves [A, B].
					for (int i = 0; i < hospitalList.size(); i++) {
						if(hospitalList.get(i).getHospitalName().equals("其他")){
							hospitalList.remove(i--);
						}
					}
					// On refresh the list is cleared only now, after a good reply, so a failed
					// pull keeps the old rows. pgIndex is reset to 0 here and raised below, so it
					// ends at 1 after a refresh and at n+1 after page n is loaded.
					if (isRefresh) {
						mainListData.clear();
						pgIndex = 0;
					}	
					mainListData.addAll(hospitalList);
					// This is the same list object the adapter already holds, so
					// notifyDataSetChanged is what redraws the rows.
					myAdapter.data = mainListData;
					mPtrFrame.refreshComplete();
					myAdapter.notifyDataSetChanged();
					pgIndex++;
				}else if(responMap != null){
					// HttpStatusEnum turns the server's code into message text; the pull header
					// stays open until the user taps OK.
					String result = HttpStatusEnum.getErrorStr(SettingsHospitalListViewActivity.this, responMap.get("responseCode"));
					new IOSAlertDialog(SettingsHospitalListViewActivity.this).builder()
					.setMsg(result)
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
							mPtrFrame.refreshComplete();
						}
					}).show();
				}else{
					// Reached when parsing the body yields no map.
					new IOSAlertDialog(SettingsHospitalListViewActivity.this).builder()
					.setMsg("加载医院列表失败")
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
							mPtrFrame.refreshComplete();
						}
					}).show();
				}
			}else{
				// A null body or a success status other than 200 lands here.
				new IOSAlertDialog(SettingsHospitalListViewActivity.this).builder()
				.setMsg("加载医院列表失败")
				.setPositiveButton("确定", new OnClickListener() {
					@Override
					public void onClick(View v) {
						mPtrFrame.refreshComplete();
					}
				}).show();
				if (responseBody != null) {
					Log.i(TAG,"getByCity request get response = " + new String(responseBody));
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
			// The HTTP client reports network errors and error statuses here, and the alert shows
			// the timeout text for all of them.
			new IOSAlertDialog(SettingsHospitalListViewActivity.this).builder()
			.setMsg(getString(R.string.app_request_timeout))
			.setPositiveButton("确定", new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPtrFrame.refreshComplete();
				}
			}).show();
			if(responseBody != null){
				Log.i(TAG,"getByCity server not reply and response arg2 = " 
						+ new String(responseBody));
			}
		}
	};
	/**
	 *根据城市和关键字查询医院
	 */
	private void getByCityHospName(String _keyWord,int _pgIndex,int _pgCnt) {
		// Same paging as getByCity, with hospName added; the keyword is the trimmed search text.
		Map<String, String> data = new HashMap<String, String>();
		data.put("cityCode",cityCode);
		data.put("hospName",_keyWord);
		data.put("pgIndex", String.valueOf(_pgIndex));
		data.put("pgCnt", String.valueOf(_pgCnt));		
		SettingsModel.getSettingsModel(this).getByCityHospNameModel(latest(getByCityHospNameHttpHandler), data);
	}
	/**
	 * Works like the city handler apart from its failure text; both share mainListData, pgIndex
	 * and isRefresh, so whichever reply passes latest decides the rows.
	 */
	private AsyncHttpResponseHandler getByCityHospNameHttpHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (responseBody != null&&statusCode == 200){
				String response = new String(responseBody);
				if(response == null||response.isEmpty()){
					return;
				}
				Map<String, String> responMap = JSONUtils.parseKeyAndValueToMap(response);
				if(responMap != null&&HttpStatusEnum.HTTP_OK.getValue().equals(responMap.get("responseCode"))){
					PaserJson pJson=new PaserJson();
					ArrayList<Hospital> hospitalList = pJson.getHospitalResultList(responMap.get("returnObject"));
					if(hospitalList.isEmpty()){
						if(isRefresh||mainListData.isEmpty()){						
							showTextViewFramelayout();
						}
					}else{
						showListViewFramelayout();
					}
					for (int i = 0; i < hospitalList.size(); i++) {
						if(hospitalList.get(i).getHospitalName().equals("其他")){
							hospitalList.remove(i--);
						}
					}
					if (isRefresh) {
						mainListData.clear();
						pgIndex = 0;
					}	
					mainListData.addAll(hospitalList);
					myAdapter.data = mainListData;
					mPtrFrame.refreshComplete();
					myAdapter.notifyDataSetChanged();
					pgIndex++;
				}else if(responMap != null){
					String result = HttpStatusEnum.getErrorStr(SettingsHospitalListViewActivity.this, responMap.get("responseCode"));
					new IOSAlertDialog(SettingsHospitalListViewActivity.this).builder()
					.setMsg(result)
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
							mPtrFrame.refreshComplete();
						}
					}).show();
				}else{
					new IOSAlertDialog(SettingsHospitalListViewActivity.this).builder()
					.setMsg("搜索医院列表失败")
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
							mPtrFrame.refreshComplete();
						}
					}).show();
				}
			}else{
				new IOSAlertDialog(SettingsHospitalListViewActivity.this).builder()
				.setMsg("搜索医院列表失败")
				.setPositiveButton("确定", new OnClickListener() {
					@Override
					public void onClick(View v) {
						mPtrFrame.refreshComplete();
					}
				}).show();
				if (responseBody != null) {
					Log.i(TAG,"getByCityHospName request get response = " + new String(responseBody));
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
			new IOSAlertDialog(SettingsHospitalListViewActivity.this).builder()
			.setMsg(getString(R.string.app_request_timeout))
			.setPositiveButton("确定", new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPtrFrame.refreshComplete();
				}
			}).show();
			if(responseBody != null){
				Log.i(TAG,"getByCityHospName server not reply and response arg2 = " 
						+ new String(responseBody));
			}
		}
	};
	@Override
	protected void onStart() {
		super.onStart();		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the receiver is only registered once location permission is granted
		if (locationBroadcastReceiver != null) {
			unregisterReceiver(locationBroadcastReceiver);
		}
	}

	/**
	 * Only onTextChanged is used; each change to the search box starts a new page-0 request.
	 */
	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The text is trimmed, so a box holding only spaces counts as empty and lists the whole
		// city.
		keyWord = include_hospital_search_middle_et.getText().toString().trim();
		if(keyWord.length()>0){
			include_hospital_search_cancel.setVisibility(View.VISIBLE);
			//请求从第一页开始
			pgIndex = 0;
			searchKeyWord = true;
			//搜索时清空数据以显示搜索结果
			mainListData.clear();
			// The list is cleared here rather than through isRefresh, so the reply appends to an
			// empty list either way and pgIndex ends at 1 after it.
			myAdapter.notifyDataSetChanged();
			getByCityHospName(keyWord,0,pgCnt);
		}else{
			// Empty text sets refresh and load-more back to the city endpoint and reloads page 0.
			include_hospital_search_cancel.setVisibility(View.INVISIBLE);
			pgIndex = 0;
			searchKeyWord = false;
			mainListData.clear();
			myAdapter.notifyDataSetChanged();
			getByCity(0,pgCnt);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_hospital_listview_location_rl:
			startSettingsHospitalCityListViewActivity();
			break;
		case R.id.include_hospital_search_cancel:
			// Clearing the box fires onTextChanged with an empty keyword, which hides this icon
			// and reloads the city list.
			include_hospital_search_middle_et.setText("");
			break;
		case R.id.activity_hospital_notdata_add_tv:
			startSettingsHospitalAddOtherActivity();
			break;
		case R.id.include_settings_header_left_iv:
			backPrevious();
			break;
		case R.id.include_settings_header_left_tv:
			backPrevious();
			break;
		default:
			break;
		}
	}
	// 启动其他医院
	private void startSettingsHospitalAddOtherActivity() {
		// The current city is handed on in the extras; request code 0 comes back through
		// onActivityResult, which looks at the result code only.
		Intent intent = new Intent(this, SettingsHospitalAddOtherActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("cityID", cityID);
		bundle.putString("cityName", cityName);
		bundle.putString("cityCode", cityCode);
		intent.putExtras(bundle);
		startActivityForResult(intent,0);
	}
	// 启动城市列表
	private void startSettingsHospitalCityListViewActivity() {
		// A result of 1111 with city extras comes back to onActivityResult and reloads the list
		// for that city.
		Intent intent = new Intent(this, SettingsHospitalCityListViewActivity.class);
		startActivityForResult(intent,1111);
	}
	
	/**
	 * Each of these two methods shows one panel, the list or the empty state, and hides the other
	 * with GONE.
	 */
	private void showListViewFramelayout() {
		activity_hospital_listview_framelayout.setVisibility(View.VISIBLE);
		activity_hospital_textview_framelayout.setVisibility(View.GONE);
	}

	private void showTextViewFramelayout() {
		activity_hospital_listview_framelayout.setVisibility(View.GONE);
		activity_hospital_textview_framelayout.setVisibility(View.VISIBLE);
	}

	private void backPrevious(){
		this.finish();
	}

	/**
	 * Keeps the three row views on the row's tag, so recycled rows skip findViewById.
	 */
	static final class ViewHolder {
		protected TextView hospitalName,hospitalType;
		protected ImageView right;
	}

	/**
	 * Adapter over the shared hospital list: each row shows the name, a check icon for the stored
	 * hospital and, only where a group starts, a type label chosen by orderNo.
	 */
	public class MainListViewAdspter extends BaseAdapter {

		private LayoutInflater layoutInflater;
		/**
		 * Same object as mainListData; the reply handlers assign that list to it again after each
		 * load.
		 */
		private List<Hospital> data;

		public MainListViewAdspter(Context context, List<Hospital> data) {
			this.data = data;
			layoutInflater = LayoutInflater.from(context);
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
			// The position doubles as the id; onItemClick reads the hospital from mainListData by
			// position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.activity_settings_hospital_listview_item,null);
				viewHolder.hospitalType = (TextView) convertView
						.findViewById(R.id.activity_hospital_listview_item_topthree_tv);
				viewHolder.hospitalName = (TextView) convertView
						.findViewById(R.id.activity_hospital_listview_item_hospitalName_tv);
				viewHolder.right = (ImageView)convertView.findViewById(R.id.activity_hospital_listview_item_right_iv);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}				
			// An orderNo below 30000 labels the row 三甲医院 and any other value 非三甲医院; the label is
			// shown only where needTitle says a group starts.
			if(data.get(position).getOrderNo()<30000){
				viewHolder.hospitalType.setText("三甲医院");
			}else{
				viewHolder.hospitalType.setText("非三甲医院");
			}
			
			final String hospitalName = data.get(position).getHospitalName();
			viewHolder.hospitalName.setText(hospitalName);			
			// Visibility is set in both branches because recycled rows would otherwise keep the
			// icon state of the row they last showed.
			if(hospitalName.equals(hospitalNames)){
				viewHolder.right.setVisibility(View.VISIBLE);
			}else{
				viewHolder.right.setVisibility(View.INVISIBLE);
			}
			if(needTitle(position)){
				viewHolder.hospitalType.setVisibility(View.VISIBLE);	
			}else{
				viewHolder.hospitalType.setVisibility(View.GONE);
			}		
					
			return convertView;
		}
		/**
		 * Labelled rows are the first row and any row where orderNo crosses from below 30000 to
		 * 30000 or more. Example: orderNos 120, 450, 30010, 30020 show labels on rows 0 and 2
		 * only; a step back down shows no label.
		 */
		private boolean needTitle(int position) {
	        if(position == 0) {
	            return true;
	        }
	        if(position < 0) {
	            return false;
	        }
	        Hospital currentEntity = (Hospital)getItem(position);
	        Hospital previousEntity = (Hospital)getItem(position - 1);
	        if(null == currentEntity || null == previousEntity) {
	            return false;
	        }
	        int currentOrderNo = currentEntity.getOrderNo();
	        int previousOrderNo = previousEntity.getOrderNo();
	        if(currentOrderNo>=30000&&previousOrderNo<30000 ){
	            return true;
	        }
	        return false;
	    }
	}
	
	
	private class LocationBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(MirrorApplication.LOCATIONACTION)) {
				String locationCityName = intent.getStringExtra("location");
				activity_hospital_listview_location_city_value_tv.setText(locationCityName);
				activity_hospital_listview_location_progressbar.setVisibility(View.GONE);
				activity_hospital_listview_location_city_value_tv.setTextColor(getResources().getColor(R.color.color_settings_font1));
				// The broadcast city name is looked up in the local database; with no match the
				// label still updates, but the city fields keep their old values and nothing
				// reloads.
				City citys = dbm.getCityBycityName(locationCityName);
				if(citys != null){
					cityID = citys.getCityId();
					cityCode = citys.getCityCode();
					cityName = citys.getCityName();
					// autoRefresh runs onRefreshBegin, so page 0 loads for this city, through the
					// keyword endpoint if a search is active.
					mPtrFrame.postDelayed(new Runnable() {
						@Override
						public void run() {
							mPtrFrame.autoRefresh();							
						}
					}, 10);
				}
			}

		}
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The chosen id and name are kept in fields because the update reply builds the stored
		// doctor from them.
		hospitalID = mainListData.get(position).getHospitalId();
		hospitalName = mainListData.get(position).getHospitalName();
		updateDoctor(hospitalID);
	}
	private CustomProgressDialog loadingDialog;
	/**
	 * Sends the whole stored profile with only the hospital id changed; nested values go under
	 * dotted keys such as department.departmentId.
	 */
	private void updateDoctor(String _hospitalID) {
		loadingDialog.show();
		Map<String, String> data = new HashMap<String, String>();
		data.put("doctorId",MyPreference.getInstance(this).getDoctor().getDoctorId());
		data.put("doctorStatus",String.valueOf(MyPreference.getInstance(this).getDoctor().getDoctorStatus()));
		data.put("hospital.hospitalId",_hospitalID);
		data.put("doctorName",MyPreference.getInstance(this).getDoctor().getDoctorName());
		data.put("doctorBirthday",MyPreference.getInstance(this).getDoctor().getDoctorBirthday());
		data.put("doctorSex",MyPreference.getInstance(this).getDoctor().getDoctorSex());
		data.put("doctorTeleno",MyPreference.getInstance(this).getDoctor().getDoctorTeleno());
		data.put("department.departmentId",String.valueOf(MyPreference.getInstance(this).getDoctor().getDepartment().getDepartmentId()));
		data.put("doctorAvatar",MyPreference.getInstance(this).getDoctor().getDoctorAvatar());
		data.put("doctorHonor",MyPreference.getInstance(this).getDoctor().getDoctorHonor());
		data.put("doctorSpecialty",MyPreference.getInstance(this).getDoctor().getDoctorSpecialty());
		data.put("doctorFee",MyPreference.getInstance(this).getDoctor().getDoctorFee());
		data.put("consultationFee",MyPreference.getInstance(this).getDoctor().getConsultationFee());
		SettingsModel.getSettingsModel(this).updateDoctorModel(updateDoctorHttpHandler, data);
	}
	/**
	 * On success it saves the new doctor and leaves with result 1111; on any error it only shows
	 * an alert, and the user stays on the list and can tap again.
	 */
	private AsyncHttpResponseHandler updateDoctorHttpHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// The dialog is dismissed first, so every success path closes it, including the early
			// return for an empty body.
			if(loadingDialog != null){
				loadingDialog.dismiss();
			}
			if (responseBody != null&&statusCode == 200){
				String response = new String(responseBody);
				if(response == null||response.isEmpty()){
					return;
				}
				Map<String, String> responMap = JSONUtils.parseKeyAndValueToMap(response);
				if(responMap != null&&HttpStatusEnum.HTTP_OK.getValue().equals(responMap.get("responseCode"))){
					Log.e(TAG, "responMap.get(returnObject) = "+responMap.get("returnObject"));				
					// The stored doctor is rebuilt from the saved profile with the hospital
					// replaced by the chosen id and name, in the city the list shows.
					Doctor doctor = new Doctor();
					doctor.setDoctorId(MyPreference.getInstance(SettingsHospitalListViewActivity.this).getDoctor().getDoctorId());
					doctor.setDoctorName(MyPreference.getInstance(SettingsHospitalListViewActivity.this).getDoctor().getDoctorName());
					doctor.setDoctorSex(MyPreference.getInstance(SettingsHospitalListViewActivity.this).getDoctor().getDoctorSex());
					doctor.setDoctorTeleno(MyPreference.getInstance(SettingsHospitalListViewActivity.this).getDoctor().getDoctorTeleno());
					
					Department d = new Department();
					d.setDepartmentId(MyPreference.getInstance(SettingsHospitalListViewActivity.this).getDoctor().getDepartment().getDepartmentId());
					d.setDepartmentName(MyPreference.getInstance(SettingsHospitalListViewActivity.this).getDoctor().getDepartment().getDepartmentName());			
					doctor.setDepartment(d);
					
					Hospital h = new Hospital();
					h.setHospitalId(hospitalID);
					h.setHospitalName(hospitalName);
					City c = new City();
					c.setCityId(cityID);
					h.setCity(c);
					doctor.setHospital(h);
					
					doctor.setDoctorBirthday(MyPreference.getInstance(SettingsHospitalListViewActivity.this).getDoctor().getDoctorBirthday());
					doctor.setDoctorAvatar(MyPreference.getInstance(SettingsHospitalListViewActivity.this).getDoctor().getDoctorAvatar());
					doctor.setDoctorPictures(MyPreference.getInstance(SettingsHospitalListViewActivity.this).getDoctor().getDoctorPictures());
					doctor.setDoctorFee(MyPreference.getInstance(SettingsHospitalListViewActivity.this).getDoctor().getDoctorFee());
					doctor.setConsultationFee(MyPreference.getInstance(SettingsHospitalListViewActivity.this).getDoctor().getConsultationFee());
					doctor.setDoctorHonor(MyPreference.getInstance(SettingsHospitalListViewActivity.this).getDoctor().getDoctorHonor());
					doctor.setDoctorSpecialty(MyPreference.getInstance(SettingsHospitalListViewActivity.this).getDoctor().getDoctorSpecialty());
					doctor.setDoctorStatus(MyPreference.getInstance(SettingsHospitalListViewActivity.this).getDoctor().getDoctorStatus());
					doctor.setIsEnterprise(MyPreference.getInstance(SettingsHospitalListViewActivity.this).getDoctor().getIsEnterprise());
					doctor.setRoleCode(MyPreference.getInstance(SettingsHospitalListViewActivity.this).getDoctor().getRoleCode());
					doctor.seteHospital(MyPreference.getInstance(SettingsHospitalListViewActivity.this).getDoctor().geteHospital());
					doctor.setpHospital(MyPreference.getInstance(SettingsHospitalListViewActivity.this).getDoctor().getpHospital());
					if(doctor != null){
						// The profile is saved before finishing, so preferences already hold the
						// new hospital when this screen returns result 1111.
						MyPreference.getInstance(SettingsHospitalListViewActivity.this).setDoctor(doctor);
						backWithResult();
					}
				}else if(responMap != null){
					String result = HttpStatusEnum.getErrorStr(SettingsHospitalListViewActivity.this, responMap.get("responseCode"));
					// These alerts do nothing on OK, since no pull animation is running that would
					// need closing.
					new IOSAlertDialog(SettingsHospitalListViewActivity.this).builder()
					.setMsg(result).setCancelable(true)
					.setCanceledOnTouchOutside(false)
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {		
							
						}
					}).show();
				}else{
					new IOSAlertDialog(SettingsHospitalListViewActivity.this).builder()
					.setMsg("更新医院信息失败").setCancelable(true)
					.setCanceledOnTouchOutside(false)
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {	
							
						}
					}).show();
				}
			}else{
				new IOSAlertDialog(SettingsHospitalListViewActivity.this).builder()
				.setMsg("更新医院信息失败").setCancelable(true)
				.setCanceledOnTouchOutside(false)
				.setPositiveButton("确定", new OnClickListener() {
					@Override
					public void onClick(View v) {						
						
					}
				}).show();
				if (responseBody != null) {
					Log.i(TAG,"updateDoctorHttpHandler request get response = " + new String(responseBody));
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
			if(loadingDialog != null&&loadingDialog.isShowing()){
				loadingDialog.dismiss();
			}
			new IOSAlertDialog(SettingsHospitalListViewActivity.this).builder()
			.setMsg("更新医院信息失败").setCancelable(true)
			.setCanceledOnTouchOutside(false)
			.setPositiveButton("确定", new OnClickListener() {
				@Override
				public void onClick(View v) {
					
				}
			}).show();
			if(responseBody != null){
				Log.i(TAG,"updateDoctorHttpHandler server not reply and response arg2 =" 
						+ new String(responseBody));
			}
		}
	};
	/**
	 * Finishes with result code 1111 and no intent data.
	 */
	private void backWithResult() {
		SettingsHospitalListViewActivity.this.setResult(1111);
		finish();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch is on the result code, not the request code: 1111 carries a picked city in
		// its extras as cityID, cityCode and cityName, and 1112 ends this screen.
		switch (resultCode) {
		case 1111:
			bundle = data.getExtras();
			if(bundle != null){
				cityID = bundle.getString("cityID");
				cityCode = bundle.getString("cityCode");
				cityName = bundle.getString("cityName");
				activity_hospital_listview_location_city_value_tv.setText(cityName);	
				// Posting autoRefresh reloads page 0 for the new city through onRefreshBegin.
				mPtrFrame.postDelayed(new Runnable() {
					@Override
					public void run() {
						mPtrFrame.autoRefresh();							
					}
				}, 10);
			}			
			break;
		case 1112:
			// A child returning 1112 makes this screen finish with 1111 as well, the same result a
			// saved row pick gives.
			backWithResult();			
			break;

		default:
			break;
		}
	}
}
