/*
 * An OkHttp interceptor that passes each request on unchanged and returns the response as it came.
 */
package app.json

import okhttp3.Interceptor
import okhttp3.Response

class PassThroughInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(chain.request())
    }
}
