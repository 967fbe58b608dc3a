/*
 * Builds a leanback guided-step About screen whose title reports Premium or Basic and whose
 * description is formatted with version text from HttpClientFactory. onCreate reads the premium
 * flag before onCreateGuidance builds the header from it. onCreateActions adds two link actions
 * and one closing action, and onGuidedActionClicked dispatches on the action id. The two link ids
 * open web pages through AppUtils, 125 sends a crash-type bug report intent, and any other id
 * finishes the host activity.
 */
package app.playlist;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import java.util.List;

import android.app.ApplicationErrorReport;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import network.HttpClientFactory;
import com.solrorio.tuner.util.AppUtils;
import com.solrorio.tv.R;

import java.util.ArrayList;

public class AboutFragment extends GuidedStepSupportFragment {
    /**
     * Starts empty and is filled in onCreateGuidance, then used as the format argument of
     * about_description.
     */
    public String versionInfo;
    public static boolean premium;

    public AboutFragment() {
        this.versionInfo = "";
    }

    @Override
    public final int onProvideTheme() {
        return R.style.Theme_Leanback_GuidedStep;
    }

    @Override
    public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        HttpClientFactory.getInstance();
        // Must be read before the description is built, since getString formats about_description
        // with this value.
        versionInfo = HttpClientFactory.getVersionInfo(getContext());
        HttpClientFactory.getInstance();
        Context context = getContext();

        // The installed package's versionName goes into the static HttpClientFactory.versionName.
        // If the package lookup throws NameNotFoundException, the field is set to an empty string
        // rather than keeping an earlier value.
        try {
            HttpClientFactory.versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            context.getPackageName();
            HttpClientFactory.versionName = "";
        }

        String premiumText = premium ? "Premium" : "Basic";
        // Example: with premium true, the title is the about_title text followed by " Premium";
        // with false it ends in " Basic".
        String title = getString(R.string.about_title) + " " + premiumText;
        String details = getString(R.string.about_description, versionInfo);
        return new GuidanceStylist.Guidance(title, details, null, null);
    }

    @Override
    public final void onGuidedActionClicked(GuidedAction action) {
        long actionId = action.getId();
        FragmentActivity activity;
        String url;
        // 123 and 124 match the ids given to the actions in onCreateActions(). Any other id,
        // including the -4 set on the builder action, falls to the last branch and finishes the
        // activity.
        if (actionId == 123L) {
            activity = this.getActivity();
            url = "https://project.example/docs/opensource.html";
            AppUtils.showWebPage(activity, url);
        } else if (actionId == 124L) {
            activity = this.getActivity();
            url = "https://project.example/docs/privacy.html";
            AppUtils.showWebPage(activity, url);
        } else if (actionId == 125L) {
            // Builds a crash-type ApplicationErrorReport that uses this package as both package
            // and process name and is stamped with the current time. The report is attached as the
            // bug-report extra, and the intent targets a fixed feedback activity by class name.
            // startActivityForResult throws ActivityNotFoundException if that activity is not
            // installed.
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
    public final void onCreateActions(List actions, Bundle savedInstanceState) {
        // This builder gets no id or title here; only its click action is set further down, just
        // before it is built as the third action.
        final GuidedAction.Builder builder = new GuidedAction.Builder(this.getActivity());
        this.getActivity();
        final GuidedAction.Builder openSourceBuilder = new GuidedAction.Builder(getActivity());
        // The ids 123 and 124 must stay in step with the checks in onGuidedActionClicked, or a
        // click falls through to finishing the activity.
        openSourceBuilder.id(123L);
        openSourceBuilder.title("Open Source Licenses");
        openSourceBuilder.description(null);
        final GuidedAction openSource = openSourceBuilder.build();
        actions.add(openSource);
        this.getActivity();
        final GuidedAction.Builder privacyPolicyBuilder = new GuidedAction.Builder(getActivity());
        privacyPolicyBuilder.id(124L);
        privacyPolicyBuilder.title("Privacy Policy");
        privacyPolicyBuilder.description(null);
        final GuidedAction privacyPolicy = privacyPolicyBuilder.build();
        actions.add(privacyPolicy);
        // This id reaches onGuidedActionClicked() through the else branch, so choosing this action
        // closes the screen.
        builder.clickAction(-4L);
        actions.add(builder.build());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // premium is static, so all instances share the value last read here, and
        // onCreateGuidance() builds its title from that shared flag.
        premium = PrefsHelper.isPremium(getActivity());
    }
}
