/*
 * Holds the user on a notice that the privacy policy has changed until they accept it. The policy
 * body comes from a PrivacyPolicyFragment placed into a container on each resume. The accept
 * button saves the version through AuthManager and opens MainActivity via start2. Neither a
 * top-bar arrow nor the system back leaves the screen.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.analytics.events.ActivityNames;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.orderhistory.PrivacyPolicyFragment;
import ru.zenrenix.taxophone.view.activities.base.AppRestartActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType;

public class PrivacyVersionUpdatedActivity extends AppRestartActivity implements PrivacyPolicyFragment.PrivacyPolicyListener {

  private FooterButtonView acceptButton;

  public static void start(Context context) {
    Intent intent = new Intent(context, PrivacyVersionUpdatedActivity.class);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_privacy_version_updated);
    // Looked up first because setAcceptTitle and setupAcceptButton both use this field.
    acceptButton = findViewById(R.id.accept_button);
    setupTopBar();
    setHeaderText();
    setAcceptTitle();
    setupAcceptButton();
  }

  private void setHeaderText() {
    TextView textView = findViewById(R.id.policy_header);
    textView.setText(R.string.privacy_policy_changes_header);
  }

  private void setAcceptTitle() {
    acceptButton.setText(R.string.privacy_policy_title);
  }

  private void setupTopBar() {
    TopBarView topBar = findViewById(R.id.top_bar_view);
    topBar.setShouldShowTitle(true);
    topBar.setTitle(getString(R.string.privacy_policy_changes));
    // Unlike the other screens here, the first flag is false and no click listener is set, so the
    // top bar offers no way back.
    topBar.setBackButtonState(false, false);
    topBar.setBackgroundType(BackgroundType.WHITE);
    topBar.setBackBackgroundType(BackgroundType.WHITE);
    topBar.refreshView();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A new fragment is built on every resume. Because the transaction uses replace, the container
    // still holds only one fragment.
    addPolicyFragment();
    trackPolicyOpen();
  }

  private void setupAcceptButton() {
    acceptButton.setOnClickListener(this::onAcceptClick);
  }

  private void onAcceptClick(View view) {
    // Saves the policy version before leaving, so the accepted version is stored before
    // MainActivity opens.
    AuthManager.getInstance()
        .saveVersion();
    MainActivity.start2(this);
  }

  private void addPolicyFragment() {
    PrivacyPolicyFragment fragment = new PrivacyPolicyFragment();
    fragment.setListener(this);
    showPolicyFragment(fragment);
  }

  private void showPolicyFragment(PrivacyPolicyFragment fragment) {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.privacy_policy_message, fragment);
    // Unlike commit, this does not throw if the activity state is already saved. The change may
    // then be lost if the activity is later restored.
    transaction.commitAllowingStateLoss();
  }

  /**
   * Neither load outcome changes this screen, so the accept button stays enabled whether the
   * fragment loads or fails.
   */
  @Override
  public void onDataLoaded() {

  }

  @Override
  public void onDataFailed() {

  }

  private void trackPolicyOpen() {
    AnalyticsTracker.getInstance()
        .logScreen(this, ActivityNames.agreementActivity,
            getClass(), new Bundle());
  }

  // Back navigation is ignored on this screen; the policy has to be accepted.
  @Override
  public void onBackPressed() {

  }
}
