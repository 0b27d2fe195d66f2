package unnamed;

import android.os.Build;

/**
 * Device fields for the device check, taken from android.os.Build. Without a Context there is no
 * TelephonyManager, so the IMEI is not known here and stays empty.
 */
public class DeviceInfo {

    public String getImei() {
        return "";
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getSerialNumber() {
        return Build.SERIAL;
    }
}
