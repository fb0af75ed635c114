/*
 * Deferred callback that runs onDone only if the LoadSequencer still reports key as current, so
 * work for a superseded load is dropped. It returns Unit in both cases.
 */
package app.drawing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PendingCheckTask implements Function0 {

  public final LoadSequencer check;

  public final SessionKey key;

  public final DocumentLoadTask onDone;

  public PendingCheckTask(LoadSequencer check, SessionKey key, DocumentLoadTask onDone) {
    this.check = check;
    this.key = key;
    this.onDone = onDone;
  }

  @Override
  public Object invoke() {
    if (this.check.isCurrent(this.key)) {
      this.onDone.invoke();
    }
    return Unit.INSTANCE;
  }
}
