/*
 * Checks the rules under the app's jobs, with the related cases of each rule grouped in one test.
 * The rules covered are how the base station table is read and searched, how packed base
 * coordinates and LTE cell ids are decoded, how operator codes and signal text are parsed, and how
 * sectors, directions and battery levels are shown. Further tests cover when the cell log rotates,
 * how a failing write is handled, the byte layout of an MMAP request and answer, and how a failed
 * lookup is shown. Most tests launch the app through the base class and read the status lines with
 * the trailing spinner removed.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.example.myandroid.stubs.LookupServer;

import org.junit.Test;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The rules the jobs rest on, related cases grouped. */
public class CellTrackerRulesTest extends CellTrackerTestBase {

  /**
   * Drops the last two characters, the space and the spinner character.
   */
  private static String withoutSpinner(String line) {
    return line.substring(0, line.length() - 2);
  }

  @Test
  public void baseStationTableIsSortedSearchedExactlyAndSkipsBadLines() throws Exception {
    // The locator reads its file from appDir, so the folder is set before the file is written.
    CellTracker.appDir = CellTracker.makeAppDir();
    Files.write(new File(CellTracker.appDir, "stations.csv").toPath(), String.join("\n",
        "mcc,mnc,bid,lat,lon,bstep",
        "310, 9, 500, 40.5, -74.5",
        "310, 4, 17, 41.0, -73.0, 1",
        "310, 4, 12",
        "310, x, 13, 41.5, -73.5",
        "302, 4, 900, 45.0, -75.0, sector",
        "").getBytes());
    BaseStationLocator locator = new BaseStationLocator("stations.csv");
    // The sixth field, 1, makes the row at 17 stand for 17, 18 and 19, as the comment lists.
    assertEquals(Pair.create(41.0, -73.0), locator.locate(310, 4, 18));  // sectors 17, 18, 19
    // Five entries: 500, the three from 17, and 900. The row with too few fields, the row with a
    // non-numeric MNC and the header add none, and the text "sector" in a sixth field adds no
    // extra entries.
    assertEquals(5, locator.getStationCount());
    assertEquals(Pair.create(41.0, -73.0), locator.locate(310, 4, 19));
    assertEquals(Pair.create(40.5, -74.5), locator.locate(310, 9, 500));
    // MCC 302 sorts before 310 and is still found.
    assertEquals(Pair.create(45.0, -75.0), locator.locate(302, 4, 900));
    assertEquals(Pair.create(0.0, 0.0), locator.locate(310, 4, 20));  // exact matches only
    assertEquals(Pair.create(0.0, 0.0), locator.locate(310, 4, 12));  // too few fields

    // A missing file gives an empty table, and every lookup returns (0, 0).
    BaseStationLocator missing = new BaseStationLocator("none.csv");
    assertEquals(Pair.create(0.0, 0.0), missing.locate(310, 4, 18));
    assertEquals(0, missing.getStationCount());
  }

  @Test
  public void packedBaseCoordinatesWidenToTheValueNearestThePhone() {
    // positions in quarter arc-seconds; the packed value holds latitude low, longitude high
    assertEquals(Pair.create(685835, -1761700), CellTracker.fixBaseStationLocation(
        (-1761700 << 16) | (685835 & 0xFFFF), 685735 / 14400.0, -1761830 / 14400.0));
    // 0xFFF00010 holds latitude low bits 0x0010 and longitude high bits 0xFFF0. The nearest values
    // are 0x0B0010, 0x20 above the phone's latitude, and 0x0AFFF0, 0x20 below its longitude.
    assertEquals(Pair.create(0x0B0010, 0x0AFFF0), CellTracker.fixBaseStationLocation(
        0xFFF00010, 0x0AFFF0 / 14400.0, 0x0B0010 / 14400.0));  // latitude wraps up, longitude down
    // A packed value of 0 means no coordinates and is not widened.
    assertEquals(Pair.create(0, 0), CellTracker.fixBaseStationLocation(0, 47.6, -122.3));
    // With the phone at (0, 0), nothing is widened.
    assertEquals(Pair.create(0, 0), CellTracker.fixBaseStationLocation(0x12345678, 0.0, 0.0));
  }

