/*
 * Wraps the expiry string of an activation as a LicenseStatus value. Its equality, hash and text
 * form all depend only on that string.
 */
package app.drawing;

import app.license.LicenseStatus;

/** An activation result that carries the expiry string. */
public final class ExpiryResult extends LicenseStatus {
    public final String expiry;

    public ExpiryResult(String str) {
        this.expiry = str;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof ExpiryResult) {
                ExpiryResult ok = (ExpiryResult) obj;
                // Two results are equal exactly when their expiry strings are equal. A null expiry
                // makes both equals and hashCode throw NullPointerException.
                if (this.expiry.equals(ok.expiry)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.expiry.hashCode();
    }

    @Override
    public final String toString() {
        return "Ok(expiry=" + this.expiry + ")";
    }
}
