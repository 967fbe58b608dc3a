/*
 * Picks the stored IPTV service chosen in preferences, fetches its catch-up, series or movie
 * metadata, then swaps a centered loading spinner for the matching browse fragment or an error
 * fragment. The intent extra "vodservice" picks the content kind (1 catch-up, 2 series, 3 movies).
 * Service type 1004 loads through PortalClient in a LoadTask, which also writes the resolved
 * server URL and credentials back into the stored service list. Type 1002 logs in through
 * XtreamApiClient from a handler callback five seconds after creation. The static stopped flag is
 * cleared on resume and set on pause or back; it lets the background load give up and finish the
 * activity.
 */
package com.solrorio.tuner.vod;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.GuidedStepSupportFragment;

import app.elbelix.VodProviderStepFragment;
import app.catchup.CatchUpBrowseFragment;
import app.vod.browse.MoviesFragment;
import app.vod.browse.VodBrowseFragment2;
import app.vod.series.CategoriesFragment;
import app.vod.series.SeriesBrowseFragment;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.model.User_Info;
import com.solrorio.tuner.model.TunerModels;
import com.solrorio.tuner.util.PlaylistCache;
import com.solrorio.tv.R;

import com.solrorio.tuner.util.IptvServiceLoader;

import java.util.ArrayList;

import app.playlist.ErrorFragment;
import app.playlist.PrefsHelper;

import app.json.PortalClient;
import app.json.XtreamApiClient;

import app.wellafen.TvDeviceUtils;

/**
 * Loads the VOD provider metadata, then displays the catchup, movies or series
 * browser
 */
public class VodControllerActivity extends FragmentActivity
{  
    /**
     * Static and recreated on every onCreate; onPostExecute reuses this one instance for its error
     * screens.
     */
    public static ErrorFragment mErrorFragment;

    /**
     * Filled from serviceStore on first creation; LoadTask indexes it by the selected preference
     * index, updates that entry and saves the whole list back.
     */
    public static ArrayList<IptvService> services = new ArrayList<>();
    public static IptvServiceLoader serviceStore;

    /**
     * For type 1002 these come from the stored service entry; for type 1004 LoadTask overwrites
     * them with the values the portal connection resolved.
     */
    public String serverUrl,username,password;
    public int serviceType;
    /**
     * Content kind from the intent: 1 catch-up, 2 series, 3 movies; 0 or any other value reaches
     * the default branches, which only remove the spinner.
     */
    public int vodService = 0;
    /**
     * Set by LoadTask; onBackPressed flags endpointRetried on it so the next load pauses before
     * reconnecting.
     */
    public static PortalClient vodLoader = null;

    /**
     * Volatile because the UI thread writes it in lifecycle callbacks while doInBackground reads
     * it on a worker thread.
     */
    public static volatile boolean stopped = false;

    /**
     * Each list is null after a failed connection; a browse fragment is shown only when the list
     * for the requested kind is non-null and non-empty.
     */
    public static ArrayList<TunerModels.Genre> catchupGenres = null;
    public static ArrayList<TunerModels.Category> movieCategories =null;
    public static ArrayList<TunerModels.Category> seriesCategories =null;
    
    // The fragment with the spinner - we add this first, then remove it once the
    // browse or error fragment is shown
    public LoadingFragment vFrag;

    /**
     * A platform android.app.Fragment, so it lives in getFragmentManager() and every removal of
     * vFrag must go through that manager, not the support one.
     */
    public static final class LoadingFragment extends android.app.Fragment {
        @Override
        public final View onCreateView(LayoutInflater layoutInflater,
                ViewGroup viewGroup, Bundle bundle) {
            final ProgressBar v = new ProgressBar(viewGroup.getContext());
            if (viewGroup instanceof FrameLayout) {
                // The 100 by 100 pixel centered size applies only inside a FrameLayout parent; in
                // any other container the bar keeps default layout parameters.
                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(100, 100, Gravity.CENTER);
                v.setLayoutParams(flp);
            }
            return v;
        }
    }

