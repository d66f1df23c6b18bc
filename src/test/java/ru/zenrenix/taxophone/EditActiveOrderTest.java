package ru.zenrenix.taxophone;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

/**
 * An active order of a signed-in client, in a company that lets clients edit orders: the handle of its panel
 * opens its details, the comment row its editor, and the comment typed and confirmed reaches the backend.
 */
public class EditActiveOrderTest extends AppTest {

    @Test
    public void theCommentOfAnActiveOrderIsEditedAtTheBackend() throws Exception {
        backend.setOption("order_rule_y", true); // the company lets clients edit their orders
        String token = signIn("+7 900 111-22-33", 1, "city_taxi");
        long order = placeOrder(token, "city_taxi", "Bauman St, 1", 55.7963, 49.1088);

        // from the start, the panel's handle opens the order's details; the comment row opens its editor
        Activity screen = app.toOrderDetails();
        assertTrue(app.screen(), app.runUntil(() -> screen.findViewById(R.id.comment_clickable).isShown(), 5000));
        screen.findViewById(R.id.comment_clickable).performClick();
        app.run(500);
        android.widget.EditText comment = AppDriver.editText(screen.findViewById(R.id.comment_view));
        assertTrue(app.screen(), comment != null && comment.isShown());
        comment.setText("Entrance from the yard");
        assertTrue(app.screen(), screen.findViewById(R.id.confirm_button).isShown()); // the edit's "done"
        screen.findViewById(R.id.confirm_button).findViewById(R.id.order_button_clickable_back).performClick();
        assertTrue(app.screen(), app.runUntil(() -> "Entrance from the yard".equals(
                backend.order(order).get("comment").isJsonNull() ? null : backend.order(order).get("comment").getAsString()), 10000));
    }

}
