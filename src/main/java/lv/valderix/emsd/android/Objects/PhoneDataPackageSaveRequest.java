/*
 * Request carrying the save arguments; Communication sends it under a "request" key.
 */
package lv.valderix.emsd.android.Objects;

public class PhoneDataPackageSaveRequest extends Request
{
	public PhoneDataPackageSaveArgs Args;
}
