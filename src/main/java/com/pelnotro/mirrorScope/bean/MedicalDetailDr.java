/*
 * Serializable, read-only medical record detail. It holds patient data, a visit time in
 * milliseconds, hospital, department and doctor names, the conclusion, comma-separated picture
 * paths and extra attributes in otherInfo. It also carries report, enterprise, base and processing
 * flags stored as ints, plus several record identifiers. All fields are exposed through getters
 * only.
 */
package com.pelnotro.mirrorScope.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 病历详情
 */
public class MedicalDetailDr implements Serializable {
    private static final long serialVersionUID = 1L;
    private String patientName;
    private String patientAge;
    private String patientSex;// 0为男
    /**
     * A long, because millisecond counts pass the int limit of 2,147,483,647 after about 24.8
     * days.
     */
    private long medicalDate;// 毫秒
    private String hospitalName;
    private String departmentName;
    private String doctorName;
    private String medicalConclusion;
    /**
     * Holds several paths in one string; for example, a.jpg,b.jpg names two pictures.
     */
    private String medicalPictures;// 逗号分隔的图片路径
    private List<MedicalValue1> otherInfo;// 其他信息
    private int reportStatus;// 1为已出报告
    private int isEnterprise;// 0机构,1企业
    private String assignee;// 负责医生ID
    private int isBase;// 1基层,0诊所
    private String medicalKey;
    private String shareId;
    private String patientNo;
    private String admissionNo;
    private String recordNo;
    private int processStatus;// 处理状态

    public String getPatientName() {
        return patientName;
    }

    public String getPatientAge() {
        return patientAge;
    }

    public String getPatientSex() {
        return patientSex;
    }

    public long getMedicalDate() {
        return medicalDate;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public String getMedicalConclusion() {
        return medicalConclusion;
    }

    public String getMedicalPictures() {
        return medicalPictures;
    }

    public List<MedicalValue1> getOtherInfo() {
        return otherInfo;
    }

    public int getReportStatus() {
        return reportStatus;
    }

    public int getIsEnterprise() {
        return isEnterprise;
    }

    public String getAssignee() {
        return assignee;
    }

    public int getIsBase() {
        return isBase;
    }

    public String getMedicalKey() {
        return medicalKey;
    }

    public String getShareId() {
        return shareId;
    }

    public String getPatientNo() {
        return patientNo;
    }

    public String getAdmissionNo() {
        return admissionNo;
    }

    public String getRecordNo() {
        return recordNo;
    }

    public int getProcessStatus() {
        return processStatus;
    }
}
