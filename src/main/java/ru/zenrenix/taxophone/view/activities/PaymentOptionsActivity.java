/*
 * Shows the balance screen, which swaps three menu views in one container: payment options, a
 * promo/referral code view and a bonus view. Payment options is set as the base screen, while
 * promo and bonus are pushed on top of it. The field currentScreen records which view is showing,
 * so back from promo or bonus returns to payment options instead of closing the activity.
 * Callbacks from the views drive navigation: onRequested opens bonus, onClosed opens promo, and
 * onDialogOpened starts AddCardActivity for a result. A matching result reloads the payment
 * options.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.analytics.events.ActivityNames;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.view.activities.base.AppRestartActivity;
import ru.zenrenix.taxophone.view.view.main_menu.MenuBonusView;
import ru.zenrenix.taxophone.view.view.main_menu.PaymentOptionsMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.ReferralCodeMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType;

public class PaymentOptionsActivity extends AppRestartActivity implements PaymentOptionsMenuView.PaymentOptionsMenuListener,
    MenuBonusView.BonusListener, ReferralCodeMenuView.CodeListener {

  private TopBarView topBar;

  private PaymentOptionsMenuView paymentMethodsView;
  private ReferralCodeMenuView promoView;
  private MenuBonusView bonusView;

  /**
   * Starts as PAYMENT, so a back press before any sub-screen opens falls through to the default
   * back behaviour.
   */
  private Screen currentScreen = Screen.PAYMENT;

  private io.reactivex.disposables.Disposable disposable;

  public static void start(Context context) {
    Intent intent = new Intent(context, PaymentOptionsActivity.class);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_balance);

    // Order matters: initViews must run first, because setupTopBar dereferences topBar and
    // showPaymentMethods dereferences paymentMethodsView.
    initViews();
    setupTopBar();
    showPaymentMethods();
    trackBalanceOpen();
  }

  private void setupTopBar() {
    topBar.setShouldShowTitle(true);
    topBar.setBackButtonState(true, false);
    topBar.setBackgroundType(BackgroundType.WHITE);
    topBar.setBackBackgroundType(BackgroundType.WHITE);
    topBar.setTitleBold();
    topBar.setClickListener(this::onTopBarBackClick);
  }

  @Override
  protected void onDestroy() {
    // Disposes only a subscription that is held and still live, then drops the reference before
    // the base teardown.
    if (disposable != null && !disposable.isDisposed()) {
      disposable.dispose();
      disposable = null;
    }
    super.onDestroy();
  }


  @Override
  protected void onResume() {
    super.onResume();
    registerScreenTracking();
  }

  private void initViews() {
    topBar = findViewById(R.id.top_bar_view);

    // All three menu views are built in code with this activity as their listener. None is
    // attached until one of the show methods places it in the container.
    setupPaymentMethodsView();
    setupPromoView();
    setupBonusView();
  }

  private void setupPromoView() {
    promoView = new ReferralCodeMenuView(this);
    promoView.setListener(this);
  }

  private void setupPaymentMethodsView() {
    paymentMethodsView = new PaymentOptionsMenuView(this);
    paymentMethodsView.setListener(this);
  }

  private void setupBonusView() {
    bonusView = new MenuBonusView(this);
    // Bonus is shown in UNCREATED_ORDER display mode here.
    bonusView.setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
    bonusView.setListener(this);
  }

  public void showPaymentMethods() {
    // setScreen installs payment options as the base view. Promo and bonus use pushScreen instead,
    // which is why back can return here.
    setScreen(R.id.screen_container, paymentMethodsView);
    currentScreen = Screen.PAYMENT;
    setTitleRes(R.string.nav_item_payments_methods);
  }

  private void showPromo() {
    pushScreen(R.id.screen_container, promoView);
    currentScreen = Screen.PROMO;
    setTitleRes(R.string.link_to_payment_option_promo_title);
  }

  private void showBonus() {
    pushScreen(R.id.screen_container, bonusView);
    currentScreen = Screen.BONUS;
    setTitleRes(R.string.activity_balance_bonus_title);
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful result for request code 421 reloads the payment options. Any other result
    // is handled by the base class alone.
    if (resultCode == Activity.RESULT_OK && requestCode == 421) {
      paymentMethodsView.loadPaymentOptions();
    }
  }

  @Override
  public void onBackPressed() {
    // Example: with BONUS showing, back re-shows payment methods, restores that view and keeps the
    // activity open. With PAYMENT showing, the default back runs and the activity finishes.
    boolean isSubScreen = currentScreen != null &&
        (currentScreen == Screen.BONUS || currentScreen == Screen.PROMO);
    if (isSubScreen) {
      showPaymentMethods();
      restoreScreen(paymentMethodsView);
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Resolves the string resource, then refreshes the top bar so the new title appears.
   */
  private void setTitleRes(int titleResId) {
    topBar.setTitle(getString(titleResId));
    topBar.refreshView();
  }

  @Override
  public void onConfirmed() {
    // Resets the crew state and empties the requirements, then explicitly sets them to null.
    CrewManager.getInstance().reset();
    RequirementsManager.getInstance().clear();
    RequirementsManager.getInstance().setRequirements(null);
  }

  @Override
  public void onBackPressed2() {

  }

  @Override
  public void onDialogOpened() {
    AddCardActivity.startForResult(this);
  }

  @Override
  public void onScrollableChanged(boolean scrollable) {

  }

  @Override
  public void onOptionsCleared() {

  }

  @Override
  public void onOptionsRefreshed() {

  }

  @Override
  public void onTimeout() {

  }

  @Override
  public void onCloseRequested() {

  }

  @Override
  public void onSelectionChanged() {

  }

  /**
   * Routes the top-bar arrow through onBackPressed, so it gets the same sub-screen handling as the
   * system back.
   */
  private void onTopBarBackClick(View view) {
    onBackPressed();
  }

  @Override
  public void onBonusChanged() {

  }

  /**
   * Logged once per creation. registerScreenTracking runs on every resume instead.
   */
  private void trackBalanceOpen() {
    AnalyticsTracker.getInstance()
        .logEventWithParams("on_balance_open", new Bundle());
  }

  private void registerScreenTracking() {
    AnalyticsTracker.getInstance()
        .logScreen(this, ActivityNames.balanceActivity, getClass(), new Bundle());
  }

  @Override
  public void onRequested() {
    showBonus();
  }

  @Override
  public void onClosed() {
    showPromo();
  }

  @Override
  public void onFailed() {

  }

  private enum Screen {
    PAYMENT, PROMO, BONUS
  }
}
