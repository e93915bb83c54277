/*
 * Keeps string settings in a private SharedPreferences file, encrypted with an AES-256 data key.
 * That key is saved in the same file, wrapped by an RSA key pair held in the Android key store.
 * The constructor creates the key pair on first use, then unwraps the saved data key or makes and
 * saves a new one; when no data key can be set up, encrypt and decrypt return null. Each stored
 * value is the Base64 IV and the Base64 ciphertext joined by the separator. Key setup, encrypt and
 * decrypt share one class-wide lock, and the settings file is reached through DepositModel's
 * context.
 */
package app.scan;

import app.compat.KeyStoreCompat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

public class RDCKeyStore {

	/**
	 * rsaKeyPair only wraps and unwraps dataKey; dataKey encrypts the setting values.
	 */
	private KeyPair rsaKeyPair;
	private SecretKey dataKey;

	public RDCKeyStore(Context context) {
		try {
			synchronized(RDCKeyStore.class) {
				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				// Loading with null is how the Android key store is opened; it takes no stream or
				// password.
				keyStore.load(null);

				if (!keyStore.containsAlias(KEY_ALIAS)) {
					generateKeyPair(context);
				}

				// The alias entry holds the private key and the certificate whose public key wraps
				// the data key.
				final KeyStore.PrivateKeyEntry privateKeyEntry =
						(KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS, null);

				rsaKeyPair = new KeyPair(privateKeyEntry.getCertificate().getPublicKey(), privateKeyEntry.getPrivateKey());
				loadOrCreateDataKey(context);
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, so the model is still built with whatever keys were
			// set.
			Log.e("RDCFramework", "RDCKeyStore constructor exception");
			e.printStackTrace();
		}
	}


	private String decrypt(String encryptedText) {
		synchronized(RDCKeyStore.class) {
			if (dataKey == null) {
				return null;
			}

			if (encryptedText == null) {
				return null;
			}

			try {
				// Parse the iv and cipherbytes from the encrypted text
				String[] splitText = encryptedText.split(AES_ENCODING_SEPARATOR);
				if (splitText.length != 2) {
					throw new IllegalArgumentException("Invalid encypted text format");
				}

				byte[] iv = Base64.decode(splitText[0], Base64.NO_WRAP);
				byte[] cipherBytes = Base64.decode(splitText[1], Base64.NO_WRAP);

				// Needs the same CBC transformation as encrypt, and the IV saved with the value.
				Cipher cipher = Cipher.getInstance(SymmetricBlockCipherType);
				IvParameterSpec ivParams = new IvParameterSpec(iv);

				cipher.init(Cipher.DECRYPT_MODE, dataKey, ivParams);
				byte[] bytes = cipher.doFinal(cipherBytes);
				String text = new String(bytes, StandardCharsets.UTF_8);
				return text;

			} catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	private String encrypt(String text) {
		synchronized(RDCKeyStore.class) {
			if (dataKey == null) {
				return null;
			}

			if (text == null) {
				return null;
			}
			try {
				Cipher cipher = Cipher.getInstance(SymmetricBlockCipherType);
				// A new random IV of one block, 16 bytes for AES, is made for each call, so the
				// same text encrypts differently each time; it is stored beside the ciphertext
				// because decrypt needs it.
				byte[] iv = randomBytes(cipher.getBlockSize());
				IvParameterSpec ivParams = new IvParameterSpec(iv);

				cipher.init(Cipher.ENCRYPT_MODE, dataKey, ivParams);
				byte[] bytes = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
				String base64 = String.format("%s%s%s",
						Base64.encodeToString(iv, Base64.NO_WRAP),
						AES_ENCODING_SEPARATOR,
						Base64.encodeToString(bytes, Base64.NO_WRAP));
				return base64;

			} catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	private byte[] randomBytes(int count) {
		SecureRandom secureRandom = new SecureRandom();
		byte[] bytes = new byte[count];
		secureRandom.nextBytes(bytes);
		return bytes;
	}

	private void generateKeyPair(Context context) {
		Log.d("RDCFramework", "RDCKeyStore; generate keypair");

		try {
			Calendar start = new GregorianCalendar();
			Calendar end = new GregorianCalendar();
			end.add(Calendar.YEAR, 100);

			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
			// API 23 and up uses KeyGenParameterSpec with ECB and PKCS1 padding, matching
			// AsymmetricBlockCipherType. Older releases need KeyPairGeneratorSpec with a
			// self-signed certificate subject, a serial and a validity window, here from now until
			// 100 years on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				KeyStoreCompat.ensureSupported();
				kpg.initialize(new KeyGenParameterSpec.Builder(
								KEY_ALIAS,
								KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
								.setBlockModes(KeyProperties.BLOCK_MODE_ECB)
								.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
								.build());
			} else {
				kpg.initialize(new KeyPairGeneratorSpec.Builder(context)
						.setAlias(KEY_ALIAS)
						.setSubject(new X500Principal("CN=" + context.getPackageName()))
						.setSerialNumber(BigInteger.valueOf(1357913579))
						.setStartDate(start.getTime())
						.setEndDate(end.getTime())
						.build());
			}
			// The pair goes straight into the key store under KEY_ALIAS; the returned object is
			// not kept.
			kpg.generateKeyPair();

		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("RDCFramework", "RDCKeyStore; keypair generated");
	}

	 private void loadOrCreateDataKey(Context context) {
		try {
			Cipher cipher = Cipher.getInstance(AsymmetricBlockCipherType);
			SharedPreferences settings = context.getSharedPreferences( PREFERENCE_FILE_KEY, Context.MODE_PRIVATE );

			String wrappedKeyBase64 = settings.getString(PREFERENCE_DEK, null);
			if (wrappedKeyBase64 != null) {
				byte[] wrappedKey = Base64.decode(wrappedKeyBase64, Base64.NO_WRAP);
				// unwrapKey returns null on failure, which falls through to making a new key.
				dataKey = unwrapKey(cipher, wrappedKey);
			}

			if (dataKey == null) {
				// A new 256-bit AES key is wrapped with the RSA public key and saved as Base64 so
				// later runs reuse it; apply writes it in the background.
				KeyGenerator keyGen = KeyGenerator.getInstance("AES");
				keyGen.init(256);
				dataKey = keyGen.generateKey();

				byte[] wrappedKey = wrapKey(cipher);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(PREFERENCE_DEK, Base64.encodeToString(wrappedKey, Base64.NO_WRAP));
				editor.apply();
				Log.d("RDCFramework", "RDCKeyStore; encryption key generation complete");
			}
		} catch(Exception e) {
			// Rethrown unchecked; the constructor's catch then logs it.
			throw new RuntimeException(e);
		}
	}

	private SecretKey unwrapKey(Cipher cipher, byte[] wrappedKey) {
		try {
			cipher.init(Cipher.UNWRAP_MODE, rsaKeyPair.getPrivate());
			SecretKey secretKey = (SecretKey) cipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY);
			return secretKey;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private byte[] wrapKey(Cipher cipher) {
		try {
			cipher.init(Cipher.WRAP_MODE, rsaKeyPair.getPublic());
			byte[] wrappedKeyBytes = cipher.wrap(dataKey);
			return wrappedKeyBytes;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getSecureSetting(String key) {
		Context context = DepositModel.getInstance().getContext();
		SharedPreferences settings = context.getSharedPreferences( RDCKeyStore.PREFERENCE_FILE_KEY, Context.MODE_PRIVATE );
		// A missing key gives null, and decrypt passes null straight through.
		String encryptedValue = settings.getString(key, null);
		String value = decrypt(encryptedValue);
		return value;
	}

	public void putSecureSetting(String key, String value) {
		Context context = DepositModel.getInstance().getContext();
		SharedPreferences settings = context.getSharedPreferences( RDCKeyStore.PREFERENCE_FILE_KEY, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();
		// Stored in the same file that holds the wrapped data key; if encryption gives null, null
		// is passed to putString.
		editor.putString(key, encrypt(value));
		editor.apply();
	}

	public static final String RDC_SETTING_LASTACCOUNT = "settings.deposit.lastAccount";


	private static final String KEY_ALIAS = "com.alvetec.deposit.security.keyPair";
	private static final String SymmetricBlockCipherType = "AES/CBC/PKCS5Padding";
	private static final String AsymmetricBlockCipherType = "RSA/ECB/PKCS1Padding";
	/**
	 * Must stay a character outside the Base64 alphabet, or decrypt could split a value into more
	 * than two parts.
	 */
	public static final String AES_ENCODING_SEPARATOR = "]";
	private static final String PREFERENCE_DEK = "settings.security.wrappedKey";
	/**
	 * Holds both the encrypted settings and the wrapped data key.
	 */
	public static final String PREFERENCE_FILE_KEY = "RDCSettings";

}
