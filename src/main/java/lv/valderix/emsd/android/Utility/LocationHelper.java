/*
 * Keeps one shared tracker of the device position and the address text looked up for it. Start
 * picks an enabled provider, preferring network over GPS, and registers a listener whose updates
 * arrive on the main thread. Each fix stores new coordinates, clears the old address and starts a
 * background geocoder lookup. When that lookup finishes, the address is saved and the single
 * subscriber, if any, is notified. Stop unregisters the listener but keeps the coordinates and
 * status.
 */
package lv.valderix.emsd.android.Utility;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

import lv.valderix.emsd.android.Enums.CoordinatesCheckStatus;
import lv.valderix.emsd.android.Objects.LocationCoordinates;
import lv.valderix.emsd.android.Objects.OnLocationCoordinatesChanged;

public class LocationHelper
{
	/**
	 * Created by GetInstance on first use and kept, so the coordinates and status outlive Stop and
	 * later Starts.
	 */
	private static LocationHelper _instance = null;
	private LocationManager _locationManager;
	private LocationCoordinates _coordinates;
	private LocationListener _listener;
	private Context _context;
	/**
	 * True between a successful StartListening and Stop; Start reads it to choose Restart.
	 */
	private boolean _isListening;
	
	private CoordinatesCheckStatus _coordinatesStatus;
	/**
	 * Only one subscriber is held; a new subscription replaces the previous one.
	 */
	private OnLocationCoordinatesChanged _coordinatesChagedEventListener;
	
	private LocationHelper()
	{
		_coordinates = new LocationCoordinates(); 
	}
	
	public static LocationHelper GetInstance()
	{
		if (_instance == null)
		{
			_instance = new LocationHelper();
		}
		
		return _instance;
	}
	
	public boolean Start(Context context)
	{
		return Start(context, true);
	}
	
	/**
	 * With deleteActualCoordinates the holder is replaced by an empty one, so HasCoordinates turns
	 * false and the status becomes GetttingFirstTime; with false, the last fix is kept and the
	 * status starts as Unknown.
	 */
	public boolean Start(Context context, boolean deleteActualCoordinates)
	{
		if (deleteActualCoordinates)
		{
			_coordinates = new LocationCoordinates();
		}
		
		boolean result;
		
		// Restart removes the current listener before a new one is registered.
		if (_isListening)
		{
			result = Restart(context);
		}
		else
		{
			result = StartListening(context);
		}
		
		return result;
	}
	
	public boolean Restart(Context context)
	{
		Stop();
		
		boolean result = StartListening(context);
		return result;
	}
	
