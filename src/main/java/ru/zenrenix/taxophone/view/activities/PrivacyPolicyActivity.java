/*
 * Displays the company's privacy policy, which TaxiCompanyProvider supplies as HTML, in a text
 * view with tappable links. The text sits below a white top bar whose arrow behaves like the
 * system back. A screen view is logged on every resume.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.analytics.events.ActivityNames;
import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.view.activities.base.AppRestartActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType;

public class PrivacyPolicyActivity extends AppRestartActivity {

  private void setupTopBar() {
    TopBarView topBar = findViewById(R.id.top_bar_view);
    topBar.setShouldShowTitle(true);
    topBar.setBackButtonState(true, false);
    topBar.setBackgroundType(BackgroundType.WHITE);
    topBar.setBackBackgroundType(BackgroundType.WHITE);
    // The arrow goes through onBackPressed, so it closes the screen the same way the system back
    // does.
    topBar.setClickListener(this::onBackClick);
    topBar.setTitle(getString(R.string.activity_privacy_policy_title));
    // Keeps the title on one line.
    topBar.setTitleSingleLine();
    topBar.refreshView();
  }

  private void onBackClick(View view) {
    onBackPressed();
  }

  public static void start(Context context) {
    Intent intent = new Intent(context, PrivacyPolicyActivity.class);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_privacy_policy);
    setupTopBar();
    loadPolicyText();
  }

  @Override
  protected void onResume() {
    super.onResume();
    trackPrivacyOpen();
  }

  private void loadPolicyText() {
    String text = TaxiCompanyProvider.getInstance().getPrivacyPolicy();
    TextView view = findViewById(R.id.privacy_content);
    // The policy string is parsed as HTML. The LinkMovementMethod set below is what makes the
    // links in it respond to taps.
    view.setText(Html.fromHtml(text));
    view.setMovementMethod(LinkMovementMethod.getInstance());
  }

  private void trackPrivacyOpen() {
    AnalyticsTracker.getInstance()
        .logScreen(this, ActivityNames.agreementActivity,
            getClass(), new Bundle());
  }
}
