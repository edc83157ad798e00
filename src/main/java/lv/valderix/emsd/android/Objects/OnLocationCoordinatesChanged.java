/*
 * Callback LocationHelper calls on subscribe or when an address lookup finishes.
 */
package lv.valderix.emsd.android.Objects;

public interface OnLocationCoordinatesChanged
	{           
		public void OnCoordinatesChanged();
	}
