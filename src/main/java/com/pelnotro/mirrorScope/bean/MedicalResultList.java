/*
 * Holds one row of a medical-record list: identifiers, cover, date, type and report status for the
 * record, plus the patient's name, avatar, age and sex, a share id, a type and a conclusion. It
 * can be built empty and filled through setters, or filled in one call through the 13-argument
 * constructor. Every value except processStatus is a String and is stored as given with no checks.
 */
package com.pelnotro.mirrorScope.bean;

import java.io.Serializable;

public class MedicalResultList implements Serializable {
    /**
     * Fixed so that serialized instances stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = -3146202977798172536L;
    private String recordId;
    private String medicalCover;
    private String medicalDate;
    private String medicalTypeName;
    private String reportStatus;
    private String patientId;
    private String patientName;
    private String patientAvatar;
    private String patientAge;
    private String patientSex;
    private String shareId;
    private String type;
    private String medicalConclusion;
    /**
     * The int defaults to 0 and no constructor sets it. ProcessStatusEnum has six constants with
     * ordinals 0 to 5, but nothing here links this value to it or checks its range.
     */
    private int processStatus;

    /**
     * Declaring any constructor removes Java's implicit no-argument one, so this keeps empty
     * construction available; it leaves every String null and processStatus 0.
     */
    public MedicalResultList() {
        super();
    }

    /**
     * The arguments are all Strings, so swapping two of them, for example passing patientSex where
     * patientAge belongs, still compiles and silently stores values in the wrong fields.
     * processStatus is left at 0 and needs setProcessStatus afterwards.
     */
    public MedicalResultList(String recordId, String medicalCover,
                             String medicalDate, String medicalTypeName, String reportStatus,
                             String patientId, String patientName, String patientAvatar,
                             String patientAge, String patientSex, String shareId, String type,
                             String medicalConclusion) {
        super();
        this.recordId = recordId;
        this.medicalCover = medicalCover;
        this.medicalDate = medicalDate;
        this.medicalTypeName = medicalTypeName;
        this.reportStatus = reportStatus;
        this.patientId = patientId;
        this.patientName = patientName;
        this.patientAvatar = patientAvatar;
        this.patientAge = patientAge;
        this.patientSex = patientSex;
        this.shareId = shareId;
        this.type = type;
        this.medicalConclusion = medicalConclusion;
    }
    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getMedicalCover() {
        return medicalCover;
    }

    public void setMedicalCover(String medicalCover) {
        this.medicalCover = medicalCover;
    }

    public String getMedicalDate() {
        return medicalDate;
    }

    public void setMedicalDate(String medicalDate) {
        this.medicalDate = medicalDate;
    }

    public String getMedicalTypeName() {
        return medicalTypeName;
    }

    public void setMedicalTypeName(String medicalTypeName) {
        this.medicalTypeName = medicalTypeName;
    }

    public String getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(String reportStatus) {
        this.reportStatus = reportStatus;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getPatientAvatar() {
        return patientAvatar;
    }

    public void setPatientAvatar(String patientAvatar) {
        this.patientAvatar = patientAvatar;
    }

    public String getPatientAge() {
        return patientAge;
    }

    public void setPatientAge(String patientAge) {
        this.patientAge = patientAge;
    }

    public String getPatientSex() {
        return patientSex;
    }

    public void setPatientSex(String patientSex) {
        this.patientSex = patientSex;
    }

    public String getShareId() {
        return shareId;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMedicalConclusion() {
        return medicalConclusion;
    }

    public void setMedicalConclusion(String medicalConclusion) {
        this.medicalConclusion = medicalConclusion;
    }

    public int getProcessStatus() {
        return processStatus;
    }

    /**
     * Accepts any int, including values outside 0 to 5.
     */
    public void setProcessStatus(int processStatus) {
        this.processStatus = processStatus;
    }
}
