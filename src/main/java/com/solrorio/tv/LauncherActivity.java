/*
 * Trampoline activity that launches an Intent passed in its extras and finishes. With the
 * request-result flag set it waits for that activity's result and passes it back to its own
 * caller; otherwise it reports RESULT_OK straight away. When no activity can handle the Intent, it
 * returns RESULT_CANCELED with an error message attached.
 */
package com.solrorio.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import java.util.Objects;

public class LauncherActivity extends Activity{
    private final static int REQUEST_CODE=100;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent destIntent = getIntent().getParcelableExtra("com.solrorio.tv.LauncherActivity.INTENT");
        boolean requestResult = getIntent().getBooleanExtra("com.solrorio.tv.LauncherActivity.REQUEST_RESULT", false);
        try{
            if (requestResult) {
                // This activity stays open until onActivityResult relays the outcome.
                startActivityForResult(destIntent, REQUEST_CODE);
            } else {
                startActivity(destIntent);
                setResult(Activity.RESULT_OK);
                finish();
            }
        } catch(ActivityNotFoundException e){
        	Objects.toString(destIntent);
            // The error text rides on the destination Intent, which becomes the result data sent
            // back to the caller.
            destIntent.putExtra("com.solrorio.tv.LauncherActivity.ErrorMessage", getResources().getString(R.string.msg_missing_app));
            setResult(Activity.RESULT_CANCELED, destIntent);
            finish();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards any result unchanged without checking requestCode, since only one request is
        // ever started.
        setResult(resultCode, data);
        finish();
    }
}
