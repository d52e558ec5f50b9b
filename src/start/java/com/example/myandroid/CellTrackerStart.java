package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.example.myandroid.stubs.LookupServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.nio.file.Paths;

/**
 * Starts CellTracker on its host here, Robolectric: the device gets a SIM and a registered
 * network, the lookups go to the stand-in server, and after start-up the eleven status lines are
 * printed. Robolectric hosts an app only inside its runner, so main() runs this class through it.
 */
@RunWith(RobolectricTestRunner.class)
public class CellTrackerStart {
  /** The views of the eleven status lines, line 1 first. */
  static final int[] LINE_IDS = { R.id.txt_message_1, R.id.txt_message_2, R.id.txt_message_3,
      R.id.txt_message_4, R.id.txt_message_5, R.id.txt_message_6, R.id.txt_message_7,
      R.id.txt_message_8, R.id.txt_message_9, R.id.txt_message_10, R.id.txt_message_11 };

  public static void main(String[] args) {
    // JUnitCore runs the class under its RobolectricTestRunner, which sets up the Android
    // environment the app needs. A plain call of start() would have none.
    Result result = new JUnitCore().run(CellTrackerStart.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    // Exit status is 0 only when start() passed, so a caller can tell a failed start.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** The device's part: a SIM, a registered network, and the permissions granted at install. */
  static ShadowTelephonyManager prepareDevice(Application application) {
    // Granted before launch so the app finds these permissions at start-up.
    shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    ShadowTelephonyManager phone = shadowOf(application.getSystemService(TelephonyManager.class));
    phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    // MCC 310 and MNC 260 in one code. The network operator gets the same code, so SIM and network
    // agree.
    phone.setSimOperator("310260");
    phone.setSimOperatorName("T-Mobile");
    phone.setNetworkOperator("310260");
    phone.setNetworkOperatorName("T-Mobile");
    return phone;
  }

  /** Launches the app with its lookups pointed at the stand-in server. */
  static ActivityController<CellTracker> launch(LookupServer server) {
    ActivityController<CellTracker> controller = Robolectric.buildActivity(CellTracker.class);
    // The URLs are set on the unstarted activity, before setup() runs create, start and resume, so
    // start-up lookups already go to this server.
    controller.get().mmapUrl = server.mmapUrl();
    controller.get().externalIpUrl = server.externalIpUrl();
    return controller.setup();
  }

  @Test
  public void start() throws Exception {
    prepareDevice(RuntimeEnvironment.getApplication());
    LookupServer server = new LookupServer(Paths.get("stubs", "cell_sites.csv"));
    CellTracker tracker = launch(server).get();

    // the external address arrives from a worker thread, which posts its callback to the main looper
    for (int wait = 0; wait < 100 && tracker.externalIp == null; wait++) {
      // Polls for up to 10 s (100 × 100 ms) and stops early once the address is set.
      Thread.sleep(100);
    }
    // One more pause so the callback posted with the address is queued before the looper is
    // drained.
    Thread.sleep(100);
    // Robolectric's main looper runs posted work only when idled, so the views are current after
    // this.
    shadowOf(Looper.getMainLooper()).idle();
    for (int line = 0; line < LINE_IDS.length; line++) {
      System.out.println((line + 1) + ": " + ((TextView) tracker.findViewById(LINE_IDS[line])).getText());
    }
    server.stop();
  }
}
