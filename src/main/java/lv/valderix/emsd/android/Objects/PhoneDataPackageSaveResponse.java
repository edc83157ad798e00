/*
 * Reply to a save; Result holds whether the package was saved.
 */
package lv.valderix.emsd.android.Objects;

public class PhoneDataPackageSaveResponse extends Response
{
	public PhoneDataPackageSaveResult Result;	
}
