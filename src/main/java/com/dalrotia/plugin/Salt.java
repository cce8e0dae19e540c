/*
 * Pairs an integer id with a string value; only the value has a getter.
 */
package com.dalrotia.plugin;

public class Salt {
	private int id;
	private String value;

	public Salt(int id, String value) {
		this.id = id;
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
