/*
 * Wraps a SharedPreferences store so that every scalar value is written as AES-encrypted,
 * Base64-encoded text and read back by decoding and parsing it. The key lives in a static byte
 * array shared by all instances. generateKeyBytes must derive that key from a salt with PBKDF2
 * before any encrypt or decrypt call, otherwise SecretKeySpec rejects the null key. The inner
 * Editor turns each typed value into its string form and stores the ciphertext through the
 * delegate's editor. The getters fall back to the caller's default when a key is absent or cannot
 * be decrypted or parsed. Key names are stored unchanged.
 */
package com.dalrotia.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class ObscuredSharedPreferences implements android.content.SharedPreferences {

	protected SharedPreferences delegate;
	protected Context context;

	protected static final String password = "PLACEHOLDER_PASSWORD";

	protected static final String UTF8 = "utf-8";
	/**
	 * This field is static, so a key derived for one salt serves every instance until it is
	 * replaced.
	 */
	private static byte[] keyBytes;
	/**
	 * Derived key length in bits, giving a 16-byte AES key.
	 */
	private static int keySize = 128;
	/**
	 * PBKDF2 iteration count. Changing it or keySize changes the derived key, so values already
	 * stored would no longer decrypt.
	 */
	private static int iterations = 65536;

	public static byte[] getKeyBytes() {
		return keyBytes;
	}

	public static void setKeyBytes(byte[] keyBytes) {
		ObscuredSharedPreferences.keyBytes = keyBytes;
	}
	public ObscuredSharedPreferences(Context context,
			SharedPreferences delegate) {
		this.delegate = delegate;
		this.context = context;
	}

	/**
	 * Every put goes through encrypt and putString, so all types share string storage and a getter
	 * must match the type that was put. For example, int 5 is stored as encrypted "5", and
	 * getBoolean on it parses to false.
	 */
	public class Editor implements SharedPreferences.Editor {
		protected SharedPreferences.Editor delegate;

		public Editor() {
			this.delegate = ObscuredSharedPreferences.this.delegate.edit();
		}



		@Override
		public Editor putBoolean(String key, boolean value) {
			// An encryption failure is printed and the entry is skipped, so a later commit still
			// succeeds without it.
			try {
				delegate.putString(key, encrypt(Boolean.toString(value)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return this;
		}

		@Override
		public Editor putFloat(String key, float value) {
			try {
				delegate.putString(key, encrypt(Float.toString(value)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return this;
		}

		@Override
		public Editor putInt(String key, int value) {
			try {
				delegate.putString(key, encrypt(Integer.toString(value)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return this;
		}

		@Override
		public Editor putLong(String key, long value) {
			try {
				delegate.putString(key, encrypt(Long.toString(value)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return this;
		}

		@Override
		public Editor putString(String key, String value) {
			try {
				delegate.putString(key, encrypt(value));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return this;
		}

		@Override
		public void apply() {
			delegate.apply();
		}

		@Override
		public Editor clear() {
			delegate.clear();
			return this;
		}

		@Override
		public boolean commit() {
			return delegate.commit();
		}

		@Override
		public Editor remove(String s) {
			delegate.remove(s);
			return this;
		}

		@Override
		public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
			return null;
		}
	}

	public Editor edit() {
		return new Editor();
	}

	@Override
	public Map<String, ?> getAll() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean getBoolean(final String key, final boolean defValue) {
		// A missing key returns defValue directly, and a decrypt or parse failure also leaves
		// defValue.
		boolean v = defValue;
		final String encrypted = delegate.getString(key, null);
		if (encrypted != null) {
			try {
				v = Boolean.parseBoolean(decrypt(encrypted));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return v;
	}

	@Override
	public float getFloat(final String key, final float defValue) {
		float v = defValue;
		final String encrypted = delegate.getString(key, null);
		if (encrypted != null) {
			// NumberFormatException is caught separately but handled like any other failure,
			// leaving defValue in place.
			try {
				v = Float.parseFloat(decrypt(encrypted));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return v;
	}

	@Override
	public int getInt(final String key, final int defValue) {
		int v = defValue;
		final String encrypted = delegate.getString(key, null);
		if (encrypted != null) {
			try {
				v = Integer.parseInt(decrypt(encrypted));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return v;
	}

	@Override
	public long getLong(final String key, final long defValue) {
		long v = defValue;
		final String encrypted = delegate.getString(key, null);
		if (encrypted != null) {
			try {
				v = Long.parseLong(decrypt(encrypted));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return v;
	}

	@Override
	public String getString(final String key, String defValue) {
		String v = defValue;
		final String encrypted = delegate.getString(key, null);
		if (encrypted != null) {
			try {
				v =  decrypt(encrypted);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return v;
	}



	@Override
	public boolean contains(String s) {
		// Key names are not encrypted, so the raw delegate answers this directly.
		return delegate.contains(s);
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(
			OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
		delegate.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(
			OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
		delegate.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
	}

	/**
	 * Each call builds a new SecretKeySpec from the current static key, so the key must already be
	 * set. The output uses Base64 DEFAULT, which inserts line breaks, and decrypt reads it back
	 * with the same flag.
	 */
	public static String encrypt(String text) throws Exception {
		System.out.println("encryption starts");
		Key key = new SecretKeySpec(keyBytes, "AES");
		// PKCS5 padding rounds the UTF-8 length up to the next multiple of 16 bytes, e.g. 5 bytes
		// become 16 and 16 bytes become 32.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] encrypted = cipher.doFinal(text.getBytes(UTF8));
		return Base64.encodeToString(encrypted, Base64.DEFAULT);
	}

	public static String decrypt(final String base64EncodedEncryptedData)  throws Exception {
		Key key = new SecretKeySpec(keyBytes, "AES");
		byte []   decryptedData = null;
		
		final byte[] encryptedData = Base64.decode(base64EncodedEncryptedData, Base64.DEFAULT);
		
		final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);

		// Block or padding errors, such as from a key that differs from the one used to encrypt,
		// are printed and rethrown so the calling getter falls back to its default.
		try {
			decryptedData = cipher.doFinal(encryptedData);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			throw e;

		} catch (BadPaddingException e) {
			e.printStackTrace();
			throw e;

		}
		
		return new String(decryptedData, UTF8);
	}

	/**
	 * The salt string is turned back into bytes with the platform charset and combined with the
	 * constant password field. If derivation fails, the previous static key stays in place.
	 */
	public void generateKeyBytes(Salt salt) {
		byte[] saltBytes = salt.getValue().getBytes();
		SecretKeyFactory factory;
		try {
			PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(),  saltBytes, iterations,
					keySize);
			factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1And8bit");
			setKeyBytes(factory.generateSecret(keySpec).getEncoded());
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();

		}

	}

	/**
	 * Sixteen random bytes become a String in the default charset and are paired with id 1, the
	 * row that DatabaseHandler uses. generateKeyBytes later converts this same String back into
	 * bytes.
	 */
	public Salt generateSalt() {
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		String saltString = new String(salt);
		return new Salt(1, saltString);

	}

	@Override
	public Set<String> getStringSet(String key, Set<String> defValues) {
		return null;
	}

}
