package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ru.zenrenix.taxophone.news.NewsRepository;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;

/**
 * From the start, signed in earlier: the drawer counts the unread news, News lists the valid ones, opening one
 * shows its body and marks it read; a news item the company adds comes with the next opening, first.
 */
public class NewsTest extends AppTest {

    @Test
    public void theDrawerCountsUnreadNewsAndNewsListsAndMarksThem() throws Exception {
        signIn("+7 900 111-22-33", 3, "ufa_motor");
        app.launch();
        app.follow(10000);
        assertTrue(app.tap("I accept the privacy policy"));
        MainActivity main = (MainActivity) app.follow(10000);
        // the news loaded at the start are stored in the background, the unread count with them
        assertTrue(app.runUntil(() -> NewsRepository.getInstance().getUnreadCount("ufa_motor") == 2, 15000));
        assertEquals("2", unreadInDrawer(main));
        assertTrue(app.visibleTexts().contains("News and promotions"));

        // the list: the two valid news with their pictures, the ended one not; opening the promotion shows its body
        Activity first = openNews(main);
        List<String> texts = app.visibleTexts();
        assertTrue(app.screen(), texts.containsAll(Arrays.asList("Comfort class in Kazan", "Spring discount")));
        assertFalse(texts.contains("New Year rides"));
        ImageView picture = row(first, "Spring discount").findViewById(R.id.news_item_image);
        assertTrue(app.runUntil(() -> picture.getVisibility() == View.VISIBLE && picture.getDrawable() != null, 10000));
        row(first, "Spring discount").findViewById(R.id.news_item_clickable_1).performClick();
        app.run(500);
        WebView body = row(first, "Spring discount").findViewById(R.id.web_view);
        assertEquals(View.VISIBLE, body.getVisibility());
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("10% off every third trip."));
        first.onBackPressed();
        assertEquals("1", unreadInDrawer(main));

        // the company publishes a news item: a new version, and the next opening brings it first, unread
        backend.addNews("Night rides", "Half price from 1 to 5 a.m.", false, "");
        Activity news = openNews(main);
        texts = app.visibleTexts();
        assertTrue(app.screen(), texts.indexOf("Night rides") >= 0
                && texts.indexOf("Night rides") < texts.indexOf("Spring discount")
                && texts.indexOf("Spring discount") < texts.indexOf("Comfort class in Kazan"));
        news.onBackPressed();
        assertEquals("2", unreadInDrawer(main));
    }

    /** Opens the drawer; returns its unread counter as the user sees it, or "" when it is hidden. */
    private String unreadInDrawer(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START); // closed (again) before it is opened, as the user sees it
        assertTrue(app.runUntil(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerVisible(GravityCompat.START);
        }, 5000));
        app.openDrawer(main);
        TextView counter = main.findViewById(R.id.news_counter);
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
    }

    /** Taps News in the drawer and follows to the list. */
    private Activity openNews(MainActivity main) {
        unreadInDrawer(main);
        main.findViewById(R.id.news_container).performClick();
        app.run(300);
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity news = app.open(next, NewsActivity.class);
        app.run(1000);
        return news;
    }

    /** The list's row of the news item with the header. */
    private View row(Activity news, String header) {
        RecyclerView list = news.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (header.equals(((TextView) row.findViewById(R.id.news_item_title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(app.screen());
    }
}
