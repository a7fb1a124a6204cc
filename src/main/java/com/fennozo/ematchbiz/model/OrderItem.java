/*
 * Mutable bean with one unchecked getter and setter per field. Product fields (pid, qty, proPrice,
 * proName) and coupon fields (cid, couponName, couponType, couponValue) can all be set on one
 * instance, because nothing here stops it.
 */
package com.fennozo.ematchbiz.model;

import java.io.Serializable;

/**
 * One line of an order: a product, or a coupon when pid is empty. Serializable because Order
 * holds a list of them. Numbers start at 0, Strings at null.
 */
public class OrderItem implements Serializable {

	/**
	 * Fixed serial version: changing it, or changing field types, makes OrderItem bytes written
	 * earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String scid;
	private String pid;
	private int qty;
	/**
	 * Prices are floats, so line totals can carry binary rounding; StringUtils.getStringFromFloat
	 * rounds to two decimals for display.
	 */
	private float proPrice;
	private String proName;
	private String cid;
	private String couponName;
	private String couponType;
	private float couponValue;

	public String getScid() {
		return scid;
	}
	public void setScid(String scid) {
		this.scid = scid;
	}
	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public int getQty() {
		return qty;
	}
	public void setQty(int qty) {
		this.qty = qty;
	}
	public float getProPrice() {
		return proPrice;
	}
	public void setProPrice(float proPrice) {
		this.proPrice = proPrice;
	}
	public String getProName() {
		return proName;
	}
	public void setProName(String proName) {
		this.proName = proName;
	}
	public String getCid() {
		return cid;
	}
	public void setCid(String cid) {
		this.cid = cid;
	}
	public String getCouponName() {
		return couponName;
	}
	public void setCouponName(String couponName) {
		this.couponName = couponName;
	}
	public String getCouponType() {
		return couponType;
	}
	public void setCouponType(String couponType) {
		this.couponType = couponType;
	}
	public float getCouponValue() {
		return couponValue;
	}
	public void setCouponValue(float couponValue) {
		this.couponValue = couponValue;
	}
}