  @Test
  public void lteCellIdIsDecodedOnlyWhenItsHexDigitsFitThePattern() {
    phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
    // A CDMA phone on this operator name, with an LTE data connection, is what the decoding
    // applies to.
    phone.setNetworkOperatorName("Verizon Wireless");
    launch();
    phone.setCellLocation(cdmaCell(0x231, 685735, -1761830, 4139, 6));
    phone.getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
    int[] cellIds = { 0x12305, (1291 << 8) | 0x05, 0x12315 };
    // The ids 0x12305 and 0x50B05 both end in hex 05 and get the same parenthesised suffix;
    // 0x12315 does not fit and is shown bare.
    String[] shown = { "4G LTE 1A2:12305:77 (5411)", "4G LTE 1A2:50B05:77 (5411)", "4G LTE 1A2:12315:77" };
    for (int i = 0; i < cellIds.length; i++) {
      phone.setAllCellInfo(lteCellInfo(0x1A2, cellIds[i], CellSignalStrengthLteBuilder.newBuilder().build()));
      assertEquals(shown[i], withoutSpinner(line(10)));
    }
  }

  @Test
  public void operatorCodeIsSplitIntoMccAndMnc() {
    launch();
    // Cases: six digits, three digits, empty, and a non-digit.
    String[] codes = { "310260", "310", "", "31A260" };
    String[] shown = { "MCC:MNC 310:260 T-Mobile", "NetworkOperator 310 T-Mobile",
        "NetworkOperator  T-Mobile", "NetworkOperator 31A260 T-Mobile" };
    // A three-digit code keeps its MCC, while an empty or non-numeric code leaves both fields at
    // -1 and is shown raw.
    String[] parsed = { "310:260", "310:-1", "-1:-1", "-1:-1" };
    for (int i = 0; i < codes.length; i++) {
      phone.setNetworkOperator(codes[i]);
      tracker.readNetworkInfo();
      assertEquals(shown[i], withoutSpinner(line(6)));
      assertEquals(parsed[i], tracker.mcc + ":" + tracker.mnc);
    }
  }

  @Test
  public void cellLineSplitsTheUmtsCellIdAndShowsSectorSteps() {
    launch();
    gsmCell(4660, 0x12ABCD);
    // 0x12ABCD splits into 0x12, which is 18, and 0xABCD, which is 43981; the parentheses show the
    // low part in hex.
    assertTrue(line(1), line(1).startsWith("GSM 4660:18:43981 (ABCD)"));
    gsmCell(4660, 0xA);
    // The hex in parentheses is padded to at least two digits.
    assertTrue(line(1), line(1).startsWith("GSM 4660:0:10 (0A)"));
  }

  @Test
  public void cdmaSectorStepsShowTheTurn() {
    phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
    launch();
    phone.setCellLocation(cdmaCell(0x231, 685735, -1761830, 4139, 6));
    assertTrue(line(1), line(1).startsWith("CDMA 4139:6:561  (0231) SW   "));
    phone.setCellLocation(cdmaCell(0x233, 685735, -1761830, 4139, 6));
    // Same base 0x23 and low nibble going from 1 to 3 show R; going back to 1 shows L.
    assertTrue(line(1), line(1).startsWith("CDMA 4139:6:563  (0233) E  R "));
    phone.setCellLocation(cdmaCell(0x231, 685735, -1761830, 4139, 6));
    assertTrue(line(1), line(1).startsWith("CDMA 4139:6:561  (0231) SW L "));
    phone.setCellLocation(cdmaCell(0x342, 685735, -1761830, 4139, 6));  // another base: no turn
    assertTrue(line(1), line(1).startsWith("CDMA 4139:6:834  (0342) NW   "));
  }

  @Test
  public void baseDirectionIsOneOfEightCompassSectors() {
    launch();
    tracker.baseMode = true;
    tracker.showMotionDetail = true;
    // The reference position is static, so a test must set it; the base class resets it before
    // each test.
    CellTracker.refLatitude = 47.6;
    CellTracker.refLongitude = -122.3;
    double[][] offsets = { { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 }, { -1, -1 }, { 0, -1 }, { 1, -1 } };
    String[] directions = { "N ", "NE", "E ", "SE", "S ", "SW", "W ", "NW" };
    for (int i = 0; i < offsets.length; i++) {
      tracker.baseLatitude = 47.6 + offsets[i][0] * 0.01;
      // Dividing by cos(47.6°) makes 0.01 degrees of longitude as long as 0.01 of latitude, so the
      // diagonal cases sit at exact 45° bearings.
      tracker.baseLongitude = -122.3 + offsets[i][1] * 0.01 / Math.cos(Math.toRadians(47.6));
      tracker.updateNetworkLine(2);
      String line = withoutSpinner(line(6));
      assertEquals(line, directions[i], line.substring(line.length() - 2));
    }
  }

