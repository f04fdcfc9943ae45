package com.fenvevo.jdbc.ae;

/**
 * How one parameter of a statement is encrypted: its column key, master key and mode.
 */
public class ParameterEncryptionDesc {

	private int parameterIndex;
	private String cekAlgorithm;
	private byte[] cekEncryptedValue;
	private long cekOid;
	private int cekVersion;
	private String cmkKeyStoreName;
	private String cmkPath;
	private String encryptMode;
	private int encryptType;

	public int getParameterIndex() {
		return parameterIndex;
	}

	public void setParameterIndex(int parameterIndex) {
		this.parameterIndex = parameterIndex;
	}

	public void setCekAlgorithm(String cekAlgorithm) {
		this.cekAlgorithm = cekAlgorithm;
	}

	public void setCekEncryptedValue(byte[] cekEncryptedValue) {
		this.cekEncryptedValue = cekEncryptedValue;
	}

	public void setCekOid(long cekOid) {
		this.cekOid = cekOid;
	}

	public void setCekVersion(int cekVersion) {
		this.cekVersion = cekVersion;
	}

	public void setCmkKeyStoreName(String cmkKeyStoreName) {
		this.cmkKeyStoreName = cmkKeyStoreName;
	}

	public void setCmkPath(String cmkPath) {
		this.cmkPath = cmkPath;
	}

	public void setEncryptMode(String encryptMode) {
		this.encryptMode = encryptMode;
	}

	public void setEncryptType(int encryptType) {
		this.encryptType = encryptType;
	}
}
