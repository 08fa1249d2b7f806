/*
 * Robolectric tests of MainActivity's first screen and its Run and Exit buttons, together with the
 * static helpers that GPSTrackerTest imports. launch opens the activity through the package's
 * launcher intent, setGps switches the shadow GPS provider, and color reads a button's background
 * colour. Each test launches a fresh activity, presses a button, and checks the dialog, started
 * activity or service intent that results.
 */
package com.zalvotix.runforfun.runforfun;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import java.security.Permission;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts MainActivity from the launch intent that the manifest declares, as the launcher does. */
    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolving the intent from the manifest gives the activity the same action and category a
        // home-screen launch would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives the activity through create, start and resume and makes it visible, so its
        // views and action bar exist.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    static LocationManager setGps(boolean on) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Tests call this before launch, or at least before the click that checks GPS.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        return lm;
    }

    static int color(Button button) {
        // Throws ClassCastException if the background is anything other than a plain colour.
        return ((ColorDrawable) button.getBackground()).getColor();
    }

    @Test
    public void opensItsScreen() {
        MainActivity a = launch();
        assertTrue(a.getSupportActionBar().isShowing());
        assertEquals("", a.email.getText().toString());
        assertEquals("0", a.textViewSpeed.getText().toString());
        assertEquals("0", a.textViewDistance.getText().toString());
        assertEquals("--:--", a.textViewLastTime.getText().toString());
        assertEquals("Start Running", a.RunButton.getText().toString());
        // Orange is the idle colour; while waiting for GPS the button is expected to turn grey,
        // and during a run green.
        assertEquals(Color.parseColor("#E66B0C"), color(a.RunButton));
        assertEquals("Exit", a.ExitButton.getText().toString());
        // The window must keep the screen on during a run.
        assertTrue((a.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void runWithoutEmailAsksForIt() {
        MainActivity a = launch();
        a.RunButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter data", shadowOf(dialog).getTitle().toString());
        assertEquals("Email address is required. Please enter data", shadowOf(dialog).getMessage().toString());
        // With no email, no tracking service is started.
        assertNull(shadowOf(a.getApplication()).getNextStartedService());
    }

    @Test
    public void runWithGpsOffAsksToEnableIt() {
        setGps(false);
        MainActivity a = launch();
        a.email.setText("runner@example.com");
        a.RunButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enable GPS and press START again.", shadowOf(dialog).getMessage().toString());
        // Not cancelable, so the dialog can only be left through its button.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers button clicks through a handler message, so the looper must be
        // idled before the started activity can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertNull(shadowOf(a.getApplication()).getNextStartedService());
    }

    @Test
    public void runWithGpsOnStartsTracking() {
        setGps(true);
        MainActivity a = launch();
        a.email.setText("runner@example.com");
        a.RunButton.performClick();
        Intent started = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(GPSTracker.class.getName(), started.getComponent().getClassName());
        // GPSTracker reads the email from the "_EMAIL_" extra.
        assertEquals("runner@example.com", started.getStringExtra("_EMAIL_"));
        assertEquals("Waiting for GPS. Get Ready.", a.RunButton.getText().toString());
        assertEquals(Color.parseColor("#aaaaaa"), color(a.RunButton));
    }

    @Test
    public void exitEndsTheApp() {
        MainActivity a = launch();
        // Turns System.exit into an exception, so that the test JVM goes on.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed, including the one needed to clear the manager in
            // the finally block.
            @Override public void checkPermission(Permission permission) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            a.ExitButton.performClick();
            fail("System.exit was not called");
        } catch (SecurityException exit) {
            // The app is expected to exit with status 1.
            assertEquals("exit 1", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The exception thrown from exit aborts the click handler, so these two checks pass only
        // if moving the task back and killing the process come before the exit call.
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
