/*
 * Serializable doctor profile returned at login. It holds identity, sex, department, hospital,
 * city, role and enterprise flag, two further hospital id and name pairs, birthday, avatar and
 * picture paths, fees, honours, speciality and status. Every value is a string, and the class
 * declares getters only, so nothing in it changes a value once the fields are filled.
 */
package com.pelnotro.mirrorScope.bean;

import java.io.Serializable;

/**
 * 登录返回的医生信息
 */
public class DoctorNew implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String sex;
    private String depId;
    private String depName;
    private String hospId;
    private String hospName;
    private String cityId;
    /**
     * Stored as a string here, while MedicalDetailDr keeps a field of the same name as an int.
     */
    private String isEnterprise;
    private String roleCode;
    private String eHospitalId;
    private String eHospitalName;
    private String pHospitalId;
    private String pHospitalName;
    private String birthday;
    private String avatar;
    private String pictures;
    /**
     * Fees are strings, so any arithmetic on them needs parsing first.
     */
    private String fee;
    private String consultationFee;
    private String honor;
    private String specialty;
    private String status;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSex() {
        return sex;
    }

    public String getDepId() {
        return depId;
    }

    public String getDepName() {
        return depName;
    }

    public String getHospId() {
        return hospId;
    }

    public String getHospName() {
        return hospName;
    }

    public String getCityId() {
        return cityId;
    }

    public String getIsEnterprise() {
        return isEnterprise;
    }

    public String getRoleCode() {
        return roleCode;
    }

    public String geteHospitalId() {
        return eHospitalId;
    }

    public String geteHospitalName() {
        return eHospitalName;
    }

    public String getpHospitalId() {
        return pHospitalId;
    }

    public String getpHospitalName() {
        return pHospitalName;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getPictures() {
        return pictures;
    }

    public String getFee() {
        return fee;
    }

    public String getConsultationFee() {
        return consultationFee;
    }

    public String getHonor() {
        return honor;
    }

    public String getSpecialty() {
        return specialty;
    }

    public String getStatus() {
        return status;
    }
}
