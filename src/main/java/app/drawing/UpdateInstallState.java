package app.drawing;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The downloaded update and where its installation stands, stored as JSON under prefs
 * app-update/installation (read back by Closer.parseUpdateInfo).
 */
public final class UpdateInstallState {
    public final String token;
    public final long versionCode;
    public final String versionName;
    public final String filename;
    public final String release;
    public final String phase;
    public final int sessionId;
    public final String message;
    public final boolean reported;
    public final String confirmation;

    public UpdateInstallState(String token, long versionCode, String versionName, String filename, String release, String phase, int sessionId, String message, boolean reported, String confirmation) {
        this.token = token;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.filename = filename;
        this.release = release;
        this.phase = phase;
        this.sessionId = sessionId;
        this.message = message;
        this.reported = reported;
        this.confirmation = confirmation;
    }

    /**
     * A copy with new values. Bit i of keep set keeps field i of state (0 token, 1 versionCode, 2
     * versionName, 3 filename, 4 release, 5 phase, 6 sessionId, 7 message, 8 reported, 9
     * confirmation); fields 1 to 4 are always kept.
     */
    public static UpdateInstallState copy(UpdateInstallState state, String token, String phase, int sessionId, String message, boolean reported, String confirmation, int keep) {
        return new UpdateInstallState((keep & 1) != 0 ? state.token : token, state.versionCode, state.versionName, state.filename, state.release,
                (keep & 32) != 0 ? state.phase : phase, (keep & 64) != 0 ? state.sessionId : sessionId, (keep & 128) != 0 ? state.message : message,
                (keep & 256) != 0 ? state.reported : reported, (keep & 512) != 0 ? state.confirmation : confirmation);
    }

    public final String toJson() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("token", token);
        map.put("code", versionCode);
        map.put("version", versionName);
        map.put("filename", filename);
        map.put("release", release);
        map.put("phase", phase);
        map.put("session", sessionId);
        map.put("message", message);
        map.put("reported", reported);
        map.put("confirmation", confirmation);
        return new JSONObject(map).toString();
    }
}
