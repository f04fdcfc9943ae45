package com.fenvevo.protocol;

/**
 * What the server said of itself at sign-in: its version text and how literals are sent to it.
 */
public class Version {

	/** A quote or backslash inside a literal is escaped with a backslash. */
	public static final int TRANSFER_BACKSLASH = 1;
	/** A quote inside a literal is doubled. */
	public static final int TRANSFER_DOUBLE_QUOTE = 2;

	private final String serverVersion;
	private final int transferType;

	public Version(String serverVersion, int transferType) {
		this.serverVersion = serverVersion;
		this.transferType = transferType;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public int getTransferType() {
		return transferType;
	}

	/** LOB locators are turned into values by the server's locator functions. */
	public boolean isConvertLobLocatorByFunc() {
		return true;
	}

	public boolean isSendQueryNumForNotRealPrepare() {
		return false;
	}
}
