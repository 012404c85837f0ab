/*
 * Prints name and value with a colon and a space, so the name Accept with the value text/plain
 * prints as "Accept: text/plain".
 */
package com.ellaza.android.sdkota.api;

/**
 * Immutable name/value pair; toString gives the "name: value" header form.
 */
public class HeaderField {
	private final String name;
	private final String value;
	
	public HeaderField(final String name, final String value) {
		super();
		this.name = name;
		this.value = value;
	}

	public final String getName() {
		return name;
	}

	public final String getValue() {
		return value;
	}

	/**
	 * Return formatted header string
	 */
	@Override
	public String toString() {
		return this.name + ": " + this.value;
	}
}
