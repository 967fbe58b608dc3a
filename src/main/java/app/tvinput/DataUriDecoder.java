/*
 * Returns the text that follows "base64," in a data URI, or an empty string when there is no such
 * marker or matching throws.
 */
package app.tvinput;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DataUriDecoder implements Callable {
    public final MediaExecutor service;
    public final String dataUri;

    public final Object call() {
        String str = this.dataUri;

        service.getClass();
        String str2 = "";
        try {
            // Extracts the payload following "base64,"
            Matcher matcher = Pattern.compile("((?<=base64,).*\\s*)", 40).matcher(str);
            if (matcher.find()) {
                return matcher.group().toString();
            }
        } catch (Exception ignored) {
        }
        return str2;
    }

    public DataUriDecoder(MediaExecutor mediaExecutor, String dataUri) {
        service = mediaExecutor;
        this.dataUri = dataUri;
    }
}
