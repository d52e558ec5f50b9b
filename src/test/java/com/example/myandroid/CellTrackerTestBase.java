package com.example.myandroid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.widget.TextView;

import com.example.myandroid.stubs.LookupServer;
import com.example.myandroid.stubs.ShadowDeviceLocationManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs CellTracker as Robolectric hosts it, on a GSM phone registered on 310260 T-Mobile. */
@RunWith(RobolectricTestRunner.class)
public abstract class CellTrackerTestBase {
  static LookupServer server;
  /** Status of the last Runtime.exit the app asked for, or null; the JVM is not let end. */
  static volatile Integer exitStatus;

  Application application;
  ShadowTelephonyManager phone;
  ShadowDeviceLocationManager gps;
  ActivityController<CellTracker> controller;
  CellTracker tracker;

  @BeforeClass
  public static void startServerAndCatchExit() throws IOException {
    server = new LookupServer(Paths.get("stubs", "cell_sites.csv"));
    // Runtime.exit calls checkExit first. Throwing there records the status and keeps the test JVM
    // alive.
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkExit(int status) {
        exitStatus = status;
        throw new SecurityException("exit " + status);
      }
      // Every other check is allowed, so only exits are stopped.
      @Override public void checkPermission(Permission permission) {
      }
      @Override public void checkPermission(Permission permission, Object context) {
      }
    });
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
    // Removed after the class so the JVM can exit normally again.
    System.setSecurityManager(null);
  }

  @Before
  public void prepareDevice() throws Exception {
    // a fresh process: the app's static state starts over
    CellTracker.sdCardDir = null;
    CellTracker.appDir = null;
    CellTracker.cellDir = null;
    CellTracker.gpsDir = null;
    CellTracker.crashDir = null;
    CellTracker.refLatitude = 0.0;
    CellTracker.refLongitude = 0.0;
    // The field is private, so it is reset by reflection. A value left by an earlier test would
    // otherwise carry over.
    Field cosLat = CellTracker.class.getDeclaredField("cachedCosLat");
    cosLat.setAccessible(true);
    cosLat.setDouble(null, 0.0);
    exitStatus = null;

    application = RuntimeEnvironment.getApplication();
    phone = CellTrackerStart.prepareDevice(application);
    gps = Shadow.extract(application.getSystemService(LocationManager.class));
  }

  @After
  public void dropCrashHandler() {
    // The app installs a default handler for uncaught exceptions. Dropping it keeps one test's
    // handler out of the next test.
    Thread.setDefaultUncaughtExceptionHandler(null);
  }

  /** Launches the app as the start does, and lets start-up finish. */
  void launch() {
    controller = CellTrackerStart.launch(server);
    tracker = controller.get();
    waitFor(() -> tracker.externalIp != null && line(8).contains("127.0.0.1"));
  }

  String line(int number) {
    return ((TextView) tracker.findViewById(CellTrackerStart.LINE_IDS[number - 1])).getText().toString();
  }

  /** Runs the main looper until the condition holds; worker threads post their results there. */
  static void waitFor(BooleanSupplier condition) {
    // 500 rounds of about 20 ms make the 10 s named in the failure message.
    for (int wait = 0; wait < 500; wait++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    fail("condition not met in 10 s");
  }

  /** Last row of the newest cell file. */
  static String lastRow() throws IOException {
    List<String> rows = lines("cell");
    return rows.get(rows.size() - 1);
  }

  void gsmCell(int lac, int cid) {
    GsmCellLocation cell = new GsmCellLocation();
    cell.setLacAndCid(lac, cid);
    phone.setCellLocation(cell);
  }

  void sendBroadcast(Intent intent) {
    application.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A battery report from a charger on USB. */
  static Intent battery(int level, int scale, int health) {
    return new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
        .putExtra(BatteryManager.EXTRA_HEALTH, health).putExtra(BatteryManager.EXTRA_PLUGGED, 2)
        .putExtra(BatteryManager.EXTRA_VOLTAGE, 4150).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
        .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
  }

  /** A GPS fix as the GPS provider reports it. */
  void gpsFix(double latitude, double longitude) {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(latitude);
    fix.setLongitude(longitude);
    fix.setAltitude(56);
    fix.setAccuracy(8);
    fix.setSpeed(1.5f);
    fix.setBearing(90);
    fix.setTime(System.currentTimeMillis());
    gps.simulateLocation(fix);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A signal report in the space-separated form that devices of the app's target give. */
  static SignalStrength signal(String fields) {
    // Only toString is overridden, because the app reads the signal from its text.
    return new SignalStrength() {
      @Override public String toString() {
        return "SignalStrength: " + fields;
      }
    };
  }

  /**
   * A CDMA cell location as devices of the app's target give it; SDK 35 hides the base station
   * coordinates in its text.
   */
  static CdmaCellLocation cdmaCell(int bid, int latitude, int longitude, int sid, int nid) {
    CdmaCellLocation cell = new CdmaCellLocation() {
      @Override public String toString() {
        return "[" + bid + "," + latitude + "," + longitude + "," + sid + "," + nid + "]";
      }
    };
    // The data is also set, so the getters agree with the text.
    cell.setCellLocationData(bid, latitude, longitude, sid, nid);
    return cell;
  }

  /** An LTE cell report for the cell tac:ci (pci 77) with the given signal. */
  static List<CellInfo> lteCellInfo(int tac, int ci, CellSignalStrengthLte signal) {
    return Collections.singletonList(CellInfoLteBuilder.newBuilder()
        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260")
            .setTac(tac).setCi(ci).setPci(77).build())
        .setCellSignalStrength(signal)
        .build());
  }

  static void waitForNextSecond() throws InterruptedException {
    // log files are named to the second
    Thread.sleep(1000 - System.currentTimeMillis() % 1000);
  }

  static File appFolder(String sub) {
    return new File(Environment.getExternalStorageDirectory(), "CellTracker" + File.separator + sub);
  }

  /** The files of a log folder (cell, gps, crash), oldest first. */
  static File[] logFiles(String sub) {
    // listFiles returns null when the folder does not exist.
    File[] files = appFolder(sub).listFiles();
    if (files == null) {
      return new File[0];
    }
    // Name order is taken as age order.
    Arrays.sort(files);
    return files;
  }

  /** Lines of the newest file in a log folder. */
  static List<String> lines(String sub) throws IOException {
    File[] files = logFiles(sub);
    // An empty folder ends in an index exception here.
    return Files.readAllLines(files[files.length - 1].toPath());
  }
}
