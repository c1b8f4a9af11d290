/*
 * Declares a device-control API covering key events, rotation, date and time, brightness, power,
 * system properties, navigation and status bar lockdown, USB, NFC, Bluetooth pairing and package
 * updates. It also holds int result codes, broadcast action and extra names, and nested enums for
 * USB function, battery health, screen-off timeout and IO mode. Every constructor and method body
 * here throws a RuntimeException and runs no other logic. The constants and enum constants are the
 * only members that work at runtime. Code calling the methods compiles against these signatures
 * but gets that exception if it runs against these bodies.
 */
package android.hardware;

import android.bluetooth.BluetoothDevice;

import java.util.Locale;

public class IOManager {
   /**
    * Int result codes with 0 for success. No body here returns them, and as compile-time constants
    * their values are inlined into any class that reads them, so a changed value needs those
    * classes recompiled.
    */
   public static final int ERR_SUCCESS = 0;
   public static final int ERR_PWD_NOT_VALID = 1;
   public static final int ERR_PWD_TOO_LONG = 2;
   public static final int ERR_PWD_AUTHENTICATED = 3;
   public static final int ERR_PWD_ENCRYPT = 4;
   public static final int ERR_PWD_SAME_AS_OLD = 5;
   public static final int ERR_PWD_DECRYPT = 5;
   /**
    * A length limit of 64. No method body in this class compares anything against it.
    */
   public static final int MAX_PWD_LENGTH = 64;
   /**
    * A broadcast action name and an extra key, then three int outcome codes 0, 1 and 2. Like the
    * codes above, these are compile-time constants inlined into callers.
    */
   public static final String ACTION_APP_UPDATE_STATUS = "android.app.upgrade.status";
   public static final String EXTRA_APP_INSTALL_RESULT = "result";
   public static final int UPDATE_APK_SUCCESS = 0;
   public static final int UPDATE_APK_FILEPATH_CONTENT_ERROR = 1;
   public static final int UPDATE_APK_FAILURE = 2;
   /**
    * A second action name and an extra key. Code matching intents has to use these exact strings.
    */
   public static final String ACTION_OS_UPDATE_FAILURE = "android.os.update.failure";
   public static final String EXTRA_ERROR_MESSAGE = "errmsg";

   /**
    * Package-private, so only classes in android.hardware can call this constructor, and its body
    * throws. No instance can be made through it, which leaves the instance methods with no
    * receiver obtainable from this class.
    */
   IOManager() {
      throw new RuntimeException("Stub!");
   }

   public void sendKeyEvent(int keyCode) {
      throw new RuntimeException("Stub!");
   }

   public void sendKeyEventEx(String inputString) {
      throw new RuntimeException("Stub!");
   }

   public boolean isAutoRotation() {
      throw new RuntimeException("Stub!");
   }

   public void setRotation(boolean enable) {
      throw new RuntimeException("Stub!");
   }

   public void autoSetDateTime(boolean enable) {
      throw new RuntimeException("Stub!");
   }

   public boolean isDateTimeAuto() {
      throw new RuntimeException("Stub!");
   }

   public int getVersion() {
      throw new RuntimeException("Stub!");
   }

   public void goToSleep() {
      throw new RuntimeException("Stub!");
   }

   public void wakeUp() {
      throw new RuntimeException("Stub!");
   }

   public void powerOff(int mode) {
      throw new RuntimeException("Stub!");
   }

   /**
    * The arguments run day, month, year. All three are int, so a call with them in another order
    * still compiles.
    */
   public boolean setDate(int day, int month, int year) {
      throw new RuntimeException("Stub!");
   }

   public boolean set24Hour(boolean enable) {
      throw new RuntimeException("Stub!");
   }

   public boolean is24Hour() {
      throw new RuntimeException("Stub!");
   }

   public boolean setTime(int hr, int min) {
      throw new RuntimeException("Stub!");
   }

   /**
    * Overloaded on String and int. The compiler picks the overload from the argument's static
    * type: an int value selects the index form and a String selects the name form.
    */
   public boolean setZone(String zoneStr) {
      throw new RuntimeException("Stub!");
   }

   public boolean setZone(int zoneIndex) {
      throw new RuntimeException("Stub!");
   }

   public String[] getZoneList() {
      throw new RuntimeException("Stub!");
   }

   public String getZone() {
      throw new RuntimeException("Stub!");
   }

   public String getTime() {
      throw new RuntimeException("Stub!");
   }

   public boolean setScreenBrightness(int value) {
      throw new RuntimeException("Stub!");
   }

   public int getScreenBrightness() {
      throw new RuntimeException("Stub!");
   }

   public int writeValueToFile(String param1, int param2) {
      throw new RuntimeException("Stub!");
   }

   /**
    * The only static methods. With the constant fields, they are the only members that can be
    * called without an instance, though their bodies throw as well.
    */
   public static boolean getSystemProperties(String inputString) {
      throw new RuntimeException("Stub!");
   }

   public static String getSystemPropertyString(String inputString) {
      throw new RuntimeException("Stub!");
   }

   public String getOSImageVersion() {
      throw new RuntimeException("Stub!");
   }

   public String getAndroidSecurtiyPatchLevel() {
      throw new RuntimeException("Stub!");
   }

   public void updateSystemImage(String path) {
      throw new RuntimeException("Stub!");
   }

   public void disableSoftwareKeyboard(boolean enable) {
      throw new RuntimeException("Stub!");
   }

   public boolean isSoftwareKeyboardDisabled() {
      throw new RuntimeException("Stub!");
   }

   public String getBluetoothMacAddress() {
      throw new RuntimeException("Stub!");
   }

