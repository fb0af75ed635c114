package app.drawing;

/**
 * Maps an install state to a "failed" copy whose message holds the title, the error code and, when
 * present, the detail.
 */
public final class ErrorDetailMapper implements z0.l_2 {
    public final String title;
    public final int code;
    public final String detail;

    public ErrorDetailMapper(String title, int code, String detail) {
        this.title = title;
        this.code = code;
        this.detail = detail;
    }

    @Override
    public final Object d(Object obj) {
        UpdateInstallState state = (UpdateInstallState) obj;
        String detail = this.detail;
        String detailLine = !h1.d_2.o0(detail) ? "\n系统详情：".concat(detail) : "";
        return UpdateInstallState.copy(state, null, "failed", 0, this.title + "\n错误码：" + this.code + detailLine, false, null, 607);
    }
}
