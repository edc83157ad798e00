/*
 * Save outcome; IsSaved is a boxed Boolean, so it stays null when the reply omits it.
 */
package lv.valderix.emsd.android.Objects;

public class PhoneDataPackageSaveResult
{
	public Boolean IsSaved;
}
