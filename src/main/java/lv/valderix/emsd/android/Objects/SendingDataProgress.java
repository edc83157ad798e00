/*
 * Progress value and outcome kind of a send; the outcome starts as Unknown.
 */
package lv.valderix.emsd.android.Objects;

import lv.valderix.emsd.android.Enums.SendDataResultType;

public class SendingDataProgress
{
	public int Progress;
	public SendDataResultType ProgressType;

	public SendingDataProgress()
	{
		ProgressType = SendDataResultType.Unknown;
	}
}
