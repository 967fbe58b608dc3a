package androidx.media3.exoplayer;

import android.text.TextUtils;

import com.android.billingclient.api.SkuDetails;
import com.solrorio.tv.R;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.AnalyticsDeferredProxy;
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbHandler;
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbSource;
import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * One instance serves several callback interfaces, and the method called decides how b is cast.
 * Only onSkuDetailsResponse reads a: 1 means b is a ContributeFragment, any other value a
 * PremiumFragment. A mismatched b fails with ClassCastException.
 */
public final class i0_2 implements util.ListenerSet.EventInvoker, billing.SkuDetailsResponseListener, sync.SynchronizationGuard.CriticalSection, BreadcrumbSource, Continuation {
    // Selects which target the billing response is applied to.
    public final int a;
    // Callback target; its type depends on the interface being served.
    public final Object b;

    public i0_2(Object target, int kind) {
        this.a = kind;
        this.b = target;
    }

    @Override
    public final void onSkuDetailsResponse(com.android.billingclient.api.c_2 result, ArrayList skuDetailsList) {
        // Items are processed only when result.a is zero and the list is non-null. Otherwise the
        // ready flag keeps whatever value it had, and the error shows only if that value is false.
        switch (this.a) {
            case 1:
                app.playlist.ContributeFragment contributeFragment = (app.playlist.ContributeFragment) this.b;
                if (result.a == 0 && skuDetailsList != null) {
                    Iterator it = skuDetailsList.iterator();
                    while (it.hasNext()) {
                        SkuDetails skuDetails = (SkuDetails) it.next();
                        // Each SKU id maps to a fixed action id (201 to 204). A lookup result of
                        // zero or below leaves that action untouched and the SKU does not count as
                        // ready.
                        if (skuDetails.c().equals("ctv.contribute1")) {
                            // Any exception here, including a null activity from getActivity(), is
                            // swallowed. The SKU then never marks ready, and the loop moves on to
                            // the remaining items.
                            try {
                                int position = contributeFragment.findActionPosition(201L);
                                if (position > 0) {
                                    androidx.leanback.widget.k0_2 action = contributeFragment.actions.get(position);
                                    action.c = skuDetails.d();
                                    action.d = ((JSONObject) skuDetails.b).optString("description") + "\n" + skuDetails.b() + " " + skuDetails.a();
                                    action.h(true);
                                    contributeFragment.getActivity().runOnUiThread(new app.playlist.DelayedWidgetCall(contributeFragment, position));
                                    contributeFragment.ready = true;
                                    // Once a SKU has matched and applied, skip the later id
                                    // comparisons for this item.
                                    continue;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        if (skuDetails.c().equals("ctv.contribute2")) {
                            try {
                                int position = contributeFragment.findActionPosition(202L);
                                if (position > 0) {
                                    androidx.leanback.widget.k0_2 action = contributeFragment.actions.get(position);
                                    action.c = skuDetails.d();
                                    action.d = ((JSONObject) skuDetails.b).optString("description") + "\n" + skuDetails.b() + " " + skuDetails.a();
                                    action.h(true);
                                    contributeFragment.getActivity().runOnUiThread(new app.playlist.SelectItemRunnable(contributeFragment, position));
                                    contributeFragment.ready = true;
                                    continue;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        if (skuDetails.c().equals("ctv.contribute3")) {
                            try {
                                int position = contributeFragment.findActionPosition(203L);
                                if (position > 0) {
                                    androidx.leanback.widget.k0_2 action = contributeFragment.actions.get(position);
                                    action.c = skuDetails.d();
                                    action.d = ((JSONObject) skuDetails.b).optString("description") + "\n" + skuDetails.b() + " " + skuDetails.a();
                                    action.h(true);
                                    contributeFragment.getActivity().runOnUiThread(new app.playlist.UpdateItemRunnable(contributeFragment, position));
                                    contributeFragment.ready = true;
                                    continue;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        if (skuDetails.c().equals("ctv.contribute4")) {
                            try {
                                int position = contributeFragment.findActionPosition(204L);
                                if (position > 0) {
                                    androidx.leanback.widget.k0_2 action = contributeFragment.actions.get(position);
                                    action.c = skuDetails.d();
                                    action.d = ((JSONObject) skuDetails.b).optString("description") + "\n" + skuDetails.b() + " " + skuDetails.a();
                                    action.h(true);
                                    contributeFragment.getActivity().runOnUiThread(new app.playlist.RefreshItemRunnable(contributeFragment, position));
                                    // This is the last comparison, so no continue is needed.
                                    contributeFragment.ready = true;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                // The flag is set only here and never cleared. If an earlier response set it, a
                // failed response shows no error.
                if (!contributeFragment.ready) {
                    contributeFragment.showBuyError();
                    return;
                }
                return;
            default:
                app.playlist.PremiumFragment premiumFragment = (app.playlist.PremiumFragment) this.b;
                if (result.a == 0 && skuDetailsList != null) {
                    Iterator it2 = skuDetailsList.iterator();
                    while (it2.hasNext()) {
                        SkuDetails skuDetails2 = (SkuDetails) it2.next();
                        // optString yields an empty string for a missing key. The trial line is
                        // therefore added only when the SKU has a non-empty freeTrialPeriod and
                        // the fragment has trials enabled.
                        String freeTrialText = (TextUtils.isEmpty(((JSONObject) skuDetails2.b).optString("freeTrialPeriod")) || !premiumFragment.freeTrialEnabled) ? "" : "\n" + premiumFragment.getString(R.string.billing_free_trial_title);
                        // The cancellation hint is appended to every subscription description,
                        // with or without a trial.
                        String cancelText = "\n" + premiumFragment.getString(R.string.billing_cancel_subscription);
                        if (skuDetails2.c().equals("sub.ctv.month")) {
                            try {
                                int position = premiumFragment.findActionPosition(193L);
                                if (position > 0) {
                                    androidx.leanback.widget.k0_2 action = premiumFragment.actions.get(position);
                                    action.c = skuDetails2.d();
                                    action.d = skuDetails2.b() + " " + skuDetails2.a() + " / " + premiumFragment.getString(R.string.billing_month) + freeTrialText + cancelText;
                                    action.h(true);
                                    premiumFragment.requireActivity().runOnUiThread(new app.playlist.RefreshStepTask(premiumFragment, position));
                                    premiumFragment.subscriptionReady = true;
                                    continue;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        if (skuDetails2.c().equals("sub.ctv.year")) {
                            try {
                                int position = premiumFragment.findActionPosition(194L);
                                if (position > 0) {
                                    androidx.leanback.widget.k0_2 action = premiumFragment.actions.get(position);
                                    action.c = skuDetails2.d();
                                    action.d = skuDetails2.b() + " " + skuDetails2.a() + " / " + premiumFragment.getString(R.string.billing_year) + freeTrialText + cancelText;
                                    action.h(true);
                                    // requireActivity throws when the fragment is detached. The
                                    // inner catch keeps that failure from skipping
                                    // subscriptionReady, so the action counts as ready even if the
                                    // UI refresh could not be posted.
                                    try {
                                        premiumFragment.requireActivity().runOnUiThread(new app.playlist.RefreshStepTaskB(premiumFragment, position));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    premiumFragment.subscriptionReady = true;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                // The error appears only when no subscription SKU could be applied, in this or an
                // earlier response.
                if (premiumFragment.subscriptionReady) {
                    return;
                }
                premiumFragment.showBuyError();
                return;
        }
    }

    @Override // com.google.android.gms.tasks.Continuation
    public final Object then(Task task) {
        // b must be a SessionReportingCoordinator when this instance serves as a Continuation.
        return SessionReportingCoordinator.a((SessionReportingCoordinator) this.b, task);
    }

    @Override // sync.SynchronizationGuard.CriticalSection
    public final Object execute() {
        scheduling.WorkInitializer initializer = (scheduling.WorkInitializer) this.b;
        // Every context the store reports as active is scheduled again. The critical section has
        // no result, so null is returned.
        for (runtime.TransportContext context : initializer.store.loadActiveContexts()) {
            initializer.scheduler.schedule(context, 1);
        }
        return null;
    }

    @Override // util.ListenerSet.EventInvoker
    public final void invoke(Object listener) {
        ((app.bundle.MediaPlayer.Listener) listener).onIsPlayingChanged(((o1_2) this.b).k());
    }

    @Override // com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbSource
    public final void registerBreadcrumbHandler(BreadcrumbHandler breadcrumbHandler) {
        // b must be an AnalyticsDeferredProxy when this instance serves as a BreadcrumbSource.
        AnalyticsDeferredProxy.c((AnalyticsDeferredProxy) this.b, breadcrumbHandler);
    }
}
