package app.iptv;

import android.content.Context;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.model.TvChannel;
import com.solrorio.tuner.util.IptvServiceLoader;
import com.solrorio.tuner.util.TokenCodec;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

import org.jellyfin.sdk.api.client.ApiClient;
import org.jellyfin.sdk.api.client.exception.InvalidContentException;
import org.jellyfin.sdk.api.client.exception.InvalidStatusException;
import org.jellyfin.sdk.api.client.exception.SecureConnectionException;
import org.jellyfin.sdk.api.client.exception.TimeoutException;
import org.jellyfin.sdk.api.operations.DynamicHlsApi;
import org.jellyfin.sdk.api.operations.ItemsApi;
import org.jellyfin.sdk.model.api.BaseItemDto;
import org.jellyfin.sdk.model.api.BaseItemDtoQueryResult;
import org.jellyfin.sdk.model.api.BaseItemKind;
import org.jellyfin.sdk.model.api.PlaybackInfoResponse;

import network.HttpClientFactory;
import support.ResultHolder;

/**
 * Loads the channel list of a Jellyfin server and resolves channel URLs to stream URLs.
 **/
public final class ChannelResolver {
	/**
	 * Logged-in client that loadChannels reads from; its serverUrl and accessToken are also packed
	 * into every channel URL it builds.
	 */
	public final JellyfinClient connection;

