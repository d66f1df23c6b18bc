/*
 * Startup screen that loads the app's state and then opens the screen that matches it. When
 * location is available, loading waits for the first coordinates or a 2-second timer, whichever
 * comes first. It also waits for the dynamic-link check and for AppRepository's data-ready signal;
 * Observable.zip joins all three before the two load stages run, and those stages only load
 * anything when a token is stored. loadInitialData first loads group info and chooses between city
 * selection, VTM selection and the main load. navigateAfterLoad then picks the next screen from
 * the auth state, pending push data and the counts of orders and bundles. Dialog callbacks handle
 * retries, calling the company, the Play Store and exit.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.c.c.auth.AuthCodeTimer;
import ru.zenrenix.taxophone.core.address.AddressManager;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.app.AppRepository;
import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.core.guides.GuidesProvider;
import ru.zenrenix.taxophone.core.locale.LocaleProvider;
import ru.zenrenix.taxophone.core.location.LocationProvider;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.push.PushManager;
import ru.zenrenix.taxophone.referral.ReferralManager;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.dialogs.BlackListDialog;
import ru.zenrenix.taxophone.dialogs.DeprecatedVersionDialog;
import ru.zenrenix.taxophone.dialogs.NetworkErrorDialog;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.TmKeyInfo;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.utils.PhoneUtils;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.GuidesActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;
import ru.zenrenix.taxophone.view.activities.PrivacyVersionUpdatedActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.SpecialTransportBundleStatusActivity;
import ru.zenrenix.taxophone.view.activities.base.OrderIdBaseActivity;

public class InitialActivity extends OrderIdBaseActivity
        implements NetworkErrorDialog.NetworkErrorListener, DeprecatedVersionDialog.DeprecatedVersionListener, BlackListDialog.Listener {
    /**
     * Fallback timer started with the location request; it is disposed when coordinates arrive,
     * when location is unavailable, and in onDestroy.
     */
    private io.reactivex.disposables.Disposable timerSubscription;
    /**
     * Disposed in onDestroy alongside the timer.
     */
    private io.reactivex.disposables.Disposable secondarySubscription;
    /**
     * A BehaviorSubject replays its latest value to later subscribers, so a link result that
     * arrives before startMainLoad subscribes is not lost.
     */
    private final io.reactivex.subjects.BehaviorSubject<Boolean> dynamicLinkSubject = io.reactivex.subjects.BehaviorSubject.create();
    /**
     * Receives true from finishLoading at most once per instance, because exitFlag guards that
     * emission.
     */
    private final io.reactivex.subjects.BehaviorSubject<Boolean> loadFinishedSubject = io.reactivex.subjects.BehaviorSubject.create();
    /**
     * Becomes true on the first finishLoading call, so the location callback and the timer
     * together cause only one emission. It also silences the "exit by" logs once loading has
     * finished.
     */
    private final AtomicBoolean exitFlag = new AtomicBoolean(false);

    /**
     * Used by restartWithSession to run the whole startup again in a new instance.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, InitialActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setDefaultNightMode applies to the whole app, not only this screen, so every later
        // activity opens in the light theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // Runs first so that expired analytics counters are reset before initProviders reports
        // them later in the load.
        resetAppState();
        checkDynamicLinks();
        checkGpsAndStart();
        setProgressBackground();
        applyFavoriteFromIntent();
        logAppStart();

        // Colours the system navigation bar with a pixel sampled from the splash drawable so the
        // bar blends with the splash image.
        getWindow().setNavigationBarColor(GraphicsUtils.getPixelColorAt(R.drawable.splash));
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending timer so onTimerExpired cannot run after the activity is gone.
        disposeTimerSubscription();
        disposeSecondarySubscription();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Registration is paired across onResume and onPause, so onConnectionLost and
        // onConnectionRestored only react while this screen is in the foreground.
        unregisterConnectivityReceiver();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerConnectivityReceiver();
    }

    /**
     * dynamicLinkSubject gets true right away when there is no intent. Otherwise it gets true from
     * the callback, on success or failure (no Play services), bound to this activity's lifecycle.
     */
    private void checkDynamicLinks() {
        Intent intent = getIntent();
        if (intent != null) {
            FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                                          .addOnSuccessListener(this, this::onDynamicLinkReceived)
                                          .addOnFailureListener(this, e -> onDynamicLinkReceived(null));
        } else {
            dynamicLinkSubject.onNext(true);
        }
    }

    private void checkGpsAndStart() {
        // From Android M on, the runtime location permission must be granted as well. Below M only
        // the location setting is checked. Apart from that check, both branches do the same thing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasLocationPermission() && isLocationEnabled()) {
                requestLocation();
                startLoadTimer();
            } else {
                // Without location there is nothing to wait for, so the load step finishes at once
                // instead of waiting for the timer.
                Logger.getInstance().debugWithTag(getClass(), "Initial_load", "gps disabled");
                disposeTimerSubscription();
                finishLoading();
            }
        } else {
            if (isLocationEnabled()) {
                requestLocation();
                startLoadTimer();
            } else {
                Logger.getInstance().debugWithTag(getClass(), "Initial_load", "gps disabled");
                disposeTimerSubscription();
                finishLoading();
            }
        }
    }

    private void setProgressBackground() {
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        // computeSplashColor picks a contrasting tint based on the splash image.
        progressBar.setBackgroundColor(computeSplashColor());
    }

    private void applyFavoriteFromIntent() {
        long favoriteId = getFavoriteId();
        // getFavoriteId returns -1 when there is no intent or no extras, and Bundle.getLong
        // returns 0 for a missing key, so the check for a value above zero filters out both cases.
        if (favoriteId > 0) {
            AddressManager.getInstance().selectFavorite(favoriteId);
        }
    }

    public void logAppStart() {
        AnalyticsTracker.getInstance().logEvent("on_app_start", new Bundle());
    }

    private void requestLocation() {
        // When the referral manager skips the request, no coordinates arrive, and only the
        // 2-second timer started in checkGpsAndStart ends the wait.
        if (!ReferralManager.getInstance()
                            .isLocationRequestSkipped()) {
            requestCurrentLocation(location -> onLocationObtained(location), false);
        }
    }

    /**
     * The Location value is ignored; only its arrival ends the wait.
     */
    private void onLocationObtained(Location location) {
        onCoordinatesObtained();
    }

    private void onCoordinatesObtained() {
        // The log is written only for the first exit; finishLoading checks the flag again under
        // the lock.
        if (!exitFlag.get()) {
            Logger.getInstance()
                  .debugWithTag(this.getClass(), "Initial_load", "exit by coords obtained");
        }
        // Disposing the timer stops a second finishLoading call. That call would do nothing
        // anyway, because exitFlag is already set.
        disposeTimerSubscription();
        finishLoading();
    }

    private void startLoadTimer() {
        final InitialActivity activity = this;
        // Waits 2000 ms on the io scheduler and then calls onTimerExpired on the main thread, so
        // finishLoading and the UI work after it stay on the UI thread. Timer errors are only
        // logged.
        timerSubscription = io.reactivex.Completable.timer(2000L, TimeUnit.MILLISECONDS)
                                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .subscribe(() -> activity.onTimerExpired(), Logger.getInstance()::logException);
    }

    private void onTimerExpired() {
        if (!exitFlag.get()) {
            Logger.getInstance().debugWithTag(this.getClass(), "Initial_load", "exit by timer");
        }
        // The timer is not disposed here because it has already completed.
        finishLoading();
    }

    private void finishLoading() {
        // The class-level lock makes the check and the set of exitFlag one step. Setting the
        // initial-load flag before the emission means subscribers downstream already see the load
        // as done.
        synchronized (InitialActivity.class) {
            if (!exitFlag.get()) {
                LocationProvider.getInstance().setInitialLoadDone(true);
                exitFlag.set(true);
                loadFinishedSubject.onNext(true);
            }
        }
    }

    private void disposeTimerSubscription() {
        // The null and isDisposed checks let this be called any number of times. Clearing the
        // field afterwards makes later calls do nothing.
        if (timerSubscription != null && !timerSubscription.isDisposed()) {
            timerSubscription.dispose();
            timerSubscription = null;
        }
    }

    private void hideProgressBar() {
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    private void showProgressBar() {
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    }

    /**
     * Returns -1 when there is no intent or no extras. If the key is missing, getLong yields 0.
     * Both values fail the check in applyFavoriteFromIntent.
     */
    private long getFavoriteId() {
        Intent intent = getIntent();

        if (intent == null) {
            return -1L;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            return -1L;
        }

        return extras.getLong("FAVORITE_ID");
    }

    @Override
    public void onCall() {
        String phone = TaxiCompanyProvider.getInstance()
                                          .getPhone();
        // With a null or empty company phone nothing happens, and the screen stays open.
        if (!TextUtils.isEmpty(phone)) {
            PhoneUtils.dialPhone(this, phone);
            finish();
        }
    }

    @Override
    public void onExit() {
        finish();
    }

    @Override
    public void openPlayMarket() {
        PackageManager packageManager = getPackageManager();
        Uri uri = Uri.parse(String.format("market://details?id=%s", getPackageName()));
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // resolveActivity returns null when no installed app handles the market scheme. In that
        // case only a toast is shown and the activity stays.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent);
            final InitialActivity activity = this;
            // Posting to the main looper delays finishWithResult until the current callback
            // returns, after the Play Store intent has been sent.
            new Handler(Looper.getMainLooper()).post(() -> activity.finishWithResult());
        } else {
            Toast.makeText(this, R.string.play_market_not_exists_error_msg, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void onChooseVtm() {
        super.openStartScreen();
    }

    @Override
    public void onTryAgain() {
        // Retry starts again from the group-info load, not from the location wait.
        loadInitialData();
    }

    @Override
    public void openPrivacyPolicy() {
        String phone = TaxiCompanyProvider.getInstance()
                .getAdditionalPhone();

        // Only null is filtered here; unlike onCall, an empty string is still passed to dialPhone.
        if (phone != null) {
            PhoneUtils.dialPhone(this, phone);
        }
    }

    @Override
    protected void onConnectionLost() {
        // The network is checked again so that a broadcast with no real change does not show the
        // offline hint.
        if (!isNetworkAvailable()) {
            showBonusHintDialog();
        }
    }

    @Override
    protected void onConnectionRestored() {
        // The progress bar is shown again because the offline branch of loadInitialData hid it
        // before the retry.
        if (isNetworkAvailable()) {
            dismissBonusHint();
            loadInitialData();
            showProgressBar();
        }
    }

    /**
     * Shown by onLoadFailure for CodeLimitException. This activity is the dialog's listener.
     */
    protected void showBlackListDialog() {
        BlackListDialog blackListDialog = new BlackListDialog();
        blackListDialog.setListener(this);
        blackListDialog.show(getSupportFragmentManager(), "BLACK_LIST_DIALOG_TAG");
    }

    @Override
    public void loadInitialData() {
        // When online, group info loads on the io scheduler and navigateToNextScreen runs on the
        // main thread; failures go to onGeneralError. When offline, the hint dialog is shown
        // instead, and onConnectionRestored retries later.
        if (isNetworkAvailable()) {
            io.reactivex.disposables.Disposable subscription = GroupManager.getInstance()
                                                  .loadInfo()
                                                  .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                                  .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                                  .subscribe(this::navigateToNextScreen,
                                                          error -> onGeneralError(error));
            // disposables belongs to the base activity; adding the subscription there ties it to
            // that class's cleanup.
            disposables.add(subscription);
        } else {
            hideProgressBar();
            showBonusHintDialog();
        }
    }

    public void navigateToNextScreen() {
        // When a city must be chosen, the city screen opens. The main load runs only when
        // selectDefault() and canAutoSelect() both return false; canAutoSelect is only called when
        // selectDefault returns false. For example, if selectDefault returns true, grouping is
        // disabled and the VTM selection screen opens.
        if (GroupManager.getInstance()
                        .shouldSelectItem()) {
            SelectCityActivity.start(this);
            finish();
        } else if (!GroupManager.getInstance()
                               .selectDefault() && !GroupManager.getInstance()
                                                               .canAutoSelect()) {
            // The group is saved and the analytics reports are sent before the main load starts.
            saveDefaultVtmGroup();
            initProviders();
            startMainLoad();
        } else {
            GroupManager.getInstance()
                        .disable();
            SelectVtmActivity.start(this);
            finish();
        }
    }

    private void startMainLoad() {
        final OrderManager orderManager = OrderManager.getInstance();
        final SpecialTransportOrderManager specialTransportOrderManager = SpecialTransportOrderManager.getInstance();
        final AuthManager authManager = AuthManager.getInstance();
        final GuidesProvider guidesProvider = GuidesProvider.getInstance();

        // The readiness zip feeds stage one and then stage two through flatMap. The value stage
        // two emits is what navigateAfterLoad receives, and any error in the chain goes to
        // onLoadFailure.
        final io.reactivex.disposables.Disposable mainSubscription = combineLoadReadiness().flatMap(t -> loadStageOne(t))
                                                      .flatMap(t -> loadStageTwo(t))
                                                      .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                                      .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                                      .subscribe(t -> navigateAfterLoad(authManager,
                                                                      specialTransportOrderManager, orderManager, guidesProvider, t),
                                                              error -> onLoadFailure(error));
        disposables.add(mainSubscription);
    }

    private Observable<Boolean> combineLoadReadiness() {
        // zip waits until each source has emitted, then combines the first values of each. In the
        // shown code both subjects only ever emit true, so the combined value equals appReady.
        return Observable.zip(AppRepository.getInstance()
                                  .observeDataReady(), loadFinishedSubject, dynamicLinkSubject,
                (appReady, loadFinished, linkReady) -> appReady && loadFinished && linkReady);
    }

    /**
     * The incoming value is ignored; whether a token is stored decides what runs.
     */
    private ObservableSource<Boolean> loadStageOne(Boolean t) throws Exception {
        return createStageOneObservable();
    }

    private ObservableSource<Boolean> loadStageTwo(Boolean t) throws Exception {
        return createStageTwoObservable();
    }

    private void navigateAfterLoad(AuthManager authManager,
            SpecialTransportOrderManager specialTransportOrderManager, OrderManager orderManager, GuidesProvider guidesProvider, Boolean t)
            throws Exception {
        hideProgressBar();

        // When the load result is false, nothing else runs, and the activity stays open with the
        // progress bar hidden.
        if (t) {
            // An unsupported version stops here without finish(), leaving the screen open under
            // the deprecation dialog.
            if (!AppRepository.isVersionSupported(this)) {
                showDeprecatedVersionDialog(this);
                return;
            }

            // Auth opens in three cases: registration is needed and auth is not initialized,
            // registration and login are both needed, or the intent is an auth intent and a
            // non-empty email is stored.
            if ((authManager.needsRegistration() && !authManager.isInitialized()) || (authManager.needsRegistration() && authManager.needsLogin()) ||
                    (authManager.isAuthIntent(getIntent()) && authManager.getStoredEmail() != null && !authManager.getStoredEmail().isEmpty())) {
                AuthActivity.start(this);
            } else {
                authManager.clearCredentials();
                authManager.onStop();
                // This order id is used only on the single-order path below.
                String orderId = PushManager.getInstance().getOrderId();
                // Pending push navigation comes first. When it returns true, the early return also
                // skips the locale update, the load analytics and finish() at the end.
                if (handlePendingNavigation()) {
                    return;
                }
                int ordersCount = OrderManager.getInstance().getActiveOrdersCount();
                // The bundle count stays 0 unless special transport is available.
                int bundlesCount = 0;
                if (specialTransportOrderManager.isSpecialTransportAvailable()) {
                    bundlesCount = specialTransportOrderManager.getBundleCount();
                }
                // With 1 bundle, 0 orders and no reset, the bundle screen opens. With 1 order and
                // 0 bundles, that order is resumed. With no orders and no bundles, or after a
                // reset, the news, guides, privacy or main screen opens. Anything else, such as 2
                // orders or 1 order plus 1 bundle, opens the orders list.
                if (bundlesCount == 1 && ordersCount == 0 && !specialTransportOrderManager.isReset()) {
                    openSpecialTransportBundle();
                } else if (ordersCount == 1 && bundlesCount == 0) {
                    // Takes the first order from the list and relies on that list matching the
                    // active count of 1.
                    Order order = orderManager.getOrders()
                                              .get(0);
                    orderManager.setCurrentOrderId(order.getOrderId());
                    // When neither crew selection is pending nor the order is finished,
                    // proceedWithOrder starts no screen, but finish() below still runs.
                    proceedWithOrder(PushManager.getInstance().isChatMessage(), orderId);
                } else if (ordersCount < 1 && bundlesCount < 1 || specialTransportOrderManager.isReset()) {
                    hideProgressBar();
                    // News needs a stored token plus unread news or a verified account;
                    // getNewsFilter then picks the filter.
                    if ((authManager.hasUnreadNews() || authManager.isVerified()) && authManager.hasStoredToken()) {
                        NewsActivity.start(this, true, -1, getNewsFilter(), false);
                        authManager.onStart();
                    } else if (guidesProvider.isEnabled() && guidesProvider.shouldShowGuides()) {
                        GuidesActivity.start(this, true);
                        AnalyticsTracker.getInstance().logGuidesShown();
                    } else if (authManager.hasStoredToken() && authManager.isVersionChanged()) {
                        PrivacyVersionUpdatedActivity.start(this);
                    } else {
                        MainActivity.start(this);
                    }
                } else {
                    OrdersActivity.start(this);
                }
            }
            // Runs after the next screen has been started and before this activity finishes.
            if (LocaleProvider.getInstance().needsUpdate(this)) {
                LocaleProvider.getInstance()
                                 .update();
            }
            AnalyticsTracker.getInstance().logAppLoaded();
            // Reached by every branch that did not return early, including the auth branch.
            finish();
        }
    }

    /**
     * Unread news gives -1, a verified account without unread news gives 1, and anything else
     * gives -1. When called from the news branch, 1 therefore means verified with no unread news.
     */
    private int getNewsFilter() {
        if (AuthManager.getInstance()
                       .hasUnreadNews()) {
            return -1;
        } else if (AuthManager.getInstance()
                              .isVerified()) {
            return 1;
        }

        return -1;
    }

    private void onLoadFailure(Throwable t) throws Exception {
        hideProgressBar();
        // Maps three AuthCodeTimer exception types to their own dialogs. Anything else shows the
        // network error dialog. Every failure is logged after its dialog is shown.
        if (t instanceof AuthCodeTimer.WrongCodeException) {
            showMobileAppNotAllowedDialog();
        } else if (t instanceof AuthCodeTimer.BlockedException) {
            showClientNotRegisteredDialog();
        } else if (t instanceof AuthCodeTimer.CodeLimitException) {
            showBlackListDialog();
        } else {
            showNetworkErrorDialog(this);
        }
        Logger.getInstance().logException(t);
    }

    /**
     * GroupException means the deprecation dialog. Anything else is logged and shows the network
     * error dialog.
     */
    private void onGeneralError(Throwable t) throws Exception {
        if (t instanceof GroupManager.GroupException) {
            Logger.getInstance().logException(t);
            showDeprecatedVersionDialog(this);
        } else {
            Logger.getInstance().logException(t);
            super.showNetworkErrorDialog(this);
        }
    }

    private void openSpecialTransportBundle() {
        if (!SpecialTransportOrderManager.getInstance().isSpecialTransportAvailable()) {
            return;
        }
        // Which bundle counts as first depends on the iteration order of the map returned by
        // getBundleOrderMap.
        SpecialTransportOrderManager specialTransportOrderManager = SpecialTransportOrderManager.getInstance();
        Map<OrderBundle, ?> bundles = specialTransportOrderManager.getBundleOrderMap();
        if (bundles.isEmpty()) {
            return;
        }
        // opens the first non-null bundle
        for (OrderBundle bundle : bundles.keySet()) {
            if (bundle != null) {
                specialTransportOrderManager.setBundleId(bundle.getId());
                specialTransportOrderManager.setCurrentBundle(bundle);
                List<AddressAfterCreating> bundleAddresses = bundle.getAddresses();
                // The start address is copied from the bundle's first address, but only when there
                // is one and it is not null.
                if (bundleAddresses != null && !bundleAddresses.isEmpty()) {
                    AddressAfterCreating address = bundleAddresses.get(0);
                    if (address != null) {
                        OrderManager.getInstance()
                                    .setStartAddress(new AddressBeforeCreating(address));
                    }
                }
                specialTransportOrderManager.setActive(true);
                SpecialTransportBundleStatusActivity.start(this);
                finish();
                return;
            }
        }
    }

    /**
     * Returns true only when it has navigated or shown a dialog. An active order state skips all
     * push handling.
     */
    private boolean handlePendingNavigation() {
        if (PushManager.getInstance()
                                 .isOrderStateActive()) {
            return false;
        }
        if (PushManager.getInstance()
                       .isVtmKeyChanged() && !PushManager.getInstance()
                                                         .isVtmMismatch()) {
            PushManager.getInstance()
                       .setVtmMismatch(true);
            showCityOfferDialog(this::restartWithSession);
            return true;
        }

        if (PushManager.getInstance()
                       .isOrderMessageActionable()) {
            String orderId = PushManager.getInstance()
                                        .getOrderId();
            // A missing or empty order id falls through to normal routing. A non-numeric id makes
            // Long.parseLong throw.
            if (TextUtils.isEmpty(orderId)) {
                return false;
            }
            OrderManager.getInstance().setCurrentOrderId(Long.parseLong(orderId));
            boolean isChatMessage = PushManager.getInstance()
                                                .isChatMessage();
            // Clearing the push data and type keeps the same message from being handled again on a
            // later start.
            PushManager.getInstance()
                                 .setData(null);
            PushManager.getInstance()
                                 .setPushType(null);

            proceedWithOrder(isChatMessage, orderId);
            return true;
        }
        return false;
    }

    private void proceedWithOrder(boolean isChatMessage, String id) {
        // A pending crew selection is cleared first. A chat message opens crew selection with
        // chat. Otherwise a non-null id that matches no order opens the main screen, and any other
        // case, including a null id, opens crew selection.
        if (OrderManager.getInstance()
                        .isCrewSelectionPending()) {
            OrderManager.getInstance()
                        .setCrewSelectionPending(false);
            if (isChatMessage) {
                SelectCrewActivity.startWithChat(this);
            } else {
                if (!containsOrderWithId(id) && id != null) {
                    MainActivity.start(this);
                } else {
                    SelectCrewActivity.start(this);
                }
            }
        } else if (OrderManager.getInstance()
                               .isOrderFinished()) {
            FinishOrderActivity.startWithoutProcessing(this);
        } else {
            // With no pending crew selection and no finished order, the method returns without
            // finishing this activity.
            return;
        }
        finish();
    }

    /**
     * A null result, from a failed lookup or a missing link, still releases the readiness subject
     * so the load is not blocked.
     */
    private void onDynamicLinkReceived(PendingDynamicLinkData d) {
        if (d != null) {
            Uri uri = d.getLink();
            if (uri != null) {
                handleDynamicLink(uri);
            }
        }
        dynamicLinkSubject.onNext(true);
    }

    private void handleDynamicLink(Uri uri) {
        AuthManager authManager = AuthManager.getInstance();
        // The link goes to the auth manager, a pending auth state is checked, and outstanding auth
        // requests are cancelled afterwards.
        authManager.handleUri(uri);
        if (authManager.isPending()) {
            authManager.checkAuthState();
        }
        authManager.cancelRequests();
    }

    private void restartWithSession() {
        // Switches to the section named by the push VTM key and resets the repository, so the new
        // instance loads against that group.
        GroupManager.getInstance()
                         .selectSectionByName(PushManager.getInstance().getVtmKey());
        AppRepository.getInstance().reset();
        InitialActivity.start(this);
        finish();
    }

    @Override
    public void readPushExtras() {
        // Hands the launch intent to the referral manager.
        ReferralManager.getInstance()
                       .handleIntent(getIntent());
    }

    @Override
    public void closeActivity() {
        finish();
    }

    @Override
    public void onDismiss() {
        closeActivity();
    }

    @Override
    public void onCopy() {
        // Copying reuses onCall, so it dials the company phone and closes when that phone is set.
        onCall();
    }

    private void initProviders() {
        // Logs either the order-started or the order-finished event depending on whether a token
        // is stored, then sends the counter reports. Expired counters were already reset in
        // onCreate.
        if (AuthManager.getInstance()
                       .hasStoredToken()) {
            AnalyticsTracker.getInstance()
                            .logOrderStarted();
        } else {
            AnalyticsTracker.getInstance()
                            .logOrderFinished();
        }
        AnalyticsTracker.getInstance()
                        .reportGPayCounter();
        AnalyticsTracker.getInstance()
                        .reportOrdersCounter();
        AnalyticsTracker.getInstance()
                        .reportPromoApplyCounter();
        AnalyticsTracker.getInstance()
                        .reportReferralShareCounter();
        AnalyticsTracker.getInstance()
                        .reportOrdersTotalAmount();
        AnalyticsTracker.getInstance()
                        .syncPaymentCardCount();
    }

    private void disposeSecondarySubscription() {
        if (secondarySubscription != null && !secondarySubscription.isDisposed()) {
            secondarySubscription.dispose();
            secondarySubscription = null;
        }
    }

    private void finishWithResult() {
        // Dialogs are closed before finishing with result code 1, after the Play Store has been
        // opened.
        closeDialogs();
        setResult(1);
        finish();
    }

    private void resetAppState() {
        AnalyticsTracker.getInstance()
                        .resetOrdersCounterIfExpired();
        AnalyticsTracker.getInstance()
                        .resetReferralShareCounterIfExpired();
        AnalyticsTracker.getInstance()
                        .resetPromoApplyCounterIfExpired();
        AnalyticsTracker.getInstance()
                        .resetGPayCounterIfExpired();
        AnalyticsTracker.getInstance()
                        .resetOrdersTotalAmountIfExpired();
    }

    private int computeSplashColor() {
        int defaultColor = GraphicsUtils.getImageColor(R.drawable.splash);
        // A brightness below 127 lightens the base colour by 0.45. At 127 or above it darkens by
        // 0.65. For example, a brightness of 100 takes the lighten branch.
        if (GraphicsUtils.getBrightness(defaultColor) < 127) {
            return GraphicsUtils.lightenColor(defaultColor, 0.45f);
        } else {
            return GraphicsUtils.darkenColor(defaultColor, 0.65f);
        }
    }

    private void saveDefaultVtmGroup() {
        final TmKeyInfo vtmGroup = GroupManager.getInstance()
                                               .findActiveSection();
        AppRepository.getInstance().setVtmGroup(vtmGroup);
    }

    private Observable<Boolean> createStageOneObservable() {
        // Without a stored token, a single true is emitted so the chain still reaches
        // navigateAfterLoad without loading anything.
        if (AuthManager.getInstance().hasStoredToken()) {
            return AppRepository.getInstance().loadFirstStage();
        } else {
            return Observable.just(true);
        }
    }

    private Observable<Boolean> createStageTwoObservable() {
        // Chosen the same way as stage one; the value emitted here becomes the result
        // navigateAfterLoad receives.
        if (AuthManager.getInstance().hasStoredToken()) {
            return AppRepository.getInstance().loadSecondStage();
        } else {
            return Observable.just(true);
        }
    }

}
