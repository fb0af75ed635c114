package formatting;

import kotlin.jvm.functions.Function1;

/**
 * Text parts of ModelFileNames. Kind 14 turns a byte into two lower-case hex digits; kind 15 turns
 * a key part into "length:part", so parts joined without a separator still give distinct keys.
 */
public final class KeyPartFormatter implements Function1 {
    public final int kind;

    public KeyPartFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object item) {
        if (kind == 14) {
            return String.format("%02x", (Byte) item);
        }
        String part = (String) item;
        return part.length() + ":" + part;
    }
}
