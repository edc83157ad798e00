/*
 * Final welcome screen: it collects the user's phone number, prefilling the field with any number
 * already stored, and on confirmation saves it and opens MainActivity. Stored values are read and
 * written through ObscuredSharedPreferences wrapped around the default preferences, so the read
 * and the write both use the same wrapper. LocationHelper is active between onResume and onPause,
 * and Back is consumed.
 */
package lv.valderix.emsd.android.welcomeScreen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import lv.valderix.emsd.android.MainActivity;
import lv.valderix.emsd.android.R;
import lv.valderix.emsd.android.Utility.ExceptionManager;
import lv.valderix.emsd.android.Utility.LocationHelper;
import lv.valderix.emsd.android.Utility.ObscuredSharedPreferences;

public class WelcomeFourthScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome_fourth);

        EditText txtWelcomScreenPhoneNumber = (EditText)findViewById(R.id.txtWelcomScreenPhoneNumber);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences sharedPref = new ObscuredSharedPreferences(this,prefs);
        // An empty default means no number is stored, in which case the field keeps its layout
        // text.
        String phoneNumber = sharedPref.getString("pref_PhoneNumber", "");

        if(!TextUtils.isEmpty(phoneNumber) && txtWelcomScreenPhoneNumber != null){
            txtWelcomScreenPhoneNumber.setText(phoneNumber);
        }

        final Button btnFourthScreenGoForward = (Button)findViewById(R.id.btnFourthScreenGoForward);
        btnFourthScreenGoForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoForward(v);
            }
        });
    }

    public void GoForward(View v){
        try {
            final EditText txtWelcomScreenPhoneNumber = (EditText)findViewById(R.id.txtWelcomScreenPhoneNumber);

            String phoneNumber = txtWelcomScreenPhoneNumber.getText().toString();

            // At least 8 characters are required: "1234567" (7 characters) shows the too-short
            // toast and stays here, while "12345678" is saved; only the length is checked, not
            // which characters were entered.
            if(!TextUtils.isEmpty(phoneNumber) && phoneNumber.length() >= 8){
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences sharedPref = new ObscuredSharedPreferences(this,prefs);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("pref_PhoneNumber", phoneNumber);
                // The number and pref_IsFirstLoad set to false go into one editor, so they are
                // written together.
                editor.putBoolean("pref_IsFirstLoad", false);
                // commit writes synchronously, so both values are stored before MainActivity is
                // started.
                editor.commit();

                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }
            else {
                final Toast t = Toast.makeText(this, getResources().getString(R.string.WelcomeFourthPhoneNumberTooShort), Toast.LENGTH_LONG);
                t.show();
            }
        }
        catch (Exception ex){
            ExceptionManager.HandleException(ex);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Swallowing Back means this screen is left only by entering a long enough number.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Started here and stopped in onPause, so LocationHelper is active only while this screen
        // is in the foreground.
        LocationHelper.GetInstance().Start(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocationHelper.GetInstance().Stop();
    }
}
