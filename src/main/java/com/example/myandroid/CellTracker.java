package com.example.myandroid;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class CellTracker extends MapActivity
{
  // declare class constants for logging and identification
  public static final String TAG = MapActivity.class.getSimpleName();
  
  // spinner characters - for animating update progress indicators
  static final String[]  spinnerFrames = { "|", "/", "-", "\\" };
 
  static boolean debugEnabled = false;  // set this false for production use
  static boolean debugTrace = false;  // set this false for production use

  // define defaults for recoverable settings
  static boolean cellWriteEnabled = true;
  static boolean gpsWriteEnabled  = true;
  static boolean nmeaWriteEnabled  = true;
  static boolean soundEnabled  = false;

  // last known phone position
  static double refLatitude = 0.0;
  static double refLongitude = 0.0;
  private static double cachedCosLat = 0.0;
  
  // base directories for output files
  public static File sdCardDir = null;
  public static File appDir = null;
  static final String APP_DIRNAME = "CellTracker";
  public static File cellDir = null;
  public static File gpsDir = null;
  public static File crashDir = null;
  
  // direction bearing indicator labels
  static final String[] bearingLabels = { "  ", "SW", "NW", "E " };
  static final String[] turnLabels = { "R", " ", "L" };  
  int bearingIndex;
  
  int lastBearingIndex;
  
  // base station reference points and status
  double baseLatitude;
  double baseLongitude;
  boolean baseMode;
  
  // read-once phone identification info
  private String phoneNumber;
  private String androidRelease;
  private int apiLevel;
  
  // latitude returned by MMAP
  double mmapLatitude;
  
  // read-once phone screen parameters
  private int screenWidthPx;
  private int screenHeightPx;
  private float xDpi;
  private float yDpi;
  private float screenWidthInch;
  private float screenHeightInch;
  private float screenDiagonalInch;
  
  // fields for battery receiver
  int batteryHealth;
  int batteryPlugged;
  int batteryStatus;
  int batteryRawLevel;
  int batteryScale;
  int batteryLevel;
  float batteryVoltage;
  float batteryTemperature;
  String batteryTechnology;

  private String cellFileName;
  private String gpsFileName;
 
  String crashFileName;
  File crashFile;
 
  private File cellFile;
  private File gpsFile;
  
  // longitude returned by MMAP
  double mmapLongitude;
  
  ActionBar actionBar;  // available only on Android 3.x and later

  // overlay item handling - used for the base station and MMAP site display
  MarkerOverlay overlayLayer;
  int mmapStatus;
  int mmapRecordFlag;
  
  // map marker overlays, color circles
  Drawable redMarker;  // used for base station
  Drawable redMarker030;
  Drawable redMarker150;
  Drawable redMarker270;
  Drawable catMarker;  // used for mmap point
  Drawable catMarker030;
  Drawable catMarker150;
  Drawable catMarker270;
  
  // menu reference, kept on API 17 and later
  Menu optionsMenu;
  
  // table parameters
  public String baseStationFileName = "base_station_coordinates.csv";

  // GPS parameters - local copies for ease of initialization
  private int gpsMinTimeMs = 2000;  // min millisec between updates (10000 = 10 sec)
  private float gpsMinDistance = 20.0f;  // min meters between updates
  
  // copies of the menu selections - for states that need to be recovered or shared
  boolean centering = true;

  // screen display management items - TextView fields for each update line
  TextView cellLineView = null;
  TextView signalLineView = null;
  TextView evdoLineView = null;
  TextView positionLineView = null;
  TextView satelliteLineView = null;
  private TextView networkLineView = null;
  private TextView mmapLineView = null;
  private TextView ipLineView = null;
  TextView batteryLineView = null;
  TextView networkTypeLineView = null;
  TextView lteSignalLineView = null;
  private SharedPreferences prefs = null;
  
  // cell and base station map parameters
  private TelephonyManager telephonyManager = null;
  private boolean phoneListening = false;

  // base station coordinate tables
  int baseStationCount = -1;  // base station table record count
  BaseStationLocator baseStationLoader = null;  

  int phoneType = 0;
  private String networkOperatorCode = "";
  String networkOperatorName = "";
  private String simOperator = "";
  private String simOperatorName = "";
  int mcc = -1;
  int mnc = -1;
  int previousMnc = -1;

  // phone and signal state flags
  boolean showDecodedCellId = false;
  boolean gsmPhone = false;
  boolean evdoSignalValid = false;
  boolean gsmSignalValid = false;
  boolean lteSignalValid = false;
  boolean lteCellValid = false;

  // CDMA system, network and base station ids - current and previous
  int cdmaSid = 0;
  int cdmaNid = 0;
  int cdmaBid = 0;
  int lastCdmaSid = 0;
  int lastCdmaNid = 0;
  int lastCdmaBid = 0;
  int bearingSide = 0;
  
  int rawLatitude = Integer.MAX_VALUE;
  int rawLongitude = Integer.MAX_VALUE;
  
  // signal level parameters
  int cdmaDbm = 0;
  int cdmaEcIo = 0;

  // GSM info
  int gsmPsc = 0;
  int gsmLac = 0;
  int gsmCid = 0;
  int gsmRnc = 0;
  int gsmLongCid = 0;
  int lastGsmLac = 0;
  int lastGsmCid = 0;
  int gsmAsu = 0;
  int gsmBer = 0;
  
  int evdoDbm = 0;
  int evdoEcIo = 0;
  int evdoSnr = 0;
  
  // map related items
  boolean showMotionDetail = false;  // show moving direction and distance from base

  // phone status flags
  boolean hasFix = false;
  boolean wifiFix = false;

  // IP address lookup
  private String localIp = null;
  String externalIp = null;
  String voiceType = "";

  private UpdateReason lastWriteReason = UpdateReason.NOREASON;  // used to skip close duplicates
  
  boolean airplaneMode = false;
  
  // convenience flag for SDK compatibility with Android 3.x (setActionBar) and later
  private boolean useActionBar = true;
  
  long screenDimStartMs = 0;
  private long lastTouchTime = 0;  // time of last touch event
  
  ConnectivityManager connectivityManager = null;

  // data network info
  int dataMcc = 0;
  int dataMnc = 0;
  int lteTac = 0;
  int lteCellId = 0;
  int ltePci = 0;
  int lteMcc = 0;
  int lteMnc = 0;
  int lteEarfcn = 0;
  int lteTimingAdvance = 0;
  int lteSsDbm = -1;
  int lteSsRsrp = -1;
  int lteSsRsrq = -1;
  int lteSsRssnr = -1;
  int lteCqi = -1;
  int lteRssi = -1;
  int lteSpareV = -1;
  int lteCellDbm = -1;
  int lteAsuLevel = -1;
  int lteLevel = -1;
  int networkType = 0;
  int dataState = 0;

  // location provider info
  String networkLocationType = null;
  String networkLocationSource = null;
  String travelState = null;
  LocationManager locationManager = null;
  private boolean gpsListening = false;
  double altitude = 0.0;
  float accuracy = 0.0f;
  float speed = 0.0f;
  float bearing = 0.0f;
  String locationProvider = "none";
  double lastLatitude = 0.0;
  double lastLongitude = 0.0;
  double distanceMoved = 0.0;
  
  // phone properties and status
  int updateCount = 0;
  int zoomLevel = 0;
  int mapZoomLevel = 0;
  boolean satelliteView = true;  // using Satellite overlay (so can see smaller marker)
  private boolean largeStep = false;  // request GPS updates for this distance (meters) change
  private boolean longTime = false;   // request GPS updates for this time interval change
  
  // update times
  long nowMs = 0;
  long lastCellMs = 0;
  long lastSignalMs = 0;
  long lastNetworkMs = 0;
  long lastPositionMs = 0;
  
  // data gathering flags and objects
  private boolean gpsStatusRegistered = false;
  private boolean nmeaRegistered = false;
 
  FileOutputStream cellStream = null;
  FileOutputStream gpsStream = null;
  FileOutputStream crashStream = null;
  
  private int cellRowCount = 0;
  int cellFileRows = 0;
  
  private int gpsRowCount = 0;
  private int gpsFileRows = 0;
  
  // update progress indicator values
  int cellSpin = 0;
  int signalSpin = 0;
  int evdoSpin = 0;
  int positionSpin = 0;
  int batterySpin = 0;
  private int networkSpin = 0;
  int satelliteSpin = 0;
  private int mmapSpin = 0;
  int lteSpin = 0;
  int lteSignalSpin = 0;
  private int ipSpin = 0;
  
  int timeToFirstFixMs = -1;

  // numbers of satellites
  int satUsed = 0;
  int satTracked = 0;
  
  // status reports
  int lastSatUsed = 0;
  int lastSatTracked = 0;
  int pendingCount = 0;
  int timeoutCount = 0;
  
  private boolean writingCell = false;
  private boolean writingGps = false;
  
  // map handling information
  MapView mapView = null;
  MapController mapController = null;
  MyLocationOverlay myLocationOverlay = null;
  private boolean locationEnabled = false;
  GeoPoint recenterPoint = null;
  
  // screen display management - content buffers for transient displays
  String cellStatusText = "";
  String signalStatusText = "";
  String positionStatusText = "";
  String motionStatusText = "";

  // text formatter for Display
  DecimalFormat latFormat = new DecimalFormat("##0.00000");
  DecimalFormat lonFormat = new DecimalFormat("###0.00000");
  DecimalFormat speedFormat = new DecimalFormat("#0.00");
  
  // various runtime system helper items
  Handler handler = null;
  
  private ToneGenerator toneGenerator = null;
  
  // reflection handles for hidden CellInfo and TelephonyManager methods
  Method timeStampTypeMethod = null;
  Method timeStampStringMethod = null;
  private Method networkTypeNameMethod = null;
  
  // overlay items for the base station and MMAP site display
  OverlayItem baseOverlayItem = null;
  OverlayItem mmapOverlayItem = null;
  
  // Debug Items
  int debugValue1 = 0;
  int debugValue2 = 0;
  int debugValue3 = 0;
  int debugValue4 = 0;
  int debugValue5 = 0;
  int debugValue6 = 0;
  int debugValue7 = 0;
  int debugValue8 = 0;
  
  // screen dimmer Runnable task
  Runnable screenDimTask = new ScreenDimTask(this);
  
  // on screen long-click listeners, for use on important lines
  private View.OnLongClickListener lineOneLongClick = new DialogLongClickListener(this);
  private View.OnLongClickListener lineNineLongClick = new ScreenDimLongClickListener(this);

  // broadcast receivers for phone state changes
  private BroadcastReceiver batteryReceiver = new CellTrackerReceiver(this);
  
  // telephone cellular network listener
  private PhoneStateListener phoneListener = new CellPhoneStateListener(this);
  
  // position change listener
  private LocationListener locationListener = new LocationUpdater(this);

  // gps status change listener
  private GpsStatus.Listener gpsStatusListener = new GpsStatusListener(this);
  
  // gps NMEA string listener
  private GpsStatus.NmeaListener nmeaListener = new NmeaLogger(this);
  
  // status array for MMAP updates
  String[] statusNames = { "I/O EXP", "PROTOCOL", "MAFORMED", "TIMEOUT", "SEARCHING", "OK", "NOT FOUND" };

  // Exit delay task
  private Runnable exitTask = new ExitRunnable(this);
  
  int mmapKeyA = 0x15;
  int mmapKeyB = 0x1B;
  int mmapRequestType = 4;
  String mmapUrl = "http://www.google.com/glm/mmap";
  String externalIpUrl = "http://www.icanhazip.com";
  
//---------------------------------------------------------------------------------------------
/** called iff activity is being initialized  */  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    if ( debugEnabled ) Log.i("onCreate", "******************************************** onCreate");
    if ( debugEnabled ) Log.i("onCreate", "in [onCreate()]... " + savedInstanceState);
  
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null) {
        // retrieve settings from saved instance state data
        zoomLevel = savedInstanceState.getInt("Zoom", 14);
        satelliteView = savedInstanceState.getBoolean("Satellite", true);
        centering = savedInstanceState.getBoolean("Centering", true);
        longTime = savedInstanceState.getBoolean("LongTime",true);
        largeStep = savedInstanceState.getBoolean("LargeStep",true);
        cellWriteEnabled = savedInstanceState.getBoolean("CellWrite", true);
        gpsWriteEnabled = savedInstanceState.getBoolean("GpsWrite", true);
        nmeaWriteEnabled = savedInstanceState.getBoolean("NmeaWrite", true);
        soundEnabled = savedInstanceState.getBoolean("Sound", false);
        // Set GPS parameters to match modes
        gpsMinTimeMs = longTime ? 10000 : 2000;  // 2/10 sec intervals
        gpsMinDistance = largeStep ? 100.0f : 20.0f;  // short step 20 m
        if ( debugEnabled ) Log.e("recoverInstanceState", describeSettings("recoverInstanceState"));
      }
    
    // The layout must be inflated before any findViewById call below.
    setContentView(R.layout.main);

    prefs = getPreferences(Context.MODE_PRIVATE);

    handler = new Handler();

    if ( debugEnabled ) Log.d("initialize", "in [initialize()]...");

    cellLineView = (TextView) findViewById(R.id.txt_message_1);
    signalLineView = (TextView) findViewById(R.id.txt_message_2);
    evdoLineView = (TextView) findViewById(R.id.txt_message_3);
    positionLineView = (TextView) findViewById(R.id.txt_message_4);
    satelliteLineView = (TextView) findViewById(R.id.txt_message_5);
    networkLineView = (TextView) findViewById(R.id.txt_message_6);
    mmapLineView = (TextView) findViewById(R.id.txt_message_7);
    ipLineView = (TextView) findViewById(R.id.txt_message_8);
    batteryLineView = (TextView) findViewById(R.id.txt_message_9);
    networkTypeLineView = (TextView) findViewById(R.id.txt_message_10);
    lteSignalLineView = (TextView) findViewById(R.id.txt_message_11);
    
    // query obvious system services to get data input started
    if (telephonyManager == null)
    {
      telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    }

    // also get connectivity service, so we can pick up network type(s)
    if (connectivityManager == null)
    {
      connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    }

    if (locationManager == null)
    {
      locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    readPhoneInfo();
    
    if (connectivityManager != null)
    {
      // try to get network type info
      NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
      if (netInfo == null)
      {
        Log.e("getNetworkingInfo", "netInfo is null");
      } else {
        if ( debugEnabled ) Log.i("getNetworkingInfo", "netInfo " + describeNetwork(netInfo));
      }
    }
    
    readNetworkInfo();
    
    startIpLookup();

    if ( debugEnabled ) Log.d("setupMapView", "in [setupMapView()]...");

    mapView = (MapView) findViewById(R.id.mapview);

    mapView.setBuiltInZoomControls(true);
    
    // set initial zoom level
    mapController = mapView.getController();
    mapController.setZoom(14); // Fixed Zoom Level

    // add and enable the initial overlay layer
    myLocationOverlay = new MyLocationOverlay(this, mapView);
    mapView.getOverlays().add(myLocationOverlay);
    // ActionBar and the long-click handlers exist only from API 11 (Honeycomb) on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
      // Android - 3.x initialization
      if (useActionBar) {
        actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
      }
      findViewById(R.id.txt_message_1).setOnLongClickListener(lineOneLongClick);
      findViewById(R.id.txt_message_9).setOnLongClickListener(lineNineLongClick);  // battery
      findViewById(R.id.txt_message_10).setOnLongClickListener(lineNineLongClick);  // network type info
      findViewById(R.id.txt_message_11).setOnLongClickListener(lineNineLongClick);  // LTE signal info
    }
    
    // keep the screen on
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().getDecorView();
 
    // install the default uncaught exception handler
    Thread.setDefaultUncaughtExceptionHandler( new CrashHandler(this));

    // look up hidden methods by reflection
    try
    {
      timeStampTypeMethod = Class.forName("android.telephony.CellInfo").getDeclaredMethod("getTimeStampType");
      if ( debugEnabled ) Log.v("getMethodsByReflection", "getMethod success: " + timeStampTypeMethod);
    } 
    catch (NoSuchMethodException e) 
    {
      Log.e("getMethodsByReflection", "NoSuchMethodException getTimeStampType " + e);
    } 
    catch (ClassNotFoundException e) 
    {
      Log.e("getMethodsByReflection", "ClassNotFoundException CellInfo " + e);
    }

    try
    {
      timeStampStringMethod = Class.forName("android.telephony.CellInfo").getDeclaredMethod("timeStampTypeToString", int.class);
      // setAccessible is needed because the target method is not public.
      timeStampStringMethod.setAccessible(true);
      if ( debugEnabled ) Log.v("getMethodsByReflection", "getMethod success: " + timeStampStringMethod);
    } 
    catch (NoSuchMethodException e) 
    {
      Log.e("getMethodsByReflection", "NoSuchMethodException timeStampTypeToString " + e);
    } 
    catch (ClassNotFoundException e) 
    {
      Log.e("getMethodsByReflection", "ClassNotFoundException CellInfo " + e);
    }
    
    try
    {
      networkTypeNameMethod = Class.forName("android.telephony.TelephonyManager").getDeclaredMethod("getNetworkTypeName", int.class);
      networkTypeNameMethod.setAccessible(true);
      if ( debugEnabled ) Log.v("getMethodsByReflection", "getMethod success: " + networkTypeNameMethod);
    } 
    catch (NoSuchMethodException e) 
    {
      Log.e("getMethodsByReflection", "NoSuchMethodException getNetworkTypeName " + e);
    } 
    catch (ClassNotFoundException e) 
    {
      Log.e("getMethodsByReflection", "ClassNotFoundException CellInfo " + e);
    }
    
    List<Overlay> mapOverlays = mapView.getOverlays();
    redMarker = getResources().getDrawable(R.drawable.circlered_small);
    redMarker030 = getResources().getDrawable(R.drawable.circlered_small_030);
    redMarker150 = getResources().getDrawable(R.drawable.circlered_small_150);
    redMarker270 = getResources().getDrawable(R.drawable.circlered_small_270);
    catMarker = getResources().getDrawable(R.drawable.cat_favicon_transparent);
    catMarker030 = getResources().getDrawable(R.drawable.cat_favicon_030);
    catMarker150 = getResources().getDrawable(R.drawable.cat_favicon_150);
    catMarker270 = getResources().getDrawable(R.drawable.cat_favicon_270);

    // A single MarkerOverlay holds both the base station marker and the MMAP marker; redMarker is
    // only its default drawable.
    overlayLayer = new MarkerOverlay(redMarker, this);  // get an emptied overlay item container
    mapOverlays.add(overlayLayer);
    
    // read in base station table
    baseStationLoader = new BaseStationLocator(baseStationFileName);
    // The count stays -1 until the table is loaded, so -1 distinguishes "not loaded" from an empty
    // table.
    baseStationCount = baseStationLoader.getStationCount();
  }

  //---------------------------------------------------------------------------------------------
  void resetPositionSpin()
  {
    positionSpin = 0;
  }

  void resetPendingCount()
  {
    pendingCount = 0;
  }

  void resetTimeoutCount()
  {
    timeoutCount = 0;
  }

  //---------------------------------------------------------------------------------------------
  // convert from geo location to Map point
  static GeoPoint toGeoPoint(double latitude, double longitude)
  {
    // Microdegree integers as required by GeoPoint. Example: 37.422 gives 37422000; rounding, not
    // truncation, keeps a value like 37.4219999 at 37422000.
    int latE6 = (int) Math.round(latitude * 1E6);  
    int lonE6 = (int) Math.round(longitude * 1E6);  
    return new GeoPoint(latE6, lonE6);     
  }

  //---------------------------------------------------------------------------------------------
  // convert a count of quarter arc-seconds to degrees
  static double quarterArcSecondsToDegrees(int quarterSeconds)
  {
    // Uses integer arithmetic before the final divide. The value is multiplied by 625 and
    // truncated by 9, then scaled by 1E6, so 14400 quarter seconds gives exactly 1.0 degree.
    // Inputs above about 3.4 million (roughly 238 degrees) overflow int at the multiply.
    return quarterSeconds * 625 / 9 / 1E6;
  }

  //---------------------------------------------------------------------------------------------
  // convert a float degrees value to an integer count of quarter arc-seconds
  private static int toArcSeconds(double degrees)
  {
    // One degree is 3600 arc-seconds, or 14400 quarter seconds. For example 40.0 degrees gives
    // 576000.
    return (int) Math.round(degrees * 60.0 * 60.0 * 4.0);  // calculate value and round
  }
  
  //---------------------------------------------------------------------------------------------
  // set a timer to dim screen for maximum battery life
  private void scheduleScreenDim()
  {
    long nowMs = System.currentTimeMillis();
    // set the sleep timer task, unless it was started less than a second ago
    if ( screenDimStartMs <= 0 || nowMs >= screenDimStartMs + 1000)
    {
      WindowManager.LayoutParams params = getWindow().getAttributes();
      params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
      // Brightness override NONE restores the system brightness, undoing any dimming done by the
      // timer task.
      params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
      getWindow().setAttributes(params);  // re-assign the attribute structure to effect setting
      handler.removeCallbacks(screenDimTask);  // remove prior callbacks, if any
      // The dimmer fires 60 seconds after the latest qualifying touch or message.
      handler.postDelayed(screenDimTask, 60000);
      if ( debugEnabled ) Log.i("setupScreenBright", "Screen Dimmer Timer set");
    }
  }
 
  //---------------------------------------------------------------------------------------------
  // Handle screen touches: log a cell row and restart the dimmer timer
  @Override
  public boolean dispatchTouchEvent (MotionEvent ev)
  {  
    // Touch logging and dimmer reset only apply from API 11 on. The event is still dispatched on
    // every version.
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
    {
      float touchX = ev.getX();
      float touchY = ev.getY();
      long eventTime = ev.getEventTime();
      
      // limit to 1 event/sec
      if (lastTouchTime == 0 || eventTime > lastTouchTime + 1000)
      {
        if ( debugEnabled ) Log.v("dispatchTouchEvent", "touch at x " + touchX + " y " + touchY + " t " + eventTime);

        // if cell file exists and we're writing it, store event
        if (cellWriteEnabled && cellStream != null)
        {
          writeCellRow(UpdateReason.TOUCH);
        }
        scheduleScreenDim();
      }
      lastTouchTime = eventTime;  // save time for debounce
    }
    
    // always pass event up the chain for further processing
    return super.dispatchTouchEvent (ev);
  }  // end of dispatchTouchEvent method


  //---------------------------------------------------------------------------------------------
  /** Required method to indicate if route should be displayed
   * (asserted for Maps Activity)
   * @return boolean  */
  @Override
  public boolean isRouteDisplayed()
  { 
    return false; 
  }

  /** Required method to indicate if requested location should be displayed 
   * (asserted for Maps Activity)
   * @return boolean  */
  @Override
  public boolean isLocationDisplayed()
  { 
    return true;
  }

  //---------------------------------------------------------------------------------------------
  /** Format the current date/time into a string suitable for a filename
   * @return  String */
  static String timestampNow()
  {
    return DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis()).toString();
  }

  //---------------------------------------------------------------------------------------------
  // create application home directory or verify it exists
  public static File makeAppDir()
  {
    if ( sdCardDir == null ) sdCardDir = Environment.getExternalStorageDirectory();
    Log.v("makeAppDir", "sdCard " + sdCardDir);
    String dirPath = sdCardDir.getAbsolutePath();
    Log.v("makeAppDir", "dirPath " + dirPath);
    String appDirname = dirPath + File.separator + APP_DIRNAME;
    Log.v("makeAppDir", "dirName " + appDirname);
    File appFile = new File(appDirname);
    if( appFile.mkdirs() ) Log.i("makeAppDir", "Made new directory " + appDirname);
    if ( ! appFile.isDirectory()) Log.e("makeAppDir", appDirname  + " is not a directory");
    return appFile;
  }
  
  //---------------------------------------------------------------------------------------------
  // create subdirectory off the main app dir and verify it exists
  private static File makeSubDir(String subDirname)
  {
    if ( appDir == null ) appDir = makeAppDir();  // just in case
    // The path is built from sdCardDir, which makeAppDir sets as a side effect when appDir is
    // null.
    String dirName = sdCardDir.getAbsolutePath() + File.separator +  APP_DIRNAME + File.separator + subDirname;
    File subFile = new File(dirName);
    if( subFile.mkdirs() ) Log.i("makeSubDir", "Made new directory " + dirName);
    if ( ! subFile.isDirectory()) Log.e("makeAppDir", dirName  + " is not a directory");
    return subFile;
  }

  //---------------------------------------------------------------------------------------------
  // open text file for crash reports
  void openCrashFile(String fileNameBase)
  {
    if (crashStream == null)
    {
      crashFileName = fileNameBase + "_" + timestampNow() + ".txt";
      if (debugEnabled) Log.w("setupCrashFile", "Will write to " + crashFileName);

      // The subdirectory is named after the file prefix, for example "cell" or "gps".
      if ( crashDir == null ) crashDir = makeSubDir(fileNameBase);

      crashFile = new File(crashDir, crashFileName);

      try
      {
        crashStream = new FileOutputStream(crashFile);
      } catch (IOException e) {
        Log.e("setupCrashFile", "Unable to open " + crashFileName + e);
        crashStream = null;
      }
    }
  }

  //---------------------------------------------------------------------------------------------
  // open data file for saving collected cell and signal values
  private void openCellFile(String fileNameBase)
  {
    if (cellStream == null)
    {
      if (debugEnabled) Log.d("setupCellFile", "in [setupCellFile()]...");
    
      cellFileName = fileNameBase + "_" + timestampNow() + ".csv";
  
      // create the subdirectory if missing
      if ( cellDir == null ) cellDir = makeSubDir(fileNameBase);
         
      cellFile = new File(cellDir, cellFileName);

      try
      {
        cellStream = new FileOutputStream(cellFile);
        if (debugEnabled) Log.d("setupCellFile", "Opened: " + cellDir + File.separator + cellFileName);
      } catch (IOException e) {
        cellStream = null;
        Log.e("setupCellFile", "File open failed: e " + e);
      }
      // The counter is reset even when the open fails, so the display shows 0 rows for a missing
      // file.
      cellFileRows = 0;
    
      // write header row with column names
      if (cellWriteEnabled && cellStream != null)
      {
        StringBuilder rowText = new StringBuilder(256);
      
        // Column order here must match the field order written by writeCellRow, or rows will
        // misalign with their headers.
        rowText.append("id,source,mUTC");  // common columns
        switch (phoneType)
        {
        case TelephonyManager.PHONE_TYPE_CDMA:
          rowText.append(",c_dt,SID,NID,BID,Cdma_Lat,Cdma_Lon");
          rowText.append(",s_dt,CDMA_dBm,CDMA_ECIO");
          break;
        case TelephonyManager.PHONE_TYPE_GSM:
          rowText.append(",c_dt,PSC,LAC,CID,Cdma_Lat,Cdma_Lon");
          rowText.append(",s_dt,gsmSignalStrength,gsmBitErrorRate");
          break;
        default:
          // Unknown phone types still get placeholder headers, keeping the column count equal to
          // the zero-filled rows.
          rowText.append(",c_dt,???,???,???,???,???");
          rowText.append(",s_dt,???,???");
        }
        rowText.append(",EvDo_dBm,EvDo_SNR,EvDo_ECIO");
        rowText.append(",mSS,mRSRP,mRSRQ,mRSSNR,mCQI");  // LTE Signal
        rowText.append(",n_dt,NetworkType");
        rowText.append(",g_dt");
        rowText.append(",Provider,Phone_Lat,Phone_Lon,Phone_Alt");  // location info
        rowText.append(",Accuracy,Speed,Bearing");
        rowText.append(",UsedSats,TrackedSats");
        rowText.append(",TAC,CI,PCI");  // LTE cell info
        rowText.append("\n");
        // A failed header write drops the file, so no data rows are ever written beneath a missing
        // header.
        if (writeCellString(rowText.toString()) == false)
        {
          closeCellFile();
        }
      }
    }
  }

  //---------------------------------------------------------------------------------------------
  // open data file for saving collected GPS NMEA values
  private void openGpsNmeaFile(String fileNameBase)
  {
    if (gpsStream == null)
    {
      if (debugEnabled) Log.d("setupGpsNmeaFile", "in [setupGpsNmeaFile()]...");
    
      gpsFileName = fileNameBase + "_" + timestampNow() + ".csv";

      // create the subdirectory if missing
      if ( gpsDir == null ) gpsDir = makeSubDir(fileNameBase);
         
      gpsFile = new File(gpsDir, gpsFileName);

      try
      {
        gpsStream = new FileOutputStream(gpsFile);
        if (debugEnabled) Log.d("setupGpsNmeaFile", "Opened: " + gpsDir + File.separator + gpsFileName);
      } catch (IOException e) {
        gpsStream = null;
        Log.e("setupGpsNmeaFile", "File open failed: e " + e);
      }
      gpsFileRows = 0;
    }
  }
  
  //---------------------------------------------------------------------------------------------
  // close any open cell data file, handle write errors
  private void closeCellFile()
  {
    if (cellStream != null)
    {
      try
      {
        cellStream.close();
        if (debugEnabled) Log.d("closeCellFile", "Closed: " + cellDir  + File.separator + cellFileName + " with " + cellFileRows + " rows");
      } catch (IOException e) {
        Log.e ("closeCellFile", "Cell data file close failed: e " + e);
      }
      cellStream = null;
      // complete save by making sure Android knows file exists
      scanMediaFile(cellFile);
    }
  }

  //---------------------------------------------------------------------------------------------
  // close any open GPS/NMEA data file, handle write errors
  private void closeGpsNmeaFile()
  {
    if (gpsStream != null)
    {
      try
      {
        gpsStream.close();
        if (debugEnabled) Log.d("closeGpsNmeaFile", "Closed: " + gpsDir + File.separator + gpsFileName + " with " + gpsFileRows + " rows");
      } catch (IOException e) {
        Log.e ("closeGpsNmeaFile", "GPS file close failed: e " + e);
      }
      gpsStream = null;
      // complete save by making sure Android knows file exists
      scanMediaFile(gpsFile);
    }
  }

  //---------------------------------------------------------------------------------------------
  // close any open crash file
  void closeCrashFile()
  {
    if (crashStream != null)
    {
      try
      {
        crashStream.close();
        if (debugEnabled) Log.d("closeCrashFile", "Closed: " + crashDir + File.separator + crashFileName);
      } catch (IOException e) {
        Log.e ("closeCrashFile", "Unable to close " + e);
      }
      crashStream = null;
      scanMediaFile(crashFile);
    }
  }

  //---------------------------------------------------------------------------------------------
  // notify the media scanner that the file was saved
  private void scanMediaFile(File outputFile)
  {
    Uri fileUri = Uri.fromFile(outputFile); // create file Uri handle
    if ( debugEnabled ) Log.i(TAG, "contentUri " + fileUri);
    Intent mediaIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE); 
    mediaIntent.setData(fileUri); 
    sendBroadcast(mediaIntent);    
  }
  
