/*
 * Two ciphers turn strings into Base64 text and back. The static methods throw on failure and
 * write Base64 of a GCM IV followed by ciphertext and tag; decryptAes assumes the IV is 12 bytes.
 * The instance methods return null on any failure and choose their branch by whether
 * AndroidKeyStore loads, not by the input's format. So text from encryptString decrypts only when
 * decryptString takes the same branch.
 */
package com.cydalor.cydalor_core;


import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Handles two formats. The static methods use AES-GCM with the keystore key "CydaLorKeyStore". The
 * instance methods use RSA key "HCUBasicKey" when AndroidKeyStore loads, and otherwise AES-GCM
 * with a key from deriveKeyBytes.
 */
public class KeystoreCipher {

  /**
   * Used only by deriveKeyBytes, to read app_name, and by the RSA key-pair spec builder.
   */
  Context context;

  KeystoreCipher(Context ctx){
    context=ctx;
  }
  
  // Decrypt data encrypted with encryptAes function. 
  static String decryptAes(String strEnc) throws IOException, InvalidAlgorithmParameterException,
    InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
    CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);

    // The key must already exist, which AppStorage.getOrCreateKey ensures.
    SecretKey secretKey = (SecretKey) keyStore.getKey("CydaLorKeyStore", null);   
    
    // Base64.DEFAULT decoding accepts the line breaks that encryptAes's DEFAULT encoding inserts.
    byte[] ivAndEncrypt = Base64.decode(strEnc, Base64.DEFAULT);
    
    // extracting IV part from encrypted data  
    byte[] iv = Arrays.copyOfRange(ivAndEncrypt,0,12);
    
    // extracting encrypted data
    byte[] encrypted = Arrays.copyOfRange(ivAndEncrypt,12,ivAndEncrypt.length);

    // A 128-bit tag is expected at the end of encrypted; if the tag check fails, doFinal throws.
    final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    
    // Setting mode to decrypt 
    cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
    
    // decrypt the result
    byte[] original_str = cipher.doFinal(encrypted);
    // Uses the platform default charset, which on Android is UTF-8, matching str.getBytes() in
    // encryptAes.
    String str = new String(original_str);
    return str; 
  }
  
  // Encrypt with the stored AES key; the IV is prepended to the result.
  static String encryptAes(String str) throws IOException,
    InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
    CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);

    SecretKey secretKey = (SecretKey) keyStore.getKey("CydaLorKeyStore", null);
    
    final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

    // With no IV supplied, the provider generates a random one, which getIV then returns;
    // AndroidKeyStore GCM uses 12 bytes, the length decryptAes splits off.
    cipher.init(Cipher.ENCRYPT_MODE, secretKey);

    // getting iv
    byte[] iv = cipher.getIV();
    
    // Encrypted data
    byte[] encrypted = cipher.doFinal(str.getBytes());
    
    // Combining IV and Encrypted data
    byte[] ivAndEncrypted = new byte[iv.length + encrypted.length];
    System.arraycopy(iv, 0, ivAndEncrypted, 0, iv.length);
    System.arraycopy(encrypted, 0, ivAndEncrypted, iv.length, encrypted.length);
    // For "hello" this gives 12 IV bytes, 5 ciphertext bytes and a 16-byte tag, 33 bytes in all,
    // which encode to 44 Base64 characters plus a trailing newline.
    return Base64.encodeToString(ivAndEncrypted, Base64.DEFAULT);
  }
  
  String decryptString(String encrypted) {

    String strVal=null;
    
    KeyStore keyStore=null;
    try {
        // Any load failure sends both instance methods to the AES branch.
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
    }catch (Exception e){
        keyStore=null;
    }
    
    try {
      // RSA
      if (keyStore!=null) {
          PrivateKey privateKey = null;
          // If the alias is missing, entry is null and the NullPointerException ends in the catch,
          // so null is returned.
          KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("HCUBasicKey", null);
          // keystore keys need not implement RSAPrivateKey, so the key is used as it comes
          privateKey = entry.getPrivateKey();
    
          Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
          output.init(Cipher.DECRYPT_MODE, privateKey);
          CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(Base64.decode(encrypted, Base64.DEFAULT)), output);
          ArrayList<Byte> values = new ArrayList<>();
          int nextByte;
          // Reads one byte at a time into a list, then copies the list into an array for decoding
          // as UTF-8.
          while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }
    
          byte[] bytes = new byte[values.size()];
          for(int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i).byteValue();
            }
    
          strVal = new String(bytes, 0, bytes.length,"UTF-8");       
      }
      
      // AES
      else {
            // Expects "IV|ciphertext" as written by encryptString's AES branch; without a '|',
            // parts[1] throws and the result is null.
            String[] parts = encrypted.split("\\|");
            byte[] iv = Base64.decode(parts[0], Base64.DEFAULT);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
          
            int opmode = Cipher.DECRYPT_MODE;
            byte[] keyBytes = deriveKeyBytes();
            SecretKey keySpec = new SecretKeySpec(keyBytes, "AES/GCM/NoPadding");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); 
            cipher.init(opmode, keySpec, ivSpec);
            cipher.getProvider();
            
            byte[] encryptedBytes = Base64.decode(parts[1], Base64.DEFAULT);
            byte[] clearBytes = cipher.doFinal(encryptedBytes);
            strVal = new String(clearBytes, "UTF-8");    
      }
      
    }catch (Exception e) {
        // The message is only held in a local; strVal stays null.
        String err = e.getMessage();
    }
    
    return strVal;

    }
    
    /**
     * Concatenates fixed literal pieces, the first five characters of app_name and
     * UiUtils.getSharedSecret(), then Base64-encodes the result without wrapping. Characters 15 to
     * 30 give 16 bytes, an AES-128 key. An app_name shorter than five characters throws
     * StringIndexOutOfBoundsException. The Base64 text must reach at least 31 characters, so the
     * joined input needs at least 22 bytes. Encryption and decryption agree only while app_name
     * and the shared secret stay the same.
     */
    byte[] deriveKeyBytes() {

        String part1 = "Gai7Vain2pab5zae".substring(3,6);
        String part2 = "+\u0015M1k3]";
        String part3 = context.getResources().getString(R.string.app_name).substring(0,5);
        String part4 = "~?";
        StringBuffer part5 = new StringBuffer("Gai7Vain2pab5zae".substring(7,14));
        part5 = part5.reverse();
        String part6 = "#:";
        String part7 = UiUtils.getSharedSecret();
        String part8 = "M";
        String allParts = part1 + part2 + part3 + part4 + part5.toString() + part6 + part7 + part8;
        allParts = Base64.encodeToString(allParts.getBytes(), Base64.NO_WRAP);
        return allParts.substring(15,31).getBytes();
    }
    
    String encryptString(String strVal){
        
        KeyStore keyStore=null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        }catch (Exception e){
            keyStore=null;
        }
    
        String encryptedBase64 = null;
        try {
            
            // RSA
            if (keyStore!=null) {
                // The RSA pair is generated once, on the first encryption, and later calls reuse
                // it under the same alias.
                if (!keyStore.containsAlias("HCUBasicKey")) {
                // Generate a key pair for encryption, valid from now for 30 years
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 30);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias("HCUBasicKey")
                    .setSubject(new X500Principal("CN=HCUBasicKey"))
                    .setSerialNumber(BigInteger.TEN)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();        
    
                KeyPairGenerator gen = null;
                gen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                gen.initialize(spec);
                gen.generateKeyPair();
    
                }
    
                RSAPublicKey publicKey = null;
                KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("HCUBasicKey", null);
                // The public key comes from the self-signed certificate stored with the pair.
                publicKey = (RSAPublicKey) entry.getCertificate().getPublicKey();
    
                Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                input.init(Cipher.ENCRYPT_MODE, publicKey);
    
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, input);
                // close() runs doFinal. PKCS#1 padding limits input to the key size in bytes minus
                // 11, so longer input fails and null is returned.
                cipherOutputStream.write(strVal.getBytes("UTF-8"));
                cipherOutputStream.close();
    
                byte[] vals = outputStream.toByteArray();
                // DEFAULT encoding adds line breaks, which decryptString's DEFAULT decoding
                // accepts.
                encryptedBase64 = Base64.encodeToString(vals, Base64.DEFAULT);
            }
            // AES
            else {
                int opmode = Cipher.ENCRYPT_MODE;
                byte[] keyBytes = deriveKeyBytes();
                SecretKey keySpec = new SecretKeySpec(keyBytes, "AES/GCM/NoPadding");
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); 
                // The provider generates a random IV, which is stored next to the ciphertext
                // because the derived key is the same on every call.
                cipher.init(opmode, keySpec);
                byte[] dataIV = cipher.getIV();
                String encodedIV = Base64.encodeToString(dataIV, Base64.NO_WRAP);
                cipher.getProvider();
             
                byte[] clearBytes = strVal.getBytes("UTF-8");
                byte[] encryptedBytes = cipher.doFinal(clearBytes);
                encryptedBase64 = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
                // '|' is not in the Base64 alphabet, so decryptString can split on it without
                // ambiguity; the result looks like "<iv>|<ciphertext>".
                encryptedBase64 = encodedIV + "|" + encryptedBase64;       
            }
        }
        catch (Exception e){
            // Any failure leaves encryptedBase64 null, and callers receive null.
            String err = e.getMessage();
        }
            return encryptedBase64;
    }
    
}
