/*
 * Static helpers that finish two builder chains: one turns a GuidedAction.Builder into an action
 * appended to a caller's list, the other adds the last two query parameters to an HttpUrl.Builder
 * and builds the URL.
 */
package android.support.v4.media.session;

import androidx.leanback.widget.GuidedAction;

import java.util.List;

import okhttp3.HttpUrl;

/**
 * Shared helpers of the app's screens, kept where their callers look for them.
 */
public final class ScreenHelpers {
    private ScreenHelpers() {
    }

    /**
     * Gives the builder its click action id (a standard id such as -4, OK, also brings its
     * title), builds it and appends the action to actions.
     */
    public static void addAction(GuidedAction.Builder builder, long id, List actions) {
        // The id must be set before build(), because the built action takes the values the builder
        // holds at that moment.
        builder.clickAction(id);
        actions.add(builder.build());
    }

    /**
     * Adds the last two query parameters of a portal request and builds its URL.
     */
    public static HttpUrl finishRequestUrl(HttpUrl.Builder urlBuilder, String name1, String value1, String name2, String value2) {
        // addQueryParameter appends after any parameters already on the builder, such as the first
        // one from RequestUrls.startRequestUrl, so the query keeps that order.
        urlBuilder.addQueryParameter(name1, value1);
        urlBuilder.addQueryParameter(name2, value2);
        return urlBuilder.build();
    }
}
