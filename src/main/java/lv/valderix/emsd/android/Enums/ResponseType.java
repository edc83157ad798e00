/*
 * Integer status codes compared with Response.Type; Success, 1, is the default.
 */
package lv.valderix.emsd.android.Enums;

public final class ResponseType
{
	public static int Success = 1;
	public static int Error = 2;
	public static int SessionNotFound = 3;
	public static int Warning = 4;
	public static int VoipError = 5;
	
}
