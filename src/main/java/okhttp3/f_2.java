package okhttp3;

import java.io.IOException;

/**
 * Receives an enqueued call's outcome, either an IOException or a Response.
 */
public interface f_2 {
    void onFailure(e call, IOException exception);

    void onResponse(e call, Response response);
}
