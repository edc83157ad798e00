/*
 * Sends the user's location and profile data to a service and then dials the emergency number.
 * onCreate starts the SendDataAndMakeCall task. Its background loop first waits for a location fix
 * and then runs the upload on a separate thread; both waits share one 15 second budget counted
 * from the task's start. Progress, plus a warning after 5 seconds, reaches the UI through
 * onProgressUpdate, and onPostExecute dials unless the task was canceled. The cancel button, back
 * key, home item and onPause all cancel the task through _isCanceled, and _isCalling keeps the
 * screen open while the dialer takes over.
 */
package lv.valderix.emsd.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import lv.valderix.emsd.android.Communication.Communication;
import lv.valderix.emsd.android.Constants.Constants;
import lv.valderix.emsd.android.Enums.ExternalBlockType;
import lv.valderix.emsd.android.Enums.ExternalDataSource;
import lv.valderix.emsd.android.Enums.ExternalTrustLevel;
import lv.valderix.emsd.android.Enums.ResponseType;
import lv.valderix.emsd.android.Enums.SendDataResultType;
import lv.valderix.emsd.android.Objects.LocationCoordinates;
import lv.valderix.emsd.android.Objects.PhoneDataBlock;
import lv.valderix.emsd.android.Objects.PhoneDataPackageSaveArgs;
import lv.valderix.emsd.android.Objects.PhoneDataPackageSaveRequest;
import lv.valderix.emsd.android.Objects.PhoneDataPackageSaveResponse;
import lv.valderix.emsd.android.Objects.ResponseJson;
import lv.valderix.emsd.android.Objects.SendingDataProgress;
import lv.valderix.emsd.android.Utility.ExceptionManager;
import lv.valderix.emsd.android.Utility.LocationHelper;
import lv.valderix.emsd.android.Utility.ObscuredSharedPreferences;

public class EmergencyCall extends Activity
{
    /**
     * Set once the call intent is started; CancelCall and onPause then leave finishing the
     * activity to the delayed thread in CallEmergency, so the screen is not closed as the dialer
     * comes up.
     */
    private boolean _isCalling;
    
    /**
     * Both limits are whole seconds: MAX_SEND_TIME caps the location wait and the upload together,
     * and EMERGENCY_BUTTON_SHOW_TIME is when the don't-wait button appears and the progress value
     * reaches 100.
     */
    private final int MAX_SEND_TIME                 = 15;
    private final int EMERGENCY_BUTTON_SHOW_TIME    = 5;
    private final int WAIT_TIME                     = 1000; // 1 seconds
    
