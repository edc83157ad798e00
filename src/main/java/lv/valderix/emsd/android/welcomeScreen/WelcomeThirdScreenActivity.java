/*
 * Third welcome screen: LocationHelper runs only while this screen is in the foreground, started
 * in onResume and stopped in onPause, and the button drops the coordinate subscription before
 * opening the fourth screen. Back is consumed, so the sequence only moves forward.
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
import lv.valderix.emsd.android.Utility.LocationHelper;

public class WelcomeThirdScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome_third);

        final Button btnThirdScreenGoForward = (Button)findViewById(R.id.btnThirdScreenGoForward);
        btnThirdScreenGoForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoForward(v);
            }
        });
    }

    public void GoForward(View v){
        try {
            // The subscription is dropped before the next screen starts; the fourth screen starts
            // LocationHelper again in its own onResume.
            LocationHelper.GetInstance().UnsubscribeOnCoordinatesChanged();
            Intent intent = new Intent(this, WelcomeFourthScreenActivity.class);
            startActivity(intent);
        }
        catch (Exception ex){
            ExceptionManager.HandleException(ex);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with Stop in onPause; when the fourth screen opens, this screen's onPause runs
        // before that screen's onResume, so Stop comes before the next Start.
        LocationHelper.GetInstance().Start(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocationHelper.GetInstance().Stop();
    }
}
