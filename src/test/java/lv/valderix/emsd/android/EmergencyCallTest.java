/*
 * Runs the emergency call screen, opened from the main screen, against the local service, which
 * collects received packages in PhoneDataService.Packages. Each test starts from a registered user
 * with a name and person code, no remembered fix and no packages. It then feeds location fixes and
 * runs the main looper until the screen dials 113. The package is sent with a fix that arrives
 * during the wait, with one that arrives after the warning, and with one taken on the main screen.
 * An unreachable service, no fix in time, or the don't-wait button still lead to a call, and
 * cancel prevents it.
 */
package lv.valderix.emsd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import phoneservice.PhoneDataService;

@RunWith(RobolectricTestRunner.class)
public class EmergencyCallTest
{
	private HttpsServer _service;

	@Before
	public void setUp()
	{
		Host.Registered("29123456").putString("pref_FirstName", "Janis").putString("pref_LastName", "Berzins")
				.putString("pref_PersonCode", "32345678906").commit();
		// LocationHelper is shared across tests, so without this a fix left by an earlier test
		// would be available at once.
		Host.ForgetLocation();
		PhoneDataService.Packages.clear();
	}

	@After
	public void tearDown()
	{
		// Tests of the unreachable service and of the buttons never start it, so _service can be
		// null here.
		if (_service != null)
			_service.stop(0);
	}

	@Test
	public void emergencyButtonSendsTheDataPackageThenDials113() throws Exception
	{
		_service = PhoneDataService.Start();
		EmergencyCall call = OpenFromMainScreen();
		Host.SimulateFix(56.95, 24.1);

		AssertDials113(call);
		assertEquals(call.getString(R.string.DataSendSuccessStartCalling),
				((TextView) call.findViewById(R.id.txtSendingProgressMessage)).getText().toString());
		// Exactly one package is sent per call.
		assertEquals(1, PhoneDataService.Packages.size());
		JsonObject args = PhoneDataService.Packages.get(0);
		assertEquals("29123456", args.get("PhoneNumber").getAsString());
		JsonArray blocks = args.getAsJsonArray("DataBlocks");
		assertEquals("56.950000 24.100000", blocks.get(0).getAsJsonObject().get("Value").getAsString());
		// Blocks come in the order location, name, person code, with first and last name joined by
		// $$$.
		assertEquals("Janis$$$Berzins", blocks.get(1).getAsJsonObject().get("Value").getAsString());
		assertEquals("32345678906", blocks.get(2).getAsJsonObject().get("Value").getAsString());
	}

	@Test
	public void aFixAfterTheWarningIsStillSent() throws Exception
	{
		_service = PhoneDataService.Start();
		EmergencyCall call = OpenFromMainScreen();
		// Waits up to 8 seconds for the don't-wait button, which appears together with the
		// warning, before any fix is given.
		Host.Await(() -> call.findViewById(R.id.btnDontWaitAndCallEmergency).getVisibility() == View.VISIBLE, 8000);
		assertEquals(View.VISIBLE, call.findViewById(R.id.WarninLL).getVisibility());

		Host.SimulateFix(57.0, 24.0);
		AssertDials113(call);
		assertEquals("57.000000 24.000000", PhoneDataService.Packages.get(0).getAsJsonArray("DataBlocks")
				.get(0).getAsJsonObject().get("Value").getAsString());
	}

	@Test
	@Config(qualifiers = "lv")
	public void aFixFromTheMainScreenIsKeptAndSentWithDecimalPointsInAnyLocale() throws Exception
	{
		_service = PhoneDataService.Start();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Host.SimulateFix(56.95, 24.1);
		// Idling delivers the fix while the main screen is in front; the call screen opens only
		// afterwards and receives no fix of its own.
		shadowOf(Looper.getMainLooper()).idle();
		EmergencyCall call = Host.Open(main, R.id.btnCallEmergency, EmergencyCall.class).get();

		AssertDials113(call);
		assertEquals("56.950000 24.100000", PhoneDataService.Packages.get(0).getAsJsonArray("DataBlocks")
				.get(0).getAsJsonObject().get("Value").getAsString());
	}

	@Test
	public void anUnreachableServiceShowsTheErrorAndStillDials() throws Exception
	{
		// No service is started here, so the send fails, the error area shows, and the call still
		// goes out.
		EmergencyCall call = OpenFromMainScreen();
		Host.SimulateFix(56.95, 24.1);

		AssertDials113(call);
		assertEquals(View.VISIBLE, call.findViewById(R.id.ErrorLL).getVisibility());
		// The error dialog comes through the main looper, so it is checked after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(call.getString(R.string.exception_default_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void noFixWithin15SecondsShowsTheErrorAndStillDials() throws Exception
	{
		_service = PhoneDataService.Start();
		EmergencyCall call = OpenFromMainScreen();

		// The test name gives a 15-second limit, so the wait here allows 20 seconds.
		Host.Await(() -> call.findViewById(R.id.ErrorLL).getVisibility() == View.VISIBLE, 20000);
		AssertDials113(call);
		// Without a fix, nothing is sent.
		assertTrue(PhoneDataService.Packages.isEmpty());
	}

	@Test
	public void dontWaitDialsAtOnceAndCancelStopsTheCall() throws Exception
	{
		EmergencyCall call = OpenFromMainScreen();
		call.findViewById(R.id.btnDontWaitAndCallEmergency).performClick();
		// Don't wait dials immediately, without the looper being idled.
		assertEquals("tel:113", shadowOf(call).getNextStartedActivity().getDataString());

		EmergencyCall cancelled = OpenFromMainScreen();
		cancelled.findViewById(R.id.btnCancelCall).performClick();
		assertTrue(cancelled.isFinishing());
		Host.SimulateFix(56.95, 24.1);
		// Idles the looper for three seconds of wall time, so a send and dial triggered by the fix
		// would have had time to happen on the cancelled screen.
		long end = System.currentTimeMillis() + 3000;
		Host.Await(() -> System.currentTimeMillis() > end, 5000);
		assertNull(shadowOf(cancelled).getNextStartedActivity());
	}

	private static EmergencyCall OpenFromMainScreen()
	{
		return Host.Open(Robolectric.buildActivity(MainActivity.class).setup(), R.id.btnCallEmergency, EmergencyCall.class).get();
	}

	private static void AssertDials113(Activity call) throws Exception
	{
		Intent[] dial = new Intent[1];
		// Polls the started intents every 50 ms for up to 20 s, because the send runs off the main
		// thread; the assignment keeps the intent that was found.
		Host.Await(() -> (dial[0] = shadowOf(call).getNextStartedActivity()) != null, 20000);
		assertEquals(Intent.ACTION_CALL, dial[0].getAction());
		assertEquals("tel:113", dial[0].getDataString());
	}
}
