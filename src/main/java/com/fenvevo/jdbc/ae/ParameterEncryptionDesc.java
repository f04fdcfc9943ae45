package com.fenvevo.jdbc.ae;

import com.fenvevo.util.OSQLException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * How one parameter (or column) is encrypted: its column encryption key (CEK), kept wrapped by the
 * column master key (CMK) that a key store on the client holds, and the mode.
 * <p>
 * The CEK is unwrapped with the cipher CEKENCMOD names (e.g. AESWrap) and the key entry of the
 * CMKKEYSTORENAME key store (PKCS12, JCEKS) in the file CMKKEYPATH. Encryption type 1 is AES-256-CBC
 * then HMAC-SHA-256 over IV and ciphertext, the text being base64(iv || ciphertext || mac); the
 * encryption, MAC and IV keys are the HMAC-SHA-256 of the CEK over "enc", "mac" and "iv". The IV is
 * random (RANDOMIZED) or the first 16 bytes of the HMAC of the plaintext under the IV key
 * (DETERMINISTIC: equal values give equal text).
 */
public class ParameterEncryptionDesc {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final int IV_LENGTH = 16;
	private static final int MAC_LENGTH = 32;

	private int parameterIndex;
	private String cekAlgorithm;
	private byte[] cekEncryptedValue;
	private long cekOid;
	private int cekVersion;
	private String cmkKeyStoreName;
	private String cmkPath;
	private String encryptMode;
	private int encryptType;
	/** The keys derived from the unwrapped CEK: encryption, MAC, IV. */
	private byte[][] keys;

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

	/** Encrypts a plaintext into the text stored in the column. */
	public String encrypt(byte[] plain, String keyStorePassword) throws GeneralSecurityException, IOException, SQLException {
		byte[][] k = keys(keyStorePassword);
		byte[] iv;
		if ("DETERMINISTIC".equalsIgnoreCase(encryptMode)) {
			iv = Arrays.copyOf(hmac(k[2], plain), IV_LENGTH);
		} else {
			iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
		}
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k[0], "AES"), new IvParameterSpec(iv));
		byte[] ct = aes.doFinal(plain);
		byte[] out = new byte[IV_LENGTH + ct.length + MAC_LENGTH];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(ct, 0, out, IV_LENGTH, ct.length);
		System.arraycopy(hmac(k[1], Arrays.copyOf(out, IV_LENGTH + ct.length)), 0, out, IV_LENGTH + ct.length, MAC_LENGTH);
		return Base64.getEncoder().encodeToString(out);
	}

	/** Decrypts the text stored in the column; fails when it is not such a text under this key. */
	public byte[] decrypt(String text, String keyStorePassword) throws GeneralSecurityException, IOException, SQLException {
		byte[][] k = keys(keyStorePassword);
		byte[] in;
		try {
			in = Base64.getDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			in = new byte[0];
		}
		int ctLength = in.length - IV_LENGTH - MAC_LENGTH;
		if (ctLength <= 0 || !MessageDigest.isEqual(hmac(k[1], Arrays.copyOf(in, IV_LENGTH + ctLength)),
				Arrays.copyOfRange(in, IV_LENGTH + ctLength, in.length))) {
			throw new OSQLException("OSCAR-00901", "88888", 901, cekOid);
		}
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k[0], "AES"), new IvParameterSpec(in, 0, IV_LENGTH));
		return aes.doFinal(in, IV_LENGTH, ctLength);
	}

	private byte[][] keys(String keyStorePassword) throws GeneralSecurityException, IOException, SQLException {
		if (keys != null) {
			return keys;
		}
		if (encryptType != 1 || !("DETERMINISTIC".equalsIgnoreCase(encryptMode) || "RANDOMIZED".equalsIgnoreCase(encryptMode))) {
			throw new OSQLException("OSCAR-00902", "88888", 902, encryptMode, encryptType);
		}
		char[] password = keyStorePassword == null ? null : keyStorePassword.toCharArray();
		KeyStore store = KeyStore.getInstance(cmkKeyStoreName);
		try (InputStream in = new FileInputStream(cmkPath)) {
			store.load(in, password);
		}
		Key cmk = null;
		for (Enumeration<String> aliases = store.aliases(); cmk == null && aliases.hasMoreElements();) {
			String alias = aliases.nextElement();
			if (store.isKeyEntry(alias)) {
				cmk = store.getKey(alias, password);
			}
		}
		if (cmk == null) {
			throw new OSQLException("OSCAR-00903", "88888", 903, cmkPath);
		}
		Cipher unwrap = Cipher.getInstance(cekAlgorithm);
		unwrap.init(Cipher.UNWRAP_MODE, cmk);
		byte[] cek = unwrap.unwrap(cekEncryptedValue, "AES", Cipher.SECRET_KEY).getEncoded();
		keys = new byte[][] { hmac(cek, "enc".getBytes(StandardCharsets.US_ASCII)),
				hmac(cek, "mac".getBytes(StandardCharsets.US_ASCII)), hmac(cek, "iv".getBytes(StandardCharsets.US_ASCII)) };
		return keys;
	}

	private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data);
	}
}
