package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import ru.zenrenix.taxophone.dialogs.NetworkErrorDialog;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/** The start: a backend that is down, then the catalogue from it, the choice of city and of company. */
public class StartTest extends AppTest {

    @Test
    public void fromTheNetworkErrorToTheCityAndTheCompanyChoice() throws Exception {
        backend.down();
        app.launch();
        assertTrue(app.runUntil(() -> app.dialogFragment() instanceof NetworkErrorDialog, 10000));
        assertEquals(InitialActivity.class, app.current().getClass());

        backend.up();
        assertTrue(app.tap("Try again"));
        // several cities, none chosen
        assertEquals(SelectCityActivity.class, app.follow(5000).getClass());
        assertTrue(app.visibleTexts().containsAll(Arrays.asList("Kazan", "Samara", "Ufa")));

        // a city with several companies
        assertTrue(app.tap("Kazan"));
        assertEquals(SelectVtmActivity.class, app.follow(5000).getClass());
        assertTrue(app.visibleTexts().containsAll(Arrays.asList("City Taxi Ltd", "Volga Express JSC")));
    }
}