	private boolean StartListening(Context context)
	{
		// Kept for the geocoder lookups that the listener starts later.
		_context = context;
		boolean result;
		
		try
		{
			// Any exception here, such as a missing location permission at requestLocationUpdates,
			// ends in false with _isListening still false.
			_locationManager =  (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			
			String provider = GetProvider();
			
			// Null means no enabled provider and empty means only the passive one; both set
			// Disabled and return false without registering.
			if (TextUtils.isEmpty(provider))
			{
				_coordinatesStatus = CoordinatesCheckStatus.Disabled;
				result = false;
			}
			else
			{
				// GetttingFirstTime reflects whether a fix is kept from before this start; only
				// Start with deleteActualCoordinates drops it.
				_coordinatesStatus = CoordinatesCheckStatus.Unknown;
				
				if (HasCoordinates() == false)
				{
					_coordinatesStatus = CoordinatesCheckStatus.GetttingFirstTime;
				}
				
				_listener = LocationListenerGet();
				// Asks for updates about every 10 s (10000 ms), and only after a move of at least
				// 20 m, delivered on the main thread whichever thread starts listening.
				_locationManager.requestLocationUpdates(provider, 10000, 20, _listener, Looper.getMainLooper());
				
				result = true;
				
				_isListening = true;
			}
		}
		catch (Exception e)
		{
			result = false;
		}
		
		return result;
	}
	
	public void Stop()
	{
		// With nothing registered this only resets the fields; coordinates and status are left as
		// they were, so Start(context, false) resumes from the last fix.
		if (_locationManager != null && _listener != null)
		{
			_locationManager.removeUpdates(_listener);
		}
		
		_locationManager = null;
		_listener = null;
		_isListening = false;
	}
	
	/**
	 * Checks enabled providers in the order network, GPS, passive; for example [passive, gps]
	 * gives GPS, [passive] gives the empty string, and a list with none of the three gives its
	 * first entry.
	 */
	private String GetProvider()
	{
		String result = null;
		
		if (_locationManager != null)
		{
			List <String> providers = _locationManager.getProviders(true);
			
			if (providers != null && providers.isEmpty() == false)
			{
				if (providers.contains(LocationManager.NETWORK_PROVIDER))
				{
					// Get location from 'Wi-Fi and mobile networks'.
					result = LocationManager.NETWORK_PROVIDER;
				}
				else if (providers.contains(LocationManager.GPS_PROVIDER))
				{
					// Get location from 'GPS satellites'.
					result = LocationManager.GPS_PROVIDER;
				}
				else if (providers.contains(LocationManager.PASSIVE_PROVIDER))
				{
					// Do nothing for this provider.
					result = "";
				}
				else
				{
					// If none of the providers found, then peek first provider from the list.
					result = providers.get(0);
				}				
			}
		}
		
		return result;
	}
	
	public boolean HasCoordinates()
	{
		return (_coordinates != null && _coordinates.HasCoordinates());
	}
	
	public LocationCoordinates GetCoordinates()
	{
		return _coordinates;
	}	
	
	public CoordinatesCheckStatus GetCoordinatesStatus()
	{
		return _coordinatesStatus;
	}
	
	/**
	 * If a fix already exists, the new subscriber is called at once on the caller's thread,
	 * possibly before its address is known.
	 */
	public void SubscribeOnCoordinatesChanged(OnLocationCoordinatesChanged eventListener)
	{
		_coordinatesChagedEventListener = eventListener;
		
		if (HasCoordinates())
		{
			FireEvent();
		}
	}
	
	public void UnsubscribeOnCoordinatesChanged()
	{
		_coordinatesChagedEventListener = null;
	}
	
	private void FireEvent()
	{
		if (_coordinatesChagedEventListener != null)
		{
			_coordinatesChagedEventListener.OnCoordinatesChanged();
		}
	}
	
	/**
	 * Inner, non-static class, so it writes to the helper's current _coordinates and notifies its
	 * current subscriber when done.
	 */
	private class GetLocationAddress extends AsyncTask<LocationCoordinates, Void, String>
	{
		private Context _context;
		
		GetLocationAddress(Context context)
		{
			this._context = context;
		}
		
		protected void onPreExecute()
		{
		}
	
		/**
		 * Runs on a background thread because Geocoder.getFromLocation blocks while it looks up;
		 * only the first argument is used.
		 */
		@Override
		protected String doInBackground(LocationCoordinates... params)
		{
			String result = null;
			
			if (params != null && params.length > 0)
			{
				double latitude = params[0].Latitude;
				double longitude = params[0].Longitude;
				
				result = GetAddressText(latitude, longitude);
			}
			
			return result;
		}
	
		/**
		 * Runs on the main thread; a null result, from a failed or empty lookup, leaves the
		 * address text null, and the subscriber is notified either way.
		 */
		protected void onPostExecute(String result)
		{
			if (_coordinates != null)
			{
				_coordinates.UpdateAddressText(result);
			}			
			
			FireEvent();
		}
		
		private String GetAddressText(double latitude, double longitude)
		{
			String result = null;
			try
			{
				Geocoder geocoder = new Geocoder(_context, Locale.getDefault());
				
				// Asks for at most one match; the geocoder can throw, for example with no network,
				// and the catch then yields null.
				List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
								
				if (addresses != null && addresses.size() > 0)
				{
					Address currentAddress  = addresses.get(0);
					
					if (currentAddress != null
						&& currentAddress.getMaxAddressLineIndex() >= 0)
					{
						// Needs at least one address line; admin area A and first line B give "A,
						// B".
						result = String.format("%s, %s",
								currentAddress.getAdminArea(), currentAddress.getAddressLine(0));
					}
				}
			}
			catch (Exception e)
			{
				// Do nothing.
			}
			
			return result;
		}
	}	
	
	/**
	 * Each call builds a new listener; Stop removes only the one kept in _listener, so that field
	 * must hold the registered instance.
	 */
	private LocationListener LocationListenerGet()
	{
		LocationListener locationListener = new LocationListener()
		{
			public void onLocationChanged(Location location)
			{
				if (location != null)
				{
					if (_coordinates != null)
					{
						_coordinatesStatus = CoordinatesCheckStatus.HasCoordinates;
						// Cleared before the new coordinates are stored so a reader between this
						// fix and the lookup's end never pairs new coordinates with the old
						// address.
						_coordinates.ClearAddressText();
						
						double latitude = location.getLatitude();
						double longitude = location.getLongitude();
						
						_coordinates.UpdateCoordinates(latitude, longitude);					
						
						// One geocoder task runs per fix and each completion notifies the
						// subscriber, so rapid fixes can lead to several notifications.
						GetLocationAddress asyncTask = new GetLocationAddress(_context); 
						asyncTask.execute(_coordinates);
					}
				}
			}

			public void onProviderDisabled(String provider)
			{
				// Marks position and address absent but keeps listening and leaves the status
				// unchanged.
				_coordinates.Clear();
			}

			public void onProviderEnabled(String provider)
			{
			}

			public void onStatusChanged(String provider, int status, Bundle extras)
			{ 
			}
		};
		
		return locationListener;
	}	
}
