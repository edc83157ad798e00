/*
 * Key strings for the user's profile values and a first-load flag; EditTextCustomPreference
 * compares its key with PersonCode to format the summary.
 */
package lv.valderix.emsd.android.Constants;

public class Preference
{
	public static final String PhoneNumber = "pref_PhoneNumber";
	public static final String PersonCode = "pref_PersonCode";
	public static final String CareGiverFirstNameLastName = "pref_CareGiverFirstNameLastName";
	public static final String CareGiverPhoneNumber = "pref_CareGiverPhoneNumber";
	
	public static final String FirstName = "pref_FirstName";
	public static final String LastName = "pref_LastName";
	
	public static final String IsFirstLoad = "pref_IsFirstLoad";
}
