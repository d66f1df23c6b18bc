/*
 * Drives the favourites flow as one test: prepare sets the company options and the location
 * permission, then the test adds two favourites (one by search, one by a dragged map pin), renames
 * one, deletes one, fills the list to its limit and starts the app from the remaining shortcut.
 * The helpers poll the visible screen through app.runUntil, and find walks the view tree for a
 * text, the first visible edit field or a view class, so rows, inputs and the map view are located
 * without ids of their own. Shortcut labels are read back from the ShortcutManager as one list
 * string.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.mapview.MapView;

import io.reactivex.schedulers.Schedulers;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.core.address.AddressManager;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.history.HistoryAddress;
import ru.zenrenix.taxophone.view.activities.FavoriteAddressActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/**
 * Favourite addresses from the drawer: one added by search and one by the map's pin, each with a name, listed
 * and made launcher shortcuts; renamed, deleted; the empty name and the full list refused; the app started
 * from a shortcut takes the favourite as pickup.
 */
public class FavoritesTest extends AppTest {

    @Before
    public void prepare() {
        backend.setOption("order_rule_v", true); // the company lets its clients type addresses
        backend.setOption("order_rule_w", true); // and make launcher shortcuts of their favourites
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void addRenameDeleteAndStartFromAShortcut() throws Exception {
        app.launch();
        app.locate(53.1959, 50.1002);
        app.follow(5000);
        assertTrue(app.tap("Samara"));
        MainActivity main = (MainActivity) app.follow(10000);
        app.openDrawer(main);
        assertTrue(app.tap("Favorite addresses"));
        assertEquals(FavoriteAddressActivity.class, app.follow(5000).getClass());
        see("No favorite addresses yet");

        // by search; a name is asked first
        assertTrue(app.screen(), app.tap("New address"));
        // Tapping Add before any name is typed makes the screen ask for one, which see then waits
        // for.
        assertTrue(app.screen(), app.tap("Add"));
        see("Enter a name");
        name("Home");
        // edit waits 300 ms for the search field to appear in the container, then takes the first
        // visible EditText inside it.
        edit(R.id.addresses_container).setText("Molodog");
        see("Molodogvardeyskaya Street, 151");
        assertTrue(app.tap("Molodogvardeyskaya Street, 151"));
        assertTrue(app.screen(), app.tap("Add"));
        listed("Home");

        // by the map's pin, dragged to another street
        assertTrue(app.screen(), app.tap("New address"));
        name("Work");
        assertTrue(app.tap("On the map"));
        View layer = app.current().findViewById(R.id.map_view_touchable_layer);
        // The camera move is wrapped in a down and an up on the touch layer, as a finger's drag
        // would be, and the selected address is then awaited after the up.
        layer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        mapView().getMap().move(new CameraPosition(new Point(53.1931, 50.1046), 17, 0, 0));
        layer.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        assertTrue(app.runUntil(() -> AddressManager.getInstance().getSelectedAddress() != null, 10000));
        assertEquals("Kuibyshev Street, 121", AddressManager.getInstance().getSelectedAddress().getTitle());
        assertTrue(app.screen(), app.tap("Add"));
        listed("Work");
        listed("Kuibyshev Street, 121, Samara, Russia");
        listed("Home");
        // The order of the dynamic shortcuts isn't fixed, so either order of the two labels
        // passes.
        assertTrue(app.runUntil(() -> shortcuts().equals("[Home, Work]") || shortcuts().equals("[Work, Home]"), 5000));

        // renamed
        row("Home").performClick();
        see("Edit address");
        name("Flat");
        assertTrue(app.tap("Update"));
        listed("Flat");
        assertFalse(app.visibleTexts().contains("Home"));

        // deleted with the row's bin
        ViewGroup row = row("Work");
        // The bin is the row's last child; after the delete only the Flat shortcut remains.
        row.getChildAt(row.getChildCount() - 1).performClick();
        View list = app.current().findViewById(R.id.favor_addr_recycler);
        assertTrue(app.screen(), app.runUntil(() -> find(list, "Work") == null && find(list, "Flat") != null, 5000));
        assertTrue(app.runUntil(() -> shortcuts().equals("[Flat]"), 5000));

        // a full list takes no more
        HistoryAddress saved = AddressManager.getInstance().getFavorites().subscribeOn(Schedulers.io()).blockingGet().get(0);
        for (int i = 1; i < AddressManager.getInstance().getFavoritesLimit(); i++) {
            HistoryAddress more = new HistoryAddress(new AddressBeforeCreating(saved));
            more.setSortKey("Place " + i);
            more.setHash("place-" + i);
            AddressManager.getInstance().addFavorite(more).subscribeOn(Schedulers.io()).blockingAwait();
        }
        // Leaves the favourites screen and then the next one, so the drawer reopens the list
        // showing the full set of favourites.
        app.current().onBackPressed();
        app.back();
        app.openDrawer(main);
        assertTrue(app.tap("Favorite addresses"));
        app.follow(5000);
        see("Flat");
        assertTrue(app.screen(), app.tap("New address"));
        see("You cannot add more addresses");

        // the launcher's shortcut opens the main screen with the favourite as pickup, in a new task as it starts them
        ShortcutInfo flat = shortcutManager().getDynamicShortcuts().get(0);
        app.open(new Intent(flat.getIntent()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                InitialActivity.class);
        assertEquals(MainActivity.class, app.follow(10000).getClass());
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Molodogvardeyskaya Street, 151"), 10000));
        // Flat holds the address first saved as Home, which the shortcut start makes the departure
        // address.
        assertEquals("Molodogvardeyskaya Street, 151", OrderManager.getInstance().getDepartureAddress().getTitle());
    }

    /**
     * Polls for up to 10 s; on failure the message is the dump of the current screen.
     */
    private void see(String text) {
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains(text), 10000));
    }

