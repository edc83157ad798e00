/*
 * Holds one position and the address text looked up for it. A flag, not the numbers, tells whether
 * a position is set: ClearCoordinates keeps the last latitude and longitude but marks them absent.
 * Callers must therefore test HasCoordinates rather than compare with zero, and HasAddressText
 * treats null and empty text alike.
 */
package lv.valderix.emsd.android.Objects;

import android.text.TextUtils;

public class LocationCoordinates
{
	public double Latitude;
	public double Longitude;
	public String AddressText;
	private boolean _hasCoordinates;
	
	public LocationCoordinates()
	{
		Latitude = 0;
		Longitude = 0;
		AddressText = null;
		_hasCoordinates = false;
	}
	
	public LocationCoordinates(double latitude, double longitude)
	{
		UpdateCoordinates(latitude, longitude);
	}
	
	public void UpdateCoordinates(double latitude, double longitude)
	{		
		Latitude = latitude;
		Longitude = longitude;
		_hasCoordinates = true;
	}
	
	public void UpdateAddressText(String addressText)
	{
		AddressText = addressText;
	}
	
	public void ClearCoordinates()
	{
		_hasCoordinates = false;
	}
	
	public void ClearAddressText()
	{
		AddressText = null;
	}
	
	public void Clear()
	{
		ClearCoordinates();
		ClearAddressText();
	}
	
	public boolean HasCoordinates()
	{
		return _hasCoordinates;
	}
	
	public boolean HasAddressText()
	{
		return !TextUtils.isEmpty(AddressText);
	}
}
