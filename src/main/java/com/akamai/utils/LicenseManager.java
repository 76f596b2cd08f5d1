/*
 * Checks a license key by decrypting it with the embedded RSA public key, then comparing the
 * plaintext with the running app's package name and the current time. The parsed package name and
 * expiration date are kept for the getters. Both getters return null until a key that splits into
 * three parts has been decrypted.
 */
package com.akamai.utils;

import android.content.Context;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LicenseManager {
	private final String mPublicKey = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMSq0_b7hGrpyHdA7wvRfI1jSo_Lwbc5X4FqqMg_fr-oYxh7Hn5kV43Pu-twZdzjHLmpd2qV0y9rD_32gWujwFMCAwEAAQ==";
	private Date mExpirationDate;
	private String mPackageName;
	private Context mContext;
	
	public LicenseManager(Context context) {
		mContext = context;
	}
	
	public boolean checkLicense(String key) {
		String pn = mContext.getPackageName();
		Cipher c;
		try {
			c = Cipher.getInstance("RSA");
			// The key text is decoded the same way as the embedded public key. The resulting bytes
			// must be RSA ciphertext made with the matching private key; otherwise doFinal throws
			// and the method returns false.
			byte[] bytes = Base64.decode(mPublicKey, 16);
			X509EncodedKeySpec spec = new X509EncodedKeySpec(bytes);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			PublicKey pk = factory.generatePublic(spec);
			c.init(Cipher.DECRYPT_MODE, pk);
			byte[] bytes2 = c.doFinal(Base64.decode(key, 16));
			
			// The plaintext must split on - into exactly three parts: the package name, the
			// expiration time in epoch milliseconds, and a third part that is never read. A
			// package name containing - yields more parts and fails the check.
			String[] s = (new String(bytes2)).split("-");
			if(s.length != 3) {
				return false;
			}
			
			mPackageName = s[0];
			// A non-numeric second part throws NumberFormatException. None of the catches below
			// handle it, so it reaches the caller.
			mExpirationDate = new Date(Long.parseLong(s[1]));
			
			Date d = new Date();
			// A key at its exact expiration instant still passes; only a current time strictly
			// after it fails.
			return pn.equals(mPackageName) && !d.after(mExpirationDate);
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public String getLicensePackageName() {
		return mPackageName;
	}
	
	public Date getLicenseExpirationDate() {
		return mExpirationDate;
	}
}
