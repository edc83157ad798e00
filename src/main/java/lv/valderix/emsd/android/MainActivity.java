package lv.valderix.emsd.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import lv.valderix.emsd.android.Enums.CoordinatesCheckStatus;
import lv.valderix.emsd.android.Objects.OnLocationCoordinatesChanged;
import lv.valderix.emsd.android.Utility.ExceptionManager;
import lv.valderix.emsd.android.Utility.LocationHelper;
import lv.valderix.emsd.android.Utility.ObscuredSharedPreferences;
import lv.valderix.emsd.android.Utility.StaticContext;
import lv.valderix.emsd.android.welcomeScreen.WelcomeFirstScreenActivity;
import lv.valderix.emsd.android.welcomeScreen.WelcomeFourthScreenActivity;

/**
 * Main screen with the emergency, care giver, info and settings buttons, plus three error
 * notification areas. The error flags are static, so they are shared by every instance and survive
 * the activity being recreated. The separator's visibility is derived from all three flags
 * together.
 */
public class MainActivity extends Activity {
	
    /**  Boolean variable to check whether user have a problem with coordinates detection. Used for saving notification area's visibility */
	private static boolean _hasCoordinatesError = false;
	/**  Boolean variable to check whether user have a problem with phone number. Used for saving notification area's visibility */
	private static boolean _hasPhoneNumberError = false;
	/**  Boolean variable to check whether user have a problem with internet connection. Used for saving notification area's visibility */
	private static boolean _hasConnectionError = false;
	/** Broadcast receiver object to receive information on internet connection changes */
	private ConnectivityChangeReceiver _broadcastReceiver;
	
    /** Activity class method overriding - sets up the main screen when the activity is created */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature below must run before setContentView. Android rejects window
        // feature requests once content has been added.
        super.onCreate(savedInstanceState);
        
        // set no title for activity
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        // set content view
        setContentView(R.layout.activity_main);
        
        // saving context 
        StaticContext.MainContext = this;
        
        // reading default preferences to shared preferences module // to allow global setting value change
        PreferenceManager.setDefaultValues(this,R.xml.preferences,false);
        
        // verifying if application started for the first time
        boolean isFirstLoadOk = IsFirstTimeCheck();
        
