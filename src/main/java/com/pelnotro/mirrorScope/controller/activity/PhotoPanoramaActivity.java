/*
 * An Android screen where the user picks a scanning rate and then launches ScanningActivity with
 * it. The rate comes either from one of five preset rows (40, 100, 200, 400 and 1000) in a
 * collapsible panel or from a number typed into the input field. onCreate finds the views and
 * clears the highlight on all five presets. It then restores the last confirmed rate from
 * MyPreference, highlighting the matching preset and filling the input. Tapping a preset sets
 * scanningRate, highlights only that row, copies the number into the input and collapses the panel
 * by animating its height. Confirm reads the input, saves it to preferences and starts scanning; a
 * result code of 1000 from that screen closes this one as well.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnotro.mirrorScope.ABaseActivity;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.camera.ScanningActivity;
import com.pelnotro.mirrorScope.utils.DisplayUtil;
import com.pelnotro.mirrorScope.utils.MyPreference;
import com.pelnotro.mirrorScope.utils.ToastUtil;

/**
 * 拍摄界面
 * 
 */
public class PhotoPanoramaActivity extends ABaseActivity implements
		View.OnClickListener {

	private static final String TAG = PhotoPanoramaActivity.class
			.getSimpleName();

	private TextView include_register_header_middle_tv;
	private TextView include_register_header_left_tv;
	private ImageView include_register_header_left_iv;//标题栏左侧图片
	private Button activity_photo_panorama_confirm_bt;//确认按钮
	
	/**
	 * Collapsible panel holding the preset rows. Its GONE visibility decides whether a tap on the
	 * option header opens or closes it, and animateOpen/animateClose animate its layout height.
	 */
	private RelativeLayout activity_photo_panorama_ll;
	/**
	 * Header row whose tap toggles the panel above.
	 */
	private RelativeLayout activity_photo_panorama_option_ll;
	/**
	 * The five preset rows, each paired with the text and image fields of the same number below. A
	 * row shows as selected or not by swapping its background, its text colour and the visibility
	 * of its image.
	 */
	private RelativeLayout activity_photo_panorama_40_ll, activity_photo_panorama_100_ll, activity_photo_panorama_200_ll,
						   activity_photo_panorama_400_ll, activity_photo_panorama_1000_ll;
	
	private TextView  activity_photo_panorama_40_tv, activity_photo_panorama_100_tv,
					  activity_photo_panorama_200_tv, activity_photo_panorama_400_tv,
					  activity_photo_panorama_1000_tv;
	
	private ImageView activity_photo_panorama_40_iv, activity_photo_panorama_100_iv,
					  activity_photo_panorama_200_iv, activity_photo_panorama_400_iv,
					  activity_photo_panorama_1000_iv;
	
	/**
	 * Height in pixels that the panel grows to when opened. It is 213dp converted by
	 * DisplayUtil.dip2px once in onCreate, a fixed target rather than a measured height.
	 */
	private int 	  mHiddenViewMeasuredHeight;
	private EditText  activity_photo_panorama_input_ett;
	/**
	 * Holds the last preset tapped or the last confirmed rate. onCreate does not load the stored
	 * rate into it, but confirm overwrites it from the input text, so the rate launched always
	 * matches what the input shows.
	 */
	private int scanningRate = 40;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_panorama);
		MirrorApplication.getInstance().addActivity(this);
		setTranslucentStatusBar(R.color.include_header_bar_background);
		// Must run before the status resets and listener setup below, because those dereference
		// the fields initView assigns.
		initView();
		// All five rows start unselected, so the switch below can highlight at most one of them.
		setCancelStatus(activity_photo_panorama_40_ll, activity_photo_panorama_40_tv, activity_photo_panorama_40_iv);
		setCancelStatus(activity_photo_panorama_100_ll, activity_photo_panorama_100_tv, activity_photo_panorama_100_iv);
		setCancelStatus(activity_photo_panorama_200_ll, activity_photo_panorama_200_tv, activity_photo_panorama_200_iv);
		setCancelStatus(activity_photo_panorama_400_ll, activity_photo_panorama_400_tv, activity_photo_panorama_400_iv);
		setCancelStatus(activity_photo_panorama_1000_ll, activity_photo_panorama_1000_tv, activity_photo_panorama_1000_iv);
		activity_photo_panorama_40_ll.setOnClickListener(this);
		activity_photo_panorama_100_ll.setOnClickListener(this);
		activity_photo_panorama_200_ll.setOnClickListener(this);
		activity_photo_panorama_400_ll.setOnClickListener(this);
		activity_photo_panorama_1000_ll.setOnClickListener(this);
		activity_photo_panorama_confirm_bt.setOnClickListener(this);
		include_register_header_left_tv.setOnClickListener(this);
		include_register_header_left_iv.setOnClickListener(this);
		activity_photo_panorama_option_ll.setOnClickListener(this);
		
		mHiddenViewMeasuredHeight = DisplayUtil.dip2px(this, 213.0F);
		
		// The keyboard request goes through a 10 ms post on the main looper instead of being made
		// inside onCreate, so it runs only after onCreate has returned and the layout is in place.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				showKeyboardHandler.sendEmptyMessage(0);
			}
		}, 10L);
		
		// Restores the last confirmed rate. A stored 0 is treated as nothing saved and leaves the
		// input empty, which also lets showKeyboardHandler open the keyboard. A stored 250 matches
		// no preset, so it only fills the input and no row is highlighted.
		int storedRate = MyPreference.getInstance(this).getScanningRate();
		switch (storedRate) {
		case 0:
			activity_photo_panorama_input_ett.setText("");
			break;
		case 40:
			setSelectedStatus(activity_photo_panorama_40_ll, activity_photo_panorama_40_tv, activity_photo_panorama_40_iv);
			activity_photo_panorama_input_ett.setText(String.valueOf(storedRate));
			break;
		case 100:
			setSelectedStatus(activity_photo_panorama_100_ll, activity_photo_panorama_100_tv, activity_photo_panorama_100_iv);
			activity_photo_panorama_input_ett.setText(String.valueOf(storedRate));
			break;
		case 200:
			setSelectedStatus(activity_photo_panorama_200_ll, activity_photo_panorama_200_tv, activity_photo_panorama_200_iv);
			activity_photo_panorama_input_ett.setText(String.valueOf(storedRate));
			break;
		case 400:
			setSelectedStatus(activity_photo_panorama_400_ll, activity_photo_panorama_400_tv, activity_photo_panorama_400_iv);
			activity_photo_panorama_input_ett.setText(String.valueOf(storedRate));
			break;
		case 1000:
			setSelectedStatus(activity_photo_panorama_1000_ll, activity_photo_panorama_1000_tv, activity_photo_panorama_1000_iv);
			activity_photo_panorama_input_ett.setText(String.valueOf(storedRate));
			break;
		default:
			activity_photo_panorama_input_ett.setText(String.valueOf(storedRate));
			break;
		}
		// Puts the cursor after the restored text, e.g. at index 3 for "400", so that typing
		// appends to it.
		activity_photo_panorama_input_ett.setSelection(activity_photo_panorama_input_ett.getText().length());
	}

	/**
	 * 初始化界面控件
	 */
	private void initView() {
		include_register_header_middle_tv = (TextView) findViewById(R.id.include_register_header_middle_tv);
		include_register_header_middle_tv.setText(getString(R.string.activity_photo_panorama_title));
		include_register_header_left_tv = (TextView) findViewById(R.id.include_register_header_left_tv);
		include_register_header_left_tv.setText(getString(R.string.include_header_left_tv));
		include_register_header_left_iv = (ImageView) findViewById(R.id.include_register_header_left_iv);
		activity_photo_panorama_confirm_bt = (Button) findViewById(R.id.activity_photo_panorama_confirm_bt);
		activity_photo_panorama_40_ll = (RelativeLayout)findViewById(R.id.activity_photo_panorama_40_ll);
		activity_photo_panorama_100_ll = (RelativeLayout)findViewById(R.id.activity_photo_panorama_100_ll);
		activity_photo_panorama_200_ll = (RelativeLayout)findViewById(R.id.activity_photo_panorama_200_ll);
		activity_photo_panorama_400_ll = (RelativeLayout)findViewById(R.id.activity_photo_panorama_400_ll);
		activity_photo_panorama_1000_ll = (RelativeLayout)findViewById(R.id.activity_photo_panorama_1000_ll);
		activity_photo_panorama_40_tv = (TextView)findViewById(R.id.activity_photo_panorama_40_tv);
		activity_photo_panorama_100_tv = (TextView)findViewById(R.id.activity_photo_panorama_100_tv);
		activity_photo_panorama_200_tv = (TextView)findViewById(R.id.activity_photo_panorama_200_tv);
		activity_photo_panorama_400_tv = (TextView)findViewById(R.id.activity_photo_panorama_400_tv);
		activity_photo_panorama_1000_tv = (TextView)findViewById(R.id.activity_photo_panorama_1000_tv);
		activity_photo_panorama_40_iv = (ImageView)findViewById(R.id.activity_photo_panorama_40_iv);
		activity_photo_panorama_100_iv = (ImageView)findViewById(R.id.activity_photo_panorama_100_iv);
		activity_photo_panorama_200_iv = (ImageView)findViewById(R.id.activity_photo_panorama_200_iv);
		activity_photo_panorama_400_iv = (ImageView)findViewById(R.id.activity_photo_panorama_400_iv);
		activity_photo_panorama_1000_iv = (ImageView)findViewById(R.id.activity_photo_panorama_1000_iv);
		activity_photo_panorama_option_ll = (RelativeLayout)findViewById(R.id.activity_photo_panorama_option_ll);
		activity_photo_panorama_ll = (RelativeLayout)findViewById(R.id.activity_photo_panorama_ll);
		activity_photo_panorama_input_ett = (EditText)findViewById(R.id.activity_photo_panorama_input_ett);
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread constructing the activity. It
	 * shows the soft keyboard only when the input is empty, so a restored rate leaves the keyboard
	 * hidden.
	 */
	private Handler showKeyboardHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(activity_photo_panorama_input_ett.length() == 0){
				InputMethodManager inputManager = (InputMethodManager) activity_photo_panorama_input_ett
						.getContext()
						.getSystemService(
								Context.INPUT_METHOD_SERVICE);
				
				inputManager.showSoftInput(
						activity_photo_panorama_input_ett, 0);
			}
		};
	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_photo_panorama_option_ll:
			// The panel counts as open whenever it is not GONE. animateClose sets GONE only when
			// its animation ends.
			if (activity_photo_panorama_ll.getVisibility() == View.GONE) {
				animateOpen(activity_photo_panorama_ll);
			} else {
				animateClose(activity_photo_panorama_ll);
			}
			break;
		case R.id.activity_photo_panorama_40_ll:
			// Every preset branch follows the same pattern: store the rate, highlight that row,
			// clear the other four, then write the number into the input, which also collapses the
			// panel.
			scanningRate = 40;
			setSelectedStatus(activity_photo_panorama_40_ll, activity_photo_panorama_40_tv, activity_photo_panorama_40_iv);
			setCancelStatus(activity_photo_panorama_100_ll, activity_photo_panorama_100_tv, activity_photo_panorama_100_iv);
			setCancelStatus(activity_photo_panorama_200_ll, activity_photo_panorama_200_tv, activity_photo_panorama_200_iv);
			setCancelStatus(activity_photo_panorama_400_ll, activity_photo_panorama_400_tv, activity_photo_panorama_400_iv);
			setCancelStatus(activity_photo_panorama_1000_ll, activity_photo_panorama_1000_tv, activity_photo_panorama_1000_iv);
			setInputScanningRate(String.valueOf(scanningRate));
			break;
		case R.id.activity_photo_panorama_100_ll:
			scanningRate = 100;
			setCancelStatus(activity_photo_panorama_40_ll, activity_photo_panorama_40_tv, activity_photo_panorama_40_iv);
			setSelectedStatus(activity_photo_panorama_100_ll, activity_photo_panorama_100_tv, activity_photo_panorama_100_iv);
			setCancelStatus(activity_photo_panorama_200_ll, activity_photo_panorama_200_tv, activity_photo_panorama_200_iv);
			setCancelStatus(activity_photo_panorama_400_ll, activity_photo_panorama_400_tv, activity_photo_panorama_400_iv);
			setCancelStatus(activity_photo_panorama_1000_ll, activity_photo_panorama_1000_tv, activity_photo_panorama_1000_iv);
			setInputScanningRate(String.valueOf(scanningRate));
			break;
		case R.id.activity_photo_panorama_200_ll:
			scanningRate = 200;
			setCancelStatus(activity_photo_panorama_40_ll, activity_photo_panorama_40_tv, activity_photo_panorama_40_iv);
			setCancelStatus(activity_photo_panorama_100_ll, activity_photo_panorama_100_tv, activity_photo_panorama_100_iv);
			setSelectedStatus(activity_photo_panorama_200_ll, activity_photo_panorama_200_tv, activity_photo_panorama_200_iv);
			setCancelStatus(activity_photo_panorama_400_ll, activity_photo_panorama_400_tv, activity_photo_panorama_400_iv);
			setCancelStatus(activity_photo_panorama_1000_ll, activity_photo_panorama_1000_tv, activity_photo_panorama_1000_iv);
			setInputScanningRate(String.valueOf(scanningRate));
			break;
		case R.id.activity_photo_panorama_400_ll:
			scanningRate = 400;
			setCancelStatus(activity_photo_panorama_40_ll, activity_photo_panorama_40_tv, activity_photo_panorama_40_iv);
			setCancelStatus(activity_photo_panorama_100_ll, activity_photo_panorama_100_tv, activity_photo_panorama_100_iv);
			setCancelStatus(activity_photo_panorama_200_ll, activity_photo_panorama_200_tv, activity_photo_panorama_200_iv);
			setSelectedStatus(activity_photo_panorama_400_ll, activity_photo_panorama_400_tv, activity_photo_panorama_400_iv);
			setCancelStatus(activity_photo_panorama_1000_ll, activity_photo_panorama_1000_tv, activity_photo_panorama_1000_iv);
			setInputScanningRate(String.valueOf(scanningRate));
			break;
		case R.id.activity_photo_panorama_1000_ll:
			scanningRate = 1000;
			setCancelStatus(activity_photo_panorama_40_ll, activity_photo_panorama_40_tv, activity_photo_panorama_40_iv);
			setCancelStatus(activity_photo_panorama_100_ll, activity_photo_panorama_100_tv, activity_photo_panorama_100_iv);
			setCancelStatus(activity_photo_panorama_200_ll, activity_photo_panorama_200_tv, activity_photo_panorama_200_iv);
			setCancelStatus(activity_photo_panorama_400_ll, activity_photo_panorama_400_tv, activity_photo_panorama_400_iv);
			setSelectedStatus(activity_photo_panorama_1000_ll, activity_photo_panorama_1000_tv, activity_photo_panorama_1000_iv);
			setInputScanningRate(String.valueOf(scanningRate));
			break;
		case R.id.activity_photo_panorama_confirm_bt:
			// An empty input does nothing. Otherwise the trimmed text is parsed, a value of zero
			// or below is ignored, and startCameraActivity rejects anything above 1000.
			if (activity_photo_panorama_input_ett.length() > 0) {
				scanningRate = Integer.parseInt(activity_photo_panorama_input_ett.getText().toString().trim());
				if(scanningRate > 0) {
					startCameraActivity(scanningRate);
				}
			}
			break;
		// Both header back controls simply finish the activity.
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
	 * 设置输入框的输入的扫描倍率
	 * @param _scanningRate
	 */
	private void setInputScanningRate(String _scanningRate) {
		// Moving the cursor to the end keeps further typing appended to the preset number. Because
		// collapsing happens here, choosing any preset always closes the panel.
		activity_photo_panorama_input_ett.setText(_scanningRate);
		activity_photo_panorama_input_ett.setSelection(activity_photo_panorama_input_ett.getText().length());
		animateClose(activity_photo_panorama_ll);
	}
	
	/**
	 * 展开预设扫描界面动画
	 * @param view
	 */
	private void animateOpen(View view) {
		// The keyboard is hidden before the panel expands. The view is made VISIBLE first because
		// a GONE view is not laid out, so the height animation from 0 up to
		// mHiddenViewMeasuredHeight would not be seen.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);  
		view.setVisibility(View.VISIBLE);
		ValueAnimator animator = createDropAnimator(view, 0,
				mHiddenViewMeasuredHeight);
		animator.start();
	}

	/**
	 * 关闭预设扫描界面动画
	 * @param view
	 */
	private void animateClose(final View view) {
		// The animation starts from the panel's current laid-out height, so a panel caught partway
		// through opening shrinks from where it stands. It stays visible while shrinking and is
		// set GONE only at the end. That leaves its layout height at 0, which is where animateOpen
		// grows it from.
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
	 * Builds an int animator from start to end using ValueAnimator's default duration. Each frame
	 * writes the current value into the view's layout height and reassigns the params so a new
	 * layout is requested. For opening, this runs from 0 up to mHiddenViewMeasuredHeight.
	 */
	private ValueAnimator createDropAnimator(final View view, int start,
			int end) {
		ValueAnimator animator = ValueAnimator.ofInt(start, end);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				layoutParams.height = value;
				view.setLayoutParams(layoutParams);
			}
		});
		return animator;
	}
	
	/**
	 * 设置当前选中状态
	 * @param layout 
	 * @param tv
	 * @param iv
	 */
	private void setSelectedStatus(RelativeLayout layout, TextView tv, ImageView iv) {
		// Selected look: the selected background, white text and a visible image.
		layout.setBackgroundResource(R.drawable.activity_photo_panorama_option_selected_bg);
		tv.setTextColor(getResources().getColor(R.color.color_white));
		iv.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 设置当前未选中状态
	 * @param layout 
	 * @param tv
	 * @param iv
	 */
	private void setCancelStatus(RelativeLayout layout, TextView tv, ImageView iv) {
		// The image is made INVISIBLE rather than GONE, so the row keeps the same layout whether
		// or not it is selected.
		layout.setBackgroundResource(R.drawable.activity_photo_panorama_option_bg);
		tv.setTextColor(getResources().getColor(R.color.color_settings_font102));
		iv.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * 启动相机界面
	 * @param _scanningRate 扫描倍率
	 */
	private void startCameraActivity(int _scanningRate) {
		// Rates above 1000 only show a toast and the screen stays open, e.g. 1500 is rejected
		// while 1000 is accepted. An accepted rate hides the keyboard and is saved so the next
		// onCreate restores it. It is then passed under the extra key "scanningRate" with request
		// code 0.
		if(_scanningRate > 1000) {
			ToastUtil.showToast(this, "扫描倍率不能大于1000倍");
		} else {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(activity_photo_panorama_input_ett.getWindowToken(), 0);
			MyPreference.getInstance(this).setScanningRate(_scanningRate);
			Intent intent = new Intent(this, ScanningActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("scanningRate", _scanningRate);
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * 返回上一级页面
	 */
	private void backPrevious() {
		finish();
	}
	
	@Override
	public void finish() {
		super.finish();
		// Replaces the default exit transition with no enter animation and the close-out
		// animation. This applies to every finish on this screen, including back and result 1000.
		overridePendingTransition(0, R.anim.activity_close_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked and the request code is ignored. A result of 1000 closes
		// this screen too, and any other result leaves it open.
		switch (resultCode) {
		case 1000:
			finish();
			break;
		default:
			break;
		}
	}
}
