/*
 * Carries a coupon's fields as mutable state, plus a constructor that seeds a new coupon from a
 * TemplateCoupon and a method that maps the type code to a display label. The template constructor
 * copies text fields directly. It parses the three count fields from strings and substitutes a
 * fixed default whenever parsing fails. Fields it does not assign, such as cid, bid, status and
 * the time stamps, keep Java defaults (null or 0) until a setter is called.
 */
package com.fennozo.ematchbiz.model;

public class Coupon {
	/**
	 * Status values are plain strings, and nothing in this class checks the status field against
	 * them.
	 */
	public static final String COUPON_STATUS_NEW = "NEW";	
	public static final String COUPON_STATUS_OPEN = "OPEN";
	public static final String COUPON_STATUS_COMPLETE = "COMPLETE";	
	public static final String COUPON_STATUS_ACTIVE = "ACTIVE";	
	public static final String COUPON_STATUS_MODIFY = "MODIFY";
	
	/**
	 * Type codes read by getCouponTypeDes: D, F and E each get their own label, while V shares the
	 * fallback label with every unrecognised code.
	 */
	public static final String COUPON_TYPE_FREE = "F";
	public static final String COUPON_TYPE_VOUCHER = "V";
	public static final String COUPON_TYPE_DISCOUNT = "D";
	public static final String COUPON_TYPE_EXCHANGE = "E";
	
	/**
	 * Take and use type codes are stored exactly as the template or setter supplies them, and no
	 * check here limits the fields to these values.
	 */
	public static final String TAKE_TYPE_AUTO_TAKE = "AUTO";
	public static final String TAKE_TYPE_NEED_TAKE = "TAKE";
	public static final String TAKE_TYPE_NOT_NEED_TAKE = "UNTAKE";
	
	public static final String USE_TYPE_JUST_USE = "USE";
	public static final String USE_TYPE_JUST_SHARE = "SHARE";
	public static final String USE_TYPE_USE_AND_SHARE = "BOTH";
	
	/**
	 * Codes declared for isBook; that field has no initializer, so it is null until set.
	 */
	public static final String IS_BOOK_YES = "Y";
	public static final String IS_BOOK_NO = "N";
	
	private String cid;
	/**
	 * Set to "0" both here and by the no-arg constructor; the template constructor later replaces
	 * it with the template's pid.
	 */
	private String pid = "0";	
	/**
	 * Held as an int here, while the photo classes keep bid as a String, so a value passed between
	 * them needs conversion.
	 */
	private int bid;
	private String couponType;	
	private String value;
	private String couponName;
	private String couponCat;
	private String couponNameEng;
	private String description;	
	private String descriptionEng;
	private String photoPtr;
	private String photoBuff;
	private String tdcBuff;
	private String tdcPtr;
	private String effectFrom;
	private String effectTo;
	private int totalNum;
	private int usedNum;
	private String valueType;
	private String bizName;
	private String proName;
	private int reserveNum;
	private String detail;
	private String condition;
	private String benefit;
	private String specialTip;
	private String isBook;
	/**
	 * Holds -1 when the template's eachUsed text could not be parsed; see the template
	 * constructor.
	 */
	private int eachUsed;
	private int onceUsed;	
	private String status;
	private String modifyTime;
	private int attentionNum;
	private int isAtten;
	private String createTime;
	private String notifyTime;
	private String picModifyTime;
	private String takeType;
	private String useType;
	private int confirmNum;
	
