/*
 * Signs a user in with email and password through Firebase Authentication on a leanback
 * guided-step screen. onCreate adds SignInStepFragment as the root step on a fresh start and
 * stores the FirebaseAuth instance and any signed-in user in static fields that the fragment
 * reads. The fragment offers editable email and password actions and a sign-in action. Clicking an
 * editable action copies its text into a field, and the sign-in action checks both fields before
 * starting an asynchronous sign-in whose callback updates currentUser and shows a toast.
 */
package com.solrorio.tuner.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.solrorio.tv.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;

public class AuthenticationActivity extends Activity {

    /**
     * Static and shared; the fragment's onDestroy dismisses it and resets it to null.
     */
    public static ProgressDialog progressDialog;

    /**
     * Set in onCreate and again after a successful sign-in; it is null while nobody is signed in.
     */
    public static FirebaseUser currentUser;

    public static FirebaseAuth firebaseAuth;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            GuidedStepFragment.addAsRoot(this, new SignInStepFragment(), android.R.id.content);
        }
        // Assigned on every creation, including recreation, because the fragment's click handler
        // calls it directly.
        firebaseAuth = FirebaseAuth.getInstance();
        currentUser = firebaseAuth.getCurrentUser();
    }

    public static final class SignInStepFragment extends GuidedStepFragment {
        /**
         * Both fields stay empty until their action is clicked, so typed text that was never
         * committed through a click is treated as empty.
         */
        public String password = "";
        public String email = "";
        /**
         * The email check comes first, so when both fields are empty only the empty-username toast
         * appears.
         */
        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            // The values 21, 22 and 2 must match the ids given in onCreateActions(); change both
            // places together.
            if (action.getId() == 21) {
                email = action.getDescription().toString();
            }
            if (action.getId() == 22) {
                password = action.getDescription().toString();
            }
            if (action.getId() == 2) {
                if (email.length() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.pref_title_empty_username), Toast.LENGTH_SHORT).show();
                } else if (password.length() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.pref_title_empty_password), Toast.LENGTH_SHORT).show();
                } else {
                    // Sign-in is asynchronous, and the outcome arrives later in onComplete.
                    firebaseAuth
                            .signInWithEmailAndPassword(email, password)
                            .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        // The fragment may be detached by the time the callback
                                        // runs, in which case getActivity() returns null and no
                                        // toast is shown.
                                        if (getActivity() != null) {
                                            Toast.makeText(getActivity(), "Success!!!", Toast.LENGTH_SHORT).show();
                                        }
                                        // Refreshes the static user so the activity-level field
                                        // reflects the new sign-in.
                                        currentUser = firebaseAuth.getCurrentUser();
                                        String uid = currentUser.getUid();
                                        long creationTimestamp = currentUser.getMetadata().getCreationTimestamp();
                                        long lastSignInTimestamp = currentUser.getMetadata().getLastSignInTimestamp();
                                        String providerId = currentUser.getProviderId();
                                        String tenantId = currentUser.getTenantId();
                                    } else {
                                        if (getActivity() != null) {
                                            Toast.makeText(getActivity(), "Failed", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                    // Shown right after the request is started, before onComplete runs, so it
                    // appears whatever the outcome.
                    Toast.makeText(getActivity(), "Welcome!", Toast.LENGTH_SHORT).show();
                }
            }

        }

        @Override
        public final int onProvideTheme() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.label_emailpassword);
            String breadcrumb = getString(R.string.auth_message);
            String description = "";
            Drawable icon = getActivity().getDrawable(R.drawable.ic_installed);
            // Guidance takes title, description, breadcrumb and icon, so the auth message fills
            // the description slot and the empty string fills the breadcrumb.
            return new GuidanceStylist.Guidance(title, breadcrumb, description, icon);
        }

        @Override
        public final void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction.Builder emailBuilder = new GuidedAction.Builder(getActivity());
            emailBuilder.id(21L);
            emailBuilder.title(getString(R.string.hint_email));
            emailBuilder.descriptionEditable(true);
            GuidedAction mEmail = emailBuilder.build();
            GuidedAction.Builder passwordBuilder = new GuidedAction.Builder(getActivity());
            passwordBuilder.id(22L);
            passwordBuilder.title(getString(R.string.hint_password));
            passwordBuilder.descriptionEditable(true);
            // The password variation masks the typed text in the editable description.
            passwordBuilder.descriptionEditInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            GuidedAction mPassword = passwordBuilder.build();
            GuidedAction.Builder signInBuilder = new GuidedAction.Builder(getActivity());
            signInBuilder.id(2L);
            signInBuilder.title(getString(R.string.sign_in));
            GuidedAction mSignIn = signInBuilder.build();
            // The actions appear in the order added: email, password, then sign-in.
            actions.add(mEmail);
            actions.add(mPassword);
            actions.add(mSignIn);
        }
        @Override
        public final void onDestroy() {

            // The dialog is static, so destroying the fragment dismisses whatever dialog was
            // stored and clears the field for the next use.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            super.onDestroy();
        }
    }
}