    /**
     * Set to null once the task is stopped; Cancel and CallEmergency both stop it and clear the
     * field, so later Cancel calls find nothing to stop.
     */
    private SendDataAndMakeCall _sendProcess;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_emergency_call);
        
        // don't wait button
        Button btnDontWaitAndCallEmergency = (Button)findViewById(R.id.btnDontWaitAndCallEmergency);
        btnDontWaitAndCallEmergency.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	CallEmergency();
            }
        });
        
        // cancel button
        Button btnCancelCall = (Button)findViewById(R.id.btnCancelCall);
        btnCancelCall.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	CancelCall(v);
            }
        });
        
        // The task starts as soon as the screen is created, so the upload and the call begin
        // without any user input.
        _sendProcess = new SendDataAndMakeCall(this);
        _sendProcess.execute();
    }
    
    // call emergency
    private void CallEmergency()
    {
		try
		{
			// Stopping the task sets its cancel flag, so onPostExecute will not call CallEmergency
			// a second time after the user pressed the don't-wait button.
			if(_sendProcess != null)
			{
				_sendProcess.StopProcessing();
				_sendProcess = null;
			}
			
			_isCalling = true;
			
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + Constants.EmergencyPhoneNumber));
			startActivity(intent);
			
			
			// The activity is finished after a one second delay on a background thread, giving the
			// dialer time to come up; onPause leaves the activity open meanwhile because
			// _isCalling is already true.
			new Thread(new Runnable() 
			{
	            public void run()
	            {
	            	try
	            	{
						Thread.sleep(WAIT_TIME);
	            	}
	            	catch(InterruptedException e)
	            	{
	            	}
					
					EmergencyCall.this.finish();
	            }
		    }).start();
		}
		catch(Exception ex)
		{
			ExceptionManager.HandleException(ex);
		}
    }
    
    // cancel works as back button
    private void Cancel()
    {
		if(_sendProcess != null)
		{
			_sendProcess.StopProcessing();
			_sendProcess = null;
		}
    }
    
    public void CancelCall(View v)
    {
		try
		{
			// Once a call has started, the cancel button only stops the task, and the activity
			// stays until the delayed finish in CallEmergency.
			Cancel();
			
			if(!_isCalling)
			{
				EmergencyCall.this.finish();
			}
		}
		catch(Exception ex)
		{
			ExceptionManager.HandleException(ex);
		}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId()) 
        {
            case android.R.id.home:
            	// The home item and the back key both cancel the task and then pass the event on
            	// to the default handling.
            	Cancel();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        	Cancel();
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	LocationHelper.GetInstance().Start(this, false);
    }
    
	@Override
	public void onPause()
	{
		super.onPause();
		
		LocationHelper.GetInstance().Stop();
		// Leaving the screen for any reason cancels the upload, and unless a call was started the
		// activity finishes, so a later visit starts a fresh task from onCreate.
		Cancel();
		
		if(!_isCalling)
			EmergencyCall.this.finish();
	}    
	
	/**
	 * Runs the location wait, the upload and the timeout logic off the UI thread; the volatile
	 * fields are written by one thread and read by another.
	 */
	private class SendDataAndMakeCall extends AsyncTask<Void, SendingDataProgress, Void> 
	{
		Context     _context;
		/**
		 * _hasDataSendingFinished is written after _sendDataResult on the send thread and both are
		 * volatile, so once the loop sees the flag it also sees the result.
		 */
		volatile boolean     _hasDataSendingFinished;
		volatile boolean     _isCanceled;
		volatile SendDataResultType _sendDataResult;
		/**
		 * Set by doInBackground before the send thread starts, so LocationBlockGet can read it
		 * from that thread.
		 */
		LocationCoordinates _location;
		
		SendDataAndMakeCall(Context context)
		{
			_context = context;
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			// Starts as Error and is replaced only by the send thread's result when the upload
			// finishes within the time limit.
			SendDataResultType sendResult = SendDataResultType.Error;
			
			try
			{
				// One start time serves both loops, so the location wait and the upload share the
				// same 15 seconds: a fix after 10 seconds leaves 5 seconds for sending.
				Date startDate = new Date();
				boolean isEmergencyButtonShown = false;
				
				while(true)
				{
					if(_isCanceled)
						return null;
					
					// get location
					if(LocationHelper.GetInstance().HasCoordinates())
					{
						_location = LocationHelper.GetInstance().GetCoordinates();
						break;
					}
					
					// seconds passed since start
					Date currentDate = new Date();
					long diff = currentDate.getTime() - startDate.getTime();
							
					// Truncated to whole seconds, so 4999 ms gives 4, and the warning fires only
					// once 5 full seconds have passed.
					diff = TimeUnit.MILLISECONDS.toSeconds(diff);
							
					// waiting for location is in progress
					if(diff < MAX_SEND_TIME)
					{
						SendingDataProgress progress = new SendingDataProgress();
						// Scaled to the 5 second warning time, not the 15 second limit: 2 seconds
						// gives 40, 5 seconds gives 100, and later seconds give values above 100.
						progress.Progress = (int)((double)diff / EMERGENCY_BUTTON_SHOW_TIME * 100);
								
						// isEmergencyButtonShown is shared by both loops, so the location restart
						// and the Warning update happen at most once per task.
						if(diff >= EMERGENCY_BUTTON_SHOW_TIME && !isEmergencyButtonShown)
						{
							// restart location
							LocationHelper.GetInstance().Restart(_context);
							
							// show don't wait button
							isEmergencyButtonShown = true;
							progress.ProgressType = SendDataResultType.Warning;
						}
								
						publishProgress(progress);
						// A pause between updates, so they don't flood the UI thread that
						// delivers the location fix.
						Thread.sleep(WAIT_TIME / 10);
						
						continue;
					}
					
					break;
				}
				
				// This is reached with no fix when the 15 seconds ran out; the exception goes to
				// the catch below, which reports Error, and onPostExecute still dials.
				if(_location == null || !_location.HasCoordinates())
					throw new Exception("Can't read location");
				
				if(_isCanceled)
					return null;
				
				// start sending data
				Thread sendThread = new Thread(new Runnable() 
				{
		            public void run()
		            {
		            	_sendDataResult            = SendData();
		            	_hasDataSendingFinished = true;
		            }
			    });
				
				sendThread.start();
				
				while(true)
				{
					if(_isCanceled)
						return null;
					
					// The loop ends either when sending has finished or when the limit passes with
					// sending still running; the check after the loop tells the two cases apart.
					if(!_hasDataSendingFinished)
					{
						// seconds passed since start
						Date currentDate = new Date();
						long diff = currentDate.getTime() - startDate.getTime();
							
						diff = TimeUnit.MILLISECONDS.toSeconds(diff);
							
						// sending data is in progress
						if(diff < MAX_SEND_TIME)
						{
							SendingDataProgress progress = new SendingDataProgress();
							progress.Progress = (int)((double)diff / EMERGENCY_BUTTON_SHOW_TIME * 100);
								
							if(diff >= EMERGENCY_BUTTON_SHOW_TIME && !isEmergencyButtonShown)
							{
								// restart location
								LocationHelper.GetInstance().Restart(_context);
								
								// show don't wait button
								isEmergencyButtonShown = true;
								progress.ProgressType = SendDataResultType.Warning;
							}
								
							publishProgress(progress);
							Thread.sleep(WAIT_TIME / 10);
							
							continue;
						}
					}
					
					break;
				}
				
				if(_isCanceled)
					return null;
				
				// we had time out and data sending hasn't finished
				if(_hasDataSendingFinished)
					sendResult = _sendDataResult;
				else
				{
					// show error icon
					throw new Exception("Data sending failed");
				}
				
				// The final update carries the upload's own result, Success or Error, and the one
				// second sleep keeps it on screen before onPostExecute dials.
				SendingDataProgress progress = new SendingDataProgress();
				progress.Progress            = 100;
				progress.ProgressType        = sendResult;
				
				publishProgress(progress);
				
				Thread.sleep(WAIT_TIME);
			}
			catch(Exception e)
			{
				// data sending failed
				// show error icon
				SendingDataProgress progress = new SendingDataProgress();
				// A missing fix or the time-out ends here as a full bar with the error icon, which
				// stays on screen for one second before the call.
				progress.Progress = 100;
				progress.ProgressType = SendDataResultType.Error;
				
				publishProgress(progress);
				
				try 
				{
					Thread.sleep(WAIT_TIME);
				} 
				catch (Exception e1) 
				{
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			// Runs on the UI thread; a canceled task does not dial, while both other outcomes,
			// Success and Error, lead to the call.
			if(!_isCanceled)
				CallEmergency();
		}

		@Override
		protected void onPreExecute() 
		{
		}
			
		@Override
		protected void onProgressUpdate(SendingDataProgress... progress)
		{
			// Only the first value is used; each publishProgress call in this task passes exactly
			// one.
			if(progress.length > 0)
			{
				SendingDataProgress currentProgress = progress[0];
		
				ProgressBar bar    = (ProgressBar)findViewById(R.id.progressBarSending);
				
				LinearLayout ok      = (LinearLayout)findViewById(R.id.DataSendOKLL);
				LinearLayout warning = (LinearLayout)findViewById(R.id.WarninLL);
				LinearLayout error   = (LinearLayout)findViewById(R.id.ErrorLL);
				
				// Each result type shows exactly one of the three status layouts, and only when
				// all three views were found.
				if(currentProgress.ProgressType == SendDataResultType.Success)
				{
					TextView txtSendingProgressMessage = (TextView)findViewById(R.id.txtSendingProgressMessage);
					
					if(txtSendingProgressMessage != null)
						txtSendingProgressMessage.setText(_context.getResources().getString(R.string.DataSendSuccessStartCalling));
					
					if(bar != null)
						bar.setProgress(100);
					
					if(ok != null && warning != null && error != null)
					{
						warning.setVisibility(View.GONE);
						error.setVisibility(View.GONE);
						ok.setVisibility(View.VISIBLE);
					}
				}
				else if(currentProgress.ProgressType == SendDataResultType.Warning)
				{
					// Only the Warning update reveals the don't-wait button; its listener was
					// already set in onCreate.
					Button btnDontWaitAndCallEmergency = (Button)findViewById(R.id.btnDontWaitAndCallEmergency);
					if(btnDontWaitAndCallEmergency != null)
						btnDontWaitAndCallEmergency.setVisibility(View.VISIBLE);
					
					TextView txtSendingProgressMessage = (TextView)findViewById(R.id.txtSendingProgressMessage);
					
					if(txtSendingProgressMessage != null)
						txtSendingProgressMessage.setText(_context.getResources().getString(R.string.DataSendWarning));
					
					if(warning != null && ok != null && error != null)
					{
						ok.setVisibility(View.GONE);
						error.setVisibility(View.GONE);
						warning.setVisibility(View.VISIBLE);
					}
				}
				else if(currentProgress.ProgressType == SendDataResultType.Error)
				{
					if(error != null && ok != null && warning != null)
					{
						ok.setVisibility(View.GONE);
						warning.setVisibility(View.GONE);
						error.setVisibility(View.VISIBLE);
					}
				}
			
				// The bar is set for every type after the branches, so for Success it ends at the
				// published 100.
				if(bar != null)
					bar.setProgress(currentProgress.Progress);
			}
		}
		
		/**
		 * Runs on the send thread. It returns Success only when the service replies with a
		 * non-null response of type Success; any exception, including a missing phone number from
		 * SaveArgsGet, becomes Error.
		 */
		public SendDataResultType SendData()
		{
			SendDataResultType sendResult = SendDataResultType.Success;
			
			try
			{
	        	PhoneDataPackageSaveArgs sendArgs = SaveArgsGet();
	    		PhoneDataPackageSaveRequest request = new PhoneDataPackageSaveRequest();
	    		request.Args = sendArgs; 
	    	
	    		// The anonymous TypeToken subclass keeps the full generic type
	    		// ResponseJson<PhoneDataPackageSaveResponse> at runtime, which a plain class
	    		// literal would lose.
	    		Type responseType = new TypeToken<ResponseJson<PhoneDataPackageSaveResponse>>(){}.getType();
	    		PhoneDataPackageSaveResponse saveResponse = 
	    			Communication.CallService(request, "PhoneDataPackageSave", responseType);
	    	
	    		if(saveResponse != null && saveResponse.Type == ResponseType.Success)
	    		{
	    		}
	    		else
	    		{
	    			// sending has failed
	    			throw new Exception("Sending process failed");
	    		}
			}
			catch(Exception e)
			{
				// sending has failed
				sendResult = SendDataResultType.Error;
			}
			
			return sendResult;
		}
		
	    private PhoneDataPackageSaveArgs SaveArgsGet() throws Exception
	    {
	    	// The user's own number is required; without it the upload is abandoned before any
	    	// block is built.
	    	String phoneNumber = PhoneNumberGet();
	    	
	    	if(TextUtils.isEmpty(phoneNumber))
	    		throw new Exception("Phone number not found");
	    	
	    	// data blocks
	    	PhoneDataBlock locationDataBlock     = LocationBlockGet();
	    	PhoneDataBlock firstNameLastName     = FirstNameLastNameGet();
	    	PhoneDataBlock personCode            = PersonCodeGet();
	    	
	    	// The location block is always first; the name and person code blocks are added only
	    	// when their preferences hold a value.
	    	List<PhoneDataBlock> dataBlocks = new ArrayList<PhoneDataBlock>();
	    	dataBlocks.add(locationDataBlock);
	    	
	    	if(firstNameLastName != null)
	    		dataBlocks.add(firstNameLastName);
	    	
	    	if(personCode != null)
	    		dataBlocks.add(personCode);
	    	
	    	PhoneDataPackageSaveArgs args = new PhoneDataPackageSaveArgs();
	    	args.PhoneNumber = phoneNumber;
	    	args.Source      = ExternalDataSource.Android;
	    	// The API level as text, for example "19".
	    	args.OsVersion   = String.valueOf(Build.VERSION.SDK_INT);
	    	args.DeviceInfo  = DeviceInfoGet();
	    	args.Key         = KeyGet();
	    	
	    	args.DataBlocks = dataBlocks.toArray(new PhoneDataBlock[dataBlocks.size()]);
	    	
	    	return args;
	    }	
	    
	    private PhoneDataBlock LocationBlockGet()
	    {
	    	PhoneDataBlock block = new PhoneDataBlock();
	    	
	    	block.BlockType = ExternalBlockType.GpsCoordinates;
	    	block.TrustLevel = ExternalTrustLevel.High;
	    	
	    	// The address text is optional and goes into Notes, while the coordinates always go
	    	// into Value.
	    	if (_location.HasAddressText())
		    {
	    		block.Notes = _location.AddressText;
		    }

	    	// Latitude, a space, then longitude, each with six decimals and a decimal point in any
	    	// locale, e.g. "56.900000 24.100000".
	    	block.Value = String.format(Locale.US, "%f %f", _location.Latitude, _location.Longitude);
	    	
	    	return block;
	    }
	    
	    // first and last name data block
	    private PhoneDataBlock FirstNameLastNameGet()
	    {
	    	PhoneDataBlock block = null;
	    	
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
			SharedPreferences sharedPref = new ObscuredSharedPreferences(_context, prefs);
			String firstName = sharedPref.getString("pref_FirstName", "");
			
	    	String lastName  = sharedPref.getString("pref_LastName", "");
	    	
	    	// Built when either name is present; an empty part stays empty beside the separator,
	    	// so first name "A" with no last name gives "A$$$".
	    	if(!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName))
	    	{
	    		block = new PhoneDataBlock();
	    		block.BlockType = ExternalBlockType.FirstNameLastName;
	    		block.TrustLevel = ExternalTrustLevel.Low;
	    		block.Value = String.format("%s$$$%s", firstName, lastName);
	    	}
	    	
	    	return block;
	    }
	    
	    // person code data block
	    private PhoneDataBlock PersonCodeGet()
	    {
	    	PhoneDataBlock block = null;
	    	
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
			SharedPreferences sharedPref = new ObscuredSharedPreferences(_context, prefs);
			String personCode = sharedPref.getString("pref_PersonCode", "");
			
	    	if(!TextUtils.isEmpty(personCode))
	    	{
	    		block = new PhoneDataBlock();
	    		block.BlockType = ExternalBlockType.PersonCode;
	    		block.TrustLevel = ExternalTrustLevel.Low;
	    		block.Value = personCode;
	    	}
	    	
	    	return block;
	    }
	    
	    // phone number
	    private String PhoneNumberGet()
	    {
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
	    	SharedPreferences sharedPref = new ObscuredSharedPreferences(_context, prefs);
	    	String phoneNumber = sharedPref.getString("pref_PhoneNumber", "");
	    	
	    	return phoneNumber;
	    }
	    
	    private String DeviceInfoGet()
	    {
	    	return null;
	    }
	    
	    private String KeyGet()
	    {
	    	return "YOUR_SERVICE_KEY";
	    }
	    
	    /**
	     * Only sets the flag. The loops and onPostExecute check it, so work stops at the next
	     * check rather than at once, and a blocked network call is not interrupted.
	     */
	    public void StopProcessing()
	    {
	    	_isCanceled = true;
	    }
	}
}
