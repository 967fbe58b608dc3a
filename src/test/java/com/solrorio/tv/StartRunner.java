/*
 * Runs as an interactive driver rather than an assertion test. When the start property is set, it
 * prepares a TV device, delivers BOOT_COMPLETED and launches the first activity. It then loops
 * over commands from standard input, acting on each, settling, and printing the top window as
 * indented text. The runner keeps its own activity stack of controllers, plus a map from a
 * controller to the start whose result a caller awaits. launch pushes onto that stack, settle pops
 * finished activities and delivers their results, and toSingleTask trims it. settle is the hub: it
 * repeatedly idles the paused main looper and handles started services, scheduled jobs, started
 * activities and finishing activities, in that order. The manifest text is read once and searched
 * by regex for receivers and services.
 */
package com.solrorio.tv;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The start command (see README): boots the application and a launcher activity under Robolectric,
 * which plays Android, prints the screen as text and takes remote-control keys from standard input,
 * one a line: up, down, left, right, enter, back, "text WORDS", "wait MS" (real time), "open CLASS|URI"
 * (as from the home screen), or a KeyEvent name such as menu or channel_up. It does the system's part:
 * boots (BOOT_COMPLETED to the manifest's receivers), starts the activities and services the app
 * starts, delivers activity results, binds the services it binds, runs the jobs it schedules (once
 * each), keeps windows out of touch mode as on a TV (an opened window focuses its first view), copies
 * a started activity's extras, creates the manifest's content providers at start, sends
 * the global keys tv and tv_input as GLOBAL_BUTTON. Not a test: it runs only when -Dstart is given.
 *   -Dstart=default | -Dstart=ACTIVITY_CLASS | -Dstart=URI (a deep link, resolved through the manifest)
 *   -Dstart.storage=DIR: DIR is the mounted external storage (a USB drive) the file picker lists
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-television", shadows = {app.playlist.PanelRetrieveTest.PageLoadingWebView.class,  // web pages load
        StartRunner.TvResources.class})
@LooperMode(LooperMode.Mode.PAUSED)
public class StartRunner {
    /** A TV's framework configuration: not in touch mode by default (a list selects its entry before it is shown). */
    @Implements(android.content.res.Resources.class)
    public static class TvResources extends org.robolectric.shadows.ShadowResources {
        /**
         * Resource id of the framework's config_defaultInTouchMode, looked up on the first call; 0
         * means not looked up yet.
         */
        private static int defaultInTouchMode;
        @RealObject private android.content.res.Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            if (defaultInTouchMode == 0) defaultInTouchMode = android.content.res.Resources.getSystem().getIdentifier("config_defaultInTouchMode", "bool", "android");
            // Forces only that flag to false; every other boolean comes from the real Resources
            // implementation.
            if (id == defaultInTouchMode) return false;
            // @Direct calls the unshadowed method, so this shadow does not call itself again.
            return reflector(ResourcesReflector.class, real).getBoolean(id);
        }

