/*
 * Holds one row of a second medical-record list. Like MedicalResultList it has no patient fields,
 * and instead it has read and used flags. Instances are built empty or through the nine-argument
 * constructor, and every value is stored as given.
 */
package com.pelnotro.mirrorScope.bean;

import java.io.Serializable;

public class MedicalSecondResultList implements Serializable {
    /**
     * Equal to MedicalResultList's value, which is harmless because Java matches a stream against
     * the class name together with this number.
     */
    private static final long serialVersionUID = -3146202977798172536L;
    private String recordId;
    private String medicalCover;
    private String medicalDate;
    private String reportStatus;
    private String medicalTypeName;
    private String medicalIsRead;
    private String medicalIsUsed;
    private String shareId;
    /**
     * The field is spelled with a capital T, but its accessors are getType and setType, so bean
     * tools see a property named "type".
     */
    private String Type;
    private int processStatus;

    public MedicalSecondResultList() {
        super();
    }

    /**
     * The argument order differs from MedicalResultList: reportStatus comes before medicalTypeName
     * here, so code written for one class can swap these two Strings without any compile error.
     * processStatus stays 0.
     */
    public MedicalSecondResultList(String recordId, String medicalCover,
                                   String medicalDate, String reportStatus, String medicalTypeName,
                                   String medicalIsRead, String medicalIsUsed, String shareId,
                                   String type) {
        super();
        this.recordId = recordId;
        this.medicalCover = medicalCover;
        this.medicalDate = medicalDate;
        this.reportStatus = reportStatus;
        this.medicalTypeName = medicalTypeName;
        this.medicalIsRead = medicalIsRead;
        this.medicalIsUsed = medicalIsUsed;
        this.shareId = shareId;
        // Type is the field and type is the parameter, so no "this." is needed to tell them apart.
        Type = type;
    }

    public String getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(String reportStatus) {
        this.reportStatus = reportStatus;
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

    public String getMedicalIsRead() {
        return medicalIsRead;
    }

    public void setMedicalIsRead(String medicalIsRead) {
        this.medicalIsRead = medicalIsRead;
    }

    public String getMedicalIsUsed() {
        return medicalIsUsed;
    }

    public void setMedicalIsUsed(String medicalIsUsed) {
        this.medicalIsUsed = medicalIsUsed;
    }

    public String getShareId() {
        return shareId;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    /**
     * Being static, this is not a bean property; it only exposes the serialization constant.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public int getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(int processStatus) {
        this.processStatus = processStatus;
    }
}
