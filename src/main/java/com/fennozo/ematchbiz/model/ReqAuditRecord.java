/*
 * Bean for one pending membership request: who asked (uid, loginid, nickName), the request record
 * id rarid, and its date. Setters store values as given. reqDate stays text, and DateUtils can
 * parse it when a Date is needed.
 */
package com.fennozo.ematchbiz.model;

/**
 * A user's request to join the business as a member, waiting for approval. Fields stay null
 * until set.
 */
public class ReqAuditRecord {

	private String uid;
	private String loginid;
	private String nickName;
	private String rarid;
	private String reqDate;

	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getLoginid() {
		return loginid;
	}
	public void setLoginid(String loginid) {
		this.loginid = loginid;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getRarid() {
		return rarid;
	}
	public void setRarid(String rarid) {
		this.rarid = rarid;
	}
	public String getReqDate() {
		return reqDate;
	}
	public void setReqDate(String reqDate) {
		this.reqDate = reqDate;
	}
}
