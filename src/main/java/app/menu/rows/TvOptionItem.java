/*
 * Describes one option in the TV options menu. An option is built either from resource ids or from
 * a ready title and drawable, and the unused form is left at null or 0. It starts enabled and has
 * no subtitle.
 */
package app.menu.rows;

import android.graphics.drawable.Drawable;

import com.solrorio.tv.R;

public final class TvOptionItem {
	public static final TvOptionItem CLOSED_CAPTION = new TvOptionItem(R.string.options_item_closed_caption, 0, R.drawable.ic_tvoption_cc);
	public static final TvOptionItem DISPLAY_MODE = new TvOptionItem(R.string.options_item_display_mode, 1, R.drawable.ic_tvoption_aspect);
	public static final TvOptionItem PIP = new TvOptionItem(R.string.options_item_pip, 2, R.drawable.ic_tvoption_pip);
	public static final TvOptionItem MULTI_AUDIO = new TvOptionItem(R.string.options_item_multi_audio, 3, R.drawable.ic_tvoption_multi_track);
	/**
	 * Positions are set by hand and are not in declaration order: this one is 7, while SETTINGS
	 * below is 6 and 4 and 5 are never used.
	 */
	public static final TvOptionItem MULTI_SCREEN = new TvOptionItem(R.string.options_item_multi_screen, 7, R.drawable.ic_tvoption_multi_screen);
	public static final TvOptionItem UNLOCK_PREMIUM = new TvOptionItem(R.string.options_item_unlock_premium, 8, R.drawable.ic_tvoption_unlock);
	public static final TvOptionItem EPG_RELOAD = new TvOptionItem(R.string.options_item_epg_reload, 9, R.drawable.ic_tvoption_epg_reload);
	public static final TvOptionItem SETTINGS = new TvOptionItem(R.string.options_item_settings, 6, R.drawable.ic_settings);
	public static final TvOptionItem AUDIO_ONLY = new TvOptionItem(R.string.options_item_audio_only, 10, R.drawable.ic_audiotrack);
	public final int titleResId;
	public final String title;
	public final int position;
	public final int iconResId;
	public Drawable icon;
	public boolean enabled;
	public String subtitle;

	/**
	 * Resource form: title and icon stay null, so a reader has to load the text and drawable from
	 * the two ids.
	 */
	public TvOptionItem(int titleResId, int position, int drawableResId) {
		enabled = true;
		title = null;
		this.titleResId = titleResId;
		this.position = position;
		icon = null;
		iconResId = drawableResId;
	}

	/**
	 * Direct form: both resource ids are 0, so the title and icon must be used as given.
	 */
	public TvOptionItem(String title, int position, Drawable icon) {
		enabled = true;
		this.title = title;
		titleResId = 0;
		this.position = position;
		this.icon = icon;
		iconResId = 0;
	}
}
