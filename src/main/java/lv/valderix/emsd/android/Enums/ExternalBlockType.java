/*
 * Integer codes for block kinds, held in plain int fields.
 */
package lv.valderix.emsd.android.Enums;

public final class ExternalBlockType
{
	public static int Unknown = 0;
	public static int GpsCoordinates = 1;
	public static int FirstNameLastName = 2;
	public static int PersonCode = 3;
}
