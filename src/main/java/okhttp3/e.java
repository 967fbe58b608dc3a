package okhttp3;

import okhttp3.internal.connection.RealCall;

public interface e extends Cloneable {

    void cancel();

    /**
     * The outcome arrives through responseCallback, not as a return value.
     */
    void enqueue(f_2 responseCallback);

    Response execute();

    boolean isCanceled();

    Request request();

    public interface a_2 {
        RealCall a(Request request);
    }
}