//---------------------------------------------------------------------------------------------
 // convert degrees to radians
  private static final double degToRad(double degreeValue) {
    return (Math.PI * degreeValue / 180.0);
  }
  
  // approximate distance in meters, using a cached longitude scale factor
  public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
    // compute the longitude scale factor once
    if (cachedCosLat == 0.0) {
      double twoLats = (lat1 + lat2);
      // Halving the radians of the summed latitudes gives the radians of their mean latitude.
      cachedCosLat = Math.cos(degToRad(twoLats)/2.0);
    }
    double dLatDeg = lat2 - lat1;
    double dLonDeg = (lon2-lon1) * cachedCosLat;
    // flat-earth hypotenuse in degrees
    double distDeg = Math.sqrt( (dLatDeg*dLatDeg) + (dLonDeg*dLonDeg) );
    // scale degrees to meters using the earth radius
    double distMeters =  degToRad(distDeg) * 6371007;
    return distMeters;
  }

  //---------------------------------------------------------------------------------------------
  // convenience generator - calculate distance (approx) in meters from the phone position
  public static double distanceFromBase(double latitude, double longitude)
  {
    return distanceMeters(latitude, longitude, refLatitude, refLongitude);
  }

  //---------------------------------------------------------------------------------------------
  // control state of base station overlay display
  void showBaseOverlay(boolean showFlag, int markerIndex)
  {
    if (showFlag) // if flag is raised, set the values; otherwise clear
    {
      String cellLabel;
      if (gsmPhone)
      {
        cellLabel = gsmLac + ":" + gsmCid;
      } else  {
        cellLabel = cdmaSid + ":" + cdmaNid + ":" + cdmaBid;
      }
      double latitude = baseLatitude;
      double longitude = baseLongitude;
      GeoPoint basePoint = toGeoPoint(latitude, longitude);
      // The previous marker is removed first so at most one base station marker is on the map.
      if (baseOverlayItem != null)
      {
       overlayLayer.removeItem(baseOverlayItem); 
      }
      baseOverlayItem = new OverlayItem(basePoint, "BASE " + cellLabel, latitude + " " + longitude);
      Drawable markerDrawable;
      // Index 1..3 choose the rotated marker images; any other value uses the plain marker.
      switch (markerIndex)
      {
      case 1: markerDrawable = redMarker030;
              break;
      case 2: markerDrawable = redMarker150;
              break;
      case 3: markerDrawable = redMarker270;
              break;
      default: markerDrawable = redMarker;
              break;
      }
      
      overlayLayer.addItem(baseOverlayItem, markerDrawable);
      if ( debugEnabled ) Log.e("showOverlayA", cellLabel + " " + latitude + " " + longitude + " " + markerIndex);
    } else {
      if (baseOverlayItem != null)
      {
       overlayLayer.removeItem(baseOverlayItem); 
      }
      baseOverlayItem = null;
    }
  }

  //---------------------------------------------------------------------------------------------
  // control state of MMAP overlay display
  void showMmapOverlay(boolean showFlag, int markerIndex)
  {
    if (showFlag) // if flag is raised, set the values; otherwise clear
    {
      String cellLabel;
      if (gsmPhone)
      {
        cellLabel = gsmLac + ":" + gsmCid;
      } else  {
        cellLabel = cdmaSid + ":" + cdmaNid + ":" + cdmaBid;
      }
      double latitude = mmapLatitude;
      double longitude = mmapLongitude;
      GeoPoint gpsPoint = toGeoPoint(latitude, longitude);
      // The previous marker is removed first so at most one MMAP marker is on the map.
      if (mmapOverlayItem != null)
      {
       overlayLayer.removeItem(mmapOverlayItem); 
      }
      mmapOverlayItem = new OverlayItem(gpsPoint, "MMAP " + cellLabel, latitude + " " + longitude);
      Drawable markerDrawable;
      switch (markerIndex)
      {
      case 1: markerDrawable = catMarker030;
              break;
      case 2: markerDrawable = catMarker150;
              break;
      case 3: markerDrawable = catMarker270;
              break;
      case 0: default: markerDrawable = catMarker;  // cat
              break;
      }
      
      overlayLayer.addItem(mmapOverlayItem, markerDrawable);
      if ( debugEnabled ) Log.e("showOverlayB", cellLabel + " " + latitude + " " + longitude);
    } else {
      if (mmapOverlayItem != null)
      {
       overlayLayer.removeItem(mmapOverlayItem); 
      }
      mmapOverlayItem = null;
    }
  }

  //---------------------------------------------------------------------------------------------
  // read SIM, build and screen information
  final void readPhoneInfo()
  {
    if (telephonyManager != null)
    {
      phoneType = telephonyManager.getPhoneType();
      gsmPhone = (phoneType == TelephonyManager.PHONE_TYPE_GSM);
      simOperator = telephonyManager.getSimOperator();
      simOperatorName = telephonyManager.getSimOperatorName();
      if ( debugEnabled ) Log.d("getPhoneInfo", "SimOperator: " + simOperator + " SimOperatorName: " + simOperatorName);
      parseOperator(simOperator);
      // previousMnc holds the SIM's MNC, before readNetworkInfo overwrites mnc with the registered
      // network's value.
      previousMnc = mnc;
      if ( debugEnabled ) Log.d("getPhoneInfo", "SIM PhoneType: " + phoneTypeName(phoneType) + " MCC:MNC " + mcc + ":" + mnc);

      apiLevel = Build.VERSION.SDK_INT;
      androidRelease = Build.VERSION.RELEASE;
      if ( debugEnabled ) Log.i("getPhoneInfo", "API: " + apiLevel + " Android: " + androidRelease);
      if ( debugEnabled ) Log.i("getPhoneInfo", "Model: " + Build.MODEL + " device: " + Build.DEVICE + " product:" + Build.PRODUCT + " board: " + Build.BOARD);
      if ( debugEnabled ) Log.i("getPhoneInfo", "Brand: " + Build.BRAND + " display: " + Build.DISPLAY + " fingerprint: " + Build.FINGERPRINT + " host: " + Build.HOST);

      phoneNumber = telephonyManager.getLine1Number();
      if ( debugEnabled ) Log.i("getPhoneInfo", "Phone Number: " + phoneNumber);

      DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(metrics);
      screenWidthPx = metrics.widthPixels;
      screenHeightPx = metrics.heightPixels;
      xDpi = metrics.xdpi;
      yDpi = metrics.ydpi;
      // Physical size is pixels divided by dots per inch, for example 1080 px at 480 dpi gives
      // 2.25 inches.
      screenWidthInch = screenWidthPx / xDpi;
      screenHeightInch = screenHeightPx / yDpi;
      screenDiagonalInch = (float) Math.sqrt(screenWidthInch * screenWidthInch + screenHeightInch * screenHeightInch);
      if ( debugEnabled ) Log.i("getPhoneInfo", "Screen  " + screenWidthPx + " x " + screenHeightPx + " (" + xDpi + " x " + yDpi + " dpi) (" + screenWidthInch + "\" x " + screenHeightInch + "\" -> " + screenDiagonalInch + "\")");
    }
  }

  //---------------------------------------------------------------------------------------------
  // read registered network operator and data network type
  final void readNetworkInfo()
  {
    networkOperatorCode = telephonyManager.getNetworkOperator();
    networkOperatorName = telephonyManager.getNetworkOperatorName();
    if (networkOperatorName.equals("Searching for Service"))
    {
      showMessage(networkOperatorName, ToneGenerator.TONE_DTMF_2);
    }
    if ( debugEnabled ) Log.d("getRegisteredInfo", "NetworkOperator: " + networkOperatorCode + " NetworkOperatorName: " + networkOperatorName);
    parseOperator(networkOperatorCode);
    if ( debugEnabled ) Log.d("getRegisteredInfo", "Network PhoneType: " + phoneTypeName(phoneType) + " MCC:MNC " + mcc + ":" + mnc);

    networkType = telephonyManager.getNetworkType();
    if ( debugEnabled ) Log.i("getRegisteredInfo", "DATA: " + networkTypeName(networkType));
    // LTE signal fields are reset to -1 whenever the data network is not LTE, so stale LTE values
    // are not logged.
    if (networkType != TelephonyManager.NETWORK_TYPE_LTE)
    {
      // LTE signal values are only valid on LTE
      lteCqi = -1;
      lteSsRssnr = -1;
      lteSsRsrq = -1;
      lteSsRsrp = -1;
      lteSsDbm = -1;
    }
    updateNetworkLine(1);
  }

  //---------------------------------------------------------------------------------------------
  // split an operator code into MCC (first 3 digits) and MNC (the rest)
  private void parseOperator(String operatorCode)
  {
    // Callers must pass a non-null code. Example: "310260" gives mcc 310 and mnc 260, "310" gives
    // mcc 310 and mnc -1, and "" leaves both at -1.
    int codeLength = operatorCode.length();
    // Both are reset first, so a parse failure never leaves values from an earlier operator.
    mnc = -1;
    mcc = -1;
    try
    {
      if (codeLength >= 3)
      {
        mcc = Integer.parseInt(operatorCode.substring(0, 3));
      }
      if (codeLength >= 4)
      {
        mnc = Integer.parseInt(operatorCode.substring(3));
      }
    }
    catch (NumberFormatException e)
    {
      Log.e("parseOperator", "NumberFormatException " + e);
    }
    catch (StringIndexOutOfBoundsException e)
    {
      Log.e("parseOperator", "SubString " + e);
    }
  }

