/*
 * Robolectric tests that feed GPSTracker simulated GPS fixes and check both MainActivity's display
 * and the finish time it uploads. The first setUp starts the race-results stub as a separate java
 * process on a free port and keeps it in static fields for every later test. The stub's stdout
 * file serves twice: it signals that the stub is ready, and it records each accepted time, which
 * the tests read back. waitFor alternates idling the main looper with short sleeps, so broadcasts
 * posted while the test thread waits are delivered before each check.
 */
package com.zalvotix.runforfun.runforfun;

import static com.zalvotix.runforfun.runforfun.MainActivityTest.color;
import static com.zalvotix.runforfun.runforfun.MainActivityTest.launch;
import static com.zalvotix.runforfun.runforfun.MainActivityTest.setGps;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GPSTrackerTest {

    /** Degrees of latitude in about 30 m. */
    static final double STEP = 0.00027;
    static Process stub;
    static File stubOut;
    static int port;

    @Before
    public void setUp() throws Exception {
        // The singleton would keep the receivers of earlier tests' activities, each showing a dialog.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // The field is private, so it must be made accessible; the null target sets the static
        // field, and the next getInstance builds a fresh manager.
        instance.setAccessible(true);
        instance.set(null, null);
        // Because stub is static, only the first test in the JVM starts the server, and later
        // tests reuse its port and output file.
        if (stub == null) {
            port = freePort();
            stubOut = File.createTempFile("stub", ".out");
            // The stub runs as a single-file source program under the same JDK as the tests, and
            // its path is relative, so the working directory must be the project root.
            stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RaceResultsServer.java", "" + port)
                    .redirectOutput(stubOut).start();
            // The stub prints its listening line only after server.start returns, so this waits
            // until it can accept requests.
            waitFor(() -> Files.readString(stubOut.toPath()).contains("listening"));
        }
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    static int freePort() throws Exception {
        // Port 0 lets the OS choose an unused port; try-with-resources closes the socket before
        // the number is handed on.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static String url(int port) {
        // The path must match the context the stub registers, or the POST gets an HTTP error
        // instead of a result.
        return "http://127.0.0.1:" + port + "/app/event/register_result";
    }

    /**
     * Speed is in metres per second; both timestamps are taken from the current clocks, so each
     * fix carries the time it was built.
     */
    static Location fix(double lat, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(11);
        l.setSpeed(speed);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** Delivers the main looper's broadcasts until check holds, for 10 s at most. */
    static void waitFor(Callable<Boolean> check) throws Exception {
        // 500 rounds of 20 ms give the 10 s limit, and the looper is idled before every check.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (check.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static String message() {
        // Throws if no AlertDialog has been shown yet, so callers first wait for one.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aRunIsTrackedAndItsTimeRegisteredOnce() throws Exception {
        // A time zone whose offset isn't a whole number of hours must not shift the time.
        TimeZone zone = TimeZone.getDefault();
        // India is at UTC+5:30.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        LocationManager gps = setGps(true);
        MainActivity a = launch();
        a.email.setText("runner@example.com");
        // The click makes MainActivity start the service; reusing that intent gives the built
        // service the email extra the activity put in it.
        a.RunButton.performClick();
        ServiceController<GPSTracker> service =
                Robolectric.buildService(GPSTracker.class, shadowOf(a.getApplication()).getNextStartedService());
        // Points the upload at the stub and shortens the run to 100 m, so that five fixes one STEP
        // apart finish it.
        service.get().strurl = url(port);
        service.get().RUNDISTANCE = 100;
        service.create().startCommand(0, 1);

        // Each STEP adds about 30.06 m, shown as whole metres: 30, 60, 90; the fifth fix is about
        // 120 m out but is expected to show 100.
        String[] distances = {"0", "30", "60", "90", "100"};
        for (int k = 0; k < distances.length; k++) {
            shadowOf(gps).simulateLocation(fix(48 + k * STEP, 3));
            String distance = distances[k];
            waitFor(() -> a.RunButton.getText().toString().equals("GO !!")
                    && a.textViewDistance.getText().toString().equals(distance));
            assertEquals(Color.parseColor("#00aa00"), color(a.RunButton));
            // 3 m/s is 10.8 km/h, shown rounded as 11.
            assertEquals("11", a.textViewSpeed.getText().toString());
            // The last time stays blank until the fifth fix ends the run.
            if (k < 4) assertEquals("--:--", a.textViewLastTime.getText().toString());
            // The run lasts over a second, so that its time is above 0.
            Thread.sleep(300);
        }
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The fixes queued on the worker's looper are delivered once the run is over.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        // A single dialog shows that the late fixes did not finish the run, or send the time, a
        // second time.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Your score was send.", message());
        // Built on the activity: a dialog on the application context has no window token.
        assertSame(a, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
        List<String> recorded = Files.readAllLines(stubOut.toPath()).stream()
                .filter(line -> line.startsWith("recorded runner@example.com ")).collect(Collectors.toList());
        assertEquals(1, recorded.size());
        // Stub lines read "recorded <email> <seconds>".
        int seconds = Integer.parseInt(recorded.get(0).split(" ")[2]);
        // For example 75 seconds must show as "01:15", with no time-zone offset added.
        assertEquals(String.format("%02d:%02d", seconds / 60, seconds % 60), a.textViewLastTime.getText().toString());
        // Finishing is expected to remove the location listener.
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
        service.destroy();
        TimeZone.setDefault(zone);
    }

    @Test
    public void aFinishShowsTheServersFirstErrorOrThatItFailed() throws Exception {
        // An activity must be running to receive the result broadcast and show the dialog.
        launch();
        // The cases are an email the stub rejects, a port nobody listens on, and a path with no
        // handler, which the JDK server answers with 404.
        String[][] cases = {
                {"runner", url(port), "Invalid email address."},
                {"runner@example.com", url(freePort()), "Unable to send data"},
                {"runner@example.com", url(port).replace("register_result", "unknown"), "Unable to send data"},
        };
        for (String[] c : cases) {
            ServiceController<GPSTracker> service = Robolectric.buildService(GPSTracker.class).create();
            GPSTracker tracker = service.get();
            tracker.email = c[0];
            tracker.strurl = c[1];
            // With RUNDISTANCE at 1 m, the single counted move of about 30 m ends the run, so
            // startCommand is skipped and startTime is set by hand.
            tracker.RUNDISTANCE = 1;
            tracker.startTime = new Date();
            tracker.onLocationChanged(fix(48, 3));
            tracker.onLocationChanged(fix(48 + STEP, 3));
            shadowOf(Looper.getMainLooper()).idle();
            // startTime was only just set, so the time sent may be 0 and the stub may also report
            // a time error; only the first error, the email one, is expected.
            assertEquals(c[1], c[2], message());
            service.destroy();
        }
    }

    @Test
    public void distanceGrowsOnlyByMovesWithSpeedOfAtMost40m() {
        ServiceController<GPSTracker> service = Robolectric.buildService(GPSTracker.class).create();
        GPSTracker tracker = service.get();
        // One STEP is about 30.06 m; two STEPs, about 60 m, give 0, since moves over 40 m are
        // dropped.
        assertEquals(30.06, tracker.getDist(48, 48 + STEP, 11, 11), 0.1);
        assertEquals(0.0, tracker.getDist(48, 48 + 2 * STEP, 11, 11), 0);
        // The same point: rounding may push acos past 1, and its NaN must come out as about 0.
        assertEquals(0.0, tracker.getDist(8, 8, 11, 11), 0.2);

        // The fix with speed 0 adds nothing, and the next fix at the same point adds nothing
        // either, so the distance stays 0.
        tracker.onLocationChanged(fix(48, 3));
        tracker.onLocationChanged(fix(48 + STEP, 0));
        tracker.onLocationChanged(fix(48 + STEP, 3));
        assertEquals(0.0, tracker.getDistance(), 0);
        // The one-STEP move adds 30.06 m; the two-STEP jump that follows adds nothing.
        tracker.onLocationChanged(fix(48 + 2 * STEP, 3));
        tracker.onLocationChanged(fix(48 + 4 * STEP, 3));
        assertEquals(30.06, tracker.getDistance(), 0.1);
        service.destroy();
    }

    @Test
    public void withGpsOffTheServiceDoesNotTrack() throws Exception {
        // GPS is switched off before launch, so neither the activity nor the service sees it
        // enabled.
        LocationManager gps = setGps(false);
        MainActivity a = launch();
        ServiceController<GPSTracker> service =
                Robolectric.buildService(GPSTracker.class, new Intent().putExtra("_EMAIL_", "runner@example.com"));
        service.create().startCommand(0, 1);
        // Gives any broadcast from the service time to arrive, so the check that the display stays
        // at 0 means something.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.get().isGPSActive());
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
        assertEquals("0", a.textViewDistance.getText().toString());
        service.destroy();
    }
}
