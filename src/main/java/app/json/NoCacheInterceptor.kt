package app.json

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor that marks a response as not cacheable (Cache-Control and Pragma set to no-cache)
 * when it has no Cache-Control header or its Cache-Control already forbids caching.
 */
class NoCacheInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var response: Response = chain.proceed(chain.request())

        val cacheControl = response.header("Cache-Control")
        // Matching is a plain case-sensitive substring search on the raw header value.
        if (cacheControl == null || cacheControl.contains("no-store") || cacheControl.contains(
                "no-cache"
            ) ||
            cacheControl.contains("must-revalidate") || cacheControl.contains("max-age=0")
        ) {
            // Only the response handed back up the chain changes; the request sent is untouched.
            response = response.newBuilder()
                .removeHeader("Pragma")
                .header("Cache-Control", "no-cache")
                .header("Pragma", "no-cache")
                .build()
        }

        return response
    }
}
