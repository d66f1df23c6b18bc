/*
 * Shows the history of special-transport order bundles as a list over a map, and switches to a
 * detail state with crew and bundle info panels when a bundle is picked. onCreate binds the views
 * and sets up the map, list and top bar, then starts loadBundles, which fills the list from
 * SpecialTransportOrderManager's order statuses. A list tap loads the bundle's address, then its
 * orders, then route points for the first order, and only then sets displayType to DETAIL. Every
 * Rx subscription is added to one CompositeDisposable that onDestroy clears, and results arrive on
 * the main thread. Back, the top-bar back button and onCancel return to the list, and ViewUtils
 * shows and hides an overlay holding the attributes list.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;
import androidx.transition.Fade;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.android.schedulers.AndroidSchedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.addresses.AddressesService;
import ru.zenrenix.taxophone.core.time.models.Address;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.analytics.events.ActivityNames;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.dialogs.orders.EmptyOrdersBundleDialog;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleDetails;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.order.OrderInfo;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.animation.ViewUtils;
import ru.zenrenix.taxophone.view.activities.base.AppRestartActivity;
import ru.zenrenix.taxophone.view.adapters.SpecialTransportHistoryAdapter;
import ru.zenrenix.taxophone.view.adapters.CrewListAdapter;
import ru.zenrenix.taxophone.view.view.mapping.factory.MapViewFactory;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportRequestView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType;
import ru.zenrenix.taxophone.view.view.order_edit_state.OrderEditState;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBottomView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBundleInfoView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportCrewInfoView;

public class BundlesHistoryActivity extends AppRestartActivity implements MapViewTouchableLayer.TouchableLayerListener, SpecialTransportBottomView.SpecialTransportListener, SpecialTransportBundleInfoView.BundleInfoListener, SpecialTransportCrewInfoView.CrewInfoListener, SpecialTransportRequestView.Listener {

    /**
     * The two screen states; closeDetailsOrBack reads this to decide whether Back leaves the
     * detail state or leaves the screen.
     */
    @Keep
    private enum DisplayType {
        LIST, DETAIL
    }

    /**
     * Holds every subscription started by this activity so onDestroy can cancel them all at once.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private AbstractMapView mapView;
    /**
     * Measured heights of the bottom and crew panels, 0 until measured; updateBottomPadding waits
     * until both are non-zero.
     */
    private int bottomViewHeight;
    private int crewViewHeight;
    private DisplayType displayType;
    private SpecialTransportHistoryAdapter bundlesAdapter;
    /**
     * Orders of the bundle most recently opened, set by onBundleDetailsReady and searched by
     * findOrderById; null before any bundle is opened.
     */
    private List<BundleDetails> orders;

    private MapViewTouchableLayer mapTouchableLayer;
    private RecyclerView recyclerView;
    private TopBarView topBarView;
    private SpecialTransportBottomView bottomView;
    private View transparentBackground;
    private SpecialTransportCrewInfoView crewInfoView;
    private SpecialTransportBundleInfoView bundleInfoView;
    private ImageView backToStateButton;
    private TextView emptyView;
    private SpecialTransportRequestView attrsListView;

    /**
     * Runs for each emission of order statuses; the list itself is refilled from the manager's
     * getOrderStatuses, and the argument only decides whether the empty label shows.
     */
    private void onBundlesLoaded(List<?> orderInfos) throws Exception {
        setProgressVisible(false);
        showBundleList();
        setEmptyVisible(orderInfos == null || orderInfos.isEmpty());
    }

    /**
     * Hides the progress indicator so a failed load does not leave it spinning.
     */
    private void onLoadError(Throwable e) throws Exception {
        setProgressVisible(false);
        showError(e);
    }

    /**
     * Stores the loaded order details on the manager's currently selected order, if there is one,
     * then refreshes the map.
     */
    private void applyBundleList(ArrayList<BundleDetails> bundleDetails) throws Exception {
        BundleDetails bundleDetails2 = SpecialTransportOrderManager.getInstance().getSelectedOrder();
        if (bundleDetails2 != null) {
            bundleDetails2.setDetails(bundleDetails);
        }

        updateMapState();
    }

    /**
     * Second step of a bundle tap: once the address request succeeds, the bundle's orders are
     * requested.
     */
    private void onBundleDetailsLoaded(OrderInfo selectedBundle, Address address) throws Exception {
        loadBundleDetails(selectedBundle);
    }

    private void setEmptyVisible(boolean set) {
        emptyView.setVisibility(set ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs as the end callback of ViewUtils.showOverlay, attaching the single attrsListView to its
     * container.
     */
    private void showAttrsList(ViewGroup attrsListViewCont) {
        addToContainer(R.id.attrs_list_view_cont, attrsListView);
        attrsListViewCont.setVisibility(View.VISIBLE);
    }

    /**
     * Detaches attrsListView from whatever parent holds it and hides that parent, so showAttrsList
     * can attach it again; Android refuses to add a view that still has a parent. A null parent
     * means it is already hidden.
     */
    private void hideAttrsList() {
        ViewParent parent = attrsListView.getParent();
        if (parent != null) {
            ViewGroup parentView = (ViewGroup) parent;
            parentView.removeView(attrsListView);
            parentView.setVisibility(View.GONE);
        }
    }

    private void showMap() throws Exception {
        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    /**
     * attachOrderDetails runs on the io thread because it makes a blocking request that can throw
     * IOException; the result reaches onBundleDetailsReady on the main thread, and any error goes
     * to showError.
     */
    private void loadBundleDetails(OrderInfo selectedBundle) {
        SpecialTransportOrderManager specialTransportOrderManager = SpecialTransportOrderManager.getInstance();
        io.reactivex.disposables.Disposable disposable = specialTransportOrderManager.getBundleOrders(selectedBundle.getOrderId())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(x -> attachOrderDetails(x))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(x -> onBundleDetailsReady(specialTransportOrderManager, selectedBundle, x), this::showError);
        disposables.add(disposable);
    }

    /**
     * Rereads the statuses from the manager each time, so the list shows the latest set, and
     * redraws the whole adapter.
     */
    private void showBundleList() {
        topBarView.setVisibility(View.VISIBLE);
        bundlesAdapter.setItems(SpecialTransportOrderManager.getInstance().getOrderStatuses());
        bundlesAdapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
        displayType = DisplayType.LIST;
    }

    /**
     * Logs the error and shows the same short toast whatever the error was.
     */
    private void showError(Throwable e) {
        Logger.getInstance().logException(e);
        Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
    }

    private void showEmptyOrdersDialog() {
        new EmptyOrdersBundleDialog()
                .show(getSupportFragmentManager(),
                        "EMPTY_ORDERS_BUNDLE_DIALOG_TAG",
                        this);
    }

    /**
     * Expects a non-empty list, since get(0) throws on an empty one; onBundleDetailsReady returns
     * before calling this when the list is empty. The status text shown is that of the first
     * order.
     */
    private void showBundleDetails(List<BundleDetails> bundleOrders) {
        animateLayoutChange();
        recyclerView.setVisibility(View.GONE);
        topBarView.setVisibility(View.GONE);
        crewInfoView.setOrders(bundleOrders);
        crewInfoView.refresh();
        crewInfoView.setVisibility(View.VISIBLE);

        final BundleDetails order = bundleOrders.get(0);
        String status = order.getStatus();
        crewInfoView.setStatusText(BundleDetails.getStatusText(status));
    }

    /**
     * Order statuses are observed only after the services stream emits, and every services
     * emission starts a new status subscription through flatMap; each status emission calls
     * onBundlesLoaded, and an error anywhere calls onLoadError.
     */
    private void loadBundles() {
        setProgressVisible(true);

        SpecialTransportOrderManager specialTransportOrderManager = SpecialTransportOrderManager.getInstance();
        io.reactivex.disposables.Disposable disposable = specialTransportOrderManager.getServicesStream()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(x -> specialTransportOrderManager.observeOrderStatuses().subscribeOn(io.reactivex.schedulers.Schedulers.io()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onBundlesLoaded, this::onLoadError);
        disposables.add(disposable);
    }

    /**
     * Loads details for one order and hands them to applyBundleList on the main thread.
     */
    private void loadOrdersForBundle(long id) {
        OrderManager orderManager2 = OrderManager.getInstance();
        io.reactivex.disposables.Disposable disposable = orderManager2.loadOrderDetails(id)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::applyBundleList, this::showError);
        disposables.add(disposable);
    }

    private void logScreenOpen() {
        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
        analyticsTracker.logScreen(this, ActivityNames.bundlesHistoryActivity, BundlesHistoryActivity.this.getClass(), new Bundle());
    }

    /**
     * In DETAIL the map is reset, the list is faded back in and the info panel collapses; in LIST
     * the default Back behaviour leaves the screen.
     */
    private void closeDetailsOrBack() {
        if (displayType == DisplayType.DETAIL) {
            if (mapView != null) {
                mapView.resetMapState();
            }

            animateLayoutChange();
            showBundleList();
            setDetailsVisible(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Finds the first status whose order id matches and shows it in the bundle info panel along
     * with the manager's selected order; if none matches, nothing changes.
     */
    private void showBundleInfo(long currentOrdersFlowId) {

        SpecialTransportOrderManager specialTransportOrderManager = SpecialTransportOrderManager.getInstance();
        List<OrderInfo> orderInfos = specialTransportOrderManager.getOrderStatuses();
        if (orderInfos == null || orderInfos.isEmpty()) {
            return;
        }

        for (OrderInfo orderInfo : orderInfos) {
            if (orderInfo == null || orderInfo.getOrderId() != currentOrdersFlowId) {
                continue;
            }

            bundleInfoView.setCurrentBundle(new OrderBundle(orderInfo));
            bundleInfoView.setSpecialTransportOrder(specialTransportOrderManager.getSelectedOrder());
            bundleInfoView.refresh();
            bundleInfoView.setVisibility(View.VISIBLE);

            break;
        }
    }

    private void setProgressVisible(boolean visible) {
        findViewById(R.id.download_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Only the first element gets route points, fetched by a blocking call, and it becomes both
     * the selected and the previous order in the manager. A null or empty list, or a null first
     * element, passes through unchanged.
     */
    private List<BundleDetails> attachOrderDetails(List<BundleDetails> bundleDetails) throws IOException {
        if (bundleDetails != null && !bundleDetails.isEmpty()) {
            BundleDetails bundleDetail = bundleDetails.get(0);
            if (bundleDetail != null) {
                OrderManager orderManager = OrderManager.getInstance();
                bundleDetail.setRoutePoints(orderManager.getOrderDetails(bundleDetail.getId()));
                SpecialTransportOrderManager.getInstance().setSelectedOrder(bundleDetail);
                SpecialTransportOrderManager.getInstance().setPreviousOrder(bundleDetail);
            }
        }
        return bundleDetails;
    }

    /**
     * Static form of attachOrderDetails for BundlesHistoryLoader. A failed details request is
     * logged and leaves the list as it is.
     */
    public static List<BundleDetails> attachOrderDetailsSafe(BundlesHistoryActivity activity, List<BundleDetails> bundleDetails) {
        try {
            return activity.attachOrderDetails(bundleDetails);
        } catch (IOException e) {
            Logger.getInstance().logException(e);
            return bundleDetails;
        }
    }

    /**
     * beginDelayedTransition animates the view changes made under root right after this call with
     * a 250 ms fade, so it has to be called before the visibility changes.
     */
    private void animateLayoutChange() {
        ViewGroup transitionsContainer = findViewById(R.id.root);
        Fade updateTransition = new Fade();
        updateTransition.setDuration(250);
        TransitionManager.beginDelayedTransition(transitionsContainer, updateTransition);
    }

    private void hideMap() {
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, BundlesHistoryActivity.class);
        context.startActivity(intent);
    }

    /**
     * Each listener removes itself on the first layout, so it runs only once; measure(0, 0)
     * measures with UNSPECIFIED specs, giving the view's unconstrained height. Whichever listener
     * runs second supplies the last height that updateBottomPadding needs.
     */
    private void observeLayouts() {
        bottomView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bottomView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                bottomView.measure(0, 0);

                bottomViewHeight = bottomView.getMeasuredHeight();
                updateBottomPadding();
            }
        });

        crewInfoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                crewInfoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                crewInfoView.measure(0, 0);

                crewViewHeight = crewInfoView.getMeasuredHeight();
                updateBottomPadding();
            }
        });
    }

    /**
     * A single one-second timer that then shows the map once; because onResume calls this, the map
     * hidden in onPause comes back one second after resuming.
     */
    private void startPeriodicRefresh() {
        io.reactivex.disposables.Disposable disposable = io.reactivex.Completable.timer(1000, TimeUnit.MILLISECONDS).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showMap, Logger.getInstance()::logException);
        disposables.add(disposable);
    }

    private void updateMapState() {
        if (mapView != null) {
            mapView.refresh();
        }
    }

    /**
     * Applies padding only after both heights are known; for example a 120 px bottom view, a 300
     * px crew view and 24 px of touch padding give 444 px.
     */
    private void updateBottomPadding() {
        if (bottomViewHeight != 0 && crewViewHeight != 0) {
            int touchPaddingPx = ViewUtils.getTouchPadding();
            int bottomPadding = bottomViewHeight + crewViewHeight + touchPaddingPx;
            mapView.setBottomPadding(bottomPadding);
        }
    }

    //region utils
    private BundleDetails findOrderById(long bundleId) {
        if (orders == null || orders.isEmpty()) {
            return null;
        }

        for (BundleDetails bundleOrder : orders) {
            if (bundleOrder == null || bundleOrder.getId() != bundleId) {
                continue;
            }

            return bundleOrder;
        }

        return null;
    }
    //endregion

    //region setup
    private void setupBackButton() {
        // For a 2000 px screen the target is 1600, so (2000 - 1600) / 2 = 200; a 100 px button
        // then gets a top margin of 150, which puts its centre at one tenth of the screen height.
        int screenHeight = ScreenUtils.getScreenHeight();
        int backButtonTargetY = (int) (screenHeight * 0.8);
        int buttonHeight = ViewUtils.getViewHeight(backToStateButton);
        ViewGroup.MarginLayoutParams backToStateButtonMarginLayoutParams = (ViewGroup.MarginLayoutParams) backToStateButton.getLayoutParams();
        if (backToStateButtonMarginLayoutParams != null) {
            backToStateButtonMarginLayoutParams.topMargin = (screenHeight - backButtonTargetY) / 2 - buttonHeight / 2;
            backToStateButton.setLayoutParams(backToStateButtonMarginLayoutParams);
            backToStateButton.requestLayout();
        }

        backToStateButton.setOnClickListener(this::onBackToStateClick);
    }

    private void setupBackgroundClick() {
        transparentBackground.setOnClickListener(this::onBackgroundClick);
    }

    private void setupBottomView() {
        bottomView.setListener(this);

        bottomView.setButtonText(R.string.bundles_history_menu_title);
    }

    /**
     * The map view is added to its container only when the factory returns one; the touchable
     * layer sends its touches to this activity's listener methods.
     */
    private void setupMap() {
        MapViewFactory factory = new MapViewFactory();
        mapView = factory.create(this,
                null);

        if (mapView != null) {
            addToContainer(R.id.map_container, mapView);
        }

        mapView.setMarkersDisplayingType(ru.zenrenix.taxophone.view.view.order_edit_state.MarkersDisplayType.SPECIAL_TRANSPORT_HISTORY);
        mapTouchableLayer.setListener(this);
        mapTouchableLayer.setMapUserInteractionEnabled(true);

        mapView.setShouldUseCoordinatesCorrection(true);
    }

    /**
     * Item clicks report a position, which onBundleSelected resolves against the manager's current
     * statuses.
     */
    private void setupRecycler() {
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        bundlesAdapter = new SpecialTransportHistoryAdapter();
        bundlesAdapter.setOnItemClickListener(this::onBundleSelected);
        recyclerView.setAdapter(bundlesAdapter);
    }

    private void setupTopBar() {
        if (topBarView != null) {
            topBarView.setTitle(getString(R.string.bundles_history_menu_title));
            topBarView.setClickListener(this::onTopBarBackClick);
            topBarView.setBackButtonState(true, false);
            topBarView.setShouldShowTitle(true);
            topBarView.setBackgroundType(BackgroundType.WHITE);
            topBarView.setBackBackgroundType(BackgroundType.WHITE);
            topBarView.refreshView();
            topBarView.refreshView();
        }
    }

    /**
     * The overlay parts start GONE; attrsListView is built in code rather than taken from the
     * layout, and stays attached only while the overlay is shown.
     */
    private void bindViews() {
        topBarView = findViewById(R.id.top_bar_view);
        recyclerView = findViewById(R.id.recycler);
        mapTouchableLayer = findViewById(R.id.map_touchable_layer);
        bottomView = findViewById(R.id.bottom_view);
        bottomView.setDisplayType(SpecialTransportBottomView.DisplayType.HISTORY);
        transparentBackground = findViewById(R.id.transparent_black_background);
        transparentBackground.setVisibility(View.GONE);
        backToStateButton = findViewById(R.id.back_to_state);
        backToStateButton.setVisibility(View.GONE);

        crewInfoView = findViewById(R.id.crews_view);
        crewInfoView.setListener(this);

        bundleInfoView = findViewById(R.id.info_view);
        bundleInfoView.setListener(this);

        emptyView = findViewById(R.id.history_empty);
        emptyView.setText(R.string.bundles_history_empty);
        attrsListView = new SpecialTransportRequestView(this);
        attrsListView.setDisplayMode(CrewListAdapter.CrewListDisplayMode.HISTORY);
        attrsListView.setListener(this);
    }
    //endregion

    //region listeners
    private void onBackToStateClick(View view) {
        onBackRequested();
    }

    /**
     * A click on the dimmed background closes the overlay only while that background is visible.
     */
    private void onBackgroundClick(View view) {
        if (transparentBackground.getVisibility() == View.VISIBLE) {
            onBackRequested();
        }
    }

    private void onTopBarBackClick(View view) {
        closeDetailsOrBack();
    }

    /**
     * The orders, the selected status and the map refresh are applied before the empty check, so
     * they also happen for an empty bundle. An empty bundle shows a dialog and stays in LIST;
     * otherwise both panels show and the state becomes DETAIL.
     */
    private void onBundleDetailsReady(SpecialTransportOrderManager specialTransportOrderManager, OrderInfo selectedBundle, List bundleDetails) throws Exception {

        orders = bundleDetails;
        specialTransportOrderManager.setSelectedStatus(selectedBundle);
        updateMapState();
        if (bundleDetails == null || bundleDetails.isEmpty()) {
            showEmptyOrdersDialog();
            return;
        }

        showBundleDetails(bundleDetails);
        showBundleInfo(selectedBundle.getOrderId());
        displayType = DisplayType.DETAIL;
    }

    /**
     * The position indexes into the same status list that showBundleList gave the adapter; an
     * out-of-range position is ignored, and address errors are only logged.
     */
    private void onBundleSelected(int position) {
        List<OrderInfo> orders = SpecialTransportOrderManager.getInstance().getOrderStatuses();
        if (orders == null || orders.isEmpty() || position < 0 || position >= orders.size()) {
            return;
        }

        OrderInfo selectedBundle = orders.get(position);

        AddressesService addressesService = AddressesService.getInstance();
        io.reactivex.disposables.Disposable disposable = addressesService.loadAddress(selectedBundle)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(address -> onBundleDetailsLoaded(selectedBundle, address), Logger.getInstance()::logException);
        disposables.add(disposable);
    }
    //endregion

    @Override
    protected void onConnectionLost() {
        // Rechecks the network before showing the hint, so a loss callback while the network is
        // still available does nothing.
        if (!isNetworkAvailable()) {
            showBonusHintDialog();
        }
    }

    @Override
    protected void onConnectionRestored() {
        // Dismisses the hint only once the network really is available again.
        if (isNetworkAvailable()) {
            dismissBonusHint();
        }
    }

    @Override
    public void onLongPress(MotionEvent event) {

    }

    @Override
    public void onOrderSelected(long orderId) {

        if (mapView != null) {
            mapView.resetMapState();
        }

        if (orders == null || orders.isEmpty()) {
            return;
        }

        final BundleDetails order = findOrderById(orderId);
        if (order == null) {
            return;
        }
        loadOrdersForBundle(orderId);

        String statusText = BundleDetails.getStatusText(order.getStatus());
        crewInfoView.setStatusText(statusText);

        if (bundleInfoView != null) {
            bundleInfoView.setSpecialTransportOrder(order);
            bundleInfoView.refresh();
        }
    }

    @Override
    public void onCancel() {
        if (mapView != null) {
            mapView.resetMapState();
        }

        showBundleList();
        setDetailsVisible(false);
    }

    @Override
    public void setDetailsVisible(boolean detailsVisible) {
        ViewUtils.toggleInfoView(bundleInfoView,
                bundleInfoView.getInnerViews(),
                bundleInfoView::onDetailsToggled,
                detailsVisible);
    }

    @Override
    public void onTap(MotionEvent event) {

    }

    @Override
    public void onLayerTouchEvent(MotionEvent ev) {
        if (attrsListView == null || !attrsListView.isShown()) {
            ((ViewGroup) findViewById(R.id.map_container)).dispatchTouchEvent(ev);
        }
    }

    @Override
    public void onCrewItemSelected(OrderEditState state) {

    }

    @Override
    public void onAttrsListShown() {
        ViewGroup attrsContainer = findViewById(R.id.attrs_list_view_cont);

        ViewUtils.showOverlay(transparentBackground,
                backToStateButton,
                attrsContainer,
                () -> showAttrsList(attrsContainer));
    }

    @Override
    public void onBackRequested() {
        ViewUtils.hideOverlay(transparentBackground,
                backToStateButton,
                (ViewGroup) findViewById(R.id.attrs_list_view_cont),
                this::hideAttrsList);
    }

    @Override
    public void onBundleInfoShown() {
        ViewUtils.expandInfoView(bundleInfoView,
                bundleInfoView.getInnerViews(),
                bundleInfoView::onDetailsExpanded,
                bundleInfoView.getAttrViewHeight(),
                bundleInfoView.getViewInitialHeight());
    }

    @Override
    public void onBackPressed() {
        closeDetailsOrBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundles_history);
        displayType = DisplayType.LIST;

        bindViews();
        observeLayouts();
        setupMap();
        setupTopBar();
        setupRecycler();
        loadBundles();
        setupBottomView();
        setupBackButton();
        setupBackgroundClick();
    }

    //region lifecycle
    @Override
    protected void onDestroy() {
        // Cancels all pending loads, clears Glide's memory cache and the manager's statuses, so
        // the next opening starts from a fresh load.
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
        com.bumptech.glide.Glide.get(this).clearMemory();
        SpecialTransportOrderManager.getInstance().clearStatuses();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Hides the map and stops the connectivity receiver; onResume registers it again and
        // brings the map back after a delay.
        hideMap();
        unregisterConnectivityReceiver();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerConnectivityReceiver();
        startPeriodicRefresh();
        logScreenOpen();
    }
    //endregion

}
