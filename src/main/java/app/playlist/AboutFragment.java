package app.playlist;

import android.app.ApplicationErrorReport;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.util.HttpClientFactory;
import com.solrorio.tuner.util.AppUtils;
import com.solrorio.tv.R;

import java.util.ArrayList;

/**
 * Screen with the app version and plan label (Premium or Basic) in the title, and licence and
 * privacy-policy actions.
 */
public class AboutFragment extends androidx.leanback.app.e0_2 {
    public String versionInfo;
    public static boolean premium;

    public AboutFragment() {
        this.versionInfo = "";
    }

    @Override
    public final int G() {
        return R.style.Theme_Leanback_GuidedStep;
    }

    @Override
    public final androidx.leanback.widget.j0_2.a_2 A() {
        HttpClientFactory.getInstance();
        versionInfo = HttpClientFactory.getVersionInfo(getContext());
        HttpClientFactory.getInstance();
        Context context = getContext();

        // If the package lookup fails, versionName becomes an empty string instead of keeping an
        // older value.
        try {
            HttpClientFactory.versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            context.getPackageName();
            HttpClientFactory.versionName = "";
        }

        String premiumText = premium ? "Premium" : "Basic";
        String title = getString(R.string.about_title) + " " + premiumText;
        String details = getString(R.string.about_description, versionInfo);
        return new androidx.leanback.widget.j0_2.a_2(title, details, null, null);
    }

    @Override
    public final void C(androidx.leanback.widget.k0_2 action) {
        long actionId = action.a;
        androidx.fragment.app.t_2 activity;
        String url;
        // 123 and 124 match the ids given to the actions in x(). Any other id, including the -4
        // set on the builder action, falls to the last branch and finishes the activity.
        if (actionId == 123L) {
            activity = this.getActivity();
            url = "https://project.example/docs/opensource.html";
            AppUtils.showWebPage(activity, url);
        } else if (actionId == 124L) {
            activity = this.getActivity();
            url = "https://project.example/docs/privacy.html";
            AppUtils.showWebPage(activity, url);
        } else if (actionId == 125L) {
            // The report is stamped with the current time and carries the own package name as both
            // package and process name.
            Intent intent = new Intent("android.intent.action.APP_ERROR");
            ApplicationErrorReport report = new ApplicationErrorReport();
            report.packageName = report.processName = this.getContext().getPackageName();
            report.time = System.currentTimeMillis();
            report.type = ApplicationErrorReport.TYPE_CRASH;
            intent.putExtra(Intent.EXTRA_BUG_REPORT, report);
            intent.setClassName("com.google.android.feedback", "com.google.android.feedback.FeedbackActivity");
            this.startActivityForResult(intent, 0);
        } else {
            this.requireActivity().finish();
        }
    }

    @Override
    public final void x(ArrayList actions) {
        final androidx.leanback.widget.k0_2.a_2 builder = new androidx.leanback.widget.k0_2.a_2(this.getActivity());
        this.getActivity();
        final androidx.leanback.widget.k0_2 openSource = new androidx.leanback.widget.k0_2();
        openSource.a = 123L;
        openSource.c = "Open Source Licenses";
        openSource.g = null;
        openSource.d = null;
        openSource.h = null;
        openSource.b = null;
        openSource.i = 0;
        // Both actions get identical settings here; only id and title differ. Change them together
        // to keep the rows alike.
        openSource.j = 524289;
        openSource.k = 524289;
        openSource.l = 1;
        openSource.m = 1;
        openSource.f = 112;
        openSource.n = 0;
        openSource.o = null;
        actions.add(openSource);
        this.getActivity();
        final androidx.leanback.widget.k0_2 privacyPolicy = new androidx.leanback.widget.k0_2();
        privacyPolicy.a = 124L;
        privacyPolicy.c = "Privacy Policy";
        privacyPolicy.g = null;
        privacyPolicy.d = null;
        privacyPolicy.h = null;
        privacyPolicy.b = null;
        privacyPolicy.i = 0;
        privacyPolicy.j = 524289;
        privacyPolicy.k = 524289;
        privacyPolicy.l = 1;
        privacyPolicy.m = 1;
        privacyPolicy.f = 112;
        privacyPolicy.n = 0;
        privacyPolicy.o = null;
        actions.add(privacyPolicy);
        // This id reaches C() through the else branch, so choosing this action closes the screen.
        builder.d(-4L);
        actions.add(builder.p());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // premium is static, so all instances share the value last read here, and A() builds its
        // title from that shared flag.
        premium = PrefsHelper.isPremium(getActivity());
    }
}
