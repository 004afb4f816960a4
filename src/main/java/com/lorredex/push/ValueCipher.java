/*
 * Encrypts and decrypts string values with a password-based cipher, using the device's ANDROID_ID
 * as salt with 20 iterations and Base64 for the ciphertext. The algorithm name and password are
 * held as hex strings converted by hexToString. Both methods return their input unchanged on any
 * failure, so encrypt may hand back cleartext and decrypt may hand back ciphertext.
 */
package com.lorredex.push;

import android.content.Context;
import android.provider.Settings;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class ValueCipher {
	private static final String logTag = ValueCipher.class.getName();
	private ValueCipher() {
		//Private constructor
	}
	

	public  static String encrypt(Context context, String cleartext) {
		try {
			String ALGORITHM;
			ALGORITHM = hexToString("504245576974684d4435416e64444553");
			// A null cleartext is encrypted as an empty byte array rather than rejected.
			byte[] result = new byte[0];
			if(cleartext != null)
				result = cleartext.getBytes("UTF-8");

			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);
			char[] chars;
			chars = (hexToString("424548524144")).toCharArray();
			SecretKey sKey = keyFactory.generateSecret(new PBEKeySpec(chars));
			
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			// The salt depends on the device id, so a value decrypts only where the same
			// ANDROID_ID is returned.
			String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			byte[] saltBytes = androidId.getBytes("UTF-8");
			PBEParameterSpec pbeParamSpec = new PBEParameterSpec(saltBytes, 20);
			cipher.init(Cipher.ENCRYPT_MODE, sKey, pbeParamSpec);
			result = cipher.doFinal(result);
			return new String(android.util.Base64.encode(result, android.util.Base64.NO_WRAP), "UTF-8");
		} catch (Exception e) {
			Logger.errorWithCause(logTag, "Warning, could not encrypt the value.  It may be stored in plaintext.  " + e.getMessage(), e);
			return cleartext;
		} 
	}

	public static String decrypt(Context context, String ciphertext) {
		// Null passes straight through without touching the cipher.
		if (ciphertext == null)
			return ciphertext;
		
		try {
			String ALGORITHM;
			ALGORITHM = hexToString("504245576974684d4435416e64444553");
			byte[] result = new byte[0];
			if(ciphertext != null)
				result = android.util.Base64.decode(ciphertext, android.util.Base64.DEFAULT);

			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);
			char[] chars;
			chars =  (hexToString("424548524144")).toCharArray();
			SecretKey sKey = keyFactory.generateSecret(new PBEKeySpec(chars));
			
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			byte[] saltBytes = androidId.getBytes("UTF-8");
			PBEParameterSpec pbeParamSpec = new PBEParameterSpec(saltBytes, 20);
			cipher.init(Cipher.DECRYPT_MODE, sKey, pbeParamSpec);
			result = cipher.doFinal(result);

			return new String(result, "UTF-8");
		} catch (Exception e) {
			Logger.errorWithCause(logTag, "Warning, could not decrypt the value.  It may be stored in plaintext.  " + e.getMessage(), e);
		    return ciphertext;		    
		}
	}
	
	/**
	 * Turns each pair of hex digits into one character, e.g. "4142" gives "AB"; an odd-length
	 * input makes substring throw.
	 */
	static String hexToString(String h) {
	    StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < h.length(); i += 2) {
	        String str = h.substring(i, i + 2);
	        sb.append((char) Integer.parseInt(str, 16));
	    }
	    return sb.toString();
	}
}
