/*
 * Leanback browse screen for series from a MAC portal. onCreate takes the shared vod list and
 * portal credentials, and may show an authorization error. onCreateView builds a five-column grid
 * inside a SetupGridFragment, and onViewCreated adds Search and Watchlist icon buttons.
 * onActivityCreated starts a LoadVodThread that fills rowsAdapter through handler, and
 * MenuClickListener changes selectedMenus before starting another load. Selecting a card shows its
 * title, trimmed description and background image; clicking it opens the details activity.
 */
package app.vod.series;

import android.content.Intent;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.fragment.app.FragmentTransaction;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;

import app.json.PortalClient;
import app.playlist.ErrorFragment;
import app.playlist.PrefsHelper;
import app.store.StoreProvider;
import app.tv.cards.PaddedVerticalGridPresenter;
import app.tv.cards.VodPresenter;
import app.elbelix.SetupGridFragment;
import app.elbelix.WatchedPositionStore;

import com.solrorio.tuner.model.TunerModels;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.model.MoviePlaylist;
import com.solrorio.tuner.vod.series.SeriesActivity;
import com.solrorio.tuner.vod.series.SeriesDetailsActivity;
import com.solrorio.tv.R;

import java.util.ArrayList;

public class MacPortalFragment extends Fragment {
    public String username;
    public String password;
    public String token;
    public String host;
    public String macAddress;
    public String macDeviceId;
    public String macSerialNo;
    /**
     * Set from SeriesActivity.vodList in onCreate and read by LoadVodThread and MenuClickListener.
     * Because the field is static, every instance sees the last assignment.
     */
    public static ArrayList<TunerModels.Vod> vods;
    /**
     * Static so the UI-thread runnable in onCreate can build and show it.
     */
    public static ErrorFragment errorDialog;
    /**
     * Replaced with VodMovieFactory.movies by MenuClickListener just before the search screen
     * opens.
     */
    public static ArrayList selectedSources = new ArrayList();
    /**
     * Static; cleared in onViewCreated and appended to in createMenuItem, so it holds the buttons
     * of the current view.
     */
    public static final ArrayList<ImageButton> menuButtons = new ArrayList();
    public ImageView backgroundImage = null;
    public LinearLayout menuItems;
    public LinearLayout menuHolder;
    /**
     * Obtained from StoreProvider in onCreate. LoadVodThread calls isMarkedHidden on it for each
     * movie id while the Watchlist filter is active.
     */
    public WatchedPositionStore sessionManager;
    /**
     * Recreated on the main thread before each load, so posts from LoadVodThread run on the UI
     * thread.
     */
    public Handler handler;
    /**
     * Created in onCreateView and shared with gridState, so LoadVodThread's edits change what the
     * grid shows.
     */
    public ArrayObjectAdapter rowsAdapter;
    /**
     * Holds at most one menu label: MenuClickListener either removes the tapped label or clears
     * the list before adding it.
     */
    public final ArrayList selectedMenus = new ArrayList();
    public final SetupGridFragment gridState = new SetupGridFragment();

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            // The handler is created before the thread starts, because the thread sends every UI
            // change through it.
            handler = new Handler();
            (new LoadVodThread(MacPortalFragment.this)).start();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores the reference held by SeriesActivity; no copy is made.
        vods = SeriesActivity.vodList;
        new MoviePlaylist();
        StoreProvider.getInstance();
        this.sessionManager = StoreProvider.getStore(this.getActivity());
        PortalClient client = PortalClient.getInstance();
        // A reconnect is tried only when a client exists, getTimeSinceLastRequest exceeds 1 and no
        // watchdog events are pending. If connectService returns false, an error fragment replaces
        // the activity's content view, and any exception while showing it is swallowed.
        if (client != null && client.getTimeSinceLastRequest() > 1L) {
            boolean noWatchdogEvents = TextUtils.isEmpty(client.getWatchdogEvents());
            if (noWatchdogEvents) {
                int serviceIndex = PrefsHelper.getServiceIndex(this.getActivity());
                if (!PortalClient.connectService(this.getActivity(), client, serviceIndex, null)) {
                    this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Fragment fragment = MacPortalFragment.this;

                            try {
                                MacPortalFragment.errorDialog = new ErrorFragment();
                                ErrorFragment dialog = MacPortalFragment.errorDialog;
                                String message = fragment.getString(R.string.vod_error, "MACSER14",
                                        "Authorization failed");
                                dialog.setMessage(message);
                                MacPortalFragment.errorDialog.useAltPresenter = true;
                                FragmentManager fragmentManager = fragment.getActivity().getSupportFragmentManager();
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.replace(android.R.id.content, MacPortalFragment.errorDialog, null);
                                transaction.commit();
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
            }
        }
        // The credentials are copied even after a failed reconnect. MenuClickListener forwards
        // them to the search screen.
        if (client != null) {
            host = client.portalUrl;
            username = client.login;
            password = client.password;
            macAddress = client.macAddress;
            macDeviceId = client.deviceId;
            macSerialNo = client.serialNumber;
            token = client.token;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);
        View view = inflater.inflate(R.layout.fragment_mac_grid, container, false);
        PaddedVerticalGridPresenter gridPresenter = new PaddedVerticalGridPresenter();
        // The grid has five columns and a top padding of 10.
        gridPresenter.setNumberOfColumns(5);
        gridPresenter.topPadding = 10;
        SetupGridFragment gridState = this.gridState;
        gridState.gridPresenter = gridPresenter;
        gridPresenter.setOnItemViewSelectedListener(gridState.selectionListener);
        // Any earlier click listener is set first and then overwritten by a new VodClickListener,
        // so the last call wins. VodSelectedListener is only stored on the grid state; the
        // presenter receives gridState.selectionListener.
        OnItemViewClickedListener clickedListener = gridState.itemClickedListener;
        if (clickedListener != null) {
            gridPresenter.setOnItemViewClickedListener(clickedListener);
        }
        gridPresenter.setOnItemViewClickedListener(gridState.itemClickedListener = new VodClickListener());
        gridState.itemSelectedListener = new VodSelectedListener();
        // VodPresenter renders the cards, and the same adapter object becomes both rowsAdapter and
        // the grid's adapter.
        ArrayObjectAdapter adapter = new ArrayObjectAdapter(new VodPresenter());
        rowsAdapter = adapter;
        gridState.adapter = adapter;
        VerticalGridPresenter.ViewHolder gridViewHolder = gridState.gridViewHolder;
        // On a fresh grid state the view holder can still be null, and then binding is left for
        // later. LoadVodThread repeats this same rebind after loading.
        if (gridViewHolder != null) {
            gridState.gridPresenter.onBindViewHolder(gridViewHolder, adapter);
            int selectedPosition = gridState.selectedPosition;
            if (selectedPosition != -1) {
                gridState.gridViewHolder.getGridView().setSelectedPosition(selectedPosition);
            }
        }

        // The grid fragment is added through the activity's fragment manager into
        // R.id.contentContainer. commit() is asynchronous, so the grid is attached after this
        // method returns.
        FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.contentContainer, gridState, null);
        transaction.commit();
        return view;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The background drawable is released when the screen pauses or stops. The next card
        // selection loads a new one through Glide.
        if (this.backgroundImage != null && this.backgroundImage.getBackground() != null) {
            this.backgroundImage.setBackground((Drawable) null);
        }

    }