    public VodControllerActivity()
    {
        PlaylistCache.getInstance();
    }


    /**
     * On non-TV devices, clamps font scale into 1.0 to 1.3 and forces the density: 213 dpi when
     * the shorter screen side is under 800 px, DENSITY_DEVICE_STABLE otherwise. Example: a 720 by
     * 1280 portrait screen has width 720 < 1280 and < 800, so it takes the small branch; a font
     * scale of 0.85 becomes 1.0. A square screen never matches the small test and takes the large
     * branch.
     */
    @Override
    public final void attachBaseContext(final Context newBase)
    {

        if (!TvDeviceUtils.isTvDevice(newBase))
        {
            final DisplayMetrics metrics = newBase.getResources().getDisplayMetrics();
            final Configuration configuration = newBase.getResources().getConfiguration();

            WindowManager wm = (WindowManager) newBase.getSystemService(Context.WINDOW_SERVICE);
            // getMetrics refills the metrics object with the current display size, so the width
            // and height tests follow the present orientation.
            wm.getDefaultDisplay().getMetrics(metrics);
            final int swidth  = metrics.widthPixels;
            final int sheight = metrics.heightPixels;
            final float fontscale = configuration.fontScale;

            if ((swidth < sheight && swidth < 800) || (sheight < swidth && sheight < 800))
            {
                //small screen size
                if (fontscale < 1.0)
                {
                    configuration.fontScale = 1.0f;
                    // scaledDensity is recomputed so sp-based text follows the clamped scale;
                    // updateConfiguration changes newBase's resources in place.
                    metrics.scaledDensity = configuration.fontScale * metrics.density;
                    newBase.getResources().updateConfiguration(configuration, metrics);
                }
                else if (fontscale > 1.3)
                {
                    configuration.fontScale = 1.3f;
                    metrics.scaledDensity = configuration.fontScale * metrics.density;
                    newBase.getResources().updateConfiguration(configuration, metrics);
                }
                if (metrics.densityDpi == 213)
                {
                    super.attachBaseContext(newBase);
                } else {
                    configuration.densityDpi = 213;
                    // The density change is not applied in place; it reaches the activity only
                    // through the new configuration context passed to super.
                    super.attachBaseContext(newBase.createConfigurationContext(configuration));
                }
            }
            else
            {
                //large screen size
                if (fontscale < 1.0)
                {
                    configuration.fontScale = 1.0f;
                    metrics.scaledDensity = configuration.fontScale * metrics.density;
                    newBase.getResources().updateConfiguration(configuration, metrics);
                }
                else if (fontscale > 1.3)
                {
                    configuration.fontScale = 1.3f;
                    metrics.scaledDensity = configuration.fontScale * metrics.density;
                    newBase.getResources().updateConfiguration(configuration, metrics);
                }
                if (metrics.densityDpi == DisplayMetrics.DENSITY_DEVICE_STABLE)
                {
                    super.attachBaseContext(newBase);
                } else {
                    configuration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
                    super.attachBaseContext(newBase.createConfigurationContext(configuration));
                }
            }
        }
        else
        {
            super.attachBaseContext(newBase);
        }
    }

