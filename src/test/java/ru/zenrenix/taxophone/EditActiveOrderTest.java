package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.core.order.data.storage.OrderIdStorage;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;

/**
 * An order a signed-in client has just made, in a company that lets clients edit orders: on the screen it opens on,
 * the handle of its panel opens its details, the comment row its editor, and the comment typed and confirmed, after
 * the crews have been polled, reaches the backend.
 */
public class EditActiveOrderTest extends AppTest {

    @Test
    public void theCommentOfAnActiveOrderIsEditedAtTheBackend() throws Exception {
        backend.setOption("order_rule_y", true); // the company lets clients edit their orders
        signIn("+7 900 111-22-33", 2, "volga_express");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        app.launch();
        app.locate(53.1959, 50.1002);
        app.follow(10000);
        assertTrue(app.tap("I accept the privacy policy"));
        Activity main = app.follow(10000);
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Kuibyshev Street, 100"), 10000));
        assertTrue(app.tap("Destination address"));
        app.run(500);
        AppDriver.editText(main.getWindow().getDecorView()).setText("Molodog");
        assertTrue(app.screen(), app.runUntil(() -> app.tap("Molodogvardeyskaya Street, 151"), 10000));
        assertTrue(app.screen(), app.runUntil(() -> app.tap("Order"), 10000));
        Activity screen = app.follow(10000);
        assertEquals(SelectCrewActivity.class, screen.getClass());
        long order = OrderIdStorage.getOrderIds().get(0);

        // the panel's handle opens the order's details; the comment row opens its editor
        View handle = screen.findViewById(R.id.draggable_element_view);
        assertTrue(app.screen(), app.runUntil(handle::isShown, 10000));
        handle.performClick();
        android.widget.EditText comment = openEditor(screen, R.id.comment_clickable, R.id.comment_view);
        comment.setText("Entrance from the yard");
        app.run(31000); // the user takes a while: the crews poll (every 30 s from Order) leaves the editor open
        app.touch(screen.findViewById(R.id.confirm_button).findViewById(R.id.order_button_clickable_back)); // "done"
        assertTrue(app.screen(), app.runUntil(() -> "Entrance from the yard".equals(
                backend.order(order).get("comment").isJsonNull() ? null : backend.order(order).get("comment").getAsString()), 10000));
    }

    @Test
    public void aNewPhoneToDialIsSavedWithTheAutoSearch() throws Exception {
        long order = placeEditableOrder();

        // the order's details: the phone row opens its editor; the phone typed is kept by the keyboard's "done"
        Activity screen = app.toOrderDetails();
        android.widget.EditText phone = openEditor(screen, R.id.phone_clickable, R.id.phone_view);
        phone.setText("+7 (900) 444-55-66");
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.run(500);

        // the auto search saves the order, with the phone to dial
        app.touch(screen.findViewById(R.id.auto_search_button).findViewById(R.id.order_button_clickable_back));
        assertTrue(app.screen(), app.runUntil(
                () -> "+79004445566".equals(backend.order(order).get("phone").getAsString()), 10000));
    }

    /** Touches the details' row, and returns the text field of the editor it opens. */
    private android.widget.EditText openEditor(Activity screen, int rowId, int editorId) {
        View row = screen.findViewById(rowId);
        assertTrue(app.screen(), app.runUntil(row::isShown, 5000));
        app.touch(row);
        app.run(500);
        android.widget.EditText text = AppDriver.editText(screen.findViewById(editorId));
        assertTrue(app.screen(), text != null && text.isShown());
        return text;
    }
}
