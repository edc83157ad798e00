/*
 * Runs the first-start path. A fresh MainActivity starts the first welcome screen, and each
 * screen's forward button opens the next. Once the fourth screen holds an eight-digit phone
 * number, that number is stored and the main screen opens again. Every welcome screen must swallow
 * Back without finishing, and the final main screen must start nothing by itself while its
 * emergency button opens EmergencyCall.
 */
package lv.valderix.emsd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import lv.valderix.emsd.android.welcomeScreen.WelcomeFirstScreenActivity;
import lv.valderix.emsd.android.welcomeScreen.WelcomeFourthScreenActivity;
import lv.valderix.emsd.android.welcomeScreen.WelcomeSecondScreenActivity;
import lv.valderix.emsd.android.welcomeScreen.WelcomeThirdScreenActivity;

@RunWith(RobolectricTestRunner.class)
public class WelcomeFlowTest
{
	@Test
	public void firstStartWalksTheWelcomeScreensAndStoresThePhoneNumber()
	{
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The first welcome screen is built from the intent that Host.Started takes from the fresh
		// main screen, so the flow begins exactly as main starts it.
		ActivityController<?> first = Robolectric.buildActivity(WelcomeFirstScreenActivity.class,
				Host.Started(main.get(), WelcomeFirstScreenActivity.class)).setup();
		ActivityController<?> second = Host.Open(first, R.id.btnFirstScreenGoForward, WelcomeSecondScreenActivity.class);
		ActivityController<?> third = Host.Open(second, R.id.btnSecondScreenGoForward, WelcomeThirdScreenActivity.class);
		ActivityController<?> fourth = Host.Open(third, R.id.btnThirdScreenGoForward, WelcomeFourthScreenActivity.class);

		for (ActivityController<?> screen : new ActivityController<?>[] { first, second, third, fourth })
		{
			Activity activity = (Activity) screen.get();
			// Back must be consumed on every screen, so a user cannot leave the welcome screens
			// before giving a number.
			assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertFalse(activity.isFinishing());
		}

		Activity last = (Activity) fourth.get();
		EditText phoneNumber = last.findViewById(R.id.txtWelcomScreenPhoneNumber);
		// Seven digits are refused with a toast and start no activity; eight digits, below, are
		// accepted.
		phoneNumber.setText("1234567");
		last.findViewById(R.id.btnFourthScreenGoForward).performClick();
		assertEquals(last.getString(R.string.WelcomeFourthPhoneNumberTooShort), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(last).getNextStartedActivity());

		phoneNumber.setText("12345678");
		MainActivity mainAgain = Host.Open(fourth, R.id.btnFourthScreenGoForward, MainActivity.class).get();
		SharedPreferences settings = Host.Settings();
		// Both values are read back through Host.Settings(), with the phone exactly as typed.
		assertEquals("12345678", settings.getString("pref_PhoneNumber", ""));
		assertFalse(settings.getBoolean("pref_IsFirstLoad", true));

		// The main screen now sets up its buttons instead of opening the welcome screens again.
		assertNull(shadowOf(mainAgain).getNextStartedActivity());
		// Host.Tapped expects the emergency button to lead to EmergencyCall, showing that the main
		// screen set up its buttons.
		Host.Tapped(mainAgain, R.id.btnCallEmergency, EmergencyCall.class);
	}
}
