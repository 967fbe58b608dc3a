/*
 * Shows a right-edge, full-height side panel where the user picks a channel number between 1 and
 * 10000. onCreate reads the TITLE and CURR_CHNO extras and shows a processing placeholder. onStart
 * takes the current channel from PlaybackQuickSettingsActivity, seeds the picker and hands the
 * picker and text view to ChannelNumberChangeListener and ChannelNumberClickListener, which work
 * with the chosen value. Any failure during setup shows an error toast and closes the panel.
 */
package com.solrorio.tuner.tv.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.solrorio.tuner.util.ToastHelper;
import com.solrorio.tv.R;

import java.util.ArrayList;

import app.settings.ui.ChannelNumberChangeListener;
import app.settings.ui.ChannelNumberClickListener;

public class OnScreenChNActivity extends Activity {
	/**
	 * Only the first activity created fills this field, and nothing here clears it. titleView, by
	 * contrast, is replaced on every onCreate.
	 */
	public static OnScreenChNActivity instance;
	public static TextView titleView;
	public ChannelInfo channel;
	public String title;
	public String channelNumberText;
	public ToastHelper helper;
	public String status = "no";
	/**
	 * 0 means no usable number was passed, so onStart leaves the picker at its own starting value.
	 */
	public int channelNumber = 0;

	public OnScreenChNActivity() {
		new ArrayList<>();
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		if (instance == null) {instance = this;}
		
		setContentView(R.layout.activity_quick_numbers);

		helper = new ToastHelper(this);

		//  Get arguments
		Intent intent = getIntent();
		title = intent.getStringExtra("TITLE");
		String channel_num = intent.getStringExtra("CURR_CHNO");
		try {
			// A missing extra passes null to parseInt, which throws NumberFormatException. That
			// exception is caught, so channelNumber stays 0.
			channelNumber = Integer.parseInt(channel_num);
		} catch (NumberFormatException e) {
			System.out.println("Could not parse " + e);
		}

		//  Set up UI
		titleView = (TextView) findViewById(R.id.title);
		// The placeholder stays until onStart swaps in the title.
		titleView.setText(getString(R.string.processing));
	}

	@Override
	public final void onStart() {
		super.onStart();

		//  Set up UI elements
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Anchors the window to the right edge at full height with the side panel's configured
		// width.
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
		params.width = getResources().getDimensionPixelSize(R.dimen.side_panel_width);
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);

		//  Get the current channel and set up the number picker
		try {
			// This reads a static field owned by another activity, so its value depends on what
			// that activity last stored.
			channel = PlaybackQuickSettingsActivity.currentChannel;

			titleView.setText(title);

			final TextView channelNumberTextView = (TextView) findViewById(R.id.tv);
			final NumberPicker np = (NumberPicker) findViewById(R.id.np);
			final Button button = (Button) findViewById(R.id.button1);

			np.setMinValue(1);
			np.setMaxValue(10000);
			// Holding a key steps the value every 10 ms, which lets the user cover the wide range
			// quickly.
			np.setOnLongPressUpdateInterval(10);
			// Only values inside the picker range are applied: 42 is shown, while 0 or 10001 leave
			// the picker where it started.
			if(channelNumber > 0 && channelNumber <= 10000){
				np.setValue(channelNumber);
			}
			// Wrapping lets the wheel move from 10000 straight to 1 and back.
			np.setWrapSelectorWheel(true);

			np.setOnValueChangedListener(new ChannelNumberChangeListener(this, channelNumberTextView));
			button.setOnClickListener(new ChannelNumberClickListener(this, channelNumberTextView, np));

		} catch (Exception e) {
			// On any setup exception the user sees a short error toast, the activity finishes, and
			// the return skips the layout step below.
			Toast.makeText(this, R.string.toast_error_sorry, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		//  Set up UI elements
		WindowManager.LayoutParams params2 = getWindow().getAttributes();
		// The same right-edge side-panel geometry is set again after the picker is wired up.
		params2.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
		params2.width = getResources().getDimensionPixelSize(R.dimen.side_panel_width);
		params2.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params2);
	}

}
