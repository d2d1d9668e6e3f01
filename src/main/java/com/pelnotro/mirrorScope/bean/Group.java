/*
 * Parcelable expert group. Each group from the server has a name, a hospital name and a list of
 * selectable doctors, and one wrapping Group carries all of them in groupList. Parcelling is
 * recursive: the two strings are written first, then the doctor list, then the group list, in a
 * fixed order.
 */
package com.pelnotro.mirrorScope.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 专家科室：服务器返回的每个科室带医生列表；界面上用一个Group包住所有科室（groupList）
 */
public class Group implements Parcelable {
    private String groupName;
    private String hospitalName;
    private ArrayList<ChoosedDoctor> doctorList;
    private ArrayList<Group> groupList;

    public Group() {
    }

    protected Group(Parcel in) {
        groupName = in.readString();
        hospitalName = in.readString();
        // Doctor list first, then nested groups, matching writeToParcel; a null list on either
        // side stays null.
        doctorList = in.createTypedArrayList(ChoosedDoctor.CREATOR);
        // Uses Group.CREATOR, so nested groups are rebuilt recursively.
        groupList = in.createTypedArrayList(CREATOR);
    }

    public String getGroupName() {
        return groupName;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
    }

    public ArrayList<ChoosedDoctor> getDoctorList() {
        return doctorList;
    }

    public ArrayList<Group> getGroupList() {
        return groupList;
    }

    public void setGroupList(ArrayList<Group> groupList) {
        this.groupList = groupList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(groupName);
        dest.writeString(hospitalName);
        dest.writeTypedList(doctorList);
        dest.writeTypedList(groupList);
    }

    public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
}
