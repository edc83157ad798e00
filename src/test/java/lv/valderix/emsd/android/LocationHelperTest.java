/*
 * Checks how LocationHelper chooses providers. With the network provider on, Start succeeds and
 * the status is GetttingFirstTime until a network fix arrives, and a GPS fix does not count. With
 * network and GPS off, and again with passive off as well, Start fails and reports Disabled.
 */
package lv.valderix.emsd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lv.valderix.emsd.android.Enums.CoordinatesCheckStatus;
import lv.valderix.emsd.android.Utility.LocationHelper;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest
{
	@Test
	public void prefersTheNetworkProviderAndReportsPassiveOnlyOrNoneAsDisabled()
	{
		Host.ForgetLocation();
		LocationHelper helper = LocationHelper.GetInstance();
		LocationManager location = Host.Location();
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		assertTrue(helper.Start(Host.App()));
		assertEquals(CoordinatesCheckStatus.GetttingFirstTime, helper.GetCoordinatesStatus());
		Host.SimulateFix(56.95, 24.1);
		shadowOf(Looper.getMainLooper()).idle();
		// A GPS fix does not give coordinates while the helper was started on the network
		// provider.
		assertFalse(helper.HasCoordinates());

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(57.0);
		fix.setLongitude(24.0);
		shadowOf(location).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CoordinatesCheckStatus.HasCoordinates, helper.GetCoordinatesStatus());
		assertEquals(57.0, helper.GetCoordinates().Latitude, 0);
		// Stopped so that the next Start chooses its providers afresh.
		helper.Stop();

		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertFalse(helper.Start(Host.App()));
		assertEquals(CoordinatesCheckStatus.Disabled, helper.GetCoordinatesStatus());

		shadowOf(location).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
		assertFalse(helper.Start(Host.App()));
		assertEquals(CoordinatesCheckStatus.Disabled, helper.GetCoordinatesStatus());
	}
}