	public Coupon() {
		this.pid = "0";
	}
	/**
	 * Copies a template into a new coupon. Each count goes through Integer.parseInt inside its own
	 * try, so one bad value does not stop the others. For example, an eachUsed of "abc" becomes -1
	 * while a totalNum of "50" still yields 50. A null count string also makes parseInt throw and
	 * takes the fallback.
	 */
	public Coupon(TemplateCoupon template) {
		this.pid = "0";
		this.couponName = template.getCouponName();
		this.couponCat = template.getCouponCatCode();
		this.couponNameEng= template.getCouponNameEng();
		this.couponType = template.getCouponType();
		this.description = template.getDescription();
		this.detail = template.getDetail();
		// An unparseable or null eachUsed falls back to -1.
		try{
			eachUsed = Integer.parseInt(template.getEachUsed());
		}catch(Exception e){
			eachUsed = -1;
		}
		this.effectFrom = template.getEffectFrom();
		this.effectTo = template.getEffectTo();
		// onceUsed falls back to 1 when parsing fails.
		try{
			this.onceUsed = Integer.parseInt(template.getOnceUsed());
		}catch(Exception e){
			onceUsed = 1;
		}
		// Replaces the "0" assigned at the start of the constructor with the template's value as
		// returned, without any check.
		this.pid = template.getPid();
		this.proName = template.getPidName();
		this.specialTip = template.getSpecialTip();
		this.takeType = template.getTakeType();
		// A missing or malformed total becomes 10000; for example, "10k" makes parseInt throw and
		// yields 10000.
		try{
			this.totalNum = Integer.parseInt(template.getTotalNum());
		}catch(Exception e){
			this.totalNum = 10000;
		}
		this.value = template.getValueNum();
		this.useType = template.getUseType();
	}
	public String getCid() {
		return cid;
	}
	public void setCid(String cid) {
		this.cid = cid;
	}
	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public int getBid() {
		return bid;
	}
	public void setBid(int bid) {
		this.bid = bid;
	}
	public String getCouponType() {
		return couponType;
	}
	public void setCouponType(String couponType) {
		this.couponType = couponType;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getCouponName() {
		return couponName;
	}
	public void setCouponName(String couponName) {
		this.couponName = couponName;
	}
	public String getCouponNameEng() {
		return couponNameEng;
	}
	public void setCouponNameEng(String couponNameEng) {
		this.couponNameEng = couponNameEng;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDescriptionEng() {
		return descriptionEng;
	}
	public void setDescriptionEng(String descriptionEng) {
		this.descriptionEng = descriptionEng;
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
	public String getTdcBuff() {
		return tdcBuff;
	}
	public void setTdcBuff(String tdcBuff) {
		this.tdcBuff = tdcBuff;
	}
	public String getTdcPtr() {
		return tdcPtr;
	}
	public void setTdcPtr(String tdcPtr) {
		this.tdcPtr = tdcPtr;
	}
	public String getEffectFrom() {
		return effectFrom;
	}
	public void setEffectFrom(String effectFrom) {
		this.effectFrom = effectFrom;
	}
	public String getEffectTo() {
		return effectTo;
	}
	public void setEffectTo(String effectTo) {
		this.effectTo = effectTo;
	}
	public int getTotalNum() {
		return totalNum;
	}
	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}
	public int getUsedNum() {
		return usedNum;
	}
	public void setUsedNum(int usedNum) {
		this.usedNum = usedNum;
	}
	public String getValueType() {
		return valueType;
	}
	public void setValueType(String valueType) {
		this.valueType = valueType;
	}
	public String getBizName() {
		return bizName;
	}
	public void setBizName(String bizName) {
		this.bizName = bizName;
	}
	public String getProName() {
		return proName;
	}
	public void setProName(String proName) {
		this.proName = proName;
	}
	public int getReserveNum() {
		return reserveNum;
	}
	public void setReserveNum(int reserveNum) {
		this.reserveNum = reserveNum;
	}
	public String getDetail() {
		return detail;
	}
	public void setDetail(String detail) {
		this.detail = detail;
	}
	public String getCondition() {
		return condition;
	}
	public void setCondition(String condition) {
		this.condition = condition;
	}
	public String getBenefit() {
		return benefit;
	}
	public void setBenefit(String benefit) {
		this.benefit = benefit;
	}
	public String getSpecialTip() {
		return specialTip;
	}
	public void setSpecialTip(String specialTip) {
		this.specialTip = specialTip;
	}
	public String getIsBook() {
		return isBook;
	}
	public void setIsBook(String isBook) {
		this.isBook = isBook;
	}
	public int getEachUsed() {
		return eachUsed;
	}
	public void setEachUsed(int eachUsed) {
		this.eachUsed = eachUsed;
	}
	public int getOnceUsed() {
		return onceUsed;
	}
	public void setOnceUsed(int onceUsed) {
		this.onceUsed = onceUsed;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getModifyTime() {
		return modifyTime;
	}
	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}
	public int getAttentionNum() {
		return attentionNum;
	}
	public void setAttentionNum(int attentionNum) {
		this.attentionNum = attentionNum;
	}
	public int getIsAtten() {
		return isAtten;
	}
	public void setIsAtten(int isAtten) {
		this.isAtten = isAtten;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getCouponCat() {
		return couponCat;
	}
	public void setCouponCat(String couponCat) {
		this.couponCat = couponCat;
	}
	public String getNotifyTime() {
		return notifyTime;
	}
	public void setNotifyTime(String notifyTime) {
		this.notifyTime = notifyTime;
	}
	public String getPicModifyTime() {
		return picModifyTime;
	}
	public void setPicModifyTime(String picModifyTime) {
		this.picModifyTime = picModifyTime;
	}
	public int getConfirmNum() {
		return confirmNum;
	}
	public void setConfirmNum(int confirmNum) {
		this.confirmNum = confirmNum;
	}
	public String getTakeType() {
		return takeType;
	}
	public void setTakeType(String takeType) {
		this.takeType = takeType;
	}
	public String getUseType() {
		return useType;
	}
	public void setUseType(String useType) {
		this.useType = useType;
	}
	/**
	 * Compares with the constant as the receiver of equals, so a null couponType does not throw. A
	 * null, like V or any unrecognised code, falls through to the final label. Labels are fixed
	 * literals, returned without localisation.
	 */
	public String getCouponTypeDes(){
		String type = couponType;		
		if (COUPON_TYPE_DISCOUNT.equals(type)) {
			type = "折扣券";
		}
		else if (COUPON_TYPE_FREE.equals(type)){
			type = "免费券";
		}
		else if (COUPON_TYPE_EXCHANGE.equals(type)){
			type = "换购券";
		}else{
			type = "代金券";
		}
		return type;
	}
}
