/*
 * Serializable, read-only name and value attribute of a medical record, with an int type, Chinese
 * and English names, and a value string.
 */
package com.pelnotro.mirrorScope.bean;

import java.io.Serializable;

/**
 * 病历的一项其他信息
 */
public class MedicalValue2 implements Serializable {
    private static final long serialVersionUID = 1L;
    private int attrType;// 1文字,4图片
    private String attrNameC;// 中文名称
    private String attrNameE;// 英文名称
    /**
     * For type 4, a value such as a.jpg,b.jpg names two pictures.
     */
    private String attrValue;// 值，图片为逗号分隔的路径

    public int getAttrType() {
        return attrType;
    }

    public String getAttrNameC() {
        return attrNameC;
    }

    public String getAttrNameE() {
        return attrNameE;
    }

    public String getAttrValue() {
        return attrValue;
    }
}
