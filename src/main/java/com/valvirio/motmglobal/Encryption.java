/*
 * Provides AES encryption in CBC mode with PKCS7 padding for strings, packed as Base64 text that
 * carries its own IV. encrypt draws a fresh random 16-byte IV, puts it in front of the ciphertext
 * and Base64-encodes both. decrypt reverses this by splitting off the first 16 bytes as the IV.
 * Both methods need the same key string and return an empty string on any failure.
 */
package com.valvirio.motmglobal;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {
	public static String encrypt(String myKey, String strToEncrypt)
    {
		String returnValue = "";
		try{			
			// The key is the UTF-8 bytes of the string, so it must encode to 16, 24 or 32 bytes;
			// any other length makes cipher.init throw, and the method returns "".
			byte[] key = myKey.getBytes("UTF-8");
			SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
			
			//set vector.
			//you need the same vector for decrypting. So i add this to the encoded data.
			byte[] IVKey = new byte[16];
			
			SecureRandom sRandom = new SecureRandom();
			// A new IV on each call means the same plaintext gives a different output each time;
			// decrypt can only work because the IV travels with the data.
			sRandom.nextBytes(IVKey);
			
	        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
	        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(IVKey));
	        
	        byte[] encryptedData = cipher.doFinal((strToEncrypt.getBytes("UTF-8")));
	        
		    // Layout is [16-byte IV][ciphertext]; for example, a 5-byte message pads to one
		    // 16-byte block, giving 32 bytes before Base64.
		    byte[] combinedData = new byte[IVKey.length + encryptedData.length];
		    System.arraycopy(IVKey, 0, combinedData , 0, IVKey.length);
		    System.arraycopy(encryptedData, 0, combinedData, IVKey.length, encryptedData.length);
		    returnValue = Base64.encodeToString(combinedData, Base64.NO_WRAP);			
		}
		catch (Exception e){
			System.out.println("Error while encrypting: "+e.toString());
		}
        return returnValue;
    }
	
	public static String decrypt(String myKey, String strToDecrypt)
    {
		String returnValue = "";
		try{
			byte[] key = myKey.getBytes("UTF-8");
			SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
			
			byte[] IVKey = new byte[16];					
			byte[] combinedData = Base64.decode(strToDecrypt, Base64.NO_WRAP);
			// Input that decodes to fewer than 16 bytes gives a negative array size here, which
			// the catch turns into an empty result.
			byte[] decryptedData = new byte[combinedData.length - IVKey.length];
			
            // get iv back.
			System.arraycopy(combinedData, 0, IVKey, 0, IVKey.length);
            // decryptedData
			System.arraycopy(combinedData, IVKey.length, decryptedData, 0, decryptedData.length);
			
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
	        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(IVKey));
	        returnValue = new String(cipher.doFinal(decryptedData), "UTF-8");
		}
		catch (Exception e){
			System.out.println("Error while decrypting: "+e.toString());
		}
        return returnValue;
    }
}
