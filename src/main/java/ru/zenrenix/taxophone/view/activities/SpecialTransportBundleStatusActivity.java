/*
 * Shows the live state of the current special-transport order bundle: a map, a crew-info panel, a
 * bundle-info panel and a bottom bar, plus dialogs for canceling, finishing, road events and
 * calls. The data lives in singleton managers, chiefly SpecialTransportOrderManager, which holds
 * the current bundle, its orders and the selected order. This activity reads that data and writes
 * the selection back. Bundle updates arrive through an RxJava chain started in onCreate, which
 * reloads the bundles and then, on the main thread, builds or refreshes the panels; the panels are
 * created lazily on the first update. A push delivered through onNewIntent can switch the selected
 * order or the whole bundle, and the cancel and finish flows clear the managers and move to
 * MainActivity once the bundles reload.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.analytics.events.ActivityNames;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.core.time.DateFormatter;
import ru.zenrenix.taxophone.core.time.models.Address;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.core.location.LocationProvider;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.push.PushManager;
import ru.zenrenix.taxophone.core.roadevents.SpecialTransportSettings;
import ru.zenrenix.taxophone.core.roadevents.models.RoadEvent;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleDetails;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.dialogs.CanceledBundleDialog;
import ru.zenrenix.taxophone.dialogs.CloseConfirmDialog;
import ru.zenrenix.taxophone.dialogs.CloseWarningDialog;
import ru.zenrenix.taxophone.dialogs.FinishedBundleDialog;
import ru.zenrenix.taxophone.dialogs.RoadEventCreationDialog;
import ru.zenrenix.taxophone.dialogs.RoadEventViewDialog;
import ru.zenrenix.taxophone.dialogs.TransportUnavailableDialog;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.utils.PhoneUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.animation.CallbackUtils;
import ru.zenrenix.taxophone.utils.animation.ViewUtils;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.adapters.CrewListAdapter;
import ru.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapEvent;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;
import ru.zenrenix.taxophone.view.view.order_edit_state.OrderEditState;
import ru.zenrenix.taxophone.view.view.mapping.factory.MapViewFactory;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportRequestView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBottomView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBundleInfoView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportCrewInfoView;

/**
 * Acts as the listener for the touch layer, the map, the three state panels, the status list and
 * several dialogs. Each callback either changes the display mode, reloads data through the
 * managers or opens a dialog.
 */
