/*
 * Wraps the protocol type the server sent in its 'V' message at sign-in and tests it against two
 * known values.
 */
package com.fenvevo.protocol;

/**
 * The protocol type the server announced at sign-in.
 */
public class ProtocolVersion {

	public static final int KSTORE = 5;
	public static final int MPP5 = 6;

	private final int protocolType;

	public ProtocolVersion(int protocolType) {
		this.protocolType = protocolType;
	}

	public int getProtocolType() {
		return protocolType;
	}

	public boolean isKstore() {
		return protocolType == KSTORE;
	}

	public boolean isMpp5() {
		return protocolType == MPP5;
	}
}
