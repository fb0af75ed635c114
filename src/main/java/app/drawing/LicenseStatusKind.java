/*
 * Fixed license-status values that carry no data. Each value is one shared instance, and with no
 * equals override they compare by identity.
 */
package app.drawing;

import app.license.LicenseStatus;

// 不带附加数据的授权状态取值。
public final class LicenseStatusKind extends LicenseStatus {
	public static final LicenseStatusKind ACTIVE = new LicenseStatusKind();
	public static final LicenseStatusKind EXPIRED = new LicenseStatusKind();
	public static final LicenseStatusKind PENDING = new LicenseStatusKind();
	public static final LicenseStatusKind UNKNOWN = new LicenseStatusKind();
}
