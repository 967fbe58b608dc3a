/*
 * Builds a Leanback details screen for one movie and lets the user pick actions or open related
 * movies. onCreate gathers the inputs once: the movie from the activity intent, the info, related
 * list and video URL from the fragment arguments, the connection values from the intent, the watch
 * store and the screen metrics. onResume rebuilds the whole screen from those fields each time the
 * fragment resumes. It creates the overview row with its poster, an action list chosen from the
 * movie's stored start position, the related-movies row and a backdrop image. Clicks on related
 * movies either hand the file to an external player or open another details activity with the same
 * connection values.
 */
package app.vod.browse;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.app.DetailsSupportFragmentBackgroundController;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.HeaderItem;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.model.pojo.VodInfoPojo;
import com.solrorio.tuner.util.ExternalPlayer;
import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.movies.MovieDetailsActivity;
import com.solrorio.tv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.elbelix.WatchedPositionStore;
import com.solrorio.tuner.util.IptvServiceLoader;
import network.HttpClientFactory;
import app.playlist.PrefsHelper;
import app.tv.cards.VodPresenter;

/**
 * Details Fragment
 */
public class MovieDetailsFragment extends DetailsSupportFragment {

    /**
     * Each Action created in onResume carries one of these ids, so the click listener can tell
     * which action was pressed.
     */
    private static final long DETAIL_MOVIE = 2L;
    private static final long MOVIE_TRAILER = 1L;
    private static final long RELATED_MOVIES = 3L;
    private static final long RESUME_ACTION = 6L;
    private static final long RESTART_ACTION = 7L;
    private static final long UNWATCHED_ACTION = 8L;
    private static final long WATCHLATER_ACTION = 9L;
    private static final long WATCHED_ACTION = 10L;
    private static final long REMOVE_FAV_ACTION = 11L;

    public ArrayObjectAdapter rowsAdapter;
    public ClassPresenterSelector presenterSelector;
    public BackgroundManager backgroundManager;
    public Drawable defaultBackground;
    public Uri placeholderUri;
    public DisplayMetrics metrics;
    public Movie movie;
    public VodInfoPojo movieInfo;
    public List<Movie> relatedMovies;
    public String videoUrl;

    public DetailsOverviewRow overviewRow = null;
    public FullWidthDetailsOverviewSharedElementHelper detailsHelper;
    public MoviePresenter actionsAdapter;

    /**
     * Static, but replaced by a freshly loaded list in every onCreate.
     */
    public static ArrayList<IptvService> services = new ArrayList<>();
    public WatchedPositionStore watchHistory;
    public String host, username, password, macAddress, macDeviceId, macSerialNo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prepare background manager
        backgroundManager = BackgroundManager.getInstance(getActivity());
        // The manager must be attached to the activity window before any background can be drawn
        // into it.
        backgroundManager.attach(getActivity().getWindow());

        // Load placeholder image as failover
        Resources res = getResources();
        // An android.resource URI for the black background, so it can go to Glide as a plain
        // string wherever a backdrop URL is missing.
        placeholderUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(res.getResourcePackageName(R.drawable.vod_background_black))
                .appendPath(res.getResourceTypeName(R.drawable.vod_background_black))
                .appendPath(res.getResourceEntryName(R.drawable.vod_background_black))
                .build();
        defaultBackground = res.getDrawable(R.drawable.vod_background_black, null);

        // The metrics are measured once here and used later in onResume to size the backdrop
        // bitmap to the full screen.
        metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        new DetailsSupportFragmentBackgroundController(this);

        watchHistory = HttpClientFactory.getInstance().getWatchedPositionStore(getActivity());

        // The movie comes from the activity intent, while the other inputs come from the fragment
        // arguments; getArguments() must be non-null here.
        movie = (Movie) getActivity().getIntent().getSerializableExtra("Movie");

        movieInfo = (VodInfoPojo) getArguments().getSerializable("movieinfo");
        relatedMovies = (List<Movie>) getArguments().getSerializable("relatedmovies");
        videoUrl = getArguments().getString("videourl");

