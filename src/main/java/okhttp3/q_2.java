/*
 * Declares a host-name-to-addresses lookup, b, alongside a shared CommonUtils constant O.
 */
package okhttp3;

import app.wellafen.CommonUtils;

import java.net.InetAddress;
import java.util.List;

public interface q_2 {

    public static final CommonUtils O = new CommonUtils();

    List<InetAddress> b(String hostname);
}
