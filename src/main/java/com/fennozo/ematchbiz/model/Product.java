/*
 * Plain bean for a product as the server describes it. Setters store values unchanged and no field
 * is checked against another, so rules such as effectFrom before effectTo, or price against
 * maxPrice, are left to callers. Unlike OrderItem it is not Serializable, so it cannot be passed
 * where a Serializable is required.
 */
package com.fennozo.ematchbiz.model;

/**
 * Product record. Numbers start at 0 and Strings at null. Dates are strings as the server sends
 * them.
 */
public class Product {

	private String pid;
	/**
	 * bid is a numeric long while pid is a String, so the two ids cannot be compared or swapped
	 * without conversion.
	 */
	private long bid;
	private String productName;
	private String productDesc;
	private String productCat;
	/**
	 * Kept as raw text; DateUtils.parseDateOrToday or genDateFromStr turns it into a Date when one
	 * is needed.
	 */
	private String effectFrom;
	private String effectTo;
	private float price;
	private float maxPrice;
	private int totalNum;
	/**
	 * Product image as Base64 text.
	 */
	private String photoBuff;
	private String template;
	private String modifyTime;

	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public long getBid() {
		return bid;
	}
	public void setBid(long bid) {
		this.bid = bid;
	}
	public String getProductName() {
		return productName;
	}
	public void setProductName(String productName) {
		this.productName = productName;
	}
	public String getProductDesc() {
		return productDesc;
	}
	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}
	public String getProductCat() {
		return productCat;
	}
	public void setProductCat(String productCat) {
		this.productCat = productCat;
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
	public float getPrice() {
		return price;
	}
	public void setPrice(float price) {
		this.price = price;
	}
	public float getMaxPrice() {
		return maxPrice;
	}
	public void setMaxPrice(float maxPrice) {
		this.maxPrice = maxPrice;
	}
	public int getTotalNum() {
		return totalNum;
	}
	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}
	public String getPhotoBuff() {
		return photoBuff;
	}
	/**
	 * Stores the Base64 text as given and never decodes it, so a large image makes every copy of
	 * this object large.
	 */
	public void setPhotoBuff(String photoBuff) {
		this.photoBuff = photoBuff;
	}
	public String getTemplate() {
		return template;
	}
	public void setTemplate(String template) {
		this.template = template;
	}
	public String getModifyTime() {
		return modifyTime;
	}
	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}
}
