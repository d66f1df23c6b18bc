/*
 * Shows the user's referral coupon and offers two actions: share the referral text through the
 * system chooser, or dismiss with "later". The start mode arrives as an intent extra. The source
 * field records which button was used last. Both are read in onStop, which logs a close event with
 * the action and picks the event name from the start mode.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.analytics.events.ActivityNames;
import ru.zenrenix.taxophone.referral.ReferralManager;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.view.activities.base.AppRestartActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;

public class ReferralCodeSharingActivity extends AppRestartActivity {

  /**
   * Stays empty unless share or later is tapped. In that case onStop reports "referral_close".
   */
  private String source = "";
  /**
   * Defaults to 3 when the intent carries no extras. Only the value 1 selects the from-menu close
   * event.
   */
  private int startMode = 3;
  private TextView titleView;
  private FooterButtonView shareButton;
  private FooterButtonView nextButton;
  private TextView bonusInfoView;

  public static void start(Context context, int startMode) {
    Intent intent = new Intent(context, ReferralCodeSharingActivity.class);
    intent.putExtra("start_mode", startMode);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_referral_code_sharing);
    // Read before any view setup so that onStop always sees the final mode.
    startMode = readStartMode(getIntent());
    titleView = findViewById(R.id.referral_sharing_info_title);
    setTitleText();
    setupButtons();
    setupCoupon();
  }

  @Override
  protected void onResume() {
    super.onResume();
    registerScreenTracking();
  }

  private void setupCoupon() {
    TextView couponView = findViewById(R.id.referral_sharing_coupon);
    couponView.setText(ReferralManager.getInstance()
        .getLinkSource2());
    couponView.setBackground(GraphicsUtils.getDrawable(R.drawable.cupon));
    bonusInfoView = findViewById(R.id.referral_sharing_bonus_info);
    showBonusInfo();
  }

  private void showBonusInfo() {
    if (bonusInfoView != null) {
      // The format string is filled with the promo code first, then the link text.
      String info = String.format(
          getString(R.string.activity_referral_sharing_bonus_info),
          ReferralManager.getInstance()
              .getPromoCode(),
          ReferralManager.getInstance()
              .getLinkText());
      bonusInfoView.setText(info);
    }
  }

  private void setupButtons() {
    shareButton = findViewById(R.id.referral_sharing_button);
    shareButton.setClickListener(this::onShareClick);
    nextButton = findViewById(R.id.referral_sharing_next_button);
    nextButton.setTextColor(R.color.primary_text_color);
    // Colour 0 is fully transparent ARGB, which gives the "later" button a flat look next to the
    // share button.
    nextButton.setBackgroundColor(0);
    nextButton.setClickListener(this::onLaterClick);
    updateButtonTexts();
  }

  private void updateButtonTexts() {
    if (shareButton != null) {
      shareButton.setText(R.string.activity_referral_sharing_button_text);
    }
    if (nextButton != null) {
      nextButton.setText(R.string.activity_referral_sharing_next_button_text);
    }
  }

  private void setTitleText() {
    if (titleView != null) {
      titleView.setText(R.string.activity_referral_sharing_title);
    }
  }

  private int readStartMode(Intent intent) {
    if (intent != null) {
      Bundle bundle = intent.getExtras();
      if (bundle != null) {
        // If the extras exist but lack "start_mode", getInt returns 0 rather than 3.
        return bundle.getInt("start_mode");
      }
    }
    return 3;
  }

  private void onShareClick(View view) {
    // Stores the moment of sharing before the chooser opens.
    ReferralManager.getInstance()
        .setTimestamp((new Date()).getTime());
    AnalyticsTracker.getInstance()
        .logEvent("share_clicked");

    // The chooser covers this screen only after this method returns. So source is already
    // "referral_share" when onStop reports it.
    startActivity(createChooserIntent());

    source = "referral_share";
    logShare();
    AnalyticsTracker.getInstance()
        .logCardRemoved();
  }

  private void onLaterClick(View view) {
    AnalyticsTracker.getInstance()
        .logEvent("later_clicked");
    // The source is set after the back press, but onStop runs later, so "referral_later" is still
    // the action reported.
    onBackPressed();
    source = "referral_later";
  }

  private Intent createChooserIntent() {
    Intent intent = createShareIntent();
    PackageManager pm = getPackageManager();
    // Returns null when that package is not installed. In that case the chooser lists only the
    // usual targets for the text.
    Intent instIntent = pm.getLaunchIntentForPackage("com.instagram.android");
    Intent chooser = Intent.createChooser(intent, getString(R.string.activity_referral_sharing_text_title));

    if (instIntent != null) {
      instIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      // Puts the app's launcher intent at the front of the chooser as an extra target.
      chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{instIntent});
    }
    return chooser;
  }

  private Intent createShareIntent() {
    String referralLink = ReferralManager.getInstance().getReferralText();
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_TEXT, referralLink);
    // Sent as plain text, with the referral text as the only payload.
    intent.setType("text/plain");
    return intent;
  }

  private void reportClosed() {
    Bundle params = new Bundle();
    if (source == null || source.isEmpty()) {
      params.putString("action", "referral_close");
    } else {
      params.putString("action", source);
    }
    // Example: started with mode 1 and closed after sharing, this logs
    // "on_referral_from_menu_show" with action "referral_share". With any other mode it logs
    // "on_referral_show".
    if (startMode == 1) {
      AnalyticsTracker.getInstance()
          .logEventWithParams("on_referral_from_menu_show", params);
    } else {
      AnalyticsTracker.getInstance()
          .logEventWithParams("on_referral_show", params);
    }
  }

  private void logShare() {
    AnalyticsTracker.getInstance()
        .logEventWithParams("on_referral_code_share", new Bundle());
  }

  private void registerScreenTracking() {
    AnalyticsTracker.getInstance()
        .logScreen(this, ActivityNames.referralCodeSharingActivity, getClass(), new Bundle());
  }

  @Override
  protected void onStop() {
    // Runs on every stop, so a screen that is stopped again after returning reports again with the
    // last source.
    reportClosed();
    super.onStop();
  }
}
