package axis;

import app.drawing.UpdateInstallState;

import kotlin.jvm.functions.Function1;

/**
 * Steps of the update installation, chosen by kind, each mapping an install state to its next
 * copy; warn fails a check.
 */
public final class InstallStateStep implements Function1 {
    public final int kind;

    public InstallStateStep(int kind) {
        this.kind = kind;
    }

    public static void warn(String message) {
        throw new IllegalStateException(message);
    }

    @Override
    public final Object invoke(Object obj) {
        UpdateInstallState state = (UpdateInstallState) obj;
        switch (this.kind) {
            case 23:
                // Session written, about to commit.
                return UpdateInstallState.copy(state, null, "installing", 0, null, false, null, 991);
            case 24:
                // The system confirmation has been opened.
                return UpdateInstallState.copy(state, null, "installing", 0, null, false, "", 479);
            case 25:
                return UpdateInstallState.copy(state, null, "permission", 0, null, false, null, 991);
            case 27:
                return UpdateInstallState.copy(state, null, "staging", 0, "", false, "", 95);
            case 28:
                // The failure has been shown.
                return UpdateInstallState.copy(state, null, null, 0, null, true, null, 767);
            case 29:
                return UpdateInstallState.copy(state, null, "failed", 0, "", false, null, 607);
            default:
                // 22 (the server has a newer build) and 26 (retry after a failure): back to a
                // ready package without a session, until the download dialog replaces it.
                return UpdateInstallState.copy(state, null, "ready", -1, "", false, "", 31);
        }
    }
}
