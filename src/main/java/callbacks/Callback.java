package callbacks;

import app.drawing.UpdateInstallState;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/** Kind 3: records the new install session id held in the captured counter. */
public final class Callback implements Function1 {
    public final int kind;
    public final Object captured;

    public Callback(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public final Object invoke(Object obj) {
        return UpdateInstallState.copy((UpdateInstallState) obj, null, null, ((Ref.IntRef) this.captured).element, null, false, null, 959);
    }
}
