/*
 * Holds one coupon usage record as plain getters and setters: which coupon and user it belongs to,
 * how many were booked, its current status code and a set of time stamps. Time values are kept as
 * strings, so any format or ordering check happens outside this class. No field has an
 * initializer, so strings stay null and the ints uid, bookNum and confirmByUid stay 0 until set.
 */
package com.fennozo.ematchbiz.model;

public class CouponUsage {

	/**
	 * usageid and cid are strings while uid and confirmByUid are ints, so the identifiers in this
	 * record are not all of one type.
	 */
	private String usageid;
	private String cid;
	private int uid;
	private int bookNum;
	private String createTime;
	private String expiryTime;
	private String couponName;
	private int confirmByUid;
	private String confirmDetail;
	/**
	 * Meant to carry one of the USAGE_STATUS codes declared below, but the setter stores any
	 * string unchecked.
	 */
	private String status;
	/**
	 * Kept as a String, so leading zeros or non-digit characters survive exactly as they were set.
	 */
	private String seqNum;
	private String confrequestTime;
	private String verifrequestTime;
	private String userName;
	private String proName;
	private String couponCat;
	private String printTime;
	private String consumeTime;
	private String confirmTime;
	private String modifyTime;
	
	/**
	 * Status codes are public string constants rather than an enum, so comparisons against the
	 * status field need equals, not ==.
	 */
	public static final String USAGE_STATUS_VIP = "VIP"; 
	public static final String USAGE_STATUS_WFC = "WFC";
	public static final String USAGE_STATUS_EXPIRY = "EXP";
	public static final String USAGE_STATUS_CANCEL = "CANCEL";
	public static final String USAGE_STATUS_CONFIRMED = "CONFIRMED";
	public static final String USAGE_STATUS_VIRIFY = "VIRIFY";
	public static final String USAGE_STATUS_NOTIFY = "NOTIFY";
	
	public String getModifyTime() {
		return modifyTime;
	}
	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}
	public String getProName() {
		return proName;
	}
	public void setProName(String proName) {
		this.proName = proName;
	}
	public String getCouponCat() {
		return couponCat;
	}
	public void setCouponCat(String couponCat) {
		this.couponCat = couponCat;
	}
	public String getCid() {
		return cid;
	}
	public void setCid(String cid) {
		this.cid = cid;
	}
	public String getConfirmTime() {
		return confirmTime;
	}
	public void setConfirmTime(String confirmTime) {
		this.confirmTime = confirmTime;
	}
	public String getExpiryTime() {
		return expiryTime;
	}
	public void setExpiryTime(String expiryTime) {
		this.expiryTime = expiryTime;
	}
	public String getPrintTime() {
		return printTime;
	}
	public void setPrintTime(String printTime) {
		this.printTime = printTime;
	}
	public String getConsumeTime() {
		return consumeTime;
	}
	public void setConsumeTime(String consumeTime) {
		this.consumeTime = consumeTime;
	}
	public String getCouponName() {
		return couponName;
	}
	public void setCouponName(String couponName) {
		this.couponName = couponName;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getUsageid() {
		return usageid;
	}
	public void setUsageid(String usageid) {
		this.usageid = usageid;
	}
	public int getUid() {
		return uid;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public int getConfirmByUid() {
		return confirmByUid;
	}
	public void setConfirmByUid(int confirmByUid) {
		this.confirmByUid = confirmByUid;
	}
	public String getConfirmDetail() {
		return confirmDetail;
	}
	public void setConfirmDetail(String confirmDetail) {
		this.confirmDetail = confirmDetail;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getConfrequestTime() {
		return confrequestTime;
	}
	public void setConfrequestTime(String confrequestTime) {
		this.confrequestTime = confrequestTime;
	}
	public String getVerifrequestTime() {
		return verifrequestTime;
	}
	public void setVerifrequestTime(String verifrequestTime) {
		this.verifrequestTime = verifrequestTime;
	}
	/**
	 * bookNum starts at 0, and the setter applies no bound or sign check.
	 */
	public int getBookNum() {
		return bookNum;
	}
	public void setBookNum(int bookNum) {
		this.bookNum = bookNum;
	}
	public String getSeqNum() {
		return seqNum;
	}
	public void setSeqNum(String seqNum) {
		this.seqNum = seqNum;
	}
	
}
