/*
 * Checks the main screen. Each button starts its screen, and back starts the home screen. The
 * three notification areas and their separator follow the location provider, the stored phone
 * number and the network state, and each area opens its own help article. A stored number one
 * digit short sends the user to settings, where a dialog shows the hint. AssertShown ties the
 * separator to whether any area shows, and Article reads which article the help intent names.
 */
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
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import lv.valderix.emsd.android.Constants.Constants;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void buttonsOpenTheirScreensAndBackGoesHome()
	{
		Host.Registered("12345678").commit();
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		Host.Tapped(main, R.id.btnCallEmergency, EmergencyCall.class);
		Host.Tapped(main, R.id.btnCallCareGiver, CareGiverActivity.class);
		// The help button opens the same screen every time and names the article in an intent
		// extra.
		assertEquals("index.html", Article(main, R.id.btnGoToInfoAndHelp));
		Host.Tapped(main, R.id.btnGoToSettings, PreferencesActivity.class);

		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void notificationAreasFollowTheirFaults()
	{
		Host.Registered("12345678").commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		AssertShown(main, false, false, false);

		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network plus the connectivity broadcast, delivered when the looper idles, is
		// what makes the connection area show.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		AssertShown(main, false, false, true);

		shadowOf(Host.Location()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Seven digits count as invalid, while eight digits pass.
		Host.Registered("1234567").commit();
		// Pause and resume make the screen check GPS and the number again; the network area stays
		// because no broadcast has restored the connection.
		controller.pause().resume();
		AssertShown(main, true, true, true);

		assertEquals("gps.html", Article(main, R.id.CoordinatesErrorMain));
		assertEquals("phone.html", Article(main, R.id.PhoneNumberErrorMain));
		assertEquals("www.html", Article(main, R.id.InternetConnectionErrorMain));

		shadowOf(Host.Location()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Host.Registered("12345678").commit();
		controller.pause().resume();
		// Restoring GPS and an eight-digit number clears both areas after a resume, but the
		// connection area stays.
		AssertShown(main, false, false, true);
	}

	@Test
	public void aShortStoredNumberOpensSettingsWithTheHint()
	{
		Host.Registered("1234567").commit();
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		// Setup uses the intent that the main screen started by itself at launch.
		Robolectric.buildActivity(PreferencesActivity.class, Host.Started(main, PreferencesActivity.class)).setup();
		assertEquals(main.getString(R.string.PreferencesNoPhoneNumberFoundMessage),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private static void AssertShown(Activity main, boolean coordinates, boolean phoneNumber, boolean connection)
	{
		assertEquals(coordinates, main.findViewById(R.id.CoordinatesErrorMain).getVisibility() == View.VISIBLE);
		assertEquals(phoneNumber, main.findViewById(R.id.PhoneNumberErrorMain).getVisibility() == View.VISIBLE);
		assertEquals(connection, main.findViewById(R.id.InternetConnectionErrorMain).getVisibility() == View.VISIBLE);
		// The separator shows exactly when at least one area does.
		assertEquals(coordinates || phoneNumber || connection,
				main.findViewById(R.id.ErrorElementsSeparator).getVisibility() == View.VISIBLE);
	}

	/** The help article that tapping the view opens. */
	private static String Article(Activity main, int view)
	{
		return Host.Tapped(main, view, InfoAndHelpActivity.class).getStringExtra(Constants.InfoAndHelpOpenLinkKey);
	}
}
