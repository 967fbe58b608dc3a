/*
 * Base for a menu adapter over a list of app entries; subclasses provide the option items and
 * react when a row index is selected.
 */
package app.menu.rows;

import com.solrorio.tv.MainActivity;
import com.solrorio.tv.menu.MenuItemListAdapter;

import app.tv.registry.AppEntry;

import java.util.List;

public abstract class ChannelRowsMenu extends MenuItemListAdapter {
	/**
	 * Holds the list given to the constructor itself, so later changes to that list show up here.
	 */
	public final List<AppEntry> channels;

	public ChannelRowsMenu(MainActivity activity, List channels) {
		super(activity);
		this.channels = channels;
	}

	public abstract void selectRow(int paramInt);

	public abstract List<TvOptionItem> getMenuItems();
}
