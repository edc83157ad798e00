/*
 * Offers two calls: a fixed consultation number from Constants and a personal caregiver number
 * read from obscured preferences. onCreate wires both call buttons once. onResume re-reads the
 * stored caregiver number each time the screen returns and swaps between a call button labelled
 * with the stored name and a set-up button that opens PreferencesActivity. Location tracking
 * starts in onResume and stops in onPause, so it runs only while this screen is in the foreground.
 */
package lv.valderix.emsd.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import lv.valderix.emsd.android.Constants.Constants;
import lv.valderix.emsd.android.Utility.ExceptionManager;
import lv.valderix.emsd.android.Utility.LocationHelper;
import lv.valderix.emsd.android.Utility.ObscuredSharedPreferences;

public class CareGiverActivity extends ActionBarActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.activity_caregiver);
     
        // The listener forwards to CallCareGiverConsultation, which dials directly with
        // ACTION_CALL instead of opening the dialer for the user to confirm.
        Button btnCallCareGiverConsultation = (Button)findViewById(R.id.btnCallCareGiverConsultation);
        btnCallCareGiverConsultation.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	CallCareGiverConsultation(v);
            }
        });
        
        // The button is only disabled when the consultation number is empty, so with a fixed
        // value it always stays enabled.
        if(TextUtils.isEmpty(Constants.GiverConsultationPhoneNumber))
        	btnCallCareGiverConsultation.setEnabled(false);
        
        // Only the call listener is set here; the set-up button gets its listener in
        // MyCareGiverButtonCheck, which runs on each resume.
        Button btnCallMyCareGiver = (Button)findViewById(R.id.btnCallMyCareGiver);
        btnCallMyCareGiver.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	CallMyCareGiver(v);
            }
        });
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		return super.onOptionsItemSelected(item);
	}
	
	// care giver consultation call
    public void CallCareGiverConsultation(View v)
    {
		// Any failure while starting the call, such as no activity to handle ACTION_CALL or a
		// refused call permission, goes to ExceptionManager instead of crashing the screen.
		try
		{
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + Constants.GiverConsultationPhoneNumber));
			startActivity(intent);
		}
		catch(Exception ex)
		{
			ExceptionManager.HandleException(ex);
		}
    }
    
    // personal care giver call
    public void CallMyCareGiver(View v)
    {
		try
		{
			// The default preferences are wrapped in ObscuredSharedPreferences, and the value is
			// read through that wrapper under the same key that MyCareGiverButtonCheck checks.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences sharedPref = new ObscuredSharedPreferences(this, prefs);
			String careGiverPhoneNumber = sharedPref.getString("pref_CareGiverPhoneNumber", "");
			
			// An empty or missing number shows a non-cancelable alert whose single OK button only
			// dismisses it; no call is started.
			if(TextUtils.isEmpty(careGiverPhoneNumber))
			{
				AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
				errorDialog.setTitle(getResources().getString(R.string.CareGiverEmptyAlertDialogMessage));
				errorDialog.setMessage(getResources().getString(R.string.CareGiverEmptyAlertDialogMessage));
				errorDialog.setCancelable(false);
				errorDialog.setPositiveButton(getResources().getString(R.string.OK_button_text), null);
				
				errorDialog.setIcon(android.R.drawable.ic_dialog_alert);
				errorDialog.show();
			}
			else
			{
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + careGiverPhoneNumber));
				startActivity(intent);
			}
		}
		catch(Exception ex)
		{
			ExceptionManager.HandleException(ex);
		}
    }
    
    public void EnterCareGiverPhoneNumber(View v)
    {
		try
		{
			Intent intent = new Intent(this, PreferencesActivity.class);
			// The extra carries the preference key, so PreferencesActivity receives which setting
			// the user came to fill in.
			intent.putExtra("lv.valderix.emsd.android.Preference.PreferencesAutomaticOpen", "pref_CareGiverPhoneNumber");
			startActivity(intent);
		}
		catch(Exception ex)
		{
			ExceptionManager.HandleException(ex);
		}
    }
    
    /**
     * Chooses the visible caregiver button from the stored number. With no number, the call button
     * is hidden and the set-up button shows two lines of text. With a number, the call button is
     * shown and labelled with the stored name.
     */
    private void MyCareGiverButtonCheck()
    {
		Button btnCallMyCareGiver = (Button)findViewById(R.id.btnCallMyCareGiver);
		Button btnSetMyCareGiver  = (Button)findViewById(R.id.btnSetMyCareGiver);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences sharedPref = new ObscuredSharedPreferences(this, prefs);
		
		String careGiverPhoneNumber = sharedPref.getString("pref_CareGiverPhoneNumber", "");
		boolean isCareGiverPhoneNumberEmpty = TextUtils.isEmpty(careGiverPhoneNumber);
		
		if(isCareGiverPhoneNumberEmpty)
		{
			// my care giver is not set - show care giver setting
			btnCallMyCareGiver.setVisibility(View.GONE);
			btnSetMyCareGiver.setVisibility(View.VISIBLE);
			
			String mainText 	 = getResources().getString(R.string.CareGiverNotSetButtonMainText);
			String secondaryText = getResources().getString(R.string.CareGiverNotSetButtonSecondaryText);
			
			// Html.fromHtml turns the pair into a main line and a smaller second line below it.
			btnSetMyCareGiver.setText(Html.fromHtml(String.format("%s<br/><small>%s</small>", mainText, secondaryText)));
			
	        btnSetMyCareGiver.setOnClickListener(new View.OnClickListener() 
	        {
	            @Override
	            public void onClick(View v) 
	            {
	            	EnterCareGiverPhoneNumber(v);
	            }
	        });
		}
		else
		{
			// my care giver is set - show care giver call and hide care giver setting
			String careGiverFirstNameLastName = sharedPref.getString("pref_CareGiverFirstNameLastName", "");
			// A number stored without a name still gets a label, because an empty name is replaced
			// by a fallback string resource.
			careGiverFirstNameLastName        = (TextUtils.isEmpty(careGiverFirstNameLastName) ? getResources().getString(R.string.CareGiverFirstNameLastNameTextIfPreferenceEmpty) : careGiverFirstNameLastName);
					
			
			btnCallMyCareGiver.setText(careGiverFirstNameLastName);
			
			btnCallMyCareGiver.setVisibility(View.VISIBLE);
			btnSetMyCareGiver.setVisibility(View.GONE);
		}
    }

    @Override
    public void onResume()
    {
    	super.onResume();
    	// The refresh runs on every return to the screen, for example after PreferencesActivity
    	// closes, so the buttons reflect a number saved there.
    	LocationHelper.GetInstance().Start(this);
    	MyCareGiverButtonCheck();
    }
    
	@Override
	public void onPause()
	{
		super.onPause();
		LocationHelper.GetInstance().Stop();
	}
}
