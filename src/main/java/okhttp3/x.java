package okhttp3;

public interface x {
    /**
     * The chain exposes the call, the connection, the request and proceed().
     */
    Response intercept(a_2 chain);

    public interface a_2 {
        e call();

        k_2 connection();

        Response proceed(Request request);

        Request request();
    }
}
