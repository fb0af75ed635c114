package relay;

/** Passes a result code and its value on to a receiver. */
public final class ResultRelay {
    public final Receiver receiver;

    public ResultRelay(Receiver receiver) {
        this.receiver = receiver;
    }

    public interface Receiver {
        void deliver(int code, Object value);
    }
}