  @Test
  public void batteryLevelIsScaledOrTakenAsAPercentage() {
    launch();
    // The pairs cover a normal scale, a scale of 0 with a level taken as a percentage, and a level
    // above 100 that is expected to show 50%.
    int[][] levelScale = { { 45, 50 }, { 77, 0 }, { 150, 0 } };
    String[] shown = { "USB 90% ", "USB 77% ", "USB 50% " };
    for (int i = 0; i < shown.length; i++) {
      sendBroadcast(battery(levelScale[i][0], levelScale[i][1], BatteryManager.BATTERY_HEALTH_GOOD));
      assertTrue(line(9), line(9).startsWith(shown[i]));
    }
  }

  @Test
  public void signalTextFieldCountsDecideWhatIsRead() {
    launch();
    phone.setSignalStrength(signal("20 99 -75 -85 -80 -90"));
    // Six fields are too few, so nothing is read and GSM stays at 0.
    assertEquals("GSM ASU 0 BER 0", withoutSpinner(line(2)));
    phone.setSignalStrength(signal("20 99 -75 -85 -80 -90 6 -71 -95 -10 12 5"));
    assertEquals("GSM ASU 20 BER 99", withoutSpinner(line(2)));
    assertEquals(-71, tracker.lteSsDbm);
    assertEquals("", tracker.voiceType);
    // A thirteenth text field is read as the voice type; "cdma" marks EVDO valid and GSM invalid.
    phone.setSignalStrength(signal("20 99 -75 -85 -80 -90 6 -72 -95 -10 12 5 cdma"));
    assertEquals("cdma", tracker.voiceType);
    assertTrue(tracker.evdoSignalValid);
    assertFalse(tracker.gsmSignalValid);
    // With fourteen fields, the thirteenth is a number kept in lteSpareV and the fourteenth is the
    // voice type.
    phone.setSignalStrength(signal("20 99 -75 -85 -80 -90 6 -73 -95 -10 12 5 2147483647 gsm|lte"));
    assertEquals("gsm|lte", tracker.voiceType);
    assertEquals(Integer.MAX_VALUE, tracker.lteSpareV);
    assertTrue(tracker.gsmSignalValid);
  }

  @Test
  public void lteSignalTextIsReadKeyByKey() {
    launch();
    phone.setAllCellInfo(lteCellInfo(0x1A2, 0x12305, CellSignalStrengthLteBuilder.newBuilder()
        .setRsrp(-96).setRsrq(-11).setRssnr(13).setCqi(Integer.MAX_VALUE).setTimingAdvance(3).build()));
    // The unknown CQI reads as -1.
    assertEquals("-96 -11 13 -1", tracker.lteSsRsrp + " " + tracker.lteSsRsrq + " " + tracker.lteSsRssnr + " " + tracker.lteCqi);
    assertEquals(3, tracker.lteSpareV);  // "ta"
  }

  @Test
  public void cellFileIsRotatedAfter3333Rows() throws Exception {
    launch();  // its RESUME row is the first
    // The rotated file must get a name of its own, and names go to the second.
    waitForNextSecond();
    for (int row = 2; row <= 3333; row++) {
      tracker.writeCellRow(UpdateReason.SSI);
    }
    assertEquals(1, logFiles("cell").length);
    // Row 3334 is what turns the file over.
    tracker.writeCellRow(UpdateReason.SSI);
    File[] files = logFiles("cell");
    assertEquals(2, files.length);
    // The header plus 3334 rows all stay in the old file.
    assertEquals(1 + 3334, Files.readAllLines(files[0].toPath()).size());
    assertEquals(1, lines("cell").size());
  }

  /** A log stream whose writes fail, as on a full or removed card; it tells whether it was closed. */
  static class FailingStream extends FileOutputStream {
    boolean closed;

    FailingStream() throws IOException {
      // The stream has a real file behind it, so super.close() has something to close.
      super(File.createTempFile("full", ".csv"));
    }

    @Override public void write(byte[] bytes, int offset, int length) throws IOException {
      throw new IOException("no space left");
    }

    @Override public void close() throws IOException {
      closed = true;
      super.close();
    }
  }

