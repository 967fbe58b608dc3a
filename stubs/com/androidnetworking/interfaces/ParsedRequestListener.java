// Stand-in for the android-networking library (not on Maven Central): callback for a JSON reply
// parsed into an object.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface ParsedRequestListener<T> {
    void onResponse(T response);

    void onError(ANError error);
}
