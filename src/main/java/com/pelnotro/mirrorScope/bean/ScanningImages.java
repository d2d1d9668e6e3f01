/*
 * Describes one scanned or shot image: ids, a path mark, an MD5 value, an index, a file path, a
 * status and a rate, all kept as Strings. Identity is based only on filePath, through equals and
 * hashCode, so hash-based collections treat two instances with the same path as one image.
 */
package com.pelnotro.mirrorScope.bean;

import java.io.Serializable;

public class ScanningImages implements Serializable {
    private static final long serialVersionUID = -8118734299427499275L;
    private String _id;
    private String pathMark;
    private String doctorId;
    private String imageMd5;
    private String imageIndex;
    private String filePath;
    private String scanningOrShot;
    private String status;
    private String rate;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getPathMark() {
        return pathMark;
    }

    public void setPathMark(String pathMark) {
        this.pathMark = pathMark;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public String getImageMd5() {
        return imageMd5;
    }

    public void setImageMd5(String imageMd5) {
        this.imageMd5 = imageMd5;
    }

    public String getImageIndex() {
        return imageIndex;
    }

    public void setImageIndex(String imageIndex) {
        this.imageIndex = imageIndex;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getScanningOrShot() {
        return scanningOrShot;
    }

    public void setScanningOrShot(String scanningOrShot) {
        this.scanningOrShot = scanningOrShot;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    /** The same image: the database, too, finds a row by its filePath. */
    @Override
    public boolean equals(Object o) {
        // Compares only filePath. String.valueOf turns a null path into the text "null", so two
        // images without a path are equal, and so is one whose path is literally "null".
        return o instanceof ScanningImages && String.valueOf(filePath).equals(String.valueOf(((ScanningImages) o).filePath));
    }

    @Override
    public int hashCode() {
        // Uses the same String.valueOf(filePath) as equals, so equal images always have equal
        // hashes. If filePath changes while the object is in a HashSet or used as a HashMap key,
        // lookups can no longer find it.
        return String.valueOf(filePath).hashCode();
    }
}
