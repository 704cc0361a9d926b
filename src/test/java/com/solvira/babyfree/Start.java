/*
 * Shares Bridge's setup with the tests but leaves the relay running for a while. It seeds the
 * prefs, starts the relay once, polls every 100 ms printing only lines that changed, then stops
 * the relay before returning.
 */
package com.solvira.babyfree;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: runs the app in its host (Robolectric) and does what the JavaScript side
 * does through the bridge. It writes the prefs "username" and "lastcamera" (-Dusername,
 * -Dlastcamera), starts the relay, prints each change of the URL and the stream flags for
 * -Dseconds, then stops the relay. The README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class Start {

  @Test
  public void run() throws Exception {
    // Routes android.util.Log output from the app to the console.
    ShadowLog.stream = System.out;
    Application app = Bridge.app();
    SharedPreferences prefs = app.getSharedPreferences("react-native", Context.MODE_PRIVATE);
    // The prefs are written before the lookup, so the module is created with these names in place;
    // the defaults match the tests.
    prefs.edit()
        .putString("username", System.getProperty("username", "mother"))
        .putString("lastcamera", System.getProperty("lastcamera", "nursery"))
        .apply();
    BabyFreeSecureServerModule module =
        (BabyFreeSecureServerModule) Bridge.lookUp(app, "BabyFreeSecureServerModule");
    module.startServer();
    // The run length comes from -Dseconds, default 60; for example, -Dseconds=5 ends the loop 5000
    // ms after this point.
    long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 60);
    // This starts empty, and a snapshot is never empty, so the first one is always printed.
    String shown = "";
    while (System.currentTimeMillis() < end) {
      String now = "RTMPSERVER=" + prefs.getString("RTMPSERVER", null)
          + " BABYFREESERVERREADYS=" + prefs.getString("BABYFREESERVERREADYS", null)
          + " BABYFREESERVERREADYV=" + prefs.getString("BABYFREESERVERREADYV", null);
      if (!now.equals(shown)) {
        System.out.println(now);
        shown = now;
      }
      Thread.sleep(100);
    }
    // The tests show stopping empties the URL on API 24 and up, so there the last line reads
    // RTMPSERVER= with nothing after it.
    module.stopServer();
    System.out.println("RTMPSERVER=" + prefs.getString("RTMPSERVER", null));
  }
}