    /**
     * Runs the load only on first creation; a recreated activity relies on the fragments the
     * framework restores.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        mErrorFragment=new ErrorFragment();

        // Without the extra the value is 0, so the fetched-data branches are skipped and only the
        // spinner is removed.
        vodService =getIntent().getIntExtra("vodservice",0);

        stopped = false;

        if (savedInstanceState==null)
        {

            serviceStore =new IptvServiceLoader(this);
            services = serviceStore.loadServices();
             int selind= PrefsHelper.getSelectedIndex(this);
             // An index of -1 means no service is selected; serviceType then stays 0 and neither
             // load path starts.
             if(selind>-1)
             {
                 serviceType = services.get(selind).getServiceType();
                 String serviceName = services.get(selind).getServiceName();

                 // Only type 1002 reads credentials here; for 1004 they stay null until LoadTask
                 // fills them in.
                 if(serviceType ==1002)
                 {
                     serverUrl = services.get(selind).getXcServerUrl();
                     username = services.get(selind).getXcUsername();
                     password = services.get(selind).getXcPassword();
                 }
             }

            // The spinner goes into the layout placeholder through the platform manager, while
            // result fragments are added to android.R.id.content through the support manager.
            vFrag = new LoadingFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.tv_fragment_placeholder, vFrag).commit();

            if(serviceType==1004) {
                new LoadTask(this).execute();
            }
             // Independent of the 1004 check above; the runnable runs on the main thread's handler
             // 5000 ms later, possibly after the activity has saved its state.
             if(serviceType==1002) {
                 final Handler handler = new Handler();
                 handler.postDelayed(new Runnable() {
                     @Override
                     public final void run() {

                         // Any missing credential skips the login and shows the error screen with
                         // the text "Login Failed".
                         if (serverUrl != null && username != null && password != null) {
                             XtreamApiClient api = XtreamApiClient.getInstance();
                             api.setServerUrl(serverUrl);
                             api.username = username.trim();
                             api.password = password.trim();
                             api.init(VodControllerActivity.this);
                             String result="";
                             try {
                               // An exception is printed and turned into the message "Error try
                               // again", which then reaches the error screen like any other
                               // non-success result.
                               result = api.validateLogin();
                             }
                             catch (Exception e)
                             {
                                 e.printStackTrace();
                                 result="Error try again";
                             }
                             FragmentTransaction ft;
                             // Only a case-insensitive "success" reaches the browse path; the
                             // matching categories and streams are fetched on this thread before
                             // the fragment is built.
                             if (result.equalsIgnoreCase("success")) {
                                 if(vodService==1)
                                 {
                                     api.getLiveCategories();
                                     api.getLiveStreams();

                                 }
                                 else if(vodService==3)
                                 {
                                     api.getVodCategories();
                                     api.getVodStreams();
                                 }
                                 else if(vodService==2)
                                 {
                                     api.getSeriesCategories();
                                     api.getSeries();
                                 }
                                 final Bundle br = new Bundle();
                                 // CatchUpBrowseFragment is the default, kept for case 1 and
                                 // replaced for cases 2 and 3.
                                 Fragment frag = new CatchUpBrowseFragment();
                                 switch (vodService) {
                                     case 1:
                                         br.putString("PanelFilename", null);
                                         frag.setArguments(br);
                                         ft = getSupportFragmentManager().beginTransaction();
                                         break;
                                     case 2:
                                         br.putString("PanelFilename", null);
                                         frag = new SeriesBrowseFragment();
                                         frag.setArguments(br);
                                         ft = getSupportFragmentManager().beginTransaction();
                                         break;
                                     case 3:
                                         br.putString("PanelFilename", null);
                                         frag = new VodBrowseFragment2();
                                         frag.setArguments(br);
                                         ft = getSupportFragmentManager().beginTransaction();
                                         break;
                                     // Returning here leaves ft unused, so nothing is committed
                                     // besides the spinner removal.
                                     default:
                                         // No known service selected: only drop the spinner
                                         getFragmentManager().beginTransaction().remove(vFrag).commitAllowingStateLoss();
                                         return;
                                 }

                                 ft.add(android.R.id.content, frag);
                             } else {
                                 // Pops the platform back stack; any exception is printed and
                                 // ignored so the error screen is still shown.
                                 try {
                                     getFragmentManager().popBackStack();
                                 } catch (Exception e) {
                                     e.printStackTrace();
                                 }
                                 ErrorFragment errfrag = new ErrorFragment();
                                 // The message is the vod_error string formatted with the code
                                 // "VCA0009" and the login result text.
                                 errfrag.setMessage(getString(R.string.vod_error, "VCA0009", result));
                                 errfrag.useAltPresenter = true;
                                 ft = getSupportFragmentManager().beginTransaction();
                                 ft.add(android.R.id.content, errfrag);
                             }
                             // commitAllowingStateLoss avoids the exception a plain commit throws
                             // when the delayed runnable fires after the activity's state was
                             // saved.
                             ft.commitAllowingStateLoss();

                             // The spinner is removed only after the result or error fragment has
                             // been committed.
                             getFragmentManager().beginTransaction().remove(vFrag).commitAllowingStateLoss();
                         }
                         else {
                             getFragmentManager().beginTransaction().remove(vFrag).commitAllowingStateLoss();
                             ErrorFragment errfrag = new ErrorFragment();
                             errfrag.setMessage(getString(R.string.vod_error, "VCA0009", "Login Failed"));
                             errfrag.useAltPresenter = true;
                             FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                             ft.add(android.R.id.content, errfrag);
                             ft.commitAllowingStateLoss();
                         }
                     }
                 }, 5000);
            }

            // With no selection the spinner is dropped right away and the provider wizard step
            // becomes the root, with "vod" set to 1.
            if (selind==-1) {
                getFragmentManager().beginTransaction().remove(vFrag).commit();
                Bundle args = new Bundle();
                VodProviderStepFragment frag = new VodProviderStepFragment();
                args.putInt("vod", 1);
                frag.setArguments(args);

                GuidedStepSupportFragment.addAsRoot(this, frag, android.R.id.content);
            }
        }
    }

    /**
     * Flags the loader so a later LoadTask waits two seconds before reconnecting, and sets stopped
     * so a running task finishes the activity instead of showing results.
     */
    @Override
    public final void onBackPressed()
    {
         super.onBackPressed();
         if(vodLoader !=null)
         {
            vodLoader.endpointRetried=true;
         }
         stopped = true;

    }

