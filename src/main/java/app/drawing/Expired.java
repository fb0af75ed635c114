/*
 * License status for an expired license, carrying the expiry text and comparing by it. expiry must
 * be non-null, because equals and hashCode call methods on it.
 */
package app.drawing;

import app.license.LicenseStatus;

// 过期状态,附带到期时间。
public final class Expired extends LicenseStatus {
	public final String expiry;

	public Expired(String expiry) {
		this.expiry = expiry;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Expired)) return false;
		Expired other = (Expired) o;
		if (!expiry.equals(other.expiry)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		int result = expiry.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "Expired(expiry=" + expiry + ")";
	}
}