    @Override
    public final void onResume() {
        super.onResume();

    }

    @Override
    public final void onStop() {
        super.onStop();
        if (this.backgroundImage != null && this.backgroundImage.getBackground() != null) {
            this.backgroundImage.setBackground((Drawable) null);
        }
    }
    @Override
    public final void onViewCreated(View view, Bundle bundle) {

        backgroundImage = view.findViewById(R.id.videoBackgroundImageView);
        menuItems =  view.findViewById(R.id.menuItems);
        menuHolder =  view.findViewById(R.id.menuHolder);
        // The caption view gets a fixed id so each button's focus listener can find it inside
        // menuHolder.
        TextView menuText = new TextView(getActivity());
        menuText.setId(163388767);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMargins(0, 5, 10, 10);

        menuText.setText("");
        menuText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        menuText.setGravity(Gravity.CENTER_HORIZONTAL);
        menuHolder.addView(menuText);
        menuButtons.clear();
        // Exactly two buttons are built here, in the order Search then Watchlist.
        if (menuItems != null) {
            FrameLayout searchButton = createMenuItem("baseline_search");
            menuItems.addView(searchButton);
            FrameLayout watchlistButton = createMenuItem("watchlisted_menu_24");
            menuItems.addView(watchlistButton);
        }
    }

    /**
     * Builds a frame 100 pixels wide holding an ImageButton. Its drawable is looked up as "ic_"
     * plus the name with hyphens removed, so "baseline_search" resolves ic_baseline_search.
     * getIdentifier returns 0 when no drawable exists, and the method then returns null without
     * registering a button.
     */
    public final FrameLayout createMenuItem(String imageName) {
        FrameLayout frameLayout = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, FrameLayout.LayoutParams.MATCH_PARENT);

