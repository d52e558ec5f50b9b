package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import com.google.android.maps.OverlayItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** One short test for each job of the app, run as its host runs it. */
public class CellTrackerJobsTest extends CellTrackerTestBase {

  /**
   * Runs the item's action as if it had been picked from the options menu, without opening the
   * menu.
   */
  private void menu(int id) {
    tracker.optionsMenu.performIdentifierAction(id, 0);
  }

  @Test
  public void startUpShowsOperatorAndAddressesAndOpensTheLogs() throws Exception {
    launch();
    assertEquals("MCC:MNC 310:260 T-Mobile |", line(6));
    // The pattern's final "." matches the spinner character at the end of the line.
    assertTrue(line(8), line(8).matches("IP .*127\\.0\\.0\\.1 ."));
    List<String> cell = lines("cell");
    assertTrue(cell.get(0).startsWith("id,source,mUTC,c_dt,PSC,LAC,CID,"));
    // Rows start with a running id, counted from 0, and then the reason code; the launch's resume
    // writes the first row.
    assertTrue(cell.get(1).startsWith("0,19,"));  // RESUME
    // Launch opens one gps log next to the cell log.
    assertEquals(1, logFiles("gps").length);
  }

  @Test
  public void gsmCellLocationShowsTheCellLogsItAndMarksItsSite() throws Exception {
    launch();
    gsmCell(4660, 13330);
    // 13330 is 0x3412: the middle field holds the cell id's upper 16 bits, which are 0 here, and
    // the parentheses show its lower 16 bits in hex.
    assertTrue(line(1), line(1).startsWith("GSM 4660:0:13330 (3412)"));
    assertTrue(lastRow(), lastRow().matches("1,1,\\d+,\\d+,-1,4660,13330,.*"));  // BASE
    waitFor(() -> line(7).startsWith("MMAP 4"));
    assertEquals("MMAP 47.62050 -122.34930 s 850 |", line(7));
    OverlayItem site = tracker.overlayLayer.getItem(0);
    assertEquals("MMAP 4660:13330", site.getTitle());
    assertEquals(47620500, site.getPoint().getLatitudeE6());
    assertEquals(-122349300, site.getPoint().getLongitudeE6());
    assertSame(tracker.catMarker, site.getMarker(0));
  }

  @Test
  public void cdmaBaseStationIsPlacedFromItsCoordinatesOrFromTheTable() throws Exception {
    phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
    launch();
    gpsFix(47.6097, -122.3331);
    // 685735 / 14400 is about 47.62049 degrees and -1761830 / 14400 is about -122.3493, roughly
    // 1.2 km north and 1.2 km west of the fix. That gives a distance of four digits and the
    // direction NW.
    phone.setCellLocation(cdmaCell(561, 685735, -1761830, 4139, 6));  // quarter arc-seconds
    assertTrue(line(6), line(6).matches("BASE 47\\.62049 -122\\.3493\\d d 1\\d\\d\\d NW ."));
    OverlayItem marker = tracker.overlayLayer.getItem(tracker.overlayLayer.size() - 1);
    assertEquals("BASE 4139:6:561", marker.getTitle());
    assertSame(tracker.redMarker030, marker.getMarker(0));  // sector nibble 1

    Files.write(new File(appFolder(""), "base_station_coordinates.csv").toPath(),
        "sid,nid,bid,lat,lon\n4139, 7, 562, 47.6, -122.3\n".getBytes());
    // Both coordinates are Integer.MAX_VALUE, so the location carries no position; it is looked up
    // by sid 4139, nid 7 and bid 562 in the table written just above.
    phone.setCellLocation(cdmaCell(562, Integer.MAX_VALUE, Integer.MAX_VALUE, 4139, 7));
    assertTrue(line(6), line(6).startsWith("BASE 47.60000 -122.30000 d "));
  }

