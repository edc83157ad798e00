/*
 * Kinds of send outcome, with Unknown as the starting value.
 */
package lv.valderix.emsd.android.Enums;

public enum SendDataResultType
{
	Unknown,
	Success,
	Warning,
	Error
}