public class SpecialTransportBundleStatusActivity extends ExitConfirmActivity implements MapViewTouchableLayer.TouchableLayerListener,
        AbstractMapView.MapListener, SpecialTransportCrewInfoView.CrewInfoListener, SpecialTransportBottomView.SpecialTransportListener,
        CloseConfirmDialog.CloseConfirmListener, SpecialTransportBundleInfoView.BundleInfoListener,
        FinishedBundleDialog.FinishedBundleListener, RoadEventCreationDialog.RoadEventCreationListener,
        TransportUnavailableDialog.TransportUnavailableListener, SpecialTransportRequestView.Listener {

    /**
     * Holds the cancel, call, timer and orders chains so that onDestroy can stop them all with one
     * clear. bundlesSubscription and crewSubscription are kept outside it and are disposed on
     * their own.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    private AbstractMapView mapFragment;
    private ConstraintLayout callButton;
    private View ordersButton;
    private TextView ordersCountView;
    private ViewGroup mainContainer;
    private ViewGroup stateContainer;
    private ViewGroup bottomContainer;
    /**
     * Set by subscribeToBundleChanges. Its own success and error handlers dispose it, and
     * onDestroy disposes it again because it is not part of the composite.
     */
    private io.reactivex.disposables.Disposable bundlesSubscription;
    /**
     * Refers to the same chain that is also added to disposables. It is kept separately so that a
     * push-driven bundle switch or a successful cancel can stop only this chain and, in the first
     * case, start a fresh one.
     */
    private io.reactivex.disposables.Disposable ordersSubscription;
    /**
     * Null means no road-event load is active. subscribeToCrewRequests subscribes only while this
     * is null, so every disposal must also set it back to null, or later loads will never start.
     */
    private io.reactivex.disposables.Disposable crewSubscription;
    /**
     * The pending five-second timer that clears the map's user-interaction flag. A new ACTION_DOWN
     * disposes it before it fires.
     */
    private io.reactivex.disposables.Disposable idleTimerSubscription;
    /**
     * STATE while the status panels are shown and ATTRS while the attribute list is open. Touch
     * forwarding and panel rebuilding on order updates happen only in STATE.
     */
    private DisplayMode displayMode = DisplayMode.STATE;
    private ImageView backToStateButton;
    private SpecialTransportBundleInfoView bundleInfoView;
    private SpecialTransportCrewInfoView crewInfoView;
    private SpecialTransportBottomView bottomView;
    private View transparentBackground;
    private MapViewTouchableLayer mapTouchableLayer;
    private SpecialTransportRequestView statusView;
    /**
     * Together with bundleFinishedShown, this makes the canceled and finished dialogs appear at
     * most once per activity instance, even though every order update rechecks the conditions.
     */
    private boolean bundleCanceledShown;
    private boolean bundleFinishedShown;
    /**
     * Set when a push switches to another bundle. The next order update in STATE mode then runs
     * restoreOrderState instead of attachContainers, and clears this flag.
     */
    private boolean bundleChangeRequested;
    /**
     * Order id taken from the last push. Zero means none, and restoreOrderState sets it back to
     * zero once it has selected that order.
     */
    private long pendingOrderId;

    /**
     * Passes no extras; the screen takes all of its data from the singleton managers.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SpecialTransportBundleStatusActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before the layout is inflated, so every view field stays null for this instance.
        if (!hasBundlesAccess()) {
            showTransportNotAvailableDialog();
            return;
        }

        setActivityType(MenuActivity.ActivityType.SELECT_CREW_ACTIVITY);
        // Inflates the layout, so it must come before bindViews and every setup step that looks up
        // views.
        initMenu(R.layout.activity_special_transport_status);

        // The fields bound here are used by the next steps: callButton by setupCallButtonView,
        // mapTouchableLayer by initMap, backToStateButton and transparentBackground by their setup
        // methods.
        bindViews();
        setupCallButtonView();
        initMap();
        setupOrdersButton();
        setupBackToStateButton();
        setupCallButton();
        // The panels are not created here; the first update from this chain builds them through
        // attachContainers.
        subscribeToOrderBundles();
        initStatusView();
        setupTransparentBackground();

        GroupManager.getInstance().disable();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so onConnectionLost and
        // onConnectionRestored fire only while the screen is in the foreground.
        registerConnectivityReceiver();

        updateOrdersCount();

        // Does nothing while a road-event load is still held, because onPause disposes it and sets
        // it to null only on the way out.
        subscribeToCrewRequests();

        // The map becomes visible one second after each resume; onPause hides it again.
        startRefreshTimer();

        // Only logs a screen view to analytics, with an empty parameter bundle.
        navigateToTargetScreen();
    }

    @Override
    protected void onPause() {
        // Detaches the map and resets its state before hiding it, then drops the road-event load
        // so that the next onResume starts a fresh one.
        releaseMapCamera();
        hideMap();
        disposeCrewSubscription();

        unregisterConnectivityReceiver();

        super.onPause();
    }

    @Override
    protected void onConnectionRestored() {
        // The hint is dismissed only if the network check confirms connectivity at that moment;
        // the lost case below is guarded the same way.
        if (isNetworkAvailable()) {
            dismissBonusHint();
        }
    }

    @Override
    protected void onConnectionLost() {
        if (!isNetworkAvailable()) {
            showBonusHintDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposes every chain in the composite, so no timer or network result reaches the views
        // after they are released.
        disposables.clear();

        // This subscription is not in the composite, so it must be disposed here.
        if (bundlesSubscription != null) {
            bundlesSubscription.dispose();
        }

        if (mapFragment != null) {
            mapFragment.stopAnimations();
        }
        mapFragment = null;

        bottomView = null;
        bundleInfoView = null;
        crewInfoView = null;
        bundleCanceledShown = false;
        bundleFinishedShown = false;

        // Frees Glide's in-memory image cache. Glide requires that call on the main thread, which
        // onDestroy runs on.
        com.bumptech.glide.Glide.get(this).clearMemory();

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new push intent gets the same access check as onCreate before its ids are acted on.
        if (!hasBundlesAccess()) {
            showTransportNotAvailableDialog();
            return;
        }

        handleNewIntentBundle();
    }

    @Override
    public void onBackPressed() {
        // Assigned before delegating, so the exit handling in the base class sees a callback that
        // clears the current bundle and the current order.
        exitCallback = () -> {
            SpecialTransportOrderManager.getInstance().clearCurrentBundle();
            OrderManager.getInstance().resetCurrentOrder();
        };

        super.onBackPressed();
    }

    /**
     * Called after the user confirms in CloseConfirmDialog. The server cancel must report true.
     * The filter then passes it on, and the bundle's orders are reloaded and handed to
     * onCancelBundleResult. A false result empties the chain, so the completion action reports an
     * IOException. Errors in either request go to onCancelBundleError.
     */
    @Override
    public void onConfirmed() {
        SpecialTransportOrderManager manager = SpecialTransportOrderManager.getInstance();

        io.reactivex.disposables.Disposable subscription = manager
                .cancelCurrentBundle()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .filter(list -> list)
                .flatMap(bundles -> manager
                        .getBundleOrders(manager.getBundleId())
                        .toMaybe()
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                )
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onCancelBundleResult, this::onCancelBundleError,
                        () -> onCancelBundleError(new IOException()));
        disposables.add(subscription);
    }

    @Override
    public void onFinished() {
        // Called from FinishedBundleDialog. It clears all bundle state, and the reload that
        // follows leaves for MainActivity.
        resetBundleState();
    }

    @Override
    public void onMapReady() {
    }

    @Override
    public void onRefreshRequested() {
        // Loads the bundles once; on success onBundleFinished opens MainActivity and finishes this
        // screen.
        subscribeToBundleChanges();
    }

    @Override
    public void onPinRefresh() {
    }

    @Override
    public void onMapPinTapped(MapPoint point) {
    }

    /**
     * Disposes first because subscribeToCrewRequests skips while a subscription is held. Each idle
     * map therefore triggers a new road-event load.
     */
    @Override
    public void onMapIdle() {
        disposeCrewSubscription();
        subscribeToCrewRequests();
    }

    /**
     * A reported road event shows once the road events are loaded again.
     */
    @Override
    public void onRoadEventCreated() {
        onMapIdle();
    }

    /**
     * Only in STATE mode are touches on the layer passed on to the map container. ACTION_DOWN
     * cancels any pending idle timer and marks the map as user-controlled, and ACTION_UP starts a
     * five-second timer that clears the mark. Other actions, such as moves, are only forwarded, so
     * a drag keeps the flag set until five seconds after release.
     */
    @Override
    public void onLayerTouchEvent(MotionEvent event) {
        if (displayMode == DisplayMode.STATE) {
            View mapContainerView = findViewById(R.id.map_container);
            ViewGroup mapContainerViewGroup = (ViewGroup) mapContainerView;
            mapContainerViewGroup.dispatchTouchEvent(event);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (idleTimerSubscription != null && !idleTimerSubscription.isDisposed()) {
                    idleTimerSubscription.dispose();
                }

                mapFragment.setUserInteracted(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                startIdleTimer();
            }
        }
    }

    @Override
    public void onTap(MotionEvent event) {
        // Replays the tap on the map as a full press and release
        event.setAction(MotionEvent.ACTION_DOWN);
        // Changes the given event in place, so the caller's event ends up with ACTION_UP.
        dispatchTouchToMap(event);

        event.setAction(MotionEvent.ACTION_UP);
        dispatchTouchToMap(event);
    }

    @Override
    public void onLongPress(MotionEvent event) {
        // The touch layer is made long-pressable from the same setting in initMap, and the setting
        // is read again here at press time.
        boolean showRoadEventButton = SpecialTransportSettings.getInstance().isRoadEventsEnabled();
        if (showRoadEventButton) {
            // The map converts the screen pixel coordinates of the press into a map point for the
            // dialog.
            MapPoint point = mapFragment.createPoint(event.getX(), event.getY());

            RoadEventCreationDialog dialog = new RoadEventCreationDialog();
            dialog.setListener(this);
            dialog.setPoint(point);
            dialog.showDialog(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    @Override
    public void onMarkerSelected(MapEvent event) {
        if (event != null) {
            // Only markers of type -105 open a dialog, and only while road events are enabled; all
            // other markers are ignored.
            if (event.getType().intValue() == -105 && SpecialTransportSettings.getInstance().isRoadEventsEnabled()) {
                showRoadEventDialog(event);
            }
        }
    }

    /**
     * Called from the bottom bar. The confirm dialog is shown when any order is still open or the
     * bundle is archived. For example, with three orders all closed and a bundle that is not
     * archived, the state is reset at once with no server cancel. If one order is still open, the
     * confirm dialog leads to onConfirmed and the server cancel. An empty order list counts as all
     * closed.
     */
    @Override
    public void onCancel() {
        OrderBundle currentBundle = SpecialTransportOrderManager.getInstance().getCurrentBundle();
        boolean areAllOrdersClosed = areAllOrdersClosed();
        boolean showConfirmDialog = !areAllOrdersClosed || currentBundle != null && currentBundle.isArchived();
        if (!showConfirmDialog) {
            resetBundleState();
        } else {
            CloseConfirmDialog dialog = new CloseConfirmDialog();
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "CANCEL_BUNDLE_CONFIRMATION_DIALOG_TAG");
        }
    }

    @Override
    public void setDetailsVisible(boolean isVisible) {
        // Shows or hides the bundle panel's inner views, and reports the change back through
        // onDetailsToggled.
        ViewUtils.toggleInnerViews(
                bundleInfoView,
                bundleInfoView.getInnerViews(),
                bundleInfoView::onDetailsToggled,
                isVisible
        );
    }

    @Override
    public void onPaymentStart() {

    }

    /**
     * Looks up the id in the current bundle's orders. If nothing matches, nothing changes. The
     * loop does not stop at the first match, so if the id appears twice, each match is applied in
     * turn and the last one stays selected.
     */
    @Override
    public void onOrderSelected(long orderId) {
        List<BundleDetails> ordersResults = SpecialTransportOrderManager.getInstance().getCurrentBundleOrders();
        for (BundleDetails details : ordersResults) {
            if (details != null) {
                if (details.getId() != orderId) {
                    continue;
                }

                SpecialTransportOrderManager.getInstance().setSelectedOrder(details);
                // Switches the crew panel to its single-line form, which shows the chosen order's
                // state text.
                crewInfoView.setSingleLine(true);
                crewInfoView.setStatusText(BundleDetails.getStateText(details.getState()));

                if (mapFragment != null) {
                    mapFragment.refresh();
                }

                if (bundleInfoView != null) {
                    bundleInfoView.setSpecialTransportOrder(details);
                    bundleInfoView.refresh();
                }
            }
        }
    }

    @Override
    public void onAttrsListShown() {
        // The mode is switched before the animation starts, so touch forwarding and panel
        // rebuilding pause right away. When the animation ends, the status list takes over the
        // bottom container.
        displayMode = DisplayMode.ATTRS;

        ViewUtils.showAttrsLayout(backToStateButton,
                transparentBackground,
                bottomContainer,
                mainContainer,
                stateContainer,
                createShowBottomAction());
    }

    @Override
    public void onBackRequested() {
        // displayMode returns to STATE only in the end callback, so touches and panel rebuilds
        // stay paused until the animation completes.
        ViewUtils.showStateLayout(backToStateButton,
                transparentBackground,
                bottomContainer,
                mainContainer,
                stateContainer,
                createShowStatusAction());
    }

    @Override
    public void onMenuShown() {

    }

    @Override
    public void onCrewItemSelected(OrderEditState state) {

    }

    @Override
    public void onBundleInfoShown() {
        // Animates the inner views from the panel's initial height to its attribute-view height.
        ViewUtils.expandInnerViews(bundleInfoView,
                bundleInfoView.getInnerViews(),
                bundleInfoView::onDetailsExpanded,
                bundleInfoView.getAttrViewHeight(),
                bundleInfoView.getViewInitialHeight());
    }

    private void showRoadEventDialog(MapEvent event) {
        if (event != null) {
            // Events carrying -1 as their road-event id are skipped. For the others, every
            // non-null road event with a matching id opens its own view dialog under the same tag.
            if (event.getRoadEventId() != -1) {
                List<RoadEvent> roadEvents = SpecialTransportSettings.getInstance().getRoadEvents();
                if (!roadEvents.isEmpty()) {
                    for (RoadEvent roadEvent : roadEvents) {
                        if (roadEvent == null) continue;
                        if (roadEvent.getId() == event.getRoadEventId()) {
                            RoadEventViewDialog dialog = new RoadEventViewDialog();
                            dialog.setRoadEvent(roadEvent);
                            dialog.showDialog(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
                        }
                    }
                }
            }
        }
    }

    private void dispatchTouchToMap(MotionEvent event) {
        // Touches go to the map container view, not to the map object, so the container's normal
        // dispatch decides which child receives them.
        View mapFragmentView = findViewById(R.id.map_container);
        mapFragmentView.dispatchTouchEvent(event);
    }

    private void initStatusView() {
        // Built once here, but attached only when showStatusView puts it into the bottom container
        // after the attribute animation.
        statusView = new SpecialTransportRequestView(this);
        statusView.setDisplayMode(CrewListAdapter.CrewListDisplayMode.STATUS);
        statusView.setListener(this);
    }

    private void setupTransparentBackground() {
        transparentBackground.setOnClickListener(this::onTransparentBackgroundClicked);
    }

    private void onTransparentBackgroundClicked(View v) {
        // The background is clickable only while visible, that is, while the attribute overlay is
        // open. A click then acts like the back button of that overlay.
        if (transparentBackground.getVisibility() == View.VISIBLE) {
            onBackRequested();
        }
    }

    private CallbackUtils.EndCallback createShowBottomAction() {
        return this::showStatusView;
    }

    private void showStatusView() {
        setScreen(bottomContainer.getId(), statusView);
    }

    private CallbackUtils.EndCallback createShowStatusAction() {
        return this::showMapOnRefresh;
    }

    /**
     * Creates each panel only once and adds it only to an empty container, so the repeated calls
     * from every order update never add the same panel twice.
     */
    private void attachContainers() {
        if (bottomView == null) {
            initBottomView();
        }

        if (bottomContainer != null && bottomContainer.getChildAt(0) == null) {
            addToContainer(R.id.select_crew_activity_bottom_container, bottomView);
        }

        if (crewInfoView == null) {
            initCrewInfoView();
        }

        if (mainContainer != null && mainContainer.getChildAt(0) == null) {
            addToContainer(R.id.select_crew_activity_main_container, crewInfoView);
        }

        if (bundleInfoView == null) {
            initBundleInfoView();
        }

        if (stateContainer != null && stateContainer.getChildAt(0) == null) {
            addToContainer(R.id.select_crew_activity_state_container, bundleInfoView);
        }
    }

    /**
     * Adds the regular and special-transport active counts. For example, 2 plus 1 shows the button
     * with "3", while 0 hides the button and clears the text. A null count view ends the method
     * early.
     */
    private void updateOrdersCount() {
        if (getOrdersCount() > 0) {
            {
                if (ordersButton != null) {
                    ordersButton.setVisibility(View.VISIBLE);
                }

                if (ordersCountView == null) {
                    return;
                }

                ordersCountView.setText(String.valueOf(getOrdersCount()));
            }
        } else {
            {
                if (ordersButton != null) {
                    ordersButton.setVisibility(View.GONE);
                }

                if (ordersCountView == null) {
                    return;
                }

                ordersCountView.setText(null);
            }
        }
    }

    private int getOrdersCount() {
        final OrderManager manager = OrderManager.getInstance();
        return manager.getActiveOrdersCount() + SpecialTransportOrderManager.getInstance().getActiveOrdersCount();
    }

    private void bindViews() {
        mainContainer = findViewById(R.id.select_crew_activity_main_container);
        bottomContainer = findViewById(R.id.select_crew_activity_bottom_container);
        stateContainer = findViewById(R.id.select_crew_activity_state_container);
        ordersCountView = findViewById(R.id.orders_count);
        ordersButton = findViewById(R.id.orders_button);
        callButton = findViewById(R.id.call_button);
        mapTouchableLayer = findViewById(R.id.map_touchable_layer);
        transparentBackground = findViewById(R.id.transparent_black_background);
        backToStateButton = findViewById(R.id.back_to_state);
    }

    private void setupCallButton() {
        View clickableArea = findViewById(R.id.call_button_clickable);
        clickableArea.setOnClickListener(this::onCallButtonClicked);
    }

    /**
     * Tries options in order: send a callback request if the manager allows it and a crew is
     * selected, otherwise dial the crew's phone, otherwise dial the dispatcher, otherwise do
     * nothing. canCall is checked again afterwards, so the button is disabled for ten seconds only
     * in the callback-request case.
     */
    private void onCallButtonClicked(View v) {
        if (canCall()) {
            sendCallRequest();
        } else if (hasSelectedCrewTitle()) {
            String crewTitle = getSelectedCrewTitle();
            PhoneUtils.dialPhone(this, crewTitle);
        } else if (hasDispatcherPhone()) {
            String crewTitle = TaxiCompanyProvider.getInstance().getDispatcherPhone();
            PhoneUtils.dialPhone(this, crewTitle);
        }

        if (canCall()) {
            callButton.setEnabled(false);
            scheduleCallButtonReset();
        }

    }

    /**
     * Needs both the manager's permission and a selected order that has a crew.
     */
    private boolean canCall() {
        return OrderManager.getInstance().isCallRequestAvailable() && getSelectedCrew() != null;
    }

    /**
     * getSelectedCrewTitle returns the crew's phone, so this is true when the selected crew has a
     * non-empty phone.
     */
    private boolean hasSelectedCrewTitle() {
        String crewTitle = getSelectedCrewTitle();
        return !TextUtils.isEmpty(crewTitle);
    }

    private boolean hasDispatcherPhone() {
        String dispatcherPhone = TaxiCompanyProvider.getInstance().getDispatcherPhone();

        return !TextUtils.isEmpty(dispatcherPhone);
    }

    /**
     * The request completes without a value. Success shows a toast, and failure falls back to
     * dialing in handleCallError.
     */
    private void sendCallRequest() {
        io.reactivex.disposables.Disposable subscription = SpecialTransportOrderManager
                .getInstance()
                .requestCallback()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        this::showCrewRequestSentToast,
                        this::handleCallError
                );
        disposables.add(subscription);
    }

    private void showCrewRequestSentToast() throws Exception {
        Toast.makeText(this, R.string.select_crew_activity_call_request_send, Toast.LENGTH_SHORT).show();
    }

    /**
     * Dials the crew's phone, or failing that the dispatcher. The button is re-enabled only when a
     * number was dialed; otherwise it waits for the ten-second reset. The error is logged in every
     * case.
     */
    private void handleCallError(Throwable error) throws Exception {
        String crewTitle;

        if (!TextUtils.isEmpty(getSelectedCrewTitle())) {
            crewTitle = getSelectedCrewTitle();
            PhoneUtils.dialPhone(this, crewTitle);
            enableCallButton();
        } else if (!TextUtils.isEmpty(TaxiCompanyProvider.getInstance().getDispatcherPhone())) {
            crewTitle = TaxiCompanyProvider.getInstance().getDispatcherPhone();
            PhoneUtils.dialPhone(this, crewTitle);
            enableCallButton();
        }

        Logger.getInstance().logException(error);
    }

    /**
     * Kept in the composite so that the timer does not touch the button after onDestroy.
     */
    private void scheduleCallButtonReset() {
        io.reactivex.disposables.Disposable enableCallButtonDisposable = io.reactivex.Completable.timer(10, TimeUnit.SECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::enableCallButton);
        disposables.add(enableCallButtonDisposable);
    }

    private void enableCallButton() {
        callButton.setEnabled(true);
    }

    private void setupOrdersButton() {
        // Tints the orders icon with the map button color before showing it.
        Drawable ordersIcon = GraphicsUtils.getTintedDrawable(R.drawable.ic_orders, R.color.map_buttons_color);
        ImageView ordersImageView = findViewById(R.id.orders_img);
        ordersImageView.setImageDrawable(ordersIcon);

        View clickableArea = findViewById(R.id.orders_clickable);
        clickableArea.setOnClickListener(this::onOrdersClicked);
    }

    private void setupCallButtonView() {
        Drawable callIcon = GraphicsUtils.getTintedDrawable(R.drawable.icon_phone, R.color.map_buttons_color);
        ImageView callImageView = findViewById(R.id.call_button_image);
        callImageView.setImageDrawable(callIcon);

        // Computed once in onCreate, from the dispatcher phone or the crew phone of the order
        // selected at that time.
        boolean shouldShowCallButton = hasDispatcherPhone()
                || hasSelectedCrewTitle();

        callButton.setVisibility(shouldShowCallButton ? View.VISIBLE : View.GONE);
    }

    private void onOrdersClicked(View v) {
        // Opens the orders list and finishes this screen, so it is removed from the back stack.
        OrdersActivity.start(this);
        finish();
    }

    private void initMap() {
        MapViewFactory mapFactory = new MapViewFactory();
        // The factory may return null; in that case nothing is added to the container.
        mapFragment = mapFactory.create(this, this);

        if (mapFragment != null) {
            addToContainer(R.id.map_container, mapFragment);
        }

        mapFragment.setMarkersDisplayingType(ru.zenrenix.taxophone.view.view.order_edit_state.MarkersDisplayType.WORK_ADDRESS_WITH_ASSIGNED_TECH);
        mapTouchableLayer.setListener(this);
        // Makes the layer pass touches on to the map, which onLayerTouchEvent does only in STATE
        // mode.
        mapTouchableLayer.setMapUserInteractionEnabled(true);

        boolean showRoadEventButton = SpecialTransportSettings.getInstance().isRoadEventsEnabled();

        mapTouchableLayer.setLongPressable(showRoadEventButton);
        mapTouchableLayer.post(mapTouchableLayer::refreshScreen); // it takes touches once laid out

        mapFragment.setShouldUseCoordinatesCorrection(true);
    }

    private void subscribeToOrderBundles() {
        SpecialTransportOrderManager manager = SpecialTransportOrderManager.getInstance();
        // For each bundle update event, the chain refreshes the bundle's orders and then reloads
        // all bundles. On the main thread onOrdersUpdated updates the panels, so the panels change
        // even when the later steps are skipped. Only when the manager has no pending request is
        // the address refreshed off the main thread and handed to onBundleInfoRefreshed. Any error
        // is logged and ends the chain. onTerminateDetach releases references to the activity once
        // the chain terminates.
        io.reactivex.disposables.Disposable subscription = ordersSubscription = manager
                .observeBundleUpdates()
                .toFlowable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(list -> manager.refreshBundleOrders())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .onTerminateDetach()
                .flatMap(list -> manager.loadBundles().toFlowable().subscribeOn(io.reactivex.schedulers.Schedulers.io()))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(this::onOrdersUpdated)
                .filter(orders -> manager.getPendingRequest() == null)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMapSingle(orders -> DateFormatter.getInstance().refreshAddress())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onBundleInfoRefreshed, Logger.getInstance()::logException);
        disposables.add(subscription);
    }

    /**
     * Skips null entries. Both an empty list and a list of only nulls give true.
     */
    private boolean areAllOrdersClosed() {
        List<BundleDetails> ordersResults = SpecialTransportOrderManager.getInstance().getCurrentBundleOrders();
        if (ordersResults.isEmpty()) {
            return true;
        }

        boolean isClosed = true;
        for (BundleDetails details : ordersResults) {
            if (details == null) continue;
            if (!details.isClosed()) {
                isClosed = false;
                break;
            }
        }

        return isClosed;
    }

    /**
     * Works like areAllOrdersClosed, but checks isFinished: an empty list or only null entries
     * gives true.
     */
    private boolean areAllOrdersFinished() {
        List<BundleDetails> ordersResults = SpecialTransportOrderManager.getInstance().getCurrentBundleOrders();
        if (ordersResults.isEmpty()) {
            return true;
        }

        boolean isFinished = true;
        for (BundleDetails details : ordersResults) {
            if (details == null) continue;
            if (!details.isFinished()) {
                isFinished = false;
                break;
            }
        }

        return isFinished;
    }

    /**
     * True when every non-null order is canceled. An empty list also gives true.
     */
    private boolean areAllOrdersCanceled() {
        List<BundleDetails> ordersResults = SpecialTransportOrderManager.getInstance().getCurrentBundleOrders();
        if (ordersResults.isEmpty()) {
            return true;
        }

        boolean allCanceled = true;
        for (BundleDetails details : ordersResults) {
            if (details == null) continue;
            if (!details.isCanceled()) {
                allCanceled = false;
                break;
            }
        }

        return allCanceled;
    }

    /**
     * Runs only for an authorized user with road events enabled. The chain waits for
     * observeRoadEvents to complete, ignoring any value, then loads the road events once. After
     * that single result the subscription has ended but stays non-null, so a new load needs
     * disposeCrewSubscription first.
     */
    private void subscribeToCrewRequests() {
        AuthManager authManager = AuthManager.getInstance();
        boolean isAuthorized = authManager.isAuthorized();
        if (!isAuthorized) return;

        SpecialTransportSettings settings = SpecialTransportSettings.getInstance();
        boolean processCrewRequests = settings.isRoadEventsEnabled();
        if (!processCrewRequests) return;

        if (crewSubscription == null) {
            crewSubscription = settings.observeRoadEvents()
                    .ignoreElement()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .andThen(settings.loadRoadEvents())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(this::onCrewRequestsUpdated, Logger.getInstance()::logException);
        }
    }

    private void releaseMapCamera() {
        if (mapFragment != null) {
            // The map is detached before its state is reset; onPause then hides it.
            mapFragment.onMapDetached();
            mapFragment.resetMapState();
        }
    }

    private void startRefreshTimer() {
        // Delays showing the map by one second after each resume; the timer is in the composite so
        // it cannot fire after onDestroy.
        io.reactivex.disposables.Disposable timerDisposable = io.reactivex.Completable.timer(1000, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::showMapOnRefreshDelayed, Logger.getInstance()::logException);
        disposables.add(timerDisposable);
    }

    private void hideMap() {
        if (mapFragment != null) {
            mapFragment.setMapVisible(false);
        }
    }

    private void disposeCrewSubscription() {
        if (crewSubscription != null) {
            // Setting the field to null is what allows subscribeToCrewRequests to subscribe again.
            crewSubscription.dispose();
            crewSubscription = null;
        }
    }

    private void initBottomView() {
        bottomView = new SpecialTransportBottomView(this);
        // The bottom bar starts in ORDER mode; restoreOrderState sets the same mode again after a
        // bundle switch.
        bottomView.setDisplayType(SpecialTransportBottomView.DisplayType.ORDER);
        bottomView.setListener(this);
        bottomView.refreshView();
    }

    private void initCrewInfoView() {
        crewInfoView = new SpecialTransportCrewInfoView(this);
        crewInfoView.setListener(this);

        SpecialTransportOrderManager manager = SpecialTransportOrderManager.getInstance();
        // Fills the crew panel with the current bundle's orders at creation; updateBundleViews
        // replaces them on each later update.
        crewInfoView.setOrders(manager.getCurrentBundleOrders());

        crewInfoView.refreshOrders();
    }

    private void initBundleInfoView() {
        bundleInfoView = new SpecialTransportBundleInfoView(this);
        bundleInfoView.setListener(this);
    }

    private void onCrewRequestsUpdated(List<?> crewRequests) throws Exception {
        // Marks the road events as updated in the settings before the map refresh, which redraws
        // the markers. The list itself is not read here.
        SpecialTransportSettings.getInstance().setRoadEventsUpdated(true);
        if (mapFragment != null) {
            mapFragment.refresh();
        }
    }

    private void showTransportNotAvailableDialog() {
        TransportUnavailableDialog dialog = new TransportUnavailableDialog();
        dialog.setListener(this);
        dialog.showDialog(getSupportFragmentManager(), "TRANSPORT_NOT_AVAILABLE_DIALOG_TAG", this);
    }

    /**
     * Expects all three panels to exist, which holds once the attribute list has been opened. It
     * puts the bottom bar back into its container and returns the mode to STATE.
     */
    private void showMapOnRefresh() {
        bundleInfoView.refresh();
        crewInfoView.refresh();
        bottomView.refreshView();

        setScreen(bottomContainer.getId(), bottomView);

        displayMode = DisplayMode.STATE;
    }

    private void showBundleFinishedDialog() {
        // The flag is set before the dialog is shown, so the updates that arrive while it is open
        // do not stack more copies.
        bundleFinishedShown = true;
        FinishedBundleDialog dialog = new FinishedBundleDialog();
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "BUNDLE_FINISHED_DIALOG_TAG");
    }

    private void showBundleCanceledDialog() {
        bundleCanceledShown = true;
        CanceledBundleDialog dialog = new CanceledBundleDialog();
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "BUNDLE_CANCELED_DIALOG_TAG");
    }

    /**
     * The map of bundles is ignored; the handler only triggers a refresh from the manager's
     * current state.
     */
    private void onOrdersUpdated(Map bundles) throws Exception {
        onOrdersChanged();
    }

    private void onOrdersChanged() {
        // In ATTRS mode the layout is left alone and only the panel contents are updated.
        if (displayMode == DisplayMode.STATE) {
            if (bundleChangeRequested) {
                bundleChangeRequested = false;
                restoreOrderState();
            } else {
                attachContainers();
            }
        }

        updateBundleViews();
    }

    /**
     * Uses the selected order, or else selects the first order of the current bundle. With no
     * order, it hides the crew info, shows the NEW-state text for a new bundle and labels the
     * button as cancel; this path requires a non-null current bundle. With an order, it shows that
     * order's state. If all orders are closed, the button reads close; otherwise it reads cancel.
     * An empty order state returns before the button text changes.
     */
    private void updateBundleViews() {
        SpecialTransportOrderManager manager = SpecialTransportOrderManager.getInstance();

        BundleDetails order = manager.getSelectedOrder();
        if (order == null) {
            OrderBundle bundle = manager.getCurrentBundle();
            Map<OrderBundle, List<BundleDetails>> bundleMap = manager.getBundles();
            List<BundleDetails> bundleDetails = bundleMap.get(bundle);
            if (bundleDetails != null && !bundleDetails.isEmpty()) {
                order = bundleDetails.get(0);
                manager.setSelectedOrder(order);
            }
        }

        bundleInfoView.setCurrentBundle(manager.getCurrentBundle());
        bundleInfoView.setSpecialTransportOrder(order);
        bundleInfoView.refresh();

        if (mapFragment != null) {
            mapFragment.refresh();
        }

        crewInfoView.setOrders(manager.getCurrentBundleOrders());

        if (order == null) {
            Logger.getInstance().debug(getClass(), "currentOrder == null");

            crewInfoView.setSingleLine(false);
            crewInfoView.setCrewInfoVisible(false);
            if (manager.getCurrentBundle().getState() == OrderBundle.State.NEW) {
                crewInfoView.setStatusText(BundleDetails.getStateText(null));
            }

            // Runs before the order-state check in both branches, so the dialogs can appear even
            // when the state text is empty.
            showPendingDialogs();

            bottomView.setButtonText(R.string.special_transport_cancel_bundle);
        } else {
            showPendingDialogs();

            String orderState = order.getState();
            if (TextUtils.isEmpty(orderState)) {
                return;
            }

            Logger.getInstance().debug(getClass(), orderState);

            crewInfoView.setSingleLine(true);
            crewInfoView.setCrewInfoVisible(true);
            crewInfoView.setStatusText(BundleDetails.getStateText(orderState));
            crewInfoView.refresh();

            if (areAllOrdersClosed()) {
                bottomView.setButtonText(R.string.special_transport_close_bundle);
            } else {
                bottomView.setButtonText(R.string.special_transport_cancel_bundle);
            }
        }


    }

    /**
     * An empty order list returns first, so the true results that the helper checks give for an
     * empty list never open a dialog. The canceled dialog takes precedence over the finished one.
     * An archived bundle never opens either dialog, and the finished dialog is also skipped once
     * the bottom bar reports it was cancelled. For example, with two orders both canceled, the
     * canceled dialog shows once.
     */
    private void showPendingDialogs() {
        final SpecialTransportOrderManager manager = SpecialTransportOrderManager.getInstance();

        if (manager.getCurrentBundleOrders().isEmpty()) {
            return;
        }

        if (areAllOrdersCanceled() && !manager.getCurrentBundle().isArchived() && !bundleCanceledShown) {
            showBundleCanceledDialog();
        } else if (areAllOrdersFinished() && !manager.getCurrentBundle().isArchived()
                && !bottomView.isCancelled() && !bundleFinishedShown) {
            showBundleFinishedDialog();
        }
    }

    /**
     * Returns the phone of the selected order's crew, or null when there is no selected order or
     * no crew.
     */
    private String getSelectedCrewTitle() {
        Crew crew = getSelectedCrew();
        if (crew == null) return null;

        return crew.getPhone();
    }

    private Crew getSelectedCrew() {
        BundleDetails order = SpecialTransportOrderManager.getInstance().getSelectedOrder();
        if (order == null) return null;

        return order.getCrew();
    }

    private void startIdleTimer() {
        // Stored in idleTimerSubscription so the next ACTION_DOWN can cancel it, and in the
        // composite so onDestroy stops it.
        io.reactivex.disposables.Disposable disposable = idleTimerSubscription = io.reactivex.Completable.timer(5, TimeUnit.SECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::resetUserInteraction);
        disposables.add(disposable);
    }

    private void resetUserInteraction() throws Exception {
        mapFragment.setUserInteracted(false);
    }

    /**
     * Keeps the enum from being removed or renamed by code shrinking.
     */
    @Keep
    private enum DisplayMode {
        STATE,
        ATTRS,
    }

    private void showMapOnRefreshDelayed() throws Exception {
        if (mapFragment != null) {
            mapFragment.setMapVisible(true);
        }
    }

    private void navigateToTargetScreen() {
        Bundle bundle = new Bundle();

        AnalyticsTracker.getInstance()
                .logScreen(this, ActivityNames.bundleStatusActivity, getClass(), bundle);
    }

    private void subscribeToBundleChanges() {
        // Replaces any earlier reference. A successful load leaves for MainActivity; an error is
        // only logged, and the screen stays open.
        bundlesSubscription = SpecialTransportOrderManager.getInstance()
                .loadBundles()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onBundleFinished,
                        this::onBundleFinishError
                );
    }

    private void onBundleFinishError(Throwable throwable) throws Exception {
        bundlesSubscription.dispose();
        Logger.getInstance().logException(throwable);
    }

    private void onBundleFinished(Map bundleListMap) throws Exception {
        // The bundle map is not read; any successful load opens MainActivity through
        // startAfterBundle and finishes this screen.
        bundlesSubscription.dispose();
        MainActivity.startAfterBundle(this);
        finish();
    }

    private void handleNewIntentBundle() {
        PushManager pushManager = PushManager.getInstance();
        SpecialTransportOrderManager manager = SpecialTransportOrderManager.getInstance();

        // Order and bundle ids delivered by the last push
        String orderIdValue = pushManager.getOrderId();
        String bundleIdValue = pushManager.getOrderBundleId();

        // Both ids must be present; otherwise the push data is left untouched.
        if (TextUtils.isEmpty(bundleIdValue)
                || TextUtils.isEmpty(orderIdValue)
        ) return;

        // The push data is cleared before parsing, so the same push is not handled again even when
        // its ids turn out to be malformed.
        pushManager.setData(null);
        pushManager.setPushType(null);

        long orderId = -1;
        long bundleId = -1;
        try {
            orderId = Long.parseLong(orderIdValue);
            bundleId = Long.parseLong(bundleIdValue);
            // Set only after both ids parse, because a failure on the bundle id skips this line.
            pendingOrderId = orderId;
        } catch (NumberFormatException e) {
            Logger.getInstance().logException(e);
        }

        // A parse failure leaves -1 in place, so nothing further happens.
        if ((orderId == -1) || (bundleId == -1)) return;

        // For example, if the push carries order 15 in bundle 7 and bundle 7 is current, order 15
        // is selected in the crew panel only if a different order is selected now. If bundle 9
        // arrives instead, bundle 9 must already be among the loaded bundles; otherwise nothing
        // happens, and pendingOrderId keeps 15.
        boolean bundleChanged = manager.getBundleId() != bundleId;

        if (!bundleChanged) {
            BundleDetails currentOrder = manager.getSelectedOrder();

            if (currentOrder != null && currentOrder.getId() != orderId) {
                crewInfoView.selectOrder(orderId);
            }
        } else {
            Map<OrderBundle, List<BundleDetails>> bundleListMap = manager.getBundles();
            if (bundleListMap == null || bundleListMap.isEmpty()) return;

            Set<OrderBundle> bundleSet = bundleListMap.keySet();
            for (OrderBundle bundle : bundleSet) {
                if (bundle == null) continue;

                if (bundle.getId() == bundleId) {
                    // Stops the old orders chain before the new one starts, so only one chain
                    // feeds onOrdersUpdated.
                    if (ordersSubscription != null) {
                        ordersSubscription.dispose();
                        ordersSubscription = null;
                    }

                    // Tells the next order update to rebuild the panels for the new bundle through
                    // restoreOrderState, which also selects pendingOrderId.
                    bundleChangeRequested = true;

                    manager.setBundleId(bundle.getId());
                    manager.setCurrentBundle(bundle);

                    subscribeToOrderBundles();
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the panels for a bundle reached through a push. If pendingOrderId is set and found
     * in the bundle, that order is selected and the id goes back to zero. If it is not found,
     * nothing is selected and the id is kept. With no pending id, the first order is selected.
     */
    private void restoreOrderState() {
        SpecialTransportOrderManager manager = SpecialTransportOrderManager.getInstance();

        bottomView.setDisplayType(SpecialTransportBottomView.DisplayType.ORDER);
        bottomView.refreshView();

        crewInfoView.setOrders(manager.getCurrentBundleOrders());
        crewInfoView.refreshOrders();

        List<BundleDetails> bundleDetails = manager.getBundles().get(manager.getCurrentBundle());
        if (bundleDetails != null && !bundleDetails.isEmpty()) {
            if (pendingOrderId != 0) {
                for (BundleDetails details : bundleDetails) {
                    if (details != null) {
                        if (details.getId() != pendingOrderId) continue;
                        else {
                            manager.setSelectedOrder(details);
                            crewInfoView.setSingleLine(true);
                            crewInfoView.setStatusText(BundleDetails.getStateText(details.getState()));
                            crewInfoView.selectOrder(pendingOrderId);
                            pendingOrderId = 0;
                            break;
                        }
                    }
                }
            } else {
                manager.setSelectedOrder(bundleDetails.get(0));
                crewInfoView.setSingleLine(true);
                crewInfoView.setStatusText(BundleDetails.getStateText(bundleDetails.get(0).getState()));
            }
        }

        bundleInfoView.setCurrentBundle(manager.getCurrentBundle());
        bundleInfoView.refresh();
    }

    private void onBundleInfoRefreshed(Address orders) throws Exception {
        // Despite the parameter name, the value is the refreshed address; a null result leaves the
        // panel as it is.
        if (orders != null) {
            if (bundleInfoView != null) {
                bundleInfoView.refresh();
            }
        }
    }

    /**
     * Clears the bundles, the current bundle, the crews, the current order and the location, marks
     * the manager as reset, and then reloads the bundles. A successful reload leaves for
     * MainActivity.
     */
    private void resetBundleState() {
        SpecialTransportOrderManager.getInstance().resetBundles();
        SpecialTransportOrderManager.getInstance().clearCurrentBundle();
        CrewManager.getInstance().reset();
        SpecialTransportOrderManager.getInstance().setReset(true);
        OrderManager.getInstance().resetCurrentOrder();
        LocationProvider.getInstance().reset();
        LocationProvider.getInstance().setLocation(null);

        subscribeToBundleChanges();
    }

    /**
     * The orders reloaded after the cancel must be empty. A non-empty list is reported like a
     * failure, and the screen stays open. On an empty list the selected order is marked "aborted"
     * and shown once more. The orders chain is stopped so that it no longer updates the panels
     * from the cleared manager state, and then everything is reset.
     */
    private void onCancelBundleResult(List<BundleDetails> ordersResults) {
        if (!ordersResults.isEmpty()) {
            onCancelBundleError(new IOException());
            return;
        }

        BundleDetails order = SpecialTransportOrderManager.getInstance().getSelectedOrder();
        if (order != null) {
            order.setState("aborted");
        }

        updateBundleViews();

        if (ordersSubscription != null) {
            ordersSubscription.dispose();
            ordersSubscription = null;
        }

        resetBundleState();
    }

    private void onCancelBundleError(Throwable throwable) {
        // Shows a warning dialog and logs the cause; no state is changed, so the bundle stays as
        // it was.
        CloseWarningDialog dialog = new CloseWarningDialog();
        dialog.show(getSupportFragmentManager(), "CANCEL_BUNDLE_ERROR_DIALOG_TAG");
        Logger.getInstance().logException(throwable);
    }

    private void setupBackToStateButton() {
        int screenHeight = ScreenUtils.getScreenHeight();
        // The product is truncated to an int; the button is then measured before layout to get its
        // height.
        int buttonMaxYPosition = (int) (screenHeight * 0.80);
        int buttonHeight = ViewUtils.measureHeight(backToStateButton);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) backToStateButton.getLayoutParams();
        if (layoutParams != null) {
            // Centers the button in the strip left above the expanded attributes
            layoutParams.topMargin = (screenHeight - buttonMaxYPosition) / 2 - buttonHeight / 2;
            backToStateButton.setLayoutParams(layoutParams);
            backToStateButton.requestLayout();
        }
        backToStateButton.setOnClickListener(this::onBackToStateClicked);
    }

    private void onBackToStateClicked(View v) {
        // Returns to the state layout exactly like a click on the dark background.
        onBackRequested();
    }
}
