package lv.valderix.emsd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import lv.valderix.emsd.android.Constants.Constants;
import lv.valderix.emsd.android.Utility.ObscuredSharedPreferences;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private final Context _context = RuntimeEnvironment.getApplication();

	@Test
	public void buttonsOpenTheirScreensAndBackGoesHome()
	{
		StorePhoneNumber("12345678");
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		Click(main, R.id.btnCallEmergency, EmergencyCall.class);
		Click(main, R.id.btnCallCareGiver, CareGiverActivity.class);
		assertEquals("index.html", Click(main, R.id.btnGoToInfoAndHelp, InfoAndHelpActivity.class)
				.getStringExtra(Constants.InfoAndHelpOpenLinkKey));
		Click(main, R.id.btnGoToSettings, PreferencesActivity.class);

		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void notificationAreasFollowTheirFaults()
	{
		StorePhoneNumber("12345678");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		AssertShown(main, false, false, false);

		ConnectivityManager connectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		_context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		AssertShown(main, false, false, true);

		LocationManager location = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		StorePhoneNumber("1234567");
		controller.pause().resume();
		AssertShown(main, true, true, true);

		assertEquals("gps.html", Click(main, R.id.CoordinatesErrorMain, InfoAndHelpActivity.class)
				.getStringExtra(Constants.InfoAndHelpOpenLinkKey));
		assertEquals("phone.html", Click(main, R.id.PhoneNumberErrorMain, InfoAndHelpActivity.class)
				.getStringExtra(Constants.InfoAndHelpOpenLinkKey));
		assertEquals("www.html", Click(main, R.id.InternetConnectionErrorMain, InfoAndHelpActivity.class)
				.getStringExtra(Constants.InfoAndHelpOpenLinkKey));

		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		StorePhoneNumber("12345678");
		controller.pause().resume();
		AssertShown(main, false, false, true);
	}

	@Test
	public void aShortStoredNumberOpensSettingsWithTheHint()
	{
		StorePhoneNumber("1234567");
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());

		Robolectric.buildActivity(PreferencesActivity.class, settings).setup();
		assertEquals(main.getString(R.string.PreferencesNoPhoneNumberFoundMessage),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private void StorePhoneNumber(String phoneNumber)
	{
		new ObscuredSharedPreferences(_context, PreferenceManager.getDefaultSharedPreferences(_context)).edit()
				.putBoolean("pref_IsFirstLoad", false).putString("pref_PhoneNumber", phoneNumber).commit();
	}

	private static void AssertShown(Activity main, boolean coordinates, boolean phoneNumber, boolean connection)
	{
		assertEquals(coordinates, main.findViewById(R.id.CoordinatesErrorMain).getVisibility() == View.VISIBLE);
		assertEquals(phoneNumber, main.findViewById(R.id.PhoneNumberErrorMain).getVisibility() == View.VISIBLE);
		assertEquals(connection, main.findViewById(R.id.InternetConnectionErrorMain).getVisibility() == View.VISIBLE);
		assertEquals(coordinates || phoneNumber || connection,
				main.findViewById(R.id.ErrorElementsSeparator).getVisibility() == View.VISIBLE);
	}

	private static Intent Click(Activity main, int view, Class<? extends Activity> next)
	{
		main.findViewById(view).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(next.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
