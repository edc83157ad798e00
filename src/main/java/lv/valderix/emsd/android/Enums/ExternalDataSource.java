/*
 * Integer source code; only Android, value 2, is defined.
 */
package lv.valderix.emsd.android.Enums;

public class ExternalDataSource 
{
	public static int Android = 2;
}
