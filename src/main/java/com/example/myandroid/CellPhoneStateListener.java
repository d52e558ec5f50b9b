/*
 * Receives telephony callbacks for cell location, signal strength, LTE cell info, data activity
 * and data connection state, and copies the values it reads into fields of a CellTracker. Values
 * come either from platform getters or by splitting the platform objects' toString text on commas,
 * spaces or "=". After storing them, each handler asks the tracker to redraw its text lines, move
 * the base-station overlay, append a log row and recenter the map. The tracker fields carry state
 * from one callback to the next: networkType and dataState, set on data-connection changes, decide
 * LTE validity in the signal handler and gate activity logging, and the last* fields hold the
 * previous identifiers used to detect a change. Readings that the platform reports as
 * Integer.MAX_VALUE are stored as -1.
 */
package com.example.myandroid;

import android.media.ToneGenerator;
import android.os.Build;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.util.Pair;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Locale;

/**
 * PhoneStateListener whose only state is the tracker it feeds; every callback reads and writes
 * through that reference, so it must be non-null before the listener is registered.
 */
final class CellPhoneStateListener extends PhoneStateListener {
    /**
     * Shared target for all parsed values; the handlers both read earlier values from it (previous
     * IDs, network type, data state) and write new ones.
     */
    final CellTracker tracker;

    CellPhoneStateListener(CellTracker tracker) {
        super();
        this.tracker = tracker;
    }

