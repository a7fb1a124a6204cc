/*
 * A bean for a tracking reply with numeric status, errCode, update and cache, text fields for the
 * message, parcel number and carrier, and data as the list of KuaiDiMessage steps.
 */
package com.fennozo.ematchbiz.model;

import java.util.List;

/**
 * Reply of the express-tracking service for one parcel. Numbers start at 0, the rest stays null
 * until set; data holds the tracking steps.
 */
public class KuaiDiAiCha {

	/**
	 * Sort order of the tracking steps, newest first.
	 */
	public static final String ORDER_DESC = "desc";

	/**
	 * status, errCode, update and cache are primitive ints, so a value that was never set cannot
	 * be told apart from 0.
	 */
	private int status;
	private String message;
	private int errCode;
	/**
	 * Tracking number (tag mailNo).
	 */
	private String nu;
	/**
	 * Carrier name (tag expTextName).
	 */
	private String comName;
	/**
	 * Carrier code (tag expSpellName).
	 */
	private String com;
	private int update;
	private int cache;
	/**
	 * setData keeps the caller's list and getData hands the same list back, so changes made
	 * through either one show in both.
	 */
	private List<KuaiDiMessage> data;

	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public int getErrCode() {
		return errCode;
	}
	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}
	public String getNu() {
		return nu;
	}
	public void setNu(String nu) {
		this.nu = nu;
	}
	public String getComName() {
		return comName;
	}
	public void setComName(String comName) {
		this.comName = comName;
	}
	public String getCom() {
		return com;
	}
	public void setCom(String com) {
		this.com = com;
	}
	public int getUpdate() {
		return update;
	}
	public void setUpdate(int update) {
		this.update = update;
	}
	public int getCache() {
		return cache;
	}
	public void setCache(int cache) {
		this.cache = cache;
	}
	public List<KuaiDiMessage> getData() {
		return data;
	}
	public void setData(List<KuaiDiMessage> data) {
		this.data = data;
	}
}
