package lv.valderix.emsd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import lv.valderix.emsd.android.Utility.LocationHelper;
import lv.valderix.emsd.android.Utility.ObscuredSharedPreferences;

/**
 * What the tests share: the user's settings as the app stores them, its screens started as
 * Android starts them, and the parts the host plays (the location fix, the main looper).
 */
final class Host
{
	static Context App()
	{
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences Settings()
	{
		return new ObscuredSharedPreferences(App(), PreferenceManager.getDefaultSharedPreferences(App()));
	}

	/** The welcome screens done and the user's own phone number stored; commit when done. */
	static SharedPreferences.Editor Registered(String phoneNumber)
	{
		return Settings().edit().putBoolean("pref_IsFirstLoad", false).putString("pref_PhoneNumber", phoneNumber);
	}

	/** The intent the screen started last, checked to open the given screen. */
	static Intent Started(Activity from, Class<? extends Activity> screen)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static Intent Tapped(Activity from, int view, Class<? extends Activity> screen)
	{
		from.findViewById(view).performClick();
		return Started(from, screen);
	}

	/** Taps the view, pauses the screen and sets up the screen it started. */
	static <T extends Activity> ActivityController<T> Open(ActivityController<?> from, int view, Class<T> screen)
	{
		Intent intent = Tapped(from.get(), view, screen);
		from.pause();
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** The location helper is shared by all screens: drops the fix an earlier test left in it. */
	static void ForgetLocation()
	{
		LocationHelper.GetInstance().Start(App());
		LocationHelper.GetInstance().Stop();
	}

	static LocationManager Location()
	{
		return (LocationManager) App().getSystemService(Context.LOCATION_SERVICE);
	}

	static void SimulateFix(double latitude, double longitude)
	{
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf(Location()).simulateLocation(fix);
	}

	/** Runs the main looper, as Android would, until the condition holds. */
	static void Await(BooleanSupplier condition, long timeout) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeout;

		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
