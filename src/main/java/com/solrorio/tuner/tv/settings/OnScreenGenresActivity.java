/*
 * Shows a right-edge side panel of selectable genres for the channel currently open in
 * PlaybackQuickSettingsActivity. onCreate reads the TITLE extra and captures that channel. onStart
 * first sets an empty adapter, then builds one GenreSelectionItem per catalog genre that has a
 * key, and swaps in an adapter with those items. loadGenres supplies the channel's saved genres
 * from its internal provider data, and the same array goes to every item, along with one shared
 * settings list.
 */
package com.solrorio.tuner.tv.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.widget.VerticalGridView;

import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.galmetix.media.tv.companionlibrary.model.ChannelModelData;
import com.solrorio.tuner.util.ChannelImporter;
import com.solrorio.tuner.util.GenreCatalog;
import com.solrorio.tuner.util.ToastHelper;
import com.solrorio.tv.R;

import java.util.ArrayList;

import app.settings.ui.GenreSelectionItem;
import app.settings.ui.SidePanelAdapter;

public class OnScreenGenresActivity extends Activity {
	/**
	 * Only the first activity created fills this field, and nothing here clears it. onStart reads
	 * genre labels through it.
	 */
	public static OnScreenGenresActivity instance;
	public VerticalGridView gridView;
	public String title;
	public static TextView titleView;
	public ChannelInfo channel;
	public String[] genres;
	public ToastHelper helper;

	public OnScreenGenresActivity() {
		getClass().getSimpleName();
		new ArrayList<>();
	}
	
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {actionBar.hide();}

		if (instance == null) {instance = this;}
		setContentView(R.layout.activity_quick_settings);

		helper = new ToastHelper(this);

		//  Get arguments
		Intent intent = getIntent();
		title = intent.getStringExtra("TITLE");
		//  Set up UI
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getString(R.string.processing));

		try {
			// The channel is captured once at creation, so loadGenres in onStart works with this
			// value rather than a later one.
			channel = PlaybackQuickSettingsActivity.currentChannel;
		} catch (Exception e) {e.printStackTrace();}
	}

	@Override
	public final void onStart() {
		super.onStart();

		//  Set up UI elements
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
		params.width = getResources().getDimensionPixelSize(R.dimen.side_panel_width);
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		gridView = ((VerticalGridView) findViewById(R.id.list));
		// A placeholder adapter with no items is shown while the genre list is built, and it is
		// replaced at the end of onStart.
		gridView.setAdapter(new GenreAdapter(OnScreenGenresActivity.this, null));
		gridView.requestFocus();
		final ArrayList items = new ArrayList<>();
		ArrayList settings = new ArrayList<>();

		//  Add genres to list
		try {
			titleView.setText(title);
			genres = GenreCatalog.getGenres(instance);
			String[] chosenGenres = loadGenres();
			for (int x = 0; x < genres.length; x++) {
				String sett = null;
				// Only indexes 0 to 17 have a key in genreKeys, so with 20 genre labels, indexes
				// 18 and 19 get no item.
				if (x >= 0  &&  x < 18) {
					sett = GenreCatalog.genreKeys[x];
				}
				if (sett != null) {
					// Every item shares the same chosenGenres array and the same settings list, so
					// they all see one state.
					items.add(new GenreSelectionItem(this, genres[x], sett, chosenGenres, settings));
				}
			}
		} catch (Exception e) {
			// Any failure while building the list shows an error toast and finishes, and the
			// return skips the adapter swap.
			Toast.makeText(this, R.string.toast_error_sorry, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		//  Set up UI elements
		WindowManager.LayoutParams params2 = getWindow().getAttributes();
		params2.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
		params2.width = getResources().getDimensionPixelSize(R.dimen.side_panel_width);
		params2.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params2);

		gridView = ((VerticalGridView) findViewById(R.id.list));
		// The placeholder is replaced by an adapter holding the built items, and focus moves to
		// the list for D-pad use.
		gridView.setAdapter(new GenreAdapter(OnScreenGenresActivity.this, items));
		gridView.requestFocus();
	}
	
	// Returns a String[] with the appropriate list of Genres for this channel
	public final String[] loadGenres() {
		// If the get or parse below throws, k is still this 18-slot array of nulls, and because
		// its length is above zero it is returned as is.
		String[] k = new String[18];
		try {
			// A missing channel, missing provider data or missing channel_genres entry gives an
			// empty array, with nothing logged.
			if (channel == null  ||  channel.getInternalProviderData() == null  ||  channel.getInternalProviderData().get("channel_genres") == null) {
				return new String[0];
			}
			// The stored value is a single string, which ChannelImporter.parseStringArray turns
			// into the array of genre entries.
			k = ChannelImporter.parseStringArray((String) channel.getInternalProviderData().get("channel_genres"));
		} catch (ChannelModelData.MissingParamException f) {
		} catch (Exception g) {g.printStackTrace();}
		// A null or zero-length parse result becomes an empty array, so callers never receive
		// null.
		if (k != null  &&  k.length > 0) {
			return k;
		}
		return new String[0];
	}

	public static final class GenreAdapter extends SidePanelAdapter {
		/**
		 * Adds nothing to SidePanelAdapter; the items list is passed through unchanged.
		 */
		public GenreAdapter(Activity activity, ArrayList items) {super(activity, items);}
	}
}
