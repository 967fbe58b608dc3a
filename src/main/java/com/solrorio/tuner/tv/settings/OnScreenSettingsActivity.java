/*
 * Shows a right-edge side panel for choosing which XMLTV channel supplies the guide for the
 * current channel. onStart shows an empty list, then ChannelLoadTask loads the imported XMLTV
 * channels in the background and sorts them by display name. On the UI thread, the results become
 * one EpgSelectionItem each, and the item whose id equals the CURR_EPGID extra is checked. Its
 * adapter, divider, D-pad key interceptor and search watcher are then attached. If nothing loads,
 * the panel shows an error toast and closes.
 */
package com.solrorio.tuner.tv.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.solrorio.tuner.model.XMLChannel;
import com.solrorio.tuner.util.ChannelFileStore;
import com.solrorio.tv.R;

import java.util.ArrayList;
import java.util.Collections;

import options.RadioButtonOption;
import app.settings.ui.EpgSelectionItem;
import app.settings.ui.SettingsKeyListener;
import app.settings.ui.SettingsSearchWatcher;
import app.settings.ui.SidePanelAdapter;

public class OnScreenSettingsActivity extends Activity {
	/**
	 * Only the first activity created fills this field. The load task's onPreExecute reads its
	 * strings through it.
	 */
	public static OnScreenSettingsActivity instance;
	public String title;
	public static TextView titleView;
	public VerticalGridView gridView;
	public ChannelInfo channel;
	/**
	 * With no CURR_EPGID extra this is null, and since equals(null) is false, no item is checked.
	 */
	public String currentEpgId;
	public ChannelAdapter adapter;
	public EditText searchBox;
	public final String tag = getClass().getSimpleName();
	public ArrayList<XMLChannel> channels = new ArrayList<XMLChannel>();
	/**
	 * onStart can run again each time the activity returns, so onPostExecute clears this list
	 * before refilling it to keep entries from doubling.
	 */
	public final ArrayList items = new ArrayList<>();

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//  Hide the action bar
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {actionBar.hide();}

		if (instance == null) {instance = this;}
		setContentView(R.layout.activity_quick_set_epg);

		//  Get arguments
		Intent intent = getIntent();
		title = intent.getStringExtra("TITLE");
		currentEpgId = intent.getStringExtra("CURR_EPGID");

