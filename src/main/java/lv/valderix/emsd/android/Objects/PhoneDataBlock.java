/*
 * One typed value with its trust level and notes, sent in PhoneDataPackageSaveArgs.
 */
package lv.valderix.emsd.android.Objects;

public class PhoneDataBlock
{
	public int BlockType;
	public int TrustLevel;
	public String Value;
	public String Notes;
}
