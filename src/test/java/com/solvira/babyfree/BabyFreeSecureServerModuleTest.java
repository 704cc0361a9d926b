/*
 * Drives BabyFreeSecureServerModule the way the bridge would and checks the relay it runs between
 * a loopback listener and a remote RTMP server. Each test gets a new application and module, seeds
 * the shared "react-native" prefs, and calls startServer and stopServer. Results are read back
 * from RTMPSERVER and the two stream flags, and over real sockets with an RTMP handshake. The
 * stubs/server.sh script stops and restarts the remote server to exercise the failure path.
 */
package com.solvira.babyfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * What the module does, reached as the bridge reaches it through MainApplication's host, against
 * the stand-in streaming server that stubs/server.sh starts.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class BabyFreeSecureServerModuleTest {
  /**
   * The loopback URL the relay publishes, with any port; the dots are escaped so matches takes
   * them literally.
   */
  private static final String URL_FORM = "rtmp://127\\.0\\.0\\.1:\\d+";

  private SharedPreferences prefs;
  private BabyFreeSecureServerModule module;

  @Before
  public void startApp() throws Exception {
    Application app = Bridge.app();
    prefs = app.getSharedPreferences("react-native", Context.MODE_PRIVATE);
    // The stale URL lets the first test see module creation clear it; username and lastcamera are
    // the names the stream-kind test writes into its handshakes.
    prefs.edit()
        .putString("RTMPSERVER", "rtmp://127.0.0.1:1")
        .putString("username", "mother")
        .putString("lastcamera", "nursery")
        .apply();
    // The module is looked up after the prefs are written, so its construction sees the stale URL.
    module = (BabyFreeSecureServerModule) Bridge.lookUp(app, "BabyFreeSecureServerModule");
  }

  @After
  public void stopRelay() {
    // This also runs after tests that never started the relay or already stopped it, so the tests
    // expect stopServer to be harmless then.
    module.stopServer();
  }

  @Test
  public void hostRegistersModuleAndItsCreationEmptiesStaleUrl() {
    assertEquals("BabyFreeSecureServerModule", module.getName());
    assertEquals("", prefs.getString("RTMPSERVER", null));
  }

  @Test
  public void startPublishesOneLoopbackListener() throws Exception {
    module.startServer();
    String url = prefs.getString("RTMPSERVER", "");
    assertTrue(url, url.matches(URL_FORM));
    // A bare connect and close proves that a listener accepts on the published port.
    new Socket("127.0.0.1", port()).close();

    // A second start while the relay is running must leave the published URL, and so the port, as
    // it was.
    module.startServer();
    assertEquals(url, prefs.getString("RTMPSERVER", ""));
  }

  @Test
  public void stopClosesListenerAndEndsOpenRelays() throws Exception {
    module.startServer();
    // The port is read before stopping, since stopServer empties the URL that port() parses.
    int port = port();
    try (Socket client = handshake("")) {
      module.stopServer();
      assertEquals("", prefs.getString("RTMPSERVER", null));
      // End of stream shows that stopping also closed the relay's side of this open connection.
      assertEquals(-1, client.getInputStream().read());
    }
    try {
      // A ConnectException here means nothing listens on the old port any more.
      new Socket("127.0.0.1", port).close();
      fail("the stopped listener still accepts");
    } catch (ConnectException expected) {
    }

    // The module can start again after a stop and publish a working listener.
    module.startServer();
    assertTrue(prefs.getString("RTMPSERVER", "").matches(URL_FORM));
    handshake("").close();
  }

  @Test
  public void belowApi24GivesDirectUrlAndStopChangesNothing() {
    int sdk = Build.VERSION.SDK_INT;
    // This forces the pre-24 branch; the field is restored in finally so later tests in the same
    // JVM see the real level.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
    try {
      module.startServer();
      // Below 24 no relay runs: the remote URL is published directly, and stop leaves it in place.
      assertEquals("rtmp://stream.example:1935", prefs.getString("RTMPSERVER", null));
      module.stopServer();
      assertEquals("rtmp://stream.example:1935", prefs.getString("RTMPSERVER", null));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }

  @Test
  public void relayCarriesRtmpHandshakeBothWaysUnchanged() throws Exception {
    module.startServer();
    handshake("").close();
  }

  @Test
  public void streamKindIsFlaggedWhileItsConnectionLives() throws Exception {
    module.startServer();
    // Text with neither the publish words nor the play words leaves both flags unset, not even
    // "0".
    try (Socket other = handshake("connect live")) {
      assertNull(prefs.getString("BABYFREESERVERREADYS", null));
      assertNull(prefs.getString("BABYFREESERVERREADYV", null));
    }
    // releaseStream with the username is expected to set BABYFREESERVERREADYS, and play with
    // lastcamera to set BABYFREESERVERREADYV; both connections stay open at once.
    try (Socket publish = handshake("releaseStream mother");
        Socket play = handshake("play getStreamLength nursery")) {
      // Relay threads write the flags on their own, so the test polls instead of reading once.
      awaitFlag("BABYFREESERVERREADYS", "1");
      awaitFlag("BABYFREESERVERREADYV", "1");

      // After 30 s without traffic either way, the relay ends each connection and its flag.
      publish.setSoTimeout(40000);
      // 40 s is longer than the relay's 30 s idle limit, so read returns -1 from the relay's close
      // rather than timing out.
      play.setSoTimeout(40000);
      assertEquals(-1, publish.getInputStream().read());
      assertEquals(-1, play.getInputStream().read());
      // Ending a connection writes "0" rather than removing the flag.
      assertEquals("0", prefs.getString("BABYFREESERVERREADYS", null));
      assertEquals("0", prefs.getString("BABYFREESERVERREADYV", null));
    }
  }

  @Test
  public void unreachableRemoteDropsClientAndListenerGoesOn() throws Exception {
    // Presetting both flags to "1" shows that the failure path resets them to "0".
    prefs.edit().putString("BABYFREESERVERREADYS", "1").putString("BABYFREESERVERREADYV", "1").apply();
    module.startServer();
    // This stops the server the relay forwards to, so the relay's outgoing connect fails.
    standIn("stop");
    try (Socket client = new Socket("127.0.0.1", port())) {
      client.setSoTimeout(5000);
      // The relay must drop the client within 5 s; if it left the client hanging, the read would
      // throw a timeout instead.
      assertEquals(-1, client.getInputStream().read());
      assertEquals("0", prefs.getString("BABYFREESERVERREADYS", null));
      assertEquals("0", prefs.getString("BABYFREESERVERREADYV", null));
    } finally {
      // The server is restarted even when an assertion fails, so later tests still have it.
      standIn("start");
    }
    // The listener survived the failed relay and still serves a new client.
    handshake("").close();
  }

  private int port() {
    String url = prefs.getString("RTMPSERVER", "");
    return Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
  }

  /**
   * Sends C0 and C1, with the text in C1's random part, through the relay and checks the server's
   * S0, S1 and S2: S2 is C1 sent back, so the bytes went both ways unchanged.
   */
  private Socket handshake(String text) throws IOException {
    // The 10 s read timeout makes a silent relay fail with SocketTimeoutException instead of
    // hanging the test.
    Socket client = new Socket("127.0.0.1", port());
    client.setSoTimeout(10000);
    // C1 is 1536 bytes and the text starts at offset 8, past its time fields, so the text must fit
    // in 1528 bytes or arraycopy throws.
    byte[] c1 = new byte[1536];
    byte[] textBytes = text.getBytes(StandardCharsets.US_ASCII);
    System.arraycopy(textBytes, 0, c1, 8, textBytes.length);
    // C0 is the version byte 3.
    client.getOutputStream().write(3);
    client.getOutputStream().write(c1);
    // S0, S1 and S2 together come to 1 + 1536 + 1536 = 3073 bytes, read in full or until the
    // timeout.
    byte[] answer = new byte[1 + 2 * 1536];
    new DataInputStream(client.getInputStream()).readFully(answer);
    assertEquals(3, answer[0]);
    // S2, the last 1536 bytes, must equal C1 byte for byte.
    assertArrayEquals(c1, Arrays.copyOfRange(answer, 1 + 1536, answer.length));
    // The socket is returned open so callers can hold the relayed connection, and closing it is up
    // to them.
    return client;
  }

  private void awaitFlag(String name, String value) throws InterruptedException {
    // Polls up to 100 times, 50 ms apart (about 5 s), and stops early once the value matches.
    for (int i = 0; i < 100 && !value.equals(prefs.getString(name, null)); i++) {
      Thread.sleep(50);
    }
    // Asserting again means a timeout reports the value actually found.
    assertEquals(value, prefs.getString(name, null));
  }

  private static void standIn(String command) throws Exception {
    // Runs the script relative to the working directory, shares the test's console, waits for it
    // to finish and requires exit code 0.
    assertEquals(0, new ProcessBuilder("stubs/server.sh", command).inheritIO().start().waitFor());
  }
}
