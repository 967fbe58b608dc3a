package okhttp3;

public interface m0_2 {
    /**
     * close takes a status code and reason, and both methods return a boolean result.
     */
    boolean close(int code, String reason);

    boolean send(String text);
}
