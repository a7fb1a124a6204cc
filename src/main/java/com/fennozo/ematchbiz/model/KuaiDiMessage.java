/*
 * Both values are kept as text, so ordering steps by time needs parsing outside this class.
 */
package com.fennozo.ematchbiz.model;

/**
 * One tracking step of a parcel: when and what happened. Both stay null until set.
 */
public class KuaiDiMessage {

	private String time;
	private String context;

	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getContext() {
		return context;
	}
	public void setContext(String context) {
		this.context = context;
	}
}
