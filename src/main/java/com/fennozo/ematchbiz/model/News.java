/*
 * A bean for one news entry with pid, cid, type, text and media as strings. Nothing requires
 * exactly one of pid or cid, so either, both or neither may be set.
 */
package com.fennozo.ematchbiz.model;

/**
 * A news item about a product or coupon. Fields stay null until set.
 */
public class News {

	private String pid;
	private String cid;
	private String newsType;
	private String news;
	private String media;

	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public String getCid() {
		return cid;
	}
	public void setCid(String cid) {
		this.cid = cid;
	}
	public String getNewsType() {
		return newsType;
	}
	public void setNewsType(String newsType) {
		this.newsType = newsType;
	}
	public String getNews() {
		return news;
	}
	public void setNews(String news) {
		this.news = news;
	}
	public String getMedia() {
		return media;
	}
	public void setMedia(String media) {
		this.media = media;
	}
}
