/*
 * Department that is both Serializable and Parcelable, and recursive: a first-level department
 * holds its second-level departments in subList. That list is parcelled with the same CREATOR, so
 * the whole tree travels in one Parcel.
 */
package com.pelnotro.mirrorScope.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 科室，一级科室带有二级科室列表
 */
public class Department implements Serializable, Parcelable {
    private static final long serialVersionUID = 1L;
    private int departmentId;
    private String departmentName;
    private ArrayList<Department> subList;// 二级科室

    public Department() {
    }

    protected Department(Parcel in) {
        departmentId = in.readInt();
        departmentName = in.readString();
        // createTypedArrayList rebuilds each sub-department through CREATOR; a null list written
        // by writeTypedList comes back as null.
        subList = in.createTypedArrayList(CREATOR);
    }

    public int getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(int departmentId) {
        this.departmentId = departmentId;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public ArrayList<Department> getSubList() {
        return subList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor: id, then name, then the sub-list.
        dest.writeInt(departmentId);
        dest.writeString(departmentName);
        dest.writeTypedList(subList);
    }

    /**
     * Used inside the constructor for nested departments, so it must stay the Department creator.
     */
    public static final Creator<Department> CREATOR = new Creator<Department>() {
        @Override
        public Department createFromParcel(Parcel in) {
            return new Department(in);
        }

        @Override
        public Department[] newArray(int size) {
            return new Department[size];
        }
    };
}
