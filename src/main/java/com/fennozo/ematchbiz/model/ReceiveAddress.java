/*
 * Serializable bean with name, mobile and zip; setters accept any value. ValidateUtil.isMsisdn11
 * or isPhone can check a mobile number before it is stored.
 */
package com.fennozo.ematchbiz.model;

import java.io.Serializable;

/**
 * Where an order is delivered. Serializable because Order holds one. Fields stay null until set.
 */
public class ReceiveAddress implements Serializable {

	/**
	 * Fixed serial version; serialized Order objects stay readable only while this field set stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	private String mobile;
	private String zip;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getZip() {
		return zip;
	}
	public void setZip(String zip) {
		this.zip = zip;
	}
}
