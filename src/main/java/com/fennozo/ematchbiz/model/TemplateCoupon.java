/*
 * A plain holder for one coupon template's values, with every field kept as text. Each field
 * starts as "" so a getter returns an empty string, not null, until a setter stores something
 * else. Setters store whatever they are given, null included, with no checks or conversion.
 * Numeric-looking values such as valueNum, totalNum and eachUsed stay strings, so callers must
 * parse them. DEFAULT_NO and DEFAULT_YES give the text "0" and "1" for the default flag; nothing
 * in this class reads them.
 */
package com.fennozo.ematchbiz.model;

public class TemplateCoupon {
	// 是否默认
	public static final String DEFAULT_NO = "0";
	/**
	 * Both constants are strings, so compare them with equals, not ==.
	 */
	public static final String DEFAULT_YES = "1";
	
	/**
	 * tcid, bid and pid are identifiers kept as text; an empty string means none has been set yet.
	 */
	private String tcid = "";
	private String tempName = "";
	private String bid = "";
	/**
	 * createTime and modifyTime are stored as given; no date format is checked here.
	 */
	private String createTime = "";
	private String modifyTime = "";
	/**
	 * flag is a free-form string; this class gives it no meaning of its own.
	 */
	private String flag = "";
	private String pid="";
	/**
	 * pidName is held beside pid but set separately, so the two can disagree if only one setter is
	 * called.
	 */
	private String pidName = "";
	/** 优惠券类型*/
	private String couponType = "";
	/** 优惠券分类CODE */
	private String couponCatCode = "";
	/** 优惠券分类名称 */
	private String couponCatName = "";
	/** 优惠券价值 */
	private String valueNum = "";
	/**
	 * couponName and couponNameEng, like description and descriptionEng, are independent Chinese
	 * and English copies; setting one does not fill the other.
	 */
	private String couponName = "";
	private String couponNameEng = "";
	/** 优惠券描述中文*/
	private String description = "";
	/** 优惠券描述英文*/
	private String descriptionEng = "";
	/**
	 * effectFrom and effectTo are plain strings, so nothing here ensures that the start comes
	 * before the end.
	 */
	private String effectFrom = "";
	private String effectTo = "";
	/**
	 * totalNum is text; a value like "100" must be parsed by the reader, and "" means unset.
	 */
	private String totalNum = "";
	/** 优惠券详细信息限制及说明*/
	private String detail = "";
	/** 备注*/
	private String specialTip = "";
	/** 优惠券每人可以使用次数*/
	private String eachUsed = "";
	/**
	 * onceUsed is set and read like eachUsed, with no relation between the two enforced here.
	 */
	private String onceUsed = "";
	/** 领取方式*/
	private String takeType = "";
	/** 使用方式*/
	private String useType = "";
	
	public String getTcid() {
		return tcid;
	}
	/**
	 * Passing null here replaces the "" default, so later getTcid() calls return null; every other
	 * setter behaves the same way.
	 */
	public void setTcid(String tcid) {
		this.tcid = tcid;
	}
	public String getBid() {
		return bid;
	}
	public void setBid(String bid) {
		this.bid = bid;
	}
	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public String getPidName() {
		return pidName;
	}
	public void setPidName(String pidName) {
		this.pidName = pidName;
	}
	public String getCouponType() {
		return couponType;
	}
	public void setCouponType(String couponType) {
		this.couponType = couponType;
	}
	public String getCouponCatCode() {
		return couponCatCode;
	}
	public void setCouponCatCode(String couponCatCode) {
		this.couponCatCode = couponCatCode;
	}
	public String getCouponCatName() {
		return couponCatName;
	}
	public void setCouponCatName(String couponCatName) {
		this.couponCatName = couponCatName;
	}
	public String getValueNum() {
		return valueNum;
	}
	public void setValueNum(String valueNum) {
		this.valueNum = valueNum;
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
	public String getTotalNum() {
		return totalNum;
	}
	public void setTotalNum(String totalNum) {
		this.totalNum = totalNum;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getDetail() {
		return detail;
	}
	public void setDetail(String detail) {
		this.detail = detail;
	}
	public String getSpecialTip() {
		return specialTip;
	}
	public void setSpecialTip(String specialTip) {
		this.specialTip = specialTip;
	}
	public String getEachUsed() {
		return eachUsed;
	}
	public void setEachUsed(String eachUsed) {
		this.eachUsed = eachUsed;
	}
	public String getOnceUsed() {
		return onceUsed;
	}
	public void setOnceUsed(String onceUsed) {
		this.onceUsed = onceUsed;
	}
	public String getModifyTime() {
		return modifyTime;
	}
	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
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
	public String getFlag() {
		return flag;
	}
	public void setFlag(String flag) {
		this.flag = flag;
	}
	public String getTempName() {
		return tempName;
	}
	public void setTempName(String tempName) {
		this.tempName = tempName;
	}
}
