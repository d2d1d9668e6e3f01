/*
 * Holds one doctor's profile as a serializable JavaBean in which every instance field has a plain
 * getter and setter with no validation, conversion or side effects, so an instance returns exactly
 * what callers last stored. Most values, including fees, dates, working age and yes/no flags, are
 * kept as Strings, so any parsing or range checks happen in the callers. Related data sits in
 * nested objects: three separate Hospital references, a Department, and a DoctorStatistic with the
 * doctor's counters.
 */
package com.pelnotro.mirrorScope.bean;

import java.io.Serializable;

public class Doctor implements Serializable {
    /**
     * Java serialization checks this fixed number when reading a Doctor back, so streams written
     * earlier stay readable after compatible edits such as adding fields. Renaming a field or
     * changing its type still breaks those older streams.
     */
    private static final long serialVersionUID = -7692945364967496959L;
    private String doctorId; // 主键
    /**
     * Java serialization writes nested objects too, so any non-null Hospital, Department or
     * DoctorStatistic held here must itself be Serializable, or writing the Doctor throws
     * NotSerializableException.
     */
    private Hospital hospital; // 所属医院
    private Department department; // 所属科室
    private String doctorQQ;
    private String doctorWechatId;
    private String doctorTeleno; // 登陆用手机号
    private String doctorPassword;
    private String doctorName;
    private String doctorSex;
    private String doctorBirthday;
    private String doctorWorkingAge;
    private String doctorTitle;
    /**
     * Fees are Strings, so a value such as "50" must be parsed by the caller, and an empty or
     * non-numeric value is stored without complaint.
     */
    private String doctorFee;
    private String doctorAvatar;
    private String doctorPictures;
    private String doctorBind;
    private String doctorIsactive;
    private String roleCode;
    // 前台列表
    private String consultationFee; // 咨询费用，用于前台列表
    /**
     * The initializer only restates the default false; a Doctor is unselected until
     * setSelect(true) is called.
     */
    private boolean isSelect = false;
    // 统计客服信息
    private DoctorStatistic doctorStatistic;
    /**
     * Being an int, this defaults to 0 until set, so a Doctor whose status was never filled in
     * reads as 0. The setter accepts any int, not just 0 or 1.
     */
    private int doctorStatus;// 是否开通问诊服务0: 否1:是
    // 我的
    private String doctorWeibo;
    private String doctorSpecialty;
    private String doctorHonor;
    //医生自主入驻
    private Hospital pHospital; //体检机构
    private Hospital eHospital; //疾病、就医机构
    private String isEnterprise;//是否是企业版


    /**
     * Kept as a String rather than a boolean, so null, empty and any other text are all possible
     * and callers must compare the value themselves.
     */
    private String isFriend;//判断是否是医生好友

    public String getIsFriend() {
        return isFriend;
    }

    public void setIsFriend(String isFriend) {
        this.isFriend = isFriend;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public Hospital getHospital() {
        return hospital;
    }

    public void setHospital(Hospital hospital) {
        this.hospital = hospital;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public String getDoctorQQ() {
        return doctorQQ;
    }

    public void setDoctorQQ(String doctorQQ) {
        this.doctorQQ = doctorQQ;
    }

    public String getDoctorWechatId() {
        return doctorWechatId;
    }

    public void setDoctorWechatId(String doctorWechatId) {
        this.doctorWechatId = doctorWechatId;
    }

    public String getDoctorTeleno() {
        return doctorTeleno;
    }

    public void setDoctorTeleno(String doctorTeleno) {
        this.doctorTeleno = doctorTeleno;
    }

    public String getDoctorPassword() {
        return doctorPassword;
    }

    public void setDoctorPassword(String doctorPassword) {
        this.doctorPassword = doctorPassword;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public String getDoctorSex() {
        return doctorSex;
    }

    public void setDoctorSex(String doctorSex) {
        this.doctorSex = doctorSex;
    }

    public String getDoctorBirthday() {
        return doctorBirthday;
    }

    public void setDoctorBirthday(String doctorBirthday) {
        this.doctorBirthday = doctorBirthday;
    }

    public String getDoctorWorkingAge() {
        return doctorWorkingAge;
    }

    public void setDoctorWorkingAge(String doctorWorkingAge) {
        this.doctorWorkingAge = doctorWorkingAge;
    }

    public String getDoctorTitle() {
        return doctorTitle;
    }

    public void setDoctorTitle(String doctorTitle) {
        this.doctorTitle = doctorTitle;
    }

    public String getDoctorFee() {
        return doctorFee;
    }

    public void setDoctorFee(String doctorFee) {
        this.doctorFee = doctorFee;
    }

    public String getDoctorAvatar() {
        return doctorAvatar;
    }

    public void setDoctorAvatar(String doctorAvatar) {
        this.doctorAvatar = doctorAvatar;
    }

    public String getDoctorPictures() {
        return doctorPictures;
    }

    public void setDoctorPictures(String doctorPictures) {
        this.doctorPictures = doctorPictures;
    }

    public String getDoctorBind() {
        return doctorBind;
    }

    public void setDoctorBind(String doctorBind) {
        this.doctorBind = doctorBind;
    }

    public String getDoctorIsactive() {
        return doctorIsactive;
    }

    public void setDoctorIsactive(String doctorIsactive) {
        this.doctorIsactive = doctorIsactive;
    }

    public String getConsultationFee() {
        return consultationFee;
    }

    public void setConsultationFee(String consultationFee) {
        this.consultationFee = consultationFee;
    }

    public boolean isSelect() {
        return isSelect;
    }

    /**
     * Because the getter is named isSelect(), this setter is named setSelect so that bean
     * introspection pairs the two as one boolean property called "select".
     */
    public void setSelect(boolean select) {
        isSelect = select;
    }

    public DoctorStatistic getDoctorStatistic() {
        return doctorStatistic;
    }

    public void setDoctorStatistic(DoctorStatistic doctorStatistic) {
        this.doctorStatistic = doctorStatistic;
    }

    public int getDoctorStatus() {
        return doctorStatus;
    }

    public void setDoctorStatus(int doctorStatus) {
        this.doctorStatus = doctorStatus;
    }

    public String getDoctorWeibo() {
        return doctorWeibo;
    }

    public void setDoctorWeibo(String doctorWeibo) {
        this.doctorWeibo = doctorWeibo;
    }

    public String getDoctorSpecialty() {
        return doctorSpecialty;
    }

    public void setDoctorSpecialty(String doctorSpecialty) {
        this.doctorSpecialty = doctorSpecialty;
    }

    public String getDoctorHonor() {
        return doctorHonor;
    }

    public void setDoctorHonor(String doctorHonor) {
        this.doctorHonor = doctorHonor;
    }

    /**
     * The lowercase letter after "get" follows the field name eHospital, so Introspector derives a
     * property with that same name. The same holds for getpHospital below.
     */
    public Hospital geteHospital() {
        return eHospital;
    }

    public void seteHospital(Hospital eHospital) {
        this.eHospital = eHospital;
    }

    public Hospital getpHospital() {
        return pHospital;
    }

    public void setpHospital(Hospital pHospital) {
        this.pHospital = pHospital;
    }

    /**
     * Being static, this is not treated as a bean property; it only returns the serialization
     * constant.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public String getIsEnterprise() {
        return isEnterprise;
    }

    public void setIsEnterprise(String isEnterprise) {
        this.isEnterprise = isEnterprise;
    }

    public String getRoleCode() {
        return roleCode;
    }

    public void setRoleCode(String roleCode) {
        this.roleCode = roleCode;
    }
}