//---------------------------------------------------------------------------------------------

  // start IP address look-up chain:  first find address from available interfaces
  final void startIpLookup()
  {
    localIp = findLocalIp();
    if (localIp != null) Log.i("getIpInfo", "Local IP " + localIp);
    if (localIp != null) updateIpLine();
      
    // look up the external address in a worker thread
    externalIp = null;
    ExternalIpTask ipTask = new ExternalIpTask(this);
    new Thread(ipTask).start();  
  }

  // describe network state info from the connectivity API
  static String describeNetwork(NetworkInfo info)
  {
    String description;
    if (info == null)
    {
      description = "no connection";
    } else {
      int type = info.getType();
      String typeName = info.getTypeName();
      int subType = info.getSubtype();
      description = "NetType: " + typeName + " (" + type + ")" + "  " + info.getSubtypeName() + " (" + subType + ")" +
                    " avail: " + info.isAvailable() + " connect: " + info.isConnected();
      if ( debugEnabled ) Log.i("extractNetType", description); 
    }
    return description;
  }
  
  //---------------------------------------------------------------------------------------------
  @Override
  public void onStart()
  {
    if (debugEnabled) Log.d("onStart", "in [onStart()]...");
    super.onStart();
  }

  //---------------------------------------------------------------------------------------------
  // what we do when activity is fully engaged with user
  @Override
  public void onResume()
  {
    if (debugEnabled) Log.d("onResume", "in [onResume()]...");

    super.onResume();

    // reload saved settings from previous run
    if (prefs == null) prefs = getPreferences(Context.MODE_PRIVATE);

    // retrieve settings from the shared preferences
    zoomLevel = prefs.getInt("Zoom", 14);
    satelliteView = prefs.getBoolean("Satellite", true);
    centering = prefs.getBoolean("Centering", true);
    longTime = prefs.getBoolean("LongTime",false);
    largeStep = prefs.getBoolean("LargeStep",false);
    cellWriteEnabled = prefs.getBoolean("CellWrite", true);
    gpsWriteEnabled = prefs.getBoolean("GpsWrite", true);
    nmeaWriteEnabled = prefs.getBoolean("NmeaWrite", false);
    soundEnabled = prefs.getBoolean("Sound", false);
    
    // Set GPS parameters to match modes
    gpsMinTimeMs = longTime ? 10000 : 2000;  // 2/10 sec intervals
    gpsMinDistance = largeStep ? 100.0f : 20.0f;  // short step 20 m
    if ( debugEnabled ) Log.w("restoreState", describeSettings("restoreState"));
    
    // The tone generator is created lazily and only when sound is on; showMessage checks it for
    // null.
    if (soundEnabled && toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
        
    // if enabled, open cell data output file
    if (cellWriteEnabled && cellStream == null)
    { 
      openCellFile("cell");
    }
    // open gps data output file, if either GPS or NMEA output is enabled
    if ((gpsWriteEnabled || nmeaWriteEnabled) && gpsStream == null)
    { 
      openGpsNmeaFile("gps");
    }
    // write initial cell row
    if (cellWriteEnabled && cellStream != null)
    {
      writeCellRow(UpdateReason.RESUME);
    }
    
    // add a timeout before screen dims
    scheduleScreenDim();

    startListeners();
    
    // register battery, power and connectivity receiver
    this.registerReceiver(this.batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    this.registerReceiver(this.batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
    this.registerReceiver(this.batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
    this.registerReceiver(this.batteryReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
    this.registerReceiver(this.batteryReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
    this.registerReceiver(this.batteryReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
    this.registerReceiver(this.batteryReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }  // end of onResume state routine
  
  // turn on the phone, location, GPS and overlay listeners
  final void startListeners()
  {
    int listenEvents = PhoneStateListener.LISTEN_CELL_LOCATION
                     | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                     | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
    // LISTEN_CELL_INFO exists only from API 17 on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)  listenEvents |= PhoneStateListener.LISTEN_CELL_INFO;
      
    // start signal listener, if we can pick up events
    if (telephonyManager != null && !phoneListening)
    {
      telephonyManager.listen(phoneListener, listenEvents);
      phoneListening = true;
    }

    // start location listener, if we can acquire position fixes
    if (locationManager != null && !gpsListening)
    {
      // set time and step intervals per state of recovered toggles
      gpsMinTimeMs = longTime ? 10000 : 2000;  // 2/10 sec intervals
      gpsMinDistance = largeStep ? 100.0f : 20.0f;  // short step 20 m
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsMinTimeMs, gpsMinDistance, locationListener);
      // get location updates from both GPS and network
      locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, gpsMinTimeMs, gpsMinDistance, locationListener);
      gpsListening = true;
    }
    
    // set up gps status listener iff gps logging is enabled
    if (locationManager != null)
    {
      if (gpsWriteEnabled && gpsStatusRegistered == false)
      {
        locationManager.addGpsStatusListener(gpsStatusListener);
        gpsStatusRegistered = true;
      }

      // get GPS/NMEA listener, if NMEA logging is enabled
      if (nmeaWriteEnabled && nmeaRegistered == false)
      {
        locationManager.addNmeaListener(nmeaListener);
        nmeaRegistered = true;
      }
    }
    
    if(myLocationOverlay != null && !locationEnabled)
    {
      if ( debugEnabled ) Log.d("startupOverlay", "in [startupOverlay()]...");
      if ( debugEnabled ) Log.d("initOverlay", "in [initOverlay()]...");
      if (!locationEnabled)
      {
        myLocationOverlay.enableMyLocation();
        locationEnabled = true;
      }
      // The first-fix task is queued on every start of the overlay, not just once.
      myLocationOverlay.runOnFirstFix(new ZoomFixTask(this));
      mapView.setEnabled(true);
      mapView.setClickable(true);
    }
  } // end of startListeners method
  
  // variant of toString for settings
  private String describeSettings(String prefix)
  {
    StringBuilder statusText = new StringBuilder(256);
    statusText.append(prefix);
    statusText.append(":  Zoom " + zoomLevel);
    statusText.append(" Satellite " + satelliteView);
    statusText.append(" Center " + centering);
    statusText.append(" LongTime " + longTime);
    statusText.append(" LargeStep " + largeStep);
    statusText.append(" CellWrite " + cellWriteEnabled);
    statusText.append(" GpsWrite " + gpsWriteEnabled);
    statusText.append(" NmeaWrite " + nmeaWriteEnabled);
    statusText.append(" Sound " + soundEnabled);
    return statusText.toString();
  }

  private void saveSettings()
  {
    if(prefs == null) prefs = getPreferences(Context.MODE_PRIVATE);
    SharedPreferences.Editor prefsEdit = prefs.edit();

    // preserve user options and current location view settings
    zoomLevel = mapView.getZoomLevel();
    prefsEdit.putInt("Zoom", zoomLevel);
    satelliteView = mapView.isSatellite();
    prefsEdit.putBoolean("Satellite", satelliteView);
    prefsEdit.putBoolean("Centering", centering);
    prefsEdit.putBoolean("LongTime", longTime);
    prefsEdit.putBoolean("LargeStep", largeStep);
    prefsEdit.putBoolean("CellWrite", cellWriteEnabled);
    prefsEdit.putBoolean("GpsWrite", gpsWriteEnabled);
    prefsEdit.putBoolean("NmeaWrite", nmeaWriteEnabled);
    prefsEdit.putBoolean("Sound", soundEnabled);
    
    // commit writes synchronously, so the settings are on disk before pause or exit continues.
    prefsEdit.commit();  // finished edits
    if ( debugEnabled ) Log.w("saveState", describeSettings("saveState"));
  }

//---------------------------------------------------------------------------------------------
  // this is called before onPause, informs we're going into background
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // make sure current zoom level, satellite viewmode and overlay selections are stored
    zoomLevel = mapView.getZoomLevel();
    outState.putInt("Zoom", zoomLevel);
    satelliteView = mapView.isSatellite();
    outState.putBoolean("Satellite", satelliteView);
    outState.putBoolean("Centering", centering);
    outState.putBoolean("LongTime", longTime);
    outState.putBoolean("LargeStep", largeStep);
    
    outState.putBoolean("CellWrite", cellWriteEnabled);
    outState.putBoolean("GpsWrite", gpsWriteEnabled);
    outState.putBoolean("NmeaWrite", nmeaWriteEnabled);
    outState.putBoolean("Sound", soundEnabled);
    
    if ( debugEnabled ) Log.w("onSaveInstanceState", "in [onSaveInstanceState()]..." );
  }

  //----------------------------------------------------------------------------------------
  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState)
  {
    if ( debugEnabled ) Log.e("onRestoreInstanceState", "in [onRestoreInstanceState()]...");
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onBackPressed()
  {
    if ( debugEnabled ) Log.w("onBackPressed", "in [onBackPressed()]..." );
    super.onBackPressed();  // make sure any potential system return action is taken
  }
    
  //---------------------------------------------------------------------------------------------
  @Override
  public void onRestart()
  {
    if ( debugEnabled ) Log.w("onRestart", "in [onRestart()]..." );
    super.onRestart();
  }
         
  //---------------------------------------------------------------------------------------------
  @Override
  public void onPause()
  {
    if ( debugEnabled ) Log.d("onPause", "in [onPause()]...");
    
    // Writing the PAUSE row before stopping listeners captures the last values they delivered.
    if (cellWriteEnabled && cellStream != null)
    {
      writeCellRow(UpdateReason.PAUSE);
    }
    
    // turn off all active GPS and other services
    stopListeners();

    // unregister battery receiver
    this.unregisterReceiver(this.batteryReceiver);   
    
    // make sure settings backup is done
    saveSettings();

    super.onPause();
  }
    
  //---------------------------------------------------------------------------------------------
  @Override
  public void onStop()
  {
    if ( debugEnabled ) Log.i("onStop", "in [onStop()]...");
    super.onStop();
  }
             
  //---------------------------------------------------------------------------------------------
  @Override
  public void onDestroy()
  {
   if ( debugEnabled ) Log.d("onDestroy", "in [onDestroy()]...");

   // The DESTROY row is written before the files are closed, so the final state is saved in them.
   if ( cellWriteEnabled && cellStream != null) {
     writeCellRow(UpdateReason.DESTROY);
   }
      
   // forced close here too
   if ( cellStream != null ) closeCellFile();
   
   if ( gpsStream != null ) closeGpsNmeaFile();
   
   // turn off all active GPS and other services
   stopListeners();

   // save the current settings
   saveSettings();

   if ( toneGenerator != null ) { toneGenerator.release(); toneGenerator = null; }

   if ( debugEnabled ) Log.i("onDestroy", "******************************************** onDestroy");
   super.onDestroy();
  }

  //---------------------------------------------------------------------------------------------
  // called when low memory forces service kills
  @Override
  public void onLowMemory()
  {
    Log.e("onLowMemory", "in [onLowMemory()]..." );
    super.onLowMemory();
  } // end of onLowMemory method

//---------------------------------------------------------------------------------------------
  // convenience routine to turn off all the GPS and other services
  final void stopListeners()
  {
    // close listeners and location providers, if present
    if (telephonyManager != null && phoneListening)
    {
      // turn off signal listener
      telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
      phoneListening = false;
    }
    if (locationManager != null && gpsListening)
    { 
      // turn off location listener
      locationManager.removeUpdates(locationListener);
      gpsListening = false;
    }
    // Status and NMEA listeners are removed whenever registered, even if their logging was turned
    // off since.
    if (locationManager != null) {
      if (gpsStatusRegistered) {
        // turn off GPS status listener
        locationManager.removeGpsStatusListener(gpsStatusListener);
        gpsStatusRegistered = false;
      }
      if (nmeaRegistered) {
        // turn off GPS/NMEA listener
        locationManager.removeNmeaListener(nmeaListener);
        nmeaRegistered = false;
      }
    }
    if(myLocationOverlay != null && locationEnabled)
    {
      // shut down location tracking
      locationEnabled = false;
      myLocationOverlay.disableMyLocation();
      mapView.setEnabled(false);
      mapView.setClickable(false);
    }
  }
  
  //---------------------------------------------------------------------------------------------
  // recenter the map on the recenter point if forced or if it has drifted away
   void recenterMap(boolean force)
  {
    if (mapController != null && recenterPoint != null)
    {
      // get current coordinates and span
      GeoPoint laPoint = mapView.getMapCenter();
      int latSpan = mapView.getLatitudeSpan();
      int longSpan = mapView.getLongitudeSpan();

      int latDelta = laPoint.getLatitudeE6() - recenterPoint.getLatitudeE6();
      int lonDelta = laPoint.getLongitudeE6() - recenterPoint.getLongitudeE6();

      // need to recenter?
      if (force || (Math.abs(latDelta) > latSpan/100) || (Math.abs(lonDelta) > longSpan/100))
      {
        mapController.animateTo(recenterPoint);
      }
    }
  }

  //---------------------------------------------------------------------------------------------
  // rebuild base station position from the phone position and the low 16 bits of each coordinate
  // (latitude in the low half of packedLocation, longitude in the high half)
  static Pair<Integer, Integer> fixBaseStationLocation(int packedLocation, double latitude, double longitude)
  {
    Pair<Integer, Integer> location;
    // Zero packed data or a phone position of exactly 0,0 cannot be reconstructed, and yields the
    // pair (0,0).
    if (packedLocation != 0 && (latitude != 0.0 || longitude != 0.0))
    {
      int latArc = toArcSeconds(latitude);
      int lonArc = toArcSeconds(longitude);
      // The low 16 bits carry latitude and the unsigned high 16 bits carry longitude. Each is
      // widened to the full value nearest the phone's own position, in quarter arc-seconds.
      int correctedLat = correctWrap16(latArc, 0xFFFF & packedLocation);
      int correctedLon = correctWrap16(lonArc, packedLocation >>> 16);
      if ( debugEnabled ) Log.w("sgxLocationFix", "Corrected bsLat " + correctedLat + "  corrected bsLon " + correctedLon);
      location = Pair.create(correctedLat, correctedLon);
    } else {
      location = Pair.create(0, 0);
    }
    return location;
  }

  //---------------------------------------------------------------------------------------------
  // choose the value with the given low 16 bits that is nearest to baseValue
  private static int correctWrap16(int baseValue, int containedValue)
  {
    // keep the top 16 bits of the base, use the given low 16 bits
    int revisedValue = (baseValue & 0xFFFF0000) | containedValue;
    int deltaMatchedId = Math.abs(revisedValue-baseValue);
  
    // check for wrap case of next value up
    int deltaNext = revisedValue + 0x10000 - baseValue;
    if (Math.abs(deltaNext) < deltaMatchedId)
    {
      return revisedValue + 0x10000;
    } else {
      int deltaPrevious = revisedValue - 0x10000 - baseValue;
      if (Math.abs(deltaPrevious) < deltaMatchedId)
      {
        return revisedValue - 0x10000;
      } else {
        return revisedValue;
      }
    }
  }

  //---------------------------------------------------------------------------------------------
  static String yesNo(boolean flag)
  {
    return flag ? "Y" : "N";
  }

  //---------------------------------------------------------------------------------------------
  // update the cell line (line 1); reuse the last text if no new data
  void updateCellLine(boolean newData)
  {
    StringBuilder statusText = new StringBuilder(64);
    int cellId = 0;
    if (newData)
    {
      switch (phoneType)
      {
      case TelephonyManager.PHONE_TYPE_NONE:
        statusText.append("NONE no radio!");
        break;
      case TelephonyManager.PHONE_TYPE_GSM:
        statusText.append("GSM " + gsmLac + ":" + gsmRnc + ":" + gsmCid);
        cellId = gsmCid;
        break;
      case TelephonyManager.PHONE_TYPE_CDMA:
        statusText.append("CDMA " + cdmaSid + ":" + cdmaNid + ":" + cdmaBid + (cdmaBid < 1000 ? " " : ""));
        cellId = cdmaBid;
        break;
      case TelephonyManager.PHONE_TYPE_SIP:
        statusText.append("SIP");
        break;
      default:
        statusText.append("PhoneType " + phoneType);
        break;
      }
      String hexId;
      // A cell id of -1 is shown as FFFF.
      if (cellId == -1)
      {
        hexId = "FFFF";
      } else {
        hexId = Integer.toHexString(cellId).toUpperCase(Locale.US);
      }
      // Ids shorter than four hex digits get a single leading zero, so "A" becomes "0A" and "1A3"
      // becomes "01A3".
      statusText.append(" (" + (hexId.length() < 4 ? "0" + hexId : hexId) + ")");
      // Indexes are range-checked so out-of-range bearing values print blanks instead of throwing.
      if (bearingIndex >= 0 && bearingIndex <= 3)
      {
        statusText.append(" " + bearingLabels[bearingIndex]);
      } else {
        statusText.append("   ");
      }
      if (bearingSide >= -1 && bearingSide <= 1)
      {
        statusText.append(" " + turnLabels[bearingSide + 1]);
      } else {
        statusText.append("  ");
      }
      cellStatusText = statusText.toString();
    } else {
      statusText.append(cellStatusText);
    }
    // Masking with 3 keeps the spinner index in 0..3 even after the counter overflows to negative.
    String rowOut = statusText.append(" (" + cellFileRows + ")").append(" " + spinnerFrames[cellSpin++ & 0x3]).toString();
    cellLineView.setText(rowOut);
    if (newData && debugEnabled) Log.d("Line 1", rowOut);
  }

  //---------------------------------------------------------------------------------------------
  // update the signal line (line 2)
  void updateSignalLine()
  {
    StringBuilder statusText = new StringBuilder(64);
    if (gsmPhone)
    {
      statusText.append("GSM ASU " + gsmAsu + " BER " + gsmBer);
    } else {
      statusText.append("CDMA dBm " + cdmaDbm + (cdmaDbm > -100 ? " " : ""));
      // EcIo is stored in tenths of a dB; for example -85 is shown as -8.5, and -80 as -8.
      if (isWhole(cdmaEcIo / 10.0))
      {
        statusText.append(" EcIo " + (int) (cdmaEcIo / 10.0));
      } else {
        statusText.append(" EcIo " + cdmaEcIo / 10.0);
      }
    }
    String rowOut = statusText.append(" " + spinnerFrames[signalSpin++ & 0x3]).toString();
    signalLineView.setText(rowOut);
    signalStatusText = rowOut;
  }

  //---------------------------------------------------------------------------------------------
  // update the EvDo line (line 3), once per new signal line
  void updateEvdoLine()
  {
    // Runs only once per signal line update, because it clears signalStatusText afterward.
    if (!signalStatusText.equals(""))
    {
      StringBuilder statusText = new StringBuilder(64);
      statusText.append("EvDo dBm " + evdoDbm + (evdoDbm > -100 ? " " : ""));
      statusText.append(" SNR ");
      if (evdoSnr < 0)
      {
        statusText.append("-");
      } else {
        statusText.append(evdoSnr);
      }
      statusText.append(" " + networkTypeName(networkType));
      if (debugEnabled)
      {
        statusText.append(" " + debugValue5 + debugValue1 + " " + debugValue6 + debugValue2 + " " + debugValue7
            + debugValue3 + " " + debugValue8 + debugValue4);
      }
      String rowOut = statusText.append(" " + spinnerFrames[evdoSpin++ & 0x3]).toString();
      evdoLineView.setText(rowOut);
      if (debugEnabled) Log.d("Line 3", signalStatusText + " " + rowOut);
      signalStatusText = "";
    }
  }

  //---------------------------------------------------------------------------------------------
  // update the position line (line 4)
  void updatePositionLine()
  {
    StringBuilder statusText = new StringBuilder(64);
    if (networkLocationType == null)
    {
      statusText.append(locationProvider.toUpperCase(Locale.US));
    } else {
      statusText.append(networkLocationType.toUpperCase(Locale.US));
    }
    if (showMotionDetail)
    {
      statusText.append(" ");
    }
    statusText.append(" " + latFormat.format(refLatitude) + " " + lonFormat.format(refLongitude));
    if (showMotionDetail)
    {
      statusText.append(" h " + Math.round(altitude));
    }
    String rowOut = statusText.append(" " + spinnerFrames[positionSpin++ & 0x3]).toString();
    positionLineView.setText(rowOut);
    if (debugEnabled) positionStatusText = rowOut;
  }

  //---------------------------------------------------------------------------------------------
  // update the accuracy, motion and satellite line (line 5)
  void updateSatelliteLine(boolean newData)
  {
    StringBuilder statusText = new StringBuilder(64);
    if (newData)
    {
      int radius = (int) accuracy;
      statusText.append("R " + radius + (radius < 100 ? " " : "") + (radius < 10 ? " " : ""));
      if (showMotionDetail)
      {
        statusText.append(" vel " + speedFormat.format(speed));
        int azimuth = (int) bearing;
        statusText.append(" azi " + azimuth + (azimuth < 100 ? " " : "") + (azimuth < 10 ? " " : ""));
      }
      motionStatusText = statusText.toString();
    } else {
      statusText.append(motionStatusText);
    }
    // The satellite section and its spinner are shown only after some satellite has been seen.
    if (satTracked > 0 || satUsed > 0)
    {
      statusText.append(" Sat " + satUsed + "/" + satTracked);
      statusText.append(" " + spinnerFrames[satelliteSpin++ & 0x3]);
    }
    String rowOut = statusText.toString();
    satelliteLineView.setText(rowOut);
    if (newData && debugEnabled)
    {
      String logText = rowOut + " (dR " + (int) distanceMoved + ")";
      Log.i("Line 5", positionStatusText + " " + logText);
    }
    // Clearing this pairs each position line with at most one satellite log line.
    positionStatusText = "";
  }

//---------------------------------------------------------------------------------------------
  // insert colon between MCC and MNC for convenience
  private static String insertColon(String opName)
  {
    try
    {
      if (opName.length() > 3)
      {
        opName = opName.substring(0,3) + ":" + opName.substring(3);
      }
    }
    catch (StringIndexOutOfBoundsException e) 
    {
      Log.e("insertColon", "StringIndexOutOfBounds " + e);
    } 
    return opName;
  }

//---------------------------------------------------------------------------------------------
  // present operator or base station status message in network line
  void updateNetworkLine(int rowNumber)
  {
    StringBuilder statusText = new StringBuilder(64);
      
    switch (rowNumber)
    {
    case 1:
      if (mcc >= 0 && mnc >= 0)
      {
        // Operator codes longer than three digits are shown split as MCC:MNC, for example "310260"
        // becomes "310:260".
        if (networkOperatorCode.length() > 3)
        {
          statusText.append("MCC:MNC " + insertColon(networkOperatorCode)); 
        } else {
          // partial info, do what we can
          statusText.append("NetworkOperator " + networkOperatorCode);
        }
      } else {
         // partial info, do what we can
         statusText.append("NetworkOperator " + networkOperatorCode);
      }
      statusText.append(" " + networkOperatorName);
      break;
      
    case 2:
    case 3:
      if (baseMode)
      {
        statusText.append("BASE " + latFormat.format(baseLatitude) + " " + lonFormat.format(baseLongitude));
        // add distance and direction from the current position if valid and enabled
        if (refLatitude != 0.0d && refLongitude != 0.0d && showMotionDetail)
        {
          int dist = (int)distanceMeters(refLatitude, refLongitude, baseLatitude, baseLongitude);
          // Uses the same shared cosine cache as distanceMeters, so this only fills it if no
          // distance has been computed yet.
          if (cachedCosLat == 0.0)
          {
            cachedCosLat = Math.cos(degToRad(refLatitude + baseLatitude) / 2.0);
          }
          double dy = baseLatitude - refLatitude;
          double dx = (baseLongitude - refLongitude) * cachedCosLat;
          // compass direction in 45 degree sectors (0.4142135 = tan 22.5)
          String navigation = (dy >= 0.0) ? Math.abs(dx) < 0.4142135 * dy ? 
                                  "N " : dx >  dy / 0.4142135 ? "E " :
                                         dx < -dy / 0.4142135 ? "W " : dx > 0 ? "NE" : "NW" :
                              Math.abs(dx) < 0.4142135 * -dy ? "S " : dx > -dy / 0.4142135 ? "E " :
                                         dx <  dy / 0.4142135 ? "W " : dx > 0 ? "SE" : "SW" ;
          statusText.append(" d " + dist + " " + navigation);
        }
      } else {
        // report bad lat/long raw values
        if (rawLatitude != 0 || rawLongitude != 0)
        {
          statusText.append("BAD (LAT " + Integer.toHexString(rawLatitude).toUpperCase(Locale.US) + " LONG " + Integer.toHexString(rawLongitude).toUpperCase(Locale.US) + ")");
        }
      }
      break;
      
    default:
      break;
    }  // end of switch on line row

    // now display the value
    statusText.append(" " + spinnerFrames[networkSpin++ & 0x3]);  // add progress indicator
    String rowOut = statusText.toString();
    networkLineView.setText(rowOut);
    if ( debugEnabled ) {
      if (rowNumber == 2) rowOut += " (LatRaw " + rawLatitude + ", LonRaw " + rawLongitude + ")";
      Log.d("Line 6", rowOut);
    }
  }
  
  //---------------------------------------------------------------------------------------------
  /** update the MMAP site display line with status */
  void showMmapLine(int mmapStatus, boolean useGsm)
  {
    StringBuilder rowText = new StringBuilder("MMAP ");
    if (mmapStatus == 0)
    {
      rowText.append(latFormat.format(mmapLatitude) + " " + lonFormat.format(mmapLongitude) + " s " + mmapRecordFlag);
    } else {
      // translate known status codes to text
      if (mmapStatus >= -5 && mmapStatus < 2)
      {
        // Known codes -5..1 map to statusNames[0..6]; 0 is handled above, and other values print
        // as numbers.
        rowText.append(statusNames[mmapStatus+5]); 
      } else {
        rowText.append(mmapStatus);
      }
      if (useGsm)
      {
        rowText.append(" for " + gsmLac + ":" + gsmRnc + ":" + gsmCid);
      } else {
        rowText.append(" for " + cdmaSid + ":" + cdmaNid + ":" + cdmaBid);
      }
    }
    rowText.append(" " + spinnerFrames[mmapSpin++ & 0x3]);
    String rowOut = rowText.toString();
    mmapLineView.setText(rowOut);
    if ( debugEnabled )
    {
      if (mmapStatus == 0)
      {
        if (useGsm)
        {
          rowOut += " for " + gsmLac + ":" + gsmRnc + ":" + gsmCid;
        } else {
          rowOut += " for " + cdmaSid + ":" + cdmaNid + ":" + cdmaBid;
        }
      }
      Log.d("Line 7", rowOut);
    }
  }
  
  //---------------------------------------------------------------------------------------------
  // display ipLine data
  final void updateIpLine()
  {
    StringBuilder rowText = new StringBuilder("IP ");
    if (localIp != null)
    {
      rowText.append(localIp);
    }
    // Only short external-address texts are shown, with one trailing newline removed.
    if (externalIp != null && externalIp.length() < 12)
    {
      rowText.append(" " + externalIp);
      int textLength = rowText.length();
      if (rowText.charAt(textLength-1) == '\n')
      {
        // chop the newline off the end
        rowText.deleteCharAt(--textLength);
      }
    }
    rowText.append(" " + spinnerFrames[ipSpin++ & 0x3]);  // add progress indicator
    String rowOut = rowText.toString();
    ipLineView.setText(rowOut);
  }

  //---------------------------------------------------------------------------------------------
  // update the battery line (line 9)
  void updateBatteryLine()
  {
    StringBuilder statusText = new StringBuilder(64);
    switch (batteryPlugged)
    {
    case 0:
      statusText.append("BAT ");
      break;
    case BatteryManager.BATTERY_PLUGGED_AC:
      statusText.append("PWR ");
      break;
    case BatteryManager.BATTERY_PLUGGED_USB:
      statusText.append("USB ");
      break;
    case BatteryManager.BATTERY_PLUGGED_WIRELESS:
      statusText.append("WiF ");
      break;
    default:
      statusText.append("??? ");
      break;
    }
    statusText.append(batteryLevel + "% " + batteryVoltage + " V ");
    if (isWhole(batteryTemperature))
    {
      statusText.append((int) batteryTemperature + " C ");
    } else {
      statusText.append(batteryTemperature + " C ");
    }
    String rowOut = statusText.append(batteryTechnology + " " + spinnerFrames[batterySpin++ & 0x3]).toString();
    batteryLineView.setText(rowOut);
    if (debugEnabled) Log.d("Line 9", rowOut);
  }

  //---------------------------------------------------------------------------------------------
  // update the network type line (line 10)
  void updateNetworkTypeLine()
  {
    StringBuilder statusText = new StringBuilder(64);
    if (dataState == TelephonyManager.DATA_CONNECTED)
    {
      // Both the LTE cell id and the TAC must be positive before the line is treated as LTE.
      if (lteCellId > 0 && lteTac > 0)
      {
        statusText.append("4G LTE ");
        // TACs below 256 get a single leading zero so the hex value has at least three digits.
        if (lteTac < 256)
        {
          statusText.append('0');
        }
        statusText.append(Integer.toHexString(lteTac).toUpperCase(Locale.US) + ":");
        statusText.append(Integer.toHexString(lteCellId).toUpperCase(Locale.US) + ":" + ltePci);
        if (showDecodedCellId)
        {
          int decodedId = decodeLteCellId(lteCellId);
          if (decodedId > 0)
          {
            statusText.append(" (" + decodedId + ")");
          }
        }
      } else {
        if (isSlowNetwork(networkType))
        {
          statusText.append("2G ");
        } else {
          statusText.append("3G ");
        }
        statusText.append("MCC:MNC " + lteMcc + ":" + lteMnc);
      }
    } else {
      statusText.append("0G ");
    }
    String rowOut = statusText.append(" " + spinnerFrames[lteSpin++ & 0x3]).toString();
    networkTypeLineView.setText(rowOut);
  }

  //---------------------------------------------------------------------------------------------
  // update the LTE signal line (line 11)
  void updateLteSignalLine()
  {
    StringBuilder statusText = new StringBuilder(64);
    if (dataState == TelephonyManager.DATA_CONNECTED)
    {
      if (lteSignalValid)
      {
        statusText.append("4G LTE SS " + lteSsDbm + " dBm " + lteSsRsrp + " " + lteSsRsrq + " " + lteSsRssnr
            + " CQI " + lteCqi);
        if (lteTimingAdvance >= 0)
        {
          statusText.append(" TA " + lteTimingAdvance);
        }
      } else {
        if (isSlowNetwork(networkType))
        {
          statusText.append("2G ");
        } else {
          statusText.append("3G ");
        }
        statusText.append(networkTypeName(networkType));
      }
    } else {
      statusText.append("0G ");
    }
    String rowOut = statusText.append(" " + spinnerFrames[lteSignalSpin++ & 0x3]).toString();
    lteSignalLineView.setText(rowOut);
  }

  //---------------------------------------------------------------------------------------------
  // true if the value has no fractional part
  static boolean isWhole(final double val)
  {
    // Casting to int clamps large values, so magnitudes beyond int range compare as not whole.
    return val == (int) val;
  }

   //---------------------------------------------------------------------------------------------
   // update the file with whatever cell and signal info is available at the moment
   // with a re-entrance check
   synchronized boolean writeCellRow(UpdateReason cellUpdateReason)
   {
     boolean completeFlag = false;  // initialize for failure in case of reentrance, or no stream

     if (cellStream != null) { 
       // A touch following a touch-caused row is treated as a duplicate. It reports success
       // without writing, so repeated taps add only one row.
       if (cellUpdateReason == UpdateReason.TOUCH && lastWriteReason == UpdateReason.TOUCH) {
         completeFlag = true;  // skip repeated touches, but report success
       } else if (writingCell) {
         Log.e("writeCellRow", "ERROR:  RE-ENTERED!");
       } else {
         // The method is synchronized, so this gate only catches re-entry from the same thread.
         writingCell = true;  // set the reentrance gate

         // Phase columns are milliseconds between nowMs and each last-update time, truncated to
         // int. A source never updated reports 0 rather than a huge gap.
         int timeCellPhase = lastCellMs != 0 ? (int)( nowMs - lastCellMs) : 0;
         int timeSignalPhase = lastSignalMs != 0 ? (int)( nowMs - lastSignalMs) : 0;
         int timeNetworkPhase = lastNetworkMs != 0 ? (int)( nowMs - lastNetworkMs) : 0;
         int timePositionPhase = lastPositionMs != 0 ? (int)( nowMs - lastPositionMs) : 0;
        
         StringBuilder statusText = new StringBuilder(256);
         // log row id, reason and current millisec time
         statusText.append(cellRowCount + "," + cellUpdateReason.getCode() + "," + nowMs);
          
         // first log cell station keys - what network we're on
         switch (phoneType)
         {
           case TelephonyManager.PHONE_TYPE_GSM:
             statusText.append("," + timeCellPhase + "," + gsmPsc + "," + gsmLac + "," + gsmLongCid);
             statusText.append(",-1,-1");  // no base station position
             statusText.append("," + timeSignalPhase + "," + gsmAsu + "," + gsmBer);
             break;           
           case TelephonyManager.PHONE_TYPE_CDMA:
             statusText.append("," + timeCellPhase + "," + cdmaSid + "," + cdmaNid + "," + cdmaBid);
             if ( baseMode )
             {
               // Integer.MAX_VALUE in either raw coordinate marks "never received", and the base
               // position is then logged as -1,-1.
               if (rawLatitude == Integer.MAX_VALUE || rawLongitude == Integer.MAX_VALUE)
               {
                 statusText.append(",-1,-1");
               } else {
                 statusText.append("," + baseLatitude + "," + baseLongitude);
               }
             } else {
               // use latest raw values
               statusText.append("," + rawLatitude + "," + rawLongitude);
             }
             statusText.append("," + timeSignalPhase + "," + cdmaDbm + "," + cdmaEcIo);
             break;
           default:
             statusText.append("," + timeCellPhase + ",0,0,0");
             statusText.append(",0,0"); // Lat, Lon
             statusText.append("," + timeSignalPhase + ",0,0");
             break;
         }
 
         // add in EvDo signal
         statusText.append("," + evdoDbm + "," + evdoSnr + "," + evdoEcIo);
        
         // log LTE signal info, if available
         if (lteSignalValid)
         {
           statusText.append("," + lteSsDbm + "," + lteSsRsrp + "," + lteSsRsrq  + "," + lteSsRssnr + "," + lteCqi);
         } else {
           statusText.append(",-1,-1,-1,-1,-1");
         }
      
         // log network type and time since last read
         statusText.append("," + timeNetworkPhase + ",");
         statusText.append(networkTypeName(networkType));
      
         // log location provider and time since fix
         if (networkLocationType == null)
         {
           statusText.append("," + timePositionPhase + "," +  locationProvider);
         } else {
           statusText.append("," + timePositionPhase + "," + networkLocationType);           
         }
         statusText.append("," + refLatitude + "," + refLongitude);  // phone position
         if (isWhole(altitude))
         {
           statusText.append("," + (int) altitude);
         } else  {
           statusText.append("," + altitude);
         }
        
         if (isWhole(accuracy))
         {
           statusText.append("," + (int) accuracy);
         } else  {
           statusText.append("," + accuracy);
         }
         statusText.append("," + speed + "," + bearing);
         statusText.append("," + satUsed + "," + satTracked);  // add satellite counts
         // complete the line with columns for TAC,CI,PCI
         statusText.append("," + lteTac + "," + lteCellId + "," + ltePci);
 
         statusText.append("\n");

         if ( writeCellString(statusText.toString()) == false ) {
           // on failure, close the file
           closeCellFile();
         } else {
           // on success, count the row
           cellRowCount++;
           cellFileRows++;
           // The data row count excludes the header. The file is rotated after the 3334th data
           // row, and openCellFile starts a fresh file with its own header and a zero count.
           if (cellFileRows > 3333) {
             closeCellFile();
             openCellFile("cell");
           }
           // Recorded only after a successful write, so a failed TOUCH row does not suppress the
           // next touch.
           lastWriteReason = cellUpdateReason;
           completeFlag = true;
         }
         writingCell = false;  // take down the flag, also after a failed write
       }
     }
     return completeFlag;
   } // end of writeCellRow function

  //---------------------------------------------------------------------------------------------
  // low level cell file write routine
  boolean writeCellString(String statusList)
  {
    boolean completeFlag = false;  // initialize for failure
    
    if (cellStream != null) {
      byte[] byteText = statusList.getBytes();
      try
      {
        cellStream.write(byteText, 0, byteText.length);
        completeFlag = true;
      } catch (IOException e) {
        Log.e("writeCellString", "File write failed " + e);
        // Closing the file on a write error makes every later write return false until a file
        // is reopened.
        closeCellFile();
      }
    }
    return completeFlag;
  }

  //---------------------------------------------------------------------------------------------
  // low level crash file write routine
  boolean writeCrashString(String statusList)
  {
    boolean completeFlag = false;  // initialize for failure
    
    if (crashStream != null) {
      byte[] byteText = statusList.getBytes();
      if (debugEnabled) Log.w("writeCrashString", statusList);
      try
      {
        crashStream.write(byteText, 0, byteText.length);
        completeFlag = true;
      } catch (IOException e) {
        Log.e("writeCrashString", "File write failed " + e);
        closeCrashFile();
      }
    }
    return completeFlag;
  }
  
  //---------------------------------------------------------------------------------------------
  // write formatted row of position data to file if enabled
  synchronized boolean writeGpsRow(String statusList)
  {
    boolean completeFlag = false;  // initialize for failure in case of reentrance, or no stream
    
    if (gpsStream != null) {
      if (writingGps) {
        Log.e("writeGpsRow", "ERROR:  RE-ENTERED!");
      } else {
        writingGps = true;
        if ( writeGpsString(statusList) == false ) {
          // on failure, close the file
          closeGpsNmeaFile();
        } else {
          gpsRowCount++;
          gpsFileRows++;
          // Same rotation rule as the cell file: after more than 3333 rows the GPS/NMEA file is
          // closed and a fresh one is opened.
          if (gpsFileRows > 3333) {
            closeGpsNmeaFile();
            openGpsNmeaFile("gps");
          }
          completeFlag = true;
        }
        writingGps = false;  // take down the flag, also after a failed write
      }
    }
    return completeFlag;
  }
  
  //---------------------------------------------------------------------------------------------
  // low level GPS file write routine
  private boolean writeGpsString(String statusList)
  {
    boolean completeFlag = false;  // initialize for failure
    
    if (gpsStream != null) {
      byte[] byteText = statusList.getBytes();
      try
      {
        gpsStream.write(byteText, 0, byteText.length);
        completeFlag = true;
      } catch (IOException e) {
        Log.e("writeGpsString", "File write failed " + e);
        closeGpsNmeaFile();
      }
    }
    return completeFlag;
  }

  //---------------------------------------------------------------------------------------------
  //  show a message, with an optional tone, and restart the dimmer timer
  void showMessage(CharSequence message, int toneValue)
  {
    scheduleScreenDim();

    // beep iff enabled
    if (soundEnabled && toneValue > 0 && toneGenerator != null)
    {
      toneGenerator.startTone(toneValue, 500);  // sound for 500 millisec
    }
 
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  //---------------------------------------------------------------------------------------------
  // Main creation of option menu contents
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    if (debugEnabled) Log.i("onCreateOptionsMenu", "in [onCreateOptionsMenu()]..." + menu);
    
    // From API 17 the menu is inflated from a resource and its check marks are refreshed in
    // onPrepareOptionsMenu. Older versions build a text menu with "*" state marks.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
    {
      optionsMenu = menu;  // save the menu object
      getMenuInflater().inflate(R.menu.mainmenu, menu);
    } else {
      // add in direct control options
      super.onCreateOptionsMenu(menu);
      fillMenu(menu);
    }
     
    return true;
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    super.onPrepareOptionsMenu(menu);
    if (debugEnabled) Log.w("onPrepareOptionsMenu", "in [onPrepareOptionsMenu()]..." + menu);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      // Apply correct checkmark states
      MenuItem indexItem = menu.findItem(R.id.menuSatellite);
      indexItem.setChecked(satelliteView);
      indexItem = menu.findItem(R.id.menuCenter);
      indexItem.setChecked(centering);
      indexItem = menu.findItem(R.id.menuLargeStep);
      indexItem.setChecked(largeStep);
      indexItem = menu.findItem(R.id.menuLongTime);
      indexItem.setChecked(longTime);
      indexItem = menu.findItem(R.id.menuCell);
      indexItem.setChecked(cellWriteEnabled);
      indexItem = menu.findItem(R.id.menuGps);
      indexItem.setChecked(gpsWriteEnabled);
      indexItem = menu.findItem(R.id.menuNmea);
      indexItem.setChecked(nmeaWriteEnabled);
      indexItem = menu.findItem(R.id.menuSound);
      indexItem.setChecked(soundEnabled);
    } else {
      // clear and rebuild, or items would be duplicated
      menu.clear();
      fillMenu(menu);
    }
    return true;
  }

  
  // save all files and continue logging in new files
  private void saveAll()
  {
    // A SAVE row is written first so it ends the file being closed.
    if (cellWriteEnabled && cellStream != null)
    {
      writeCellRow(UpdateReason.SAVE);
    }

    if (cellStream != null)
    {
      closeCellFile();
      showMessage("Saved: " + cellDir  + File.separator + cellFileName + " with " + cellFileRows + " lines", ToneGenerator.TONE_DTMF_7);
      // A new timestamped file is opened right away, so logging continues without a gap.
      openCellFile("cell");  // saved, keep cell logging alive
    }
    if (gpsStream != null)
    {
      closeGpsNmeaFile();
      showMessage("Saved: " + gpsDir  + File.separator + gpsFileName + " with " + gpsFileRows + " lines", ToneGenerator.TONE_DTMF_7);
      openGpsNmeaFile("gps");  // saved, keep gps logging alive
    }
  }
  
  // full exit from program
  private void performExit()
  {
    if (cellWriteEnabled && cellStream != null)
    {
      writeCellRow(UpdateReason.EXIT);
    }
    if (debugEnabled) Log.d("doExit", "leaving activity...");
    stopListeners();
    exitApp(null, UpdateReason.EXIT);
  }

//---------------------------------------------------------------------------------------------
  // handlers for various menu items
  public void onMenuSave(MenuItem item)
  {
    if ( debugEnabled ) Log.e("onMenuSave", "Save " + item);
    saveAll();
  }

  public void onMenuExit(MenuItem item)
  {
    if ( debugEnabled ) Log.e("onMenuExit", "Exit " + item);
    performExit();
  }
  
  public void onMenuFlush(MenuItem item)
  {
    if ( debugEnabled ) Log.e("onMenuFlush", "" + item);
   
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
      actionBar.hide();
    }
  }

  public void onMenuVersion(MenuItem item)
  {
    if ( debugEnabled ) Log.e("onMenuVersion", "Version " + item);
    showMessage(versionInfo(), -1);
  }

  public void onMenuSatellite(MenuItem item)
  {
    if (item.isChecked())
    {
      item.setChecked(false);
      satelliteView = false;
    } else {
      item.setChecked(true);
      satelliteView = true;
    }    
    mapView.setSatellite(satelliteView);
  }
  
  public void onMenuCenter(MenuItem item)
  {
    if (item.isChecked())
    {
      item.setChecked(false);  // checkbox item, so toggle
      centering = false;
    } else {
      item.setChecked(true);
      centering = true;
      recenterMap(true);
    }    
  }
  
  public void onMenuLargeStep(MenuItem item)
  {
    if (item.isChecked())
    {
      item.setChecked(false);
      largeStep = false;
      gpsMinDistance = 100f;
    } else {
      item.setChecked(true);
      largeStep = true;
      gpsMinDistance = 20f;
    }    
    applyGpsParams();
  }
  
  public void onMenuLongTime(MenuItem item)
  {
    if (item.isChecked())
    {
      item.setChecked(false);
      longTime = false;
      gpsMinTimeMs = 2000;
    } else {
      item.setChecked(true);
      longTime = true;
      gpsMinTimeMs = 10000;
    }    
    applyGpsParams();
  }

  //----------------------------------------------------------------------------------------
  // called by cell log check menu item
  public boolean onMenuCell(MenuItem item)
  {
    if (item.isChecked())
    {
      item.setChecked(false);
      // turn off if active
      if (cellStream != null)
      {
        closeCellFile();
      }
      cellWriteEnabled = false;
    } else {
      // turn on item, and data logging if not already on
      item.setChecked(true);
      cellWriteEnabled = true;
      if (cellStream == null)
      { 
        openCellFile("cell");
      }
    }    
    return true;
  }
  
  //----------------------------------------------------------------------------------------
  // called by GPS check menu item
  public boolean onMenuGps(MenuItem item)
  {
    if (item.isChecked())
    {
      item.setChecked(false);
      // turn off if active, but not if NMEA still writing
      if (gpsStream != null && nmeaWriteEnabled == false)
      {
        closeGpsNmeaFile();
      }
      gpsWriteEnabled = false;
    } else {
      // turn on item, and data logging if not already on
      item.setChecked(true);
      if (gpsStream == null)
      { 
        openGpsNmeaFile("gps");
      }
      gpsWriteEnabled = true;
    }    
    return true;
  }

  //----------------------------------------------------------------------------------------
  // called by NMEA check menu item
  public boolean onMenuNmea(MenuItem item)
  {
    if (item.isChecked())
    {
      item.setChecked(false);
      // turn off if active, but not if GPS still writing
      if (gpsStream != null && gpsWriteEnabled == false)
      {
        closeGpsNmeaFile();
      }
      nmeaWriteEnabled = false;
    } else {
      // turn on item, start file output if not already started
      item.setChecked(true);
      if (gpsStream == null)
      { 
        openGpsNmeaFile("gps");
      }
      nmeaWriteEnabled = true;
    }    
    return true;
  }

  //----------------------------------------------------------------------------------------
  // called by sound check menu item
  public boolean onMenuSound(MenuItem item)
  {
    if (item.isChecked())
    {
      item.setChecked(false);
      soundEnabled = false;
    } else {
      // turn on item, and sound if not already on
      item.setChecked(true);
      soundEnabled = true;
      if (toneGenerator == null)
      {
        toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
      }
    }    
    return true;
  }
  
  //----------------------------------------------------------------------------------------
  // called by crash log check menu item; only toggles the check mark
  public boolean onMenuCrash(MenuItem item)
  {
    if (item.isChecked())
    {
      item.setChecked(false);
    } else {
      item.setChecked(true);
    }    
    return true;
  }
      
  //----------------------------------------------------------------------------------------
  // fill menu for devices without the inflated menu
  private void fillMenu(Menu menu)
  {
    if (debugEnabled) Log.e("fillMenu", "in [FillMenu()]..." + menu);
    
    // main functions
    menu.add(1, MenuAction.IEXIT.ordinal(), 3, "Exit");
    menu.add(1, MenuAction.ISAVE.ordinal(), 6, "Save");
    menu.add(1, MenuAction.IVERSION.ordinal(), 7, "Version Info");
    menu.add(1, MenuAction.IAIRPLANE.ordinal(), 8, "Toggle Airplane Mode");

    // toggles that select views or other options, "*" marks the current state
    String label1 = "Map View " + (satelliteView ? "" : "*");
    menu.add(2, MenuAction.IMAPVIEW.ordinal(), 1, label1);
    label1 = "Satellite " + (satelliteView ? "*" : "");
    menu.add(2, MenuAction.ISATELLITE.ordinal(), 4, label1);
    
    label1 = "Auto Center " + (centering ? "*" : "");
    menu.add(3, MenuAction.ICENTERVIEW.ordinal(), 2, label1);
    label1 = "Don't Center " + (centering ? "" : "*");
    menu.add(3, MenuAction.IDONTCENTER.ordinal(), 5, label1);
    
    // GPS sampling parameters
    label1 = "Small Step 20 m " + (gpsMinDistance == 20f ? "*" : "");
    menu.add(4, MenuAction.ISMALLSTEP.ordinal(), 9, label1);
    label1 = "Large Step 100 m " + (gpsMinDistance == 100f ? "*" : "");
    menu.add(4, MenuAction.ILARGESTEP.ordinal(), 10, label1);
    
    label1 = "Short Time 2 sec " + (gpsMinTimeMs == 2000 ? "*" : "");
    menu.add(5, MenuAction.ISHORTTIME.ordinal(), 11, label1);
    label1 = "Long Time 10 sec " + (gpsMinTimeMs == 10000 ? "*" : "");
    menu.add(5, MenuAction.ILONGTIME.ordinal(), 12, label1);
  }

  //----------------------------------------------------------------------------------------
  // service handler for the filled menu items
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean successFlag = true;
    int itemId = item.getItemId();
    if ( debugEnabled ) Log.e("onOptionsItemSelected", "Menu Item: ID [" + itemId + "] selected");
 
    // Item ids are MenuAction ordinals assigned in fillMenu.
    switch(MenuAction.fromCode(itemId))
    {
      case ISAVE:
        saveAll();
        break;
     
      case IEXIT:
        performExit();
        break;
        
      case IMAPVIEW:
        satelliteView = false;
        mapView.setSatellite(satelliteView);
        break;
        
      case ISATELLITE:
        satelliteView = true;
        mapView.setSatellite(satelliteView);
        break;

      case ICENTERVIEW:
        centering = true;
        recenterMap(true);
        break;

      case IDONTCENTER:
        centering = false;
        break;
        
      case ISMALLSTEP:
        largeStep = false;
        applyGpsParams();
        break;

      case ILARGESTEP:
        largeStep = true;
        applyGpsParams();
        break;
        
      case ISHORTTIME:
        longTime = false;
        applyGpsParams();
        break;
        
      case ILONGTIME:
        longTime = true;
        applyGpsParams();
        break;

      case IAIRPLANE:
        break;

      case IVERSION:
        showMessage(versionInfo(), -1);
        break;

      default:
        if (debugEnabled) Log.e("onOptionsItemSelected", "Menu: UNKNOWN ID selected: " + itemId);
        successFlag = super.onOptionsItemSelected(item);
        break;
    } // end of switch on item ID
    
    return successFlag;   
  } // end of OnOptionsItemSelected
    
  //----------------------------------------------------------------------------------------
  // build the version information text
  final String versionInfo()
  {
    PackageManager manager = this.getPackageManager();
    String appId = this.getPackageName();
    PackageInfo packageInfo;
    String versionText;
    try
    {
      packageInfo = manager.getPackageInfo(appId, 0);
      versionText = "Version " + packageInfo.versionName + "  (" + packageInfo.versionCode + ")";
      versionText += " release";
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("showVersionInfo", "Version info not found for " + appId);
      versionText = "Unable to obtain version info";
    }
    return versionText;
  }
 
  //----------------------------------------------------------------------------------------
  // exit with optional message, or directly if no message
  void exitApp(String messageText, UpdateReason exitCode)
  {
    if (cellWriteEnabled && cellStream != null)
    {
      writeCellRow(exitCode);
    }

    if (cellStream != null)
    {
      closeCellFile();
    }
    if (gpsStream != null)
    {
      closeGpsNmeaFile();
    }
    // make sure we correctly store all states that might change at this point
    saveSettings();
    
    if ( debugEnabled ) Log.i("exitApp", "******************************************** exitApp");
    
    if (messageText != null)
    {
      showMessage("Exiting: " + messageText, ToneGenerator.TONE_DTMF_P);
      // With a message, exit is delayed 10 seconds so the toast can be read.
      handler.postDelayed(exitTask, 10000);
    } else {  // no message, exit at once
      // With no message the process ends at once, after the files have been closed and the
      // settings saved above.
      System.runFinalization();
      Runtime.getRuntime().exit(0);
    }
  }
    
  //---------------------------------------------------------------------------------------------
  // apply updated GPS parameters and restart location updates
  private void applyGpsParams()
  {
    if ( debugEnabled ) Log.d("setGPSParams", "in [setGPSParams()]...");
    
    if (locationManager != null)
    {
      // halt listeners before parameter set
      if (gpsListening)
      {
        locationManager.removeUpdates(locationListener);
        gpsListening = false;
      }

      // apply new parameter choices to local settings
      gpsMinTimeMs = longTime ? 10000 : 2000;  // 2/10 sec intervals
      gpsMinDistance = largeStep ? 100f : 20f;
      if ( debugEnabled ) Log.d("setGPSParams", "GPS minDistance " + gpsMinDistance + " minTime " + gpsMinTimeMs);

      // restart listeners with updated parameters
      if (!gpsListening)
      {
        // get location updates from both GPS and network
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsMinTimeMs, gpsMinDistance, locationListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, gpsMinTimeMs, gpsMinDistance, locationListener);       
        gpsListening = true;
      }
    }
  }

  //---------------------------------------------------------------------------------------------
  /** convenience routine to map phone type code to text
   * @param phoneType
   * @return String */
  private static String phoneTypeName(int phoneType)
  {
    String typeName;
    switch (phoneType)
    {
    case TelephonyManager.PHONE_TYPE_CDMA:
      typeName = "CDMA";
      break;
    case TelephonyManager.PHONE_TYPE_GSM:
      typeName = "GSM";
      break;
    case TelephonyManager.PHONE_TYPE_NONE:
      typeName = "NONE";
      break;
    case TelephonyManager.PHONE_TYPE_SIP:
      typeName = "SIP";
      break;
    default:
      typeName = "Unknown PhoneType " + phoneType;
    }  // end of known cases
    return typeName;
  }

  //---------------------------------------------------------------------------------------------
  // map battery plugged code to text
  static String powerSourceName(int plugged)
  {
    String sourceName;
    switch (plugged)
    {
    case 0:
      sourceName = "on BAT";
      break;
    case BatteryManager.BATTERY_PLUGGED_AC:
      sourceName = "on PWR";
      break;
    case BatteryManager.BATTERY_PLUGGED_USB:
      sourceName = "on USB";
      break;
    case BatteryManager.BATTERY_PLUGGED_WIRELESS:
      sourceName = "on WIRELESS";
      break;
    default:
      sourceName = "unknown " + plugged;
      break;
    }
    return sourceName;
  }

  //---------------------------------------------------------------------------------------------
  // map battery status code to text
  static String batteryStatusName(int status)
  {
    String statusName;
    switch (status)
    {
    case BatteryManager.BATTERY_STATUS_UNKNOWN:
      statusName = "unknown";
      break;
    case BatteryManager.BATTERY_STATUS_CHARGING:
      statusName = "charging";
      break;
    case BatteryManager.BATTERY_STATUS_DISCHARGING:
      statusName = "discharging";
      break;
    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
      statusName = "not_charging";
      break;
    case BatteryManager.BATTERY_STATUS_FULL:
      statusName = "full";
      break;
    default:
      statusName = "unknown " + status;
      break;
    }
    return statusName;
  }

  //---------------------------------------------------------------------------------------------
  // map battery health code to text
  static String batteryHealthName(int health)
  {
    String healthName;
    switch (health)
    {
    case BatteryManager.BATTERY_HEALTH_UNKNOWN:
      healthName = "unknown";
      break;
    case BatteryManager.BATTERY_HEALTH_GOOD:
      healthName = "good";
      break;
    case BatteryManager.BATTERY_HEALTH_OVERHEAT:
      healthName = "overheat";
      break;
    case BatteryManager.BATTERY_HEALTH_DEAD:
      healthName = "dead";
      break;
    case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
      healthName = "over voltage";
      break;
    case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
      healthName = "failure";
      break;
    case BatteryManager.BATTERY_HEALTH_COLD:
      healthName = "cold";
      break;
    default:
      healthName = "unknown " + health;
      break;
    }
    return healthName;
  }

  //---------------------------------------------------------------------------------------------
  // get last segment of a dotted name
  static String lastSegment(String nameSource)
  {
    int strLen = nameSource.length();
    // Returns the text after the last dot. A name with no dot, or one ending in a dot, is returned
    // unchanged.
    int dotPos = nameSource.lastIndexOf('.');
    if (dotPos >= 0 && dotPos+1 < strLen)  // have substring, if ANY dots
    {
      try {
        return nameSource.substring(dotPos+1);
      } catch (StringIndexOutOfBoundsException e) {
        Log.e("decodeAction", "StringIndexOutOfBounds " + e);
      }
    }
    return nameSource;  // no dots, just return original
  }

  //---------------------------------------------------------------------------------------------
  // map location provider status code to text
  static String providerStatusName(int status)
  {
    String statusName;
    switch (status)
    {
    case LocationProvider.OUT_OF_SERVICE:
      statusName = "Out of service";
      break;
    case LocationProvider.TEMPORARILY_UNAVAILABLE:
      statusName = "Temporarily unavailable";
      break;
    case LocationProvider.AVAILABLE:
      statusName = "Available";
      break;
    default:
      statusName = "unknown " + status;
      break;
    }
    return statusName;
  }

  //---------------------------------------------------------------------------------------------
  // convenience routine to map network type code to text
  static String networkTypeName(int networkType)
  {
    String typeName;
    switch (networkType)
    {
    case TelephonyManager.NETWORK_TYPE_1xRTT:  // 7
      typeName = "1xRTT";
      break;
    case TelephonyManager.NETWORK_TYPE_CDMA:  // 4
      typeName = "CDMA";
      break;
    case TelephonyManager.NETWORK_TYPE_EDGE:  // 2
      typeName = "EDGE";
      break;
    case TelephonyManager.NETWORK_TYPE_EVDO_0:  // 5
      typeName = "EvDo 0";
      break;
    case TelephonyManager.NETWORK_TYPE_EVDO_A:  // 6
      typeName = "EvDo A";
      break;
    case TelephonyManager.NETWORK_TYPE_EVDO_B:  // 12
      typeName = "EvDo B";
      break;
    case TelephonyManager.NETWORK_TYPE_EHRPD:  // 14
      typeName = "eHRPD";
      break;
    case TelephonyManager.NETWORK_TYPE_GPRS:  // 1
      typeName = "GPRS";
      break;
    case TelephonyManager.NETWORK_TYPE_HSDPA:  // 8
      typeName = "HSDPA";
      break;
    case TelephonyManager.NETWORK_TYPE_HSPA:  // 10
      typeName = "HSPA";
      break;
    case TelephonyManager.NETWORK_TYPE_HSPAP:  // 15
      typeName = "HSPA+";
      break;
    case TelephonyManager.NETWORK_TYPE_HSUPA:  // 9
      typeName = "HSUPA";
      break;
    case TelephonyManager.NETWORK_TYPE_IDEN:  // 11
      typeName = "iDEN";
      break;
    case TelephonyManager.NETWORK_TYPE_LTE:  // 13
      typeName = "LTE";
      break;
    case TelephonyManager.NETWORK_TYPE_UMTS:  // 3
      typeName = "UMTS";
      break;
    case TelephonyManager.NETWORK_TYPE_UNKNOWN:  // 0
      typeName = "UNKNOWN";
      break;
    default:
      typeName = "unknown " + networkType;
    }

    return typeName;
  }
  
  //---------------------------------------------------------------------------------------------
  // test if network is a 2G type (unknown type is read from the phone)
  private boolean isSlowNetwork(int networkType)
  {
    // Type 0 (unknown) is re-read from the telephony service before the check.
    if ( networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN ) networkType = telephonyManager.getNetworkType();
    return networkType == TelephonyManager.NETWORK_TYPE_1xRTT
        ||  networkType == TelephonyManager.NETWORK_TYPE_EDGE  
        ||  networkType == TelephonyManager.NETWORK_TYPE_EVDO_0
        ||  networkType == TelephonyManager.NETWORK_TYPE_GPRS;
  }

  //---------------------------------------------------------------------------------------------
  // map data connection state code to text
  static String dataStateName(int state)
  {
    String stateName;
    switch (state)
    {
    case TelephonyManager.DATA_DISCONNECTED:
      stateName = "disconnected";
      break;
    case TelephonyManager.DATA_CONNECTING:
      stateName = "connecting";
      break;
    case TelephonyManager.DATA_CONNECTED:
      stateName = "connected";
      break;
    case TelephonyManager.DATA_SUSPENDED:
      stateName = "suspended";
      break;
    default:
      stateName = "unknown";
      break;
    }
    return stateName + " (" + state + ")";
  }

  //---------------------------------------------------------------------------------------------
  // start an MMAP location request in a worker thread, or clear the MMAP display if ids are missing
  void requestMmapLocation(int countryCode, int networkId, int areaId, int cellId, boolean useGsm)
  {
    // A -1 area or cell id means the ids are unknown. No request is sent and the MMAP line and
    // marker are cleared instead.
    if (areaId != -1 && cellId != -1)
    {
      MmapRequestTask requestTask = new MmapRequestTask(this, countryCode, networkId, areaId, cellId, useGsm);
      if (debugEnabled)
      {
        String requestText = useGsm
            ? "MCC " + countryCode + " MNC " + networkId + " LAC " + areaId + " CID " + cellId + " gsm"
            : "MCC " + countryCode + " SID " + networkId + " NID " + areaId + " BID " + cellId + " cdma";
        Log.w("mmapRequestLocation", requestText);
      }
      new Thread(requestTask).start();
    } else {
      mmapStatus = -1;
      showMmapLine(mmapStatus, useGsm);
      showMmapOverlay(false, bearingIndex);
      if (mmapOverlayItem != null)
      {
        overlayLayer.removeItem(mmapOverlayItem);
      }
      mmapOverlayItem = null;
    }
  }

  //---------------------------------------------------------------------------------------------
  // read an MMAP response: header, status, and on success the location and record flag
  int readMmapData(InputStream input)
  {
    try
    {
      DataInputStream dataInput = new DataInputStream(input);
      short headerShort = dataInput.readShort();
      byte headerByte = dataInput.readByte();
      // A header mismatch is only logged; parsing continues and the status is still read.
      if (headerShort != mmapKeyA || headerByte != mmapKeyB)
      {
        Log.e("ReadMmapData", "MMAP n1r n2r " + headerShort + " " + headerByte + " versus " + mmapKeyA + " " + mmapKeyB);
      }
      mmapStatus = dataInput.readInt();
      // Only status 0 is followed by location fields: microdegree latitude, microdegree longitude,
      // then a record flag. Any other status leaves the previous mmapLatitude and mmapLongitude in
      // place.
      if (mmapStatus == 0)
      {
        int latE6 = dataInput.readInt();
        int lonE6 = dataInput.readInt();
        mmapLatitude = latE6 / 1E6;
        mmapLongitude = lonE6 / 1E6;
        mmapRecordFlag = dataInput.readInt();
      }
      return mmapStatus;
    }
    catch (Throwable e)
    {
      // Rethrows checked IOExceptions unchanged without declaring them, so a stream failure
      // reaches the worker thread as-is.
      throw sneakyThrow(e);
    }
  }

  //---------------------------------------------------------------------------------------------
  // write an MMAP location request
  void writeMmapData(OutputStream output, int countryCode, int networkId, int areaId, int cellId, boolean useGsm)
  {
    try
    {
      // Request type is 3 for GSM and 4 for CDMA. It becomes 5 whenever the stored gsmCid field
      // exceeds 16 bits, a check made on that field rather than on the cellId argument.
      mmapRequestType = useGsm ? 3 : 4;
      if (gsmCid > 65535)
      {
        mmapRequestType = 5;
      }
      // The fields must be written in exactly this order and with these widths; the reply parser
      // in readMmapData expects the matching layout.
      DataOutputStream dataOutput = new DataOutputStream(output);
      dataOutput.writeShort(mmapKeyA);
      dataOutput.writeLong(0L);
      dataOutput.writeUTF("en");
      dataOutput.writeUTF("Galaxy Note 3");
      dataOutput.writeUTF("1.0");
      dataOutput.writeUTF("Web");
      dataOutput.writeByte(mmapKeyB);
      dataOutput.writeInt(0);
      dataOutput.writeInt(0);
      dataOutput.writeInt(mmapRequestType);
      dataOutput.writeUTF("");
      dataOutput.writeInt(cellId);
      dataOutput.writeInt(areaId);
      // A negative network id (such as an MNC of -1 from an unparsed operator code) is sent as 0.
      dataOutput.writeInt(networkId < 0 ? 0 : networkId);
      dataOutput.writeInt(countryCode);
      dataOutput.writeInt(-1);
      dataOutput.writeInt(0);
      dataOutput.flush();
    }
    catch (Throwable e)
    {
      throw sneakyThrow(e);
    }
  }

  //---------------------------------------------------------------------------------------------
  // find the first non-loopback IPv4 address of the local interfaces
  private String findLocalIp()
  {
    try
    {
      Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
      while (networkInterfaces.hasMoreElements())
      {
        Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
        while (inetAddresses.hasMoreElements())
        {
          InetAddress address = inetAddresses.nextElement();
          if (!address.isLoopbackAddress())
          {
            localIp = address.getHostAddress();
            // Only addresses containing a dot (IPv4) are returned; IPv6 addresses are skipped, and
            // null means none was found.
            if (localIp.indexOf('.') >= 0)
            {
              return localIp;
            }
          }
        }
      }
    }
    catch (SocketException e)
    {
      Log.e("getAndroidIP", "SockedException in getting local IP " + e);
    }
    return null;
  }

  //---------------------------------------------------------------------------------------------
  // decode the hex digits of an LTE cell id into a number, or -1 if it doesn't fit the pattern
  private static int decodeLteCellId(int cellId)
  {
    int[] digits = new int[6];
    // Subtracts the part above bit 8 rounded down to a multiple of 1000, so only the remainder of
    // (cellId >>> 8) modulo 1000 stays above the low byte. For 0x012305, 0x123 = 291 is below 1000
    // and nothing is removed.
    int value = cellId - ((cellId >>> 8) / 1000 * 1000 << 8);
    for (int index = 0; index < 6; index++)
    {
      digits[index] = value & 0xF;
      value >>>= 4;
    }
    // Reassembles the low byte of each hex digit pair as decimal-looking digits, and returns -1
    // unless hex digits 1 and 5 are zero. Example: 0x012305 has digits (low first) 5,0,3,2,1,0,
    // which gives 1<<12 | 5<<8 | 2<<4 | 3 = 0x1523.
    return digits[5] == 0 && digits[1] == 0 ? digits[4] << 12 | digits[0] << 8 | digits[3] << 4 | digits[2] : -1;
  }

  //---------------------------------------------------------------------------------------------
  // throw an exception object without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable exceptionObject ) throws T {
    // Generic erasure makes this cast unchecked, so any Throwable escapes as if unchecked. The
    // RuntimeException return type only lets callers write "throw sneakyThrow(e)", and the method
    // never actually returns.
    throw (T) exceptionObject;
  }

} // end of CellTracker Activity class
