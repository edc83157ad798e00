/*
 * Drives Communication.CallService against the local HTTPS service that PhoneDataService.Start
 * runs, starting it and stopping it around each test. A request with a key yields the inner
 * response. A request without a key, an unknown function or a call from another thread yields null
 * and a dialog with the default message. Empty function or method names throw
 * IllegalArgumentException. ExceptionManager is also checked directly: only a Warning with
 * non-empty text shows the service's own text.
 */
package lv.valderix.emsd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpsServer;

import java.lang.reflect.Type;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import lv.valderix.emsd.android.Communication.Communication;
import lv.valderix.emsd.android.Enums.ResponseType;
import lv.valderix.emsd.android.Objects.PhoneDataBlock;
import lv.valderix.emsd.android.Objects.PhoneDataPackageSaveArgs;
import lv.valderix.emsd.android.Objects.PhoneDataPackageSaveRequest;
import lv.valderix.emsd.android.Objects.PhoneDataPackageSaveResponse;
import lv.valderix.emsd.android.Objects.ResponseJson;
import lv.valderix.emsd.android.Utility.ExceptionManager;
import lv.valderix.emsd.android.Utility.StaticContext;
import phoneservice.PhoneDataService;

@RunWith(RobolectricTestRunner.class)
public class CommunicationTest
{
	/**
	 * Gson needs the full generic type, captured by the anonymous TypeToken, to parse the wrapper
	 * together with its result.
	 */
	private static final Type RESPONSE_TYPE = new TypeToken<ResponseJson<PhoneDataPackageSaveResponse>>(){}.getType();
	private HttpsServer _service;

	@Before
	public void setUp() throws Exception
	{
		_service = PhoneDataService.Start();
		// Failure dialogs are shown on StaticContext.MainContext, so a live activity must be set
		// before any call fails.
		StaticContext.MainContext = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown()
	{
		_service.stop(0);
	}

	@Test
	public void unwrapsTheRenamedResultAndGivesNullForAnotherType()
	{
		// CallService returns the inner response, not the ResponseJson wrapper named in
		// RESPONSE_TYPE.
		PhoneDataPackageSaveResponse saved = Communication.CallService(Request("KEY"), "PhoneDataPackageSave", RESPONSE_TYPE);
		assertEquals(ResponseType.Success, saved.Type);
		assertTrue(saved.Result.IsSaved);

		// With a null key the service refuses, so CallService returns null and shows the default
		// message.
		assertNull(Communication.CallService(Request(null), "PhoneDataPackageSave", RESPONSE_TYPE));
		AssertShown(R.string.exception_default_message);
	}

	@Test
	public void anUnknownFunctionFailsAndEmptyArgumentsThrow()
	{
		assertNull(Communication.CallService(Request("KEY"), "PhoneDataPackageLoad", RESPONSE_TYPE));
		AssertShown(R.string.exception_default_message);
		assertThrows(IllegalArgumentException.class,
				() -> Communication.CallService(Request("KEY"), "", RESPONSE_TYPE));
		// The four-argument overload takes one more string before the type, and an empty one is
		// rejected just like an empty function name.
		assertThrows(IllegalArgumentException.class,
				() -> Communication.CallService(Request("KEY"), "PhoneDataPackageSave", "", RESPONSE_TYPE));
	}

	@Test
	public void aRefusalOnTheSendThreadGivesNullAndIsShownOnTheMainThread() throws Exception
	{
		// The array lets the lambda store its result, and the initial string proves that null was
		// actually assigned rather than left unset.
		Object[] result = { "not returned" };
		Thread send = new Thread(() -> result[0] = Communication.CallService(Request(null), "PhoneDataPackageSave", RESPONSE_TYPE));
		send.start();
		send.join();
		assertNull(result[0]);
		// The dialog from the send thread appears after the main looper runs, so it is checked
		// after idling.
		shadowOf(Looper.getMainLooper()).idle();
		AssertShown(R.string.exception_default_message);
	}

	@Test
	public void onlyAWarningWithTextShowsTheServiceText()
	{
		ExceptionManager.HandleException(ResponseType.Warning, "Try again later");
		// A Warning with text shows that text unchanged.
		assertEquals("Try again later", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ExceptionManager.HandleException(ResponseType.Error, "Try again later");
		// An Error shows the default message even when it has text, and so does a Warning with
		// empty text.
		AssertShown(R.string.exception_default_message);
		ExceptionManager.HandleException(ResponseType.Warning, "");
		AssertShown(R.string.exception_default_message);
	}

	private static PhoneDataPackageSaveRequest Request(String key)
	{
		PhoneDataBlock location = new PhoneDataBlock();
		location.BlockType = 1;
		// Latitude and longitude as six-decimal text separated by a space, the same form that
		// EmergencyCallTest expects the app to send.
		location.Value = "56.950000 24.100000";
		PhoneDataPackageSaveRequest request = new PhoneDataPackageSaveRequest();
		request.Args = new PhoneDataPackageSaveArgs();
		request.Args.Key = key;
		request.Args.PhoneNumber = "29123456";
		request.Args.DataBlocks = new PhoneDataBlock[] { location };
		return request;
	}

	private static void AssertShown(int message)
	{
		// Compares against the latest dialog only, so each check has to follow the call that
		// showed it.
		assertEquals(StaticContext.MainContext.getString(message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
