/*
 * Wraps the app's "setting" SharedPreferences file as one process-wide store for login state, the
 * current doctor, device identifiers, first-run guide flags and scanner settings. getInstance
 * creates the single instance on its first call and opens the file from that Context; later calls
 * reuse it and ignore their Context. Each setter opens an editor, writes one key and calls commit,
 * so the write has finished when it returns true. Most accessors check that the file is open and
 * fall back to false, "" or 0 when it is not; the IMEI, IMSI, handle version, user agent, format
 * code, scan size and scanning rate accessors use it without that check. The doctor header image
 * key is built from the stored doctor id, so the two values are read and written together.
 */
package com.pelnotro.mirrorScope.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pelnotro.mirrorScope.bean.Doctor;

public class MyPreference {
	/**
	 * The cached instance handed out by getInstance; nothing here resets it, so the Context passed
	 * on the first call decides whether the store is opened.
	 */
	private static MyPreference mHaierPreference;
	/**
	 * Static, so it is set once by the private constructor and shared by every method; it stays
	 * null if the first Context was null.
	 */
	private static SharedPreferences mPreferences;
	private static final String PREFERENCE = "setting";
	/**
	 * 是否是第一次启动
	 */
	private static final String IS_FIRST = "isFirst";
	
	private  static final String PWD_KEY = "pwd";
	
	/**
	 * 手机号、工号
	 */
	private  static final String PHONE_KEY = "phone";
	
	private static final String IMEI ="imei";
	
	private static final String IMSI = "imsi";
	
	private static final String HANDLEVERSION = "handleversion";
	
	private static final String USER_AGENT = "user_agent";
	
	
	/**
	 * 用户登录状态记录
	 */
	private static final String LOGIN_SUCCESS_KEY = "loginSuccess";
	/**
	 * 用户的id
	 */
	private static final String DOCTORID_KEY = "doctorId";
	

	/**
	 * 用户信息(json)
	 */
	private static final String DOCTOR_KEY = "doctor";
	
	/**
	 * 手机唯一标识
	 */
	private static final String UUID_KEY = "uuid";
	/**
	 * 当前用户登录状态
	 */
	private static final String STATUS_KEY = "doctor_status";
	
	/**
	 * 是否支持扫描启动:在当前机型点击扫描按钮,启动失败的时候,设置此值为true.
	 */
	private static final String IS_SUPPORT_SCANNING = "isSupportScanning";
	
	/**
	 * 是否第一次进啄木鸟首页,是的话显示GuideHomeActivity,不是就不显示
	 */
	private static final String GUIDE_HOME_IS_FIRST = "guideHomeIsFirst";
	/**
	 * 是否第一次进拍照预览界面,是的话显示GuidePhotoActivity,不是就不显示
	 */
	private static final String Guide_PHOTO_IS_FIRST = "photoIsFirst";
	/**
	 * 是否第一次进新图片浏览界面,是的话显示GuidePhotoActivity,不是就不显示
	 */
	private static final String Guide_PICTURE_IS_FIRST = "pictureIsFirst";
	/**
	 * 是否第一次进扫描界面,是的话显示GuideScanningActivity,不是就不显示
	 */
	private static final String SCANNING_IS_FIRST = "scanningIsFirst";
	private static final String FORMAT_CODE = "formatCode";
	private static final String SCAN_IMG_WIDTH = "scanImgWidth";
	private static final String SCAN_IMG_HEIGHT = "scanImgHeight";
	/**
	 * 是否需要显示广告图片
	 */
	private static final String IS_SHOW_AD="isShowAd";
	/**
	 * 扫描的时候每秒帧率
	 */
	private static final String SCANNING_RATE = "scanningRate";
	
	/**
	 * With a null Context the file is not opened, and because the instance is then cached, the
	 * guarded methods keep returning their fallbacks for the life of the process.
	 */
	private MyPreference(Context cxt) {
		if (cxt != null) {
			mPreferences = cxt.getSharedPreferences(PREFERENCE,
					Context.MODE_PRIVATE);
		}
	}

	/**
	 * Lazily creates the instance; the Context matters only on the first call, so
	 * getInstance(null) followed by getInstance(activity) still leaves the store unopened.
	 */
	public static MyPreference getInstance(Context cxt) {
		if (mHaierPreference == null) {
			mHaierPreference = new MyPreference(cxt);
		}
		return mHaierPreference;
	}