   public void disableHomeButtonOnNaviBar(boolean bIsDisable) {
      throw new RuntimeException("Stub!");
   }

   public void disableRecentButtonOnNaviBar(boolean bIsDisable) {
      throw new RuntimeException("Stub!");
   }

   public void disableSwipeDownGestureOnStatusBar(boolean disable) {
      throw new RuntimeException("Stub!");
   }

   public boolean isHomeButtonDisabled() {
      throw new RuntimeException("Stub!");
   }

   public boolean isRecentButtonDisabled() {
      throw new RuntimeException("Stub!");
   }

   public boolean isSwipeDownGestureDisabled() {
      throw new RuntimeException("Stub!");
   }

   /**
    * Returns BATTERY_HEALTH. The order of its constants, declared below, does not follow the
    * quality order their names suggest.
    */
   public BATTERY_HEALTH getBatteryHealthLevel() {
      throw new RuntimeException("Stub!");
   }

   public boolean enableNFC(boolean enable) {
      throw new RuntimeException("Stub!");
   }

   /**
    * SCREEN_OFF_TIMEOUT also contains two error constants besides the durations, so a switch over
    * a value from getScreenOffTimeout has to cover those as well.
    */
   public boolean setScreenOffTimeout(IOManager.SCREEN_OFF_TIMEOUT timeout) {
      throw new RuntimeException("Stub!");
   }

   public IOManager.SCREEN_OFF_TIMEOUT getScreenOffTimeout() {
      throw new RuntimeException("Stub!");
   }

   public String readWifiCountryCode() {
      throw new RuntimeException("Stub!");
   }

   public boolean updatePackage(String path) {
      throw new RuntimeException("Stub!");
   }

   public boolean isPackageInstalled(String strPackageName) {
      throw new RuntimeException("Stub!");
   }

   public String getPackageVersion(String strPackageName) {
      throw new RuntimeException("Stub!");
   }

   public boolean setDefaultLocale(Locale locale) {
      throw new RuntimeException("Stub!");
   }

   public Locale getPrimaryLocale() {
      throw new RuntimeException("Stub!");
   }

   public boolean isStatusbarDisabled() {
      throw new RuntimeException("Stub!");
   }

   public boolean disableStatusBar(boolean bCheckDisable) {
      throw new RuntimeException("Stub!");
   }

   public boolean isADBDebuggingEnabled() {
      throw new RuntimeException("Stub!");
   }

   public boolean setADBDebuggingEnabled(boolean enable) {
      throw new RuntimeException("Stub!");
   }

   public boolean isDevelopmentSettingsEnabled() {
      throw new RuntimeException("Stub!");
   }

   public boolean setDevelopmentSettingsEnabled(boolean enable) {
      throw new RuntimeException("Stub!");
   }

   public void disAllowSafeBoot(boolean flag) {
      throw new RuntimeException("Stub!");
   }

   public boolean isSafeBootAllowed() {
      throw new RuntimeException("Stub!");
   }

   public boolean setSearchPackagesSuspended(boolean isSuspend) {
      throw new RuntimeException("Stub!");
   }

   /**
    * Default functions have both a setter and a getter, while current functions are only read.
    */
   public void setDefaultUsbFunctions(IOManager.USB_FUNCTION functionMask) {
      throw new RuntimeException("Stub!");
   }

   public IOManager.USB_FUNCTION getDefaultUsbFunctions() {
      throw new RuntimeException("Stub!");
   }

   public IOManager.USB_FUNCTION getCurrentUsbFunctions() {
      throw new RuntimeException("Stub!");
   }

   public boolean handleNextPairingRequest(BluetoothDevice remoteDeivce, String pin) {
      throw new RuntimeException("Stub!");
   }

   /**
    * Declared order gives ordinal() 0 for USB_FUNCTION_NONE through 4 for USB_FUNCTION_TETHERING.
    * getValue and forValue are the int mapping this enum offers, but both throw, so only name(),
    * ordinal() and valueOf work here.
    */
   public static enum USB_FUNCTION {
      USB_FUNCTION_NONE,
      USB_FUNCTION_MIDI,
      USB_FUNCTION_MTP,
      USB_FUNCTION_PTP,
      USB_FUNCTION_TETHERING;

      public int getValue() {
         throw new RuntimeException("Stub!");
      }

      public static IOManager.USB_FUNCTION forValue(int usbvalue) {
         throw new RuntimeException("Stub!");
      }
   }

   /**
    * EXCELLENT is declared after POOR, so ordinal() or compareTo cannot be used to rank health
    * from worst to best.
    */
   public static enum BATTERY_HEALTH {
      UNKNOWN,
      GOOD,
      FAIR,
      POOR,
      EXCELLENT;
   }

   /**
    * Ordinals 0 and 1 are the two error constants, and SCR_OFF_NEVER is 2. SCR_OFF_15S through
    * SCR_OFF_30_MINS follow in ascending length, so ordinal order matches duration only among
    * those seven.
    */
   public static enum SCREEN_OFF_TIMEOUT {
      ERROR_GET_SCR_OFF_TIMEOUT,
      ERROR_UNKNOWN_TIMEOUT_VALUE,
      SCR_OFF_NEVER,
      SCR_OFF_15S,
      SCR_OFF_30S,
      SCR_OFF_1_MINS,
      SCR_OFF_2_MINS,
      SCR_OFF_5_MINS,
      SCR_OFF_10_MINS,
      SCR_OFF_30_MINS;
   }

   /**
    * Two values, INPUT and OUTPUT. No method signature in this class takes or returns this enum.
    */
   public static enum IO_MODE {
      INPUT,
      OUTPUT;
   }
}
