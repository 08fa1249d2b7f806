/*
 * Times a 5000 m run in a background service. It registers for GPS fixes and waits until a last
 * known GPS location exists. It then polls that location every 200 ms and adds up the distance
 * between successive fixes until the target is reached. The polling loop and the location listener
 * share the distance, speed, position and time fields, and both pass fixes through
 * calculateDistance. At the finish, the elapsed seconds go to the server through HTTPMEssage, and
 * both the reply and each tick's position are sent out as local broadcasts.
 */
package com.zalvotix.runforfun.runforfun;

import android.app.IntentService;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class GPSTracker extends IntentService implements LocationListener {

    String bestProvider;
    private LocationManager locationManager;
    /**
     * Target distance in metres; reaching it ends the loop in onHandleIntent and triggers the
     * result upload.
     */
    double RUNDISTANCE      = 5000.0;
    String email;
    String password;
    Date startTime, endTime;

    String strurl = "https://www.racetimes.example/app/event/register_result";

    private Handler handler = new Handler();

    // flag for GPS status
    private boolean isGPSActive = false;

    // current speed in km/h
    private double speed = 0.0;

    // distance covered in meters
    private double distance = 0.0;

    // last finish time
    private String lastTime = "--:--";
    private int lastTimeSec = 0;

    // current and previous position
    private double curLat = 0;
    private double curLon = 0;
    /**
     * The value -1 means no fix has been seen yet; calculateDistance then seeds the current
     * position from the first fix, so previous and current match and the first step adds no
     * distance.
     */
    private double prevLat = -1.0;
    private double prevLon = -1.0;

    public boolean isGPSActive()         {        return isGPSActive;         }
    public void setGPSActive(boolean isGPSActive)       {  this.isGPSActive = isGPSActive;        }

    public double getDistance()          {        return distance;          }
    public void setDistance(double distance)     { this.distance = distance;        }

    public GPSTracker() {
        super("GPSTracker");

        Calendar cal = GregorianCalendar.getInstance();
        int currentMonth = cal.get(Calendar.MONTH);
        if(currentMonth != Calendar.MARCH){
            // Outside March the host without "www" is used.
            strurl = "https://racetimes.example/app/event/register_result";
        }
    }

    private MainActivity ctx;

    public MainActivity getCtx()         {        return ctx;         }

    public void setCtx(MainActivity ctx) { this.ctx = ctx; }

    /**
     * Moves the current position into the previous one and reads the new fix. Distance grows only
     * when the fix reports positive speed and the position actually changed, so a stationary fix
     * adds nothing. Once distance reaches RUNDISTANCE it is clamped to the target, and the elapsed
     * seconds since startTime are uploaded, broadcast and formatted into lastTime; for example,
     * 1545 s gives 25:45.
     */
    private void calculateDistance(Location location)
    {
        if(prevLat == -1 && prevLon == -1)
        {
            curLat = location.getLatitude();
            curLon = location.getLongitude();
        }

        prevLat = curLat; prevLon = curLon;
        curLat = location.getLatitude();
        curLon = location.getLongitude();

        // m/s to km/h
        speed = location.getSpeed()*3.6;

        if (speed>0)
        {
            if ((prevLat != -1) && (prevLon != -1))
                if (prevLat != curLat || prevLon != curLon)
                    this.distance += getDist(prevLat, curLat, prevLon, curLon);
        }

        if(distance >= RUNDISTANCE)
        {
            distance = RUNDISTANCE;
            endTime = Calendar.getInstance().getTime();

            long diff = endTime.getTime() - startTime.getTime();
            // Integer division drops the milliseconds first, so 1545900 ms gives 1545 s.
            lastTimeSec = Math.round(diff /1000);

            // Send the finish time to the server.
            HTTPMEssage msg = new HTTPMEssage(strurl, email, "password",  ""+lastTimeSec);
            String strmsg = msg.Send();
            Intent iTime = new Intent("com.zalvotix.runforfun.SENDTIME");
            iTime.putExtra("_RES_", strmsg);
            LocalBroadcastManager.getInstance(this).sendBroadcast(iTime);

            // Minutes and seconds of the duration, so the time zone and hours don't shift them.
            lastTime = String.format("%02d:%02d", lastTimeSec / 60, lastTimeSec % 60);
            // Restarts the clock so that any later finish is timed from this moment.
            startTime = Calendar.getInstance().getTime();

        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes queued during the run arrive after it is over; they must not finish it again.
        if (distance < RUNDISTANCE)
            calculateDistance(location);
    }


    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Sets isGPSActive only when the GPS provider is enabled; otherwise it returns without
     * registering anything. It then registers this listener every 500 ms with no minimum distance,
     * on the provider that best matches fine accuracy with speed and altitude. If no provider name
     * comes back, it registers on every enabled provider instead.
     */
    public void enableGPS()
    {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        if (!locationManager .isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                return;
            }else{
                isGPSActive = true;
            }
        }else{
            isGPSActive = true;
        }

        try
        {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setSpeedRequired(true);
            criteria.setAltitudeRequired(true);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            bestProvider = locationManager.getBestProvider(criteria, false);
            if(bestProvider != null && bestProvider.length() > 0)
            {
                locationManager.requestLocationUpdates(bestProvider,500,0,this);
            }
            else {
                final List<String> providers = locationManager.getProviders( true );
                for ( final String provider : providers ) {
                    locationManager.requestLocationUpdates( provider, 500, 0, this );
                }

            }

        } catch (SecurityException err)
        {
            err.toString();
        }

    }

    /**
     * Removes this listener from every provider it was registered on; locationManager must already
     * have been set by enableGPS.
     */
    public void disableGPS()
    {
        try
        {
            locationManager.removeUpdates(this);
        }catch (SecurityException err)
        {

        }

    }

    private static Double ToRadians(Double number)
    {
        return number * Math.PI /180;
    }

    /**
     * Returns the metres between two points on a sphere of radius 6378000 m; note the argument
     * order lat1, lat2, lon1, lon2. For example, 0.0001° of latitude gives about 11.1 m. A NaN
     * from acos rounding, a negative value or any step above 40 m counts as 0, so one jump between
     * fixes adds at most 40 m.
     */
    Double getDist(double lat1, double lat2, double lon1, double lon2) {
        Double dist = 0.0;
        int R = 6378000;
        try {

            lat1 = ToRadians(lat1);
            lat2 = ToRadians(lat2);
            lon1 = ToRadians(lon1);
            lon2 = ToRadians(lon2);

            // Spherical law of cosines
            dist = R * Math.acos(Math.sin(lat2) * Math.sin(lat1)
                    + Math.cos(lat2) * Math.cos(lat1) * Math.cos(lon2 - lon1));

        } catch (Exception exp) {

            dist = 0.0;

        }

        if (dist.isNaN())
            dist = 0.0;

        if (dist < 0.0 || dist > 40.0)
            dist = 0.0;

        return dist;
    }

    /**
     * Runs on the service's worker thread. It enables GPS and gives up if GPS is off, then waits
     * for a first fix, resets the counters and starts the clock. It then polls until the target
     * distance is reached, broadcasting position, speed, distance and last time on each tick.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        enableGPS();

        if(!isGPSActive)
            return;

        Location l = null;
        boolean notReceivedData = true;
        // Spins with no delay, re-requesting updates until getLastKnownLocation returns a non-null
        // fix without throwing.
        do {
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, this);
                l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                notReceivedData = false;
            } catch (SecurityException r) {
            }
            catch (Exception r) {
            }

        } while ((l==null) || notReceivedData);

        startTime = Calendar.getInstance().getTime();
        distance = 0;
        speed = 0;

        // Without this extra, email keeps whatever value it held before.
        if( intent.hasExtra("_EMAIL_"))
        {
            email = ""+intent.getStringExtra("_EMAIL_");
        }

        while( distance < RUNDISTANCE )
        {
            try
            {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, this);
                l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // Sends the last known fix through the same path as the listener. A repeated fix
                // at an unchanged position adds no distance. A null fix throws inside
                // calculateDistance, and the catch then skips this tick's broadcast.
                calculateDistance(l);

                Intent i = new Intent("com.zalvotix.runforfun.CHANGELOCATION");
                i.putExtra("_LAT_",""+curLat);
                i.putExtra("_LON_",""+curLon);
                // The %.0f format rounds, so 9.36 km/h shows as 9.
                i.putExtra("_SPD_",String.format("%.0f", speed));
                i.putExtra("_DST_",String.format("%.0f", distance));
                i.putExtra("_LTM_",lastTime);

                LocalBroadcastManager.getInstance(this).sendBroadcast(i);

            } catch(SecurityException r)
            {
            } catch(Exception r)
            {
                r.getMessage();
            }

            try {
                // Limits polling to about five ticks per second.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        disableGPS();
    }
}