		//  Set up UI
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getString(R.string.processing));
	}

	@Override
	public final void onStart() {
		super.onStart();

		//  Set up UI elements
		final WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
		params.width = getResources().getDimensionPixelSize(R.dimen.side_panel_width);
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);

		searchBox = ((EditText) findViewById(R.id.edit_text));
		gridView = ((VerticalGridView) findViewById(R.id.list));
		// An empty adapter is shown while channels load off the UI thread.
		gridView.setAdapter(new ChannelAdapter(OnScreenSettingsActivity.this, null));

		//  Load channels from imported XMLTV files
		new ChannelLoadTask(this) {
			@Override
			public final void onPreExecute() {
				titleView.setText(instance.getString(R.string.processing));
			}
			//  Populate the list with the loaded channels
			@Override
			public final void onPostExecute(ArrayList<XMLChannel> ret) {
				// A null result means the load returned nothing or an empty list.
				if (ret != null) {
					OnScreenSettingsActivity.this.channels = ret;
					try {
						channel = PlaybackQuickSettingsActivity.currentChannel;
						titleView.setText(title);
						int currentEpgSelection = -1;
						items.clear();
						// Items are added in the same order as channels, so index y refers to the
						// same entry in both lists.
						for (int y = 0; y < OnScreenSettingsActivity.this.channels.size(); y++) {
							final int hash = OnScreenSettingsActivity.this.channels.get(y).getHashCode();
							final String cName = OnScreenSettingsActivity.this.channels.get(y).getDisplayName();
							final String cId = OnScreenSettingsActivity.this.channels.get(y).getId();
							items.add(new EpgSelectionItem(OnScreenSettingsActivity.this, cName, cId, hash));
							// For example, if the sorted ids are A, B and C and currentEpgId is C,
							// currentEpgSelection becomes 2. If several channels share the id, the
							// last one wins.
							if (OnScreenSettingsActivity.this.channels.get(y).getId().equals(currentEpgId)) {
								currentEpgSelection = y;
							}
						}
						if (currentEpgSelection > -1) {
							// Marks the matching item as checked, so the current guide source
							// appears selected when the list opens.
							RadioButtonOption current = ((RadioButtonOption) items.get(currentEpgSelection));
							current.setChecked(true);
						}
					} catch (Exception f) {
						// Any exception while building items, including a channel with a null id,
						// shows an error toast and finishes the activity.
						Toast.makeText(OnScreenSettingsActivity.this, R.string.toast_error_sorry, Toast.LENGTH_SHORT).show();
						finish();
						return;
					}

					//  Set up UI elements
					WindowManager.LayoutParams params = getWindow().getAttributes();
					params.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
					params.width = getResources().getDimensionPixelSize(R.dimen.side_panel_width);
					params.height = WindowManager.LayoutParams.MATCH_PARENT;
					getWindow().setAttributes(params);
					// Keeps the soft keyboard hidden when the panel opens, even though the search
					// box is on screen.
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

					//  Create and set the list adapter
					searchBox = ((EditText) findViewById(R.id.edit_text));
					gridView = ((VerticalGridView) findViewById(R.id.list));
					// Declares that item changes do not resize the list, so RecyclerView can skip
					// re-measuring it.
					gridView.setHasFixedSize(true);
					adapter = new ChannelAdapter(OnScreenSettingsActivity.this, items);
					gridView.setAdapter(adapter);

					// Handle D-pad items
					final DividerItemDecoration decoration = new DividerItemDecoration(OnScreenSettingsActivity.this, DividerItemDecoration.VERTICAL);
					gridView.addItemDecoration(decoration);
					// The plain key listener is cleared, and D-pad keys are routed through
					// SettingsKeyListener's intercept hook instead.
					gridView.setOnKeyListener(null);
					gridView.setOnKeyInterceptListener(new SettingsKeyListener(OnScreenSettingsActivity.this));

					//  Search listener
					final SettingsSearchWatcher watchie = new SettingsSearchWatcher(OnScreenSettingsActivity.this);
					// Each edit of the search box is passed to SettingsSearchWatcher, which holds
					// a reference to this activity.
					searchBox.addTextChangedListener(watchie);
				} else {
					// The long error toast reports that no XMLTV channels could be loaded, and the
					// panel closes.
					Toast.makeText(OnScreenSettingsActivity.this, getString(R.string.edit_channel_epg_error),  Toast.LENGTH_LONG).show();
					finish();
				}
			}
		}.execute();
	}

	public static class ChannelLoadTask extends AsyncTask<Void, Void, ArrayList<XMLChannel>> {
		public final Context context;
		public ArrayList<XMLChannel> channels = new ArrayList<XMLChannel>();

		public final ArrayList<XMLChannel> doInBackground(Void... params) {
			// Runs off the UI thread and reads the channels stored under "multi" by
			// ChannelFileStore.
			channels = ChannelFileStore.loadChannels(context, "multi");
			if (channels != null  &&  channels.size() > 0) {
				// Sorting by display name fixes the list order, which the selection index in
				// onPostExecute relies on.
				Collections.sort(channels, XMLChannel.DisplayNameComparator);
				return channels;
			}
			// A null or empty load becomes null, which onPostExecute treats as the error case.
			return null;
		}

		public ChannelLoadTask(Context context) {this.context = context;}
	}

	public static final class ChannelAdapter extends SidePanelAdapter {
		/**
		 * Adds nothing to SidePanelAdapter; the items list is passed through unchanged.
		 */
		public ChannelAdapter(Activity activity, ArrayList items) {super(activity, items);}
	}
	
}
