package okhttp3;

import com.google.crypto.tink.shaded.protobuf.j1_2;

import java.util.List;

public interface o {

    public static final j1_2 N = new j1_2();

    /**
     * a is handed the cookies for a URL, and b returns the cookies for one.
     */
    void a(HttpUrl httpUrl, List<Cookie> cookies);

    List<Cookie> b(HttpUrl httpUrl);
}
