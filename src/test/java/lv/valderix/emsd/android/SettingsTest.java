/*
 * Drives the settings screen under Robolectric. Each test opens PreferencesActivity through the
 * main screen's settings button, edits preferences by their position in the list, and reads the
 * result back through the SharedPreferences that Host.Settings() returns. Refused input is checked
 * through the latest alert dialog and the editor that reopens after it. Leaving the screen is
 * checked through the dialogs that Up and Back raise. Contact picking is served by a content
 * provider registered under the contacts authority, and the location panel uses a Geocoder shadow
 * so that a simulated fix yields a fixed address.
 */
package lv.valderix.emsd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * The tall screen qualifier leaves room for every preference row. ListView only builds child views
 * for rows on screen, so without it getChildAt(9) in the contact test could return null.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SettingsTest
{
	private final SharedPreferences _prefs = Host.Settings();

	@Before
	public void setUp()
	{
		// Commits a valid eight-digit phone number before each test. The refusal test relies on it
		// to show that a refused phone leaves "29123456" in place.
		Host.Registered("29123456").commit();
		Host.ForgetLocation();
	}

	@Test
	public void enteredValuesAreStoredObscuredAndShownAsSummaries()
	{
		// Rows are addressed by list position: 2 is the phone number, 3 the first name, 5 the
		// person code, 8 the care giver's phone and 9 the contact pick. Reordering the preference
		// screen breaks these indices.
		ActivityController<PreferencesActivity> settings = OpenFromMainScreen();
		Edit(settings.get(), 2, "29876543");
		Edit(settings.get(), 3, "Anna");
		Edit(settings.get(), 5, "323456-78906");

		assertEquals("29876543", _prefs.getString("pref_PhoneNumber", ""));
		assertEquals("Anna", _prefs.getString("pref_FirstName", ""));
		// The dash typed in "323456-78906" is dropped when the value is stored, leaving eleven
		// digits, while the summary below keeps the dashed form.
		assertEquals("32345678906", _prefs.getString("pref_PersonCode", ""));
		assertEquals("323456-78906", Preference(settings.get(), "pref_PersonCode").getSummary().toString());
	}

	@Test
	public void aRefusedValueReopensTheEditorOfThatPreference()
	{
		PreferencesActivity settings = OpenFromMainScreen().get();
		// An empty phone gets the incorrect-number message, while seven digits such as "2912345"
		// get the too-short one; eight digits pass, as setUp shows.
		AssertRefused(settings, 2, "pref_PhoneNumber", "", R.string.PreferencePhoneNumberIncorrectAlertDialogMessage);
		AssertRefused(settings, 2, "pref_PhoneNumber", "2912345", R.string.PreferencePhoneNumberTooShortAlertDialogTitle);
		// Only the last digit differs from the accepted "323456-78906", so this value is refused
		// on its check digit alone.
		AssertRefused(settings, 5, "pref_PersonCode", "323456-78907", R.string.PreferencePersonCodeIncorrectAlertDialogMessage);
		// The care giver's phone in row 8 is held to the same seven-digit length limit as the
		// user's own number.
		AssertRefused(settings, 8, "pref_CareGiverPhoneNumber", "2900000", R.string.PreferencePhoneNumberTooShortAlertDialogTitle);

		// Refused values never reach storage: the phone keeps setUp's value and the other two stay
		// empty.
		assertEquals("29123456", _prefs.getString("pref_PhoneNumber", ""));
		assertEquals("", _prefs.getString("pref_PersonCode", ""));
		assertEquals("", _prefs.getString("pref_CareGiverPhoneNumber", ""));
	}

	@Test
	public void personCodeKeepsTheDashAfterTheSixthDigitWhileTyping()
	{
		// The editor view is reached through the preference itself, so no dialog needs to be open.
		// Each digit is inserted at the cursor, as a keyboard would do.
		EditText code = Preference(OpenFromMainScreen().get(), "pref_PersonCode").getEditText();
		for (char digit : "32345678906".toCharArray())
			code.getText().insert(code.getSelectionStart(), String.valueOf(digit));

		// A dash appears after the sixth digit and the cursor follows the typed text, ending at
		// 12: eleven digits plus one dash.
		assertEquals("323456-78906", code.getText().toString());
		assertEquals(12, code.getSelectionStart());
	}

	@Test
	public void anEmptyPhoneNumberIsTakenFromTheLine()
	{
		_prefs.edit().putString("pref_PhoneNumber", "").commit();
		shadowOf((TelephonyManager) Host.App().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("29111222");
		OpenFromMainScreen();
		assertEquals("29111222", _prefs.getString("pref_PhoneNumber", ""));
	}

	@Test
	public void backAndUpAreHeldWhileThePhoneNumberOrPersonCodeIsWrong()
	{
		// Storage is written directly while the screen stays open, so Up and Back are judged on
		// what is stored at the moment they are pressed.
		_prefs.edit().putString("pref_PhoneNumber", "2912345").commit();
		PreferencesActivity settings = OpenFromMainScreen().get();
		// AssertHeld presses Up and Back. Both must be consumed and show this message, and the
		// activity must stay open.
		AssertHeld(settings, R.string.PreferencePhoneNumberTooShortAlertDialogTitle);

		_prefs.edit().putString("pref_PhoneNumber", "").commit();
		AssertHeld(settings, R.string.PreferencePhoneNumberIncorrectAlertDialogMessage);

		_prefs.edit().putString("pref_PhoneNumber", "29123456").putString("pref_PersonCode", "32345678907").commit();
		AssertHeld(settings, R.string.PreferencePersonCodeIncorrectAlertDialogMessage);

		_prefs.edit().putString("pref_PersonCode", "32345678906").commit();
		// Keeps the last dialog so the end of the test can prove that, with valid values, Up and
		// Back raise no new one.
		Dialog shown = ShadowAlertDialog.getLatestDialog();
		// With both values valid, Up is no longer consumed and returns false.
		assertFalse(settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		// Back is sent as a down and up pair through dispatchKeyEvent, the path a real key takes,
		// and this time the activity finishes.
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(settings.isFinishing());
		assertEquals(shown, ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void aPickedContactFillsTheCareGiver()
	{
		// Registers Contacts under the contacts authority, so its rows answer the URIs given in
		// the pick results below.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		PreferencesActivity settings = OpenFromMainScreen().get();
		ListView list = settings.findViewById(android.R.id.list);
		// Row 9 starts an ACTION_PICK for a result instead of opening a text editor.
		list.getChildAt(9).performClick();
		Intent pick = shadowOf(settings).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// Contact 8 has only "+371 20", which is five digits once the plus and space are gone. A
		// too-short toast appears and nothing is stored.
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/8")));
		// Idling the main looper lets any work queued by the result run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(settings.getString(R.string.PreferencePhoneNumberTooShortAlertDialogTitle), ShadowToast.getTextOfLatestToast());
		assertEquals("", _prefs.getString("pref_CareGiverPhoneNumber", ""));

		// Contact 7 has one empty number row and one "+371 2000 0000" row. The stored value is its
		// eleven digits, 37120000000, and the display name fills the care giver's name.
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("37120000000", _prefs.getString("pref_CareGiverPhoneNumber", ""));
		assertEquals("Anna Liepa", _prefs.getString("pref_CareGiverFirstNameLastName", ""));
	}

	/** The contacts app's provider, as far as the pick reads it: the phone rows of each contact. */
	public static class Contacts extends ContentProvider
	{
		/**
		 * Each row holds the contact id, the number and the display name, all as strings.
		 */
		private static final Object[][] PHONES = {
				{ "7", "", "Anna Liepa" }, { "7", "+371 2000 0000", "Anna Liepa" }, { "8", "+371 20", "Juris Ozols" } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			MatrixCursor cursor = new MatrixCursor(new String[] { Phone.CONTACT_ID, Phone.DATA, Phone.DISPLAY_NAME });

			// Filters on the first selection argument only, compared with the contact id text; the
			// URI, projection, selection and sort order are ignored. A null selectionArgs throws
			// NullPointerException.
			for (Object[] phone : PHONES)
				if (phone[0].equals(selectionArgs[0]))
					cursor.addRow(phone);

			// An id with no rows gives an empty cursor, not null.
			return cursor;
		}

		/**
		 * onCreate returns true so the provider counts as loaded; the write methods change nothing
		 * and report no rows.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}

	@Test
	@Config(shadows = KnownAddress.class)
	public void theLocationPanelShowsWaitingTheFixOrLocationOff() throws Exception
	{
		ActivityController<PreferencesActivity> controller = OpenFromMainScreen();
		PreferencesActivity settings = controller.get();
		// Before any fix, the panel shows the getting-first-time view.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.CoordinatesGettingFirstTime).getVisibility());
		settings.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));

		// Feeds the point 56.95, 24.1, then polls until the OK view is visible or the limit of
		// 5000 runs out.
		Host.SimulateFix(56.95, 24.1);
		Host.Await(() -> settings.findViewById(R.id.CoordinatesOk).getVisibility() == View.VISIBLE, 5000);
		assertEquals(View.GONE, settings.findViewById(R.id.CoordinatesGettingFirstTime).getVisibility());
		// Coordinates are shown with six decimals and separated by one space, so 56.95 becomes
		// "56.950000".
		assertEquals("56.950000 24.100000", ((TextView) settings.findViewById(R.id.txtSettingsCoordinates)).getText().toString());
		// The address text joins the shadow's admin area and first address line with a comma and a
		// space.
		assertEquals("Riga, Brivibas iela 1", ((TextView) settings.findViewById(R.id.txtSettingsAddressText)).getText().toString());

		// With GPS turned off, a pause and resume must bring up the error view and hide the OK
		// view.
		shadowOf(Host.Location()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		controller.pause().resume();
		Host.Await(() -> settings.findViewById(R.id.CoordinatesError).getVisibility() == View.VISIBLE, 5000);
		assertEquals(View.GONE, settings.findViewById(R.id.CoordinatesOk).getVisibility());
	}

	/** The geocoding service's part: one address for any point. */
	@Implements(Geocoder.class)
	public static class KnownAddress
	{
		/**
		 * Replaces Geocoder.getFromLocation for this test. The point and maxResults are ignored,
		 * so any fix resolves to the same single address.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
		{
			Address address = new Address(Locale.US);
			address.setAdminArea("Riga");
			address.setAddressLine(0, "Brivibas iela 1");
			return Collections.singletonList(address);
		}
	}

	/**
	 * Up must be consumed and show the given message; the dialog is then dismissed so that it does
	 * not stay open over the Back check.
	 */
	private static void AssertHeld(PreferencesActivity settings, int message)
	{
		assertTrue(settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals(settings.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Back is sent through onKeyDown directly. It must be consumed, show the same message and
		// leave the activity unfinished.
		assertTrue(settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(settings.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertFalse(settings.isFinishing());
	}

	/**
	 * Enters a value that must be refused and checks the refusal message. After the refusal is
	 * confirmed, the preference's own editor must reopen, still holding the refused text, so the
	 * user can correct it.
	 */
	private void AssertRefused(PreferencesActivity settings, int row, String key, String value, int message)
	{
		Edit(settings, row, value);
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(message), shadowOf(refusal).getMessage().toString());
		// Pressing the alert's positive button and idling the looper is what lets the editor
		// reopen before it is checked.
		refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The editor is taken from the preference by key rather than from the latest dialog, so
		// the check proves the right preference reopened.
		Dialog editor = Preference(settings, key).getDialog();
		assertTrue(editor.isShowing());
		assertEquals(value, ((EditText) editor.findViewById(android.R.id.edit)).getText().toString());
		editor.dismiss();
	}

	private static ActivityController<PreferencesActivity> OpenFromMainScreen()
	{
		// Sets up MainActivity, taps its settings button and, through Host.Open, gets a controller
		// for the PreferencesActivity that was started. Tests use that controller to pause and
		// resume the screen.
		return Host.Open(Robolectric.buildActivity(MainActivity.class).setup(), R.id.btnGoToSettings, PreferencesActivity.class);
	}

	/** Taps the row, types the value into its editor and presses OK. */
	private static void Edit(PreferencesActivity settings, int row, String value)
	{
		ListView list = settings.findViewById(android.R.id.list);
		// The shadow clicks the row by position; for an EditTextPreference this opens its editor
		// dialog.
		shadowOf(list).performItemClick(row);
		AlertDialog editor = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		EditText text = editor.findViewById(android.R.id.edit);
		text.setText(value);
		// The positive button is OK. Idling afterwards lets any dialog raised by validation appear
		// before the caller looks for it.
		editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static EditTextPreference Preference(PreferencesActivity settings, String key)
	{
		// The preferences live in a PreferenceFragment placed in android.R.id.content. A key whose
		// preference is not an EditTextPreference fails the cast.
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		return (EditTextPreference) fragment.findPreference(key);
	}
}
