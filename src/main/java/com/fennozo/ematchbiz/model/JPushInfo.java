/*
 * The two-argument constructor and setTags keep the caller's Set itself, so later changes to that
 * set show up through getTags. The no-argument constructor leaves both fields null.
 */
package com.fennozo.ematchbiz.model;

import java.util.Set;

/**
 * Push registration of a device: an alias and a set of tags. Both stay null until set.
 */
public class JPushInfo {

	private String alias;
	private Set<String> tags;

	public JPushInfo() {
	}
	public JPushInfo(String alias, Set<String> tags) {
		this.alias = alias;
		this.tags = tags;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public Set<String> getTags() {
		return tags;
	}
	public void setTags(Set<String> tags) {
		this.tags = tags;
	}
}
