/*
 * Turns server JSON text into app beans and lists, every method working the same way: org.json
 * first parses the text as an object or an array, then Gson maps each object's re-serialized text
 * onto the bean class. Each method catches any exception, logs it under TAG and returns what it
 * has so far, so callers never receive a parse error. The single-object methods return null on
 * null or bad input, and the list methods return a new list that is empty on null input. Nothing
 * is shared between calls; a fresh Gson is created on every call.
 */
package com.pelnotro.mirrorScope.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.pelnotro.mirrorScope.bean.AdEntity;
import com.pelnotro.mirrorScope.bean.Department;
import com.pelnotro.mirrorScope.bean.DoctorNew;
import com.pelnotro.mirrorScope.bean.Group;
import com.pelnotro.mirrorScope.bean.Hospital;
import com.pelnotro.mirrorScope.bean.MedicalCompoundStatus;
import com.pelnotro.mirrorScope.bean.MedicalDetailDr;
import com.pelnotro.mirrorScope.bean.MedicalResultList;
import com.pelnotro.mirrorScope.bean.MedicalSecondResultList;
import com.pelnotro.mirrorScope.bean.Patient;
import com.pelnotro.mirrorScope.bean.UpdateVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaserJson {
	public final static String TAG = "PaserJson";

	/**
	 * json转UpdateVersion
	 * 
	 * @param json
	 * @return
	 */
	public UpdateVersion getUpdateVersion(String json) {
		UpdateVersion updateVersion = null;
		// A JSON array or other non-object text makes the JSONObject constructor throw, so the
		// result stays null and only a log line records the failure.
		if (json != null) {
			try {
				// Parsing into JSONObject first rejects text that is not an object before Gson
				// sees it; toString then hands Gson the re-serialized object.
				JSONObject jsonObj = new JSONObject(json);
				Gson gson = new Gson();
				updateVersion = gson.fromJson(jsonObj.toString(),
						UpdateVersion.class);
			} catch (Exception e) {
				Log.e(TAG, "Error parsing results(getUpdateVersion)." + e);
			}
		}
		return updateVersion;
	}

	/**
	 * json转DoctorNew
	 * 
	 * @param json
	 * @return
	 */
	public DoctorNew getDoctorNew(String json) {
		// Same path as getUpdateVersion: null for null or non-object input, otherwise the
		// Gson-mapped DoctorNew.
		DoctorNew doctorNew = null;
		if (json != null) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				Gson gson = new Gson();
				doctorNew = gson.fromJson(jsonObj.toString(), DoctorNew.class);
			} catch (Exception e) {
				Log.e(TAG, "Error parsing results(getDoctorNew)." + e);
			}
		}
		return doctorNew;
	}

	/**
	 * json转MedicalResultList
	 * 
	 * @param json
	 * @return
	 */
	public ArrayList<MedicalResultList> getMedicalResultList(String json) {
		// The list exists before parsing starts, so null input yields an empty list and a failure
		// partway keeps the entries added so far: for [{...}, 5, {...}], getJSONObject(1) throws
		// and the list holds one entry.
		ArrayList<MedicalResultList> list = new ArrayList<MedicalResultList>();
		if (json != null) {
			try {
				JSONArray jsonArr = new JSONArray(json);
				Gson gson = new Gson();
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonObj = jsonArr.getJSONObject(i);
					MedicalResultList entity = gson.fromJson(
							jsonObj.toString(), MedicalResultList.class);
					list.add(entity);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error parsing results(getMedicalResultList)." + e);
			}
		}
		return list;
	}

	/**
	 * json转MedicalSecondResultList
	 * 
	 * @param json
	 * @return
	 */
	public ArrayList<MedicalSecondResultList> getMedicalSecondResultList(String json) {
		ArrayList<MedicalSecondResultList> list = new ArrayList<MedicalSecondResultList>();
		if (json != null) {
			try {
				JSONArray jsonArr = new JSONArray(json);
				Gson gson = new Gson();
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonObj = jsonArr.getJSONObject(i);
					MedicalSecondResultList entity = gson.fromJson(
							jsonObj.toString(), MedicalSecondResultList.class);
					list.add(entity);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error parsing results(getMedicalSecondResultList)."
						+ e);
			}
		}
		return list;
	}

	/**
	 * json转Patient
	 * 
	 * @param json
	 * @return
	 */
	public Patient getPatient(String json) {
		Patient patient = null;
		if (json != null) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				Gson gson = new Gson();
				patient = gson.fromJson(jsonObj.toString(), Patient.class);
			} catch (Exception e) {
				Log.e(TAG, "Error parsing results(getPatient)." + e);
			}
		}
		return patient;
	}

	/**
	 * json转medicalType
	 * 
	 * @param json
	 * @return
	 */
	public ArrayList<Map<String, String>> getMedicalType(String json) {
		// Builds one map per element holding only "id" and "name" as strings; getString coerces
		// numbers, so {"id":3,"name":"Eye"} becomes {"id":"3","name":"Eye"}, and a missing key
		// throws and ends the loop with the maps built so far.
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		if (json != null) {
			try {
				JSONArray jsonArr = new JSONArray(json);
				for (int i = 0; i < jsonArr.length(); i++) {
					Map<String, String> entity = new HashMap<String, String>();
					entity.put("id", jsonArr.getJSONObject(i).getString("id")
							.toString());
					entity.put("name", jsonArr.getJSONObject(i)
							.getString("name").toString());
					list.add(entity);
				}

			} catch (Exception e) {
				Log.e(TAG, "Error parsing results(getMedicalType)." + e);
			}
		}
		return list;
	}

	/**
	 * json转HospitalResultList
	 * 
	 * @param json
	 * @return
	 */
	public ArrayList<Hospital> getHospitalResultList(String json) {
		// Same per-element mapping as getMedicalResultList; any element that is not an object
		// stops the loop with the hospitals parsed before it.
		ArrayList<Hospital> list = new ArrayList<Hospital>();
		if (json != null) {
			try {
				JSONArray jsonArr = new JSONArray(json);
				Gson gson = new Gson();
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonObj = jsonArr.getJSONObject(i);

					Hospital hospitalResultList = gson.fromJson(
							jsonObj.toString(), Hospital.class);
					list.add(hospitalResultList);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error parsing results(getMedicalResultList)." + e);
			}
		}
		return list;
	}

	/**
	 * json转Department列表
	 * 
	 * @param json
	 * @return
	 */
	public ArrayList<Department> getDepartments(String json) {
		ArrayList<Department> list = new ArrayList<Department>();
		if (json != null) {
			try {
				JSONArray jsonArr = new JSONArray(json);
				Gson gson = new Gson();
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonObj = jsonArr.getJSONObject(i);

					Department department = gson.fromJson(jsonObj.toString(),
							Department.class);
					list.add(department);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error parsing results(getDepartments)." + e);
			}
		}
		return list;
	}

	/**
	 * json转AdEntity
	 * 
	 * @param json
	 * @return
	 */
	public ArrayList<AdEntity> getAdListByType(String json) {
		// Every array element is mapped to one AdEntity in array order; text that is not an array
		// yields an empty list.
		ArrayList<AdEntity> list = new ArrayList<AdEntity>();
		if (json != null) {
			try {
				JSONArray jsonArr = new JSONArray(json);
				Gson gson = new Gson();
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonObj = jsonArr.getJSONObject(i);
					AdEntity item = gson.fromJson(jsonObj.toString(),
							AdEntity.class);
					list.add(item);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error parsing results(getAdListByType)." + e);
			}
		}
		return list;
	}

	/**
	 * json转测量结果MedicalDetailDr
	 * 
	 * @param json
	 * @return
	 */
	public MedicalDetailDr getMedicalDetailDr(String json) {
		// Returns null for null or non-object input; otherwise the Gson-mapped measurement detail.
		MedicalDetailDr medicalDetail = null;
		if (json != null) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				Gson gson = new Gson();
				medicalDetail = gson.fromJson(jsonObj.toString(),
						MedicalDetailDr.class);
			} catch (Exception e) {
				Log.e(TAG, "Error parsing results(getMedicalDetailDr)." + e);
			}
		}
		return medicalDetail;
	}

	/**
	 * json转SelectDoctorsGroups
	 * 
	 * @param json
	 * @return
	 */
	public ArrayList<Group> getSelectDoctorsGroups(String json) {
		ArrayList<Group> groupList = new ArrayList<Group>();
		// Here the try also encloses the null check, but the outcome matches the other list
		// methods: an empty list for null input and a partial list on failure.
		try {
			if (json != null) {
				JSONArray jsonArr = new JSONArray(json);
				Gson gson = new Gson();
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonObj = jsonArr.getJSONObject(i);
					Group group = gson.fromJson(jsonObj.toString(),
							Group.class);
					groupList.add(group);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error parsing results(getSelectDoctorsGroups)." + e);
		}
		return groupList;
	}

	/**
	 * json转MedicalCompoundStatus
	 * 
	 * @param json
	 * @return
	 */
	public ArrayList<MedicalCompoundStatus> getMedicalCompoundStatus(String json) {
		// Maps each array element to a MedicalCompoundStatus in order; as in the other list
		// methods, a failure keeps the earlier entries.
		ArrayList<MedicalCompoundStatus> list = new ArrayList<MedicalCompoundStatus>();
		if (json != null) {
			try {
				JSONArray jsonArr = new JSONArray(json);
				Gson gson = new Gson();
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonObj = jsonArr.getJSONObject(i);
					MedicalCompoundStatus entity = gson.fromJson(
							jsonObj.toString(), MedicalCompoundStatus.class);
					list.add(entity);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error parsing results(getMedicalResultList)." + e);
			}
		}
		return list;
	}
}
