/*
 * First of four welcome screens: it seeds default preference values from the preferences XML,
 * swaps in an alternate body text on devices older than Honeycomb, and its single button opens the
 * second screen. The Back key is swallowed, so the welcome sequence can only be left by moving
 * forward.
 */
package lv.valderix.emsd.android.welcomeScreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import lv.valderix.emsd.android.R;
import lv.valderix.emsd.android.Utility.ExceptionManager;

public class WelcomeFirstScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar must be removed before setContentView, because window features cannot be
        // requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome_first);

        // With readAgain set to false, the defaults are written only if they have not been applied
        // before, so values the user has already changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            final TextView txtWelcomeFirstScreenBody = (TextView)findViewById(R.id.txtWelcomeFirstScreenBody);
            final TextView txtWelcomeFirstScreenBodyLowApiLevel = (TextView)findViewById(R.id.txtWelcomeFirstScreenBodyLowApiLevel);

            // Both views must exist in the inflated layout; if either is missing, the default body
            // is left as it is.
            if(txtWelcomeFirstScreenBody != null && txtWelcomeFirstScreenBodyLowApiLevel != null){
                txtWelcomeFirstScreenBody.setVisibility(View.GONE);
                txtWelcomeFirstScreenBodyLowApiLevel.setVisibility(View.VISIBLE);
            }
        }

        final Button btnFirstScreenGoForward = (Button)findViewById(R.id.btnFirstScreenGoForward);
        btnFirstScreenGoForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoForward(v);
            }
        });
    }

    public void GoForward(View v){
        try {
            Intent intent = new Intent(this, WelcomeSecondScreenActivity.class);
            startActivity(intent);
        }
        catch (Exception ex){
            ExceptionManager.HandleException(ex);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Returning true without calling super keeps the default back handling from running.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;

        return super.onKeyDown(keyCode, event);
    }
}