	public static String resolveStreamUrl(Context context, String url) {
		if (!url.startsWith("http://localhost/ch/")) {
			return "http://localhost/ERROR1";
		}

		if (!url.contains("|")) {
			return "http://localhost/ERROR2";
		}

		// Channel URLs carry mode|server|token|item id, encoded after the XCMDX marker
		String streamUrlHash;

		if (url.contains("XCMDX")) {
			// Only the text between the first and second bar is taken as the payload; the second
			// tokenizer returns that single token unchanged because it holds no bar.
			var tokenizer = new StringTokenizer(url, "|");
			tokenizer.nextToken();
			tokenizer = new StringTokenizer(tokenizer.nextToken(), "|");
			String su = null;

			try {
				su = TokenCodec.decode(tokenizer.nextToken());
			} catch (Exception e) {
				e.printStackTrace();
			}

			streamUrlHash = su;

			if (streamUrlHash == null || !streamUrlHash.contains("|")) {
				return "http://localhost/ERROR3";
			}
		} else {
			streamUrlHash = url;
		}

		var stStreamHash = new StringTokenizer(streamUrlHash, "|");
		stStreamHash.nextToken();
		streamUrlHash = stStreamHash.nextToken();
		stStreamHash.nextToken();
		String itemId = stStreamHash.nextToken();

		new IptvServiceLoader(context);
		IptvService service = IptvServiceLoader.getService(streamUrlHash);
		if (service == null) {
			return null;
		}

		// streamUrlHash is reused from here on to hold the username passed to loginForResult.
		url = service.getPlaylistUrl();
		streamUrlHash = service.getXcUsername();
		String password = service.getXcPassword();
		int intOption1 = service.getIntOption1();
		JellyfinClient connection;
		// A cached client is reused only when its serverUrl equals the service's playlist URL.
		// Otherwise a new client logs in and replaces the cache; if construction or login throws,
		// the cache is left unchanged.
		if (HttpClientFactory.getInstance().jellyfinClient == null || !HttpClientFactory.getInstance().jellyfinClient.serverUrl.equals(url)) {
			connection = null;

			try {
				connection = new JellyfinClient(context, url);
				connection.loginForResult(streamUrlHash, password);
				HttpClientFactory.getInstance().jellyfinClient = connection;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			connection = HttpClientFactory.getInstance().jellyfinClient;
		}

		String streamUrl = "";
		PlaybackInfoResponse playbackInfo = null;

		try {
			// Only the first media source is used, and its path becomes the direct stream URL.
			playbackInfo = connection.getPlaybackInfo(UUID.fromString(itemId));
			streamUrl = playbackInfo.getMediaSources().get(0).getPath();
			playbackInfo.getPlaySessionId();
			playbackInfo.getMediaSources().get(0).getLiveStreamId();
			playbackInfo.getMediaSources().get(0).getContainer();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// When the service's first integer option is 1, a master HLS playlist URL for the same
		// item and media source replaces the direct path. If that URL is null or any step throws,
		// the direct path, or "", is returned instead.
		if (intOption1 == 1) {
			try {
				UUID uuid = UUID.fromString(itemId);
				String mediaSourceId = playbackInfo.getMediaSources().get(0).getId();
				String masterUrl = new DynamicHlsApi(connection.apiClient)
						.getMasterHlsVideoPlaylistUrl(uuid, null, null, null, null, null, null, null, null, mediaSourceId, null,
						null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
						null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
						null, null, null, null, null, null, null, null, true);
				if (masterUrl != null) {
					streamUrl = masterUrl;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return streamUrl;
	}

	/**
	 * Exceptions from the folder query and channel paging propagate to the caller. A failure while
	 * building one channel only drops that channel.
	 */
	public ArrayList<TvChannel> loadChannels(boolean transcode) throws InvalidContentException, InvalidStatusException, SecureConnectionException, TimeoutException {
		ArrayList<TvChannel> channelList = new ArrayList<>();
		ArrayList<BaseItemDto> channelData = new ArrayList<>();
		// Maps each channel item id to the name of every inner folder that lists it; the multimap
		// keeps several names per id.
		Multimap<UUID, String> folderNames = ArrayListMultimap.create();

		ResultHolder result = new ResultHolder();
		List<BaseItemKind> includeItemTypes = Arrays.asList(BaseItemKind.COLLECTION_FOLDER);
		ApiClient apiClient = this.connection.apiClient;
		// The query response is written into result rather than returned, and is read back on the
		// next line as a BaseItemDtoQueryResult.
		new ItemsApi(apiClient)
				.getItems(apiClient.getUserId(), null, null, null, null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
				null, Integer.valueOf(0), Integer.valueOf(1000), null, null, null, null, null, null, includeItemTypes, null, null,
				null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, null, Boolean.TRUE, Boolean.TRUE, result);
		List<BaseItemDto> folders = ((BaseItemDtoQueryResult) result.getResult()).getItems();

		for (BaseItemDto item : folders) {
			if (item != null && item.getId() != null) {
				for (BaseItemDto inner : (List<BaseItemDto>) this.connection.getItems2(100, item.getId())) {
					// The inner folder's unplayed item count, or 100 when the folder, its user
					// data or the count is missing, is passed as the first argument of getItems2,
					// as 100 is for the outer listing.
					String filterId = String.valueOf((inner != null && inner.getUserData() != null && inner.getUserData().getUnplayedItemCount() != null) ? inner.getUserData().getUnplayedItemCount() : 100);
					for (BaseItemDto channelItem : (List<BaseItemDto>) this.connection.getItems2(Integer.parseInt(filterId), inner.getId())) {
						folderNames.put(channelItem.getId(), inner.getName());
					}
				}
			}
		}
		int startIndex = 0;
		List<BaseItemDto> items;
		do {
			items = this.connection.getChannels(startIndex);
			channelData.addAll(items);
			// Paging continues while a page returns at least 50 items, and the start index
			// advances by 50 each time, so requests start at 0, 50, 100 and so on.
			startIndex += 50;
		} while(items.size() >= 50);

		if (channelData.size() > 0) {
			for(BaseItemDto channel : channelData) {
				try {
					// A throw while fetching the logo skips this channel through the outer catch.
					String logoURL = this.connection.getItemImageUrl2(channel.getId());
					String mode = transcode ? "TRANS" : "DIRCT";

					String encodedUrl = null;
					try {
						channel.getId().toString();
						// Fields are joined with bars in the order the static methods read back:
						// mode, server URL, access token, item id.
						encodedUrl = TokenCodec.encode(mode + "|" + this.connection.serverUrl + "|" + this.connection.accessToken + "|" + channel.getId().toString());
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (encodedUrl != null) {
						// The XCMDX marker makes the static methods decode the token after the
						// first bar instead of reading the URL's fields directly.
						encodedUrl = "http://localhost/ch/XCMDX|" + encodedUrl;
						ArrayList<String> genreList = new ArrayList<>();
						// _FAVS comes first for favorites, followed by the folder names recorded
						// for this channel id, without duplicates.
						if (channel.getUserData().isFavorite() && !genreList.contains("_FAVS")) {
							genreList.add("_FAVS");
						}

						if (folderNames != null && folderNames.size() > 0) {
							Collection<String> names = folderNames.get(channel.getId());
							System.out.println("all: " + channel.getId() + " list: " + names);
							for (String name : names) {
								System.out.println("Name : " + name);
								if (!genreList.contains(name)) {
									genreList.add(name);
								}
							}
						}

						StringBuilder genres = new StringBuilder();

						// Names are joined with commas, skipping any already present in the built
						// string. For example, a favorite channel listed under News and Sports
						// gives "_FAVS,News,Sports".
						for (int i = 0; i < genreList.size(); ++i) {
							String separator = "";
							for (String next : genreList) {
								if (!genres.toString().contains(next)) {
									System.out.println("str: " + next);
									genres.append(separator);
									genres.append(next);
									separator = ",";
								}
							}
						}

						System.out.println("sbGenre: " + genres);
						// The TvChannel keeps the item id, name, number, logo URL, packed URL and
						// genre string.
						channelList.add(new TvChannel(channel.getId().toString(), channel.getName(), channel.getNumber(), logoURL, encodedUrl, genres.toString()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return channelList;
	}

	public ChannelResolver(JellyfinClient connection) {
		this.connection = connection;
	}

	// Parses a channel URL without using the result
	public static void checkChannelUrl(String channelUrl) {
		String encodedUrl;
		if (channelUrl.startsWith("http://localhost/ch/")) {
			if (channelUrl.contains("|")) {
				encodedUrl = channelUrl;
				String encodedStreamUrl;
				if (channelUrl.contains("XCMDX")) {
					var tokenizer = new StringTokenizer(channelUrl, "|");
					tokenizer.nextToken();
					tokenizer = new StringTokenizer(tokenizer.nextToken(), "|");
					encodedStreamUrl = null;

					try {
						encodedStreamUrl = TokenCodec.decode(tokenizer.nextToken());
					} catch (Exception e) {
						e.printStackTrace();
					}

					encodedUrl = encodedStreamUrl;
					if (encodedStreamUrl == null || !encodedStreamUrl.contains("|")) {
						return;
					}
				}
				// Reading four tokens throws NoSuchElementException when fewer than four non-empty
				// bar-separated fields are present; otherwise the method returns normally.
				var tokenizer = new StringTokenizer(encodedUrl, "|");
				tokenizer.nextToken();
				tokenizer.nextToken();
				tokenizer.nextToken();
				tokenizer.nextToken();
			}
		}
	}

	/**
	 * Parses the same packed URL as resolveStreamUrl, but always builds and logs in a new client
	 * without touching the HttpClientFactory cache. It returns null when the prefix, a bar or a
	 * decodable payload is missing, when no service matches, or when the client constructor
	 * throws.
	 */
	public static JellyfinClient connectFromUrl(Context context, String serviceUrl) {
		if (serviceUrl.startsWith("http://localhost/ch/")) {
			if (serviceUrl.contains("|")) {

				if (serviceUrl.contains("XCMDX")) {
					StringTokenizer st = new StringTokenizer(serviceUrl, "|");
					st.nextToken();
					st = new StringTokenizer(st.nextToken(), "|");
					String streamUrl = null;

					try {
						streamUrl = TokenCodec.decode(st.nextToken());
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					serviceUrl = streamUrl;
					if (serviceUrl == null || !serviceUrl.contains("|")) {
						return null;
					}
				}

				StringTokenizer st = new StringTokenizer(serviceUrl, "|");
				st.nextToken();
				// The second field is the key for IptvServiceLoader.getService, as in
				// resolveStreamUrl.
				String serviceId = st.nextToken();
				st.nextToken();
				st.nextToken();

				new IptvServiceLoader(context);
				IptvService service = IptvServiceLoader.getService(serviceId);
				if (service == null) {
					return null;
				}
				String playlistUrl = service.getPlaylistUrl();
				String username = service.getXcUsername();
				String password = service.getXcPassword();
				service.getIntOption1();
				JellyfinClient conn = null;

				try {
					conn = new JellyfinClient(context, playlistUrl);
					conn.loginForResult(username, password);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return conn;
			}
		}

		return null;
	}
}
