/*
 * Holds one shopping cart line as serializable getter and setter state. It records the product and
 * business it refers to, the quantity, unit price, booking date, status and five category values.
 * The constructor sets most string fields to "", leaving scid and pid null and the numeric fields
 * at 0.
 */
package com.fennozo.ematchbiz.model;

import java.io.Serializable;

public class ShoppingCart implements Serializable{

	/**
	 * Fixed at 1L, so a serialized cart still deserializes after edits to this class only while
	 * the field layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String scid;
	private String pid;
	private int bid;
	private int qty;
	/**
	 * Price is a float, so a decimal amount such as 0.1 is stored as the nearest binary value
	 * rather than exactly.
	 */
	private float price;
	private String bookDate;	
	private String status;
	private String bizName;
	private String proName;
	/**
	 * Five fixed category slots rather than a collection; the constructor sets each one to "".
	 */
	private String catValue1 ;
	private String catValue2 ;
	private String catValue3 ;
	private String catValue4 ;
	private String catValue5 ;
	private int uid;
	
	/**
	 * Status codes for the status field; a newly constructed cart's status matches none of them
	 * until setStatus is called.
	 */
	public static String SHOPPING_CART_STATUS_ADD = "ADD";
	public static String SHOPPING_CART_STATUS_DEL = "DEL";
	public static String SHOPPING_CART_STATUS_COMPLETE = "COM";
	
	public ShoppingCart() {
		status = "";
		bookDate = "";
		catValue1 = "";
		catValue2 = "";
		catValue3 = "";
		catValue4 = "";
		catValue5 = "";		
		bizName = "";
		proName = "";
	}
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
	public float getPrice() {
		return price;
	}
	public void setPrice(float price) {
		this.price = price;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getBookDate() {
		return bookDate;
	}
	public void setBookDate(String bookDate) {
		this.bookDate = bookDate;
	}
	public String getCatValue1() {
		return catValue1;
	}
	public void setCatValue1(String catValue1) {
		this.catValue1 = catValue1;
	}
	public String getCatValue2() {
		return catValue2;
	}
	public void setCatValue2(String catValue2) {
		this.catValue2 = catValue2;
	}
	public String getCatValue3() {
		return catValue3;
	}
	public void setCatValue3(String catValue3) {
		this.catValue3 = catValue3;
	}
	public String getCatValue4() {
		return catValue4;
	}
	public void setCatValue4(String catValue4) {
		this.catValue4 = catValue4;
	}
	public String getCatValue5() {
		return catValue5;
	}
	public void setCatValue5(String catValue5) {
		this.catValue5 = catValue5;
	}
	public int getBid() {
		return bid;
	}
	public void setBid(int bid) {
		this.bid = bid;
	}	
	public String getBizName() {
		return bizName;
	}
	public void setBizName(String bizName) {
		this.bizName = bizName;
	}
	public String getProName() {
		return proName;
	}
	public void setProName(String proName) {
		this.proName = proName;
	}
	public int getUid() {
		return uid;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}	
}
