/*
 * Hosts a privacy-policy fragment and reports RESULT_OK to the caller whenever the screen is left.
 * start launches it for a result with request code 525. onCreate configures the top bar and
 * footer, then places the fragment with this activity as its listener. The fragment's callbacks
 * either hide the progress view or hide it and show an error toast. The footer button, the back
 * arrow and the system back button all go through onBackPressed.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.analytics.events.ActivityNames;
import ru.zenrenix.taxophone.orderhistory.PrivacyPolicyFragment;
import ru.zenrenix.taxophone.view.activities.base.AppRestartActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType;

public class PaymentAuthActivity extends AppRestartActivity implements PrivacyPolicyFragment.PrivacyPolicyListener
{
    private void setupFooterButton()
    {
        // The footer is looked up in the layout.
        final FooterButtonView footerButton = findViewById(R.id.footer_button_view);
        footerButton.setText(R.string.app_ok);
        footerButton.setClickListener(this::onFooterButtonClick);
    }

    private void setupTopBar()
    {
        final TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setClickListener(this::onTopBarBackClick);
        topBar.setBackButtonState(true, false);
        topBar.setShouldShowTitle(false);
        topBar.setBackgroundType(BackgroundType.SECONDARY_ACCENT);
    }

    private void hideProgress()
    {
        findViewById(R.id.payment_auth_progress).setVisibility(View.GONE);
    }

    private void onFooterButtonClick(View view)
    {
        onBackPressed();
    }

    private void onTopBarBackClick(View view)
    {
        onBackPressed();
    }

    private void trackScreen()
    {
        final AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        final Bundle screenParams = new Bundle();
        tracker.logScreen(this, ActivityNames.paymentAuthActivity, this.getClass(), screenParams);
    }

    private void showAuthFragment()
    {
        final PrivacyPolicyFragment fragment = new PrivacyPolicyFragment();
        fragment.setListener(this);
        // The fragment replaces whatever the container holds and reports back through onDataLoaded
        // or onDataFailed.
        replaceFragment(R.id.payment_auth_container, fragment, false);
    }

    private void showAuthError()
    {
        hideProgress();
        Toast.makeText(this, R.string.activity_payment_auth_error, Toast.LENGTH_LONG).show();
    }

    /**
     * The caller receives the outcome in onActivityResult under request code 525.
     */
    public static void start(Activity activity)
    {
        activity.startActivityForResult(new Intent(activity, PaymentAuthActivity.class), 525);
    }

    @Override
    public void onDataLoaded()
    {
        hideProgress();
    }

    @Override
    public void onDataFailed()
    {
        showAuthError();
    }

    /**
     * Returns RESULT_OK with an empty intent whether or not the fragment loaded, and does not call
     * super.
     */
    @Override
    public void onBackPressed()
    {
        final Intent resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_auth);

        setupTopBar();
        setupFooterButton();
        showAuthFragment();
    }

    @Override
    protected void onResume()
    {
        // Logs the screen view before super.onResume, on every resume.
        trackScreen();
        super.onResume();
    }
}
