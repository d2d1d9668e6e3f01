/*
 * Plain mutable holder for one picture row: a path, an upload flag string and an id, each with a
 * getter and a setter.
 */
package com.pelnotro.mirrorScope.bean;

/**
 * 图片列表中的一项（界面用，不来自JSON）：图片地址（file://或drawable://）、上传状态、编号
 */
public class MedicalPicturesList {
	private String imagePath;
	/**
	 * A string flag, so a check must compare it with "true" rather than read it as a boolean.
	 */
	private String value;// "true"为待上传
	private String id;

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
