/*
 * Second welcome screen: it shows its layout without a title bar, and its button starts the third
 * screen. The Back key is consumed so the user cannot step back through the sequence.
 */
package lv.valderix.emsd.android.welcomeScreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import lv.valderix.emsd.android.R;
import lv.valderix.emsd.android.Utility.ExceptionManager;

public class WelcomeSecondScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome_second);

        final Button btnSecondScreenGoForward = (Button)findViewById(R.id.btnSecondScreenGoForward);
        btnSecondScreenGoForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoForward(v);
            }
        });
    }

    /**
     * Failures while starting the next activity are passed to ExceptionManager instead of
     * propagating out of the click handler.
     */
    public void GoForward(View v){
        try {
            Intent intent = new Intent(this, WelcomeThirdScreenActivity.class);
            startActivity(intent);
        }
        catch (Exception ex){
            ExceptionManager.HandleException(ex);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Consuming the Back key-down here, before super, stops the default back navigation; other
        // keys get normal handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;

        return super.onKeyDown(keyCode, event);
    }
}
