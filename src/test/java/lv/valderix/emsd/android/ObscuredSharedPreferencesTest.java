/*
 * Checks the ObscuredSharedPreferences wrapper against the plain default SharedPreferences it
 * writes into. Values put through the wrapper must not appear as plain text underneath, yet must
 * read back unchanged. Missing, undecodable or null values must behave like absent ones.
 */
package lv.valderix.emsd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lv.valderix.emsd.android.Utility.ObscuredSharedPreferences;

@RunWith(RobolectricTestRunner.class)
public class ObscuredSharedPreferencesTest
{
	private final Context _context = RuntimeEnvironment.getApplication();
	/**
	 * Robolectric gives each test a fresh application, so these prefs start empty and one test
	 * never sees another's values.
	 */
	private final SharedPreferences _plain = PreferenceManager.getDefaultSharedPreferences(_context);
	private final SharedPreferences _obscured = new ObscuredSharedPreferences(_context, _plain);

	@Test
	public void storesValuesObscuredAndReadsThemBack()
	{
		_obscured.edit().putString("pref_PhoneNumber", "29123456").putBoolean("pref_IsFirstLoad", false).commit();

		String stored = _plain.getString("pref_PhoneNumber", "");
		assertFalse(stored.contains("29123456"));
		// Reading a boolean key with getString would throw ClassCastException, so this line also
		// shows that the wrapper keeps booleans as strings underneath.
		assertFalse(_plain.getString("pref_IsFirstLoad", "").contains("false"));
		assertEquals("29123456", _obscured.getString("pref_PhoneNumber", ""));
		assertFalse(_obscured.getBoolean("pref_IsFirstLoad", true));

		// A random IV makes each write differ, and a fresh wrapper reads the same value.
		_obscured.edit().putString("pref_PhoneNumber", "29123456").commit();
		assertFalse(stored.equals(_plain.getString("pref_PhoneNumber", "")));
		assertEquals("29123456", new ObscuredSharedPreferences(_context, _plain).getString("pref_PhoneNumber", ""));
	}

	@Test
	public void missingNullOrUnreadableValuesGiveTheDefault()
	{
		assertEquals("none", _obscured.getString("pref_FirstName", "none"));
		assertTrue(_obscured.getBoolean("pref_IsFirstLoad", true));

		_plain.edit().putString("pref_FirstName", "plain text").commit();
		// Text written straight into the plain prefs cannot be decoded, and it yields the default
		// rather than an error.
		assertEquals("none", _obscured.getString("pref_FirstName", "none"));

		_obscured.edit().putString("pref_LastName", "Berzina").commit();
		// Putting null removes the key underneath instead of storing an encoded null.
		_obscured.edit().putString("pref_LastName", null).commit();
		assertFalse(_plain.contains("pref_LastName"));
	}
}
