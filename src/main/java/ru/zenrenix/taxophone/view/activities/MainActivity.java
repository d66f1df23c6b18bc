package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.concurrent.TimeUnit;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crew.cache.CrewCache;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.core.location.LocationProvider;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.utils.animation.CallbackUtils;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import ru.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.mapping.factory.MapViewFactory;
import ru.zenrenix.taxophone.view.view.order_edit_state.AddressRole;
import ru.zenrenix.taxophone.view.view.order_edit_state.DisplayingType;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapEvent;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;

/**
 * The main screen: the map with the order menu over it. The user picks the addresses (on the
 * map or from suggestions), the tariff, options and payment; the order is then checked and sent,
 * and the crew screen opens.
 */
public class MainActivity extends AnonymousAuthActivity implements MainMenuView.MainMenuListener,
        AbstractMapView.MapListener, MapViewTouchableLayer.TouchableLayerListener {

    private MainMenuView menuView;
    private AbstractMapView mapView;
    private TextView ordersCount;
    private View ordersButton;
    private boolean sending;

    private static Intent createIntent(Activity activity) {
        return new Intent(activity, MainActivity.class);
    }

    /**
     * Opens the main screen over the current one, reusing a main screen below it.
     */
    public static void start(Activity activity) {
        Intent intent = createIntent(activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * Opens the main screen as the only screen of the task, for example after a finished order.
     */
    public static void start2(Activity activity) {
        Intent intent = createIntent(activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Brings the main screen up with the draft as it is (for example with an address from the
     * history put into it).
     */
    public static void open(Activity activity) {
        start(activity);
    }

    /**
     * Builds the main screen again in the new language.
     */
    public static void startAfterLocaleChange(Activity activity) {
        start2(activity);
        activity.finish();
    }

    /**
     * Back from a special transport bundle: the main screen opens in the passenger mode.
     */
    public static void startAfterBundle(Activity activity) {
        SpecialTransportOrderManager.getInstance().setActive(false);
        start(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityType(MenuActivity.ActivityType.MAIN_ACTIVITY);
        initMenu(R.layout.activity_special_transport_status);

        findViewById(R.id.call_button).setVisibility(View.GONE);
        ordersButton = findViewById(R.id.orders_button);
        ordersCount = findViewById(R.id.orders_count);
        findViewById(R.id.orders_clickable).setOnClickListener(v -> OrdersActivity.start(this));

        initMap();
        // A link that opened the app: its route fills the draft, its invitation is checked.
        syncReferralState();
        checkReferralStatus();
        initMenuView();

        ensureAnonymousAuth();
        checkGooglePayReady();

        // The catalogues are loaded for the company chosen now.
        CrewManager.getInstance().reload();
        RequirementsManager.getInstance().refresh();
        subscribeToDraft();
        subscribeToCrews();
        // A place inside another city's area offers that city.
        showNearbyCityOffer(LocationProvider.getInstance().getLastLocation());
    }

    /**
     * A link that opens the app while its main screen is open reaches this screen again (start reuses it).
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        syncReferralState();
        checkReferralStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateOrdersButton();
        if (menuView != null) {
            menuView.resume();
            // the draft may have changed meanwhile (a route from the history)
            menuView.refresh();
        }
        requestPreliminaryCost();
    }

    @Override
    protected void onDestroy() {
        if (menuView != null) {
            menuView.release();
        }
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (menuView != null && menuView.handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    private void initMap() {
        mapView = new MapViewFactory().create(this, this);
        if (mapView != null) {
            ViewGroup mapContainer = findViewById(R.id.map_container);
            mapContainer.removeAllViews();
            mapContainer.addView(mapView);
            mapView.setAddressTypeToSelectByMoving(AddressRole.DEPARTURE);
            // Once laid out, the map centres on the device's place, whose address the pin gets.
            mapView.post(this::showDevicePlace);
            // The layer over the map passes the user's drags to it; it takes touches once laid out.
            MapViewTouchableLayer layer = findViewById(R.id.map_touchable_layer);
            layer.setListener(this);
            layer.setMapUserInteractionEnabled(true);
            layer.post(layer::refreshScreen);
        }
    }

    private void showDevicePlace() {
        Location here = LocationProvider.getInstance().getLastLocation();
        if (mapView != null && here != null && OrderManager.getInstance().getDepartureAddress() == null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
            mapView.setSingleLocation(new MapPoint(here), false);
        }
    }

    private void initMenuView() {
        menuView = new MainMenuView(this);
        menuView.setListener(this);
        ViewGroup container = findViewById(R.id.select_crew_activity_main_container);
        container.removeAllViews();
        container.addView(menuView);
        // The menu opens on the pickup address, and is drawn once it has been laid out.
        menuView.setDisplayingType(DisplayingType.SELECTING_DEPARTURE_ADDRESS);
        menuView.post(menuView::refresh);
    }

    private void updateOrdersButton() {
        int count = OrderManager.getInstance().getOrderCount();
        ordersButton.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        ordersCount.setText(String.valueOf(count));
    }

    /**
     * Every change of the draft asks for a new preliminary cost, at most once in 700 ms.
     */
    private void subscribeToDraft() {
        disposables.add(OrderManager.getInstance().observeDraft()
                .debounce(700, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(changed -> requestPreliminaryCost(), Logger.getInstance()::logException));
    }

    /**
     * The crews near the user are polled (get_crews_tracks) and drawn on the map with the user's place.
     */
    private void subscribeToCrews() {
        disposables.add(CrewCache.getInstance().loadCrewsList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(crews -> {
                    if (mapView != null) {
                        mapView.showLocationMarkers(LocationProvider.getInstance().getLastLocation());
                    }
                }, Logger.getInstance()::logException));
    }

    private void requestPreliminaryCost() {
        disposables.add(OrderManager.getInstance().requestPreliminaryCost()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> OrderManager.getInstance().setPreliminaryInfo(info),
                        Logger.getInstance()::logException));
    }

    // Creating the order.

    /**
     * Runs the order checks (dialogs included) and sends the order once they pass.
     */
    private void createOrder() {
        if (sending) {
            return;
        }
        if (SpecialTransportOrderManager.getInstance().isSpecialTransportOrder()) {
            sending = true;
            // The new bundle joins the list before its screen opens, which shows the listed bundle's orders.
            disposables.add(SpecialTransportOrderManager.getInstance().createOrder()
                    .flatMap(response -> SpecialTransportOrderManager.getInstance().loadBundles())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> onBundleCreated(), this::onBundleFailed));
            return;
        }
        runOrderChecks(success -> {
            if (success) {
                sendOrder();
            }
        });
    }

    private void sendOrder() {
        sending = true;
        OrderManager.getInstance().regenerateDraftId();
        disposables.add(OrderManager.getInstance().createOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderCreated, this::onOrderFailed));
    }

    private void onOrderCreated(OrderForCreatingResponse response) {
        sending = false;
        OrderManager.getInstance().clearDraftUuid();
        if (response.isSuccess() && response.getOrderId() != null) {
            OrderManager.getInstance().setRouteFromResponse(response);
            SelectCrewActivity.start(this);
            finish();
        } else {
            Toast.makeText(this, !TextUtils.isEmpty(response.getDescription()) ? response.getDescription()
                    : getString(R.string.dialog_network_error_msg), Toast.LENGTH_LONG).show();
        }
    }

    private void onBundleCreated() {
        sending = false;
        SpecialTransportBundleStatusActivity.start(this);
        finish();
    }

    /** The backend's complaint about an attribute comes between ^^^ marks (SpecialTransportOrderManager). */
    private void onBundleFailed(Throwable error) {
        String[] parts = String.valueOf(error.getMessage()).split("\\^\\^\\^");
        if (parts.length < 2) {
            onOrderFailed(error);
            return;
        }
        sending = false;
        showAttributeValueError(parts[1], () -> menuView.onCrewItemSelected(ru.zenrenix.taxophone.view.view.order_edit_state.OrderEditState.SELECTING_WORK_ATTRS));
    }

    private void onOrderFailed(Throwable error) {
        sending = false;
        OrderManager.getInstance().clearDraftUuid();
        Logger.getInstance().logException(error);
        Toast.makeText(this, R.string.dialog_network_error_msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onGooglePayReady() {
        if (menuView != null) {
            menuView.refresh();
        }
    }

    // The menu.

    @Override
    public void onOrderResumeRequested() {
        createOrder();
    }

    @Override
    public void onCrewSelected() {
        createOrder();
    }

    @Override
    public void onDepartureSuggestionsOpened() {
        selectOnMap(AddressRole.DEPARTURE);
    }

    @Override
    public void onArrivalSuggestionsOpened() {
        selectOnMap(AddressRole.ARRIVAL);
    }

    @Override
    public void onArrivalSuggestionsRequested() {
        selectOnMap(AddressRole.ARRIVAL);
    }

    @Override
    public void onArrivalAddressRequested() {
        selectOnMap(AddressRole.ARRIVAL);
    }

    @Override
    public void onAddressTypeChanged(AddressRole type) {
        selectOnMap(type);
    }

    /**
     * Moving the map now sets this address.
     */
    private void selectOnMap(AddressRole role) {
        if (mapView != null && role != null) {
            mapView.setAddressTypeToSelectByMoving(role);
            mapView.setPointFromAddressType(role);
        }
    }

    @Override
    public void onAddressChanged(AddressRole type, String selectedText) {
        requestPreliminaryCost();
    }

    @Override
    public void onSuggestedAddressesShown() {
    }

    @Override
    public void onAllAddressesEditingStarted() {
    }

    @Override
    public void onTabsAttached(MainMenuView2 tabsView) {
    }

    @Override
    public void onTabsDetached(MainMenuView2 tabsView) {
    }

    @Override
    public void onRequirementsChanged() {
        requestPreliminaryCost();
    }

    @Override
    public void onOptionsChanged() {
        requestPreliminaryCost();
    }

    @Override
    public void onCrewTypeReset() {
        requestPreliminaryCost();
    }

    @Override
    public void onDisplayingTypeChanged(DisplayingType displayingType) {
        if (displayingType == DisplayingType.SELECTING_DEPARTURE_ADDRESS) {
            selectOnMap(AddressRole.DEPARTURE);
        } else if (displayingType == DisplayingType.SELECTING_ARRIVAL_ADDRESS) {
            selectOnMap(AddressRole.ARRIVAL);
        }
    }

    @Override
    public void onMenuCloseRequested() {
        onBackPressed();
    }

    @Override
    public void onCloseClicked() {
        onBackPressed();
    }

    @Override
    public void onMenuClicked() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    @Override
    public void onMenuCollapsed() {
        if (mapView != null) {
            mapView.refresh();
        }
    }

    @Override
    public void onMenuRestored() {
        menuView.setVisibility(View.VISIBLE);
        // The address rows put back in the menu are drawn from the draft once laid out again.
        menuView.post(menuView::refresh);
    }

    @Override
    public void onMenuHidden() {
        menuView.setVisibility(View.GONE);
    }

    @Override
    public void onMenuReset() {
        requestPreliminaryCost();
    }

    /**
     * The map keeps its markers clear of the menu.
     */
    @Override
    public void onHeightChanged(int height) {
        if (mapView != null) {
            mapView.setBottomPadding(height);
        }
    }

    /**
     * Shows the front view over the back one; the animation ends at once.
     */
    @Override
    public void animateExpand(View front, View back, View topBar, View[] buttons, int buttonsDivider,
                              int topBarDivider, CallbackUtils.EndCallback endCallback) {
        front.setVisibility(View.VISIBLE);
        front.setAlpha(1f);
        if (endCallback != null) {
            endCallback.onEnd();
        }
    }

    @Override
    public void animateCollapse(View front, View back, View topBar, View[] buttons, int buttonsDivider,
                                CallbackUtils.EndCallback endCallback) {
        front.setVisibility(View.GONE);
        if (endCallback != null) {
            endCallback.onEnd();
        }
    }

    // The map.

    @Override
    public void onPositionChanged(MapPoint currentPosition) {
    }

    @Override
    public void onCameraStopped() {
        menuView.refresh();
    }

    @Override
    public void onMapTouched() {
        menuView.releaseCommentFocus();
    }

    @Override
    public void onGeocodingRequested() {
    }

    @Override
    public void onPreScreenCrews() {
    }

    @Override
    public void onMarkerSelected(MapEvent mapEvent) {
    }

    /** A drag moves the map, and the pin's new point gets its address. */
    @Override
    public void onLayerTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mapView.setCanGeocodeFromMapPosition(true);
        }
        findViewById(R.id.map_container).dispatchTouchEvent(event);
    }

    @Override
    public void onTap(MotionEvent event) {
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }
}
