/*
 * Parcelable doctor entry for a selection list. Id, name and avatar are read-only, while the
 * selection flag, held as a string, changes through setIsCheck. writeToParcel and the Parcel
 * constructor must handle the same four strings in the same order, and CREATOR rebuilds instances
 * from a Parcel.
 */
package com.pelnotro.mirrorScope.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 远程专家（可勾选的医生）
 */
public class ChoosedDoctor implements Parcelable {
    private String doctorId;
    private String doctorName;
    private String doctorAvatar;
    private String isCheck;// "true"为已勾选

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * mixes up the values.
     */
    protected ChoosedDoctor(Parcel in) {
        doctorId = in.readString();
        doctorName = in.readString();
        doctorAvatar = in.readString();
        isCheck = in.readString();
    }

    public String getDoctorId() {
        return doctorId;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public String getDoctorAvatar() {
        return doctorAvatar;
    }

    public String getIsCheck() {
        return isCheck;
    }

    public void setIsCheck(String isCheck) {
        this.isCheck = isCheck;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(doctorId);
        dest.writeString(doctorName);
        dest.writeString(doctorAvatar);
        dest.writeString(isCheck);
    }

    /**
     * Required by Parcelable, and Group also uses it to rebuild its doctor lists.
     */
    public static final Creator<ChoosedDoctor> CREATOR = new Creator<ChoosedDoctor>() {
        @Override
        public ChoosedDoctor createFromParcel(Parcel in) {
            return new ChoosedDoctor(in);
        }

        @Override
        public ChoosedDoctor[] newArray(int size) {
            return new ChoosedDoctor[size];
        }
    };
}