    @Override //android.telephony.PhoneStateListener
    public final void onCellLocationChanged(CellLocation cellLocation) {
        super.onCellLocationChanged(cellLocation);
        // Stamps both the general and the cell-specific time with the same instant.
        this.tracker.lastCellMs = this.tracker.nowMs = System.currentTimeMillis();
        // Resets the raw coordinates to the Integer.MAX_VALUE sentinel and clears baseMode before
        // parsing, so a GSM event or a failed CDMA parse never reuses coordinates from an earlier
        // event.
        this.tracker.rawLongitude = Integer.MAX_VALUE;
        this.tracker.rawLatitude = Integer.MAX_VALUE;
        this.tracker.baseMode = false;
        // Returns after the resets but before any display refresh, so a null location leaves the
        // screen showing the previous cell.
        if (cellLocation == null) {
            Log.e("onCellLocationChanged", "ERROR cellLocation is NULL");
            return;
        }
        else if (cellLocation instanceof GsmCellLocation) {
            // The text is handled as a bracketed comma list: the first and last characters are
            // dropped and the rest split on commas. For example "[310,70000,5]" gives LAC 310,
            // long CID 70000 and PSC 5.
            String gsmLocationString = cellLocation.toString();
            if (CellTracker.debugEnabled) {
                Log.w("onCellLocationChanged", "gsmLocationString " + gsmLocationString);
            }
            try {
                // An empty string skips parsing; a one-character string makes substring(1, 0)
                // throw, which is caught below. With fewer than three fields the GSM fields keep
                // their previous values.
                int locationStringLength = gsmLocationString.length();
                if (locationStringLength != 0) {
                    String withoutBraces = gsmLocationString.substring(1, locationStringLength - 1);
                    String[] gsmLocationComponents = withoutBraces.split(",");
                    if (gsmLocationComponents.length >= 3) {
                        // Fields are assigned one at a time, so if a later field fails to parse,
                        // the earlier ones are already updated when the exception is caught.
                        this.tracker.gsmLac = Integer.parseInt(gsmLocationComponents[0]);
                        this.tracker.gsmLongCid = Integer.parseInt(gsmLocationComponents[1]);
                        // The low 16 bits of the second field are the cell id and the bits above
                        // them go into gsmRnc. For example, 0x0012ABCD gives a cell id of 0xABCD
                        // (43981) and gsmRnc 0x12 (18).
                        this.tracker.gsmCid = this.tracker.gsmLongCid & 65535;
                        this.tracker.gsmRnc = this.tracker.gsmLongCid >>> 16;
                        this.tracker.gsmPsc = Integer.parseInt(gsmLocationComponents[2]);
                        if (CellTracker.debugEnabled) {
                            Log.w("decodeGsmLocationString", "RNC " + this.tracker.gsmRnc + " CID " + this.tracker.gsmCid + " LAC " + this.tracker.gsmLac + " PSC " + this.tracker.gsmPsc);
                        }
                    }
                }
            } catch (NumberFormatException numberFormatException) {
                Log.e("GsmLocation", "FAILED PARSING " + numberFormatException);
            } catch (StringIndexOutOfBoundsException stringIndexOutOfBoundsException) {
                Log.e("GsmLocation", "StringIndexOutOfBounds " + stringIndexOutOfBoundsException);
            } catch (IndexOutOfBoundsException indexOutOfBoundsException) {
                Log.e("GsmLocation", "ArrayIndexOutOfBounds " + indexOutOfBoundsException);
            }
            // Runs even when parsing failed, using whatever MCC, MNC, LAC and cell id the tracker
            // currently holds; true marks the request as GSM.
            this.tracker.requestMmapLocation(this.tracker.mcc, this.tracker.mnc, this.tracker.gsmLac, this.tracker.gsmCid, true);
            // Network info is re-read only when the MNC or LAC differs from the values saved on
            // the last such re-read; both are then saved for the next comparison.
            if (this.tracker.mnc != this.tracker.previousMnc || this.tracker.gsmLac != this.tracker.lastGsmLac) {
                this.tracker.readNetworkInfo();
                this.tracker.previousMnc = this.tracker.mnc;
                this.tracker.lastGsmLac = this.tracker.gsmLac;
            }
            // After this, lastGsmCid equals gsmCid whether or not it changed.
            if (this.tracker.gsmCid != this.tracker.lastGsmCid) {
                this.tracker.lastGsmCid = this.tracker.gsmCid;
            }
        } else if (!(cellLocation instanceof CdmaCellLocation)) {
            // Any other CellLocation subclass is logged and ignored, and no display refresh
            // happens for it.
            Log.e("OnCellLocationChange", "ERROR not GSM or CDMA class " + cellLocation.getClass());
            return;
        } else {
            // Also parsed as a bracketed comma list: fields 0 to 4 are BID, raw latitude, raw
            // longitude, SID and NID. A string with fewer than five fields leaves all CDMA fields
            // unchanged and the raw coordinates at the MAX_VALUE sentinel.
            String cdmaLocationString = cellLocation.toString();
            if (CellTracker.debugEnabled) {
                Log.w("onCellLocationChanged", "cdmaLocationString " + cdmaLocationString);
            }
            try {
                if (cdmaLocationString.length() != 0) {
                    // Drops the opening and closing brackets, as the GSM branch does, so the last
                    // field (NID) parses too.
                    String[] cdmaLocationComponents = cdmaLocationString.substring(1, cdmaLocationString.length() - 1).split(",");
                    int cdmaLocationCount = cdmaLocationComponents.length;
                    if (cdmaLocationCount >= 5) {
                        this.tracker.cdmaBid = Integer.parseInt(cdmaLocationComponents[0]);
                        this.tracker.rawLatitude = Integer.parseInt(cdmaLocationComponents[1]);
                        this.tracker.rawLongitude = Integer.parseInt(cdmaLocationComponents[2]);
                        this.tracker.cdmaSid = Integer.parseInt(cdmaLocationComponents[3]);
                        this.tracker.cdmaNid = Integer.parseInt(cdmaLocationComponents[4]);
                        if (CellTracker.debugEnabled) {
                            Log.w("decodeCdmaLocationString", "BID " + this.tracker.cdmaBid + " (0X" + Integer.toHexString(this.tracker.cdmaBid).toUpperCase(Locale.US) + ")  bsLatRaw " + this.tracker.rawLatitude + " bsLonRaw " + this.tracker.rawLongitude + " NID " + this.tracker.cdmaNid + " SID " + this.tracker.cdmaSid);
                        }
                        // With nine or more fields and a non-empty field 7, the first character of
                        // field 7 is dropped before parsing it as the tracking area code, and
                        // field 8 is parsed as the cell id.
                        if (cdmaLocationCount >= 9 && cdmaLocationComponents[7].length() != 0) {
                            this.tracker.lteTac = Integer.parseInt(cdmaLocationComponents[7].substring(1));
                            this.tracker.lteCellId = Integer.parseInt(cdmaLocationComponents[8]);
                            if (CellTracker.debugEnabled) {
                                Log.w("decodeCdmaLocationString", "TAC " + this.tracker.lteTac + " (0X" + Integer.toHexString(this.tracker.lteTac) + ") CI " + this.tracker.lteCellId + " (0X" + Integer.toHexString(this.tracker.lteCellId).toUpperCase(Locale.US) + ")");
                            }
                        }
                    }
                }
            } catch (NumberFormatException numberFormatException) {
                Log.e("CdmaLocation", "FAILED PARSING " + numberFormatException);
            } catch (StringIndexOutOfBoundsException stringIndexOutOfBoundsException) {
                Log.e("CdmaLocation", "StringIndexOutOfBounds " + stringIndexOutOfBoundsException);
            } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
                Log.e("CdmaLocation", "ArrayIndexOutOfBounds " + arrayIndexOutOfBoundsException);
            }
            // Values inside ±1296000 latitude and ±2592000 longitude are quarter arc-seconds, used
            // below and converted to degrees. Values outside that range go down one of two
            // other paths: either they are decoded against the reference point, or the location is
            // looked up from the base station table.
            if (this.tracker.rawLatitude < -1296000 || this.tracker.rawLatitude > 1296000 || this.tracker.rawLongitude < -2592000 || this.tracker.rawLongitude > 2592000) {
                // A raw latitude that is neither 0 nor the sentinel is decoded against the
                // reference point, and only when both reference coordinates are non-zero;
                // otherwise baseMode stays false.
                if (this.tracker.rawLatitude != 0 && this.tracker.rawLatitude != Integer.MAX_VALUE) {
                    if (CellTracker.refLatitude != 0.0d && CellTracker.refLongitude != 0.0d) {
                        // Only the raw latitude and the reference point are passed in; the
                        // returned pair supplies both coordinates, which are then converted to
                        // degrees like in-range values.
                        Pair<Integer, Integer> rawCoordinates = CellTracker.fixBaseStationLocation(this.tracker.rawLatitude, CellTracker.refLatitude, CellTracker.refLongitude);
                        int decodedLatitude = rawCoordinates.first;
                        int decodedLongitude = rawCoordinates.second;
                        if (CellTracker.debugEnabled) {
                            Log.i("onCellLocationChanged", "bsLat " + decodedLatitude + " bsLon " + decodedLongitude);
                        }
                        this.tracker.baseLatitude = CellTracker.quarterArcSecondsToDegrees(decodedLatitude);
                        this.tracker.baseLongitude = CellTracker.quarterArcSecondsToDegrees(decodedLongitude);
                        this.tracker.baseMode = true;
                    }
                } else if (this.tracker.baseStationCount != 0) {
                    Pair<Double, Double> baseLocation = this.tracker.baseStationLoader.locate(this.tracker.cdmaSid, this.tracker.cdmaNid, this.tracker.cdmaBid);
                    this.tracker.baseLatitude = baseLocation.first;
                    this.tracker.baseLongitude = baseLocation.second;
                    if (this.tracker.baseLatitude != 0.0d && this.tracker.baseLongitude != 0.0d) {
                        this.tracker.baseMode = true;
                    }
                }
            } else {
                // In-range values are converted directly; for example a raw latitude of 648000 is
                // half of 1296000, i.e. 45 degrees.
                this.tracker.baseLatitude = CellTracker.quarterArcSecondsToDegrees(this.tracker.rawLatitude);
                this.tracker.baseLongitude = CellTracker.quarterArcSecondsToDegrees(this.tracker.rawLongitude);
                this.tracker.baseMode = true;
            }
            if (CellTracker.debugEnabled) {
                Log.w("onCellLocationChanged", "bBaseCoordinateFlag " + this.tracker.baseMode);
            }
            // The decoded-cell-id mode depends only on whether the operator name contains the
            // string checked here; it picks where the sector nibble sits in the BID.
            this.tracker.showDecodedCellId = this.tracker.networkOperatorName.indexOf("Verizon") >= 0;
            int cellInfoLength;
            if (this.tracker.showDecodedCellId) {
                cellInfoLength = 2;
            } else {
                cellInfoLength = 4;
            }
            // Picks one 4-bit nibble of the BID: with length 2 the shift is (4 - 2) × 4 = 8, so
            // BID 0x1A23 gives 0xA (10); with length 4 the shift is 0, so the same BID gives 3.
            this.tracker.bearingIndex = (this.tracker.cdmaBid >>> ((4 - cellInfoLength) * 4)) & 15;
            // bearingSide is recomputed only within the same SID and NID. If the BID is unchanged
            // it keeps its previous value; a new SID or NID resets it to 0.
            if (this.tracker.cdmaSid == this.tracker.lastCdmaSid && this.tracker.cdmaNid == this.tracker.lastCdmaNid) {
                if (this.tracker.cdmaBid != this.tracker.lastCdmaBid) {
                    // only the sector nibble differs from the previous base id
                    if ((~(15 << ((4 - cellInfoLength) * 4)) & (this.tracker.cdmaBid ^ this.tracker.lastCdmaBid)) == 0) {
                        // lastBearingIndex still holds the previous bearing index here; it is
                        // updated further down.
                        this.tracker.bearingSide = this.tracker.bearingIndex - this.tracker.lastBearingIndex;
                        // Wraps the step into -1..1 over three sectors: from 3 to 1 the difference
                        // -2 becomes +1, and from 1 to 3 the difference 2 becomes -1.
                        if (this.tracker.bearingSide < -1) {
                            this.tracker.bearingSide += 3;
                        } else if (this.tracker.bearingSide > 1) {
                            this.tracker.bearingSide -= 3;
                        }
                    } else {
                        // The BID changed outside the sector nibble, so there is no sector step to
                        // report.
                        this.tracker.bearingSide = 0;
                    }
                }
            } else {
                this.tracker.bearingSide = 0;
            }
            // The CDMA identity is requested through the same slots that GSM uses: SID
            // in the mnc slot, NID in the lac slot and BID in the cell slot. The last argument
            // false marks it as CDMA.
            this.tracker.requestMmapLocation(this.tracker.mcc, this.tracker.cdmaSid, this.tracker.cdmaNid, this.tracker.cdmaBid, false);
            // Mirrors the GSM re-read: network info is refreshed when the SID or NID pair changes,
            // and the pair is saved for the next comparison.
            if (this.tracker.cdmaSid != this.tracker.lastCdmaSid || this.tracker.cdmaNid != this.tracker.lastCdmaNid) {
                this.tracker.readNetworkInfo();
                this.tracker.lastCdmaSid = this.tracker.cdmaSid;
                this.tracker.lastCdmaNid = this.tracker.cdmaNid;
            }
            if (this.tracker.cdmaBid != this.tracker.lastCdmaBid) {
                this.tracker.lastCdmaBid = this.tracker.cdmaBid;
            }
            // kept for the sector comparison above on the next event
            if (this.tracker.bearingIndex != this.tracker.lastBearingIndex) {
                this.tracker.lastBearingIndex = this.tracker.bearingIndex;
            }
        }
        this.tracker.updateCellLine(true);
        if (this.tracker.baseMode) {
            this.tracker.updateNetworkLine(2);
        } else {
            this.tracker.updateNetworkLine(1);
        }
        this.tracker.showBaseOverlay(this.tracker.baseMode, this.tracker.bearingIndex);
        // A row is appended only when cell writing is enabled and the output stream is open; the
        // same guard is used in the other handlers.
        if (CellTracker.cellWriteEnabled && this.tracker.cellStream != null) {
            this.tracker.writeCellRow(UpdateReason.BASE);
        }
        if (this.tracker.centering) {
            this.tracker.recenterMap(false);
        }
    }

    @Override // android.telephony.PhoneStateListener
    public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        // Stamps the signal time and the general time with the same instant.
        this.tracker.lastSignalMs = this.tracker.nowMs = System.currentTimeMillis();
        // Initial GSM flag from the platform; when the string has 14 or more tokens it is
        // overwritten below from the text.
        this.tracker.gsmSignalValid = signalStrength.isGsm();
        // Logs only when the signal's GSM flag disagrees with the tracker's phone type.
        if (this.tracker.gsmSignalValid != this.tracker.gsmPhone && CellTracker.debugEnabled) {
            Log.i("onSignalStrengthsChanged", "bIsGsmOrLte " + this.tracker.gsmSignalValid + " bPhoneGsmFlag " + this.tracker.gsmPhone);
        }
        String signalStrengthString = signalStrength.toString();
        if (CellTracker.debugTrace) {
            Log.d("onSignalStrengthsChanged", signalStrengthString);
        }
        if (CellTracker.debugEnabled) {
            Log.w("decodeSignalStrength", signalStrengthString);
        }
        // The toString text is split on single spaces. Token 0 is skipped, tokens 1 to 7 hold the
        // GSM, CDMA and EVDO readings, tokens 8 to 12 the LTE readings, and token 13 or 14 a
        // voice-type label. Fewer than 8 tokens leaves every reading unchanged.
        String[] ssComponents = signalStrengthString.split(" ");
        int ssComponentCount = ssComponents.length;
        if (ssComponentCount >= 8) {
            try {
                // Readings are assigned in order, so a NumberFormatException keeps the values
                // parsed before it and leaves the rest at their old values.
                this.tracker.gsmAsu = Integer.parseInt(ssComponents[1]);
                this.tracker.gsmBer = Integer.parseInt(ssComponents[2]);
                this.tracker.cdmaDbm = Integer.parseInt(ssComponents[3]);
                this.tracker.cdmaEcIo = Integer.parseInt(ssComponents[4]);
                this.tracker.evdoDbm = Integer.parseInt(ssComponents[5]);
                this.tracker.evdoEcIo = Integer.parseInt(ssComponents[6]);
                this.tracker.evdoSnr = Integer.parseInt(ssComponents[7]);
                if (ssComponentCount >= 13) {
                    this.tracker.lteSsDbm = Integer.parseInt(ssComponents[8]);
                    // Integer.MAX_VALUE marks an unavailable LTE reading and is stored as -1, the
                    // same convention used in the cell-info handler.
                    if (this.tracker.lteSsDbm == Integer.MAX_VALUE) {
                        this.tracker.lteSsDbm = -1;
                    }
                    this.tracker.lteSsRsrp = Integer.parseInt(ssComponents[9]);
                    if (this.tracker.lteSsRsrp == Integer.MAX_VALUE) {
                        this.tracker.lteSsRsrp = -1;
                    }
                    this.tracker.lteSsRsrq = Integer.parseInt(ssComponents[10]);
                    if (this.tracker.lteSsRsrq == Integer.MAX_VALUE) {
                        this.tracker.lteSsRsrq = -1;
                    }
                    this.tracker.lteSsRssnr = Integer.parseInt(ssComponents[11]);
                    if (this.tracker.lteSsRssnr == Integer.MAX_VALUE) {
                        this.tracker.lteSsRssnr = -1;
                    }
                    this.tracker.lteCqi = Integer.parseInt(ssComponents[12]);
                    if (this.tracker.lteCqi == Integer.MAX_VALUE) {
                        this.tracker.lteCqi = -1;
                    }
                    if (ssComponentCount >= 14) {
                        this.tracker.voiceType = ssComponents[13];
                        // A token 13 longer than 8 characters is taken as an extra numeric field
                        // when a 15th token exists; for example "2147483647" (10 characters) is
                        // parsed into lteSpareV and token 14 becomes the voice type.
                        if (this.tracker.voiceType.length() > 8 && ssComponentCount >= 15) {
                            this.tracker.lteSpareV = Integer.parseInt(ssComponents[13]);
                            this.tracker.voiceType = ssComponents[14];
                        }
                        // Both validity flags are derived from substrings of the whole text, not
                        // from the voice-type token alone; if neither substring is present the
                        // voice type is logged as an error.
                        this.tracker.gsmSignalValid = signalStrengthString.indexOf("gsm|lte") != -1;
                        this.tracker.evdoSignalValid = signalStrengthString.indexOf("cdma") != -1;
                        if (!this.tracker.gsmSignalValid && !this.tracker.evdoSignalValid) {
                            Log.e("decodeSignalStrength", "Voice Type " + this.tracker.voiceType);
                        }
                    }
                }
            } catch (NumberFormatException numberFormatException) {
                Log.e("decodeSignalStrength", "NumberFormatException " + numberFormatException);
            } catch (StringIndexOutOfBoundsException stringIndexOutOfBoundsException) {
                Log.e("decodeSignalStrength", "StringIndexOutOfBounds " + stringIndexOutOfBoundsException);
            } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
                Log.e("decodeSignalStrength", "ArrayIndexOutOfBoundsException " + arrayIndexOutOfBoundsException);
            }
        }
        // LTE validity follows the network type stored by the data-connection handler, not the
        // parsed LTE numbers.
        this.tracker.lteSignalValid = this.tracker.networkType == TelephonyManager.NETWORK_TYPE_LTE;
        this.tracker.updateSignalLine();
        this.tracker.updateEvdoLine();
        this.tracker.updateCellLine(false);
        if (CellTracker.cellWriteEnabled && this.tracker.cellStream != null) {
            this.tracker.writeCellRow(UpdateReason.SSI);
        }
        // Network line row 3 is shown while the network type is LTE. Row 1 is set only on the event
        // where LTE goes away; lteCellValid holds the previous state.
        if (this.tracker.lteSignalValid) {
            this.tracker.updateNetworkLine(3);
        } else if (this.tracker.lteCellValid) {
            this.tracker.updateNetworkLine(1);
        }
        // Saved for the next call, where it decides whether LTE has just gone away.
        this.tracker.lteCellValid = this.tracker.lteSignalValid;
        if (this.tracker.centering) {
            this.tracker.recenterMap(false);
        }
    }

    @Override // android.telephony.PhoneStateListener
    public final void onCellInfoChanged(List<CellInfo> cellInfoList) {
        // Cell info is handled only from API level 17 and only for a non-null list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && cellInfoList != null) {
            int cellInfoSize = cellInfoList.size();
            // A list of any size other than one is logged, but every entry is still processed, and
            // null entries are skipped.
            if (cellInfoSize != 1) {
                Log.e("onCellInfoChanged", "size " + cellInfoSize);
            }
            for (CellInfo cellInfo : cellInfoList) {
                if (cellInfo == null) {
                    continue;
                } else {
                    long saveTimeStamp = cellInfo.getTimeStamp();
                    // The two reflected methods are used only to log the timestamp type; if either
                    // is null this is skipped, and a failed invocation is logged without affecting
                    // the parsing below.
                    if (this.tracker.timeStampTypeMethod != null && this.tracker.timeStampStringMethod != null) {
                        try {
                            // The first method's result is cast to Integer and unboxed, then
                            // passed as the argument of the second to obtain a name.
                            int typeValue = (Integer) this.tracker.timeStampTypeMethod.invoke(cellInfo);
                            String typeName = (String) this.tracker.timeStampStringMethod.invoke(cellInfo, typeValue);
                            if (CellTracker.debugEnabled) {
                                Log.i("onCellInfoChanged", "TimeStamp " + saveTimeStamp + " TimeStampType " + typeName);
                            }
                        } catch (InvocationTargetException invocationTargetException) {
                            Log.e("onCellInfoChanged", "InvocatonTargetException " + invocationTargetException);
                        } catch (IllegalAccessException illegalAccessException) {
                            Log.e("onCellInfoChanged", "IllegalAccessException " + illegalAccessException);
                        }
                    }
                    // Only LTE entries are decoded; any other CellInfo type is logged and
                    // contributes nothing.
                    if (cellInfo instanceof CellInfoLte) {
                        CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
                        CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
                        // Each identity getter's Integer.MAX_VALUE, meaning unknown, is stored as
                        // -1.
                        this.tracker.lteMcc = cellIdentityLte.getMcc();
                        if (this.tracker.lteMcc == Integer.MAX_VALUE) {
                            this.tracker.lteMcc = -1;
                        }
                        this.tracker.lteMnc = cellIdentityLte.getMnc();
                        if (this.tracker.lteMnc == Integer.MAX_VALUE) {
                            this.tracker.lteMnc = -1;
                        }
                        this.tracker.lteTac = cellIdentityLte.getTac();
                        if (this.tracker.lteTac == Integer.MAX_VALUE) {
                            this.tracker.lteTac = -1;
                        }
                        this.tracker.lteCellId = cellIdentityLte.getCi();
                        if (this.tracker.lteCellId == Integer.MAX_VALUE) {
                            this.tracker.lteCellId = -1;
                        }
                        this.tracker.ltePci = cellIdentityLte.getPci();
                        if (this.tracker.ltePci == Integer.MAX_VALUE) {
                            this.tracker.ltePci = -1;
                        }
                        if (CellTracker.debugEnabled) {
                            Log.w("onCellInfoChanged", cellIdentityLte.toString());
                        }
                        // The network-type line is redrawn once the identity fields are set,
                        // before the signal fields below are updated.
                        this.tracker.updateNetworkTypeLine();
                        CellSignalStrengthLte signalStrengthLte = cellInfoLte.getCellSignalStrength();
                        this.tracker.lteCellDbm = signalStrengthLte.getDbm();
                        if (this.tracker.lteCellDbm == Integer.MAX_VALUE) {
                            this.tracker.lteCellDbm = -1;
                        }
                        // ASU level and level are stored as returned, without the MAX_VALUE check
                        // the other readings get.
                        this.tracker.lteAsuLevel = signalStrengthLte.getAsuLevel();
                        this.tracker.lteLevel = signalStrengthLte.getLevel();
                        this.tracker.lteTimingAdvance = signalStrengthLte.getTimingAdvance();
                        if (this.tracker.lteTimingAdvance == Integer.MAX_VALUE) {
                            this.tracker.lteTimingAdvance = -1;
                        }
                        if (CellTracker.debugEnabled) {
                            Log.i("onCellInfoChanged", "cellSignalStrength: " + ("dBm " + this.tracker.lteCellDbm + " ASU " + this.tracker.lteAsuLevel + " Level " + this.tracker.lteLevel + " TA " + this.tracker.lteTimingAdvance));
                        }
                        // Reparses the signal strength's text and overwrites the LTE fields that
                        // onSignalStrengthsChanged also writes, so whichever handler runs last
                        // decides their values.
                        parseSignalStrengthLte(signalStrengthLte.toString());
                        if (CellTracker.debugEnabled) {
                            Log.w("onCellInfoChanged", "cellSignalStrength: " + signalStrengthLte.toString());
                        }
                        this.tracker.updateLteSignalLine();
                        if (CellTracker.cellWriteEnabled && this.tracker.cellStream != null) {
                            // One row is written per LTE entry, so a list with several LTE cells
                            // produces several rows.
                            this.tracker.writeCellRow(UpdateReason.CELLINFO);
                        }
                    } else {
                        Log.e("onCellInfoChanged", "CellInfo is class " + cellInfo.getClass());
                    }
                }
            }
        }
    }

    /**
     * Reads the text of an LTE signal strength as space-separated key=value tokens and stores the
     * recognised keys into the tracker's LTE fields, with Integer.MAX_VALUE stored as -1. Tokens
     * without "=" are skipped.
     */
    private void parseSignalStrengthLte(String lteBts) {
        if (CellTracker.debugEnabled) {
            Log.w("decodeSignalStrengthLte", lteBts);
        }
        try {
            String[] ltePairs = lteBts.split(" ");
            for (String keyValue : ltePairs) {
                if (keyValue.indexOf("=") < 0) {
                    continue;
                } else {
                    String[] ltePair = keyValue.split("=");
                    // A token such as "rsrp=" splits into a single part and is logged rather than
                    // parsed.
                    if (ltePair.length < 2) {
                        Log.e("decodeSignalStrengthLte", "not key=value: " + keyValue);
                    } else {
                        // For example "rsrp=-95" sets lteSsRsrp to -95. The "ta" key is stored in
                        // lteSpareV, not in lteTimingAdvance.
                        switch (ltePair[0]) {
                            case "ss":
                                this.tracker.lteSsDbm = Integer.parseInt(ltePair[1]);
                                if (this.tracker.lteSsDbm == Integer.MAX_VALUE) {
                                    this.tracker.lteSsDbm = -1;
                                }
                                break;
                            case "cqi":
                                this.tracker.lteCqi = Integer.parseInt(ltePair[1]);
                                if (this.tracker.lteCqi == Integer.MAX_VALUE) {
                                    this.tracker.lteCqi = -1;
                                }
                                break;
                            case "ta":
                                this.tracker.lteSpareV = Integer.parseInt(ltePair[1]);
                                if (this.tracker.lteSpareV == Integer.MAX_VALUE) {
                                    this.tracker.lteSpareV = -1;
                                }
                                break;
                            case "rsrp":
                                this.tracker.lteSsRsrp = Integer.parseInt(ltePair[1]);
                                if (this.tracker.lteSsRsrp == Integer.MAX_VALUE) {
                                    this.tracker.lteSsRsrp = -1;
                                }
                                break;
                            case "rsrq":
                                this.tracker.lteSsRsrq = Integer.parseInt(ltePair[1]);
                                if (this.tracker.lteSsRsrq == Integer.MAX_VALUE) {
                                    this.tracker.lteSsRsrq = -1;
                                }
                                break;
                            case "rssnr":
                                this.tracker.lteSsRssnr = Integer.parseInt(ltePair[1]);
                                if (this.tracker.lteSsRssnr == Integer.MAX_VALUE) {
                                    this.tracker.lteSsRssnr = -1;
                                }
                                break;
                            default:
                                // Unrecognised keys are logged and the loop continues with the
                                // next token.
                                Log.e("decodeSignalStrength", "Unknown " + keyValue);
                                break;
                        }
                    }
                }
            }
        } catch (NumberFormatException numberFormatException) {
            Log.e("SignalStrengthLte", "NumberFormatException " + numberFormatException);
        } catch (StringIndexOutOfBoundsException stringIndexOutOfBoundsException) {
            Log.e("SignalStrengthLte", "StringIndexOutOfBounds " + stringIndexOutOfBoundsException);
        } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
            Log.e("SignalStrengthLte", "ArrayIndexOutOfBoundsException " + arrayIndexOutOfBoundsException);
        }
        if (CellTracker.debugEnabled) {
            Log.i("decodeSignalStrengthLte", "ss " + this.tracker.lteSsDbm + " rsrp " + this.tracker.lteSsRsrp + " rsrq " + this.tracker.lteSsRsrq + " rssnr " + this.tracker.lteSsRssnr + " cqi " + this.tracker.lteCqi + " ta " + this.tracker.lteSpareV);
        }
    }

    @Override // android.telephony.PhoneStateListener
    public final void onDataActivity(int activityType) {
        String dataActivityString;
        // Maps the four activity constants to labels; any other value returns without logging.
        switch (activityType) {
            case TelephonyManager.DATA_ACTIVITY_NONE:
                dataActivityString = "DATA_ACTIVITY_NONE ";
                break;
            case TelephonyManager.DATA_ACTIVITY_IN:
                dataActivityString = "DATA_ACTIVITY_IN ";
                break;
            case TelephonyManager.DATA_ACTIVITY_OUT:
                dataActivityString = "DATA_ACTIVITY_OUT ";
                break;
            case TelephonyManager.DATA_ACTIVITY_INOUT:
                dataActivityString = "DATA_ACTIVITY_INOUT ";
                break;
            default:
                return;
        }
        // Logging happens only while data is connected.
        if (this.tracker.dataState == TelephonyManager.DATA_CONNECTED) {
            if (CellTracker.debugEnabled) {
                Log.i("onDataActivity", dataActivityString + this.tracker.dataState);
            }
        }
    }

    @Override // android.telephony.PhoneStateListener
    public final void onDataConnectionStateChanged(int state, int type) {
        // Tone passed to showMessage: a ToneGenerator constant for the four listed network types
        // on connect or disconnect, 0 when sound is enabled but no tone matches the state or type,
        // and -1 when sound is disabled.
        int dataConnectionSoundId = 0;
        super.onDataConnectionStateChanged(state, type);
        this.tracker.lastNetworkMs = this.tracker.nowMs = System.currentTimeMillis();
        // networkType and dataState are stored here first; the signal handler reads networkType to
        // decide LTE validity, and onDataActivity reads dataState.
        this.tracker.networkType = type;
        this.tracker.dataState = state;
        String dataConnectionChangeString = "DATA " + CellTracker.dataStateName(state) + " " + CellTracker.networkTypeName(type);
        if (CellTracker.soundEnabled) {
            // Connect and disconnect use different tones for each type; for example a change on
            // LTE plays an alert tone on connect and a network alert on disconnect.
            if (state == TelephonyManager.DATA_CONNECTED) {
                switch (type) {
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        dataConnectionSoundId = ToneGenerator.TONE_DTMF_6;
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        dataConnectionSoundId = ToneGenerator.TONE_DTMF_3;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        dataConnectionSoundId = ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        dataConnectionSoundId = ToneGenerator.TONE_CDMA_PRESSHOLDKEY_LITE;
                        break;
                    default:
                        break;
                }
            } else if (state == TelephonyManager.DATA_DISCONNECTED) {
                switch (type) {
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        dataConnectionSoundId = ToneGenerator.TONE_DTMF_4;
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        dataConnectionSoundId = ToneGenerator.TONE_DTMF_1;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        dataConnectionSoundId = ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        dataConnectionSoundId = ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE;
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Sound disabled is signalled to showMessage with -1.
            dataConnectionSoundId = -1;
        }
        this.tracker.showMessage(dataConnectionChangeString, dataConnectionSoundId);
        if (CellTracker.debugEnabled) {
            Log.e("onDataConnectionStateChanged", dataConnectionChangeString);
        }
        // When the type changes away from LTE, the LTE signal readings are reset to -1 so that old
        // values are not displayed.
        if (this.tracker.networkType != TelephonyManager.NETWORK_TYPE_LTE) {
            this.tracker.lteCqi = -1;
            this.tracker.lteSsRssnr = -1;
            this.tracker.lteSsRsrq = -1;
            this.tracker.lteSsRsrp = -1;
            this.tracker.lteSsDbm = -1;
        }
        // The row is written after the LTE reset above, so it records -1 for those readings when
        // the type is not LTE.
        if (CellTracker.cellWriteEnabled && this.tracker.cellStream != null) {
            this.tracker.writeCellRow(UpdateReason.DATA);
        }
        if (this.tracker.centering) {
            this.tracker.recenterMap(false);
        }
        // The lines are redrawn last so they show the new network type and any reset LTE values.
        this.tracker.updateEvdoLine();
        this.tracker.updateNetworkTypeLine();
        this.tracker.updateLteSignalLine();
    }
}
