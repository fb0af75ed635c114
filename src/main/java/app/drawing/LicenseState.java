package app.drawing;

import app.license.LicenseStatus;

import com.lantavan.xyhonecad.MainActivity;

/** Whether this device holds a licence that verifies. */
public final class LicenseState {
    private LicenseState() {
    }

    /** The own package keeps the licence the server sent, other builds the code typed in. */
    public static boolean isActivated(MainActivity activity) {
        String license = activity.getSharedPreferences("xyhone", 0).getString(PackageCheck.isOwnPackage(activity) ? "online_license" : "license", null);
        return license != null && LicenseStatus.verify(activity, activity.deviceId(), license) instanceof ExpiryResult;
    }
}
