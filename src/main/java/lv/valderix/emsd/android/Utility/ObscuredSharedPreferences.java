/*
 * Stores preference values encrypted while keys, listeners and the saving of edits pass straight
 * to the wrapped SharedPreferences. Every typed getter goes through Read, which decrypts the
 * delegate's string, and every typed put goes through ObscuredEditor.putString, which encrypts the
 * text form, so numbers and booleans sit in the delegate as strings. Edits reach the delegate only
 * when commit or apply is called on the editor that edit returned.
 */
package lv.valderix.emsd.android.Utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps the given preferences so that every value is stored AES encrypted, as Base64 text of a
 * random IV followed by the cipher text. Keys stay plain. The cipher key is the MD5 hex of the
 * package name and the device's ANDROID_ID, so the stored values only read back on this device.
 * A value that does not decrypt reads as the default.
 */
public class ObscuredSharedPreferences implements SharedPreferences
{
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	/**
	 * Encrypt and Decrypt both depend on this: the first 16 bytes of every stored value are the
	 * IV, which is also the AES block size.
	 */
	private static final int IV_LENGTH = 16;

	private final SharedPreferences _delegate;
	/**
	 * Built once per instance, so an instance built with another package name or ANDROID_ID can't
	 * read values written before.
	 */
	private final SecretKeySpec _key;

	public ObscuredSharedPreferences(Context context, SharedPreferences delegate)
	{
		_delegate = delegate;
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The UTF-8 bytes of the hash text, not the decoded hash, become the AES key.
		_key = new SecretKeySpec(Utility.HashString(context.getPackageName() + androidId)
				.getBytes(StandardCharsets.UTF_8), "AES");
	}

	private String Encrypt(String value)
	{
		try
		{
			byte[] iv = new byte[IV_LENGTH];
			// A fresh IV on each write makes the same value stored twice give different text. For
			// example, "29000" pads to one 16-byte block, which with the IV makes 32 bytes and 44
			// Base64 characters.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, _key, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));

			byte[] result = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, result, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(result, Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			// A failed write surfaces as an unchecked exception through putString, unlike a failed
			// read, which becomes null.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns null when there is no value or it does not decrypt.
	 */
	private String Decrypt(String value)
	{
		if (value == null)
		{
			return null;
		}

		try
		{
			// Bad Base64, data shorter than 16 bytes or a padding check that fails under this key
			// all throw and end in the catch below.
			byte[] data = Base64.decode(value, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, _key, new IvParameterSpec(data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private String Read(String key)
	{
		// Asking the delegate with a null default means an absent key and an undecryptable value
		// both reach the getters as null.
		return Decrypt(_delegate.getString(key, null));
	}

	@Override
	public Map<String, ?> getAll()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String getString(String key, String defValue)
	{
		String value = Read(key);
		// A stored empty string is not null, so it comes back as "" rather than as the default.
		return value == null ? defValue : value;
	}

	@Override
	public Set<String> getStringSet(String key, Set<String> defValues)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int getInt(String key, int defValue)
	{
		String value = Read(key);
		// Only null falls back to the default; a decrypted text that isn't an int makes parseInt
		// throw NumberFormatException.
		return value == null ? defValue : Integer.parseInt(value);
	}

	@Override
	public long getLong(String key, long defValue)
	{
		String value = Read(key);
		return value == null ? defValue : Long.parseLong(value);
	}

	@Override
	public float getFloat(String key, float defValue)
	{
		String value = Read(key);
		return value == null ? defValue : Float.parseFloat(value);
	}

	@Override
	public boolean getBoolean(String key, boolean defValue)
	{
		String value = Read(key);
		// parseBoolean gives false for any text other than "true", ignoring case.
		return value == null ? defValue : Boolean.parseBoolean(value);
	}

	@Override
	public boolean contains(String key)
	{
		// Checks the raw key, so this is true even for a value that no longer decrypts, while the
		// getters return the default for it.
		return _delegate.contains(key);
	}

	@Override
	public Editor edit()
	{
		return new ObscuredEditor(_delegate.edit());
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
	{
		// Listeners are registered on the delegate and are told the plain key.
		_delegate.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
	{
		_delegate.unregisterOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Writes every value encrypted through the wrapped editor; a null string removes the key.
	 */
	public class ObscuredEditor implements Editor
	{
		private final Editor _editor;

		private ObscuredEditor(Editor editor)
		{
			_editor = editor;
		}

		@Override
		public Editor putString(String key, String value)
		{
			if (value == null)
			{
				// A null value removes the key, so later reads return their defaults.
				_editor.remove(key);
			}
			else
			{
				_editor.putString(key, Encrypt(value));
			}

			// Returning this rather than the wrapped editor's result keeps chained puts going
			// through encryption.
			return this;
		}

		@Override
		public Editor putStringSet(String key, Set<String> values)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Editor putInt(String key, int value)
		{
			// Numbers and booleans are stored as their String.valueOf text and parsed back by the
			// getters; for example, 42 is stored as "42".
			return putString(key, String.valueOf(value));
		}

		@Override
		public Editor putLong(String key, long value)
		{
			return putString(key, String.valueOf(value));
		}

		@Override
		public Editor putFloat(String key, float value)
		{
			return putString(key, String.valueOf(value));
		}

		@Override
		public Editor putBoolean(String key, boolean value)
		{
			return putString(key, String.valueOf(value));
		}

		@Override
		public Editor remove(String key)
		{
			_editor.remove(key);
			return this;
		}

		@Override
		public Editor clear()
		{
			_editor.clear();
			return this;
		}

		@Override
		public boolean commit()
		{
			// Nothing reaches the delegate until commit or apply.
			return _editor.commit();
		}

		@Override
		public void apply()
		{
			_editor.apply();
		}
	}
}
