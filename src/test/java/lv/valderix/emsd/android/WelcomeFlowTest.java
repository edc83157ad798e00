package lv.valderix.emsd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import lv.valderix.emsd.android.Utility.ObscuredSharedPreferences;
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
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity first = Started(main, WelcomeFirstScreenActivity.class);
		Activity second = Forward(first, R.id.btnFirstScreenGoForward, WelcomeSecondScreenActivity.class);
		Activity third = Forward(second, R.id.btnSecondScreenGoForward, WelcomeThirdScreenActivity.class);
		Activity fourth = Forward(third, R.id.btnThirdScreenGoForward, WelcomeFourthScreenActivity.class);

		for (Activity screen : new Activity[] { first, second, third, fourth })
		{
			assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertFalse(screen.isFinishing());
		}

		EditText phoneNumber = fourth.findViewById(R.id.txtWelcomScreenPhoneNumber);
		phoneNumber.setText("1234567");
		fourth.findViewById(R.id.btnFourthScreenGoForward).performClick();
		assertEquals(fourth.getString(R.string.WelcomeFourthPhoneNumberTooShort), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(fourth).getNextStartedActivity());

		phoneNumber.setText("12345678");
		Activity mainAgain = Forward(fourth, R.id.btnFourthScreenGoForward, MainActivity.class);
		SharedPreferences prefs = new ObscuredSharedPreferences(main, PreferenceManager.getDefaultSharedPreferences(main));
		assertEquals("12345678", prefs.getString("pref_PhoneNumber", ""));
		assertFalse(prefs.getBoolean("pref_IsFirstLoad", true));

		// The main screen now sets up its buttons instead of opening the welcome screens again.
		assertNull(shadowOf(mainAgain).getNextStartedActivity());
		mainAgain.findViewById(R.id.btnCallEmergency).performClick();
		assertEquals(EmergencyCall.class.getName(), shadowOf(mainAgain).getNextStartedActivity().getComponent().getClassName());
	}

	private static Activity Forward(Activity screen, int button, Class<? extends Activity> next)
	{
		screen.findViewById(button).performClick();
		return Started(screen, next);
	}

	private static Activity Started(Activity screen, Class<? extends Activity> next)
	{
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(next.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(next, intent).setup().get();
	}
}
