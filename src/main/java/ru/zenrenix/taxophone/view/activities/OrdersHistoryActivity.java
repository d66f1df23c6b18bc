/*
 * Runs the order history screen: it loads the history list through AppState off the main thread,
 * then shows either the list fragment or an empty message, and it handles the actions the list and
 * detail fragments report through their listener callbacks. Actions that need a fully loaded item
 * (repeat, copy, arrival or departure insertion, opening details) first check isDetailsLoaded; if
 * it is false, loadDetailsAndRun fetches order state, track and crew, then replays the same action
 * through onDetailsReady. A successful order action resets the OrderManager and AddressManager
 * editing state and finishes the activity, opening MainActivity only when an active order was
 * dropped. Every Rx subscription goes into one CompositeDisposable that onStop clears, and the
 * chosen history item is kept in AppState as the selected item.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.address.AddressManager;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.analytics.events.ActivityNames;
import ru.zenrenix.taxophone.crew.cache.CrewCache;
import ru.zenrenix.taxophone.core.time.DateFormatter;
import ru.zenrenix.taxophone.core.state.AppState;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.core.app.AppRepository;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderCache;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateData;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.screens.history.DriverCoordsFragment;
import ru.zenrenix.taxophone.screens.history.OrderChatFragment;
import ru.zenrenix.taxophone.orderhistory.OrderHistoryDetailFragment;
import ru.zenrenix.taxophone.orderhistory.OrderHistoryListFragment;
import ru.zenrenix.taxophone.screens.history.OrderTrackFragment;
import ru.zenrenix.taxophone.view.activities.base.AppRestartActivity;
import ru.zenrenix.taxophone.view.adapters.OrdersHistoryAdapter;
import ru.zenrenix.taxophone.view.view.order_edit_state.AddressRole;
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;
import ru.zenrenix.taxophone.view.view.order_edit_state.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.order_edit_state.OrderEditState;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

/**
 * Acts as the listener for both the history list fragment and the detail fragment, so every user
 * action on either screen arrives here and is routed to the order managers, AppState or another
 * fragment.
 */
