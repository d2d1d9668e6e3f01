/*
 * Finds the device's city once, broadcasts it, then stops itself. onCreate fetches the
 * LocationManager and builds a Geocoder, which onStart and the listener callbacks share, so
 * onCreate must run first. onStart checks both providers. With neither on, it broadcasts a failure
 * text at once; otherwise it registers this service as listener on one provider. The first
 * onLocationChanged reverse-geocodes the fix into a locality name and sends it under the
 * "location" extra with action MirrorApplication.LOCATIONACTION, the same shape as the failure
 * broadcast, so one receiver handles both.
 */
package com.pelnotro.mirrorScope.controller.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.pelnotro.mirrorScope.MirrorApplication;

import java.io.IOException;
import java.util.List;

public class LocationService extends Service implements LocationListener{

	private static final String TAG = LocationService.class.getSimpleName();
	
	private LocationManager locationManager;// 构造定位信息管理器
	private Geocoder geocoder;// 解析地理信息


	/**
	 * Returns null, so clients can't bind; the service runs only when started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		geocoder = new Geocoder(getBaseContext());
	}

	@Override
	public void onStart(Intent intent, int startId) {

		boolean gps = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		/* GPS和NETWORK都未开启时广播定位失败并停止服务 */
		if (!gps && !network) {
			Toast.makeText(LocationService.this, "请打开定位服务",
					Toast.LENGTH_SHORT).show();
			
			Intent broadcast = new Intent();
			broadcast.setAction(MirrorApplication.LOCATIONACTION);
			String city = "定位失败";
			broadcast.putExtra("location", city);
			sendBroadcast(broadcast);
			// stopSelf ends the service without a fix, and the return keeps the requests below
			// from being made.
			locationManager.removeUpdates(this);
			stopSelf();
			return;
		}

		// The network provider is used before GPS when it exists and is on. An interval of 0 ms
		// and a distance of 0 m deliver the first fix without throttling.
		if (network && locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0L, 0.0F, this);
		} else if (gps && locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0L, 0.0F, this);
		} else {
			Toast.makeText(LocationService.this, "无法定位",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean stopService(Intent name) {
		return super.stopService(name);
	}

	/**
	 * The first fix ends the service: updates are removed after the broadcast, so a later fix
	 * can't send a second one.
	 */
	@Override
	public void onLocationChanged(Location location) {

		Log.d(TAG, "Get the current position \n" + location);
		String city = getCityNameLocation(location);
		Intent intent = new Intent();
		intent.setAction(MirrorApplication.LOCATIONACTION);
		intent.putExtra("location", city);
		sendBroadcast(intent);
		locationManager.removeUpdates(this);
		stopSelf();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Asking the geocoder for at most one address means the loop appends at most one locality, and
	 * an empty or null list leaves the empty string. A null location or an IOException from the
	 * geocoder returns a fixed error text instead, which the caller broadcasts as if it were a
	 * city name.
	 */
	private String getCityNameLocation(Location location) {

		String mcityName = "";

		if (location != null) {
			Double geoLat = location.getLatitude();// 纬度
			Double geoLng = location.getLongitude();// 经度

			List<Address> addList = null;// 地址信息列表
			try {
				addList = geocoder.getFromLocation(geoLat, geoLng, 1);
			} catch (IOException e) {
				Log.d(TAG, "无法获取地理信息:" + e);
				return "无法获取地理信息";
			}

			if (addList != null && addList.size() > 0) {

				for (int i = 0; i < addList.size(); i++) {

					Address add = addList.get(i);
					mcityName += add.getLocality();

				}
			}
		} else {
			Log.d(TAG, "无法获取地理信息");
			mcityName = "无法获取地理信息";
		}
		return mcityName;
	}
}
