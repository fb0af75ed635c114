package app.drawing;

import kotlin.jvm.functions.Function1;

/**
 * Maps an install state to its next step carrying a text: kind 1 a "failed" copy with the text as
 * message, kind 2 a "confirming" copy with the text as the installer's confirmation intent URI.
 */
public final class InstallStep implements Function1 {
    public final String text;
    public final int kind;

    public InstallStep(String text, int kind) {
        this.text = text;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        UpdateInstallState state = (UpdateInstallState) obj;
        switch (this.kind) {
            case 1:
                return UpdateInstallState.copy(state, null, "failed", 0, this.text, false, null, 607);
            default:
                return UpdateInstallState.copy(state, null, "confirming", 0, null, false, this.text, 479);
        }
    }
}