        // If the welcome screens were started, or the phone number check fails, no click listeners
        // and no location subscription are set up in this instance. The screen then stays inert
        // until it is created again.
        if (isFirstLoadOk)
        {
        	// checking for settings values 
        	boolean isSettingsOk = SettingsCheck();
        	
        	if (isSettingsOk)
        	{        
        		// setting buttons
        		ButtonSettingsSet();

        		// button Call Emergency configuring
        		Button btnCallEmergency = (Button)findViewById(R.id.btnCallEmergency);
        		btnCallEmergency.setOnClickListener(new OnClickListener() {
        			public void onClick(View v) {
        				CallEmergency(v);
        			}
        		});

        		// buttons Call Care Giver setting 
        		Button btnCallCareGiver = (Button)findViewById(R.id.btnCallCareGiver);
        		Button btnGoToInfoAndHelp = (Button)findViewById(R.id.btnGoToInfoAndHelp);
        		// Below API 11 (Honeycomb), the care giver and info buttons are hidden and get no
        		// listeners. Only API 11 and later can reach those screens from here.
        		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
        		{
        			btnCallCareGiver.setVisibility(View.GONE);
        			btnGoToInfoAndHelp.setVisibility(View.GONE);
        		} else 
        		{
        			btnCallCareGiver.setOnClickListener(new OnClickListener() {
        				public void onClick(View v) {
        					CallCareGiver(v);
        				}
        			});

        			btnGoToInfoAndHelp.setOnClickListener(new OnClickListener() {
        				public void onClick(View v) {
        					GoToInfoAndHelp("index.html");
        				}
        			});
        		}

        		// Location Helper initialization - setting coordinater's change processing
        		try 
        		{
        			// If subscribing throws, the failure is swallowed. The coordinates
        			// notification is then refreshed only from onResume.
        			LocationHelper.GetInstance().SubscribeOnCoordinatesChanged(new OnLocationCoordinatesChanged(){

        				public void OnCoordinatesChanged() {
        					MainActivity.this.OnCoordinatesChangedProcess();        //subscribing on coordinates change for further processing

        				}
        			});
        		} catch (Exception ex) 
        		{
        			// subscription failure is ignored
        		}
        	}

        }

    }
    
    /** Activity class method overriding - used for creating application menu */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// No menu items are inflated; the default behaviour is kept.
    	return super.onCreateOptionsMenu(menu);
    }
    
    /** Activity class method overriding - used for menu items select processing */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    		// nothing to process here
    	   return super.onOptionsItemSelected(item);
    	}
    

	/** Activity class method overriding - system back button click processing. Returning to android OS */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back sends the user to the home screen instead of finishing this activity, so it stays
		// in the task. Returning true consumes the key, so the default finish in super never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
    /** Activity class method overriding - processing when activity returns to visualisation */
    @Override
    public void onResume() {
    	
    	// starting coordinate's calculation
    	LocationHelper.GetInstance().Start(this);
    	
    	// starting coordinate's check
      	OnCoordinatesChangedProcess();
    	
    	// starting data connection status update
    	NotificationsSet();
    	
    	// A new receiver is built on every resume and unregistered in onPause, so exactly one is
    	// registered while the activity is in the foreground. Registering without the matching
    	// unregister leaks the receiver, and unregistering one that was never registered throws
    	// IllegalArgumentException.
    	_broadcastReceiver = new ConnectivityChangeReceiver();
		registerReceiver(_broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    	
    	// Location, the coordinates check and the notifications are all started before
    	// super.onResume.
    	super.onResume();
    }
	
    /** Activity class method overriding - processing when activity is no longer visualised */
    @Override
    public void onPause() {
    	
    	//stopping coordinates calculation
    	LocationHelper.GetInstance().Stop();

    	// This relies on onResume having registered this same instance. Android always runs
    	// onResume before onPause, so the pair stays balanced.
    	unregisterReceiver(_broadcastReceiver);

    	super.onPause();
    }

    /** Method for activity navigation control to settings activity. Initiates new activity for showing Settings page. 
     * @param message value for setting 'hint' text view, which describes possible reasons for wrong phone number and its correction
     */
    private void GoToSettings(String message){
    	// explicitly generating new intent, specifying Task context and class object
    		Intent intent = new Intent(this, PreferencesActivity.class);
    		// passing hint text message to display
    		intent.putExtra("lv.valderix.emsd.android.Preference.Message", message);
    		// The extra key must match the key the receiving activity reads for the hint text.
    		startActivity(intent);
    }
    
    /** Method for activity navigation control to the fourth welcome screen. Initiates new activity for showing it. */
    private void GoToForthWelcomeScreen(){
    	// explicitly generating new intent, specifying Task context and class object
    		Intent intent = new Intent(this, WelcomeFourthScreenActivity.class);
    		startActivity(intent);
    }

  /** Method for checking applications start state. If first time, initiates new activity for showing users first Welcome screen and returns false.
    * @return true - settings should be checked now, false - welcome screens were started
    */
   private boolean IsFirstTimeCheck()
    {
        // if app is starting for the first time
            // show welcome screen 
            // return false to check settings value after welcome screens
        // otherwise returns true -> settings are checked
	  
	   boolean result = true;
	   // getting shared preferences instance
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	// creating obscured shared preferences
        ObscuredSharedPreferences obssharedPreferences = new ObscuredSharedPreferences(this , prefs);

        // getting shared preferences saved value
    	Boolean isFirstLoad = obssharedPreferences.getBoolean("pref_IsFirstLoad",true); 	
    	
    	// The default of true means a missing key is treated as a first start.
    	if (isFirstLoad)
    	{
    		// False here makes onCreate skip the settings check and button setup while the welcome
    		// screens are shown.
    		result = false;
    		try
    		{
    			// initiates new activity - first users welcome screen
    			Intent intent = new Intent(this, WelcomeFirstScreenActivity.class);
    			startActivity(intent);
    		} catch (Exception ex)
    		{
    			// handling exception
    			ExceptionManager.HandleException(ex);
    			// setting result as true -> start screens could not be shown
    			result = true;
    		}
    	}
    	
       return result;
    }
 
   /** Method for checking settings values - whether phone number value correctly passed in phone settings.
    * If phone number is missing or too short, opens Settings page with a hint.
    * @return return true - no settings errors, false - user should take action to correct phone number type
    */
    private boolean SettingsCheck()
    {
           // A phone number counts as valid only if it is non-empty and at least 8 characters
           // long. For example, a 7-character value fails and an 8-character value passes. The
           // same rule is repeated in PhoneNumberNotificationsSet, so change both together.
           boolean result = true;

           // creating local instance of shared preferences
           SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
           // creating obscured shared preferences to read values from preferences activity
           ObscuredSharedPreferences obssharedPreferences = new ObscuredSharedPreferences(this ,prefs);
           // reading saved phone number value
           String preferenceValue = obssharedPreferences.getString("pref_PhoneNumber",""); 
           // checking if value exists
           if (TextUtils.isEmpty(preferenceValue)||(preferenceValue.length() < 8))
           {
                   // settings failed
                   result = false;
                   // call Settings method with predefined hint text
                   GoToSettings(getResources().getString(R.string.PreferencesNoPhoneNumberFoundMessage));
           }

           return result;
    }
    
    /** Method for Settings' button action assignments. Depending on Android version sets different OnClickListener. */
    private void ButtonSettingsSet()
    {
    	//finding button by id
    	Button btnGoToSettings = (Button)findViewById(R.id.btnGoToSettings);
    	// assigning different click action
    	if (android.os.Build.VERSION.SDK_INT <  android.os.Build.VERSION_CODES.HONEYCOMB)
    	{
    		// Below API 11, the settings button opens the fourth welcome screen instead of
    		// PreferencesActivity.
    		btnGoToSettings.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
    				GoToForthWelcomeScreen();
    			}
    		});
    	} else 
    	{
    		btnGoToSettings.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
    				// No hint text: the message extra is stored with a null value.
    				GoToSettings(null);
    			}
    		});
    	}


    }

    
    /** Called when the user clicks the Call CareGiver button. Initiates CareGiver activity for calling safety contacts.
     *@param v view object, that calls method 
     */
    private void CallCareGiver(View v){
    	// Any failure to start the activity goes to ExceptionManager instead of crashing the click
    	// handler.
    	try
    	{
    		// explicitly generating new intent, specifying Task context and class object
    		Intent intent = new Intent(this, CareGiverActivity.class);
    		startActivity(intent);
    	}
    	catch (Exception ex)
    	{
    		// exception processing
    		ExceptionManager.HandleException(ex);
    	}
    }


    /** Method for activity initiation - EmergencyCall activity for calling emergency numbers. There is generating intent with explicit application task and target class name
     *@param v view object, that calls method 
     */
    public void CallEmergency(View v){

    	// Any failure to start the activity goes to ExceptionManager instead of crashing the click
    	// handler.
    	try
    	{
    		// explicitly generating new intent, specifying Task context and class object
    		Intent intent=new Intent(this, EmergencyCall.class);
    		startActivity(intent);
    	}
    	catch (Exception ex)
    	{
    		// exception processing
    		ExceptionManager.HandleException(ex);
    	}
    }

    /** Method for checking activity's coordinates states.
     * Shows or hides the coordinates error notification area */
    public void OnCoordinatesChangedProcess()
    {
    	// getting object from id
    	LinearLayout coordinatesErrorMain = (LinearLayout)findViewById(R.id.CoordinatesErrorMain);
    	// findViewById returns null when the layout has no such view, and in that case the flag
    	// keeps its previous value.
    	if (coordinatesErrorMain != null)
    	{
    		//checking for coordinates status
    		if (LocationHelper.GetInstance().GetCoordinatesStatus() == CoordinatesCheckStatus.Disabled){
    			coordinatesErrorMain.setVisibility(View.VISIBLE);
    			_hasCoordinatesError = true;
    			
    			// The separator reads all three flags, so it must be rechecked after every flag
    			// change, not only when this area changes.
    			SeparatorVisibilityCheck();
    		}
    		else
    		{
    			coordinatesErrorMain.setVisibility(View.GONE);
    			_hasCoordinatesError = false;
    			
    			SeparatorVisibilityCheck();
    		}
    	}
    }

   /** Method for activity navigation control to InfoAndHelp activity. Initiates new activity for showing Info and Help page. 
     * @param linkKey value for setting articles URL, that page should load
     */
    public void GoToInfoAndHelp(String linkKey){

    		// explicitly generating new intent, specifying Task context and class object
    		// passing values for loading articles depending on link pressed
    		Intent intent=new Intent(this, InfoAndHelpActivity.class);
    		// passing link for alert's resource file
    		intent.putExtra("lv.valderix.emsd.android.InfoAndHelp.InfoAndHelpOpenLink",linkKey);
        	startActivity(intent);
    }

    /** Method that handles OnClick event of the coordinates error notification area. Generates intent for opening appropriate articles, concerning coordinates. 
     * Intent generated only for Android 3.0 or later.
     * @param v view object, that calls method 
     */
    public void OnCoordinatesErrorMainClick(View v)
    {
    	// if Android version is 3.0 or later
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
    	{
    		// generating intent for opening appropriate 
    		GoToInfoAndHelp("gps.html");
    	}
    }
    
   /** Method that handles OnClick event of the phone number error notification area. Generates intent for opening appropriate articles, concerning phone number. 
    * Intent generated only for Android 3.0 or later.
    * @param v view object, that calls method 
    */
   public void OnPhoneNumberErrorMainClick(View v)
   {
	   // if Android version is 3.0 or later
	   if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
	   {
		   // generating intent for opening appropriate 
		   GoToInfoAndHelp("phone.html");
	   }
   }

   /** Method that handles OnClick event of the connection error notification area. Generates intent for opening appropriate articles, concerning internet connection. 
   * Intent generated only for Android 3.0 or later.
   * @param v view object, that calls method 
   */
     public void OnInternetConnectionErrorMainClick(View v)
   {
	   // if Android version is 3.0 or later
	   if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
	   {
		   // generating intent for opening appropriate 
		   GoToInfoAndHelp("www.html");
	   }
   }

 
   /** Method for checking separator's visibility depending on error messages.
    * If there is no error, the separator is hidden, otherwise it is shown.
   */
   private void SeparatorVisibilityCheck()
   {
	   // finding separator by id
	   View errorElementsSeparator = findViewById(R.id.ErrorElementsSeparator);
	   // The separator is shown when at least one of the three error flags is set, and hidden when
	   // none are.
	   if (errorElementsSeparator != null)
	   {
		   // check for error types
		   if ((_hasCoordinatesError == false) && (_hasConnectionError == false) && (_hasPhoneNumberError == false))
		   {
			   // separator.visibility -> gone - not visible and doesn't take any space
			   errorElementsSeparator.setVisibility(View.GONE);
		   }
		   else
		   {
			   // separator.visibility -> visible 
			   errorElementsSeparator.setVisibility(View.VISIBLE);
		   }
	   }
   }
   
   
   /** Method for setting error notifications. */
   private void NotificationsSet()
   {
	   // set phon number error notification settings
	   PhoneNumberNotificationsSet();
	   // setting connection error notification settings
	   InternetConncetionNotificationSet();
   }
   
   /** Method for setting error notification for phone number. */
   private void PhoneNumberNotificationsSet()
   {
	   // finding element by id
	   LinearLayout phoneNumberErrorMain = (LinearLayout)findViewById(R.id.PhoneNumberErrorMain);
	   if (phoneNumberErrorMain != null)
	   {
		   // getting shared preferences
		   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		   // creating obscured shared preferences 
		   ObscuredSharedPreferences obssharedPreferences = new ObscuredSharedPreferences(this ,prefs);
		   // getting phone number
		   String phoneNumber = obssharedPreferences.getString("pref_PhoneNumber",""); 
    	
		   //checking for phone number correctness
		   if (TextUtils.isEmpty(phoneNumber)||(phoneNumber.length() < 8))
		   {
			   //showing error notification
			   phoneNumberErrorMain.setVisibility(View.VISIBLE);
			   
			   // Set before SeparatorVisibilityCheck, which reads this flag.
			   _hasPhoneNumberError = true;
			   
			   SeparatorVisibilityCheck();
		   }
		   else
		   {
			   phoneNumberErrorMain.setVisibility(View.GONE);
			   
			   _hasPhoneNumberError = false;
			   
			   SeparatorVisibilityCheck();
		   }
	   }
   }
  
   /** Method for setting error notification for internet connection error. */
   private void InternetConncetionNotificationSet()
   {
	   // finding object by id
	   LinearLayout internetConnectionErrorMain = (LinearLayout)findViewById(R.id.InternetConnectionErrorMain);
	   // Connected means an active network exists and reports both connected and available. With
	   // no active network at all, the error is shown.
	   if (internetConnectionErrorMain != null)
	   {
		   //getting connectivity instance
		   ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		   //getting active network info
		   NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		   // checking network states
		   boolean isConnected = (activeNetwork != null) && (activeNetwork.isConnected()) && (activeNetwork.isAvailable());

		   //changing notification visibility depending on connection state
		   if (isConnected)
		   {
			   internetConnectionErrorMain.setVisibility(View.GONE);
			   // Set before SeparatorVisibilityCheck, which reads this flag.
			   _hasConnectionError = false;
			   SeparatorVisibilityCheck();
		   }
		   else
		   {
			   internetConnectionErrorMain.setVisibility(View.VISIBLE);
			   _hasConnectionError = true;
			   SeparatorVisibilityCheck();
		   }
	   }
   }
   
   /** ConnectivityChangeReceiver inner class for broadcast receiver actions */
   public class ConnectivityChangeReceiver extends BroadcastReceiver{
	 
	/** overridden method to receive intent, that internet connection's states have been changed */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		//checking network connection states change
		MainActivity.this.InternetConncetionNotificationSet();
		
	}
	   
   }
}
