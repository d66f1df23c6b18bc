/*
 * Sends the user to InitialActivity and finishes this activity when GroupManager reports missing
 * info. Otherwise the method does nothing.
 */
package ru.zenrenix.taxophone.view.activities.base;

import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

public class LoggedInRedirectActivity extends DialogActivity {
    protected void redirectIfLoggedIn() {
        if (GroupManager.getInstance().isInfoMissing()) {
            InitialActivity.start(this);
            finish();
        }
    }
}
