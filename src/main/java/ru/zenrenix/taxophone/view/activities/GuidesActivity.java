/*
 * Shows a swipeable pager of guide pages with dot indicators and a close button, and logs
 * analytics for how the guides were opened, for reaching the last page and for closing. start
 * passes a start_mode flag, which onCreate reads only to choose between the auto-open and
 * manual-open events. onResume marks the guides as shown each time the screen becomes visible.
 * Closing opens either the news screen or the main screen and then finishes this one.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.analytics.events.ActivityNames;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.guides.GuidesProvider;
import ru.zenrenix.taxophone.news.NewsRepository;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.view.activities.base.AppRestartActivity;
import ru.zenrenix.taxophone.view.adapters.GuidesPagerAdapter;

public class GuidesActivity extends AppRestartActivity {

    private ViewPager pager;
    private TabLayout dots;
    private TextView closeButton;

    private void setupCloseButton() {
        closeButton.setText(R.string.email_informing_available_dialog_negative);
        closeButton.setOnClickListener(this::onCloseClick);
    }

    private void setupPager() {
        // With autoRefresh true the dots follow the pager's adapter, so setting the adapter
        // afterwards still fills them.
        dots.setupWithViewPager(pager, true);

        GuidesPagerAdapter adapter = new GuidesPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
    }

    private void setupPageListener() {
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int currentPage) {

                // The last index is count minus 1, so with 4 pages the event fires on page 3, and
                // again each time that page is selected. An empty adapter gives -1, which no page
                // matches.
                PagerAdapter adapter = pager.getAdapter();
                if (adapter != null) {
                    int lastPage = adapter.getCount() - 1;
                    if (currentPage == lastPage) {
                        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
                        analyticsTracker.logEventBc("on_guides_scroll_to_end", new Bundle());
                    }
                }
            }
        });
    }

    /**
     * Returns false when the intent, its extras or the start_mode key is missing.
     */
    private boolean readStartMode(Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                return extras.getBoolean("start_mode");
            }
        }

        return false;
    }

    private void onCloseClick(View view) {
        // The news screen opens only when all three checks hold; otherwise the main screen opens.
        // This screen finishes either way before the close event is logged.
        boolean hasStoredToken = GuidesProvider.getInstance().isEnabled()
                && NewsRepository.getInstance().hasNews()
                && AuthManager.getInstance().hasStoredToken();
        if (hasStoredToken) {
            NewsActivity.launch(this, false, 1, -1, true);
        } else {
            MainActivity.open(this);
        }
        finish();

        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
        analyticsTracker.logEventBc("on_guides_closed", new Bundle());
    }

    private void logOpenEvent(boolean startMode) {
        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
        if (startMode) {
            analyticsTracker.logEventBc("on_guides_auto_open", new Bundle());
        } else {
            analyticsTracker.logEventBc("on_guides_manually_open", new Bundle());
        }
    }

    private void logScreenOpen() {
        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
        analyticsTracker.logScreen(this, ActivityNames.guidesActivity, GuidesActivity.this.getClass(), new Bundle());
    }

    public static void start(Context context, boolean startMode) {
        Intent intent = new Intent(context, GuidesActivity.class);
        intent.putExtra("start_mode", startMode);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guides);

        pager = findViewById(R.id.guides_pager);
        dots = findViewById(R.id.guides_dots);
        closeButton = findViewById(R.id.guides_close);


        setupPager();
        setupCloseButton();
        setupPageListener();
        logOpenEvent(readStartMode(getIntent()));
    }

    @Override
    protected void onResume() {
        super.onResume();

        GuidesProvider provider = GuidesProvider.getInstance();
        // Marks the guides as shown on every resume, not only on the first opening.
        provider.markShown();

        logScreenOpen();
    }
}
