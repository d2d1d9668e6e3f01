/*
 * Serializable city or province record holding a local database id, server id, code, parent code,
 * name and level. It has both a no-arg constructor and an all-fields constructor, and every field
 * has a getter and a setter.
 */
package com.pelnotro.mirrorScope.bean;

import java.io.Serializable;

/**
 * 城市（省为1级），本地城市表的一行；也随医生信息保存
 */
public class City implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * A boxed Long, so the id can be null.
     */
    private Long id;// 本地数据库主键
    private String cityId;
    private String cityCode;
    private String cityParentCode;// 上级（省）的cityCode
    private String cityName;
    /**
     * Kept as a string; by the class comment, level 1 marks a province.
     */
    private String cityLevel;

    public City() {
    }

    /**
     * Arguments follow the field order; swapping two of the string parameters still compiles but
     * stores values in the wrong fields.
     */
    public City(Long id, String cityId, String cityCode, String cityParentCode, String cityName, String cityLevel) {
        this.id = id;
        this.cityId = cityId;
        this.cityCode = cityCode;
        this.cityParentCode = cityParentCode;
        this.cityName = cityName;
        this.cityLevel = cityLevel;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getCityParentCode() {
        return cityParentCode;
    }

    public void setCityParentCode(String cityParentCode) {
        this.cityParentCode = cityParentCode;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getCityLevel() {
        return cityLevel;
    }

    public void setCityLevel(String cityLevel) {
        this.cityLevel = cityLevel;
    }
}
