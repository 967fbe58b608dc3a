/*
 * Describes one card in a channel row: either a fixed action card with its own layout, or a card
 * for one channel that keeps a reference to it.
 */
package app.menu.rows;

import com.solrorio.tv.R;

import com.solrorio.tv.data.Channel;

public final class ChannelsRowItem {
	/**
	 * The fixed cards use negative ids, so they should not clash with ids taken from real
	 * channels.
	 */
	public static final ChannelsRowItem GUIDE_CARD = new ChannelsRowItem(-1L, R.layout.menu_card_guide);
	public static final ChannelsRowItem CHANNEL_LIST_CARD = new ChannelsRowItem(-11L, R.layout.menu_card_channel_list);
	public static final ChannelsRowItem SEARCH_CARD = new ChannelsRowItem(-7L, R.layout.menu_card_search);
	public static final ChannelsRowItem SETUP_CARD = new ChannelsRowItem(-2L, R.layout.menu_card_setup);
	public static final ChannelsRowItem DVR_CARD = new ChannelsRowItem(-3L, R.layout.menu_card_dvr);
	public static final ChannelsRowItem VOD_CARD = new ChannelsRowItem(-8L, R.layout.menu_card_vod);
	public static final ChannelsRowItem FAV_ADD_CARD = new ChannelsRowItem(-9L, R.layout.menu_card_fav_add);
	public static final ChannelsRowItem FAV_DEL_CARD = new ChannelsRowItem(-10L, R.layout.menu_card_fav_del);
	public static final ChannelsRowItem APP_LINK_CARD = new ChannelsRowItem(-4L, R.layout.menu_card_app_link);
	public static final ChannelsRowItem UP_CARD = new ChannelsRowItem(-5L, R.layout.menu_card_up);
	public static final ChannelsRowItem DOWN_CARD = new ChannelsRowItem(-6L, R.layout.menu_card_down);

	public final long itemId;
	public final int layoutId;
	/**
	 * Null for every fixed card; only the channel constructor sets it.
	 */
	public Channel channel;

	/**
	 * The channel must not be null, because its id is read before anything else runs; every
	 * channel card shares one layout.
	 */
	public ChannelsRowItem(Channel channel) {
		this(channel.getId(), R.layout.menu_card_channel);
		this.channel = channel;
	}

	/**
	 * Used for the fixed cards, or for any card that is tied to no channel.
	 */
	public ChannelsRowItem(long itemId, int layoutId) {
		this.itemId = itemId;
		this.layoutId = layoutId;
		this.channel = null;
	}

	@Override
	public String toString() {
		return "ChannelsRowItem{itemId=" + itemId + ", layoutId=" + layoutId + ", channel=" + channel + "}";
	}
}