public class OrdersHistoryActivity extends AppRestartActivity
        implements OrderHistoryDetailFragment.DetailListener, OrderHistoryListFragment.ListListener {

    private TopBarView topBarView;

    /**
     * Each fragment is created lazily on first use and then reused, so later navigations replace
     * the container with the same instance and not a fresh one.
     */
    private OrderHistoryListFragment listFragment;
    private OrderHistoryDetailFragment detailFragment;
    private OrderTrackFragment trackFragment;
    private OrderChatFragment chatFragment;
    private DriverCoordsFragment driverCoordsFragment;

    /**
     * Collects every subscription the screen starts (history load, detail load, cancel, refresh,
     * track load, formatter update) so that onStop can cancel whatever is still running.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Callback that loadOrderTrack runs once a loaded track has been attached to its history item.
     */
    private interface OnComplete {
        void onComplete();
    }

    /**
     * Chooses which branch applyOrderState takes: dropping an item from the list after a cancel,
     * or re-binding it after a refresh.
     */
    private enum OrderChangeType {
        REMOVING,
        UPDATING
    }

    /**
     * Records which listener action to replay once loadDetailsAndRun has loaded the missing
     * details; onDetailsReady maps INSERT_DEPARTURE to onShareOrder, INSERT_ARRIVAL to
     * onDetailsShown, REPEAT_ORDER to onRepeatOrder, REVERSE_AND_REPEAT_ORDER to onCopyOrder and
     * SHOW_ORDER_INFO to onHistoryItemSelected.
     */
    private enum DetailAction {
        INSERT_DEPARTURE,
        INSERT_ARRIVAL,
        REPEAT_ORDER,
        REVERSE_AND_REPEAT_ORDER,
        SHOW_ORDER_INFO
    }


    public static void start(Context context) {
        context.startActivity(new Intent(context, OrdersHistoryActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_orders_history);

        // The top bar is looked up before any fragment can appear, because the resume callbacks
        // and title setters dereference topBarView; the history load is asynchronous, so the list
        // fragment is only attached later in onHistoryLoaded.
        setupTopBar();
        loadOrdersList();
    }

    @Override
    protected void onDestroy() {
        OrderManager.getInstance().release();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so connectivity callbacks arrive only while
        // the screen is in the foreground.
        registerConnectivityReceiver();

        trackScreen();
    }

    @Override
    public void onStop() {
        // Clearing cancels every load still running here and keeps the container usable for the
        // loads started after the user comes back.
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
        // The selected item is dropped whenever the screen stops, so a track or detail selection
        // does not carry over to the next visit.
        AppState.getInstance().setSelectedItem(null);
        super.onStop();
    }

    @Override
    protected void onPause() {
        unregisterConnectivityReceiver();
        super.onPause();
    }

    @Override
    protected void onConnectionLost() {
        // The connection state is checked again before the dialog is shown, so a callback that
        // arrives after the network has come back does nothing.
        if (!isNetworkAvailable()) {
            showBonusHintDialog();
        }
    }

    @Override
    protected void onConnectionRestored() {
        if (isNetworkAvailable()) {
            dismissBonusHint();
        }
    }

    private void trackScreen() {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.logScreen(OrdersHistoryActivity.this,
                ActivityNames.ordersHistoryActivity,
                getClass(),
                new Bundle());
    }

    @Override
    public void onBackPressed() {
        // The platform fragment manager is checked first; only when it holds at most one entry is
        // the support back stack consulted. With exactly one support entry left, AppState is
        // cleared and the activity finishes instead of popping that entry, otherwise the default
        // handling pops the top screen.
        if (getFragmentManager().getBackStackEntryCount() > 1) {
            getFragmentManager().popBackStackImmediate();
        } else {
            int entries = getSupportFragmentManager().getBackStackEntryCount();

            if (entries == 1) {
                AppState.getInstance().clear();
                finish();
            }
            else {
                super.onBackPressed();
            }
        }
    }

    public void showProgress(boolean show) {
        // Progress uses GONE rather than INVISIBLE, so the spinner takes no layout space while
        // hidden.
        findViewById(R.id.download_progress).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onListResumed() {
        topBarView.setTitleAndSubtitle(getString(R.string.activity_orders_history_title_list_view), null);
        topBarView.refreshView();
    }

    @Override
    public void onDetailsResumed(OrdersHistoryItem orderItem) {
        // The subtitle comes from formatOrderTitle and is null when the crew name or the time is
        // missing, in which case only the title is shown.
        topBarView.setTitleAndSubtitle(getString(R.string.activity_orders_history_title_detail_view), formatOrderTitle(orderItem));
        topBarView.refreshView();
    }

    @Override
    public void onDetailsShown(OrdersHistoryItem ordersHistoryItem) {
        // Inserts the history item's arrival address into the order being created. Checks run in
        // order: details loaded (otherwise load them and replay as INSERT_ARRIVAL), order limit,
        // arrival present, then coordinates. Any failed check returns before the current order is
        // touched.
        if ((ordersHistoryItem == null) ) {
            return;
        }

        if (ordersHistoryItem.isDetailsLoaded())
        {
            if(!OrderManager.getInstance().canCreateOrder()){
                Toast.makeText(this, R.string.orders_max_limit_warning, Toast.LENGTH_LONG).show();
                return;
            }
            AddressAfterCreating addressAfter = ordersHistoryItem.getArrivalAddress();
            if (addressAfter == null) {
                return;
            }

            // An arrival address without coordinates is accepted only when AppState allows
            // unrecognized arrivals; otherwise a warning naming the address type is shown and
            // nothing changes.
            if (!AppState.getInstance().isUnrecognizedArrivalAllowed() && !addressAfter.hasCoordinates()) {
                String unrecognizedWarning = formatUnrecognizedAddress(
                        R.string.arrival_address);
                Toast.makeText(this, unrecognizedWarning, Toast.LENGTH_LONG).show();
                return;
            }
            // The current order is cleared only once the address checks above have passed.
            boolean orderIsRemoved = clearCurrentOrderIfAny();

            final AddressBeforeCreating addressBefore =
                    new AddressBeforeCreating(addressAfter);

            OrderManager orderManager = OrderManager.getInstance();

            // Clearing the edited order makes the main screen build a new order instead of editing
            // an existing one.
            orderManager.setEditedOrder(null);

            AddressManager addressManager = AddressManager.getInstance();
            // The history arrival is appended to the route as a destination, and the address role
            // and edit state below put the main screen into arrival selection.
            orderManager.getRoute().addDestination(addressBefore);
            addressManager.setAddressRole(AddressRole.ARRIVAL);

            orderManager.setPendingAddress(null);

            AddressManager.getInstance().setEditState(OrderEditState.SELECTING_ARRIVAL_ADDRESS);

            sendArrivalAnalytics();

            // MainActivity is reopened only when an active order was cleared above; otherwise the
            // activity just finishes and returns to the screen beneath it.
            finishToMain(orderIsRemoved);
        } else {
            loadDetailsAndRun(ordersHistoryItem, DetailAction.INSERT_ARRIVAL);
        }
    }

    private void sendArrivalAnalytics()
    {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.logEvent("on_orders_history_arrival", new Bundle());
    }


    @Override
    public void onMapTapped(OrdersHistoryItem ordersHistoryItem)
    {
        // Shows the order's track. The fragment is swapped in with progress visible, then a track
        // already cached on the AppState list entry is shown at once; if there is none, it is
        // loaded and onTrackLoaded shows it and hides progress.
        if(this.trackFragment == null)
        {
            this.trackFragment = new OrderTrackFragment();
        }

        setTrackTitle();

        this.showProgress(true);
        replaceFragment(R.id.fragments_container, this.trackFragment, true);

        // The lookup uses the AppState list entry rather than the passed item, because loaded
        // tracks are attached to list entries by attachTrackToOrder.
        OrdersHistoryItem trackOrderItem = findOrderById(ordersHistoryItem.getOrderId());
        if (trackOrderItem == null ||
                trackOrderItem.getOrderTrack() == null ||
                trackOrderItem.getOrderTrack().isEmpty()) {
            loadOrderTrack(ordersHistoryItem.getOrderId(), this::onTrackLoaded);
        } else {
            showProgress(false);
            AppState.getInstance().setSelectedItem(trackOrderItem);
            trackFragment.showTrack();
        }

        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.logOrderTrackOpened();
    }

    @Override
    public void onRateOrder(OrdersHistoryItem ordersHistoryItem)
    {
        // Opens the order chat. The item comes from the AppState list by id, so it is null when
        // the id is not positive or the order is not in the list.
        if(this.chatFragment == null) {
            this.chatFragment = new OrderChatFragment();
        }

        setChatTitle();

        OrdersHistoryItem chatOrderItem = findOrderById(ordersHistoryItem.getOrderId());
        chatFragment.setOrderItem(chatOrderItem);
        // The chat listener drives this screen: a mode request opens the driver coordinates
        // fragment for the same order (the requested mode itself is not used), and progress is
        // shown while chat history is requested and hidden once messages appear.
        chatFragment.setChatListener(new ChatView.ChatListener() {
            @Override
            public void onRequestMode(MarkersDisplayType mode) {
                if (driverCoordsFragment == null) {
                    driverCoordsFragment = new DriverCoordsFragment();
                }

                OrdersHistoryItem orderHistoryItem = findOrderById(ordersHistoryItem.getOrderId());
                AppState.getInstance().setSelectedItem(orderHistoryItem);

                replaceFragment(R.id.fragments_container, driverCoordsFragment, true);
                driverCoordsFragment.showDriverCoords();

                setDriverCoordsTitle();
            }

            @Override
            public void onAttached() {
            }

            @Override
            public void onDetached() {
            }

            @Override
            public void onHistoryRequested() {
                showProgress(true);
            }

            @Override
            public void onMessagesShown() {
                showProgress(false);
            }

            @Override
            public void onExit() {
            }
        });

        // Progress shown here stays up until the chat fragment reports onMessagesShown through the
        // listener set above.
        this.showProgress(true);
        replaceFragment(R.id.fragments_container, this.chatFragment, true);
    }

    @Override
    public void onHistoryItemSelected(OrdersHistoryItem ordersHistoryItem)
    {
        if(ordersHistoryItem == null)
        {
            return;
        }

        // A loaded item goes straight to the detail fragment; an unloaded one is loaded first and
        // replayed as SHOW_ORDER_INFO, which calls back into this method with the loaded item.
        if (ordersHistoryItem.isDetailsLoaded()) {
            AppState.getInstance().setSelectedItem(ordersHistoryItem);

            // The listener is set only when the fragment is first created; later selections reuse
            // the instance and just swap its item.
            if(detailFragment == null) {
                detailFragment = new OrderHistoryDetailFragment();
                detailFragment.setListener(this);
            }

            detailFragment.setOrderItem(ordersHistoryItem);
            showProgress(false);
            replaceFragment(R.id.fragments_container, detailFragment, true);
            sendDetailAnalytics();
        } else {
            showProgress(true);
            loadDetailsAndRun(ordersHistoryItem, DetailAction.SHOW_ORDER_INFO);
        }
    }

    private void sendDetailAnalytics() {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.logEvent("on_orders_history_detail", new Bundle());
    }

    @Override
    public void onCancelOrder(OrdersHistoryItem ordersHistoryItem) {
        sendRemoveAnalytics();

        final AppState appState = AppState.getInstance();
        // Cancels an order: removeOrder runs on the io scheduler, then the item and then its
        // assigned crew are deleted from storage, and the last step's Boolean reaches
        // onOrderRemoved on the main thread. An error at any step skips the rest and goes to
        // showCancelError.
        Disposable d = appState.removeOrder(ordersHistoryItem)
                .subscribeOn(Schedulers.io())
                .andThen(appState.deleteFromStorage(ordersHistoryItem))
                .flatMap(it ->
                        appState.deleteFromStorage(ordersHistoryItem.getAssignedCrew()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(it ->
                        onOrderRemoved(ordersHistoryItem, it),
                        error -> showCancelError(error));

        disposables.add(d);
    }

    @Override
    public void onCopyOrder(OrdersHistoryItem copyingOrderItem) {
        if (copyingOrderItem == null) {
            return;
        }

        if (copyingOrderItem.isDetailsLoaded()) {
            final OrderManager orderManager = OrderManager.getInstance();
            if(orderManager.canCreateOrder()) {
                // The current order is dropped before prepareOrderForAction, so the state restored
                // from the history item is written after the clear rather than wiped by it.
                boolean orderIsRemoved = clearCurrentOrderIfAny();

                prepareOrderForAction(copyingOrderItem, false);

                final AddressManager am = AddressManager.getInstance();
                am.setAddressRole(AddressRole.DEPARTURE);
                prepareDepartureSelection();

                am.setEditState(OrderEditState.SELECTING_DEPARTURE_ADDRESS);
                finishToMain(orderIsRemoved);

                sendReverseAnalytics();
            }
            else{
                Toast.makeText(this, R.string.orders_max_limit_warning, Toast.LENGTH_LONG).show();
            }
        } else {
            loadDetailsAndRun(copyingOrderItem, DetailAction.REVERSE_AND_REPEAT_ORDER);
        }
    }


    @Override
    public void onRefresh(OrdersHistoryItem ordersHistoryItem) {
        final AppState appState = AppState.getInstance();

        // Refreshes one order from scratch: the item and its crew are deleted from storage, the
        // order state is reloaded, reloaded by id when its id is 0, and always given a fresh track
        // (fetchOrderStateForced). The state is then merged into the item, the item is re-cached,
        // the crew is loaded where AppState lacks it, and the result reaches applyOrderState as
        // UPDATING on the main thread. Any error goes to onCrewUpdateError.
        Disposable d = appState.deleteFromStorage(ordersHistoryItem)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(ignored ->
                        appState.deleteFromStorage(ordersHistoryItem.getAssignedCrew()))
                .flatMap(ignored ->
                        appState.loadOrderState(ordersHistoryItem))
                .flatMap(orderState ->
                        syncOrderCrew(orderState))
                .flatMap(orderState ->
                        fetchOrderStateOnly(ordersHistoryItem, orderState))
                .flatMap(orderState ->
                        fetchOrderStateForced(ordersHistoryItem, orderState))
                .flatMap(orderState ->
                        appState.mergeOrderState(orderState, ordersHistoryItem))
                .doOnSuccess(orderState -> {
                    // Both cached copies are evicted before the item is cached again, so the
                    // merged item replaces the old entry rather than sitting beside it.
                    appState.evict(ordersHistoryItem.getAssignedCrew());
                    appState.evict(ordersHistoryItem);
                    appState.cacheItem(ordersHistoryItem);
                })
                .flatMap(orderState ->
                        loadCrewFromOrder(orderState))
                .flatMap(ordersHistoryCrew ->
                        ensureCrewLoaded(ordersHistoryCrew))
                .doOnSuccess(ordersHistoryCrew ->
                        appState.putCrew(ordersHistoryCrew))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ordersHistoryCrew ->
                                onCrewUpdate(ordersHistoryItem, ordersHistoryCrew),
                        error ->
                                onCrewUpdateError(error));

        disposables.add(d);
    }

    private void sendReverseAnalytics() {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.logEvent("on_orders_history_reverse", new Bundle());
    }

    @Override
    public void onRepeatOrder(OrdersHistoryItem repeatingOrderItem) {
        if (repeatingOrderItem == null) {
            return;
        }

        if (repeatingOrderItem.isDetailsLoaded()) {
            boolean orderIsRemoved;
            if(OrderManager.getInstance().canCreateOrder()) {
                orderIsRemoved = clearCurrentOrderIfAny();

                prepareOrderForAction(repeatingOrderItem, true);

                final AddressManager am = AddressManager.getInstance();
                am.setAddressRole(AddressRole.DEPARTURE);
                prepareDepartureSelection();

                am.setEditState(OrderEditState.SELECTING_DEPARTURE_ADDRESS);
                finishToMain(orderIsRemoved);
            }
            else{
                Toast.makeText(this, R.string.orders_max_limit_warning, Toast.LENGTH_LONG).show();
            }

        } else {
            loadDetailsAndRun(repeatingOrderItem, DetailAction.REPEAT_ORDER);
        }
    }

    @Override
    public void onShareOrder(OrdersHistoryItem repeatingOrderItem) {
        if (repeatingOrderItem == null) {
            return;
        }

        if (repeatingOrderItem.isDetailsLoaded()) {
            boolean orderIsRemoved;

            if(OrderManager.getInstance().canCreateOrder()) {
                AddressAfterCreating addressAfter = repeatingOrderItem.getDepartureAddress();
                if (addressAfter == null) {
                    return;
                }

                // A departure without coordinates is rejected with a warning unless AppState
                // allows unrecognized departures.
                if (!AppState.getInstance().isUnrecognizedDepartureAllowed() && !addressAfter.hasCoordinates()) {
                    String unrecognizedWarning = formatUnrecognizedAddress(
                            R.string.departure_address);
                    Toast.makeText(this, unrecognizedWarning, Toast.LENGTH_LONG).show();
                    return;
                }
                // The current order is cleared only once the departure address has passed its checks.
                orderIsRemoved = clearCurrentOrderIfAny();

                final AddressBeforeCreating addressBefore =
                        new AddressBeforeCreating(addressAfter);

                OrderManager orderManager = OrderManager.getInstance();
                orderManager.setEditedOrder(null);
                orderManager.setDepartureAddress(addressBefore);
                // The same address is set both as the departure and as the map address, so the map
                // opens on the departure point.
                orderManager.setMapAddress(addressBefore);

                AddressManager.getInstance().setAddressRole(AddressRole.DEPARTURE);
                OrderManager.getInstance().setPendingAddress(null);

                prepareDepartureSelection();
                AddressManager.getInstance().setEditState(OrderEditState.SELECTING_DEPARTURE_ADDRESS);

                sendDepartureAnalytics();
                finishToMain(orderIsRemoved);
            }
            else{
                Toast.makeText(this, R.string.orders_max_limit_warning, Toast.LENGTH_LONG).show();
            }

        } else {
            loadDetailsAndRun(repeatingOrderItem, DetailAction.INSERT_DEPARTURE);
        }
    }

    private void sendDepartureAnalytics() {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.logEvent("on_orders_history_departure", new Bundle());
    }

    private void sendRemoveAnalytics() {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.logEvent("on_orders_history_remove", new Bundle());
    }

    /**
     * Progress is shown until onHistoryLoaded or onHistoryLoadError hides it on the main thread.
     */
    private void loadOrdersList() {
        showProgress(true);

        final AppState appState = AppState.getInstance();
        Disposable d = appState.loadHistory()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        it ->
                                onHistoryLoaded(it),
                        error ->
                                onHistoryLoadError(error));
        disposables.add(d);
    }

    private void showOrdersListFragment() {
        if(listFragment == null) {
            listFragment = new OrderHistoryListFragment();
            listFragment.setListener(this);
        }

        // Reached only after a non-empty history load, so the list fragment never shows an empty
        // list on first display.
        replaceFragment(R.id.fragments_container, listFragment, true);
    }

    /**
     * Passes the state through unchanged. When its order id is non-zero, AppState is first given
     * the crew it finds for the state's crew id, so the later hasCrew checks can see that crew.
     */
    private Single<OrderStateData> syncOrderCrew(OrderStateData orderState) {
        final AppState appState = AppState.getInstance();

        if (orderState.getOrderId() != 0) {
            appState.putCrew(appState.findCrew(new Crew(orderState.getCrewId())));
        }
        return Single.just(orderState);
    }

    /**
     * Builds a Crew from the state's crew id. If AppState already has it, that new Crew is passed
     * on without loading; otherwise CrewCache loads it.
     */
    private Single<Crew> loadCrewFromOrder(OrderStateData orderState) {
        Crew ordersHistoryCrew = new Crew(orderState.getCrewId());
        if (!AppState.getInstance().hasCrew(ordersHistoryCrew)) {
            return CrewCache.getInstance()
                    .loadCrew(new Crew(orderState.getCrewId()));
        }
        return Single.just(ordersHistoryCrew);
    }

    /**
     * Runs after loadCrewFromOrder; a crew that AppState still lacks has its info loaded through
     * CrewCache before putCrew stores it.
     */
    private Single<Crew> ensureCrewLoaded(Crew crew) {
        if (!AppState.getInstance().hasCrew(crew)) {
            CrewCache provider = CrewCache.getInstance();
            return provider.loadCrewInfo(crew);
        }
        return Single.just(crew);
    }

    /**
     * Starts a DateFormatter update on the io scheduler and ignores its result, only logging
     * errors. Callers finish the activity right after, and onStop then clears the container, so an
     * update still running at that point is cancelled.
     */
    private void prepareDepartureSelection() {
        Disposable d = DateFormatter.getInstance()
                .update()
                .toMaybe()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(it -> {
                }, Logger.getInstance()::logException);

        disposables.add(d);
    }

    private void onHistoryLoaded(List<OrdersHistoryItem> itemsList) {
        showProgress(false);

        // Both a null and an empty result show the empty message, and the list fragment is then
        // never attached.
        if((itemsList == null) || itemsList.isEmpty()) {
            showEmptyHistory();
        } else {
            showOrdersListFragment();
        }
    }

    /**
     * Loads what a history item lacks before an action: order state, a reload by id when the
     * state's id is 0, and a track only when neither the state nor the item has one. It then
     * merges the state into the item, caches the item and ensures its crew is in AppState. On the
     * main thread onDetailsReady replays the action; errors hide progress and show a toast through
     * showCancelError.
     */
    private void loadDetailsAndRun(OrdersHistoryItem item, DetailAction action) {
        final AppState appState = AppState.getInstance();
        Disposable d =
                appState.loadOrderState(item)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .flatMap(orderState ->
                            syncOrderCrew(orderState))
                    .flatMap(orderState ->
                            fetchOrderStateById(orderState, item))
                    .flatMap(orderState ->
                            fetchOrderStateOrTrack(item, orderState))
                    .flatMap(orderState ->
                            appState.mergeOrderState(orderState, item))
                    .doOnSuccess(orderState ->
                            appState.cacheItem(item))
                    .flatMap(orderState ->
                            loadCrewFromOrder(orderState))
                    .flatMap(orderHistoryCrew ->
                            ensureCrewLoaded(orderHistoryCrew))
                    .doOnSuccess(orderHistoryCrew ->
                            appState.putCrew(orderHistoryCrew))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(orderHistoryCrew ->
                                    onDetailsReady(item, action, orderHistoryCrew),
                            error ->
                                    showCancelError(error));

        disposables.add(d);
    }

    private Single<OrderStateData> fetchOrderStateById(OrderStateData orderState, OrdersHistoryItem item) {
        // An order id of 0 in the loaded state triggers a second load by the history item's id,
        // passed as a string; any other id keeps the loaded state.
        if (orderState.getOrderId() == 0) {
            return OrderManager.getInstance().loadOrderStateById(String.valueOf(item.getOrderId()));
        }
        return Single.just(orderState);
    }

    private void onHistoryLoadError(Throwable error) {
        showProgress(false);
        showEmptyHistory();
        Logger.getInstance().logException(error);
    }

    private Single<OrderStateData> fetchOrderStateOnly(OrdersHistoryItem item, OrderStateData orderState) {
        // Same step as the by-id fallback used in loadDetailsAndRun; onRefresh calls it after
        // syncOrderCrew.
        return fetchOrderStateById(orderState, item);
    }

    private Single<OrderStateData> fetchOrderStateForced(OrdersHistoryItem item, OrderStateData orderState) {
        // includeTrack true always goes to attachOrderTrack, which is how onRefresh replaces a
        // track even when one is already cached.
        return fetchOrderState(orderState, item, true);
    }

    private Single<OrderStateData> fetchOrderState(OrderStateData orderState, OrdersHistoryItem item,
                                              boolean includeTrack) {
        // A null state or item yields a new empty OrderStateData rather than an error, so the
        // chain keeps going.
        if (orderState == null || item == null) {
            return Single.just(new OrderStateData());
        }

        ArrayList<MapPoint> existingTrack = orderState.getOrderTrack();
        ArrayList<MapPoint> cachedTrack = item.getOrderTrack();

        // A fetch is needed only when both sources are empty. For example, a state with no track
        // and an item holding two points gives false, so with includeTrack false the item's two
        // points are copied into the state below.
        boolean needsTrackFetch = (existingTrack == null || existingTrack.isEmpty()) &&
                (cachedTrack == null || cachedTrack.isEmpty());

        if (needsTrackFetch || includeTrack) {
            return OrderManager.getInstance().attachOrderTrack(orderState);
        }

        // A track already in the state wins over the item's cached track.
        if (existingTrack != null && !existingTrack.isEmpty()) {
            return Single.just(orderState);
        }

        // Reuse the track already stored in the history item
        if (cachedTrack != null && !cachedTrack.isEmpty()) {
            orderState.setOrderTrack(cachedTrack);
        }

        return Single.just(orderState);
    }

    private Single<OrderStateData> fetchOrderStateOrTrack(OrdersHistoryItem item, OrderStateData orderState) {
        return fetchOrderState(orderState, item, false);
    }

    private void onDetailsReady(OrdersHistoryItem item, DetailAction action, Crew crew) {
        // If the item is still not loaded after the chain, nothing is replayed; the handlers below
        // would otherwise start another load for the same item. The crew argument is not used.
        if (!item.isDetailsLoaded()) {
            return;
        }

        switch (action) {
            case REPEAT_ORDER:
                onRepeatOrder(item);
                break;
            case REVERSE_AND_REPEAT_ORDER:
                onCopyOrder(item);
                break;
            case SHOW_ORDER_INFO:
                AppState.getInstance().setSelectedItem(item);
                onHistoryItemSelected(item);
                break;
            case INSERT_ARRIVAL:
                // An arrival is inserted only when the order manager accepts another arrival
                // address; otherwise the action is dropped without a message.
                if(OrderManager.getInstance().canAddArrivalAddress()) {
                    onDetailsShown(item);
                }
                break;
            case INSERT_DEPARTURE:
                onShareOrder(item);
                break;
        }
    }

    private void showEmptyHistory() {
        TextView emptyHistoryText = findViewById(R.id.history_empty);

        emptyHistoryText.setVisibility(View.VISIBLE);
        emptyHistoryText.setText(R.string.activity_address_history_empty_msg);
    }

    private OrdersHistoryItem findOrderById(long orderId) {
        // Non-positive ids return null at once. Otherwise the AppState list is scanned, null
        // entries are skipped, and the first entry with a matching id is returned.
        if (orderId <= 0) {
            return null;
        }

        List<OrdersHistoryItem> orders = AppState.getInstance().getItems();
        if (orders == null || orders.isEmpty()) {
            return null;
        }

        for (OrdersHistoryItem order : orders) {
            if (order != null && order.getOrderId() == orderId) {
                return order;
            }
        }
        return null;
    }

    private void prepareOrderForAction(OrdersHistoryItem item, boolean repeatCrew) {
        // Special transport mode is switched off before the restore, so the restored order is
        // treated as a regular one. repeatCrew decides, inside restoreOrder, whether the original
        // crew is reused: onRepeatOrder passes true and onCopyOrder passes false.
        SpecialTransportOrderManager.getInstance().setActive(false);
        AppState appState = AppState.getInstance();
        appState.restoreOrder(item, repeatCrew);
        appState.restoreAddresses(item);
        appState.restoreOptions(item);
        appState.restoreTariff(item);
        appState.restoreComment(item);
        appState.restorePayment(item);
    }

    // Returns true if an active order was present and has been cleared
    private boolean clearCurrentOrderIfAny() {
        if (OrderCache.getInstance().getSelectedOrder() != null) {
            AppRepository.getInstance().clearCurrentOrder();
            return true;
        }
        return false;
    }

    private String formatOrderTitle(OrdersHistoryItem item) {
        if (item == null) {
            return null;
        }
        AppState appState = AppState.getInstance();
        // Builds the detail subtitle as the crew name and the formatted creation time joined by a
        // space, for example "Name 10:15"; it returns null when either part is missing, so the top
        // bar shows no subtitle.
        String time = appState.formatDate(appState.parseDate(item.getCreateTime()));
        String crewName = appState.getCrewName(item);
        if (time != null && crewName != null) {
            return String.format("%1$s %2$s", crewName, time);
        }
        return null;
    }

    private String formatUnrecognizedAddress(int addressTypeRes) {
        // Line breaks in the address type label are turned into spaces and the label is
        // lower-cased so it can be inserted mid-sentence into the unrecognized-address format
        // string.
        String safeAddressType = getResources().getString(addressTypeRes)
                .replaceAll("\\n", " ")
                .toLowerCase();
        return String.format(getResources().getString(R.string.unrecognized_address), safeAddressType);
    }

    private void onOrderRemoved(OrdersHistoryItem ordersHistoryItem, Boolean result) {
        // The Boolean from the storage delete is ignored; the list is updated in any case once the
        // chain succeeds.
        applyOrderState(ordersHistoryItem, OrderChangeType.REMOVING);
    }

    private void showCancelError(Throwable error) {
        // Shared error handler for cancel, detail loading and refresh failures: it hides progress,
        // logs the error and shows the cancel-failure toast for all of them.
        showProgress(false);
        Logger.getInstance().logException(error);
        Toast.makeText(this,
                R.string.dialog_about_unable_to_cancel_order_title,
                Toast.LENGTH_SHORT).show();
    }

    private void finishToMain(boolean openOrder) {
        // MainActivity is opened only when an order was dropped; in both cases this activity
        // finishes.
        if (openOrder) {
            MainActivity.open(this);
        }
        finish();
    }

    private void onTopBarBack(View v) {
        onBackPressed();
    }


    private void onCrewUpdate(OrdersHistoryItem ordersHistoryItem, Crew ordersHistoryCrew) {
        applyOrderState(ordersHistoryItem, OrderChangeType.UPDATING);
    }

    /**
     * The detail fragment's refresh indicator is stopped before the shared error handling, since a
     * failed refresh never reaches applyOrderState.
     */
    private void onCrewUpdateError(Throwable error) {
        if (detailFragment != null) {
            detailFragment.hideRefreshing();
        }
        showCancelError(error);
    }

    /**
     * Loads a track for an order id on the io scheduler and applies it on the main thread. On
     * failure the callback is not run, and onTrackLoadError hides progress and shows the toast.
     */
    public void loadOrderTrack(long orderId, OnComplete callback) {
        Disposable d = OrderManager.getInstance()
                .loadTrack(orderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            orderTrack ->
                                applyOrderTrack(orderId, callback, orderTrack),
                        this::onTrackLoadError);
        disposables.add(d);
    }

    private void applyOrderTrack(long orderId, OnComplete callback, ArrayList<MapPoint> orderTrack)
    {
        // The selected item becomes null when the id is not in the list, but the callback still
        // runs.
        OrdersHistoryItem trackOrderItem = attachTrackToOrder(orderTrack, orderId);
        AppState.getInstance().setSelectedItem(trackOrderItem);
        if (callback != null) {
            callback.onComplete();
        }
    }

    public void onTrackLoadError(Throwable error)
    {
        showProgress(false);
        Logger.getInstance().logException(error);
        Toast.makeText(OrdersHistoryActivity.this,
                R.string.dialog_about_unable_to_cancel_order_title,
                Toast.LENGTH_SHORT).show();
    }

    private void onTrackLoaded() {
        // Depends on trackFragment having been created in onMapTapped before the load started.
        trackFragment.showTrack();
        showProgress(false);
    }

    private OrdersHistoryItem attachTrackToOrder(ArrayList<MapPoint> orderTrack, long orderId)
    {
        // Writes the track onto the first list entry with a matching positive id and returns that
        // entry, so later map taps find it cached; null when there is no match.
        if (orderId > 0)
        {
            List<OrdersHistoryItem> orders = AppState.getInstance().getItems();
            if (orders != null && !orders.isEmpty())
            {
                for(OrdersHistoryItem order : orders)
                {
                    if (order != null && order.getOrderId() == orderId) {
                        order.setOrderTrack(orderTrack);
                        return order;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches by order id rather than by object identity and returns the first position found, or
     * -1 for a null item or no match.
     */
    private int indexOfOrder(OrdersHistoryItem item) {
        if (item == null) {
            return -1;
        }
        List<OrdersHistoryItem> list = AppState.getInstance().getItems();
        if (list != null) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                if (list.get(i).getOrderId() == item.getOrderId()) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Applies a finished cancel or refresh to the list. REMOVING notifies the adapter at the
     * item's index, removes the item, leaves the detail screen if it is visible and evicts the
     * item and its crew; if the item is not found and the list is empty, AppState gets a new empty
     * list. UPDATING appends an item that is not in the list yet, saves the list, resets the
     * adapter and re-binds the detail fragment.
     */
    private void applyOrderState(OrdersHistoryItem ordersHistoryItem, OrderChangeType changeType) {
        AppState appState = AppState.getInstance();

        List<OrdersHistoryItem> list = appState.getItems();
        if (list == null) {
            return;
        }

        OrdersHistoryAdapter adapter = listFragment.getAdapter();

        if (changeType == OrderChangeType.REMOVING) {
            if (adapter != null) {
                int index = indexOfOrder(ordersHistoryItem);
                if (index != -1) {
                    adapter.notifyItemRemoved(index);
                    list.remove(ordersHistoryItem);

                    // A removed order must not stay open in the detail view, so a visible detail
                    // fragment is popped back to the list.
                    if (detailFragment != null && detailFragment.isVisible()) {
                        onBackPressed();
                    }

                    appState.evict(ordersHistoryItem.getAssignedCrew());
                    appState.evict(ordersHistoryItem);
                } else if (list.isEmpty()) {
                    appState.setItems(new ArrayList<>());
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (changeType == OrderChangeType.UPDATING) {
            if (adapter != null) {
                // contains relies on the item's equals; an item already in the list is not added
                // again, and the list is neither replaced nor saved.
                if (!list.contains(ordersHistoryItem)) {
                    list.add(ordersHistoryItem);
                    if (list.size() > 1) {
                        appState.setItems(list);
                    }
                    appState.saveItems(list);
                }
                adapter.setOrders(list);
                adapter.notifyDataSetChanged();
            }

            if (detailFragment != null) {
                detailFragment.setOrderItem(ordersHistoryItem);
                detailFragment.bindOrder();
                detailFragment.hideRefreshing();
            }
        }
    }

    private void setupTopBar()
    {
        topBarView = findViewById(R.id.top_bar_view);

        if (topBarView != null) {

            topBarView.setTitle(getString(R.string.activity_orders_history_title_list_view));
            topBarView.setTitleBold();
            topBarView.setClickListener((v) -> onTopBarBack(v));
            topBarView.setBackButtonState(true, false);

            topBarView.setShouldShowTitle(true);

            topBarView.setBackgroundType(BackgroundType.WHITE);
            topBarView.setBackBackgroundType(BackgroundType.WHITE);

            topBarView.refreshView();
        }
    }

    public void setChatTitle() {
        // The title setters below set a fixed title with no subtitle and redraw the bar; each is
        // called just before or after its fragment is swapped in.
        topBarView.setTitleAndSubtitle(getString(R.string.order_history_view_chat), null);
        topBarView.refreshView();
    }

    private void setTrackTitle() {
        topBarView.setTitleAndSubtitle(getString(R.string.order_history_view_track), null);
        topBarView.refreshView();
    }

    public void setDriverCoordsTitle() {
        topBarView.setTitleAndSubtitle(getString(R.string.chat_msg_driver_coords_header), null);
        topBarView.refreshView();
    }

}
