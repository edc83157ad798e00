/*
 * Stages of LocationHelper's position lookup, set at start and on each fix.
 */
package lv.valderix.emsd.android.Enums;

public enum CoordinatesCheckStatus
{
	Unknown,
	Disabled,
	GetttingFirstTime,
	HasCoordinates
}
