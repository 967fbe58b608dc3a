package okhttp3;

public interface k_2 {
    /**
     * The only query this interface offers is the protocol in use.
     */
    Protocol protocol();
}
