package app.drawing;

/**
 * Runs onDone only while key is still current in the sequencer, so work for a superseded load is
 * skipped.
 */
public final class PendingCheckTask implements z0.a_2 {

  public final LoadSequencer check;

  public final SessionKey key;

  public final DocumentLoadTask onDone;

  public PendingCheckTask(LoadSequencer check, SessionKey key, DocumentLoadTask onDone) {
    this.check = check;
    this.key = key;
    this.onDone = onDone;
  }

  @Override
  public Object a() {
    if (this.check.isCurrent(this.key)) {
      this.onDone.a();
    }
    return q0.f_2.c;
  }
}
