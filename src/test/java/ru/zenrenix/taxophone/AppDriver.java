package ru.zenrenix.taxophone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/**
 * Drives the app as Android does under Robolectric: starts it from its launcher activity and follows each
 * activity that the app starts, letting the main looper and the background work run in between.
 */
public final class AppDriver {

    private ActivityController<? extends Activity> current;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    public AppDriver() {
        setOnline(true);
    }

    /**
     * Sets the device's Wi-Fi network connected or not. Robolectric's default networks carry no type
     * name, which every Android device gives them ("WIFI", "MOBILE"), and the app reads it.
     */
    public void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = null;
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            boolean wifi = info.getType() == ConnectivityManager.TYPE_WIFI;
            ReflectionHelpers.setField(info, "mTypeName", wifi ? "WIFI" : "MOBILE");
            boolean connected = wifi && online;
            shadowOf(info).setConnectionStatus(
                    connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            if (connected) {
                active = info;
            }
        }
        shadowOf(cm).setActiveNetworkInfo(active);
    }

    private boolean endFinished;

    /**
     * From now on an activity that has finished is destroyed when the next one opens, as Android does, so that
     * its work (polls that start the next screen again) ends.
     */
    public void endFinishedActivities() {
        endFinished = true;
    }

    /** Starts the launcher activity, as the launcher does for the app not running: in a new task. */
    public Activity launch() {
        return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK), InitialActivity.class);
    }

    /** Starts the given activity with the intent and makes it visible. */
    public <T extends Activity> T open(Intent intent, Class<T> type) {
        if (endFinished && current != null && current.get().isFinishing()) {
            current.pause().stop().destroy(); // as Android ends an activity that finished once the next one shows
        }
        opened.removeIf(controller -> controller.get().isFinishing()); // a finished screen is no longer in the task
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            opened.clear(); // a new task: the screens of the old one are no longer below
        }
        if (((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || launchMode(type) == ActivityInfo.LAUNCH_SINGLE_TASK)
                && clearTop(intent, type)) {
            return type.cast(current());
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        current = controller;
        opened.add(controller);
        idle();
        return controller.get();
    }

    /**
     * As Android takes an intent with FLAG_ACTIVITY_CLEAR_TOP, or for a single task activity: when an activity of the
     * type is open, the ones over it close, and it gets the intent as a new one if it is single top or single task (by
     * the intent's flag or its launch mode), else closes too, to be opened anew; returns whether it got the intent.
     */
    private boolean clearTop(Intent intent, Class<? extends Activity> type) {
        int found = opened.size() - 1;
        while (found >= 0 && !type.isInstance(opened.get(found).get())) {
            found--;
        }
        if (found < 0) {
            return false;
        }
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || launchMode(type) == ActivityInfo.LAUNCH_SINGLE_TOP || launchMode(type) == ActivityInfo.LAUNCH_SINGLE_TASK;
        while (opened.size() > (singleTop ? found + 1 : found)) {
            ActivityController<? extends Activity> closed = opened.remove(opened.size() - 1);
            if (!closed.get().isDestroyed()) {
                closed.pause().stop().destroy();
            }
        }
        if (singleTop) {
            current = opened.get(found);
            current.pause().newIntent(intent).resume(); // as Android hands a resumed activity a new intent
            idle();
        }
        return singleTop;
    }

    private static int launchMode(Class<? extends Activity> type) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), type), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Once the current activity has finished, returns to the one below it, which gets the result the
     * finished one set, as Android gives it to the activity that started it for a result, and is resumed.
     */
    public Activity back() {
        Activity finished = current();
        opened.remove(current);
        current = opened.get(opened.size() - 1);
        if (shadowOf(finished).getResultIntent() != null) {
            shadowOf(current()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                    shadowOf(finished).getResultIntent());
        }
        current.pause().resume();
        idle();
        return current();
    }

    /**
     * The user leaves the current screen (the home key, or another app over it) and comes back to it: it is paused
     * and stopped, then started and resumed again.
     */
    public void leaveAndReturn() {
        current.pause().stop();
        idle();
        current.restart().resume();
        idle();
    }

    /** How many activities of the type the app has opened and not left. */
    public long opened(Class<? extends Activity> type) {
        return opened.stream().filter(controller -> type.isInstance(controller.get())).count();
    }

    public Activity current() {
        return current == null ? null : current.get();
    }

    /** Lets the main looper run for about the given time, while the app's background threads work. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            sleep(20);
        } while (System.currentTimeMillis() < end);
        idle();
    }

    /** Runs until the condition holds or the time is up; returns whether it holds. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(20);
        }
        idle();
        return condition.getAsBoolean();
    }

    /**
     * Follows the activities the app starts, one after another, until none is started within the time given
     * for each; returns the activity reached.
     */
    public Activity follow(long timeoutMillis) {
        while (true) {
            Activity activity = current();
            Intent next = waitForStartedActivity(activity, timeoutMillis);
            if (next == null || next.getComponent() == null) {
                return activity;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type =
                        (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                open(next, type);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Follows the started activities until one of the given type is reached or the time is up; returns the last. */
    public Activity followTo(Class<? extends Activity> type, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        Activity activity = follow(1000);
        while (!type.isInstance(activity) && System.currentTimeMillis() < end) {
            activity = follow(1000);
        }
        return activity;
    }

    private Intent waitForStartedActivity(Activity activity, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(activity.getApplication()).getNextStartedActivity();
            }
            if (next != null) {
                return next;
            }
            sleep(20);
        }
        return null;
    }

    /**
     * A first launch with location allowed and the device's GPS fix in Samara's centre: Samara has one company,
     * which the app takes, and the main screen's pin gets the geocoder's nearest address.
     */
    public Activity toMainScreenInSamara() {
        Activity main = toMainScreenAt(53.1959, 50.1002, "Samara");
        check(runUntil(() -> visibleTexts().contains("Kuibyshev Street, 100"), 10000));
        return main;
    }

    /**
     * A first launch with location allowed, the device's GPS fix in Kazan's centre and the privacy policy accepted:
     * the main screen's pin gets Kremlyovskaya Street, 2, and the destination found by a typed search is Bauman
     * Street, 19; returns the main screen.
     */
    public ru.zenrenix.taxophone.view.activities.MainActivity toRouteInKazan() {
        Activity main = toMainScreenAt(55.7963, 49.1088, "I accept the privacy policy");
        check(runUntil(() -> visibleTexts().contains("Kremlyovskaya Street, 2"), 10000));
        check(tap("Destination address"));
        run(500);
        editText(main.getWindow().getDecorView()).setText("Bauman 19");
        check(runUntil(() -> tap("Bauman Street, 19"), 10000));
        return (ru.zenrenix.taxophone.view.activities.MainActivity) main;
    }

    /** A first launch with location allowed and the device's GPS fix at the point; the text tapped leads to the main screen. */
    private Activity toMainScreenAt(double latitude, double longitude, String tapped) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        locate(latitude, longitude);
        follow(10000);
        check(tap(tapped));
        Activity main = follow(10000);
        check(main instanceof ru.zenrenix.taxophone.view.activities.MainActivity);
        return main;
    }

    /**
     * From the launch: taps the city, then the company and Continue on the company choice and on the company's
     * card; returns the activity reached (the main screen).
     */
    public Activity toMainScreen(String city, String company) {
        launch();
        follow(5000);
        check(tap(city));
        follow(5000);
        return chooseCompany(company);
    }

    /** On the company choice: taps the company, then Continue there and on its card; returns the main screen. */
    public Activity chooseCompany(String company) {
        check(tap(company));
        run(300); // the choice is applied a moment after the tap
        check(tap("Continue"));
        follow(5000);
        check(tap("Continue"));
        return follow(10000);
    }

    /** From the launch with one active order: its status screen, whose panel handle has opened the order's details. */
    public Activity toOrderDetails() {
        launch();
        Activity screen = follow(10000);
        check(screen instanceof ru.zenrenix.taxophone.view.activities.SelectCrewActivity);
        check(runUntil(() -> screen.findViewById(R.id.draggable_element_view).isShown(), 10000));
        touch(screen.findViewById(R.id.draggable_element_view));
        return screen;
    }

    /**
     * From the launch in Samara, signed in with Volga Express and no orders: the main screen's tariff "Tow truck"
     * starts a new bundle at the pin's address, and its request gets the work type "Car towing" from the stand-in's
     * services, with its default hours and attribute.
     */
    public void toBundleRequest() {
        launch();
        locate(53.1959, 50.1002);
        follow(10000);
        check(tap("I accept the privacy policy"));
        follow(10000);
        check(runUntil(() -> visibleTexts().contains("Kuibyshev Street, 100"), 10000));
        check(runUntil(() -> tap("Tow truck"), 10000));
        check(runUntil(() -> tap("Next"), 5000));
        check(runUntil(() -> tapButton("Choose the work type"), 5000));
        check(runUntil(() -> tap("Car towing"), 5000));
        check(tap("Done"));
        check(runUntil(() -> visibleTexts().contains("2 h") && visibleTexts().contains("Load, t - 2"), 5000));
    }

    /** Opens the main screen's drawer with its menu button and lets it slide in. */
    public void openDrawer(ru.zenrenix.taxophone.view.activities.MainActivity main) {
        main.onMenuClicked();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        check(runUntil(() -> {
            drawer.computeScroll(); // Robolectric runs no animation frames of the slide
            return drawer.isDrawerOpen(GravityCompat.START);
        }, 5000));
    }

    /** The user slides the main screen's drawer away, and it closes. */
    public void closeDrawer(ru.zenrenix.taxophone.view.activities.MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        check(runUntil(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        }, 5000));
    }

    private void check(boolean done) {
        if (!done) {
            throw new AssertionError(screen());
        }
    }

    /**
     * The device's GPS gets a fix at the point, for the place the current screen asks for (under Robolectric each
     * activity has its own LocationManager, so each screen that asks gets its own fix).
     */
    public void locate(double latitude, double longitude) {
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) current().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
        idle();
    }

    /** The dialog fragment the user sees on top of the current activity, if any. */
    public DialogFragment dialogFragment() {
        Activity activity = current();
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                        && ((DialogFragment) f).getDialog().isShowing()) {
                    return (DialogFragment) f;
                }
            }
        }
        return null;
    }

    /** The dialog the user sees on top of the current activity, if any (not one of a finished activity below it). */
    public Dialog dialog() {
        DialogFragment fragment = dialogFragment();
        if (fragment != null) {
            return fragment.getDialog();
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        Context owner = latest != null ? latest.getContext() : null;
        while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) {
            owner = ((android.content.ContextWrapper) owner).getBaseContext();
        }
        return latest != null && latest.isShowing() && owner == current() ? latest : null;
    }

    /** The texts the user sees: the activity's visible text views, then those of a dialog on top. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        Activity activity = current();
        if (activity != null) {
            collect(activity.getWindow().getDecorView(), texts);
        }
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** What the user sees, as text: the activity and its visible texts. */
    public String screen() {
        Activity activity = current();
        StringBuilder out = new StringBuilder("Screen: ")
                .append(activity == null ? "none" : activity.getClass().getSimpleName());
        if (dialog() != null) {
            out.append(" with the dialog ").append(dialogFragment() != null
                    ? dialogFragment().getClass().getSimpleName() : dialog().getClass().getSimpleName());
        }
        for (String text : visibleTexts()) {
            out.append("\n  ").append(text);
        }
        return out.toString();
    }

    /**
     * Taps the visible view that shows the text (in a dialog on top first), or the nearest ancestor that
     * takes taps, as the user's finger does; returns whether there was one.
     */
    public boolean tap(String text) {
        Dialog dialog = dialog();
        View found = dialog != null && dialog.getWindow() != null
                ? find(dialog.getWindow().getDecorView(), text) : null;
        if (found == null && current() != null) {
            found = find(current().getWindow().getDecorView(), text);
        }
        for (View v = found; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable() || v.hasOnClickListeners()) {
                v.performClick();
                idle();
                return true;
            }
        }
        return false;
    }

    /** Touches the view as a finger does, down and up on it: a disabled view ignores it. */
    public void touch(View view) {
        check(view.isShown());
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** Taps the row of a list (a dialog's choices first) that shows the text; returns whether there was one. */
    public boolean tapItem(String text) {
        Dialog dialog = dialog();
        View found = dialog != null && dialog.getWindow() != null
                ? find(dialog.getWindow().getDecorView(), text) : null;
        if (found == null && current() != null) {
            found = find(current().getWindow().getDecorView(), text);
        }
        for (View v = found; v != null && v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                idle();
                return true;
            }
        }
        return false;
    }

    /**
     * Taps a button whose image and text lie under a separate clickable view drawn over them (a sibling of the
     * text or of one of its ancestors), as the order screen's buttons are made; returns whether there was one.
     */
    public boolean tapButton(String text) {
        View found = current() == null ? null : find(current().getWindow().getDecorView(), text);
        for (View v = found; v != null && v.getParent() instanceof ViewGroup; v = (View) v.getParent()) {
            ViewGroup parent = (ViewGroup) v.getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View sibling = parent.getChildAt(i);
                if (sibling != v && sibling.getVisibility() == View.VISIBLE && sibling.hasOnClickListeners()) {
                    sibling.performClick();
                    idle();
                    return true;
                }
            }
        }
        return false;
    }

    /** Swipes the current screen's pager that the user sees to the page; returns whether there was one. */
    public boolean swipeTo(int page) {
        return swipeTo(current().getWindow().getDecorView(), page);
    }

    private static boolean swipeTo(View view, int page) {
        if (view instanceof androidx.viewpager.widget.ViewPager && view.isShown()) {
            ((androidx.viewpager.widget.ViewPager) view).setCurrentItem(page);
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (swipeTo(((ViewGroup) view).getChildAt(i), page)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The first text field the user sees in the view. */
    public static android.widget.EditText editText(View view) {
        return find(view, android.widget.EditText.class);
    }

    /** The points of the placemarks on the maps in the view. */
    public static List<String> mapPoints(View view) {
        List<String> points = new ArrayList<>();
        if (view instanceof com.yandex.mapkit.mapview.MapView) {
            for (com.yandex.mapkit.map.MapObject object : ((com.yandex.mapkit.mapview.MapView) view).getMap()
                    .getLayerForTest("markersLayer").getObjectsForTest()) {
                if (object instanceof com.yandex.mapkit.map.PlacemarkMapObject) {
                    com.yandex.mapkit.geometry.Point point =
                            ((com.yandex.mapkit.map.PlacemarkMapObject) object).getGeometry();
                    points.add(point.getLatitude() + "," + point.getLongitude());
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            points.addAll(mapPoints(((ViewGroup) view).getChildAt(i)));
        }
        return points;
    }

    /** The first view the user sees in the view that shows the text. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of the type that the user sees in the view. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits in real time for the background threads, moving the main looper's clock along with it. */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
