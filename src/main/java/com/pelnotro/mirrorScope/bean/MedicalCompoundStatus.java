/*
 * Serializable type that declares only its serialization version number.
 */
package com.pelnotro.mirrorScope.bean;

import java.io.Serializable;

/**
 * 病历合成状态
 */
public class MedicalCompoundStatus implements Serializable {
    private static final long serialVersionUID = 1L;
}
