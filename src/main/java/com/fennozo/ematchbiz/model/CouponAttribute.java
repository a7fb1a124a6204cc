/*
 * Same shape as BizAttribute, but its owner id cid is a String, so an unset one reads null rather
 * than 0; the setters check nothing.
 */
package com.fennozo.ematchbiz.model;

/**
 * One targeting attribute of a coupon: an attribute type with its value code. Fields stay null
 * until set.
 */
public class CouponAttribute {

	private String cid;
	private String attrType;
	private String attrValue;

	public String getCid() {
		return cid;
	}
	public void setCid(String cid) {
		this.cid = cid;
	}
	public String getAttrType() {
		return attrType;
	}
	public void setAttrType(String attrType) {
		this.attrType = attrType;
	}
	public String getAttrValue() {
		return attrValue;
	}
	public void setAttrValue(String attrValue) {
		this.attrValue = attrValue;
	}
}