  @Test
  public void signalStrengthsFillLinesTwoAndThreeAndLogAnSsiRow() throws Exception {
    launch();
    // Fields follow Android's SignalStrength text: GSM ASU, BER, CDMA dBm, Ec/Io, EVDO dBm, Ec/Io,
    // SNR, then LTE signal, RSRP, RSRQ, RSSNR, CQI, and finally the voice type.
    phone.setSignalStrength(signal("20 99 -75 -85 -80 -90 6 22 -95 -10 12 5 gsm|lte"));
    assertEquals("GSM ASU 20 BER 99 |", line(2));
    assertEquals("EvDo dBm -80  SNR 6 UNKNOWN |", line(3));
    // The row holds the GSM pair 20,99 and then the EVDO values -80, 6 and -90, followed by -1 for
    // each field that is not set.
    assertTrue(lastRow(), lastRow().matches("1,2,.*,20,99,-80,6,-90,-1,-1,-1,-1,-1,.*"));  // SSI
  }

  @Test
  public void lteCellInfoFillsLinesTenAndElevenAndLogsACellInfoRow() throws Exception {
    launch();
    phone.getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
    phone.setSignalStrength(signal("20 99 -75 -85 -80 -90 6 -71 -95 -10 12 5 gsm|lte"));
    phone.setAllCellInfo(lteCellInfo(0x1A2, 0x12305, CellSignalStrengthLteBuilder.newBuilder().setRssi(-70)
        .setRsrp(-96).setRsrq(-11).setRssnr(13).setCqi(7).setTimingAdvance(3).build()));
    // TAC and CI are shown in hex, 1A2:12305, while the row writes them in decimal as 418 and
    // 74501. The signal strength, -71, comes from the eighth field of the signal text, not from
    // the cell info.
    assertEquals("4G LTE 1A2:12305:77 /", line(10));
    assertEquals("4G LTE SS -71 dBm -96 -11 13 CQI 7 TA 3 /", line(11));
    assertTrue(lastRow(), lastRow().matches("\\d+,18,.*,-71,-96,-11,13,7,.*,418,74501,77"));  // CELLINFO
  }

