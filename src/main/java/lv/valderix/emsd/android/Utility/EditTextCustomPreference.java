/*
 * Text preference whose value is read and written through ObscuredSharedPreferences, layered on
 * the default shared preferences. getText and setText each build that wrapper from
 * StaticContext.MainContext, which must be set before the preference is shown or edited. The
 * summary is the stored text, and an 11-character person code is shown split after its sixth
 * character.
 */
package lv.valderix.emsd.android.Utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;

import lv.valderix.emsd.android.Constants.Preference;

public class EditTextCustomPreference extends EditTextPreference
{

	public EditTextCustomPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public EditTextCustomPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public EditTextCustomPreference(Context context)
	{
		super(context);
	}
	
	/**
	 * Left empty so nothing is restored or written from a default at bind time; the value comes
	 * only from getText.
	 */
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
	}

	@Override
	public CharSequence getSummary()
	{
		String result = getText();
		
		// If that person code value.
		if (getKey().equals(Preference.PersonCode))
		{
			result = PersonCodeForSummaryGet(result);
		}
		
		return result;
	}
	
	@Override
	public String getText() 
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StaticContext.MainContext);
		SharedPreferences sharedPref = new ObscuredSharedPreferences(StaticContext.MainContext, prefs);
		
		return sharedPref.getString(getKey(), "");
	}
	
	@Override
	public void setText(String text)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StaticContext.MainContext);
		SharedPreferences sharedPref = new ObscuredSharedPreferences(StaticContext.MainContext, prefs);
		
		sharedPref.edit().putString(getKey(), text).commit();
		
		setSummary(text);
	}
	
	/**
	 * For example, 12345678901 becomes 123456-78901; null, empty or other lengths, including a
	 * 12-character dashed code, come back unchanged.
	 */
	private String PersonCodeForSummaryGet(String personCode)
	{
		String result = personCode;
		
		if(TextUtils.isEmpty(personCode) == false && personCode.length() == 11)
		{
			result = personCode.substring(0, 6) + "-" + personCode.substring(6, 11);
		}
		
		return result;
	}
}
