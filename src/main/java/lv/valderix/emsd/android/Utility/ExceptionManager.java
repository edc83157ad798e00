package lv.valderix.emsd.android.Utility;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import lv.valderix.emsd.android.Enums.ResponseType;
import lv.valderix.emsd.android.R;

/**
 * Reports errors as a non-cancelable alert dialog on StaticContext.MainContext, which must be set
 * and able to show a dialog. The dialog is shown on the main thread whichever thread reports.
 */
public class ExceptionManager
{
	/**
	 * The exception details are not shown; the user sees the default message.
	 */
	public static void HandleException(Exception ex)
	{
		ShowExceptionMessage();
	}
	
	/**
	 * Only a Warning with non-empty text shows the service's message; every other case shows the
	 * default text.
	 */
	public static void HandleException(int responseType, String message)
	{
		if (responseType == ResponseType.Warning && TextUtils.isEmpty(message) == false)
		{
			ShowExceptionMessage(message);
		}
		else
		{
			ShowExceptionMessage();
		}
	}
	
	private static void ShowExceptionMessage()
	{
		String message = StaticContext.MainContext.getResources().getString(R.string.exception_default_message);
		ShowExceptionMessage(message);
	}
	
	private static void ShowExceptionMessage(final String message)
	{
		// A report from another thread is handed to the main thread, as Activity.runOnUiThread does.
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				public void run()
				{
					ShowExceptionMessage(message);
				}
			});
			return;
		}
		
		String okButtonText = StaticContext.MainContext.getResources().getString(R.string.OK_button_text);
		String exceptionDialogTitle = StaticContext.MainContext.getResources().getString(R.string.exception_dialog_title);
		
		 new AlertDialog.Builder(StaticContext.MainContext)
	     .setTitle(exceptionDialogTitle)
	     .setMessage(message)
	     .setCancelable(false)
	     .setPositiveButton(okButtonText, null)
	     .setIcon(android.R.drawable.ic_dialog_alert)
	     .show();
	}
}
