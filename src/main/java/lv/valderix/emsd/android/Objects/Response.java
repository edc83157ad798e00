/*
 * Base reply: error text plus a status code that defaults to Success.
 */
package lv.valderix.emsd.android.Objects;

import lv.valderix.emsd.android.Enums.ResponseType;

public class Response
{
	public String Error;
	public int Type = ResponseType.Success;
}