	public boolean setIsFirst(boolean isFirst) {
		if (mPreferences == null) {
			return false;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(IS_FIRST, isFirst);
		return editor.commit();
	}

	/**
	 * Reads true until setIsFirst(false) has been stored, so a fresh install counts as a first
	 * launch; an unopened store reads as false instead.
	 */
	public boolean getIsFirst() {
		if (mPreferences == null) {
			return false;
		}
		return mPreferences.getBoolean(IS_FIRST, true);
	}

	/**
	 * 设置当前版本，保存到首选项中
	 * 
	 * @param version
	 * @return
	 */
	public boolean setVersion(String version) {
		if (mPreferences == null) {
			return false;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString("version", version);
		return editor.commit();
	}

	/**
	 * 获取当前版本
	 * 
	 * @return
	 */
	public String getVersion() {
		if (mPreferences == null) {
			return "";
		}
		return mPreferences.getString("version", "");
	}

	/**
	 * Has two different fallbacks: "" when the store is not open, and "0" when it is open but no
	 * id is saved, which includes the state after removeDoctorId.
	 */
	public String getDoctorId() {
		if (mPreferences == null) {
			return "";
		}
		return mPreferences.getString(DOCTORID_KEY, "0");
	}

	public boolean setDoctorId(String doctorId) {
		if (mPreferences == null) {
			return false;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(DOCTORID_KEY, doctorId);
		return editor.commit();
	}
	
	public boolean setDoctor(String doctorJson) {
		if (mPreferences == null) {
			return false;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(DOCTOR_KEY, doctorJson);
		return editor.commit();
	}
	
	/**
	 * Serializes the bean with Gson and stores it through the String overload, so both overloads
	 * write the same DOCTOR_KEY entry that getDoctor reads back.
	 */
	public boolean setDoctor(Doctor doctor) {
		if (mPreferences == null) {
			return false;
		}
		Gson gson = new Gson();
		String entity = gson.toJson(doctor);
		return setDoctor(entity);
	}
	
	/**
	 * Returns null when the store is not open or when nothing, or an empty string, is saved under
	 * DOCTOR_KEY; otherwise Gson rebuilds a Doctor from the saved JSON.
	 */
	public Doctor getDoctor() {
		Doctor doctor = null;
		if (mPreferences == null) {
			return doctor;
		}
		String doctorJson =  mPreferences.getString(DOCTOR_KEY, "");
		Gson gson = new Gson();
		if(doctorJson != null && !TextUtils.isEmpty(doctorJson)){
			doctor = gson.fromJson(doctorJson, Doctor.class);
		}
		return doctor;
	}

	
	/**
	 * The key is prefixed with the current doctor id, so each doctor keeps their own header image
	 * path: with id "42" the key is "42_headerImg", and with no id saved it is "0_headerImg".
	 * setDoctorId has to run first, or the path is filed under the id that was stored before.
	 */
	public boolean setDoctorHeader(String doctorImgPath) {
		if (mPreferences == null) {
			return false;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(getDoctorId()+"_headerImg", doctorImgPath);
		return editor.commit();
	}

	/**
	 * Reads under the same id-prefixed key as setDoctorHeader, so changing the stored doctor id
	 * changes which path comes back; gives "" when that id has none saved.
	 */
	public String getDoctorHeader() {
		if (mPreferences == null) {
			return "";
		}
		return mPreferences.getString(getDoctorId()+"_headerImg", "");
	}


	

	
	/**
	 * Returns 0 both when the store is not open and when no status has been saved.
	 */
	public int getDoctorStatus() {
		if (mPreferences != null) {
			return mPreferences.getInt(STATUS_KEY, 0);
		}
		return 0;
	}

	public boolean setDoctorStatus(int status) {
		if (mPreferences == null) {
			return false;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(STATUS_KEY, status);
		return editor.commit();
	}
	
	/**
	 * Returns false both for an unopened store and when the key is absent, so a removed flag reads
	 * the same as a stored false.
	 */
	public boolean getLoginSuccess() {
		if (mPreferences != null) {
			return mPreferences.getBoolean(LOGIN_SUCCESS_KEY, false);
		}
		return false;
	}

	public boolean setLoginSuccess(boolean isSuccess) {
		if (mPreferences == null) {
			return false;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(LOGIN_SUCCESS_KEY, isSuccess);
		return editor.commit();
	}
	
	/**
	 * 设置用户手机标识
	 * @param uuid
	 * @return
	 */
	public boolean setUuid(String uuid) {
		if (mPreferences == null) {
			return false;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(UUID_KEY, uuid);
		return editor.commit();
	}
	
	/**
	 * 获取用户手机标识
	 * @return
	 */
	public String getUuid() {
		if (mPreferences == null) {
			return "";
		}
		return mPreferences.getString(UUID_KEY, "");
	}
	
	public String getPhone() {
		if (mPreferences == null) {
			return "";
		}
		return mPreferences.getString(PHONE_KEY, "");
	}
	
	public  boolean setPhone(String phone) {
		if (mPreferences == null) {
			return false;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(PHONE_KEY, phone);
		return editor.commit();
	}
	
	public String getPwd() {
		if (mPreferences == null) {
			return "";
		}
		return mPreferences.getString(PWD_KEY, "");
	}
	
	public  boolean setPwd(String pwd) {
		if (mPreferences == null) {
			return false;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(PWD_KEY, pwd);
		return editor.commit();
	}
	
	/**
	 * Reads mPreferences without the null check used above, so it needs getInstance to have been
	 * called first with a non-null Context; gives "0" when no IMEI is saved.
	 */
	public String getIMEI(){
		return mPreferences.getString(IMEI, "0");
	}
	
	public boolean setIMEI(String imei){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(IMEI, imei);
		
		return editor.commit();
	}
	
	public String getIMSI(){
		return mPreferences.getString(IMSI, "0");
	}
	
	public boolean setIMSI(String imsi){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(IMSI, imsi);
		
		return editor.commit();
	}
	
	public String getHandleVersion(){
		return mPreferences.getString(HANDLEVERSION, "0");
	}
	
	public boolean setHandleVersion(String handleversion){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(HANDLEVERSION, handleversion);
		
		return editor.commit();
	}
	
	public String getUserAgent(){
		return mPreferences.getString(USER_AGENT, "0");
	}
	
	public boolean setUserAgent(String userAgent){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(USER_AGENT, userAgent);
		return editor.commit();
	}
	
	/**
	 * After removal getLoginSuccess falls back to false.
	 */
	public boolean removeLoginSuccess() {
		if (mPreferences == null) {
			return false;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.remove(LOGIN_SUCCESS_KEY);
		return editor.commit();
	}
	

	/**
	 * After removal getPwd returns "".
	 */
	public boolean removePwd() {
		if (mPreferences == null) {
			return false;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.remove(PWD_KEY);
		return editor.commit();
	}
	
	/**
	 * After removal getDoctorId returns "0", which also moves the header image key to
	 * "0_headerImg".
	 */
	public boolean removeDoctorId() {
		if (mPreferences == null) {
			return false;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.remove(DOCTORID_KEY);
		return editor.commit();
	}
	

	
	/**
	 * 设置是否第一次进啄木鸟首页
	 * @param isFirst
	 * @return
	 */
	public boolean setGuideHomeIsFirst(boolean isFirst) {
		if (mPreferences == null) {
			return false;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(GUIDE_HOME_IS_FIRST, isFirst);
		return editor.commit();
	}
	/**
	 * 获得是否第一次进啄木鸟首页
	 * @return
	 */
	public boolean getGuideHomeIsFirst() {
		if (mPreferences == null) {
			return false;
		}
		// Each guide flag reads true by default, so a guide screen counts as not yet seen until
		// its setter stores false.
		return mPreferences.getBoolean(GUIDE_HOME_IS_FIRST, true);
	}
	
	/**
	 * 设置是否第一次进拍照预览界面
	 * @param isFirst
	 * @return
	 */
	public boolean setGuidePhotoIsFirst(boolean isFirst) {
		if (mPreferences == null) {
			return false;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(Guide_PHOTO_IS_FIRST, isFirst);
		return editor.commit();
	}
	/**
	 * 获得是否第一次进拍照预览界面
	 * @return
	 */
	public boolean getGuidePhotoIsFirst() {
		if (mPreferences == null) {
			return false;
		}
		return mPreferences.getBoolean(Guide_PHOTO_IS_FIRST, true);
	}
	
	/**
	 * 设置是否第一次进图片浏览界面
	 * @param isFirst
	 * @return
	 */
	public boolean setGuidePictureIsFirst(boolean isFirst) {
		if (mPreferences == null) {
			return false;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(Guide_PICTURE_IS_FIRST, isFirst);
		return editor.commit();
	}
	/**
	 * 获得是否第一次进图片浏览界面
	 * @return
	 */
	public boolean getGuidePictureIsFirst() {
		if (mPreferences == null) {
			return false;
		}
		return mPreferences.getBoolean(Guide_PICTURE_IS_FIRST, true);
	}
	
	/**
	 * 是否第一次进扫描界面
	 * @return
	 */
	public boolean getScanningIsFirst(){
		if (mPreferences == null) {
			return false;
		}
		return mPreferences.getBoolean(SCANNING_IS_FIRST, true);
	}
	
	/**
	 * 设置是否第一次进扫描界面
	 * @param isFirst
	 * @return
	 */
	public boolean setScanningIsFirst(boolean isFirst){
		if (mPreferences == null) {
			return false;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(SCANNING_IS_FIRST, isFirst);
		return editor.commit();
	}
	
	/**
	 * Returns -1 when no format code is saved; like the scan size getters below, it uses the store
	 * without a null check.
	 */
	public int getFormatCode(){
		return mPreferences.getInt(FORMAT_CODE, -1);
	}
	
	public boolean setFormatCode(int formatCode){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(FORMAT_CODE, formatCode);
		return editor.commit();
	}
	
	/**
	 * -1 here and in getScanImgHeight means no size has been saved yet.
	 */
	public int getScanImgWidth(){
		return mPreferences.getInt(SCAN_IMG_WIDTH, -1);
	}
	
	public boolean setScanImgWidth(int scanImgWidth){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(SCAN_IMG_WIDTH, scanImgWidth);
		return editor.commit();
	}
	
	public int getScanImgHeight(){
		return mPreferences.getInt(SCAN_IMG_HEIGHT, -1);
	}
	
	public boolean setScanImgHeight(int scanImgHeight){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(SCAN_IMG_HEIGHT, scanImgHeight);
		return editor.commit();
	}
	
	/**
	 * 点击扫描按钮启动失败的时候,获取此值.如果此值为true,则启动的扫描是jar包界面
	 * @return
	 */
	public boolean getIsSupportScanning(){
		// Reads false until setIsSupportScanning(true) has been stored, and also when the store is
		// not open.
		if (mPreferences != null) {
			return mPreferences.getBoolean(IS_SUPPORT_SCANNING, false);
		}
		return false;
	}
	
	/**
	 * 点击扫描按钮启动失败的时候,设置此值为true.<br>
	 * 或写代码调用扫描的时候,请注意使用此接口检查该机型是否支持扫描,如果true,则调用jar包,否则,使用扫描枪头.
	 * @param isSupportScanning
	 * @return
	 */
	public boolean setIsSupportScanning(boolean isSupportScanning){
		if (mPreferences == null) {
			return false;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(IS_SUPPORT_SCANNING, isSupportScanning);
		return editor.commit();
	}
	/**
	 * 获取是否需要展示广告,如果需要,那么在首页切屏转到广告页,如果不需要,则跳过广告页.<br>
	 * @return
	 */
	public boolean getIsShowAD(){
		// Reads false when the key is absent or the store is not open, so removing the key gives
		// the same result as storing false.
		if (mPreferences != null) {
			return mPreferences.getBoolean(IS_SHOW_AD, false);
		}
		return false;
	}
	
	/**
	 * 如果需要显示广告,请将此值设为false或仅删除该值KEY.
	 * @param isShowAD
	 * @return
	 */
	public boolean setIsShowAD(boolean isShowAD){
		if (mPreferences == null) {
			return false;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(IS_SHOW_AD, isShowAD);
		return editor.commit();
	}
	/**
	 * Returns 0 when no frame rate has been saved.
	 */
	public int getScanningRate() {
		return mPreferences.getInt(SCANNING_RATE, 0);
	}
	public boolean setScanningRate(int scanningRate) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(SCANNING_RATE, scanningRate);
		return editor.commit();
	}

}
