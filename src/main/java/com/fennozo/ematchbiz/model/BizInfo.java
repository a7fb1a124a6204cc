/*
 * A mutable bean of profile fields, all text apart from bid; the setters store what they are given
 * without checks or copies.
 */
package com.fennozo.ematchbiz.model;

/**
 * Business profile. Fields keep Java defaults until set; bid stays null until setBid, so an unset
 * bid is written out as the text null.
 */
public class BizInfo {

	/**
	 * Boxed so that an unset bid can be told apart from 0; setBid takes a primitive, so once it is
	 * set the class offers no way back to null.
	 */
	private Long bid;
	private String name;
	private String mobile;
	private String email;
	private String address;
	private String intro;
	private String qq;
	/**
	 * Arrives in the tag weibo and is sent back as weibo1.
	 */
	private String weibo1;
	private String website;
	private String facebook;
	private String tel;
	private String bookPhone;
	private String contact;
	/**
	 * Arrives in the tag bizno and is sent back as license.
	 */
	private String license;
	/**
	 * Licence image as Base64 text.
	 */
	private String licenseBuffer;

	/**
	 * Unboxing this into a long before setBid has run throws NullPointerException.
	 */
	public Long getBid() {
		return bid;
	}
	public void setBid(long bid) {
		this.bid = bid;
	}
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
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getIntro() {
		return intro;
	}
	public void setIntro(String intro) {
		this.intro = intro;
	}
	public String getQq() {
		return qq;
	}
	public void setQq(String qq) {
		this.qq = qq;
	}
	public String getWeibo1() {
		return weibo1;
	}
	public void setWeibo1(String weibo1) {
		this.weibo1 = weibo1;
	}
	public String getWebsite() {
		return website;
	}
	public void setWebsite(String website) {
		this.website = website;
	}
	public String getFacebook() {
		return facebook;
	}
	public void setFacebook(String facebook) {
		this.facebook = facebook;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getBookPhone() {
		return bookPhone;
	}
	public void setBookPhone(String bookPhone) {
		this.bookPhone = bookPhone;
	}
	public String getContact() {
		return contact;
	}
	public void setContact(String contact) {
		this.contact = contact;
	}
	public String getLicense() {
		return license;
	}
	public void setLicense(String license) {
		this.license = license;
	}
	public String getLicenseBuffer() {
		return licenseBuffer;
	}
	/**
	 * The image is held as one Base64 String, which needs about 4 characters of text for every 3
	 * image bytes, so its length grows with the image.
	 */
	public void setLicenseBuffer(String licenseBuffer) {
		this.licenseBuffer = licenseBuffer;
	}
}