    private void listed(String text) {
        // The recycler is looked up on every call because the current activity may have changed
        // since the last one.
        View list = app.current().findViewById(R.id.favor_addr_recycler);
        assertTrue(app.screen(), app.runUntil(() -> list.isShown() && find(list, text) != null, 10000));
    }

    /** The list's row of the favourite. */
    private ViewGroup row(String name) {
        return (ViewGroup) find(app.current().findViewById(R.id.favor_addr_recycler), name).getParent().getParent();
    }

    /**
     * Running the app for 100 ms after setting the text lets the screen handle the change before
     * the next tap.
     */
    private void name(String name) {
        EditText input = app.current().findViewById(R.id.favorite_name);
        input.setText(name);
        app.run(100);
    }

    private EditText edit(int container) {
        app.run(300);
        return (EditText) find(app.current().findViewById(container), null);
    }

    private MapView mapView() {
        return (MapView) find(app.current().findViewById(R.id.map_container), MapView.class);
    }

    /**
     * A touch at (100, 100) with equal down and event times and no meta state; only its action
     * differs between the down and the up.
     */
    private static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 100, 100, 0);
    }

    private static ShortcutManager shortcutManager() {
        return RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
    }

    /**
     * Labels keep the ShortcutManager's order and are formatted by List.toString, for example
     * "[Home, Work]" or "[Flat]".
     */
    private static String shortcuts() {
        List<String> labels = new ArrayList<>();
        for (ShortcutInfo info : shortcutManager().getDynamicShortcuts()) {
            labels.add(info.getShortLabel().toString());
        }
        return labels.toString();
    }

    /** The first view showing the text, or (text null) the first edit field, or the first view of the class. */
    private static View find(View view, Object what) {
        // A depth-first walk in which the node is checked before its children: null matches a
        // visible EditText, a Class matches its instances, and anything else must equal a
        // TextView's text. For example, find(list, "Work") returns that TextView, or null once the
        // row is gone, which is what the wait after the delete polls for.
        if (what == null ? view instanceof EditText && view.getVisibility() == View.VISIBLE
                : what instanceof Class ? ((Class<?>) what).isInstance(view)
                : view instanceof android.widget.TextView && what.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), what);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