        frameLayout.setPadding(5,10,5,5);
        frameLayout.setLayoutParams(params);

        ImageButton imageButton = new ImageButton(getContext());

        // Set image resource based on the provided image name
        int resId = getContext().getResources().getIdentifier("ic_" + imageName.replaceAll("-", ""),
                "drawable", getContext().getPackageName());
        if (resId > 0) {

            // The id comes from the name's hashCode. The content description set below is the
            // label that MenuClickListener switches on.
            imageButton.setId(imageName.hashCode());
            imageButton.setBackground(getResources().getDrawable(R.drawable.button_border_bottom, null));
            imageButton.setScaleType(ImageView.ScaleType.CENTER);
            imageButton.setAdjustViewBounds(true);
            imageButton.setImageResource(resId);
            menuButtons.add(imageButton);

            String accessibilityName;
            // These labels must match the strings in MenuClickListener and the "Watchlist" check
            // in LoadVodThread. An unknown name keeps the image name as its label, which
            // MenuClickListener treats as a toggle filter.
            switch (imageName) {
                case "baseline_search":
                    accessibilityName = "Search";
                    break;
                case "watchlisted_menu_24":
                    accessibilityName = "Watchlist";
                    break;
                case "continue_watching_24":
                    accessibilityName = "Continue Watching";
                    break;
                default:
                    accessibilityName = imageName; // Use the original name as a fallback
                    break;
            }
            imageButton.setContentDescription(accessibilityName);
            imageButton.setOnClickListener(new MenuClickListener(MacPortalFragment.this, imageButton));
        // Gaining focus writes the button's label into the shared caption; losing focus sets the
        // caption text to null, which clears it.
        imageButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                  @Override
                  public final void onFocusChange(View v, boolean hasFocus) {
                      String label = imageButton.getContentDescription().toString();
                      TextView catName = menuHolder.findViewById(163388767);
                      String menu = null;
                      if (hasFocus && catName != null) {
                          menu = label;
                          catName.setText(menu);
                      } else if (catName != null) {
                          catName.setText(menu);
                      }

                  }
            });


            frameLayout.addView(imageButton);
            return frameLayout;
        } else {
            return null;
        }
    }

    /**
     * Only Movie items react: the movie goes to SeriesDetailsActivity under the "Movie" extra, and
     * other items are ignored.
     */
    public final class VodClickListener implements OnItemViewClickedListener {

        @Override
        public final void onItemClicked(Presenter.ViewHolder itemViewHolder ,
                            Object item,
                           RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof Movie) {
                Movie movie = (Movie) item;
                Intent intent = new Intent(MacPortalFragment.this.getActivity(), SeriesDetailsActivity.class);
                intent.putExtra("Movie", movie);
                MacPortalFragment.this.getActivity().startActivity(intent);

            }
        }
    }

    /**
     * For a selected Movie, shows its title and description as compact HTML and loads its
     * background image with Glide using centerInside.
     */
    public final class VodSelectedListener implements OnItemViewSelectedListener {

        @Override
        public final void onItemSelected(Presenter.ViewHolder itemViewHolder,
                            Object item,
                            RowPresenter.ViewHolder rowViewHolder, Row rowObject) {
            if (item instanceof Movie) {
                String category = ((Movie) item).getTitle();

                TextView catName = (TextView) MacPortalFragment.this.getView().findViewById(R.id.videoTitle);
                if (catName != null) {
                    catName.setText(Html.fromHtml(category, Html.FROM_HTML_MODE_COMPACT));

                }

                String descr = ((Movie) item).getDescription();
                catName = MacPortalFragment.this.getView().findViewById(R.id.videoDescription);
                String description = descr;
                if (catName != null) {
                    // Descriptions longer than 350 characters keep their first 350 characters plus
                    // "...". For example, a 500-character text becomes 353 characters, while one
                    // of exactly 350 characters is left unchanged.
                    if (descr.length() > 350) {
                        description = descr.substring(0, 350) + "...";
                    }

                    catName.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT));
                }

                String backgroundImageUrl = ((Movie) item).getBgImageUrl();
                com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> request = com.bumptech.glide.Glide.with(MacPortalFragment.this).load(backgroundImageUrl);
                request.centerInside()
                        .into(MacPortalFragment.this.backgroundImage);
            }
        }
    }

}
