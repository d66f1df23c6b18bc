package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.di3.OrderManager;

/**
 * The addresses on the main screen: the pickup from the pin's point by the geocoder, the destination by a typed
 * search, a stop added and removed.
 */
public class AddressTest extends AppTest {

    @Test
    public void pickupFromThePinDestinationAndStopBySearch() throws Exception {
        // the pin stands on the device's place and gets the nearest address of the geocoder
        app.toMainScreenInSamara();

        // typing part of a street lists the matching addresses; the one picked is the destination
        assertTrue(app.tap("Destination address"));
        search("Molodog", "Molodogvardeyskaya Street, 151");
        assertEquals("[Kuibyshev Street, 100, Molodogvardeyskaya Street, 151]", titles());

        // a stop is added after it, found the same way
        ReflectionHelpers.<View>getField(arrivalRow(), "addButton").performClick();
        search("Kuibyshev 121", "Kuibyshev Street, 121");
        assertEquals("[Kuibyshev Street, 100, Molodogvardeyskaya Street, 151, Kuibyshev Street, 121]", titles());

        // and removed, once the user confirms it
        ReflectionHelpers.<View>getField(arrivalRow(), "deleteButton").performClick();
        assertTrue(app.screen(), app.runUntil(() -> app.dialog() != null, 3000));
        assertTrue(app.screen(), app.tap("Yes"));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Molodogvardeyskaya Street, 151"), 5000));
        assertFalse(app.visibleTexts().contains("Kuibyshev Street, 121"));
        assertEquals("[Kuibyshev Street, 100, Molodogvardeyskaya Street, 151]", titles());
    }

    /** Types the text in the address field and taps the suggestion, which then shows on the main menu. */
    private void search(String text, String suggestion) {
        app.run(1500); // the field's own reset runs first
        AppDriver.editText(app.current().getWindow().getDecorView()).setText(text);
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains(suggestion), 10000));
        assertTrue(app.tap(suggestion));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Requirements")
                && app.visibleTexts().contains(suggestion), 5000));
    }

    private View arrivalRow() {
        return ((ViewGroup) app.current().findViewById(R.id.arrival_addresses_layout)).getChildAt(0);
    }

    private static String titles() {
        List<String> titles = new ArrayList<>();
        for (AddressBeforeCreating address : OrderManager.getInstance().getOrderDraft().getStops()) {
            titles.add(address.getTitle());
        }
        return titles.toString();
    }

}
