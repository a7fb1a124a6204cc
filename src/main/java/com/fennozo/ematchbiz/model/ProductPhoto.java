/*
 * Holds one product photo record, linked to a product by pid and to a business by bid, as getter
 * and setter state with no logic. String fields start as empty strings, so an unset field reads as
 * "" instead of null.
 */
package com.fennozo.ematchbiz.model;

public class ProductPhoto {
	/**
	 * Codes declared for operaFlag; the setter stores any string without checking it against
	 * these.
	 */
	public static final String OPERATE_FLAG_ADD = "A";	
	public static final String OPERATE_FLAG_DEL = "D";	
	
	private String ppid = "";
	private String bid = "";
	private String pid = "";
	private String photoPtr = "";
	private String photoBuff = "";
	private String picModTime = "";
	private String operaFlag = "";
	/**
	 * index defaults to 0 and is not checked for range or uniqueness.
	 */
	private int index;
		
	public String getPpid() {
		return ppid;
	}
	public void setPpid(String ppid) {
		this.ppid = ppid;
	}
	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public String getPhotoPtr() {
		return photoPtr;
	}
	public void setPhotoPtr(String photoPtr) {
		this.photoPtr = photoPtr;
	}
	public String getPhotoBuff() {
		return photoBuff;
	}
	public void setPhotoBuff(String photoBuff) {
		this.photoBuff = photoBuff;
	}
	public String getPicModTime() {
		return picModTime;
	}
	public void setPicModTime(String picModTime) {
		this.picModTime = picModTime;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public String getOperaFlag() {
		return operaFlag;
	}
	public void setOperaFlag(String operaFlag) {
		this.operaFlag = operaFlag;
	}
	public String getBid() {
		return bid;
	}
	public void setBid(String bid) {
		this.bid = bid;
	}

}
