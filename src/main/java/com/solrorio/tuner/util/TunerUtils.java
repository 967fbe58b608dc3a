/*
 * Static helpers for the tuner UI. They round a millisecond duration to whole minutes and load an
 * image into an ImageView through Picasso with a crop transformation, a placeholder, an error
 * drawable and a tag. They also percent-encode a URL string and rebuild it through java.net.URI.
 */
package com.solrorio.tuner.util;

import android.widget.ImageView;

import com.solrorio.tuner.transform.ImageTransformation;
import com.solrorio.tv.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

public final class TunerUtils {
	public static final int ZERO = 0;
	public static final long HALF_MINUTE_MILLIS =
			TimeUnit.SECONDS.toMillis(30);

	private static final long DAY_IN_MILLIS =
			TimeUnit.DAYS.toMillis(1);

	/* Time is rounded to the closest minute. */
	public static int toRoundedMinutes(long millis) {
		// Adding half a minute before truncating rounds half up: 89999 ms becomes 119999 and gives
		// 1, while 90000 becomes 120000 and gives 2.
		return (int) TimeUnit.MILLISECONDS.toMinutes(millis + HALF_MINUTE_MILLIS);
	}

	public static void loadImage(ImageView imageView, String url, String tag) {
		Transformation cropImage = new ImageTransformation();
		RequestCreator creator = Picasso.get().load(url);
		creator.transform(cropImage);
		creator.placeholder(R.drawable.progress_icon);
		creator.error(R.drawable.tv_thumbnail_default);
		// The tag groups requests, so callers can pause, resume or cancel them through Picasso by
		// the same tag.
		creator.tag(tag);
		creator.into(imageView);
	}

	public static String encodeUrl(String url) throws URISyntaxException {
		try {
			// The whole string, including ':' and '/', is form-encoded here; if UTF-8 were
			// unsupported, the error is only printed and the raw string goes on.
			url = URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		URI uri = new URI(url);
		// The multi-argument URI constructor drops the query and quotes any illegal characters in
		// the decoded parts. A URISyntaxException from either constructor reaches the caller.
		uri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, uri.getFragment());
		url = uri.toString();
		return url;
	}
}