  @Test
  public void aFailedWriteClosesTheLogAndTheReopenedLogTakesRowsAgain() throws Exception {
    launch();
    FailingStream cellLog = new FailingStream();
    FailingStream gpsLog = new FailingStream();
    tracker.cellStream = cellLog;
    tracker.gpsStream = gpsLog;
    // One fix writes to both logs, and the write failure closes both streams.
    gpsFix(47.6097, -122.3331);  // its GPS row and its cell row fail
    assertTrue(cellLog.closed && gpsLog.closed);
    controller.pause();
    controller.resume();  // opens both logs again
    gpsFix(47.6205, -122.3493);
    // The reopened cell log starts with a header and then a resume row.
    assertTrue(lines("cell").get(1).matches("\\d+,19,.*"));  // RESUME
    assertTrue(lastRow(), lastRow().matches("\\d+,4,.*,gps,47\\.6205,.*"));  // GPS
    assertTrue(lines("gps").get(0).startsWith("GPS LL "));
  }

  @Test
  public void mmapRequestAndAnswerFollowTheirLayout() throws Exception {
    launch();
    ByteArrayOutputStream request = new ByteArrayOutputStream();
    // The request uses MCC 310, MNC -1, LAC 4660 and cell id 13330.
    tracker.writeMmapData(request, 310, -1, 4660, 13330, true);
    DataInputStream sent = new DataInputStream(new ByteArrayInputStream(request.toByteArray()));
    assertEquals(0x15, sent.readShort());
    assertEquals(0L, sent.readLong());
    assertEquals("en", sent.readUTF());
    sent.readUTF();
    sent.readUTF();
    sent.readUTF();
    assertEquals(0x1B, sent.readByte());
    assertEquals(0, sent.readInt());
    assertEquals(0, sent.readInt());
    // This int chooses the request form and reads 3 for this GSM request.
    assertEquals(3, sent.readInt());  // GSM request
    assertEquals("", sent.readUTF());
    // Cell id, LAC, 0, MCC, MNC, 0: the cell id goes first.
    assertEquals("13330 4660 0 310 -1 0", sent.readInt() + " " + sent.readInt() + " " + sent.readInt() + " "
        + sent.readInt() + " " + sent.readInt() + " " + sent.readInt());
    // -1 from read() shows that the request ends after the last int.
    assertEquals(-1, sent.read());
    tracker.gsmCid = 70000;
    request.reset();
    tracker.writeMmapData(request, 310, 260, 4660, 70000, true);
    // 70000 does not fit in 16 bits, so the request form becomes 5.
    assertEquals(5, tracker.mmapRequestType);  // a cell id above 16 bits

    ByteArrayOutputStream answer = new ByteArrayOutputStream();
    DataOutputStream reply = new DataOutputStream(answer);
    reply.writeShort(0x16);  // a wrong header is only logged
    reply.writeByte(0x1C);
    reply.writeInt(0);
    reply.writeInt(47620500);
    reply.writeInt(-122349300);
    reply.writeInt(850);
    // The int after the byte is the status: 0 returns 0 and is followed by latitude and longitude
    // in millionths of a degree and then the record flag.
    assertEquals(0, tracker.readMmapData(new ByteArrayInputStream(answer.toByteArray())));
    assertEquals("47.6205 -122.3493 850", tracker.mmapLatitude + " " + tracker.mmapLongitude + " " + tracker.mmapRecordFlag);
    answer.reset();
    reply.writeShort(0x15);
    reply.writeByte(0x1B);
    reply.writeInt(1);
    // A non-zero status is returned as it is and nothing more is read.
    assertEquals(1, tracker.readMmapData(new ByteArrayInputStream(answer.toByteArray())));
    assertEquals(47.6205, tracker.mmapLatitude, 0.0);  // kept
  }

  @Test
  public void mmapLineNamesAFailedLookup() throws Exception {
    launch();
    gsmCell(4660, 13399);
    waitFor(() -> line(7).startsWith("MMAP"));
    // Cell id 13399 is not in the server's table, so no marker is added.
    assertEquals("MMAP NOT FOUND for 4660:0:13399", withoutSpinner(line(7)));
    assertEquals(0, tracker.overlayLayer.size());

    LookupServer stopped = new LookupServer(Paths.get("stubs", "cell_sites.csv"));
    tracker.mmapUrl = stopped.mmapUrl();
    stopped.stop();
    gsmCell(4660, 13330);
    waitFor(() -> line(7).contains("I/O EXP"));
    assertEquals("MMAP I/O EXP for 4660:0:13330", withoutSpinner(line(7)));
  }
}
