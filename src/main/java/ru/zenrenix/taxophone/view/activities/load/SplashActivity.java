/*
 * Base for loading screens. onCreate shows the splash layout, then calls the subclass's
 * readPushExtras before loadInitialData. Subclasses keep their subscriptions in disposables, which
 * onDestroy clears.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.base.AppRestartActivity;

public abstract class SplashActivity extends AppRestartActivity {

    protected io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_splash);

        readPushExtras();
        loadInitialData();
    }

    public abstract void readPushExtras();

    public abstract void loadInitialData();

    @Override
    protected void onDestroy() {
        // Clearing disposes every pending subscription, so no callback runs on the destroyed
        // activity.
        disposables.clear();
        super.onDestroy();
    }

    /**
     * City selection takes priority over VTM selection. The activity finishes in every case, so
     * when neither is needed it simply closes.
     */
    public void openStartScreen() {
        if (GroupManager.getInstance().isCitySelectionNeeded()) {
            SelectCityActivity.startFromMenu(this);
        } else if (GroupManager.getInstance().isVtmSelectionNeeded()) {
            SelectVtmActivity.startWithSavedGroup(this);
        }
        finish();
    }
}
