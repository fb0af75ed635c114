package app.license;

import android.content.Context;

import app.drawing.Expired;
import app.drawing.ExpiryResult;
import app.drawing.LicenseStatusKind;

import com.lantavan.xyhonecad.Native;

/**
 * The result of a licence check: ExpiryResult, Expired or one of the LicenseStatusKind values.
 */
public abstract class LicenseStatus {

    /**
     * Asks the native core whether license is valid for deviceCode now. Its answer is "OK\t<expiry>",
     * "EXPIRED\t<expiry>", "CLOCK" (the clock was set back), "DISABLED" (the device is disabled),
     * "OFFLINE" (an online refresh is needed) or "BAD"; anything else counts as a wrong code.
     */
    public static LicenseStatus verify(Context context, String deviceCode, String license) {
        String answer = Native.instance.licenseCheck(license, deviceCode, System.currentTimeMillis());
        if (answer == null) {
            return LicenseStatusKind.PENDING;
        }
        int tab = answer.indexOf('\t');
        String word = tab < 0 ? answer : answer.substring(0, tab);
        String expiry = tab < 0 ? "" : answer.substring(tab + 1);
        switch (word) {
            case "OK":
                return new ExpiryResult(expiry);
            case "EXPIRED":
                return new Expired(expiry);
            case "CLOCK":
                return LicenseStatusKind.EXPIRED;
            case "DISABLED":
                return LicenseStatusKind.ACTIVE;
            case "OFFLINE":
                return LicenseStatusKind.UNKNOWN;
            default:
                return LicenseStatusKind.PENDING;
        }
    }
}
