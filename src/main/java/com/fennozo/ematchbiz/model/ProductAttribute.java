/*
 * Links one product id to one attribute type and value. A product with several attributes needs
 * one instance per attribute, each repeating pid.
 */
package com.fennozo.ematchbiz.model;

/**
 * One targeting attribute of a product: an attribute type with its value code. Fields stay null
 * until set.
 */
public class ProductAttribute {

	private String pid;
	private String attrType;
	private String attrValue;

	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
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
