/*
 * Fields of a data-package save request: key, phone number, source code, device details, notes and
 * blocks.
 */
package lv.valderix.emsd.android.Objects;

public class PhoneDataPackageSaveArgs
{
	public String Key;
	public String PhoneNumber;
	public int Source;
	public String OsVersion;
	public String DeviceInfo;
	public String Notes;
	public PhoneDataBlock [] DataBlocks;
}
