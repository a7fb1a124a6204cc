/*
 * A mutable bean for a location: boxed coordinates plus the location type and address text, from
 * province down to street and address.
 */
package com.fennozo.ematchbiz.model;

/**
 * Location of a business. bid, x and y are null until their setters run (so an unset one is
 * written out as the text null); the String fields keep null as well.
 */
public class BizLocation {

	private Long bid;
	/**
	 * Latitude (the map screens read X as the latitude and Y as the longitude).
	 */
	private Double x;
	/**
	 * Boxed like x; unboxing getY() before setY has run throws NullPointerException, and the same
	 * holds for getX and getBid.
	 */
	private Double y;
	private String locType;
	private String locAddr;
	private String province;
	private String city;
	private String district;
	private String street;
	private String address;

	public Long getBid() {
		return bid;
	}
	public void setBid(long bid) {
		this.bid = bid;
	}
	public Double getX() {
		return x;
	}
	/**
	 * Takes a primitive, so x can be set but not cleared back to null through this class.
	 */
	public void setX(double x) {
		this.x = x;
	}
	public Double getY() {
		return y;
	}
	public void setY(double y) {
		this.y = y;
	}
	public String getLocType() {
		return locType;
	}
	public void setLocType(String locType) {
		this.locType = locType;
	}
	public String getLocAddr() {
		return locAddr;
	}
	public void setLocAddr(String locAddr) {
		this.locAddr = locAddr;
	}
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getDistrict() {
		return district;
	}
	public void setDistrict(String district) {
		this.district = district;
	}
	public String getStreet() {
		return street;
	}
	public void setStreet(String street) {
		this.street = street;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
}
