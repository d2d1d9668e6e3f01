/*
 * Adds a list of MedicalValue2 children to a MedicalValue2, giving two levels of values. subValues
 * is null until set, and the setter keeps the caller's list reference.
 */
package com.pelnotro.mirrorScope.bean;

import java.io.Serializable;
import java.util.List;

public class MedicalValue1 extends MedicalValue2 implements Serializable {
    private static final long serialVersionUID = -5792828524191058551L;
    // 一级专科具体数值
    private List<MedicalValue2> subValues;

    public List<MedicalValue2> getSubValues() {
        return subValues;
    }

    public void setSubValues(List<MedicalValue2> subValues) {
        this.subValues = subValues;
    }

}
