/*
 * Immutable value holding the parameters of one stock request: index, distance, margin, epoch,
 * revision, serial and two flags. equals and hashCode cover all eight fields.
 */
package app.drawing;

public final class StockRequest {
	public final int index;
	public final float distance;
	public final double margin;
	public final long epoch;
	public final long revision;
	public final boolean complete, finalOnly;
	public final long serial;

	/**
	 * The parameters put serial before finalOnly, which differs from the field declaration order,
	 * so callers pass serial as the seventh argument and finalOnly as the eighth.
	 */
	public StockRequest(
			int index,
			float distance,
			double margin,
			long epoch,
			long revision,
			boolean complete,
			long serial,
			boolean finalOnly) {
		this.index = index;
		this.distance = distance;
		this.margin = margin;
		this.epoch = epoch;
		this.revision = revision;
		this.complete = complete;
		this.serial = serial;
		this.finalOnly = finalOnly;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof StockRequest)) return false;
		StockRequest that = (StockRequest) other;
		// Float.compare and Double.compare treat NaN as equal to itself and distinguish 0.0 from
		// -0.0, which keeps equals consistent with Float.hashCode and Double.hashCode below.
		return index == that.index
				&& Float.compare(distance, that.distance) == 0
				&& Double.compare(margin, that.margin) == 0
				&& epoch == that.epoch
				&& revision == that.revision
				&& complete == that.complete
				&& serial == that.serial
				&& finalOnly == that.finalOnly;
	}

	@Override
	public int hashCode() {
		// Uses the usual 31-multiplier fold over the same eight fields that equals checks, so
		// equal requests always produce equal hashes.
		int result = Integer.hashCode(index);
		result = 31 * result + Float.hashCode(distance);
		result = 31 * result + Double.hashCode(margin);
		result = 31 * result + Long.hashCode(epoch);
		result = 31 * result + Long.hashCode(revision);
		result = 31 * result + Boolean.hashCode(complete);
		result = 31 * result + Long.hashCode(serial);
		result = 31 * result + Boolean.hashCode(finalOnly);
		return result;
	}

	@Override
	public String toString() {
		return "StockRequest(index=" + index + ", distance=" + distance + ", margin=" + margin + ", epoch=" + epoch + ", revision=" + revision + ", complete=" + complete + ", serial=" + serial + ", finalOnly=" + finalOnly + ")";
	}
}
