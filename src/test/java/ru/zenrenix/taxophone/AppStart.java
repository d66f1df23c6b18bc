package ru.zenrenix.taxophone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendStandIn;

/**
 * The start command (README): runs the app under Robolectric as Android starts it, from the Application
 * and the launcher activity, against the backend stand-in, and prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        BackendStandIn backend = new BackendStandIn();
        backend.start();
        try {
            AppDriver app = new AppDriver();
            app.launch();
            app.follow(Long.getLong("start.wait", 10000));
            System.out.println(app.screen());
        } finally {
            backend.stop();
        }
    }
}
