/*
 * Serializable hospital holding an id, a name, a sort number and the City it lies in; the sort
 * number has a getter but no setter.
 */
package com.pelnotro.mirrorScope.bean;

import java.io.Serializable;

/**
 * 医院
 */
public class Hospital implements Serializable {
    private static final long serialVersionUID = 1L;
    private String hospitalId;
    private String hospitalName;
    private int orderNo;// 排序号，小于30000为三甲医院
    /**
     * Holds a City object, which is itself Serializable, so the whole hospital can be serialized.
     */
    private City city;// 所在城市

    public String getHospitalId() {
        return hospitalId;
    }

    public void setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }
}
