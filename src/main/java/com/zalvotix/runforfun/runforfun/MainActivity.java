/*
 * Main screen: it collects the runner's email, checks that GPS is on, starts GPSTracker and then
 * shows its progress. One receiver, registered for two local broadcast actions, updates speed,
 * distance and last time on each position tick. After the run it parses the server's JSON reply
 * and shows the outcome in a dialog. The run button's colour and text follow the state: grey while
 * waiting for GPS, green from the first position update, and orange again once the result arrives.
 */
package com.zalvotix.runforfun.runforfun;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    Button RunButton, ExitButton;
    EditText email, password;
    TextView textViewSpeed, textViewDistance, textViewLastTime;

    /**
     * Runs on the main thread for both actions, and uses views that initializecomponents sets up
     * before the receiver is registered.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case "com.zalvotix.runforfun.CHANGELOCATION":
                    // Every tick reapplies the green GO state; the first tick replaces the waiting
                    // text.
                    RunButton.setBackgroundColor(Color.parseColor("#00aa00"));
                    RunButton.setText("GO !!");

                    String strSpeed     = intent.getStringExtra("_SPD_");
                    String strDist      = intent.getStringExtra("_DST_");
                    String strlastTime  = intent.getStringExtra("_LTM_");

                    textViewSpeed.setText(strSpeed);
                    textViewDistance.setText(strDist);
                    textViewLastTime.setText(strlastTime);

                    break;
                case "com.zalvotix.runforfun.SENDTIME":

                    String strmsg = intent.getStringExtra("_RES_");

                    String msg;
                    try
                    {
                        // The button is reset before parsing, so it returns to its start state
                        // even when the reply cannot be read.
                        RunButton.setBackgroundColor(Color.parseColor("#E66B0C"));
                        RunButton.setText("Start Running");
                        // Expects an object whose success field reads as the string true.
                        // Otherwise the first entry of the errors array is shown. A reply that
                        // isn't such JSON, or lacks these fields, ends up in the catch.
                        JSONObject json = new JSONObject(strmsg);
                        String res = json.getString("success");
                        if (res.equals("true"))
                        {
                            msg = "Your score was send.";
                        }else
                        {
                            JSONArray errors = json.getJSONArray("errors");
                            if(errors.length()>0)
                            {
                                msg=errors.getString(0);
                            }else
                                msg="Undefined result.";
                        }
                    }catch (Exception err)
                    {
                        msg="Unable to send data";
                    }

                    // The dialog is shown for every outcome, including failure to parse.
                    new AlertDialog.Builder(MainActivity.this).setTitle("Message ").setMessage(msg)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                    break;
            }

        }
    };

    /**
     * The only button opens the system location settings, and the dialog cannot be dismissed any
     * other way. No run is started, so the user must press the run button again.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please enable GPS and press START again.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.buttonRun:

                // Only an exactly empty field is rejected; input of spaces alone passes.
                if(email.getText().toString().equals(""))
                {
                    new AlertDialog.Builder(this).setTitle("Enter data")
                            .setMessage("Email address is required. Please enter data")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    break;
                }

                LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                // Checked here because the service returns without tracking when GPS is off, and
                // the user would otherwise get no feedback.
                if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                {
                    buildAlertMessageNoGps();
                    break;
                }

                // IntentService queues its intents, so pressing the button again during a run
                // starts a second run only after the first has finished.
                Intent i = new Intent(getBaseContext(), GPSTracker.class);

                i.putExtra("_EMAIL_", email.getText().toString());
                i.putExtra("_PWD_", "password");

                startService(i);

                RunButton.setBackgroundColor(Color.parseColor("#aaaaaa"));
                RunButton.setText("Waiting for GPS. Get Ready.");

                break;

            case R.id.buttonExit:

                // Moves the task to the background and then ends the process.
                moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);

                break;


        }

    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout.
     */
    void initializecomponents()
    {
        textViewSpeed       = findViewById(R.id.textViewSpeedValue);
        textViewDistance    = findViewById(R.id.textViewDistanceValue);
        textViewLastTime    = findViewById(R.id.textViewLastTimeValue);

        RunButton           = findViewById(R.id.buttonRun );
        ExitButton          = findViewById(R.id.buttonExit );
        email               = findViewById(R.id.editTextEmail);
        RunButton.setOnClickListener(this);
        ExitButton.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Keeps the screen on while this activity is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initializecomponents();
        IntentFilter intentFilter = new IntentFilter("com.zalvotix.runforfun.CHANGELOCATION");
        IntentFilter intentFilter2 = new IntentFilter("com.zalvotix.runforfun.SENDTIME");

        // The same receiver is registered under both filters; the single unregisterReceiver in
        // onDestroy removes both.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter2);

    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

}
