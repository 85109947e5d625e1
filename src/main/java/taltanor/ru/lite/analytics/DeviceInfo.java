/*
 * Static helpers that describe the device and the app build for diagnostic strings and
 * registration payloads. Each method catches its own exceptions and returns a fixed fallback
 * string or zero, so callers get a value rather than an exception. The version code and version
 * name are constants returned here, not values read from the package manager.
 */
package taltanor.ru.lite.analytics;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

@SuppressWarnings({"deprecation", "WeakerAccess"})
public class DeviceInfo {

    // Returns 0 if reading the SDK level throws.
    private static int sdkVersion() {
        try {
            return Build.VERSION.SDK_INT;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String deviceInfoString() {
        try {
            return " {os:" + System.getProperty("os.version") + ":sdk:" + Build.VERSION.SDK
                    + ":device:" + Build.DEVICE + ":model:" + Build.MODEL + ":product:" + Build.PRODUCT
                    + ":vc:" + versionCode() + ":vn:" + versionName() + ":lite" + "} ";
        } catch (Exception e) {
            return " {error:error_dev_info} ";
        }
    }

    // Returns "device_id_null" when the lookup throws, for example when the context is null.
    public static String androidId(Context c) {
        try {
            return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return "device_id_null";
        }
    }

    private static String deviceName() {
        try {
            return Build.PRODUCT + "+" + Build.MODEL;
        } catch (Exception e) {
            return "undefinded";
        }
    }

    public static String appId() {
        return "YOUR_APP_ID";
    }

    // Builds the JSON object by string concatenation. androidId catches its own failures, so this
    // fallback, which keeps only the platform and app fields, covers exceptions raised elsewhere.
    public static String buildDeviceJson(Context c) {
        try {
            String vn = versionName();
            int vc = versionCode();
            return "{\"platform\":\"android\",\"app\":\"" + appId() + "\",\"version_nika\":\"" + vn
                    + "\",\"version_koda\":\"" + vc + "\",\"sdk\":\"" + sdkVersion()
                    + "\",\"name\":\"" + deviceName() + "\",\"device_id\":\"" + androidId(c) + "\"}";
        } catch (Exception e) {
            return "{\"platform\":\"android\",\"app\":\"YOUR_APP_ID\"}";
        }
    }

    private static int versionCode() {
        return 144;
    }

    private static String versionName() {
        return "9.1.2.21";
    }
}
