/*
 * Wraps a Charset looked up by name to turn bytes into strings and back, passing null through
 * unchanged; two instances are equal when their charsets are.
 */
package com.fenvevo.core;

import java.nio.charset.Charset;

/**
 * The character set of the text the driver exchanges with the server.
 */
public class Encoding {

	private final Charset charset;

	public Encoding(String name) {
		// Charset.forName throws for an unknown or illegal name, so a bad name fails here.
		this.charset = Charset.forName(name);
	}

	public String decode(byte[] bytes) {
		return bytes == null ? null : new String(bytes, charset);
	}

	public byte[] encode(String s) {
		return s == null ? null : s.getBytes(charset);
	}

	public String name() {
		return charset.name();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Encoding && ((Encoding) o).charset.equals(charset);
	}

	@Override
	public int hashCode() {
		return charset.hashCode();
	}
}
