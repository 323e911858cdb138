/*
 * Keeps its own copy of a key byte array and turns it into an AES Cipher for encryption or
 * decryption. Each call to getDeviceKeyCipherInstance hashes the stored bytes with MD5 and uses
 * the digest as the AES key, so a new Cipher is built every time.
 */
package com.skplanet.pmss.secure.crypto;

import com.skplanet.pmss.secure.device.PMSSDeviceManager;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class PMSSCrypto {
	
	private final String mVer = "1.0.0";
	
	private byte[] mKey;
	
	public PMSSCrypto(PMSSDeviceManager deviceMgr) {
		
		this(deviceMgr, "");
		
	}
	
	public PMSSCrypto(PMSSDeviceManager deviceMgr, String priv_key) {
		
		// getBytes() uses the platform default charset, so the same string can give different key
		// bytes under different defaults.
		this(deviceMgr, priv_key.getBytes());
		
	}
	
	public PMSSCrypto(PMSSDeviceManager deviceMgr, byte[] priv_key) {
		
		mKey = new byte[priv_key.length];
		// The copy means later changes to the caller's array do not alter mKey.
		System.arraycopy (priv_key, 0, mKey, 0, priv_key.length);
		
	}
	
	String getVersion() {
		
		return this.mVer;
		
	}

	
	/**
	 * AES key is derived from the MD5 digest of the stored key.
	 * @param encryptMode ENCRYPT_MODE/DECRYPT_MODE
	 * @return Cipher, or null on failure
	 */
	public Cipher getDeviceKeyCipherInstance(int encryptMode) {
		
		MessageDigest digest = null;
		SecretKeySpec key = null;
		Cipher cipher = null;
		
		try {
			digest = MessageDigest.getInstance("MD5");
			// MD5 always gives 16 bytes, so the AES key is 128 bits whatever the length of mKey.
			key = new SecretKeySpec(digest.digest(mKey), "AES");
			cipher = Cipher.getInstance("AES");
			cipher.init(encryptMode, key);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		
		return cipher;
		
	}

}
