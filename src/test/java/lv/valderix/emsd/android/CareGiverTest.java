/*
 * Checks the care-giver screen opened from the main screen. With a stored care-giver number, its
 * buttons start ACTION_CALL intents to the consultation number and the stored number, and the call
 * button shows the stored name. Without a number, the set button opens the settings screen with
 * the number editor's dialog already showing. Settings are written through Host, so they are
 * stored encrypted, the way the app reads them.
 */
package lv.valderix.emsd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class CareGiverTest
{
	@Test
	public void dialsTheConsultationAndTheStoredCareGiver()
	{
		// Registered sets the first-load flag and the user's own number; the care-giver fields are
		// chained on the same editor and committed once.
		Host.Registered("29123456").putString("pref_CareGiverPhoneNumber", "29000000")
				.putString("pref_CareGiverFirstNameLastName", "Anna Liepa").commit();
		ActivityController<CareGiverActivity> controller = OpenFromMainScreen();
		CareGiverActivity careGiver = controller.get();

		assertEquals("tel:66016001", Dialled(careGiver, R.id.btnCallCareGiverConsultation));
		Button call = (Button) careGiver.findViewById(R.id.btnCallMyCareGiver);
		assertEquals("Anna Liepa", call.getText().toString());
		assertEquals(View.GONE, careGiver.findViewById(R.id.btnSetMyCareGiver).getVisibility());
		assertEquals("tel:29000000", Dialled(careGiver, R.id.btnCallMyCareGiver));

		Host.Settings().edit().putString("pref_CareGiverFirstNameLastName", "").commit();
		// The screen is paused and resumed before the check, and the same Button is read again, so
		// the test expects the refresh to happen on resume, not in a new view.
		controller.pause().resume();
		assertEquals(careGiver.getString(R.string.CareGiverFirstNameLastNameTextIfPreferenceEmpty), call.getText().toString());
	}

	@Test
	public void withoutANumberTheSetButtonOpensTheCareGiverNumberEditor()
	{
		Host.Registered("29123456").commit();
		ActivityController<CareGiverActivity> careGiver = OpenFromMainScreen();
		// With no care-giver number, the call button is hidden.
		assertEquals(View.GONE, careGiver.get().findViewById(R.id.btnCallMyCareGiver).getVisibility());

		PreferencesActivity settings = Host.Open(careGiver, R.id.btnSetMyCareGiver, PreferencesActivity.class).get();
		// PreferencesActivity places its PreferenceFragment in android.R.id.content, which is
		// where the test looks it up.
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(((EditTextPreference) fragment.findPreference("pref_CareGiverPhoneNumber")).getDialog().isShowing());
	}

	private static ActivityController<CareGiverActivity> OpenFromMainScreen()
	{
		return Host.Open(Robolectric.buildActivity(MainActivity.class).setup(), R.id.btnCallCareGiver, CareGiverActivity.class);
	}

	private static String Dialled(Activity careGiver, int button)
	{
		careGiver.findViewById(button).performClick();
		// Each click's intent is taken off the shadow's queue, so consecutive Dialled calls each
		// see their own intent.
		Intent intent = shadowOf(careGiver).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, intent.getAction());
		return intent.getDataString();
	}
}