        // services.get throws IndexOutOfBoundsException if the saved position is not below the
        // number of loaded services.
        services = new IptvServiceLoader(getActivity()).loadServices();
        int currentServicePosition = PrefsHelper.getCurrentServicePosition(getActivity());
        IptvService service = services.get(currentServicePosition);
        service.getServiceType();

        host = getActivity().getIntent().getStringExtra("host");
        username = getActivity().getIntent().getStringExtra("username");
        password = getActivity().getIntent().getStringExtra("password");
        macAddress = getActivity().getIntent().getStringExtra("macaddress");
        getActivity().getIntent().getStringExtra("token");
        macDeviceId = getActivity().getIntent().getStringExtra("macdeviceid");
        macSerialNo = getActivity().getIntent().getStringExtra("macserialno");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a movie nothing is built and no adapter is set.
        if (movie == null) return;
        // A URL passed in the arguments replaces the movie's own video URL.
        if (videoUrl != null) {
            movie.setVideoUrl(videoUrl);
        }

        // The adapters are created anew on every resume, so the action set shows the watch state
        // as it is when the user returns, for example after playback.
        presenterSelector = new ClassPresenterSelector();
        rowsAdapter = new ArrayObjectAdapter(presenterSelector);
        Resources res = getResources();

        // Set detail background and style.
        overviewRow = new DetailsOverviewRow(movie);

