/*
 * Settings screen that loads the preferences layout and attaches validating change listeners to
 * the care giver phone number, phone number and person code entries. Accepted values are committed
 * only through an ObscuredSharedPreferences wrapper of the default preferences. Every listener
 * returns false, so the framework never stores an edit itself. A rejected value raises an alert
 * that cannot be cancelled, and its OK button reopens the same entry's editor through the screen's
 * item click. The person code editor also inserts a hyphen after the sixth digit as the user
 * types, and an intent extra can name a preference to open on creation.
 */
package lv.valderix.emsd.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Adapter;
import android.widget.EditText;

import lv.valderix.emsd.android.Utility.ExceptionManager;
import lv.valderix.emsd.android.Utility.ObscuredSharedPreferences;
import lv.valderix.emsd.android.Utility.Utility;

public class PreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Value last entered in any of the three editors; each change listener writes it before
	 * validating, and that listener's alert OK handler reads it back to put the rejected entry
	 * into the reopened editor.
	 */
	private String _valueTmp;

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        getPreferenceManager();
        // Must run before AutomaticOpenCheck, which searches the screen that this call loads.
        PreferencesInit();
        AutomaticOpenCheck();
    }

	private void PreferencesInit()
	{
		addPreferencesFromResource(R.xml.preferences);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// All three entries read and commit through this wrapper rather than through prefs
		// directly.
		SharedPreferences sharedPref = new ObscuredSharedPreferences(getActivity(), prefs);

        PreferenceCareGiverPhoneNumberInit(sharedPref);
        PreferencePhoneNumberInit(sharedPref);
        PreferencePersonCodeInit(sharedPref);
	}
	
	private void PreferencePhoneNumberInit(final SharedPreferences sharedPref)
	{
		// Load phone number
		final String preferencePhoneNumber = "pref_PhoneNumber";
		final EditTextPreference editTextPref = (EditTextPreference) findPreference(preferencePhoneNumber);
		// Only an empty stored number triggers the device lookup, so a number the user has set is
		// not replaced by it.
		if(TextUtils.isEmpty(editTextPref.getText()))
		{
			// Failures here, such as a missing telephony service or permission, go to
			// ExceptionManager and leave the entry empty.
			try
			{
				// First time started - try get phone number from device
				TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
				String phoneNumber = telephonyManager.getLine1Number();
				editTextPref.setText(phoneNumber);
				editTextPref.setSummary(phoneNumber);
			}
            catch(Exception ex)
            {
                ExceptionManager.HandleException(ex);
            }
		}
		editTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue)
			{
				_valueTmp = (String)newValue;
				String dialogMessage = null;
				// An empty number gets its own message, and 1 to 7 characters get the too-short
				// message; for example "1234567" is rejected and "12345678" is committed.
				if(TextUtils.isEmpty(_valueTmp))
				{
                    dialogMessage = getResources().getString(R.string.PreferencePhoneNumberIncorrectAlertDialogMessage);
				}
                else if(_valueTmp.length() < 8)
                {
                    dialogMessage = getResources().getString(R.string.PreferencePhoneNumberTooShortAlertDialogTitle);
                }

                if(!TextUtils.isEmpty(dialogMessage))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.PreferencePhoneNumberIncorrectAlertDialogTitle))
                            .setMessage(dialogMessage)
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.OkButtonText), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    try {
                                    // Reads the last accepted value before setText below replaces
                                    // the editor's text.
                                    String oldPref = sharedPref.getString(preferencePhoneNumber, "");

                                    PreferenceScreen ps = findPreferenceScreenForPreference( preferencePhoneNumber, null);
                                    // Order matters: the rejected value is set before the click so
                                    // the reopened editor shows it for correction, then the stored
                                    // value is put back as the preference's text.
                                    editTextPref.setText(_valueTmp);
                                    // Index into the screen's root adapter; with a null parent
                                    // onItemClick uses it unchanged, so it is tied to where this
                                    // entry sits in the preferences layout.
                                    int pos = editTextPref.getOrder() + 1 + 1;
                                    ps.onItemClick(null, null, pos, 0);
                                    editTextPref.setText(oldPref);
                                }
                                    catch(Exception ex)
                                    {
                                        ExceptionManager.HandleException(ex);
                                    }
                            }
                            }).setIcon(android.R.drawable.ic_dialog_alert);
                    builder.show();
                }
                else
                {
                    sharedPref.edit().putString(preferencePhoneNumber, _valueTmp).commit();
                }
                // False keeps the framework from storing newValue; only the commit above stores an
                // accepted number.
                return false;
            }
		});
	}
    
	/**
	 * Empty body; it is registered only between onResume and onPause.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
	}

	private void PreferencePersonCodeInit(SharedPreferences sharedPref)
	{
		final String preferencePersonCode = "pref_PersonCode";
		final EditTextPreference editTextPref = (EditTextPreference) findPreference(preferencePersonCode);
		editTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue)
			{
				// Hyphens added by the text watcher below are stripped, so "123456-78901" is
				// validated and stored as "12345678901".
				_valueTmp = ((String)newValue).replace("-", "");
				// An empty code is accepted and clears the stored value; anything else must pass
				// Utility.PersonCodeValidate.
				if(TextUtils.isEmpty(_valueTmp) || Utility.PersonCodeValidate(_valueTmp))
				{
					sharedPref.edit().putString(preferencePersonCode, _valueTmp).commit();
					editTextPref.setSummary(_valueTmp);
				}
				else
				{
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.PreferencePersonCodeIncorrectAlertDialogTitle))
                    .setMessage(getResources().getString(R.string.PreferencePersonCodeIncorrectAlertDialogMessage))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.OkButtonText), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                String oldPref = sharedPref.getString(preferencePersonCode, "");

                                PreferenceScreen ps = findPreferenceScreenForPreference(preferencePersonCode, null);
                                editTextPref.setText(_valueTmp);
                                // Same reopen sequence as for the phone number: rejected text set
                                // before the click, stored text restored after it.
                                int pos = editTextPref.getOrder() + 1 + 1;
                                ps.onItemClick(null, null, pos, 0);
                                editTextPref.setText(oldPref);
                            }
                            catch (Exception ex)
                            {
                                ExceptionManager.HandleException(ex);
                            }
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert);
			        builder.show();
				}
				return false;
			}
		});

        // The watcher is attached to the preference's editor field, so it reformats text while the
        // user types in the dialog.
        EditText edittext = editTextPref.getEditText();
        edittext.addTextChangedListener(new TextWatcher()
        {
            // Last text this watcher wrote, hyphen included; it starts empty, so the first
            // keystroke is always formatted.
            private String lastValue = "";

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {
            }

            @Override
            public void afterTextChanged(Editable personCode)
            {
                String currentValue = personCode.toString();
                
                // setText below raises this event again with the same value; skip it to avoid an infinite loop
                if(currentValue.equals(lastValue)) {
                	return;
                }
                
                EditTextPreference personCodeEditeTextPref = (EditTextPreference) findPreference("pref_PersonCode");
                if (personCodeEditeTextPref != null)
                {
                    EditText personCodeEditText = personCodeEditeTextPref.getEditText();
                    if (personCodeEditText != null)
                    {
	                    // Cursor position in the text as typed, taken before the text is rebuilt.
	                    int pos = personCodeEditText.getSelectionStart();
	                    currentValue = currentValue.replace("-", "");
	                    lastValue = lastValue.replace("-", "");
	                    // An emptied field is shown as a lone hyphen.
	                    if(TextUtils.isEmpty(currentValue))
	                    {
	                        currentValue = "-";
	                    }
	                    else
	                    {
	                        // Cursor at 7 after one added digit means it was typed just before the
	                        // hyphen: "123456-" with '7' typed at 6 gives "1234567-" at pos 7,
	                        // rebuilt as "123456-7", so pos moves to 8 past the new digit.
	                        if (currentValue.length() - lastValue.length() == 1 && pos == 7)
	                        {
	                            pos++;
	                        }
	                        // Deleting the last digit of "123456-7" leaves "123456-" with pos 7;
	                        // the text is rebuilt the same, and pos moves back to 6, before the
	                        // hyphen.
	                        if (lastValue.length() - currentValue.length() == 1 && pos == 7)
	                        {
	                            pos--;
	                        }
	                        // Under seven digits the hyphen trails, e.g. "12" becomes "12-"; from
	                        // seven on it goes after the sixth digit, e.g. "1234567" becomes
	                        // "123456-7".
	                        if (currentValue.length() < 7)
	                        {
	                            currentValue += "-";
	                        }
	                        else
	                        {
	                            currentValue = currentValue.substring(0, 6) + "-" + currentValue.substring(6, currentValue.length());
	                        }
	                    }
	                    // Recorded before setText so the event that setText raises is skipped by
	                    // the equality check above.
	                    lastValue = currentValue;
	                    personCodeEditText.setText(currentValue);
	                    // The cursor can exceed the new length: typing a hyphen at the end of
	                    // "12-" gives pos 4, but the rebuilt text is "12-", so pos becomes 3.
	                    if(pos > currentValue.length())
	                    {
	                        pos = currentValue.length();
	                    }
	                    personCodeEditText.setSelection(pos);
                    }
                }
            }
        });
    }

	private void PreferenceCareGiverPhoneNumberInit(SharedPreferences sharedPref)
	{
		// Care giver phone number
		final String preferenceCareGiverPhoneNumber = "pref_CareGiverPhoneNumber";
		final EditTextPreference editTextPref = (EditTextPreference) findPreference(preferenceCareGiverPhoneNumber);
		editTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue)
			{
                _valueTmp = (String)newValue;
				// Unlike the phone number, an empty care giver number is accepted; otherwise at
				// least 8 characters are needed.
				if(TextUtils.isEmpty(_valueTmp) || _valueTmp.length() >= 8)
				{
					sharedPref.edit().putString(preferenceCareGiverPhoneNumber, _valueTmp).commit();
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
							.setTitle(getResources().getString(R.string.PreferenceCareGiverPhoneNumberIncorrectAlertDialogTitle))
							.setMessage(getResources().getString(R.string.PreferencePhoneNumberTooShortAlertDialogTitle))
							.setCancelable(false)
							.setPositiveButton(getResources().getString(R.string.OkButtonText), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									try {
									String oldPref = sharedPref.getString(preferenceCareGiverPhoneNumber, "");
			
									PreferenceScreen ps = findPreferenceScreenForPreference( preferenceCareGiverPhoneNumber, null);
									editTextPref.setText(_valueTmp);
									// Adds 5 to the other entries' offset; like them it must match
									// this entry's index in the root adapter.
									int pos = editTextPref.getOrder() + 1 + 1 + 5;
									ps.onItemClick(null, null, pos, 0);
									editTextPref.setText(oldPref);
								}
									catch(Exception ex)
		                            {
		                                ExceptionManager.HandleException(ex);
		                            }
								}
							}).setIcon(android.R.drawable.ic_dialog_alert);
					builder.show();
				}
                return false;
            }
		});
	}

	/**
	 * Depth-first search from the given screen, or from the fragment's root screen when null, for
	 * the screen whose root adapter lists key; returns null when none does.
	 */
	private PreferenceScreen findPreferenceScreenForPreference(String key, PreferenceScreen preferenceScreen)
	{
		if(preferenceScreen == null)
		{
			preferenceScreen = this.getPreferenceScreen();
		}
	    Adapter ada = preferenceScreen.getRootAdapter();
	    for(int i=0; i<ada.getCount();i++)
	    {
	    	String prefKey = ((Preference)ada.getItem(i)).getKey();
	    	if ((prefKey != null) &&  (prefKey.equals(key)))
	    	{
	            return preferenceScreen;
	        }
	        else if (ada.getItem(i).getClass().equals(PreferenceScreen.class))
	        {
	            // Only items whose class is exactly PreferenceScreen are searched, and the first
	            // nested match is returned.
	            final PreferenceScreen result = findPreferenceScreenForPreference(key, (PreferenceScreen) ada.getItem(i));
	            if (result != null)
	            {
	            	return result;
	            }
	        }
	    }
	    return null;
	}
    
    private void AutomaticOpenCheck()
    {
        // A missing or empty extra leaves the screen as it is.
        String message = getActivity().getIntent().getStringExtra("lv.valderix.emsd.android.Preference.PreferencesAutomaticOpen");
        if(!TextUtils.isEmpty(message))
        {
            int position = 0;
            // This comparison ignores case, but the screen search below matches the key exactly;
            // any other key clicks index 0.
            if(message.equalsIgnoreCase("pref_CareGiverPhoneNumber"))
            {
                // Index 8 in the root adapter for the care giver number.
                position = 1 + 1 + 5 + 1;
            }
            PreferenceScreen ps = findPreferenceScreenForPreference(message, null);
            ps.onItemClick(null, null, position, 0);
        }
    }

    @Override
	public void onResume()
	{
        super.onResume();
        // Paired with the unregister in onPause, so the fragment listens only while resumed, and
        // on the screen's own preferences rather than the obscured wrapper.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
	public void onPause()
	{
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
