/*
 * Tests GaodePlugin's get_location_info through the bridge in three stages. A denied location
 * permission gives a failure reply at once. With the permission granted but no provider enabled, a
 * failure reply arrives later from a background thread. After GPS is enabled and a fix is
 * simulated, a success reply arrives. The later replies are asynchronous, so awaitReplies polls
 * for them.
 */
package com.melnevik.plugin.plugin;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GaodePluginTest extends HostTest {

    @Test
    public void getLocationInfoAsksAMapForAFix() throws Exception {
        launch(START_PERMISSIONS);
        exec("GaodePlugin", "get_location_info", "{}");
        answerDexter(false);
        // The denial reply is already queued when replies() runs, so no polling is needed.
        assertTrue(replies().contains("F09 GaodePlugin1 s未获取到定位权限"));

        // Marks the location permission as refused once before the request is repeated and
        // granted.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        exec("GaodePlugin", "get_location_info", "{}");
        answerDexter(true);
        // The tick does nothing, so this only waits; any failure text is accepted.
        String noFix = awaitReplies(() -> { });
        // The leading digits are the message length that the bridge puts before each encoded
        // reply.
        assertTrue(noFix, noFix.matches("\\d+ F09 GaodePlugin1 s.+"));

        ShadowLocationManager locationManager = shadowOf(activity.getSystemService(LocationManager.class));
        locationManager.setProviderEnabled(GPS_PROVIDER, true);
        exec("GaodePlugin", "get_location_info", "{}");
        // The fix is simulated on every tick, so it reaches the listener whenever the plugin
        // registers it; time and elapsed-realtime are set to now so the fix is current.
        String located = awaitReplies(() -> {
            Location fix = new Location(GPS_PROVIDER);
            fix.setLatitude(30.25);
            fix.setLongitude(120.16);
            fix.setAccuracy(10);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            locationManager.simulateLocation(fix);
        });
        // Success with status 1 (OK) and an empty string payload.
        assertTrue(located, located.matches("\\d+ S01 GaodePlugin1 s"));
    }
}