  @Test
  public void dataConnectionChangeIsToastedShownAndLogged() throws Exception {
    launch();
    phone.setAllCellInfo(lteCellInfo(Integer.MAX_VALUE, 0x12305, CellSignalStrengthLteBuilder.newBuilder().build()));
    phone.getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_HSPA);
    assertEquals("DATA connected (2) HSPA", ShadowToast.getTextOfLatestToast());
    // Integer.MAX_VALUE is the TAC value Android uses for an unknown TAC.
    assertEquals("3G MCC:MNC 310:260 / 3G HSPA /", line(10) + " " + line(11));  // LTE cell's MCC:MNC, TAC unknown
    assertTrue(lastRow(), lastRow().matches("2,3,.*,HSPA,.*"));  // DATA
  }

  @Test
  public void locationUpdatesShowLogAndClearThePosition() throws Exception {
    launch();
    Location network = new Location(LocationManager.NETWORK_PROVIDER);
    network.setLatitude(47.61);
    network.setLongitude(-122.33);
    gps.simulateLocation(network);
    // A network-provider fix is not idled by gpsFix, so the looper is run here.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("NETWORK 47.61000 -122.33000 |", line(4));
    assertTrue(lastRow(), lastRow().startsWith("1,10,"));  // NETWORK

    assertFalse(tracker.mapView.isSatellite());
    gpsFix(47.6097, -122.3331);
    // The map settings are applied on the first GPS fix, not at launch.
    assertTrue(tracker.mapView.isSatellite());  // the first fix applies the map settings
    assertEquals("GPS  47.60970 -122.33310 h 56 /", line(4));
    assertTrue(line(5), line(5).startsWith("R 8   vel 1.50 azi 90"));
    // The GPS line holds time, latitude, longitude, altitude, accuracy, speed and bearing, as set
    // by gpsFix.
    assertTrue(lines("gps").get(0).matches("GPS LL \\d+ 47\\.6097 -122\\.3331 56\\.0 8\\.0 1\\.5 90\\.0"));
    assertTrue(lastRow(), lastRow().matches("2,4,.*,gps,47\\.6097,-122\\.3331,56,8,1\\.5,90\\.0,.*"));  // GPS

    gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(Looper.getMainLooper()).idle();
    // With the provider off, the position is cleared: the touch row logs provider "none" and zeros
    // for every position field.
    tracker.dispatchTouchEvent(MotionEvent.obtain(0, 5000, MotionEvent.ACTION_DOWN, 1, 1, 0));
    assertTrue(lastRow(), lastRow().matches("3,22,.*,none,0\\.0,0\\.0,0,0,0\\.0,0\\.0,.*"));
  }

  @Test
  public void gpsStatusCountsSatellitesAndLogsEachOne() throws Exception {
    launch();
    GnssStatus satellites = new GnssStatus.Builder()
        .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 32f, 30f, 45f, true, true, true, false, 0, false, 0)
        .addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 18.5f, 60f, 180f, true, false, false, false, 0, false, 0)
        .build();
    gps.sendGpsStatus(4, satellites, 0);  // GPS_EVENT_SATELLITE_STATUS
    // 12345 ms to first fix is logged as 12.345 sec.
    gps.sendGpsStatus(3, satellites, 12345);  // GPS_EVENT_FIRST_FIX
    // Only satellite 5 is flagged as used in the fix, so the count reads one used out of two seen.
    assertEquals(" Sat 1/2 |", line(5));
    assertEquals(List.of("GPS SL List of 2 satellites (1 used in fix):",
        "GPS PRN  5 A=Y E=Y U=Y SNR 32 azi  45.0 ele 30.0",
        "GPS PRN 12 A=N E=Y U=N SNR 18.5 azi 180.0 ele 60.0",
        "GPS SL TimetoFirstFix 12.345 sec"), lines("gps"));
  }

  @Test
  public void nmeaSentencesAreLoggedWhenNmeaLoggingIsOn() throws Exception {
    // The preference is committed before launch, so the app finds NMEA logging on as it starts.
    application.getSharedPreferences("CellTracker", Context.MODE_PRIVATE).edit().putBoolean("NmeaWrite", true).commit();
    launch();
    gps.sendNmea(1000L, "$GPGGA,123519,4807.038,N*47\r\n");
    // The sentence is logged after its timestamp, and the logged line keeps a trailing space.
    assertEquals(List.of("NMEA 1000 $GPGGA,123519,4807.038,N*47 "), lines("gps"));
  }

  @Test
  public void batteryBroadcastFillsLineNine() throws Exception {
    launch();
    sendBroadcast(battery(45, 50, BatteryManager.BATTERY_HEALTH_GOOD));
    // 45 of 50 gives 90%, 4150 mV is shown as 4.15 V, 312 tenths of a degree as 31.2 C, and
    // plugged value 2 as USB.
    assertEquals("USB 90% 4.15 V 31.2 C Li-ion |", line(9));
  }

  @Test
  public void lowBatteryLogsClosesAndExits() throws Exception {
    launch();
    // 5 of 100 is low enough to log, close the logs and exit.
    sendBroadcast(battery(5, 100, BatteryManager.BATTERY_HEALTH_GOOD));
    assertEquals("Exiting: Battery low (5% 4.15 V)", ShadowToast.getTextOfLatestToast());
    assertNull(tracker.cellStream);
    assertTrue(lastRow(), lastRow().startsWith("1,7,"));  // BLOW
    // The exit runs later on the main looper. Idling ten seconds reaches it, and the
    // SecurityException thrown by checkExit ends the idle.
    assertThrows(RuntimeException.class, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)));
    assertEquals(Integer.valueOf(0), exitStatus);
  }

  @Test
  public void batteryOkayStartsTheListenersAgain() throws Exception {
    launch();
    sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
    // A low-battery broadcast removes every location listener.
    assertTrue(gps.getLocationUpdateListeners().isEmpty());
    sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
    assertEquals("Battery OKAY", ShadowToast.getTextOfLatestToast());
    gpsFix(47.6097, -122.3331);
    // The spinner starts over at "|" because this is the line's first update since launch.
    assertEquals("GPS  47.60970 -122.33310 h 56 |", line(4));
  }

  @Test
  public void connectivityChangeStartsBothLookups() throws Exception {
    launch();
    // A value the lookup would never return, so the wait below sees only a fresh answer.
    tracker.externalIp = "stale";
    sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    waitFor(() -> "127.0.0.1\n".equals(tracker.externalIp) && line(7).startsWith("MMAP"));
    // No cell has been reported yet, so the lookup asks for 0:0:0.
    assertEquals("MMAP NOT FOUND for 0:0:0 |", line(7));
  }

  @Test
  public void airplaneModeIsToasted() {
    launch();
    sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
    assertEquals("AIRPLANE_MODE ON", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void saveClosesTheLogsWithASaveRowAndOpensNewOnes() throws Exception {
    launch();
    // Log files are named to the second, and the new files opened by the save must not take the
    // old names.
    waitForNextSecond();
    menu(R.id.menuSave);
    File[] cellFiles = logFiles("cell");
    // The saved file is first because it sorts first; the second is the file just opened.
    assertEquals(2, cellFiles.length);
    List<String> saved = Files.readAllLines(cellFiles[0].toPath());
    assertTrue(saved.get(saved.size() - 1).startsWith("1,15,"));  // SAVE
    assertEquals(1, lines("cell").size());  // the new file's header
    assertEquals(2, logFiles("gps").length);
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved: "));
  }

  @Test
  public void exitLogsClosesSavesAndEndsTheProcess() throws Exception {
    launch();
    menu(R.id.menuSatellite);
    // Exit asks the runtime to end; the base class's security manager turns that into an exception
    // and records the status.
    assertThrows(RuntimeException.class, () -> menu(R.id.menuExit));
    assertEquals(Integer.valueOf(0), exitStatus);
    assertNull(tracker.cellStream);
    assertNull(tracker.gpsStream);
    assertTrue(lastRow(), lastRow().startsWith("2,16,"));  // EXIT
    // The default of true makes the check fail unless exit wrote the toggled value false.
    assertFalse(application.getSharedPreferences("CellTracker", Context.MODE_PRIVATE).getBoolean("Satellite", true));
  }

  @Test
  public void versionIsToasted() {
    launch();
    menu(R.id.menuVersion);
    assertEquals("Version 1.0  (1) release", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void flushHidesTheActionBarAndALongClickOnLineOneShowsIt() {
    launch();
    menu(R.id.menuFlush);
    assertFalse(tracker.actionBar.isShowing());
    tracker.cellLineView.performLongClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(tracker.actionBar.isShowing());
  }

  @Test
  public void menuTogglesChangeWhatTheyGovern() throws Exception {
    launch();
    menu(R.id.menuSatellite);
    assertFalse(tracker.mapView.isSatellite());
    menu(R.id.menuCenter);
    assertFalse(tracker.centering);
    menu(R.id.menuLargeStep);
    menu(R.id.menuLongTime);
    // Large step and long time together give updates at 100 m and 10 s.
    assertTrue(gps.getLocationRequests(LocationManager.GPS_PROVIDER).stream()
        .anyMatch(request -> request.getMinUpdateDistanceMeters() == 100f && request.getIntervalMillis() == 10000));
    menu(R.id.menuCell);
    // Three presses of the cell item: off closes the stream, on opens a new file, and off again.
    assertNull(tracker.cellStream);
    menu(R.id.menuCell);
    assertTrue(lines("cell").get(0).startsWith("id,source,mUTC,"));  // the new file's header
    menu(R.id.menuCell);
    menu(R.id.menuGps);
    assertNull(tracker.gpsStream);
    menu(R.id.menuNmea);
    // NMEA logging reopens the gps stream that the GPS toggle closed.
    assertNotNull(tracker.gpsStream);
    menu(R.id.menuSound);
    menu(R.id.menuCrash);
    assertTrue(tracker.optionsMenu.findItem(R.id.menuCrash).isChecked());

    // Pausing writes the settings to the preferences read below.
    controller.pause();
    SharedPreferences prefs = application.getSharedPreferences("CellTracker", Context.MODE_PRIVATE);
    assertEquals("{Satellite=false, Centering=false, LargeStep=true, LongTime=true, CellWrite=false,"
        + " GpsWrite=false, NmeaWrite=true, Sound=true}", settings(prefs));
  }

  /**
   * Builds a map-like text in a fixed key order, so the expected string does not depend on the
   * order of the preferences map. A missing key reads as false.
   */
  private static String settings(SharedPreferences prefs) {
    StringBuilder text = new StringBuilder("{");
    for (String key : new String[] { "Satellite", "Centering", "LargeStep", "LongTime", "CellWrite", "GpsWrite", "NmeaWrite", "Sound" }) {
      // A separator goes before every key but the first; the text is longer than "{" only after
      // the first key.
      text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(prefs.getBoolean(key, false));
    }
    return text.append('}').toString();
  }

  @Test
  public void touchLogsOnceAndLineNineOrTheTimerDimsTheScreen() throws Exception {
    launch();
    tracker.dispatchTouchEvent(MotionEvent.obtain(0, 5000, MotionEvent.ACTION_DOWN, 1, 1, 0));
    tracker.dispatchTouchEvent(MotionEvent.obtain(0, 5500, MotionEvent.ACTION_UP, 1, 1, 0));
    List<String> rows = lines("cell");
    // A header, the resume row and one touch row: the release after the press adds no row.
    assertEquals(3, rows.size());
    assertTrue(rows.get(2).startsWith("1,22,"));  // TOUCH

    // -1 means no brightness override, so the system brightness applies.
    assertEquals(-1f, tracker.getWindow().getAttributes().screenBrightness, 0f);
    // A minute without touches lets the app's timer dim the screen to 0.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    assertEquals(0f, tracker.getWindow().getAttributes().screenBrightness, 0f);

    tracker.dispatchTouchEvent(MotionEvent.obtain(0, 9000, MotionEvent.ACTION_DOWN, 1, 1, 0));
    assertEquals(-1f, tracker.getWindow().getAttributes().screenBrightness, 0f);
    tracker.batteryLineView.performLongClick();
    assertEquals(0f, tracker.getWindow().getAttributes().screenBrightness, 0f);
  }

  @Test
  public void tappingAMarkerToastsItsTitlePositionAndDistance() throws Exception {
    launch();
    gpsFix(47.6097, -122.3331);
    gsmCell(4660, 13330);
    waitFor(() -> line(7).startsWith("MMAP 4"));
    // Taps the first overlay item, the MMAP site; the gps fix gives the toast a distance to show.
    tracker.overlayLayer.onTap(0);
    String toast = ShadowToast.getTextOfLatestToast();
    assertTrue(toast, toast.matches("MMAP 4660:13330\n47\\.6205 -122\\.3493\n1\\d\\d\\d m"));
  }

  @Test
  public void uncaughtExceptionWritesTheCrashFileAndExits() throws Exception {
    launch();
    // The exception is thrown on a thread other than the main one, so it reaches the app's default
    // handler; the base class removes that handler after each test.
    Thread thread = new Thread(() -> {
      throw new IllegalStateException("boom");
    });
    thread.start();
    thread.join();
    List<String> crash = lines("crash");
    assertEquals("CellTracker Version 1.0  (1) release", crash.get(0));
    assertEquals("Unhandled exception: java.lang.IllegalStateException: boom", crash.get(2));
    List<String> cell = lines("cell");
    // The note before the exit row names the crash file the handler wrote.
    assertTrue(cell.get(cell.size() - 2).startsWith("// Uncaught Exception java.lang.IllegalStateException: boom wrote to crash_"));
    assertTrue(cell.get(cell.size() - 1).startsWith("1,16,"));  // EXIT
    assertEquals(Integer.valueOf(0), exitStatus);
  }

  @Test
  public void settingsSurvivePauseAndResumeAndTravelInTheInstanceState() throws Exception {
    launch();
    menu(R.id.menuGps);
    controller.pause();
    gps.sendGpsStatus(4, new GnssStatus.Builder()
        .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 32f, 30f, 45f, true, true, true, false, 0, false, 0).build(), 0);
    // A status sent while paused leaves the satellite count at 0.
    assertEquals(0, tracker.satTracked);  // the paused app has let go of the GPS status
    CellTracker.gpsWriteEnabled = true;
    // Resume reads the flag back from the preferences saved at pause, which the menu press set to
    // false.
    controller.resume();
    assertFalse(CellTracker.gpsWriteEnabled);

    Bundle state = new Bundle();
    controller.saveInstanceState(state);
    CellTracker.gpsWriteEnabled = true;
    ActivityController<CellTracker> recreated = Robolectric.buildActivity(CellTracker.class);
    recreated.get().externalIpUrl = server.externalIpUrl();
    // The saved bundle, not the static value, decides the flag in a newly created activity.
    recreated.create(state);
    assertFalse(CellTracker.gpsWriteEnabled);
  }
}
