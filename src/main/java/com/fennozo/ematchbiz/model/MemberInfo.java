/*
 * A bean for a member: ids, nickname and status as text, dates as unparsed strings, and points as
 * an int.
 */
package com.fennozo.ematchbiz.model;

/**
 * A member of the business. point starts at 0, the other fields stay null until set.
 */
public class MemberInfo {

	private String uid;
	/**
	 * A primitive int, so an unset value reads 0, and the setter accepts negative values too.
	 */
	private int point;
	private String joinDate;
	/**
	 * effectFrom and effectTo are stored as given; nothing here parses them or checks that one
	 * comes before the other.
	 */
	private String effectFrom;
	private String effectTo;
	private String status;
	private String nickName;
	private String loginid;

	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public int getPoint() {
		return point;
	}
	public void setPoint(int point) {
		this.point = point;
	}
	public String getJoinDate() {
		return joinDate;
	}
	public void setJoinDate(String joinDate) {
		this.joinDate = joinDate;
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
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getLoginid() {
		return loginid;
	}
	public void setLoginid(String loginid) {
		this.loginid = loginid;
	}
}
