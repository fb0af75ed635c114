/*
 * Maps an UpdateInstallState to a copy with status "failed" and a message made of the title and an
 * error-code line. A system-detail line is added only when detail is not blank, so code 3 with a
 * blank detail gives just two lines.
 */
package app.drawing;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class ErrorDetailMapper implements Function1 {
    public final String title;
    public final int code;
    public final String detail;

    public ErrorDetailMapper(String title, int code, String detail) {
        this.title = title;
        this.code = code;
        this.detail = detail;
    }

    @Override
    public final Object invoke(Object obj) {
        UpdateInstallState state = (UpdateInstallState) obj;
        String detail = this.detail;
        String detailLine = !StringsKt.isBlank(detail) ? "\n系统详情：".concat(detail) : "";
        return UpdateInstallState.copy(state, null, "failed", 0, this.title + "\n错误码：" + this.code + detailLine, false, null, 607);
    }
}