    /**
     * A load that completes while the activity is paused sees stopped and finishes the activity.
     */
    @Override
    public final void onPause()
    {
        super.onPause();
        stopped = true;
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        stopped = false;
    }

    /**
     * An inner class, so it reads and writes the activity's fields and the static lists directly.
     */
    public final class LoadTask extends AsyncTask<Void, Void, Void> {

        private final Context context;

        /**
         * LoadTask method
         *
         * @param appContext mobile/Android app context
         */
        public LoadTask(Context appContext) {
            // Clears stopped at construction so a flag left from an earlier pause or back press
            // does not abort this new load.
            stopped = false;
            context = appContext;
        }

        /**
         * Does all the header loading in background thread.
         */
        @Override
        public final Void doInBackground(Void... v) {
            // Early returns leave the static lists as they were; onPostExecute then finishes the
            // activity when stopped is still set.
            if (context == null || stopped) {
                return null;
            }

            // Re-read from preferences; it has to match the index onCreate used into services.
            final int selind = PrefsHelper.getSelectedIndex(context);
            vodLoader = PortalClient.getInstance();

            if (stopped) {
                return null;
            }

            // A previous load was interrupted by leaving the screen - pause briefly before reconnecting
            if (vodLoader.endpointRetried) {
                try {
                    Thread.currentThread();
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            vodLoader.endpointRetried = false;
            // On a failed connection all three lists are cleared, so onPostExecute takes the error
            // branch for whichever kind was requested.
            final boolean isConnected = PortalClient.connectService(context, vodLoader, selind, null);
            if (!isConnected) {
                catchupGenres = null;
                movieCategories = null;
                seriesCategories = null;
            } else {
                serverUrl =vodLoader.baseUrl;
                // Drops a single trailing slash, so a base URL ending in "/" is stored without it;
                // only one slash is removed.
                if(serverUrl.substring(serverUrl.length()-1).equals("/"))
                {
                    serverUrl=serverUrl.substring(0,serverUrl.length()-1);
                }
                // Username and password come from the loader's xcodesEpgBaseUrl and
                // xcodesEpgUrlPart fields; the same values plus its token form the stored
                // User_Info.
                username= vodLoader.xcodesEpgBaseUrl;
                password= vodLoader.xcodesEpgUrlPart;
                User_Info userInfo = new User_Info();
                userInfo.username = vodLoader.xcodesEpgBaseUrl;
                userInfo.password = vodLoader.xcodesEpgUrlPart;
                userInfo.auth = vodLoader.token;
                services.get(selind).setXcServerUrl(serverUrl);
                services.get(selind).setXcUsername(username);
                services.get(selind).setXcPassword(password);
                services.get(selind).setUserInfo(userInfo);
                // Persists the updated entry through serviceStore, which onCreate set on first
                // creation.
                serviceStore.saveServices(services);

                if (stopped) {
                    return null;
                }

                // Only the list for the requested kind is fetched; the other two keep whatever
                // static value they held before.
                if (vodService == 1) {
                    catchupGenres = vodLoader.getGenres();
                } else if (vodService == 3) {
                    movieCategories = vodLoader.getVodCategories();
                } else if (vodService == 2) {
                    seriesCategories = vodLoader.getCategories();
                }
            }
            return null;
        }

        /**
         * Post-load processing, launch the main UI
         */
        @Override
        public final void onPostExecute(Void v) {
            // When the user has paused or backed out, the activity finishes instead of adding
            // fragments.
            if (stopped) {
                VodControllerActivity.this.finish();
            } else {
                FragmentTransaction ft;
                switch (vodService) {
                    case 1:
                        // A null or empty genre list shows the catch-up error with code "MACLIV02"
                        // through the shared mErrorFragment.
                        if (catchupGenres != null && catchupGenres.size() > 0) {
                            final CatchUpBrowseFragment cfrag = new CatchUpBrowseFragment();
                            ft = getSupportFragmentManager().beginTransaction();
                            ft.add(android.R.id.content, cfrag);
                        } else {
                            getFragmentManager().beginTransaction().remove(vFrag).commit();
                            mErrorFragment.setMessage(getString(R.string.vod_provider_error2, "MACLIV02", getString(R.string.vod_wiz_catchup)));
                            mErrorFragment.useAltPresenter = true;
                            ft = getSupportFragmentManager().beginTransaction();
                            ft.add(android.R.id.content, mErrorFragment);
                        }
                        break;
                    case 2:
                        if (seriesCategories != null && seriesCategories.size() > 0) {
                            final CategoriesFragment mframe = new CategoriesFragment();
                            ft = getSupportFragmentManager().beginTransaction();
                            ft.add(android.R.id.content, mframe);

                        } else {
                            getFragmentManager().beginTransaction().remove(vFrag).commit();
                            mErrorFragment.setMessage(getString(R.string.vod_provider_error2, "MACSER02", getString(R.string.vod_wiz_series)));
                            mErrorFragment.useAltPresenter = true;
                            ft = getSupportFragmentManager().beginTransaction();
                            ft.add(android.R.id.content, mErrorFragment);

                        }
                        break;
                    case 3:
                        if (movieCategories != null && movieCategories.size() > 0) {
                            final MoviesFragment mframe = new MoviesFragment();
                            ft = getSupportFragmentManager().beginTransaction();
                            ft.add(android.R.id.content, mframe);

                        } else {
                            getFragmentManager().beginTransaction().remove(vFrag).commit();
                            mErrorFragment.setMessage(getString(R.string.vod_provider_error2, "MACMOV23", getString(R.string.vod_wiz_movies)));
                            mErrorFragment.useAltPresenter = true;
                            ft = getSupportFragmentManager().beginTransaction();
                            ft.add(android.R.id.content, mErrorFragment);

                        }
                        break;
                    // An unknown kind removes the spinner and returns before ft is committed.
                    default:
                        // No known service selected: only drop the spinner
                        getFragmentManager().beginTransaction().remove(vFrag).commit();
                        return;
                }
                // Commits the browse or error fragment, then removes the spinner; on error paths
                // the spinner removal was already committed once above.
                ft.commit();
                getFragmentManager().beginTransaction().remove(vFrag).commit();
            }
        }
    }

}
