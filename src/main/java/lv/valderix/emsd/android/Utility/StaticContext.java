/*
 * Global context read by ExceptionManager and EditTextCustomPreference; it must be set before
 * either runs.
 */
package lv.valderix.emsd.android.Utility;

import android.content.Context;

public class StaticContext
{	
	public static Context MainContext;
}
