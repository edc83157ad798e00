/*
 * Wrapper that Gson writes as {"request": ...} around any request.
 */
package lv.valderix.emsd.android.Objects;

public class RequestJson <T extends Request>
{
	public T request;
}
