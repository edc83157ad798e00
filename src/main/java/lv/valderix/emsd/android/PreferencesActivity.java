/*
 * Shows a settings screen whose content is a PreferencesFragment and keeps a location panel in
 * step with LocationHelper, with an optional first-time dialog at start. When the user presses Up
 * or Back, the screen stays and an alert is shown until the stored phone number is non-empty and
 * at least 8 characters long and any non-empty person code passes Utility.PersonCodeValidate. Only
 * when the checks pass is the coordinates subscription dropped. A contact picker fills the
 * caregiver phone and name preferences through the fragment. LocationHelper is started in onResume
 * and stopped in onPause, and a failed start triggers one delayed panel refresh.
 */
package lv.valderix.emsd.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import lv.valderix.emsd.android.Enums.CoordinatesCheckStatus;
import lv.valderix.emsd.android.Objects.LocationCoordinates;
import lv.valderix.emsd.android.Objects.OnLocationCoordinatesChanged;
import lv.valderix.emsd.android.Utility.ExceptionManager;
import lv.valderix.emsd.android.Utility.LocationHelper;
import lv.valderix.emsd.android.Utility.ObscuredSharedPreferences;
import lv.valderix.emsd.android.Utility.Utility;

public class PreferencesActivity extends Activity
{
    /**
     * Request code sent with the picker intent, so onActivityResult can tell that reply apart.
     */
    private static final int CONTACT_PICKER_RESULT = 1001;
    /**
     * Set in onCreate; onActivityResult finds the caregiver preferences through it and skips
     * filling them while it is null.
     */
    private PreferencesFragment _fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The fragment replaces android.R.id.content so it fills the window; commit is
        // asynchronous, so its views may not be attached yet when the panel is first drawn.
        _fragment = new PreferencesFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, _fragment)
                .commit();

        // Optional text from the launching intent; when present it is shown in a dialog that can't
        // be cancelled, whose OK button only dismisses it.
        String message = getIntent().getStringExtra("lv.valderix.emsd.android.Preference.Message");

        if (!TextUtils.isEmpty(message))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.PreferencesFirstTimeDialogTitle))
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.OK_button_text), null)
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }

        try {
            // Draw the panel once now, then redraw it on every coordinates change LocationHelper
            // reports, until one of the leave paths unsubscribes.
            OnCoordinatesChangedProcess();

            LocationHelper.GetInstance().SubscribeOnCoordinatesChanged(new OnLocationCoordinatesChanged() {
                @Override
                public void OnCoordinatesChanged() {
                    OnCoordinatesChangedProcess();
                }
            });
        } catch (Exception ex)
        {
        }
    }

    /**
     * Picks one of three layouts (waiting for a first fix, error, or OK) and fills the address and
     * coordinate texts. The status checks run in order: GetttingFirstTime, then Disabled, then
     * HasCoordinates, else error. Both texts stay "" unless the OK branch fills them, so earlier
     * values are cleared.
     */
    public void OnCoordinatesChangedProcess()
    {
        String addressText = "";
        String coordinates = "";

        LinearLayout coordinatesOkLayout = (LinearLayout) findViewById(R.id.CoordinatesOk);
        LinearLayout coordinatesGettingFirstTimeLayout = (LinearLayout) findViewById(R.id.CoordinatesGettingFirstTime);
        LinearLayout coordinatesErrorLayout = (LinearLayout) findViewById(R.id.CoordinatesError);

        // The layouts belong to the fragment and may be null before it is inflated; then
        // visibility is left unchanged, but the text views are still set when found.
        if (coordinatesOkLayout != null && coordinatesGettingFirstTimeLayout != null && coordinatesErrorLayout != null) {
            if (LocationHelper.GetInstance().GetCoordinatesStatus() == CoordinatesCheckStatus.GetttingFirstTime) {
                coordinatesOkLayout.setVisibility(View.GONE);
                coordinatesGettingFirstTimeLayout.setVisibility(View.VISIBLE);
                coordinatesErrorLayout.setVisibility(View.GONE);
            } else if (LocationHelper.GetInstance().GetCoordinatesStatus() == CoordinatesCheckStatus.Disabled) {
                coordinatesOkLayout.setVisibility(View.GONE);
                coordinatesGettingFirstTimeLayout.setVisibility(View.GONE);
                coordinatesErrorLayout.setVisibility(View.VISIBLE);
            } else if (LocationHelper.GetInstance().HasCoordinates()) {
                LocationCoordinates location = LocationHelper.GetInstance().GetCoordinates();

                if (location.HasCoordinates())
                    coordinates = String.format("%f %f", location.Latitude, location.Longitude);

                if (location.HasAddressText())
                    addressText = location.AddressText;

                coordinatesOkLayout.setVisibility(View.VISIBLE);
                coordinatesGettingFirstTimeLayout.setVisibility(View.GONE);
                coordinatesErrorLayout.setVisibility(View.GONE);
            } else {
                coordinatesOkLayout.setVisibility(View.GONE);
                coordinatesGettingFirstTimeLayout.setVisibility(View.GONE);
                coordinatesErrorLayout.setVisibility(View.VISIBLE);
            }
        }

        TextView txtAddressText = (TextView) findViewById(R.id.txtSettingsAddressText);

        if (txtAddressText != null)
            txtAddressText.setText(addressText);

        TextView txtCoordinates = (TextView) findViewById(R.id.txtSettingsCoordinates);

        if (txtCoordinates != null)
            txtCoordinates.setText(coordinates);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the action bar Up button and returns true while an alert is shown, so the screen
        // stays open. The default handling runs only after both checks pass.
        if (item.getItemId() == android.R.id.home) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences sharedPref = new ObscuredSharedPreferences(this, prefs);
            String phoneNumber = sharedPref.getString("pref_PhoneNumber", "");
            String incorrect_alert_message = null;

            if (TextUtils.isEmpty(phoneNumber))
                incorrect_alert_message = getResources().getString(R.string.PreferencePhoneNumberIncorrectAlertDialogMessage);
            else if (phoneNumber.length() < 8)
                incorrect_alert_message = getResources().getString(R.string.PreferencePhoneNumberTooShortAlertDialogTitle);

            if (!TextUtils.isEmpty(incorrect_alert_message)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.PreferencePhoneNumberIncorrectAlertDialogTitle))
                        .setMessage(incorrect_alert_message)
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.OkButtonText), null)
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            } else {
                // The same variable now holds the person code; an empty code is accepted and only
                // a non-empty one is validated.
                phoneNumber = sharedPref.getString("pref_PersonCode", "");

                if (!TextUtils.isEmpty(phoneNumber) && !Utility.PersonCodeValidate(phoneNumber)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.PreferencePersonCodeIncorrectAlertDialogTitle))
                            .setMessage(getResources().getString(R.string.PreferencePersonCodeIncorrectAlertDialogMessage))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.OkButtonText), null)
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                } else {
                    // Unsubscribes only on the path that actually leaves, so the panel keeps
                    // updating while an alert holds the user here.
                    LocationHelper.GetInstance().UnsubscribeOnCoordinatesChanged();

                    return super.onOptionsItemSelected(item);
                }
            }

            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // True once an alert has consumed the key; every other key, and Back with valid settings,
        // goes to the default handler.
        boolean retValue = false;

        // Same phone number and person code checks as the Up button, ending in retValue instead of
        // a return.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences sharedPref = new ObscuredSharedPreferences(this, prefs);
            String phoneNumber = sharedPref.getString("pref_PhoneNumber", "");
            String incorrect_alert_message = null;

            if (TextUtils.isEmpty(phoneNumber))
                incorrect_alert_message = getResources().getString(R.string.PreferencePhoneNumberIncorrectAlertDialogMessage);
            else if (phoneNumber.length() < 8)
                incorrect_alert_message = getResources().getString(R.string.PreferencePhoneNumberTooShortAlertDialogTitle);

            if (!TextUtils.isEmpty(incorrect_alert_message)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.PreferencePhoneNumberIncorrectAlertDialogTitle))
                        .setMessage(incorrect_alert_message)
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.OkButtonText), null)
                        .setIcon(android.R.drawable.ic_dialog_alert).show();

                retValue = true;
            } else {
                phoneNumber = sharedPref.getString("pref_PersonCode", "");

                if (!TextUtils.isEmpty(phoneNumber) && !Utility.PersonCodeValidate(phoneNumber)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.PreferencePersonCodeIncorrectAlertDialogTitle))
                            .setMessage(getResources().getString(R.string.PreferencePersonCodeIncorrectAlertDialogMessage))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.OkButtonText), null)
                            .setIcon(android.R.drawable.ic_dialog_alert).show();

                    retValue = true;
                }
            }
        }

        // Reached for every key that is not consumed; only Back leaves the screen.
        if (retValue)
            return true;
        else
        {
            // Unsubscribe only for Back, the one key here that leaves the screen, before the
            // default handler finishes the activity.
            if (keyCode == KeyEvent.KEYCODE_BACK)
                LocationHelper.GetInstance().UnsubscribeOnCoordinatesChanged();

            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Opens the system contact list; the chosen contact comes back through onActivityResult under
     * CONTACT_PICKER_RESULT.
     */
    private void ChooseCareGaver() {
            // Create an intent to "pick" a contact, as defined by the content provider URI
            Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(i, CONTACT_PICKER_RESULT);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // A cancelled pick, or any result that isn't OK, changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (reqCode) {
                case CONTACT_PICKER_RESULT:
                    Cursor cursor = null;
                    String phoneNumber ="";
                    String name ="";
                    try {
                        Uri result = data.getData();
                        // The last segment of the returned contact URI is its id, used to select
                        // that contact's phone rows.
                        String id = result.getLastPathSegment();
                        cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{id}, null);
                        int phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA);

                        // Walks the phone rows until one has a non-empty number, taking the name
                        // from that same row. If every row is empty, phoneNumber keeps the last
                        // row's empty value and the toast below is shown.
                        if (cursor.moveToFirst()) {
                            while (cursor.isAfterLast() == false) {
                                phoneNumber = cursor.getString(phoneIdx);
                                name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                                if (!TextUtils.isEmpty(phoneNumber))
                                {
                                    break;
                                }
                                else
                                    cursor.moveToNext();
                            }
                        }
                    } catch (Exception ex) {
                        // Failures, such as null data or a null cursor, are passed to
                        // ExceptionManager. The finally block still runs with whatever number was
                        // found so far, which may be "" and lead to the toast.
                        ExceptionManager.HandleException(ex);
                    } finally {
                        if (cursor != null) {
                            // Closed in finally so the cursor is released even when the query loop
                            // throws.
                            cursor.close();
                        }

                        // The length is checked on the digits that are stored, so "+371 123"
                        // (6 digits) is refused.
                        if (TextUtils.isEmpty(phoneNumber) || phoneNumber.replaceAll("[\\D]", "").length() < 8)
                        {
                            Toast t = Toast.makeText(this, getResources().getString(R.string.PreferencePhoneNumberTooShortAlertDialogTitle), Toast.LENGTH_LONG);
                            t.show();
                        }
                        else if (_fragment != null)
                        {
                            // Only digits are stored, e.g. "+371 2000 0000" becomes "37120000000"
                            // (11 digits).
                            phoneNumber = phoneNumber.replaceAll("[\\D]", "");

                            EditTextPreference prefCareGiverPhoneNumber = (EditTextPreference) _fragment.findPreference("pref_CareGiverPhoneNumber");

                            if (prefCareGiverPhoneNumber != null)
                            {
                                prefCareGiverPhoneNumber.setText(phoneNumber);
                                // The summary is set as well, so the list shows the new number at
                                // once.
                                prefCareGiverPhoneNumber.setSummary(phoneNumber);
                            }

                            // The stored name is replaced only when the picked row had one, so an
                            // earlier name survives a nameless contact.
                            if (!TextUtils.isEmpty(name))
                            {
                                EditTextPreference prefCareGiverFirstNameLastName = (EditTextPreference) _fragment.findPreference("pref_CareGiverFirstNameLastName");

                                if (prefCareGiverFirstNameLastName != null)
                                    prefCareGiverFirstNameLastName.setText(name);
                            }
                        }
                    }
                    break;
            }

        }
    }


    /**
     * Public handler taking a View that opens the contact picker.
     */
    public void ChooseCareGiver_Click(View v)
    {
        ChooseCareGaver();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Start reports whether location began. When it returns false, the panel is redrawn once
        // after 1000 ms so it shows the current status rather than the state drawn at creation.
        boolean started = LocationHelper.GetInstance().Start(this);

        if (!started)
        {
            // A new Timer for each failed start; its task runs on the timer's own thread, so the
            // redraw is posted to the UI thread.
            final Timer timer = new Timer();

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer's thread ends after this one run.
                    timer.cancel();

                    PreferencesActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            OnCoordinatesChangedProcess();
                        }
                    });
                }
            }, 1000);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Paired with Start in onResume, so LocationHelper runs only between resume and pause.
        LocationHelper.GetInstance().Stop();
    }
}
