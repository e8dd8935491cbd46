/*
 * Holds one device's values as raw strings read from the device list, and formats temperature and
 * power for display.
 */
package app.device;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Locale;

public class Device implements Serializable {

    public String identifier;
    public int functionBitmask;
    public String productName;
    public String name = "---";
    public String present;
    public String state;
    public String power;
    public String celsius;
    public String offset;

    public String getTemperatureText() {
        if (!TextUtils.isEmpty(celsius) && !TextUtils.isEmpty(offset)) {
            // Both values are in tenths of a degree. For example, celsius 215 plus offset -5 gives
            // 210, shown as 21.0 °C. Text that is not a number throws NumberFormatException.
            int tempVal = Integer.parseInt(celsius) + Integer.parseInt(offset);
            return String.format(Locale.getDefault(), "%.1f \u00b0C", tempVal / 10.0);
        } else {
            return null;
        }
    }

    public String getPowerText() {
        if (!TextUtils.isEmpty(power)) {
            // For example, power 12345 gives 12.3 W.
            return String.format(Locale.getDefault(), "%.1f W", Integer.parseInt(power) / 1000.0);
        } else {
            return null;
        }
    }

}
