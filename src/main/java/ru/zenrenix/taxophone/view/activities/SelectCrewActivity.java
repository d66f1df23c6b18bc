/*
 * Runs the screen of one created order through its life, driven by OrderManager's order stream.
 * onCreate builds the map and every panel view, then picks the crew-selection layout or the status
 * layout and subscribes to order updates. Each update goes through onOrderUpdated, which switches
 * panels by the state string and may leave the screen. setContent swaps views among three
 * containers (main, bottom, state). The selectingCrew flag records which layout is active and
 * decides what the state container returns to after an overlay closes. Crew polling lives in
 * crewDisposables so it can stop alone; all other requests share disposables, and both are cleared
 * in onDestroy.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.cancel.CancelReasonsRepository;
import ru.zenrenix.taxophone.crew.cache.CrewCache;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderCache;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDetails;
import ru.zenrenix.taxophone.utils.PhoneUtils;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.view.ViewDisplay;
import ru.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import ru.zenrenix.taxophone.view.view.mapping.factory.MapViewFactory;
import ru.zenrenix.taxophone.view.view.order_edit_state.AddressRole;
import ru.zenrenix.taxophone.view.view.order_edit_state.CancelState;
import ru.zenrenix.taxophone.view.view.order_edit_state.CrewFilter;
import ru.zenrenix.taxophone.view.view.order_edit_state.CrewListMode;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;
import ru.zenrenix.taxophone.view.view.order_edit_state.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.select_crew.CancelReasonsView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.MapChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewButtonsView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewView;

/**
 * The screen of a created order: while a crew is chosen it shows the available crews with the
 * confirm / auto search / cancel buttons, afterwards the order status with the driver's actions,
 * the chat and the cancel reasons. The order state is followed on the map and ends the screen:
 * a trip to pay opens FinishOrderActivity, a cancelled order goes back to the main screen.
 */