        @ForType(android.content.res.Resources.class)
        interface ResourcesReflector {
            @Direct
            boolean getBoolean(int id);
        }
    }

    // push and peek work at the head, so the head is the top activity and iteration runs from top
    // to bottom.
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    // Ids of jobs already run, so a job that stays pending is started at most once.
    private final Set<Integer> jobsRun = new HashSet<>();
    // The toast printed last, so print reports each toast only once.
    private android.widget.Toast lastToast;
    /** The starts for a result of the activities on the stack: the caller gets the result on finish. */
    private final Map<ActivityController<? extends Activity>, Intent> resultTo = new HashMap<>();
    /** The manifest's text: its receivers and services (read once at start). */
    private static String manifest;

    @Test
    public void start() throws Exception {
        String start = System.getProperty("start");
        // Without -Dstart the method returns at once, so an ordinary test run passes through it.
        if (start == null || start.isEmpty()) {
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = intentFor(start.equals("default") ? "com.solrorio.tuner.ui.MainActivity" : start);
        // The system's part: a TV device with its id, the app's permissions granted, a USB drive if given.
        shadowOf((android.app.UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_TELEVISION);
        // Grants every permission the manifest requests, so permission checks succeed without a
        // prompt.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        // A fixed ANDROID_ID, so code reading the device id gets a value.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f3c9a2e7b1d4c08");
        String storage = System.getProperty("start.storage");
        if (storage != null && !storage.isEmpty()) {
            // The directory is registered as a mounted, removable, non-primary volume labelled USB
            // drive.
            shadowOf((android.os.storage.StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                    new StorageVolumeBuilder("usb", Paths.get(storage).toAbsolutePath().toFile(), "USB drive",
                            android.os.Process.myUserHandle(), android.os.Environment.MEDIA_MOUNTED).setIsPrimary(false).setIsRemovable(true).build());
        }
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);  // a TV's windows are not in touch mode
        // The process start creates the manifest's content providers (Robolectric makes one only on first use).
        for (android.content.pm.ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers) {
            // An authority attribute may list several names separated by semicolons; acquiring the
            // first creates the provider, and the client is closed at once.
            app.getContentResolver().acquireContentProviderClient(provider.authority.split(";")[0]).close();
        }
        // Read relative to the working directory, so the runner must start from the module root.
        manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8");
        // Must follow the manifest read, since both this and broadcast parse manifest.
        bindableServices(app);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));  // the boot, once
        launch(intent, null);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (stack.isEmpty() && !line.startsWith("open ")) break;  // at the home screen only open goes on
            System.out.println("> " + line);
            // Each command is echoed, performed, then settled, and the resulting screen is
            // printed.
            key(line);
            settle();
            print();
        }
    }

    /** A launcher's intent, as the home screen sends it: an activity class name or a deep link. */
    private static Intent intentFor(String name) {
        // A name containing :// is a deep link, resolved later in launch through the package
        // manager; anything else becomes an explicit launcher start. A bare open gives an empty
        // class name, which launch reports as not in the build.
        Application app = RuntimeEnvironment.getApplication();
        if (name.contains("://")) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(name)).setPackage(app.getPackageName());
        }
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, name);
    }

    private void key(String line) throws InterruptedException {
        // Null only when the stack is empty, and start allows only open then, which does not use
        // it.
        android.view.Window.Callback target = stack.isEmpty() ? null : window().getCallback();  // the activity, or a dialog it shows
        // Splits at the first space only, so text keeps all its words.
        String[] words = line.split(" ", 2);
        switch (words[0]) {
            case "up": press(target, KeyEvent.KEYCODE_DPAD_UP); break;
            case "down": press(target, KeyEvent.KEYCODE_DPAD_DOWN); break;
            case "left": press(target, KeyEvent.KEYCODE_DPAD_LEFT); break;
            case "right": press(target, KeyEvent.KEYCODE_DPAD_RIGHT); break;
            case "enter": press(target, KeyEvent.KEYCODE_DPAD_CENTER); break;
            case "back": press(target, KeyEvent.KEYCODE_BACK); break;
            case "text": {
                View focus = window().getDecorView().findFocus();
                if (focus instanceof EditText) {
                    EditText field = (EditText) focus;
                    field.setText(words.length > 1 ? words[1] : "");
                    // The on-screen keyboard ends the entry with the field's editor action (Next if a field follows, else Done).
                    int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                    if (action == EditorInfo.IME_ACTION_UNSPECIFIED) {
                        action = field.focusSearch(View.FOCUS_FORWARD) != null ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE;
                    }
                    // A field that asks for no action gets an Enter key press instead.
                    if (action == EditorInfo.IME_ACTION_NONE) press(target, KeyEvent.KEYCODE_ENTER);
                    else field.onEditorAction(action);
                } else {
                    System.out.println("(no text field has focus)");
                }
                break;
            }
            case "wait": {  // MS of real time for the background threads, the main looper running meanwhile
                // Real elapsed time, checked in sleeps of at most 100 ms, each followed by settle;
                // the loop ends early once no activity is left.
                long end = System.currentTimeMillis() + Long.parseLong(words[1]);
                for (long left; !stack.isEmpty() && (left = end - System.currentTimeMillis()) > 0; ) {
                    Thread.sleep(Math.min(left, 100));
                    settle();
                }
                break;
            }
            case "open": {  // as from the home screen: the launcher comes to the front, the app's state kept
                Intent intent = intentFor(words.length > 1 ? words[1].trim() : "");
                // The flags mark a home-screen start; launch ignores them and reorders the stack
                // by launch mode alone.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                launch(intent, null);
                break;
            }
            default: {  // any other key by its KeyEvent name: menu, channel_up, channel_down, tv_input...
                // e.g. menu becomes KEYCODE_MENU; an unknown name yields KEYCODE_UNKNOWN.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + words[0].toUpperCase());
                // tv and tv_input go first to receivers declaring GLOBAL_BUTTON; they are pressed
                // on the window only when no receiver takes both events.
                if ((code == KeyEvent.KEYCODE_TV || code == KeyEvent.KEYCODE_TV_INPUT) && globalKey(code)) break;
                if (code != KeyEvent.KEYCODE_UNKNOWN) press(target, code);
                else System.out.println("(keys: up down left right enter back, text WORDS, wait MS, open CLASS|URI, or a KeyEvent name)");
            }
        }
    }

    private void press(android.view.Window.Callback target, int code) {
        long now = SystemClock.uptimeMillis();
        // Both events share one timestamp; up is a copy of down with only the action changed.
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0), up = KeyEvent.changeAction(down, KeyEvent.ACTION_UP);
        View decor = window().getDecorView();  // as ViewRootImpl does: the views see each key before the keyboard (Back while typing)
        // handled records only the down event's result; it alone decides below whether focus
        // navigation happens.
        boolean handled = decor.dispatchKeyEventPreIme(down) || target.dispatchKeyEvent(down);
        Activity top = stack.peek().get();
        // Recorded between down and up, so the Back handling below applies only when this key's up
        // event began the finish.
        boolean wasFinishing = top.isFinishing();
        if (!decor.dispatchKeyEventPreIme(up)) target.dispatchKeyEvent(up);
        // Back: Robolectric's Activity.onBackPressed finishes at once; a device's pops the platform fragment back stack first.
        if (code == KeyEvent.KEYCODE_BACK && !wasFinishing && top.isFinishing() && top.getFragmentManager().getBackStackEntryCount() > 0) {
            // Finishing is undone and one back-stack entry popped, e.g. a panel added to the back
            // stack closes while the activity stays.
            shadowOf(top).resetIsFinishing();
            top.getFragmentManager().popBackStackImmediate();
        }
        // The system's part of an unhandled arrow key (ViewRootImpl's focus navigation).
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focus = window().getDecorView().findFocus();
        // With nothing focused, an unhandled arrow key first puts focus on the window's default
        // view instead of moving it.
        if (!handled && direction != 0 && focus == null) window().getDecorView().restoreDefaultFocus();
        // Focus moves only when the down event was unhandled, the key is an arrow and a view
        // already had focus.
        View next = handled || direction == 0 || focus == null ? null : focus.focusSearch(direction);
        if (next != null) next.requestFocus(direction);
    }

    /** A global key goes, down and up, as GLOBAL_BUTTON to the receiver that declares it, not to the window. */
    private boolean globalKey(int code) {
        long now = SystemClock.uptimeMillis();
        Intent down = new Intent(Intent.ACTION_GLOBAL_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        Intent up = new Intent(Intent.ACTION_GLOBAL_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        // && short-circuits: if no receiver took down, up is not sent and the caller presses the
        // key on the window.
        return broadcast(down) && broadcast(up);
    }

    /** Delivers a system broadcast to the manifest's receivers that declare its action; false if none does. */
    private static boolean broadcast(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        boolean delivered = false;
        // The pattern requires android:name to be the receiver element's first attribute and reads
        // up to its self-closing or closing tag; DOTALL lets it span lines.
        Matcher m = Pattern.compile("<receiver android:name=\"([^\"]+)\"(.*?)(/>|</receiver>)", Pattern.DOTALL).matcher(manifest);
        while (m.find()) {
            // Matches the action exactly as written inside this receiver's element.
            if (!m.group(2).contains("<action android:name=\"" + intent.getAction() + "\"")) continue;
            try {
                android.content.BroadcastReceiver receiver = Class.forName(m.group(1)).asSubclass(android.content.BroadcastReceiver.class)
                        .getDeclaredConstructor().newInstance();
                // Each receiver gets its own copy of the intent, made explicit to that receiver's
                // class.
                receiver.onReceive(app, new Intent(intent).setClassName(app, m.group(1)));
                delivered = true;
            } catch (ReflectiveOperationException e) {
                // A receiver in the manifest but not on the classpath is reported and skipped,
                // leaving delivered unchanged.
                System.out.println("(receiver not in the build: " + m.group(1) + ")");
            }
        }
        return delivered;
    }

    /** Starts an activity above the top one; forResult, if not null, is the start the caller awaits a result of. */
    private void launch(Intent intent, Intent forResult) {
        Application app = RuntimeEnvironment.getApplication();
        if (intent.getComponent() == null) {
            // For a URI without a type, the type is asked of the URI's provider first, so intent
            // filters that name a MIME type can match.
            Intent typed = intent.getType() == null && intent.getData() != null  // a content URI's type, from its provider
                    ? new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(app)) : intent;
            ResolveInfo info = app.getPackageManager().resolveActivity(typed, 0);
            if (info == null) {
                System.out.println("(no activity of this app handles " + intent + ")");
                return;
            }
            // The resolved activity becomes the explicit component, set on a copy so the caller's
            // intent is untouched.
            intent = new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        // As on a device, the intent is parcelled on the way: the activity gets copies of the extras, not the caller's objects.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Lets app-defined Parcelable extras be read back with the app's class loader after the
        // parcel round trip.
        intent.setExtrasClassLoader(app.getClassLoader());
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // A singleTask activity already on the stack takes the start itself, including settle
            // and print, and the push below is skipped.
            if (!stack.isEmpty() && toSingleTask(cls, intent)) return;
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            // The previous top pauses and stops before the new one is set up.
            if (!stack.isEmpty()) stack.peek().pause().stop();
            stack.push(controller);
            // Keyed by the new controller; settle delivers the result to whatever is below it when
            // it finishes.
            if (forResult != null) resultTo.put(controller, forResult);
            // setup takes the activity through create, start, post-create, resume and visible.
            controller.setup();
        } catch (ClassNotFoundException e) {
            System.out.println("(not in the build: " + intent.getComponent().getClassName() + ")");
            return;
        }
        settle();
        print();
    }

    /** Runs what is due on the main looper, then does the system's part for what the app asked. */
    private void settle() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // At most 20 rounds, each idling 100 ms of looper time. A round that started a service,
        // ran a job or popped finished activities goes on to the next round; any other round
        // returns.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent service = shadowApp.getNextStartedService();
            if (service != null && service.getComponent() != null) {
                try {
                    Class<? extends Service> cls = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                    // Created and sent one start command with flags 0 and start id 1; the service
                    // object is not kept afterwards.
                    Robolectric.buildService(cls, service).create().startCommand(0, 1);
                    System.out.println("(service started: " + cls.getSimpleName() + ")");
                } catch (ClassNotFoundException e) {
                    System.out.println("(service not in the build: " + service.getComponent() + ")");
                }
                continue;
            }
            if (runJobs()) {
                continue;
            }
            Intent next = shadowApp.getNextStartedActivity();
            if (next != null) {
                // The same start with its request code (the lists go in step); as it was, to match it with the result.
                ShadowActivity.IntentForResult started = stack.isEmpty() ? null : shadowOf(stack.peek().get()).getNextStartedActivityForResult();
                // A negative request code comes from a plain startActivity, so no result is
                // awaited.
                launch(next, started != null && started.requestCode >= 0 ? new Intent(started.intent) : null);
                // launch settles by itself, so this call returns instead of looping on.
                return;
            }
            boolean finished = false;
            // Several activities can finish together; every finishing activity at the top is
            // popped in turn.
            while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                finished = true;
                // As on a device: the finished one pauses, the one below gets its result and resumes, then it stops.
                ActivityController<? extends Activity> done = stack.pop().pause();
                Intent request = resultTo.remove(done);
                if (!stack.isEmpty()) {
                    // The one below is restarted before it gets the result and resumed after, so
                    // onActivityResult comes before onResume.
                    stack.peek().restart();
                    ShadowActivity result = shadowOf(done.get());
                    // Only a start made for a result gets one; otherwise the finished activity's
                    // code and data are dropped.
                    if (request != null) shadowOf(stack.peek().get()).receiveResult(request, result.getResultCode(), result.getResultIntent());
                    stack.peek().resume();
                }
                done.stop().destroy();
            }
            if (finished && !stack.isEmpty()) {
                continue;  // what the resumed activity does next
            }
            if (stack.isEmpty()) {
                System.out.println("(no activity left)");
            }
            return;
        }
    }

    /**
     * A singleTask activity already on the stack comes to the front with the new intent: the
     * activities above it finish. False if cls is no such activity.
     */
    private boolean toSingleTask(Class<? extends Activity> cls, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // Launch mode is read from the manifest through the package manager; an unknown
            // component counts as not singleTask.
            if (app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode != android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK) return false;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
        ActivityController<? extends Activity> found = null;
        // Iteration runs top to bottom and keeps the last match, so the deepest instance of cls is
        // chosen.
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getClass() == cls) found = c;
        }
        if (found == null) return false;
        if (stack.peek() != found) {
            // Only the top is paused here; every activity above found is popped, stopped and
            // destroyed, and any result it awaited is dropped.
            stack.peek().pause();
            while (stack.peek() != found) {
                ActivityController<? extends Activity> above = stack.pop();
                resultTo.remove(above);
                above.stop().destroy();
            }
            // found was stopped when covered, so it restarts; if it is already on top it only
            // pauses before getting the new intent.
            found.restart();
        } else {
            found.pause();
        }
        // The new intent is delivered while paused and the activity then resumes.
        found.newIntent(intent).resume();
        settle();
        print();
        return true;
    }

    /** The manifest's services answer bindService, by component and by each action they declare. */
    private static void bindableServices(Application app) throws Exception {
        // Each manifest service other than a JobService is created once up front. Its onBind
        // result is registered for the plain component intent and for each declared action with
        // the component set, so bindService with either form returns that binder.
        Matcher m = Pattern.compile("<service android:name=\"([^\"]+)\"(.*?)(/>|</service>)", Pattern.DOTALL).matcher(manifest);
        while (m.find()) {
            ComponentName component = new ComponentName(app.getPackageName(), m.group(1));
            Class<? extends Service> cls;
            try {
                cls = Class.forName(m.group(1)).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                // A service not on the classpath is skipped without a message.
                continue;
            }
            // JobServices are not bound; runJobs creates them when their job runs.
            if (JobService.class.isAssignableFrom(cls)) continue;
            Intent plain = new Intent().setComponent(component);
            Service service = Robolectric.buildService(cls, plain).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(plain, component, service.onBind(plain));
            Matcher action = Pattern.compile("<action android:name=\"([^\"]+)\"").matcher(m.group(2));
            while (action.find()) {
                Intent withAction = new Intent(action.group(1)).setComponent(component);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(withAction, component, service.onBind(withAction));
            }
        }
    }

    /** Runs each job the app scheduled, once, as the system would when its constraints are met. */
    private boolean runJobs() {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // Set.add returns false for an id already run, so each job is started at most once.
            if (!jobsRun.add(job.getId())) continue;
            try {
                Class<? extends JobService> cls = Class.forName(job.getService().getClassName()).asSubclass(JobService.class);
                JobService service = Robolectric.buildService(cls).create().get();
                // Only onStartJob is called; its return value is ignored.
                service.onStartJob(jobParameters(job));
                System.out.println("(job run: " + cls.getSimpleName() + ")");
            } catch (Exception e) {
                System.out.println("(job " + job.getService().getClassName() + " failed: " + e + ")");
            }
            // One job per call, so settle idles the looper between jobs.
            return true;
        }
        return false;
    }

    // JobParameters' constructors are not public, so the one with the most parameters is filled by
    // type. The first int gets the job id and later ints 0; booleans get false, the
    // PersistableBundle the job's extras and the Bundle its transient extras. Any other type stays
    // null.
    private static JobParameters jobParameters(JobInfo job) throws Exception {
        Constructor<?> widest = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (widest == null || c.getParameterCount() > widest.getParameterCount()) widest = c;
        }
        Class<?>[] types = widest.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean idSet = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) { args[i] = idSet ? 0 : job.getId(); idSet = true; }
            else if (types[i] == boolean.class) args[i] = false;
            else if (types[i] == PersistableBundle.class) args[i] = job.getExtras();
            else if (types[i] == Bundle.class) args[i] = job.getTransientExtras();
        }
        widest.setAccessible(true);
        return (JobParameters) widest.newInstance(args);
    }

    private void print() {
        if (stack.isEmpty()) return;
        Activity activity = stack.peek().get();
        System.out.println("== " + activity.getClass().getName());
        // A showing dialog gets a marker line, and its window is printed instead of the
        // activity's.
        if (window() != activity.getWindow()) System.out.println("== dialog");
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        // A toast is printed only if it was not printed before; lastToast is updated either way,
        // so the same toast is never repeated.
        if (toast != null && toast != lastToast) {
            String text = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
            if (text == null && toast.getView() != null) {  // a custom view (ToastHelper): its texts
                StringBuilder texts = new StringBuilder();
                dump(toast.getView(), null, texts);
                // A custom-view toast has no text of its own; its views' texts are joined with " /
                // ", e.g. lines Saved and Done become Saved / Done.
                text = texts.toString().trim().replaceAll("\\s*\n\\s*", " / ");
            }
            System.out.println("(toast: " + text + ")");
        }
        lastToast = toast;
        View focus = window().getDecorView().findFocus();  // (Robolectric's getCurrentFocus stays null)
        if (focus instanceof android.widget.AdapterView && ((android.widget.AdapterView<?>) focus).getSelectedView() != null) {
            focus = ((android.widget.AdapterView<?>) focus).getSelectedView();  // a focused list marks its selected entry
        }
        StringBuilder out = new StringBuilder();
        dump(window().getDecorView(), focus, out);
        System.out.print(out);
        System.out.flush();
    }

    /** The window that takes the keys: a dialog the top activity shows, else the activity's. */
    private android.view.Window window() {
        // The latest dialog Robolectric recorded, whichever activity showed it; it is used only
        // while it is still showing.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        Activity activity = stack.peek().get();
        return dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow();
    }

    // Prints visible views depth first: each non-empty TextView as one line, checkables as [x] or
    // [ ], and a focused view with neither as its class name; a hidden view and all its children
    // are skipped.
    private static void dump(View view, View focus, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        // True for the focused view and every view inside it, so all texts of a focused row are
        // marked with *.
        boolean inFocus = focus != null && (view == focus || isAncestorOf(focus, view));
        String check = view instanceof android.widget.Checkable ? (((android.widget.Checkable) view).isChecked() ? "[x] " : "[ ] ") : "";
        if (view instanceof TextView && ((TextView) view).getText() != null && ((TextView) view).getText().length() > 0) {
            out.append(inFocus ? " * " : "   ").append(check).append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
        } else if (!check.isEmpty()) {
            out.append(inFocus ? " * " : "   ").append(check.trim()).append('\n');
        } else if (view == focus && !(view instanceof ViewGroup)) {
            out.append(" * [").append(view.getClass().getSimpleName()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), focus, out);
        }
    }

    private static boolean isAncestor(ViewGroup group, View view) {
        // Walks up the parent chain from view until a parent has no parent of its own.
        for (Object p = view.getParent(); p != null; p = ((android.view.ViewParent) p).getParent()) {
            if (p == group) return true;
        }
        return false;
    }

    private static boolean isAncestorOf(View ancestor, View view) {
        return ancestor instanceof ViewGroup && isAncestor((ViewGroup) ancestor, view);
    }
}
