/*
 * An order bean holding ids, party names, status text, date strings, three float amounts, a
 * message, an OrderItem list and a ReceiveAddress. Default Java serialization writes orderItems
 * and receiveAddress along with the rest, so OrderItem and ReceiveAddress must also be
 * Serializable, or writing an Order throws NotSerializableException. The getters hand out the
 * stored objects themselves, so callers share the item list and the address rather than copies.
 */
package com.fennozo.ematchbiz.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Buyer order. Because it is Serializable, renaming, removing or retyping fields changes the
 * serialized form. Numbers start at 0 and Strings at null; orderItems starts as an empty list.
 * Dates and times are strings as the server sends them (yyyy-MM-dd HH:mm:ss).
 */
public class Order implements Serializable {

	/**
	 * Fixed at 1L so serialized forms keep the same UID across builds. Adding a field keeps old
	 * data readable, with the new field at its default, while retyping a field still fails on
	 * reading.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Values meant for status. setStatus accepts any string.
	 */
	// 待商家确认价格
	public static final String ORDER_STATUS_NEW_LOCKING = "NEW_LOCKING";
	// 待买家付款
	public static final String ORDER_STATUS_NEW = "NEW";
	// 买家已付款，待发货
	public static final String ORDER_STATUS_PAID = "PAID";
	// 卖家已发货
	public static final String ORDER_STATUS_SHIPPED = "SHIPPED";
	// 交易成功
	public static final String ORDER_STATUS_RECEIVED = "RECEIVED";
	// 交易关闭
	public static final String ORDER_STATUS_CANCEL = "CANCEL";

	/**
	 * oid is text, while uid, bid and shipperid are ints that read 0 when unset; an id above
	 * 2147483647 cannot be stored in them.
	 */
	private String oid;
	private int uid;
	private int bid;
	private int shipperid;
	private String userMobile;
	private String bizName;
	private String userName;
	/**
	 * A free string returned exactly as set, so comparisons against the status constants use
	 * equals.
	 */
	private String status;
	private String recid;
	private String recAddr;
	private String shipno;
	private String orderDate;
	private String payDate;
	private String shipDate;
	private String receiveDate;
	private String completeTime;
	/**
	 * Stored as float, so amounts carry binary rounding.
	 */
	private float price;
	/**
	 * These are floats like price: 19.99f is held as about 19.98999977, so totals built from them
	 * carry that error unless rounded to two places.
	 */
	private float orgPrice;
	private float shipPrice;
	private String message;
	/**
	 * getOrderItems returns this list itself, so callers add items to it.
	 */
	private List<OrderItem> orderItems = new ArrayList<OrderItem>();
	/**
	 * Stays null until setReceiveAddress runs, unlike orderItems, so callers check it before use.
	 */
	private ReceiveAddress receiveAddress;

	public String getOid() {
		return oid;
	}
	public void setOid(String oid) {
		this.oid = oid;
	}
	public int getUid() {
		return uid;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}
	public int getBid() {
		return bid;
	}
	public void setBid(int bid) {
		this.bid = bid;
	}
	public int getShipperid() {
		return shipperid;
	}
	public void setShipperid(int shipperid) {
		this.shipperid = shipperid;
	}
	public String getUserMobile() {
		return userMobile;
	}
	public void setUserMobile(String userMobile) {
		this.userMobile = userMobile;
	}
	public String getBizName() {
		return bizName;
	}
	public void setBizName(String bizName) {
		this.bizName = bizName;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getRecid() {
		return recid;
	}
	public void setRecid(String recid) {
		this.recid = recid;
	}
	public String getRecAddr() {
		return recAddr;
	}
	public void setRecAddr(String recAddr) {
		this.recAddr = recAddr;
	}
	public String getShipno() {
		return shipno;
	}
	public void setShipno(String shipno) {
		this.shipno = shipno;
	}
	public String getOrderDate() {
		return orderDate;
	}
	public void setOrderDate(String orderDate) {
		this.orderDate = orderDate;
	}
	public String getPayDate() {
		return payDate;
	}
	public void setPayDate(String payDate) {
		this.payDate = payDate;
	}
	public String getShipDate() {
		return shipDate;
	}
	public void setShipDate(String shipDate) {
		this.shipDate = shipDate;
	}
	public String getReceiveDate() {
		return receiveDate;
	}
	public void setReceiveDate(String receiveDate) {
		this.receiveDate = receiveDate;
	}
	public String getCompleteTime() {
		return completeTime;
	}
	public void setCompleteTime(String completeTime) {
		this.completeTime = completeTime;
	}
	public float getPrice() {
		return price;
	}
	public void setPrice(float price) {
		this.price = price;
	}
	public float getOrgPrice() {
		return orgPrice;
	}
	public void setOrgPrice(float orgPrice) {
		this.orgPrice = orgPrice;
	}
	public float getShipPrice() {
		return shipPrice;
	}
	public void setShipPrice(float shipPrice) {
		this.shipPrice = shipPrice;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public List<OrderItem> getOrderItems() {
		return orderItems;
	}
	/**
	 * Replaces the list instead of filling it; passing null makes getOrderItems return null
	 * despite the empty default.
	 */
	public void setOrderItems(List<OrderItem> orderItems) {
		this.orderItems = orderItems;
	}
	public ReceiveAddress getReceiveAddress() {
		return receiveAddress;
	}
	public void setReceiveAddress(ReceiveAddress receiveAddress) {
		this.receiveAddress = receiveAddress;
	}
}
