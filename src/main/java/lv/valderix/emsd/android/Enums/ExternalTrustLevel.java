/*
 * Integer trust codes, from Unknown 0 up to High 2.
 */
package lv.valderix.emsd.android.Enums;

public class ExternalTrustLevel
{
	public static int Unknown = 0;
	public static int Low = 1;
	public static int High = 2;
}