public class SelectCrewActivity extends ExitConfirmActivity implements OrderStatusView.OrderStatusListener,
        CancelReasonsView.CancelReasonsListener, CancelReasonsView.ViewCloseListener, ChatView.ChatListener,
        MapChatView.MapChatListener, SelectCrewButtonsView.SelectCrewListener, SelectCrewView.SelectCrewListener {

    /**
     * openChatIfAsked reads this key and removes it once handled, so one intent opens the chat
     * only once.
     */
    private static final String EXTRA_OPEN_CHAT = "ru.zenrenix.taxophone.open_chat";
    /**
     * Kinds of the order updates sent to the driver.
     */
    private static final int UPDATE_CLIENT_COMING = 1;
    /**
     * These codes go to sendUpdate as the update type, each together with its own text.
     */
    private static final int UPDATE_ACCELERATE = 2;

    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Crew loading is kept apart so that showOrderStatus can stop it without ending the order
     * subscription.
     */
    private final CompositeDisposable crewDisposables = new CompositeDisposable();

    private AbstractMapView mapView;
    private ViewGroup mainContainer;
    private ViewGroup bottomContainer;
    private ViewGroup stateContainer;
    private TabLayout pageIndicator;

    private SelectCrewView selectCrewView;
    private SelectCrewButtonsView buttonsView;
    private OrderStatusView orderStatusView;
    private CancelReasonsView cancelReasonsView;
    private ChatView chatView;
    private MapChatView mapChatView;

    /**
     * True between showCrewSelection and showOrderStatus. It decides how a "new" state is shown
     * and which view the state container gets back when an overlay closes.
     */
    private boolean selectingCrew;
    /**
     * Starts null, so the first non-null state always counts as changed and is animated.
     */
    private String lastState;
    private Runnable doneAction; // the open edit screen's "done", run by the confirm button
    /**
     * Set when the confirm button ran doneAction; the next setDoneButton call that hides the
     * button then sends the edited order once and clears the flag.
     */
    private boolean editDone;

    /**
     * An order screen already open is replaced, with the screens over it (a push's for one).
     */
    public static void start(Context context) {
        // Without FLAG_ACTIVITY_SINGLE_TOP an open instance is finished and created again, so
        // onCreate re-decides between crew selection and status.
        context.startActivity(new Intent(context, SelectCrewActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Opens the order with its chat shown, as on a start from a chat push.
     */
    public static void startWithChat(Context context) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        intent.putExtra(EXTRA_OPEN_CHAT, true);
        // No flags: a new instance goes on top even when an order screen is already open.
        context.startActivity(intent);
    }

    /**
     * Like startWithChat, but an order screen already open is reused.
     */
    public static void startOpeningChat(Context context) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        intent.putExtra(EXTRA_OPEN_CHAT, true);
        // With SINGLE_TOP an instance on top receives onNewIntent, which opens the chat at once.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityType(MenuActivity.ActivityType.SELECT_CREW_ACTIVITY);
        initMenu(R.layout.activity_special_transport_status);

        mainContainer = findViewById(R.id.select_crew_activity_main_container);
        bottomContainer = findViewById(R.id.select_crew_activity_bottom_container);
        stateContainer = findViewById(R.id.select_crew_activity_state_container);
        // Built in code and placed in the state container only while a crew is being selected.
        pageIndicator = new TabLayout(this);
        pageIndicator.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() { // the tariff paged to is the order's on "done"
            @Override public void onTabSelected(TabLayout.Tab tab) { selectCrewView.markGroupPending(); }
            @Override public void onTabUnselected(TabLayout.Tab tab) { }
            @Override public void onTabReselected(TabLayout.Tab tab) { }
        });

        // The map must exist before the layout is chosen, because both showCrewSelection and
        // showOrderStatus call showMap. The views come next, since those methods place them.
        initMap();
        initViews();

        if (OrderManager.getInstance().needsCrewSelection() || !OrderManager.getInstance().isOrderLoaded()) { // a new order's state comes with its first poll
            showCrewSelection();
        } else {
            showOrderStatus();
        }
        // Subscribing after the layout is chosen lets the first update's selectingCrew check
        // switch to the status layout when needed.
        subscribeToOrder();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Covers a chat request that reaches an instance already open, as startOpeningChat does.
        openChatIfAsked(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connectivity receiver is held only while the screen is in the foreground and is
        // paired with the unregister in onPause.
        registerConnectivityReceiver();
        if (chatView.getDisplayState() == ViewDisplay.DisplayState.VISIBLE) {
            chatView.reloadOnResume();
        }
    }

    @Override
    protected void onPause() {
        unregisterConnectivityReceiver();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clearing both composites stops every pending request before the views they update are
        // released.
        disposables.clear();
        crewDisposables.clear();
        selectCrewView.releaseAdapters();
        chatView.clearSubscriptions();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost overlay first. From the chat's map it returns to the chat,
        // from the chat or the cancel reasons it closes them, and only when none is open does the
        // screen itself handle back.
        if (mapChatView.getDisplayState() == ViewDisplay.DisplayState.VISIBLE) {
            onTopBarClicked();
        } else if (chatView.getDisplayState() == ViewDisplay.DisplayState.VISIBLE) {
            onExit();
        } else if (cancelReasonsView.getDisplayState() == ViewDisplay.DisplayState.VISIBLE) {
            onViewClose(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The tabs under the tariff pager of the crew selection.
     */
    public TabLayout getPageIndicator() {
        return pageIndicator;
    }

    /**
     * Shows the keyboard for an address being typed in the crew selection.
     */
    public void showKey(EditText editText) {
        editText.requestFocus();
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, in which case the focus is moved but no keyboard is
        // shown.
        if (manager != null) {
            manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void initMap() {
        // A null listener: this screen takes no map callbacks and drives the map only through
        // showMap and direct setters.
        mapView = new MapViewFactory().create(this, null);
        ViewGroup mapContainer = findViewById(R.id.map_container);
        mapContainer.removeAllViews();
        mapContainer.addView(mapView);
    }

    private void initViews() {
        selectCrewView = new SelectCrewView(this);
        selectCrewView.setListener(this);
        buttonsView = new SelectCrewButtonsView(this);
        buttonsView.setListener(this);
        orderStatusView = new OrderStatusView(this);
        orderStatusView.setListener(this);
        cancelReasonsView = new CancelReasonsView(this);
        cancelReasonsView.setListener(this);
        cancelReasonsView.setViewCloseListener(this);
        chatView = new ChatView(this);
        chatView.setListener(this);
        chatView.setWorkMode(ChatView.WorkMode.STATE);
        mapChatView = new MapChatView(this);
        mapChatView.setListener(this);
        mapChatView.setDisplayState(ViewDisplay.DisplayState.HIDDEN);
        selectCrewView.initViews(); // its first tab reaches the listener at once
    }

    /**
     * Puts at most one view into a container. A null view just empties it. A View can have only
     * one parent, so it is first detached from wherever it was, otherwise addView would throw.
     */
    private void setContent(ViewGroup container, View view) {
        container.removeAllViews();
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
        }
    }

    /**
     * Every marker mode change is followed by a redraw.
     */
    private void showMap(MarkersDisplayType displayType) {
        mapView.setMarkersDisplayingType(displayType);
        mapView.refresh();
    }

    /**
     * Fills all three containers for choosing a crew, then starts the crew load tied to
     * crewDisposables.
     */
    private void showCrewSelection() {
        selectingCrew = true;
        setContent(mainContainer, selectCrewView);
        setContent(bottomContainer, buttonsView);
        setContent(stateContainer, pageIndicator);
        showMap(MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
        selectCrewView.showExpandIcon();
        selectCrewView.refresh();
        crewDisposables.add(CrewCache.getInstance().loadCrewsFromServer()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(crews -> onCrewsLoaded(!crews.isEmpty()), Logger.getInstance()::logException));
    }

    /**
     * Keeps an open edit screen untouched by a poll, but the map is redrawn either way.
     */
    private void onCrewsLoaded(boolean hasCrews) {
        if (!selectCrewView.isEditing()) { // a poll leaves an open edit screen and its confirm to its "done"
            selectCrewView.refresh(); // the list and the swipe stack take the crews
            selectCrewView.updateCrewPanel();
            buttonsView.updateCrewState(hasCrews, selectCrewView.getAnimatingState());
        }
        mapView.refresh();
    }

    /**
     * Clearing crewDisposables stops crew loading; the bottom and state containers are emptied,
     * which also removes the page indicator.
     */
    private void showOrderStatus() {
        selectingCrew = false;
        crewDisposables.clear();
        setContent(mainContainer, orderStatusView);
        setContent(bottomContainer, null);
        setContent(stateContainer, null);
        showMap(MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
    }

    private void subscribeToOrder() {
        disposables.add(OrderManager.getInstance().observeOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderUpdated, Logger.getInstance()::logException));
    }

    /**
     * The extra is removed, otherwise every later order update passing through onOrderUpdated
     * would reopen the chat.
     */
    private void openChatIfAsked(Intent intent) {
        if (intent != null && intent.getBooleanExtra(EXTRA_OPEN_CHAT, false)) {
            intent.removeExtra(EXTRA_OPEN_CHAT);
            onChat();
        }
    }

    /**
     * Shows what the order's new state means. Only a change of state is animated and announced.
     */
    private void onOrderUpdated(Order order) {
        // The chat gets the order and crew, and the unread count is refreshed, before the state is
        // looked at, so this happens even for a null state.
        chatView.setCreatedOrder(order);
        chatView.setCrewInfo(order.getCrew());
        updateUnreadCount();
        String state = order.getState();
        // TextUtils.equals accepts nulls. For example, "in_queue" followed by "in_queue" gives
        // changed false, so the show methods that take it skip their animation and announcement.
        boolean changed = !TextUtils.equals(state, lastState);
        lastState = state;
        // lastState is already null here, so the next real state counts as a change.
        if (state == null) {
            return;
        }
        // Any state other than "new" ends crew selection, and only once, since showOrderStatus
        // clears selectingCrew.
        if (selectingCrew && !"new".equals(state)) {
            showOrderStatus();
        }
        openChatIfAsked(getIntent()); // the chat works once the order is known
        switch (state) {
            // A "new" order is shown in one of two ways: on the crew panel while choosing, or as a
            // crew search in the status view.
            case "new":
                if (selectingCrew) {
                    if (!selectCrewView.isEditing()) { // a poll leaves an open edit screen to its "done"
                        selectCrewView.updateCrewPanel();
                    }
                    selectCrewView.setDraggableEnabled(OrderManager.getInstance().isOrderEditable()); // its details to edit
                    selectCrewView.refreshDetails(); // the price of an edited order
                } else {
                    orderStatusView.showSearchingCrew();
                }
                break;
            case "waiting_confirm":
                orderStatusView.showCheckingAvailability(changed);
                break;
            case "in_queue":
                orderStatusView.showInQueue();
                break;
            case "crew_assigned":
                orderStatusView.showCrewAssigned(changed);
                break;
            case "crew_at_place":
                orderStatusView.showCrewArrived(changed);
                break;
            case "moving_to_source_address":
                orderStatusView.showMovingToSource();
                break;
            case "client_inside":
                orderStatusView.showOnTheWay(changed);
                showMap(MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
                // Returns early because showMap has already switched to the arrival markers and
                // refreshed the map.
                return;
            case "driver_refused":
                orderStatusView.showCrewUnavailable(changed);
                break;
            case "calc_completed":
            // These three states all mean the trip is over and is handed to the payment screen.
            case "pay_type_defined":
            case "finished":
                FinishOrderActivity.startWithProcessing(this);
                finish();
                return;
            case "aborted":
                orderStatusView.onOrderCancelled();
                // An aborted order leaves through leaveOrder, which also drops it from the cache.
                leaveOrder();
                return;
            default:
                // An unrecognised state changes no panel and only redraws the map.
                break;
        }
        mapView.refresh();
    }

    /**
     * The driver's lines not read yet show on the chat button while the chat is closed; an open
     * chat reads them all.
     */
    private void updateUnreadCount() {
        // Called on every order update and on opening the chat, so the badge is recounted from the
        // full message list each time.
        disposables.add(OrderManager.getInstance().fetchMessagesRx(0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(messages -> {
                    OrderManager manager = OrderManager.getInstance();
                    boolean open = chatView.getDisplayState() == ViewDisplay.DisplayState.VISIBLE;
                    int unread = 0;
                    for (ChatMessage message : messages) {
                        // For example, with lastReadId 5 and driver messages 4, 6 and 7, a closed
                        // chat counts 2 unread. An open chat raises lastReadId to 7, and the count
                        // stays 0.
                        if (open) {
                            manager.setLastReadId(Math.max(message.getId(), manager.getLastReadId()));
                        } else if (message.getSenderType() == ChatMessage.SenderType.DRIVER && message.getId() > manager.getLastReadId()) {
                            unread++;
                        }
                    }
                    orderStatusView.getMsgCount().setText(String.valueOf(unread));
                    orderStatusView.getMsgCount().setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
                }, Logger.getInstance()::logException));
    }

    /**
     * The order is over for this screen: back to the list of orders when more are left,
     * otherwise to the main screen.
     */
    private void leaveOrder() {
        // The order is removed from the cache before resetCurrentOrder, while getCurrentOrder
        // still returns it.
        OrderCache.getInstance().removeOrder(OrderManager.getInstance().getCurrentOrder()); // it leaves the orders' count
        OrderManager.getInstance().resetCurrentOrder();
        if (OrderManager.getInstance().getOrdersCount() > 0) { // the list still holds other orders
            OrdersActivity.start(this);
        } else {
            MainActivity.start(this);
        }
        finish();
    }

    /**
     * Both callbacks run on the main thread, so the callers may change views or leave the screen.
     */
    private void deleteOrder(OrderStatusView.Callback onSuccess, OrderStatusView.ErrorHandler onError) {
        disposables.add(OrderManager.getInstance().deleteOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::onFinished, onError::onError));
    }

    private void sendUpdate(int updateType, String content) {
        disposables.add(OrderManager.getInstance().sendUpdate(updateType, content)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> Toast.makeText(this, R.string.select_crew_activity_call_request_send,
                        Toast.LENGTH_SHORT).show(), Logger.getInstance()::logException));
    }

    // Order status

    @Override
    public void onCancelRequested(CancelState cancelState) {
        cancelReasonsView.setCancelState(cancelState);
        cancelReasonsView.setDisplayState(ViewDisplay.DisplayState.VISIBLE);
        // The cancel reasons take over the state container from the page indicator or the chat;
        // onViewClose puts back the right view.
        setContent(stateContainer, cancelReasonsView);
        cancelReasonsView.refresh();
    }

    @Override
    public void onCancelStateSelected(CancelState cancelStateToSet) {
        // The screen is left only when the delete succeeds; on failure the order stays open with a
        // toast.
        deleteOrder(this::leaveOrder, error -> {
            Logger.getInstance().logException(error);
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onCancelWarningShown(boolean orderCanceled) {
        if (orderCanceled) {
            leaveOrder();
        }
    }

    @Override
    public void onClientComing() {
        sendUpdate(UPDATE_CLIENT_COMING, getString(R.string.select_crew_status_view_client_is_coming));
    }

    @Override
    public void onAccelerate() {
        sendUpdate(UPDATE_ACCELERATE, getString(R.string.select_crew_status_view_client_acceleration));
    }

    @Override
    public void onChat() {
        chatView.setDisplayState(ViewDisplay.DisplayState.VISIBLE);
        setContent(stateContainer, chatView);
        chatView.refresh();
        // Counting with the chat now visible marks every fetched message as read and hides the
        // badge.
        updateUnreadCount();
    }

    @Override
    public void onDriverCall() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        Crew crew = order != null ? order.getCrew() : null;
        // With no crew or no phone number the tap does nothing.
        if (crew != null && !TextUtils.isEmpty(crew.getPhone())) {
            PhoneUtils.dialPhone(this, crew.getPhone());
        }
    }

    @Override
    public void onTrackingStarted() {
        showMap(MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
    }

    // Cancel reasons

    @Override
    public void loadReasons(OrderStatusView.Callback onSuccess, OrderStatusView.ErrorHandler onError) {
        disposables.add(CancelReasonsRepository.getInstance().load()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::onFinished, onError::onError));
    }

    @Override
    public void cancelOrder(OrderStatusView.Callback onSuccess, OrderStatusView.ErrorHandler onError) {
        deleteOrder(onSuccess, onError);
    }

    @Override
    public void onViewClose(boolean wasReasonSelected) {
        cancelReasonsView.setDisplayState(ViewDisplay.DisplayState.HIDDEN);
        // The state container gets the page indicator back only while selecting a crew, otherwise
        // it stays empty.
        setContent(stateContainer, selectingCrew ? pageIndicator : null);
        if (wasReasonSelected) {
            leaveOrder();
        }
    }

    // Chat

    @Override
    public void onRequestMode(MarkersDisplayType displayType) {
        // Every display type other than DRIVER_LOCATION opens the chat's map in CHAT mode.
        mapChatView.setWorkMode(displayType == MarkersDisplayType.DRIVER_LOCATION
                ? MapChatView.WorkMode.DRIVER_LOCATION : MapChatView.WorkMode.CHAT);
        mapChatView.setDisplayState(ViewDisplay.DisplayState.VISIBLE);
        setContent(stateContainer, mapChatView);
        // The map switches to the requested markers while this view is shown; onTopBarClicked
        // switches it back.
        showMap(displayType);
    }

    @Override
    public void onMessagesShown() {
        OrderManager.getInstance().markMessagesRead();
    }

    @Override
    public void onExit() {
        chatView.setDisplayState(ViewDisplay.DisplayState.HIDDEN);
        setContent(stateContainer, null);
        // Closing the chat here and in onDetached reports the same closed state to OrderManager.
        OrderManager.getInstance().markChatClosed();
    }

    @Override
    public void onHistoryRequested() {
        // The chat of the current order loads its messages itself.
    }

    @Override
    public void onAttached() {
        OrderManager.getInstance().markChatOpened();
    }

    @Override
    public void onDetached() {
        OrderManager.getInstance().markChatClosed();
    }

    // Map of the chat

    @Override
    public void onTopBarClicked() {
        // Restores the markers of whichever layout is active, then reopens the chat.
        mapChatView.setDisplayState(ViewDisplay.DisplayState.HIDDEN);
        showMap(selectingCrew ? MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                : MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
        onChat();
    }

    /**
     * Sends the point under the map's pin to the driver.
     */
    @Override
    public void onFinishClicked() {
        // The pin's point is read before onTopBarClicked resets the map's markers and brings the
        // chat back, which then sends it.
        MapPoint point = mapView.getCurrentPosition();
        onTopBarClicked();
        if (point != null && point.isValid()) {
            // The provider string only labels the Location; its coordinates come from the pin.
            Location location = new Location("map");
            location.setLatitude(point.getLatitude());
            location.setLongitude(point.getLongitude());
            chatView.sendLocation(location);
        }
    }

    @Override
    public void onCurrentLocationClicked() {
        Location location = OrderManager.getInstance().getCurrentLocation();
        if (location != null) {
            mapView.setSingleLocation(new MapPoint(location.getLatitude(), location.getLongitude()), true);
        }
    }

    // Crew selection buttons

    @Override
    public void onAutoSearchSelected() {
        // A null selected crew leaves the choice to the automatic search, and the order is then
        // saved with it.
        OrderManager.getInstance().setSelectedCrew(null);
        selectCrewView.setAutoSearchOn();
        saveOrder();
    }

    @Override
    public void onCrewConfirmed() {
        // With an edit screen open, confirm finishes that edit instead of saving the crew choice.
        // editDone lets setDoneButton know the edit was confirmed.
        if (doneAction != null) {
            editDone = true;
            doneAction.run();
        } else {
            saveOrder();
        }
    }

    @Override
    public void onOrderCancelled() {
        leaveOrder();
    }

    /**
     * Sends the crew choice with the order; the status follows from the next order state.
     */
    private void saveOrder() {
        disposables.add(OrderManager.getInstance().saveOrderAsync()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showOrderStatus, error -> {
                    Logger.getInstance().logException(error);
                    Toast.makeText(this, R.string.dialog_network_error_msg, Toast.LENGTH_SHORT).show();
                }));
    }

    // Crew selection panel

    @Override
    public void onPanelDrag(MotionEvent motionEvent, View availableItemView, View tabLayout, View bottomSheetTopDivider,
                            View bottomSheet, View contentView) {
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
            // Releasing the drag toggles the panel: a fully expanded list drops to a single item,
            // and any other mode expands fully.
            boolean expand = selectCrewView.getAnimatingState() != CrewListMode.FULLY_EXPANDED;
            // The null details layout means that dragging never opens the order details.
            expandPanel(availableItemView, tabLayout, bottomSheetTopDivider, contentView, null, expand);
        }
    }

    @Override
    public void collapsePanel(View tabLayout, View bottomSheetTopDivider, View bottomSheet) {
        bottomSheet.setVisibility(View.GONE);
        selectCrewView.setAnimatingContainerState(CrewListMode.FULLY_COLLAPSED);
        selectCrewView.showExpandIcon();
        // Passes false whatever the crews are, so the buttons act as if no crew were available
        // while the panel is collapsed.
        buttonsView.updateCrewState(false, CrewListMode.FULLY_COLLAPSED);
    }

    @Override
    public void openAddressSelection(AddressRole selectedRole, OrderDetails updatedOrder, Runnable onFinished) {
        mapView.setAddressTypeToSelectByMoving(selectedRole);
        mapView.setUpdatedOrderWorkCopy(updatedOrder);
        showMap(MarkersDisplayType.ORDER_EDIT); // onFinished runs from the view's "done", once the user confirms the place
    }

    @Override
    public void requestPreliminaryCost(OrderDetails updatedOrder) {
        disposables.add(OrderManager.getInstance().requestPreliminaryInfo(updatedOrder)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> {
                    OrderManager.getInstance().setPreliminaryInfo(info); // the prices the tariffs and details show
                    selectCrewView.refreshRequirementsPrice();
                }, Logger.getInstance()::logException));
    }

    @Override
    public void setDoneButton(boolean visible, Runnable action) {
        // A hidden button clears the action, so a later confirm falls back to saveOrder.
        doneAction = visible ? action : null;
        buttonsView.setConfirmButtonVisible(visible);
        if (editDone && !visible) { // the edit is in the order's details: it goes to the backend
            editDone = false;
            // Runs only for the sequence confirm, doneAction, then the view hiding the button. A
            // button hidden without a confirm sends nothing.
            disposables.add(OrderManager.getInstance().updateOrderAsync()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        selectCrewView.refreshDetails();
                        // The preliminary cost is asked again for the order details as they now
                        // stand after the update.
                        requestPreliminaryCost(OrderManager.getInstance().getOrderDetails()); // as edited
                    }, error -> {
                        Logger.getInstance().logException(error);
                        Toast.makeText(this, R.string.dialog_network_error_msg, Toast.LENGTH_SHORT).show();
                    }));
        }
    }

    @Override
    public void setDoneButtonText(String text) {
        // The confirm button of this screen keeps its own label.
    }

    @Override
    public void setSecondaryButtonVisible(boolean visible) {
        // The panel has no secondary button: its Confirm and Cancel stay for the crew choice.
    }

    @Override
    public void setEditModeEnabled(boolean enabled) {
        if (enabled) {
            // The side menu is locked while the order is being edited and unlocked when editing
            // ends.
            lockDrawerMenu();
        } else {
            unlockDrawerMenu();
        }
    }

    @Override
    public void expandPanel(View availableItemView, View tabLayout, View bottomSheetTopDivider, View contentView,
                            View orderDetailsLayout, boolean expand) {
        // Expanding opens the full list; collapsing keeps a single item rather than hiding the
        // panel.
        CrewListMode mode = expand ? CrewListMode.FULLY_EXPANDED : CrewListMode.SINGLE_ITEM;
        contentView.setVisibility(View.VISIBLE);
        if (orderDetailsLayout != null && expand) { // an editable order opens its details to edit
            orderDetailsLayout.setVisibility(View.VISIBLE);
            selectCrewView.setDetailState();
        }
        selectCrewView.setAnimatingContainerState(mode);
        if (expand) {
            selectCrewView.showCollapseIcon();
        } else {
            selectCrewView.showExpandIcon();
        }
        // The first argument is true only when a crew is selected in OrderManager.
        buttonsView.updateCrewState(OrderManager.getInstance().getSelectedCrew() != null, mode);
    }

    @Override
    public void setPanelState(int state) {
        // A state of 0 shows the buttons panel, and any other value hides it.
        bottomContainer.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showPanel(View availableItemView, View tabLayout, View bottomSheetTopDivider, View bottomSheet,
                          View contentList) {
        bottomSheet.setVisibility(View.VISIBLE);
        contentList.setVisibility(View.VISIBLE);
        selectCrewView.showExpandIcon();
    }

    @Override
    public void onSelectedCrewChanged(Crew crew) {
        OrderManager.getInstance().setSelectedCrew(crew); // the crew shown is the one a confirm sends
        // The buttons and the map follow the new choice at once; a null crew reports no crew.
        buttonsView.updateCrewState(crew != null, selectCrewView.getAnimatingState());
        mapView.refresh();
    }

    @Override
    public void onCrewListCreated() {
        selectCrewView.setupTabLayoutHeight();
    }

    @Override
    public void finishAddressSelection(Runnable onFinished) {
        showMap(MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
        if (onFinished != null) {
            mapView.post(onFinished); // once the map is back, after the caller has set its state
        }
    }

    @Override
    public void onCrewSelected() {
        // Choosing a crew on the panel always makes the confirm button available.
        buttonsView.setConfirmButtonVisible(true);
    }

    @Override
    public void onTabChanged(CrewFilter crewFilter) {
        // The buttons and the map both follow the selected tariff tab, and the map then redraws
        // its crews.
        buttonsView.setFilterState(crewFilter);
        mapView.setSelectedListTab(crewFilter);
        mapView.refresh();
    }
}
