/*
 * Serializable, read-only patient record with an id, a name, a sex code and an age string.
 */
package com.pelnotro.mirrorScope.bean;

import java.io.Serializable;

/**
 * 按手机号查到的病人
 */
public class Patient implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String sex;// 0为男
    private String age;// 末位为单位，如25岁

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSex() {
        return sex;
    }

    public String getAge() {
        return age;
    }
}
