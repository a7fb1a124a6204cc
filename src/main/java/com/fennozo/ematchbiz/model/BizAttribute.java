/*
 * A plain bean whose setters store values without checks.
 */
package com.fennozo.ematchbiz.model;

/**
 * One attribute of a business: an attribute type with its value code. Fields keep Java
 * defaults (0 or null) until set.
 */
public class BizAttribute {

	/**
	 * A primitive long, unlike the Long bid in BizInfo and BizLocation, so an unset value reads 0
	 * rather than null.
	 */
	private long bid;
	private String attrType;
	private String attrValue;

	public long getBid() {
		return bid;
	}
	public void setBid(long bid) {
		this.bid = bid;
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
