package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;

/**
 * The chat with the driver of an order with a crew, from the start: a quick answer and a typed message reach the
 * backend, an empty one does not; the driver's line shows as unread while the chat is closed, and in the chat.
 */
public class ChatTest extends AppTest {

    @Test
    public void chatWithTheDriver() throws Exception {
        String token = signIn("+7 900 111-22-33", 1, "city_taxi");
        long orderId = placeOrder(token, "city_taxi", "Bauman St, 1", 55.7963, 49.1088);
        assertEquals("crew_assigned", backend.advanceOrder(orderId));
        app.launch();
        Activity screen = app.follow(10000);
        assertEquals(SelectCrewActivity.class, screen.getClass());

        // the chat opens from the status screen; a quick answer fills the empty chat's input and is sent as it reads
        assertTrue(app.runUntil(() -> app.tapButton("Chat"), 10000));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Where are you?"), 5000));
        View send = screen.findViewById(R.id.send_message);
        TextView input = screen.findViewById(R.id.message_txt);
        assertTrue(app.tap("Where are you?"));
        assertEquals("Where are you?", input.getText().toString());
        send.performClick();
        assertTrue(app.runUntil(() -> backend.chat(orderId).contains("client: Where are you?"), 5000));

        // closed, a driver's line shows as unread on the chat button; opened, it is in the list and read
        screen.onBackPressed();
        app.run(500);
        backend.driverSays(orderId, "I am at the entrance");
        TextView unread = screen.findViewById(R.id.order_status_msg_count);
        assertTrue(app.screen(), app.runUntil(() -> unread.isShown() && "1".equals(unread.getText().toString()), 10000));
        assertTrue(app.tapButton("Chat"));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("I am at the entrance"), 20000));
        assertTrue(app.runUntil(() -> unread.getVisibility() == View.GONE, 5000));

        // an empty message is not sent; a typed one is
        send.performClick();
        app.run(1000);
        assertEquals(2, backend.chat(orderId).size());
        input.setText("Coming in two minutes");
        send.performClick();
        assertTrue(app.runUntil(() -> backend.chat(orderId).contains("client: Coming in two minutes"), 5000));
        assertEquals(3, backend.chat(orderId).size());
    }
}