        // This one drawable serves as Glide's placeholder, its error image, and the load source
        // when the card has no image URL.
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.raw.notvlogo);
        String imageUrl = movie.getCardImageUrl();

        com.bumptech.glide.request.RequestOptions requestListener = new com.bumptech.glide.request.RequestOptions().placeholder(drawable).error(drawable).dontAnimate();
        RequestBuilder<Bitmap> glideRequest = (imageUrl == null ? Glide.with(this).asBitmap().load(drawable) : Glide.with(this).asBitmap().load(imageUrl));

        // The loaded poster bitmap goes to this target, which gets this fragment and the fallback
        // drawable.
        DrawableBackgroundTarget glideTarget = new DrawableBackgroundTarget(this, drawable);
        glideRequest = glideRequest.apply(requestListener);
        glideRequest.into(glideTarget);

        ArrayObjectAdapter actions = new ArrayObjectAdapter();
        // The trailer action appears only when the youtube field is present and not blank.
        if (movieInfo != null && movieInfo.getYoutube() != null) {
            if (!movieInfo.getYoutube().trim().equals("")) {
                actions.add(new Action(MOVIE_TRAILER, res.getString(R.string.watch_trailer),
                        "", res.getDrawable(R.drawable.ic_trailer)));
            }
        }
        // player start action
        if (watchHistory.getStartPosition(movie.getId()) >= 0) {
            // A start position of zero or more gets resume, restart, and both mark actions.
            actions.add(new Action(RESUME_ACTION, res.getString(R.string.vod_resume_play), "",
                    res.getDrawable(R.drawable.lb_ic_play)));

            actions.add(new Action(RESTART_ACTION, res.getString(R.string.vod_play_from_beginning), null,
                    res.getDrawable(R.drawable.lb_ic_replay)));

            actions.add(new Action(UNWATCHED_ACTION, res.getString(R.string.vod_mark_unwatched), null,
                    res.getDrawable(R.drawable.ic_unwatch)));

            actions.add(new Action(WATCHED_ACTION, res.getString(R.string.vod_mark_watched), null,
                    res.getDrawable(R.drawable.ic_watched_24)));

        } else {
            // For negative positions, a plain watch action comes first, and the extra actions
            // depend on the exact value. Traced: -1 gives unwatched, watched and watch later; -2
            // gives unwatched only; -3 gives watched and remove from favorites; -4 gives watched
            // and watch later.
            actions.add(new Action(DETAIL_MOVIE, res.getString(R.string.watch_1),
                    "", res.getDrawable((R.drawable.lb_ic_play))));
            // True for -1 and -2 only, since every value in this branch is below zero.
            if (watchHistory.getStartPosition(movie.getId()) > -3)
                actions.add(new Action(UNWATCHED_ACTION, res.getString(R.string.vod_mark_unwatched), null,
                        res.getDrawable(R.drawable.ic_unwatch)));

            if (watchHistory.getStartPosition(movie.getId()) != -2)
                actions.add(new Action(WATCHED_ACTION, res.getString(R.string.vod_mark_watched), null,
                        res.getDrawable(R.drawable.ic_watched_24)));

            // Watch later is left out for -2 and -3, and remove from favorites appears only for
            // -3.
            if (watchHistory.getStartPosition(movie.getId()) != -3
                    && watchHistory.getStartPosition(movie.getId()) != -2) {
                actions.add(new Action(WATCHLATER_ACTION, res.getString(R.string.watch_later), "",
                        res.getDrawable(R.drawable.ic_watchlist_add_24)));
            }
            if (watchHistory.getStartPosition(movie.getId()) == -3) {
                actions.add(new Action(REMOVE_FAV_ACTION, res.getString(R.string.vod_remove_from_favorites), "",
                        res.getDrawable(R.drawable.ic_watchlisted_24)));
            }
        }

        // Added in both branches, so the related action is always the last one.
        actions.add(new Action(RELATED_MOVIES, res.getString(R.string.related_1),
                        "", res.getDrawable(R.drawable.lb_ic_more)));

        overviewRow.setActionsAdapter(actions);
        // The overview row is added first, so it sits above the related row.
        rowsAdapter.add(overviewRow);

        // The MoviePresenter renders the description text, and PosterPresenter renders the poster
        // in the logo slot.
        MoviePresenter moviePresenter = new MoviePresenter();
        actionsAdapter = moviePresenter;

        FullWidthDetailsOverviewRowPresenter detailsPresenter =
                new FullWidthDetailsOverviewRowPresenter(actionsAdapter, new PosterPresenter());

        FragmentActivity activity = getActivity();
        int color = ContextCompat.getColor(activity, R.color.vod_selected_background);
        detailsPresenter.setBackgroundColor(color);
        // The overview starts in the half state rather than taking the full screen.
        detailsPresenter.setInitialState(FullWidthDetailsOverviewRowPresenter.STATE_HALF);
        detailsHelper = new FullWidthDetailsOverviewSharedElementHelper();
        // The enter transition is keyed by the name "hero"; a view with that transition name on
        // the launching screen animates into the details view.
        detailsHelper.setSharedElementEnterTransition(activity, "hero");
        detailsPresenter.setListener(detailsHelper);
        detailsPresenter.setParticipatingEntranceTransition(false);
        prepareEntranceTransition();

        // The listener receives this fragment and handles clicks on every action id listed above.
        detailsPresenter.setOnActionClickedListener(new ActionClickListener(this));

        // Only the overview row presenter is registered here; ListRow gets its presenter below,
        // and only when a related row exists.
        presenterSelector.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);

        String[] related = new String[]{
                getString(R.string.related_movies)
        };

        // The related row is added only for a non-empty list, and its adapter starts empty.
        if (relatedMovies != null && relatedMovies.size() > 0) {

            ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new VodPresenter());
            HeaderItem header = new HeaderItem(0, related[0]);

            rowsAdapter.add(new ListRow(header, listRowAdapter));
            presenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());

            // The handler is bound to the thread running onResume and is created just before the
            // loader starts with this fragment and the row adapter.
            uiHandler = new Handler();
            new RandomItemsLoader(this, listRowAdapter).start();
        }

        setAdapter(rowsAdapter);
        // The backdrop defaults to the placeholder. A non-blank movie image replaces it, and a
        // non-empty backdrop list overrides both with a random entry; with two entries, nextInt(2)
        // picks index 0 or 1.
        String backdropUrl = placeholderUri.toString();

        if (movieInfo != null && movieInfo.getMovieImage() != null && !movieInfo.getMovieImage().trim().equals("")) {
            backdropUrl = movieInfo.getMovieImage().trim();
        }

        List<String> backdropArray = movieInfo != null ? movieInfo.getBackdropPath() : null;

        if (backdropArray != null && backdropArray.size() > 0) {
            Random rand = new Random();
            backdropUrl = backdropArray.get(rand.nextInt(backdropArray.size()));
        }

        // This catches a null entry taken from the backdrop list.
        if (backdropUrl == null) {
            backdropUrl = placeholderUri.toString(); // Placeholder image is background default
        }

        // centerCrop fills the screen, and the black background drawable is shown while loading
        // and on error.
        com.bumptech.glide.request.RequestOptions requestListener1 = new com.bumptech.glide.request.RequestOptions().centerCrop().placeholder(defaultBackground).error(defaultBackground);
        RequestBuilder<Bitmap> glideRequest1 = Glide.with(this).asBitmap().load(backdropUrl).apply(requestListener1);

        // The target is sized to the screen width and height in pixels measured in onCreate.
        BackgroundTarget glideTarget1 = new BackgroundTarget(this, metrics.widthPixels, metrics.heightPixels);
        glideRequest1.into(glideTarget1);

        // This click listener handles the items in the related-movies row; the actions have their
        // own listener.
        ItemClickListener itemClickListener = new ItemClickListener();
        setOnItemViewClickedListener(itemClickListener);
    }

    public Handler uiHandler;

    /**
     * Shows the overview row's image drawable in a fixed-size ImageView in the logo slot of the
     * full-width details layout.
     */
    public static final class PosterPresenter extends DetailsOverviewLogoPresenter {

        @Override
        public void onBindViewHolder(Presenter.ViewHolder vh, Object item) {
            DetailsOverviewRow row = (DetailsOverviewRow) item;

            ((ImageView) vh.view).setImageDrawable(row.getImageDrawable());
            PosterViewHolder thisViewHolder = (PosterViewHolder) vh;
            // The parent presenter is told a logo is bound only when an image exists, so the
            // layout does not treat an empty poster as a bound logo.
            if (row.getImageDrawable() != null) {
                thisViewHolder.getParentPresenter().notifyOnBindLogo(thisViewHolder.getParentViewHolder());
            }
        }

        @Override
        public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
            // This inflates Leanback's logo layout and then replaces its size with the thumb
            // dimensions; FIT_CENTER keeps the image's aspect ratio inside that box.
            ImageView imageView =
                    (ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.lb_fullwidth_details_overview_logo, parent, false);
            Resources res = parent.getResources();
            int width = res.getDimensionPixelSize(R.dimen.detail_thumb_width);
            int height = res.getDimensionPixelSize(R.dimen.detail_thumb_height);
            imageView.setLayoutParams(new ViewGroup.MarginLayoutParams(width, height));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            return new PosterViewHolder(imageView);
        }

        public static final class PosterViewHolder extends DetailsOverviewLogoPresenter.ViewHolder {
            public PosterViewHolder(ImageView view) {
                super(view);
            }
        }
    }

    /**
     * Items that are not Movie instances are ignored.
     */
    public final class ItemClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {

            if (item instanceof Movie) {
                final Movie movie = (Movie) item;

                // The check trims and lowercases the extension and matches any extension
                // containing "avi".
                boolean needsVlc = movie.getExtension().trim().toLowerCase().contains("avi");

                if (needsVlc) {
                    // If billing is not confirmed, control falls through and the details screen
                    // opens instead.
                    if (TvUtils.ensureBilling(getActivity())) {
                        ExternalPlayer.launch(getActivity(), movie);
                        return;
                    }
                }

                // The new details activity receives the clicked movie and the connection values
                // read in onCreate, so it can repeat the same setup.
                Intent intent = new Intent(getActivity(), MovieDetailsActivity.class);
                intent.putExtra("Movie", movie);
                intent.putExtra("host", host);
                intent.putExtra("username", username);
                intent.putExtra("password", password);
                intent.putExtra("macaddress", macAddress);
                intent.putExtra("macdeviceid", macDeviceId);
                intent.putExtra("macserialno", macSerialNo);
                getActivity().startActivity(intent);
            }
        }
    }
}
