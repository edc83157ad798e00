/*
 * Wrapper Gson fills after the "<func>Result" key is renamed to "response".
 */
package lv.valderix.emsd.android.Objects;

public class ResponseJson <T extends Response>
{
	public T response;
}
