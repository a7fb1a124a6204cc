package com.fennozo.ematchbiz.model;

/**
 * Photo row for a coupon. Every String field starts as "", so a getter returns null only after its
 * setter was given null. index starts at 0.
 */
public class CouponPhoto {
	/**
	 * Values meant for operaFlag. That field starts as "" and its setter accepts any string.
	 */
	public static final String OPERATE_FLAG_ADD = "A";	
	public static final String OPERATE_FLAG_DEL = "D";	
	
	private String cpid = "";
	private String cid = "";
	private String bid = "";
	private String photoPtr = "";
	private String photoBuff = "";
	private String picModTime = "";
	private String operaFlag = "";
	private int index;
		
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
	public String getCpid() {
		return cpid;
	}
	public void setCpid(String cpid) {
		this.cpid = cpid;
	}
	public String getCid() {
		return cid;
	}
	public void setCid(String cid) {
		this.cid = cid;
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
