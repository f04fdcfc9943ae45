package com.fenvevo.util;

/**
 * A stream or reader given as a parameter value together with its length.
 */
public class OtherType {

	private final Object obj;
	private final int length;

	public OtherType(Object obj, int length) {
		this.obj = obj;
		this.length = length;
	}

	public Object getObj() {
		return obj;
	}

	public int getLength() {
		return length;
	}
}
