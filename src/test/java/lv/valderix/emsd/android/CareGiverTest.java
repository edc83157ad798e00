package lv.valderix.emsd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import lv.valderix.emsd.android.Utility.ObscuredSharedPreferences;

@RunWith(RobolectricTestRunner.class)
public class CareGiverTest
{
	private final Context _context = RuntimeEnvironment.getApplication();
	private final ObscuredSharedPreferences _prefs =
			new ObscuredSharedPreferences(_context, PreferenceManager.getDefaultSharedPreferences(_context));

	@Test
	public void dialsTheConsultationAndTheStoredCareGiver()
	{
		_prefs.edit().putString("pref_CareGiverPhoneNumber", "29000000").putString("pref_CareGiverFirstNameLastName", "Anna Liepa").commit();
		ActivityController<CareGiverActivity> controller = OpenFromMainScreen();
		CareGiverActivity careGiver = controller.get();

		assertEquals("tel:66016001", Dialled(careGiver, R.id.btnCallCareGiverConsultation));
		Button call = (Button) careGiver.findViewById(R.id.btnCallMyCareGiver);
		assertEquals("Anna Liepa", call.getText().toString());
		assertEquals(View.GONE, careGiver.findViewById(R.id.btnSetMyCareGiver).getVisibility());
		assertEquals("tel:29000000", Dialled(careGiver, R.id.btnCallMyCareGiver));

		_prefs.edit().putString("pref_CareGiverFirstNameLastName", "").commit();
		controller.pause().resume();
		assertEquals(careGiver.getString(R.string.CareGiverFirstNameLastNameTextIfPreferenceEmpty), call.getText().toString());
	}

	@Test
	public void withoutANumberTheSetButtonOpensTheCareGiverNumberEditor()
	{
		CareGiverActivity careGiver = OpenFromMainScreen().get();
		assertEquals(View.GONE, careGiver.findViewById(R.id.btnCallMyCareGiver).getVisibility());
		careGiver.findViewById(R.id.btnSetMyCareGiver).performClick();

		Intent intent = shadowOf(careGiver).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(((EditTextPreference) fragment.findPreference("pref_CareGiverPhoneNumber")).getDialog().isShowing());
	}

	private ActivityController<CareGiverActivity> OpenFromMainScreen()
	{
		_prefs.edit().putBoolean("pref_IsFirstLoad", false).putString("pref_PhoneNumber", "29123456").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnCallCareGiver).performClick();
		return Robolectric.buildActivity(CareGiverActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	private static String Dialled(Activity careGiver, int button)
	{
		careGiver.findViewById(button).performClick();
		Intent intent = shadowOf(careGiver).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, intent.getAction());
		return intent.getDataString();
	}
}
