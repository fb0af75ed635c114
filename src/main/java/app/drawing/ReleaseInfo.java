/*
 * Immutable record of one app release: version code and name, download URL, SHA-256 text, size in
 * bytes and notes. toJson writes these fields with a fixed package name into a JSON string.
 * equals, hashCode and toString each cover every field.
 */
package app.drawing;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReleaseInfo {
    public final long versionCode;
    public final String versionName;
    public final String url;
    public final String sha256;
    public final long size;
    public final String notes;

    public ReleaseInfo(long versionCode, String versionName, String url, String sha256, long size, String notes) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.url = url;
        this.sha256 = sha256;
        this.size = size;
        this.notes = notes;
    }

    public final String toJson() throws JSONException {
        // JSONObject.put with a null value removes the key, so a null string field is simply
        // absent from the output.
        String string = new JSONObject().put("package", "com.example.xyhonecad").put("versionCode", this.versionCode).put("versionName", this.versionName).put("url", this.url).put("sha256", this.sha256).put("size", this.size).put("notes", this.notes).toString();
        // getClass is called only to force a null check on the result; the string is returned
        // unchanged.
        string.getClass();
        return string;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReleaseInfo)) {
            return false;
        }
        ReleaseInfo other = (ReleaseInfo) obj;
        // Assumes the four string fields of this object are non-null, since equals is called on
        // them directly.
        return this.versionCode == other.versionCode && this.versionName.equals(other.versionName) && this.url.equals(other.url) && this.sha256.equals(other.sha256) && this.size == other.size && this.notes.equals(other.notes);
    }

    @Override
    public final int hashCode() {
        // This is the 31-multiplier chain over the fields in declaration order, ending as (h*31 +
        // size)*31 + notes. It covers exactly the fields equals compares, so equal releases hash
        // equally.
        return this.notes.hashCode() + (Long.hashCode(this.size) + (((Long.hashCode(this.versionCode) * 31 + this.versionName.hashCode()) * 31 + this.url.hashCode()) * 31 + this.sha256.hashCode()) * 31) * 31;
    }

    @Override
    public final String toString() {
        return "Release(versionCode=" + this.versionCode + ", version=" + this.versionName + ", url=" + this.url + ", sha256=" + this.sha256 + ", size=" + this.size + ", notes=" + this.notes + ")";
    }
}
