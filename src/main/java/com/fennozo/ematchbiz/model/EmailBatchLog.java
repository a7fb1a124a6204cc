/*
 * A bean for one mail made of recipient, subject, format and body, all strings. The setters accept
 * any value, null or empty included, and the getters return it unchanged.
 */
package com.fennozo.ematchbiz.model;

/**
 * One mail to be sent by the server in a batch. Fields stay null until set.
 */
public class EmailBatchLog {

	private String to;
	private String subject;
	private String format;
	private String body;

	public String getTo() {
		return to;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
}
