/*
 * Chooses the markers and the camera position for every MarkersDisplayType of a map screen, and
 * turns pin moves into reverse-geocoded addresses that it writes into the order draft, the edited
 * order copy or the favourite address. Subclasses push pin positions into markersSubject; the
 * pipeline built by subscribeToPinMoves and started by subscribeToCameraMoves debounces them,
 * geocodes through AddressStore, snaps far-off results back to the pin, and hands them to
 * applyGeocodedPoint. A result is stored only when its created time equals lastCameraMoveTime,
 * which markCameraMoveTime sets; after storing, processInitiatingState moves the camera according
 * to the current state. Marker clicks travel through addressesSubject and a state filter to the
 * Listener. setShouldUseGeocoding must be called before initMapViews, and refreshView does nothing
 * until the map is initialized and markUserInteracted has been called.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.ArgbEvaluator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.address.AddressStore;
import ru.zenrenix.taxophone.managers.address.distance.DistanceCalculator;
import ru.zenrenix.taxophone.managers.address.distance.GeocodeConfig;
import ru.zenrenix.taxophone.core.location.geocoding.GeocodeRequest;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.crew.cache.CrewCache;
import ru.zenrenix.taxophone.core.address.AddressManager;
import ru.zenrenix.taxophone.core.state.AppState;
import ru.zenrenix.taxophone.core.location.LocationProvider;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.map.MapSettings;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.address.model.AbstractAddress;
import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.address.model.CoordinatesAddress;
import ru.zenrenix.taxophone.referral.ReferralManager;
import ru.zenrenix.taxophone.core.roadevents.SpecialTransportSettings;
import ru.zenrenix.taxophone.core.roadevents.models.RoadEvent;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.core.time.DateFormatter;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDetails;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.HistoryItemDetails;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleDetails;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.order.OrderInfo;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.utils.LocationUtils;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.utils.geo.GeoUtils;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.view.MarkerView;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.base.CallbackHost;
import ru.zenrenix.taxophone.view.view.main_menu.SuggestedAddressesView;
import ru.zenrenix.taxophone.view.view.markers.factory.AddressEntry;
import ru.zenrenix.taxophone.view.view.markers.factory.MapEventFactory;
import ru.zenrenix.taxophone.view.view.order_edit_state.AddressRole;
import ru.zenrenix.taxophone.view.view.order_edit_state.CrewFilter;
import ru.zenrenix.taxophone.view.view.order_edit_state.InitiatingState;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapCameraView;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapEvent;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;
import ru.zenrenix.taxophone.view.view.order_edit_state.MarkersDisplayType;

/**
 * Concrete maps supply the drawing and position primitives (showMarkers, drawRoute, drawRouteTo,
 * setSingleLocation, showPoint, getCurrentPosition, getPinPosition). This class only decides what
 * to pass to them for the current markersDisplayingType and displayType, and it keeps the shared
 * camera, gesture and geocoding flags that the subclasses read and write.
 */
public abstract class AbstractMapView extends BaseViewSwapLayout  {


    /**
     * Static, so one instance is shared by every map; a LinearInterpolator has no per-animation
     * state, so sharing it between animators does not couple them.
     */
    protected static final TimeInterpolator linearInterpolator = new LinearInterpolator();


    /**
     * Read once, when the class is loaded, through the application singleton, so the application
     * object must exist before any map class is touched. getDimension returns pixels as a float
     * and the cast truncates them, for example 16.8 becomes 16.
     */
    public static final int standardMapPadding = (int) TaxophoneApplication.instance().getResources()
            .getDimension(R.dimen.standard_map_padding);


    /**
     * Same loading rule and truncation as standardMapPadding, but for the larger padding resource.
     */
    public static final int longMapPadding = (int) TaxophoneApplication.instance().getResources()
            .getDimension(R.dimen.long_map_padding);



    /**
     * getPinViewTopMarginPx, getMarkerTarget, applyGeocodedPoint and showDefaultPosition branch on
     * this value; UPDATE_ORDER sends geocoded addresses into updatedOrderWorkCopy,
     * FAVORITE_ADDRESS into AddressManager, and CREATE_ORDER into the order draft.
     */
    public enum DisplayType {


        /**
         * Отображение для создания заказа
         */
        CREATE_ORDER,

        /**
         * Отображение для добавления избранного адреса
         */
        FAVORITE_ADDRESS,

        /**
         * Отображение для редактирования заказа
         */
        UPDATE_ORDER
    }


    /**
     * Callbacks from the map to its host screen. onGeocodingRequested fires for every pin move
     * before the debounce, onPositionChanged after one quiet second, onCameraStopped and then
     * onPreScreenCrews once a geocoded address has been stored, onMarkerSelected only for clicks
     * that pass isMarkerTypeDisplayed, and onMapTouched only in PRE_SCREEN_CREWS.
     */
    public interface Listener {

        /**
         * позиция изменилась
         *
         * @param currentPosition позиция центра карты
         */
        void onPositionChanged(MapPoint currentPosition);

        /**
         * Called by applyGeocodedPoint after the address is saved, not when the camera physically
         * stops, so a stale or filtered result never triggers it.
         */
        void onCameraStopped();


        /**
         * Sent by notifyMapTouched only while markersDisplayingType is PRE_SCREEN_CREWS; touches
         * in other states are not reported.
         */
        void onMapTouched();

        /**
         * Камера остановлена, запускается геокодер
         */
        void onGeocodingRequested();

        /**
         * Always sent right after onCameraStopped, with the requesting flag of AddressStore
         * already cleared.
         */
        void onPreScreenCrews();

        /**
         * Обработка клика по иконке на карте
         */
        void onMarkerSelected(MapEvent mapEvent);
    }

    /**
     * Map callbacks as the screens hosting a map take them; each screen overrides what it needs.
     * The map calls them through Listener.
     */
    public interface MapListener extends Listener {

        /**
         * The defaults below route each Listener call to a MapListener hook, so a screen overrides
         * only the hooks it needs and the rest do nothing.
         */
        default void onMapIdle() {
        }

        default void onMapPinDrag() {
        }

        default void onMapPointSelected(MapPoint mapPoint) {
        }

        default void onMapEvent(MapEvent event) {
        }

        default void onMapReady() {
        }

        default void onMapLoaded() {
        }

        default void onPinRefresh() {
        }

        default void onMapPinTapped(MapPoint point) {
        }

        /**
         * A debounced pin position reaches screens as onMapPointSelected; overriding
         * onPositionChanged instead bypasses that hook.
         */
        @Override
        default void onPositionChanged(MapPoint currentPosition) {
            onMapPointSelected(currentPosition);
        }

        /**
         * The stored-address event becomes onMapIdle for MapListener screens.
         */
        @Override
        default void onCameraStopped() {
            onMapIdle();
        }

        /**
         * A touch in PRE_SCREEN_CREWS becomes onMapPinDrag.
         */
        @Override
        default void onMapTouched() {
            onMapPinDrag();
        }

        /**
         * Ignored by default, so a MapListener screen gets no signal when a geocode request starts
         * unless it overrides this method.
         */
        @Override
        default void onGeocodingRequested() {
        }

        /**
         * Ignored by default; it arrives after every stored geocoded address.
         */
        @Override
        default void onPreScreenCrews() {
        }

        /**
         * Marker clicks that passed the state filter reach screens as onMapEvent.
         */
        @Override
        default void onMarkerSelected(MapEvent mapEvent) {
            onMapEvent(mapEvent);
        }
    }

    /**
     * Set by markCameraMoveTime to System.currentTimeMillis(). applyGeocodedPoint compares it with
     * the created time of each result and drops any result that does not match, so a newer camera
     * move makes every result still in flight stale.
     */
    protected long lastCameraMoveTime;

    protected boolean needsUpdate;

    protected boolean needsRedraw;

    /**
     * getTouchEventMiddlePoint reads this event; subclasses are expected to store the latest touch
     * here.
     */
    protected MotionEvent lastTouchEvent;

    /**
     * Set by setUserInteracted; while it is true, showOrderedArrivalRoute and
     * showOrderedDepartureRoute leave the camera where the user put it.
     */
    private boolean userInteracted;

    /**
     * Built by subscribeToPinMoves. Nothing runs until subscribeToCameraMoves subscribes to it,
     * and it stays null when shouldUseGeocoding was false at initMapViews.
     */
    private Observable<AddressBeforeCreating> geocodeObservable;

    /**
     * A new subscription is made only while this is null or disposed, so repeated
     * subscribeToCameraMoves calls never stack pipelines; cancelCameraMoves and stopAnimations end
     * it.
     */
    private io.reactivex.disposables.Disposable geocodeDisposable;

    /**
     * Null means that no refresh timer is running. cancelGeocodingTimer resets it to null, which
     * is what lets startGeocodingTimer start a new one.
     */
    protected io.reactivex.disposables.Disposable geocodeTimerDisposable;

    /**
     * The crew filter for getAvailableCrews; null is turned into NEAREST there, and most show
     * methods reset it to null so that the next crew list starts from NEAREST.
     */
    private CrewFilter selectedListTab;

    /**
     * While true, the route-framing methods compute a center but do not move the camera or draw
     * the framed route.
     */
    protected boolean positionFixed = false;

    protected MapCameraView markerLayer;
    protected CallbackHost callbackHost;
    /**
     * Which address a geocoded pin position replaces: ARRIVAL writes a stop, DEPARTURE and
     * DEPARTURE_ENTRANCE_IN_FOCUS write the departure. applyGeocodedPoint calls equals on it
     * outside favourite mode, so it must be set before geocoding results arrive in the other
     * modes.
     */
    private AddressRole addressTypeToSelectByMoving;
    /**
     * showDriverLocationRoute passes this as the move flag to setSingleLocation when it has only
     * one point to show.
     */
    protected boolean mapVisible;

    /**
     * Состояние инициализации
     */
    protected InitiatingState initiatingState = InitiatingState.FIRST_INITIATING;

    /**
     * Read only by initMapViews, so changing it later has no effect until initMapViews runs again.
     */
    private boolean shouldUseGeocoding;

    /**
     * In UPDATE_ORDER mode, geocoded addresses are written into this copy rather than into the
     * order draft; an arrival index of -1 means that no arrival is being edited.
     */
    private OrderDetails updatedOrderWorkCopy;

    /**
     * A one-shot switch: when it is false, the next stored geocoded address skips
     * processInitiatingState and the flag returns to true, so only that single result leaves the
     * camera alone.
     */
    private boolean needToAnimateAfterGeocoding = true;

    protected boolean shouldUseCoordinatesCorrection;

    protected DisplayType displayType;

    protected MapSettings.MapProvider mapType;

    private SuggestedAddressesView.FavoriteAddressEditListener favoriteAddressEditListener;

    /**
     * Subclasses emit pin positions here; it is the source of the geocoding pipeline.
     */
    protected io.reactivex.subjects.PublishSubject<MapPoint> markersSubject = io.reactivex.subjects.PublishSubject.create();

    /**
     * Subclasses emit clicked markers here; subscribeToAddresses forwards only those allowed in
     * the current state.
     */
    protected io.reactivex.subjects.PublishSubject<MapEvent> addressesSubject = io.reactivex.subjects.PublishSubject.create();

    /**
     * Holds the geocoding and marker-click subscriptions. stopAnimations clears it, which disposes
     * both subscriptions but keeps the container usable for later subscriptions.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Disposed as a group by clearAnimationsAndMarkers, together with the animators list.
     */
    protected CompositeDisposable animationsComposite = new CompositeDisposable();

    /**
     * Copy-on-write, so the loop in clearAnimationsAndMarkers iterates over a snapshot, and
     * animators added or removed meanwhile do not disturb it.
     */
    protected List<ValueAnimator> animators = new CopyOnWriteArrayList<>();

    protected long touchStartTime;

    /**
     * showDefaultPosition and showAddressesOnMap return at once while this is false;
     * enableCameraUpdates sets it back to true.
     */
    protected boolean geocodingEnabled = true;

    /**
     * Passed as the list flag to showMarkers by the two ordered-crew states and then cleared, so
     * only their first redraw after showDepartureCrewsMarkers or showRippleMarkers (which set it
     * to true) carries true.
     */
    private boolean needToUpdateCrews = true;

    /**
     * correctGeocodedAddress clears both this flag and the map-position flag after every processed
     * result; isCanGeocodeAny reports whether either is set.
     */
    protected boolean canGeocodeFromCurrentPosition;

    protected boolean canGeocodeFromMapPosition;

    protected GestureDetector gestureDetector;

    protected Listener listener;

    protected boolean geocodingAllowed = true;

    protected int defaultPadding;

    protected int mapPadding;

    protected int bottomPadding;

    protected float cornerRadiusFactor = -1.0F;

    protected Handler handler;

    /**
     * Starts as an empty MapPoint. applyDefaultMapState replaces it when it is null or invalid,
     * and the first pass of processInitiatingState centers the map on it.
     */
    protected MapPoint mapInitialPosition = new MapPoint();

    protected int cameraZoom;

    protected Runnable pendingRunnable;

    /**
     * Computed by initColors as pressedColor with its alpha set to 0, so argbEvaluator can fade
     * between the two colors without a change of hue.
     */
    protected int transparentColor;

    protected int pressedColor;

    protected final ArgbEvaluator argbEvaluator = new ArgbEvaluator();

    protected int cameraPadding;

    /**
     * The setter copies the old value into previousMarkersDisplayingType; showRippleRoute animates
     * only when the two differ.
     */
    protected MarkersDisplayType markersDisplayingType;

    protected MarkersDisplayType previousMarkersDisplayingType;

    /**
     * The last camera center that a route method computed; each of those methods overwrites it.
     */
    protected LatLng center;

    /**
     * refreshView stays inert until markUserInteracted sets this flag; nothing in this class
     * clears it again.
     */
    private boolean interacted;

    /**
     * Camera and gesture state of the map implementations.
     */
    protected boolean cameraMovable = true;
    protected boolean cameraAnimating;
    protected boolean cameraStatePending;
    protected boolean pinOffsetEnabled;
    protected boolean keepZoomOnCreate;
    protected boolean orderCreateMode;
    protected boolean gesturesAllowed = true;
    protected boolean gesturesLocked;
    protected boolean scrollEnabledFlag;
    protected boolean zoomEnabledFlag;
    protected boolean pendingRecenter;
    protected boolean pendingSingleLocation = true;
    protected boolean userCameraMove;
    protected int touchCount;
    protected int zoomDirection;
    protected int lastIntZoom;
    protected float lastZoomLevel;
    protected long lastPinchTime;
    protected Handler enableHandler;
    protected Runnable enableRunnable;
    protected Runnable enableGesturesTask;
    protected final List<CallbackHost.Callback> viewListeners = new ArrayList<>();

    /**
     * Only the view itself is created here; the subscriptions and colors need initMapViews.
     */
    public AbstractMapView(final Context context) {
        super(context);
    }

    protected int getPinViewTopMarginPx() {
        // The top margin comes from the favourite-screen dimension in FAVORITE_ADDRESS mode and
        // from the pre-screen dimension otherwise, and the pin height is added. Each value is
        // rounded on its own, for example 120.4 and 47.6 give 120 + 48 = 168. displayType must be
        // set first, because a switch over a null enum throws NullPointerException.
        final Resources res = getResources();
        int topMarginRes;

        switch (displayType) {
            case FAVORITE_ADDRESS:
                topMarginRes = R.dimen.favor_screen_position_pin_top_margin;
                break;

            default:
                topMarginRes = R.dimen.pre_screen_position_pin_top_margin;
                break;
        }

        int marginTop = Math.round(res.getDimension(topMarginRes));
        int pinHeight = Math.round(res.getDimension(R.dimen.pin_approximate_height));

        return marginTop + pinHeight;
    }

    /**
     * Marks the departure and the address being edited in the work copy of the order.
     */
    protected void updateOrderEditMarkers() {
        // Without a work copy there is nothing to mark. The departure is passed with 0 and the
        // arrival with 1, the same codes the other builders use for these two roles. An address
        // without coordinates, or an arrival index of -1, is left out, and the pins are drawn with
        // the list flag false.
        if (updatedOrderWorkCopy == null) {
            return;
        }
        List<MapEvent> markers = new ArrayList<>();
        AddressBeforeCreating departure = updatedOrderWorkCopy.getDepartureAddress();
        if (departure != null && departure.hasCoordinates()) {
            markers.add(MapEventFactory.createAddressEvent(new AddressEntry(departure, 0)));
        }
        int arrivalIndex = updatedOrderWorkCopy.getArrivalIndex();
        AddressBeforeCreating arrival = arrivalIndex != -1 ? updatedOrderWorkCopy.getStopAddress(arrivalIndex) : null;
        if (arrival != null && arrival.hasCoordinates()) {
            markers.add(MapEventFactory.createAddressEvent(new AddressEntry(arrival, 1)));
        }
        showMarkers(markers, false);
    }

    protected abstract LatLng getMapCurrentPoint();

    /**
     * Получение точки, по которой центрируется отображение
     *
     * @param preferCurrentPosition Использовать текущую позицию карты
     */
    protected LatLng getMarkerTarget(boolean preferCurrentPosition) {

        // In favourite mode the saved favourite is used, unless it is missing or the current map
        // position is preferred, in which case getFallbackLatLng decides.
        if (displayType == DisplayType.FAVORITE_ADDRESS) {
            AddressBeforeCreating favoriteAddress = AddressManager.getInstance().getFavorite();

            if (favoriteAddress == null || preferCurrentPosition) {
                return getFallbackLatLng(preferCurrentPosition);
            } else {
                return new LatLng(favoriteAddress.getLatitude(), favoriteAddress.getLongitude());
            }
        }

        // The history, crew-search, ripple and ordered-crew states have no single target, so they
        // return null.
        if (markersDisplayingType == MarkersDisplayType.SPECIAL_TRANSPORT_HISTORY ||
                markersDisplayingType == MarkersDisplayType.ORDERS_HISTORY ||
                markersDisplayingType == MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS ||
                markersDisplayingType == MarkersDisplayType.RIPPLE_ANIMATION ||
                markersDisplayingType == MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS ||
                markersDisplayingType == MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS ||
                markersDisplayingType == MarkersDisplayType.WORK_ADDRESS_WITH_ASSIGNED_TECH) {
            return null;
        }
        // The second test is always true once the first holds, so PRE_SCREEN_CREWS always takes
        // the fallback.
        if (((markersDisplayingType == MarkersDisplayType.PRE_SCREEN_CREWS) && (markersDisplayingType != MarkersDisplayType.CHAT))) {
            return getFallbackLatLng(preferCurrentPosition);
        } else {
            OrderDraft order = OrderManager.getInstance().getOrderDraft();

            // A draft with two or more stops gives null, for example departure plus arrival is 2
            // stops and gives null; a draft with zero or one stop falls back to getFallbackLatLng.
            // A null draft is not checked here.
            if (order.getStops() != null && order.getStops().size() > 1) {
                return null;
            } else {
                return getFallbackLatLng(preferCurrentPosition);
            }
        }
    }

    protected void updateMarkersForState() {
        // The entry point used by the 3-second timer; all of the work happens in
        // updateMarkersForStateInternal.
        updateMarkersForStateInternal();
    }

    protected void updateMarkersForStateInternal() {
        // Each state has its own marker builder; ORDERS_HISTORY and ORDERS_HISTORY_DETAIL share
        // one, and any value missing from the switch draws nothing.
        if (markersDisplayingType != null) {

            switch (markersDisplayingType) {
                case RIPPLE_ANIMATION:
                    showRippleMarkers();
                    break;

                case PRE_SCREEN_CREWS:
                    showPreScreenMarkers();
                    break;

                case MAIN_SCREEN_CREWS:
                    showMainScreenMarkers();
                    break;

                case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
                    showDepartureCrewsMarkers();
                    break;

                case ORDERED_CREW_AND_DEPARTURE_ADDRESS:
                    showOrderedDepartureMarkers();
                    break;

                case ORDERED_CREW_AND_ARRIVAL_ADDRESS:
                    showOrderedArrivalMarkers();
                    break;

                case WORK_ADDRESS_WITH_ASSIGNED_TECH:
                    showWorkAddressMarkers();
                    break;

                case SPECIAL_TRANSPORT_HISTORY:
                    showSpecialTransportMarkers();
                    break;

                case CHAT:
                    showChatMarkers();
                    break;

                case ORDER_EDIT:
                    showOrderEditMarkers();
                    break;

                case DRIVER_LOCATION:
                    showDriverLocationMarkers();
                    break;

                case ORDERS_HISTORY:
                case ORDERS_HISTORY_DETAIL:
                    showOrdersHistoryMarkers();
                    break;

                default:
                    break;
            }
        } else {
            // With no state set, the crew tab is reset and the map shows the user's last known
            // position together with cached crews.
            selectedListTab = null;
            showLocationMarkers(LocationProvider.getInstance().getLastLocation());
        }
    }

    /**
     * Отображение локации на карте
     *
     * @param location Локация
     */
    public void showLocationMarkers(Location location) {
        // Crews are skipped while a special-transport bundle is active; otherwise they come from
        // the list that CrewCache.detachStale returns.
        boolean bundleActive = SpecialTransportOrderManager.getInstance().isActive();
        List<Crew> crewList = bundleActive ? null : CrewCache.getInstance().detachStale();

        List<MapEvent> markers;
        if (crewList != null && !crewList.isEmpty()) {

            Crew orderCrew = OrderManager.getInstance().getOrderDraft().getCrew();

            boolean orderCrewSelected = OrderManager.getInstance().isShowingCrew();

            // The draft's crew is passed for highlighting only while OrderManager reports that the
            // crew is being shown; otherwise null is passed.
            Crew selectedCrew = orderCrewSelected
                    ? orderCrew
                    : null;

            markers = MapEventFactory.buildMarkerList(crewList, getAddresses(), selectedCrew, true);
        } else {
            markers = new ArrayList<>();
        }

        if (location != null) {
            MapEvent selfLocation = createLocationMarker(location);

            markers.add(selfLocation);
        }

        // An empty result leaves whatever is already on the map; only a non-empty list clears the
        // animators and replaces the markers.
        if (!markers.isEmpty()) {
            clearAnimationsAndMarkers();
            showMarkers(markers, false);

        }
    }

    public MapEvent createLocationMarker(Location location) {
        // Each place in this class that adds the user's own position builds the marker through
        // this method.
        return new MapEvent(location);
    }

    /**
     * Возвращает список экипажей в зависимости от выбранной вкладки списка
     *
     * @return Список экипажей
     */
    private List<Crew> getAvailableCrews() {
        // The default of NEAREST is stored in the field, so later calls keep it until a show
        // method resets the field to null.
        if (selectedListTab == null) {
            selectedListTab = CrewFilter.NEAREST;
        }
        List<Crew> crews = null;
        CrewCache crewCache = CrewCache.getInstance();
        // NEAREST reads getActiveCrews, MOST_RATED reads getCrews and FAVOURITE reads
        // getAvailableCrews; any other tab value returns null.
        if (selectedListTab.equals(CrewFilter.NEAREST)) {
            crews = crewCache.getActiveCrews();
        } else if (selectedListTab.equals(CrewFilter.MOST_RATED)) {
            crews = crewCache.getCrews();
        } else if (selectedListTab.equals(CrewFilter.FAVOURITE)) {
            crews = crewCache.getAvailableCrews();
        }

        return crews;
    }

    /**
     * Список адресов для предварительной отрисовки
     *
     * @return список адресов
     */
    private List<AddressEntry> getAddresses() {
        // The list stays empty in PRE_SCREEN_CREWS and whenever AddressStore reports that it is
        // ready; only otherwise are the draft addresses collected.
        List<AddressEntry> entries = new ArrayList<>();

        if (markersDisplayingType == MarkersDisplayType.PRE_SCREEN_CREWS) {
            return entries;
        } else {
            if (AddressStore.getInstance().isReady()) {
                return entries;
            }

            OrderManager orderManager = OrderManager.getInstance();
            AddressBeforeCreating departureAddress = orderManager.getDepartureAddress();
            // Order of entries: the departure (code 0) when it has coordinates, then the
            // intermediate stops (code 2), then the arrival (code 1) when it has coordinates.
            if (departureAddress != null && departureAddress.hasCoordinates()) {
                AddressEntry departure = new AddressEntry(departureAddress, 0);
                entries.add(departure);
            }
            List<AddressBeforeCreating> orderStops = orderManager.getOrderDraft().getStops();

            if (orderStops != null && orderStops.size() > 2) {
                // The first and last stops are skipped as departure and arrival; with 4 stops,
                // indices 1 and 2 are added. Intermediate stops are added whenever they are
                // non-null, with no coordinate check.
                for (int i = 1; i < orderStops.size() - 1; i++) {
                    AddressBeforeCreating address = orderStops.get(i);

                    if (address != null) {
                        AddressEntry stop = new AddressEntry(address, 2);
                        entries.add(stop);
                    }
                }
            }

            AddressBeforeCreating arrivalAddress = orderManager.getOrderDraft()
                    .getArrivalAddress();

            if (arrivalAddress != null && arrivalAddress.hasCoordinates()) {
                AddressEntry arrival = new AddressEntry(arrivalAddress, 1);
                entries.add(arrival);
            }

            return entries;
        }
    }

    /**
     * Отображение предварительного состояния при выборе адресов
     */
    private void showPreliminaryMarkers() {
        // Draws the draft before the order is created: departure, arrival, intermediate stops,
        // crews, road events and the preliminary route, in that order, in a single showMarkers
        // call with the list flag true.
        OrderManager orderManager = OrderManager.getInstance();
        CrewCache crewCache = CrewCache.getInstance();

        OrderDraft order = orderManager.getOrderDraft();

        if (order != null) {

            AddressBeforeCreating departureAddressEntry = order.getDepartureAddress();

            AddressBeforeCreating arrivalAddressEntry = order.getArrivalAddress();

            List<MapEvent> preliminaryAddresses = new ArrayList<>();

            // адрес подачи
            if (departureAddressEntry != null) {
                // A departure without coordinates gets the MapSettings default coordinates written
                // into the draft's own address object, so the change persists after this call.
                if (!departureAddressEntry.hasCoordinates()) {
                    fillCoordinates(departureAddressEntry);
                }

                AddressEntry departure = new AddressEntry(departureAddressEntry, 0);

                MapEvent departureEvent = MapEventFactory.createAddressEvent(departure);

                if (departureEvent != null) {
                    preliminaryAddresses.add(departureEvent);
                }
            }

            //адрес прибытия
            if (arrivalAddressEntry != null && arrivalAddressEntry.hasCoordinates()) {
                AddressEntry arrival = new AddressEntry(arrivalAddressEntry, 1);

                MapEvent arrivalEvent = MapEventFactory.createAddressEvent(arrival);
                if (arrivalEvent != null) {
                    preliminaryAddresses.add(arrivalEvent);
                }
            }

            List<AddressBeforeCreating> orderStops = order.getStops();

            // промежуточные точки
            if (orderStops != null && orderStops.size() > 2) {

                // Intermediate stops from index 1 to size - 2, and here only those with
                // coordinates.
                for (int i = 1; i < orderStops.size() - 1; i++) {
                    AddressBeforeCreating address = orderStops.get(i);
                    if (address != null && address.hasCoordinates()) {
                        MapEvent position = MapEventFactory.createAddressEvent(new AddressEntry(address, 2));
                        preliminaryAddresses.add(position);
                    }
                }
            }


            List<Crew> crewList = null;
            // экипажи показываются только на экране выбора экипажа
            if (getContext() instanceof SelectCrewActivity && !CrewCache.getInstance().isModeG()) {
                // filterCrews is given the full crew list and false; the list is built only on
                // SelectCrewActivity and when isModeG is false.
                crewList = crewCache.filterCrews(crewCache.getCrewList(), false);
            }

            List<MapEvent> crewItems = new ArrayList<>();

            if (crewList != null) {
                crewItems = MapEventFactory.createCrewEvents(crewList);
            }

            List<MapEvent> crewEvents = new ArrayList<>();
            crewEvents.addAll(preliminaryAddresses);

            crewEvents.addAll(crewItems);

            // Road events are appended only while special transport is enabled and the settings
            // hold at least one event.
            if (SpecialTransportSettings.getInstance().isEnabled()) {
                List<RoadEvent> roadEvents = SpecialTransportSettings.getInstance().getRoadEvents();
                if (!roadEvents.isEmpty()) {
                    List<MapEvent> events = MapEventFactory.createRoadEvents(roadEvents);
                    if (!events.isEmpty()) {
                        crewEvents.addAll(events);
                    }
                }
            }

            OrderPreliminaryInfo preliminaryInfo = orderManager.getPreliminaryInfo();

            if (preliminaryInfo != null) {

                MapPoint[] preliminaryPoints = preliminaryInfo.getStopPoints();

                // A route needs at least two points, so a preliminary result with one stop point
                // draws no line.
                if (preliminaryPoints != null && preliminaryPoints.length > 1) {
                    MapEvent routeEvent = MapEventFactory.createRouteEvent(preliminaryPoints);
                    crewEvents.add(routeEvent);

                }
            }

            // Nothing is cleared here; the markers are replaced only when the list is non-empty.
            if (!crewEvents.isEmpty()) {
                showMarkers(crewEvents, true);
            }
        }
    }

    /**
     * Отображение маршрута
     */
    public void showPreliminaryInfoRoute() {
        // Without preliminary info, or with an empty stop list, nothing happens.
        OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();

        if (preliminaryInfo == null) {
            return;
        }

        MapPoint[] preliminaryPoints = preliminaryInfo.getStopPoints();


        if (preliminaryPoints != null && preliminaryPoints.length > 0) {
            // When the position is fixed, the route is neither framed nor drawn. A center that
            // LocationUtils cannot compute reaches drawRoute as a null camera target.
            if (!positionFixed) {

                center = LocationUtils.center(preliminaryPoints);
                MapPoint mapPoint = null;

                if (center != null) {

                    mapPoint = new MapPoint(center.latitude, center.longitude);
                }
                drawRoute(mapPoint, preliminaryPoints);
            }
        }
    }

    private void showChatMarkers() {

        // Only the user's position is shown. The map is cleared and redrawn even when the location
        // is unknown, so this state can leave the map empty.
        List<MapEvent> markers = new ArrayList<>();

        Location lastLocation = LocationProvider.getInstance().getLastLocation();
        if (lastLocation != null) {
            MapEvent selfLocation = createLocationMarker(lastLocation);

            if (selfLocation != null) {
                markers.add(selfLocation);
            }
        }

        clearAnimationsAndMarkers();
        showMarkers(markers, true);
    }

    /**
     * Адрес подачи и доступные экипажи
     */
    private void showDepartureCrewsMarkers() {

        // Setting this to true lets the next ordered-crew state redraw with the list flag true.
        needToUpdateCrews = true;
        CrewCache.getInstance();

        OrderManager orderManager = OrderManager.getInstance();

        // The departure of the created order is preferred; the draft departure is used only when
        // there is no order or the order has no source stop.
        Order currentOrder = orderManager.getCurrentOrder();
        Crew selectedCrewItem = null;
        AddressAfterCreating departureAddress = null;
        if (currentOrder != null) {
            departureAddress = currentOrder.getSourceStop();
        }

        List<Crew> directionCrews = getAvailableCrews();

        if (!CrewCache.getInstance().isSortingEnabled()) {
            directionCrews = getAvailableCrews();
        }

        List<MapEvent> crewItems = new ArrayList<>();

        // showMarkers first receives null; what that does is up to the subclass.
        showMarkers(null, true);

        MapEvent departure;
        if (departureAddress == null) {
            AddressBeforeCreating draftAddress = orderManager.getDepartureAddress();
            departure = draftAddress != null
                    ? new MapEvent(draftAddress, true)
                    : null;
        } else {
            departure = new MapEvent(departureAddress, true);
        }

        if (departure != null) {
            crewItems.add(departure);
        }

        if (directionCrews != null) {
            // The selected crew is highlighted only while CrewCache sorting is enabled.
            if (CrewCache.getInstance().isSortingEnabled()) {
                selectedCrewItem = orderManager.getSelectedCrew();
            }

            // The selected crew is appended when the filtered list lacks it and it is not yet
            // assigned, so it stays visible even when the tab filter dropped it; this mutates the
            // list that getAvailableCrews returned.
            if (!directionCrews.contains(orderManager.getSelectedCrew()) && selectedCrewItem != null
                    && !orderManager.isCrewAssigned(selectedCrewItem)) {
                directionCrews.add(selectedCrewItem);
            }
            crewItems.addAll(MapEventFactory.createAvailableCrewEvents(directionCrews, selectedCrewItem));
        }


        if (SpecialTransportSettings.getInstance().isEnabled()) {
            List<RoadEvent> roadEvents = SpecialTransportSettings.getInstance().getRoadEvents();
            if (!roadEvents.isEmpty()) {
                List<MapEvent> events = MapEventFactory.createRoadEvents(roadEvents);
                if (!events.isEmpty()) {
                    crewItems.addAll(events);
                }
            }
        }

        showMarkers(crewItems, true);

        // The 3-second refresh is stopped, since this state is rebuilt by its own callers.
        cancelGeocodingTimer();
    }

    /**
     * Маркеры основного экрана
     */
    private void showMainScreenMarkers() {
        // Main-screen crews: the same crew list as the pre-screen, but the user's position is
        // added only when there are no addresses and AddressStore is ready, and a route is added
        // only while the current crew type is inactive.
        selectedListTab = null;

        List<Crew> crewDetails = !SpecialTransportOrderManager.getInstance().isActive()
                ? CrewCache.getInstance().detachStale()
                : null;

        List<AddressEntry> addresses = getAddresses();

        // needsCrewRefresh decides the list flag, and the flag is cleared after drawing, so a
        // crew-list refresh is sent to showMarkers once per request.
        boolean showCrewList = CrewManager.getInstance().needsCrewRefresh();

        Crew selectedCrew = OrderManager.getInstance().getOrderDraft().getCrew();

        boolean orderCrewSelected = OrderManager.getInstance().isShowingCrew();

        List<MapEvent> crewItems = MapEventFactory.buildMarkerList(crewDetails, addresses,
                orderCrewSelected ? selectedCrew : null, true);

        Location lastLocation = LocationProvider.getInstance().getLastLocation();

        if (lastLocation != null && addresses.isEmpty() && AddressStore.getInstance().isReady()) {
            MapEvent selfLocation = createLocationMarker(lastLocation);
            if (selfLocation != null) {
                crewItems.add(selfLocation);
            }
        }

        CrewType crewType = CrewManager.getInstance().getCurrentCrewType();
        if (crewType != null && !crewType.isCrewTypeActive()) {
            // The route points come straight from OrderManager.getRoutePoints, with no count
            // check.
            MapEvent routeEvent = MapEventFactory.createRouteEvent(OrderManager.getInstance().getRoutePoints());
            crewItems.add(routeEvent);
        }

        if (SpecialTransportSettings.getInstance().isEnabled()) {
            List<RoadEvent> roadEvents = SpecialTransportSettings.getInstance().getRoadEvents();
            if (!roadEvents.isEmpty()) {
                List<MapEvent> events = MapEventFactory.createRoadEvents(roadEvents);
                if (!events.isEmpty()) {
                    crewItems.addAll(events);
                }
            }
        }

        clearAnimationsAndMarkers();
        showMarkers(crewItems, showCrewList);

        if (showCrewList) {
            CrewManager.getInstance().setCrewRefreshNeeded(false);
        }
    }



    public abstract void setSingleLocation(MapPoint position, boolean move);

    /**
     * Маркеры для списка предвыбора
     */
    private void showPreScreenMarkers() {
        // This runs only in PRE_SCREEN_CREWS, where getAddresses always returns an empty list, so
        // the user's position is added whenever a last location is known.
        selectedListTab = null;

        List<Crew> crewDetails = !SpecialTransportOrderManager.getInstance().isActive()
                ? CrewCache.getInstance().detachStale()
                : null;

        List<AddressEntry> addresses = getAddresses();

        boolean showCrewList = CrewManager.getInstance().needsCrewRefresh();

        Crew selectedCrew = OrderManager.getInstance().getOrderDraft().getCrew();

        boolean orderCrewSelected = OrderManager.getInstance().isShowingCrew();

        List<MapEvent> crewItems = MapEventFactory.buildMarkerList(crewDetails, addresses,
                orderCrewSelected ? selectedCrew : null, true);

        Location lastLocation = LocationProvider.getInstance().getLastLocation();

        if (lastLocation != null && addresses.isEmpty()) {
            MapEvent selfLocation = createLocationMarker(lastLocation);
            if (selfLocation != null) {
                crewItems.add(selfLocation);
            }
        }

        // A route event built from null points is always appended in this state.
        MapEvent routeEvent = MapEventFactory.createRouteEvent(null);
        crewItems.add(routeEvent);


        if (SpecialTransportSettings.getInstance().isEnabled()) {
            List<RoadEvent> roadEvents = SpecialTransportSettings.getInstance().getRoadEvents();
            if (!roadEvents.isEmpty()) {
                List<MapEvent> events = MapEventFactory.createRoadEvents(roadEvents);
                if (!events.isEmpty()) {
                    crewItems.addAll(events);
                }
            }
        }


        clearAnimationsAndMarkers();
        // The same one-shot crew refresh as on the main screen: the flag is used once and then
        // reset.
        showMarkers(crewItems, showCrewList);

        if (showCrewList) {
            CrewManager.getInstance().setCrewRefreshNeeded(false);
        }
    }

    protected abstract void showMarkers(List<MapEvent> markers, boolean isList);

    /**
     * The maps frame the points with drawRoute right after this, so by default nothing moves here.
     */
    protected void moveCameraTo(MapPoint target) {
    }


    /**
     * Callers can pass a null cameraTarget when no center could be computed, so implementations
     * receive null targets.
     */
    protected abstract void drawRoute(MapPoint cameraTarget, final MapPoint[] routes);

    public abstract MapPoint getCurrentPosition();

    public abstract float getCurrentZoom();

    public abstract MapPoint createPoint(double lat, double lon);

    public abstract void setZoom(float zoom);

    /**
     * The hooks below have empty defaults; onAddressReady is called on every showRippleMarkers,
     * and onAttachedToWindowHook after the superclass attach.
     */
    public void onMapReady() {
    }

    public void onMapStart() {
    }

    public void onMapDetached() {
    }

    /**
     * The order is searching for a crew: the map shows a pulse around the departure.
     */
    public void onAddressReady() {
    }

    public void zoomToMaxLevel() {
    }

    public void clearMap() {
    }

    public void onAttachedToWindowHook() {
    }

    /**
     * Moves the point so that it shows in the middle of the area above the bottom padding.
     */
    protected void applyBottomPaddingOffset(MapPoint point) {
    }

    /**
     * Without a position of its own the map starts at the company's default position.
     */
    protected void applyDefaultMapState() {
        // A valid position set earlier through setMapInitialPosition is kept; only a null or
        // invalid one is replaced by the MapSettings default camera.
        if (mapInitialPosition == null || !mapInitialPosition.isValid()) {
            mapInitialPosition = MapSettings.getInstance().createDefaultCamera();
        }
    }

    /**
     * Departure and arrival pins: one of each, pointing with their lower part.
     */
    protected boolean isSpecialMarker(MapEvent mapEvent) {
        // A null event or a null id counts as an ordinary marker.
        Integer id = mapEvent != null ? mapEvent.getId() : null;
        return id != null && (id == MapEvent.DEPARTURE_ID || id == MapEvent.ARRIVAL_ID);
    }

    public boolean isMapTypeActive() {
        // False when setMapType was never called, unless the configured provider is null too.
        MapSettings.MapProvider mapProvider = MapSettings.getInstance().getMapProvider();
        return mapProvider == getMapType();
    }


    public MapSettings.MapProvider getMapType() {
        return mapType;
    }

    /**
     * Получение состояния маркеров
     *
     * @return Состояние
     */
    public MarkersDisplayType getMarkersDisplayingType() {
        // Null means that no state is set; updateMarkersForStateInternal then shows location
        // markers and processInitiatingState uses the default position.
        return markersDisplayingType;
    }

    /**
     * Установить тип маркера
     *
     * @param type тип маркера
     */
    public void setMarkersDisplayingType(MarkersDisplayType type) {
        // The old value is kept for showRippleRoute's animation check; setting the same type twice
        // makes the two fields equal, so the next ripple point is not animated.
        this.previousMarkersDisplayingType = this.markersDisplayingType;
        this.markersDisplayingType = type;
    }

    public void setMapType(MapSettings.MapProvider mapType) {
        this.mapType = mapType;
    }


    /**
     * Выставление позиции при смене режима
     *
     * @param type тип адреса
     */
    public void setPointFromAddressType(AddressRole type) {
        // ARRIVAL uses the draft stop at OrderManager's stop index; DEPARTURE,
        // DEPARTURE_ENTRANCE_IN_FOCUS and NONE use the departure; any other role leaves the
        // address null.
        AddressBeforeCreating address = null;

        Order order = OrderManager.getInstance().getCurrentOrder();

        switch (type) {
            case DEPARTURE_ENTRANCE_IN_FOCUS:
            case DEPARTURE:
                address = OrderManager.getInstance().getDepartureAddress();
                break;
            case ARRIVAL:
                int index = OrderManager.getInstance().getStopIndex();
                address = OrderManager.getInstance().getOrderDraft().getStopAddress(index);
                break;
            case NONE:
                address = OrderManager.getInstance().getDepartureAddress();
                break;
            default:
                break;
        }

        // When the chosen address has no coordinates, the camera goes to the created order's
        // source stop instead; if that is missing too, the camera does not move.
        if (address != null && address.hasCoordinates()) {
            MapPoint orderPosition = new MapPoint(address);
            setSingleLocation(orderPosition, true);
        } else {
            if (order != null && order.getSourceStop() != null &&
                    order.getSourceStop().hasCoordinates()) {

                MapPoint current = new MapPoint(order.getSourceStop());
                setSingleLocation(current, true);
            }
        }
    }

    protected abstract void drawRouteTo(MapPoint currentPoint, final List<MapPoint> target);

    private void postRoute(final MapPoint currentPoint, final MapPoint[] routePoints) {
        // Arrays.asList returns a fixed-size view of the array, so it is copied into an ArrayList
        // that drawRouteTo can resize.
        drawRouteTo(
                currentPoint,
                new ArrayList<>(Arrays.asList(routePoints))
        );
    }

    private void postPinNewPoint(final MapPoint currentPoint, final MapPoint[] routePoints) {
        // A named wrapper so that showDepartureRoute can post drawRoute to a Handler.
        drawRoute(
                currentPoint,
                routePoints
        );
    }

    public abstract void showPoint(MapPoint point, boolean animate);

    /**
     * Создание маркеров на карте
     *
     * @param markers список маркеров
     * @param scaled  позволяет изменить масштаб маркера
     */
    protected MarkerView createMarkerView(
            MapEvent markers,
            boolean scaled
    ) {

        // The marker view uses the event's layout and its own ImageView objects; scaling changes
        // those views themselves, so a second call sees them already scaled.
        MarkerView markerView = new MarkerView(getContext());
        markerView.setRootViewLayoutResource(markers.getLayoutResId());

        if (scaled) {

            List<ImageView> imageList = markers.getImageViews();

            if (imageList != null && !imageList.isEmpty()) {

                for (ImageView imageView : imageList) {
                    if (imageView != null) {

                        // Ids above 0, -100 and -103 are drawn at 0.65 scale and -101 at 0.5; any
                        // other id keeps its size. getId must be non-null here, since it is
                        // unboxed.
                        if (markers.getId() > 0 ||
                                markers.getId() == -100 || markers.getId() == -103) {

                            imageView.setScaleX(0.65f);
                            imageView.setScaleY(0.65f);

                        } else {

                            if (markers.getId() == -101) {
                                imageView.setScaleX(0.5f);
                                imageView.setScaleY(0.5f);
                            }
                        }
                    }
                }

                markerView.setImageViewDrawable(imageList);
            }
        } else {
            // Unscaled, the image list is passed on as is, null or empty included.
            markerView.setImageViewDrawable(markers.getImageViews());
        }

        markerView.initViews();
        markerView.refresh();

        return markerView;
    }

    /**
     * Подписка на геокод
     */
    private void subscribeToPinMoves() {
        // Pipeline: each position first reports the start of geocoding, then debounce keeps only
        // the last position after 1000 ms of quiet; moves at 0, 400 and 900 ms give one value at
        // about 1900 ms. debounce emits on RxJava's computation scheduler, hence the second
        // observeOn. The survivor is announced as the new position, dropped in CHAT, and
        // reverse-geocoded.
        geocodeObservable = markersSubject
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(
                        io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(markerId -> this.onGeocodingStarted(markerId))
                .debounce(1000L, TimeUnit.MILLISECONDS)
                .observeOn(
                        io.reactivex.android.schedulers.AndroidSchedulers.mainThread()
                )
                .doOnNext(markerId -> this.onGeocodedPosition(markerId))
                .filter(markerId -> this.shouldGeocode(markerId))
                .flatMapSingle(this::reverseGeocode)
                .onErrorReturn((mapErrorFallback(getPinPosition())));
    }

    private LatLng getFallbackLatLng(boolean preferCurrentPosition) {
        // The current camera position is returned when asked for, when AddressStore is locked, or
        // when there is no draft.
        if (preferCurrentPosition) {
            MapPoint mapPoint = getCurrentPosition();
            return new LatLng(mapPoint.getLatitude(), mapPoint.getLongitude());
        } else if (AddressStore.getInstance().isLocked()) {
            MapPoint mapPoint = getCurrentPosition();
            return new LatLng(mapPoint.getLatitude(), mapPoint.getLongitude());
        } else {
            final OrderDraft order = OrderManager.getInstance().getOrderDraft();

            if (order == null) {
                MapPoint mapPoint = getCurrentPosition();
                return new LatLng(mapPoint.getLatitude(), mapPoint.getLongitude());
            }

            AddressRole type = addressTypeToSelectByMoving;

            AddressBeforeCreating address = null;

            if (type != null) {
                final OrderDraft stopDraft = OrderManager.getInstance().getOrderDraft();
                // NONE returns the camera position; the departure roles return the departure or
                // null when it has no coordinates; ARRIVAL returns the stop at the stop index
                // without checking its coordinates, or the camera position when there is no such
                // stop. A null role and any other role fall through to the camera position.
                switch (type) {
                    case NONE:
                        MapPoint mapPoint = getCurrentPosition();
                        return new LatLng(mapPoint.getLatitude(), mapPoint.getLongitude());

                    case DEPARTURE_ENTRANCE_IN_FOCUS:

                    case DEPARTURE:
                        address = order.getDepartureAddress();

                        if (address != null && address.hasCoordinates()) {
                            return new LatLng(address.getLatitude(), address.getLongitude());
                        } else {
                            return null;
                        }

                    case ARRIVAL:
                        int stopIndex = OrderManager.getInstance().getStopIndex();
                        address = stopDraft.getStopAddress(stopIndex);

                        if (address != null) {
                            return new LatLng(address.getLatitude(), address.getLongitude());
                        } else {
                            MapPoint mapPoint1 = getCurrentPosition();
                            return new LatLng(mapPoint1.getLatitude(), mapPoint1.getLongitude());
                        }

                    default:
                        break;
                }
            }

            MapPoint mapPoint2 = getCurrentPosition();
            return new LatLng(mapPoint2.getLatitude(), mapPoint2.getLongitude());
        }
    }

    private void onGeocodingStarted(final MapPoint mapPoint) throws Exception {

        // Runs for every pin position, before the debounce, so a fast drag reports several starts
        // for a single request.
        Logger.getInstance().debug(getClass(), "geogcoding");

        // The requesting flag of AddressStore is raised only when a listener is attached.
        if (listener != null) {
            AddressStore.getInstance().setRequesting(true);
            listener.onGeocodingRequested();
        }
    }

    private void onGeocodedPosition(final MapPoint mapPoint) throws Exception {

        // Runs after the debounce, before the CHAT filter, so the host hears about the settled
        // position even when no geocoding follows.
        if (listener != null) {
            listener.onPositionChanged(mapPoint);
        }
    }

    private boolean shouldGeocode(final MapPoint mapPoint) throws Exception {

        // The position itself plays no part; only the CHAT state stops the request.
        return markersDisplayingType != MarkersDisplayType.CHAT;
    }

    /**
     * Старт подписок на перемещение камеры
     */
    public void subscribeToCameraMoves() {
        // Does nothing when the pipeline was never built or is already subscribed. The
        // subscription is also added to compositeDisposable, so stopAnimations ends it as well.
        if (geocodeObservable != null && (geocodeDisposable == null || geocodeDisposable.isDisposed())) {
            geocodeDisposable = geocodeObservable
                    .subscribe(
                            mapPoint -> this.applyGeocodedPoint(mapPoint),
                            throwable -> {
                                // On a pipeline error the exception is logged and the requesting
                                // flag is lowered, so the host does not stay in the requesting
                                // state.
                                Logger.getInstance().logException(throwable);
                                AddressStore.getInstance().setRequesting(false);
                            }
                    );

            compositeDisposable.add(geocodeDisposable);
        }
    }

    protected abstract MapPoint getPinPosition();

    private void fillCoordinates(AbstractAddress entry) {
        // The MapSettings default coordinates overwrite the passed address in place; a null
        // address is ignored.
        if (entry == null) {
            return;
        }
        MapSettings mapSettings = MapSettings.getInstance();
        double latitude = mapSettings.getLatitude();
        double longitude = mapSettings.getLongitude();
        entry.setLatitude(latitude);
        entry.setLongitude(longitude);
    }

    private io.reactivex.SingleSource<AddressBeforeCreating> reverseGeocode(MapPoint mapPoint) throws Exception {
        // The request's timestamp becomes the address's created time, which applyGeocodedPoint
        // later matches against lastCameraMoveTime.
        final GeocodeRequest request = new GeocodeRequest(mapPoint);

        return AddressStore.getInstance().geocode(request)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(
                        io.reactivex.android.schedulers.AndroidSchedulers.mainThread()
                )
                .map(addresses -> {
                    AddressBeforeCreating addr;
                    // The first geocoder hit becomes the address, tagged with the "map" source
                    // string; with no usable hit, a CoordinatesAddress carries the bare pin
                    // position.
                    if (addresses != null && !addresses.isEmpty() && addresses.get(0) != null) {
                        addr = new AddressBeforeCreating(addresses.get(0), "map");
                    } else {
                        addr = new CoordinatesAddress(mapPoint);
                    }

                    addr.setCreatedTime(request.getTimestamp());

                    return addr;
                }
                )
                .map(
                        addr -> geocodeAndApply(request, addr)
                )

                .onErrorReturn(
                        mapErrorFallback(mapPoint)
                );
    }


    private io.reactivex.functions.Function<Throwable, AddressBeforeCreating> mapErrorFallback(
            final MapPoint mapPoint) {
        // The error is logged, and the fallback carries only the given point; its created time is
        // left as CoordinatesAddress sets it.
        return throwable -> {
            Logger.getInstance().logException(throwable);
            return new CoordinatesAddress(mapPoint);
        };
    }

    /**
     * Возвращает найденный адрес к координатам поиска, если он слишком далеко от них
     */
    private AddressBeforeCreating correctGeocodedAddress(
            final GeocodeRequest request,
            final AddressBeforeCreating addr
    ) throws Exception {

        // The distance between the pin and the found address decides whether the found position is
        // kept.
        final double distance = DistanceCalculator.calculate(
                request.getLatitude(),
                request.getLongitude(),
                addr.getLatitude(),
                addr.getLongitude()
        );

        boolean geocodedRight;

        // At or past the GeocodeConfig threshold the address is moved onto the pin. With a
        // threshold of 50, a distance of 80 replaces its coordinates and marks the result as off;
        // a distance of 20 keeps them.
        if (distance >= GeocodeConfig.getThreshold()) {
            addr.setLatitude(request.getLatitude());
            addr.setLongitude(request.getLongitude());
            geocodedRight = false;
        } else {
            geocodedRight = true;
        }

        Logger.getInstance().debug(getClass().getSuperclass(), formatDistanceMessage(distance, geocodedRight));

        // A close result marks the route as pending, which lets showDefaultPosition move to the
        // target address once; a far one clears it.
        OrderManager.getInstance().setRoutePending(geocodedRight);

        // Both geocoding permissions are cleared after every processed result, and
        // showDefaultPosition or a stale result raise them again.
        setCanGeocodeFromCurrentPosition(false);
        setCanGeocodeFromMapPosition(false);

        return addr;
    }

    public AddressBeforeCreating geocodeAndApply(
            final GeocodeRequest request,
            final AddressBeforeCreating addr
    ) {
        // Any throwable from the correction is rethrown unchanged through sneakyThrow, so
        // onErrorReturn in reverseGeocode receives the original exception; the throw keyword only
        // satisfies the compiler, because sneakyThrow never returns.
        try {
            correctGeocodedAddress(request, addr);
            return addr;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable leaves unwrapped even
        // when it is a checked exception.
        throw (T) thrown;
    }

    private String formatDistanceMessage(double distance, boolean geocodedRight) {
        // Locale.ENGLISH fixes a period as the decimal separator and commas for grouping, whatever
        // the device locale is; 1234.5 is printed as 1,234.5000000000.
        return String.format(
                Locale.ENGLISH,
                "Расстояние между найденным адресом и координатами поиска %1$,.10f м. Подвинуть центр карты: %2$s",
                distance,
                geocodedRight ? "да" : "нет"
        );
    }

    /**
     * Сохраняет найденный адрес в зависимости от режима отображения
     */
    private void applyGeocodedPoint(final AddressBeforeCreating addr) throws Exception {
        // результат устаревшего запроса
        if (lastCameraMoveTime != addr.getCreatedTime()) {
            // A stale result stores nothing: it clears the referral address and the requesting
            // flag and allows geocoding from the map position again.
            OrderManager.getInstance().setReferralAddress(null);
            AddressStore.getInstance().setRequesting(false);
            setCanGeocodeFromMapPosition(true);
            return;
        }

        // In favourite mode the address is saved and passed to the edit listener; in UPDATE_ORDER
        // it goes into the work copy; in any other mode it goes into the draft, after the referral
        // address is cleared.
        if (displayType == DisplayType.FAVORITE_ADDRESS) {
            final AddressBeforeCreating address = addr;
            AddressManager.getInstance().saveAddress(address);

            if (favoriteAddressEditListener != null) {
                favoriteAddressEditListener.onAddressEdited(address);
            }
        } else if (displayType == DisplayType.UPDATE_ORDER) {

            if (updatedOrderWorkCopy != null) {
                // The work copy's arrival index picks the stop; -1 means that no arrival is
                // edited, so the result is dropped.
                if (addressTypeToSelectByMoving.equals(AddressRole.ARRIVAL)) {
                    int pointNumber = updatedOrderWorkCopy.getArrivalIndex();

                    if (pointNumber != -1) {
                        updatedOrderWorkCopy.setStopAddress(addr, pointNumber);
                    }
                } else if (addressTypeToSelectByMoving.equals(AddressRole.DEPARTURE) ||
                        addressTypeToSelectByMoving.equals(AddressRole.DEPARTURE_ENTRANCE_IN_FOCUS)) {
                    updatedOrderWorkCopy.setDepartureAddress(addr);
                }
            }
        } else {
            OrderManager.getInstance().setReferralAddress(null);
            if (addressTypeToSelectByMoving.equals(AddressRole.ARRIVAL)) {
                // In the draft, the stop at OrderManager's current stop index receives the
                // address.
                final int pointNumber = OrderManager.getInstance().getStopIndex();
                final OrderDraft order = OrderManager.getInstance().getOrderDraft();
                order.setStopAddress(addr, pointNumber);
            } else if (addressTypeToSelectByMoving.equals(AddressRole.DEPARTURE) ||
                    addressTypeToSelectByMoving.equals(AddressRole.DEPARTURE_ENTRANCE_IN_FOCUS)) {
                OrderManager.getInstance().setDepartureAddress(addr);
            }
        }

        // The host hears of the stored address only after the data has changed, so its handlers
        // read the new value.
        if (listener != null) {
            AddressStore.getInstance().setRequesting(false);
            listener.onCameraStopped();
            listener.onPreScreenCrews();
        }

        // Moving the camera after storing is skipped once when
        // setNeedToAnimateAfterGeocoding(false) was called, and the flag is then restored.
        if (needToAnimateAfterGeocoding) {
            processInitiatingState();
        } else {
            needToAnimateAfterGeocoding = true;
        }
    }

    private void updateMarkers() {
        // Marker set of a created order: departure, arrival, intermediate stops, crews on
        // SelectCrewActivity, road events and the order's route, each converted from the order's
        // addresses into draft addresses for the factory.
        Order order = OrderManager.getInstance().getCurrentOrder();
        CrewCache crewCache = CrewCache.getInstance();

        AddressAfterCreating departureAddress = null;
        if (order != null) {
            departureAddress = order.getSourceStop();
        }

        AddressAfterCreating arrivalAddress = null;
        if (order != null) {
            arrivalAddress = order.getDestinationStop();
        }

        List<MapEvent> entries = new ArrayList<>();

        if (departureAddress != null) {

            // As in the preliminary markers, a departure without coordinates gets the MapSettings
            // default position written into the order's own stop.
            if (!departureAddress.hasCoordinates()) {
                fillCoordinates(departureAddress);
            }

            AddressEntry entry = new AddressEntry(new AddressBeforeCreating(departureAddress), 0);

            MapEvent departureEvent = MapEventFactory.createAddressEvent(entry);
            if (departureEvent != null) {
                entries.add(departureEvent);
            }
        }

        if (arrivalAddress != null && arrivalAddress.hasCoordinates()) {
            AddressEntry entry = new AddressEntry(new AddressBeforeCreating(arrivalAddress), 1);

            MapEvent arrivalEvent = MapEventFactory.createAddressEvent(entry);
            if (arrivalEvent != null) {
                entries.add(arrivalEvent);
            }
        }

        // добавление промежуточных адресов
        if (order != null) {
            List<AddressAfterCreating> addresses = order.getStops();

            if (addresses != null && addresses.size() > 2) {
                for (int i = 1; i < addresses.size() - 1; i++) {
                    AddressAfterCreating address = addresses.get(i);
                    if (address != null && address.hasCoordinates()) {
                        AddressEntry entry = new AddressEntry(new AddressBeforeCreating(address), 2);
                        entries.add(MapEventFactory.createAddressEvent(entry));
                    }
                }
            }
        }

        List<Crew> crewList = null;
        // экипажи показываются только на экране выбора экипажа
        if (getContext() instanceof SelectCrewActivity && !CrewCache.getInstance().isModeG()) {
            crewList = crewCache.filterCrews(crewCache.getCrewList(), false);
        }

        List<MapEvent> crewEvents = new ArrayList<>();

        if (crewList != null) {
            crewEvents = MapEventFactory.createCrewEvents(crewList);
        }

        List<MapEvent> eventsSum = new ArrayList<>();
        eventsSum.addAll(entries);

        eventsSum.addAll(crewEvents);


        if (SpecialTransportSettings.getInstance().isEnabled()) {
            List<RoadEvent> roadEvents = SpecialTransportSettings.getInstance().getRoadEvents();
            if (!roadEvents.isEmpty()) {
                List<MapEvent> events = MapEventFactory.createRoadEvents(roadEvents);
                if (!events.isEmpty()) {
                    eventsSum.addAll(events);
                }
            }
        }

        // The route comes from the order's getOptions points and is drawn only when there are at
        // least two.
        if (order != null) {
            MapPoint[] pointArray = order.getOptions();
            if (pointArray != null && pointArray.length > 1) {
                final MapEvent routeEvent = MapEventFactory.createRouteEvent(pointArray);
                eventsSum.add(routeEvent);
            }
        }

        if (!eventsSum.isEmpty()) {
            showMarkers(eventsSum, true);
        }
    }

    public void clearAnimationsAndMarkers() {

        // Running animators are cancelled before the list is emptied, so none keeps updating a
        // marker.
        if (animators != null && !animators.isEmpty()) {
            for (ValueAnimator valueAnimator : animators) {
                if (valueAnimator != null && valueAnimator.isRunning()) {
                    valueAnimator.cancel();
                }
            }
            animators.clear();
        }

        // Clearing the composite disposes every marker animation subscription, but it can still
        // take new ones.
        if (animationsComposite.size() > 0) {
            animationsComposite.clear();
        }
    }

    /**
     * Алгоритм обработки положения карты
     */
    private void processInitiatingState() {

        // First pass: unless the provider is YANDEX, the state switches and the map centers on
        // mapInitialPosition without the move flag. With YANDEX the first pass does nothing, and
        // onLayout or a later result moves the state on.
        if (initiatingState.equals(InitiatingState.FIRST_INITIATING)
                && MapSettings.getInstance().getMapProvider() != MapSettings.MapProvider.YANDEX) {
            initiatingState = InitiatingState.AFTER_FIRST_INITIATING;
            setSingleLocation(mapInitialPosition, false);
        } else if (initiatingState.equals(InitiatingState.AFTER_FIRST_INITIATING)) {
            // Вычисляем позицию центра карты по типу отображения
            if (markersDisplayingType != null) {
                // Every later pass picks the camera logic for the state. PRE_SCREEN_CREWS and any
                // state not listed fall through to showDefaultPosition.
                switch (markersDisplayingType) {
                    case RIPPLE_ANIMATION:
                        showRippleRoute();
                        break;
                    case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
                        showDepartureRoute();
                        break;

                    case MAIN_SCREEN_CREWS:
                        showAddressesOnMap();
                        break;

                    case WORK_ADDRESS_WITH_ASSIGNED_TECH:
                        showWorkAddressRoute();
                        break;

                    case SPECIAL_TRANSPORT_HISTORY:
                        showSpecialTransportRoute();
                        break;

                    case CHAT:
                        showChatRoute();
                        break;

                    case ORDER_EDIT:
                        showOrderEditRoute();
                        break;

                    case DRIVER_LOCATION:
                        showDriverLocationRoute();
                        break;

                    case ORDERED_CREW_AND_DEPARTURE_ADDRESS:
                        showOrderedDepartureRoute();
                        break;

                    case ORDERED_CREW_AND_ARRIVAL_ADDRESS:
                        showOrderedArrivalRoute();
                        break;

                    case ORDERS_HISTORY:
                    case ORDERS_HISTORY_DETAIL:
                        showOrdersHistoryRoute();
                        break;

                    default:
                        showDefaultPosition();
                        break;
                }
            } else {
                showDefaultPosition();
            }
        }
    }

    /**
     * Устанавливает позицию на основании адреса
     */
    private void showDefaultPosition() {

        // Skipped while geocoding is off, while AddressStore is disabled, or while it is locked.
        if (!geocodingEnabled) {
            return;
        }

        if (!AddressStore.getInstance().isEnabled()) {
            return;
        }

        if (AddressStore.getInstance().isLocked()) {
            return;
        }

        OrderDraft order2 = OrderManager.getInstance().getOrderDraft();
        Order order = OrderManager.getInstance().getCurrentOrder();

        AddressAfterCreating departureAddress = null;

        if (order != null) {
            departureAddress = order.getSourceStop();
        }

        AddressBeforeCreating arrivalAddress = null;
        final OrderManager orderManager = OrderManager.getInstance();
        final AddressBeforeCreating pendingEntry = orderManager.getPendingAddress();

        // The address being chosen is the draft stop at the stop index for ARRIVAL, or the
        // departure for DEPARTURE; in favourite mode it is the saved favourite for both. Other
        // roles leave it null.
        if (addressTypeToSelectByMoving != null &&
                addressTypeToSelectByMoving.equals(AddressRole.ARRIVAL)) {

            int stopNumber = orderManager.getStopIndex();
            if (displayType != DisplayType.FAVORITE_ADDRESS) {
                arrivalAddress = order2.getStopAddress(stopNumber);
            } else {
                arrivalAddress = AddressManager.getInstance().getFavorite();
            }
        } else {
            if (addressTypeToSelectByMoving != null &&
                    addressTypeToSelectByMoving.equals(AddressRole.DEPARTURE)) {

                if (displayType != DisplayType.FAVORITE_ADDRESS) {
                    arrivalAddress = OrderManager.getInstance().getDepartureAddress();
                } else {
                    arrivalAddress = AddressManager.getInstance().getFavorite();
                }
            }
        }

        final AddressBeforeCreating referralAddressEntry = ReferralManager.getInstance().hasReferral()
                ? orderManager.getReferralAddress()
                : null;

        // Priority: a pending address, which is used once and then cleared; then a referral
        // address, only while a referral exists, also cleared; then the chosen address, but only
        // while a route is pending, and that flag is then cleared.
        if ((pendingEntry != null && pendingEntry.hasCoordinates())) {
            final MapPoint destination = new MapPoint(pendingEntry);
            setSingleLocation(destination, true);
            OrderManager.getInstance().setPendingAddress(null);
        } else if (referralAddressEntry != null && referralAddressEntry.hasCoordinates()) {
            final MapPoint destination = new MapPoint(referralAddressEntry);
            setSingleLocation(destination, true);
            OrderManager.getInstance().setReferralAddress(null);
        } else if (arrivalAddress != null && arrivalAddress.hasCoordinates()) {
            if (orderManager.isRoutePending()) {
                final MapPoint destination = new MapPoint(arrivalAddress);
                setSingleLocation(destination, true);
                OrderManager.getInstance().setRoutePending(false);
            }
        } else {

            // With none of these, the camera moves to the last GPS location, but only when neither
            // the draft nor the created order has a departure; this also allows geocoding from the
            // current position.
            if (LocationProvider.getInstance().getLastLocation() != null) {
                if ((order2 != null && order2.getDepartureAddress() == null) &&
                        (order == null || departureAddress == null)) {
                    // Отображать геолокацию при пустом адресе

                    final MapPoint destination =
                            new MapPoint(LocationProvider.getInstance().getLastLocation());

                    setCanGeocodeFromCurrentPosition(true);
                    setSingleLocation(destination, true);
                }
            }
        }
    }

    /**
     * Позиция карты на выбранный экипаж или на экипажи вместе с адресом подачи
     */
    private void showDepartureRoute() {


        // A selected crew wins: the camera centers on it.
        Crew selectedCrew = OrderManager.getInstance().getSelectedCrew();


        if (selectedCrew != null) {
            MapPoint pinPoint = new MapPoint(selectedCrew);
            setSingleLocation(pinPoint, true);
        } else {
            List<Crew> crewList = CrewCache.getInstance().getCrewList();

            if (crewList != null && !crewList.isEmpty()) {
                MapPoint positionPoint = null;
                AddressBeforeCreating departureAddress = OrderManager.getInstance().getDepartureAddress();
                if (departureAddress != null && departureAddress.hasCoordinates()) {
                    positionPoint = new MapPoint(departureAddress);
                }

                // The points are the crews followed by the departure, for example 3 crews and a
                // departure give 4 points with the departure last. Framing happens only when the
                // departure has coordinates.
                int crewListSize = crewList.size();
                int pointsSize = crewListSize;
                if (positionPoint != null) {
                    pointsSize++;
                }
                MapPoint[] routePoints = new MapPoint[pointsSize];

                for (int crewIndex = 0; crewIndex < crewListSize; crewIndex++) {
                    MapPoint point = new MapPoint(crewList.get(crewIndex));
                    routePoints[crewIndex] = point;
                }


                if (positionPoint != null) {
                    routePoints[pointsSize - 1] = positionPoint;
                }

                if (positionPoint != null) {

                    center = LocationUtils.center(routePoints);
                    MapPoint mapPoint = null;

                    if (center != null) {
                        mapPoint = new MapPoint(center.latitude, center.longitude);

                        final MapPoint cameraTarget = mapPoint;

                        // new Handler() binds to the calling thread's looper, so the framing runs
                        // as a later message, after the current call has returned.
                        new Handler().post(
                                () -> postPinNewPoint(cameraTarget, routePoints)
                        );

                    } else {
                        MapSettings mapSettings = MapSettings.getInstance();
                        final MapPoint cameraTarget = mapSettings.createDefaultCamera();
                        // Without a center, the default camera is the target and drawRouteTo
                        // receives the points as a list.
                        new Handler().post(() -> postRoute(cameraTarget, routePoints));
                    }
                }
            }
        }
    }

    /**
     * Позиция карты на адрес редактируемого заказа
     */
    private void showOrderEditRoute() {

        // Skipped while AddressStore is disabled or locked.
        if (!AddressStore.getInstance().isEnabled()) {
            return;
        }

        if (AddressStore.getInstance().isLocked()) {
            return;
        }


        if (updatedOrderWorkCopy != null) {
            int order = updatedOrderWorkCopy.getArrivalIndex();

            MapPoint mapPoint;

            // An arrival index of -1 centers on the work copy's departure; any other index centers
            // on that stop. A point without coordinates leaves the camera where it is.
            if (order == -1) {
                // адрес подачи
                AddressBeforeCreating departure = updatedOrderWorkCopy.getDepartureAddress();
                if (departure == null || !departure.hasCoordinates()) {
                    return;
                }

                mapPoint = new MapPoint(departure);

            } else {

                AddressBeforeCreating arrival = updatedOrderWorkCopy.getStopAddress(order);

                if (arrival == null || !arrival.hasCoordinates()) {
                    return;
                }

                mapPoint = new MapPoint(arrival);

            }

            setSingleLocation(mapPoint, true);
        }
    }

    /**
     * Позиция карты на заказанный экипаж и адрес назначения
     */
    private void showOrderedArrivalRoute() {

        OrderManager orderManager = OrderManager.getInstance();

        Order order = orderManager.getCurrentOrder();

        AddressAfterCreating stopAddress = null;
        Crew crew = null;


        if (order != null && !orderManager.isCrewHidden()) {
            crew = order.getCrew();
        }

        if (order != null) {
            stopAddress = order.getDestinationStop();
        }

        // With both the crew and the destination known, the camera targets their midpoint. The two
        // points are ordered by latitude, lower first: a crew at 55.70 and a stop at 55.80 give
        // [crew, stop].
        if (crew != null && crew.hasCoordinates() && stopAddress != null && stopAddress.hasCoordinates()) {
            Location midPoint = GeoUtils.getMidpointLocation(
                    crew.getLatitude(),
                    crew.getLongitude(),
                    stopAddress.getLatitude(), stopAddress.getLongitude());

            MapPoint crewLoc = new MapPoint(midPoint);

            MapPoint[] preliminaryPoints = new MapPoint[2];

            if (stopAddress.getLatitude() > crew.getLatitude()) {
                preliminaryPoints[0] = new MapPoint(crew);
                preliminaryPoints[1] = new MapPoint(stopAddress);
            } else {
                preliminaryPoints[0] = new MapPoint(stopAddress);
                preliminaryPoints[1] = new MapPoint(crew);
            }


            // A user camera move or a fixed position keeps the camera and skips the route.
            if (!userInteracted && !positionFixed) {
                center = new LatLng(crewLoc.getLatitude(), crewLoc.getLongitude());
                MapPoint mapPoint = new MapPoint(center.latitude, center.longitude);

                moveCameraTo(mapPoint);
                drawRoute(mapPoint, preliminaryPoints);
            }

        } else {

            MapPoint positionMultiplexedPoint;

            if (crew != null && crew.hasCoordinates() || stopAddress != null && stopAddress.hasCoordinates()) {

                // Only the destination known: the camera centers on it unless the user has moved
                // the map.
                if (stopAddress != null && stopAddress.hasCoordinates() && (crew == null || !crew.hasCoordinates())) {
                    positionMultiplexedPoint = new MapPoint(stopAddress);
                    if (userInteracted) {
                        return;
                    }
                } else {
                    // Only the crew known: the camera centers on it unless the user has moved the
                    // map.
                    if (crew != null && crew.hasCoordinates() && (stopAddress == null || !stopAddress.hasCoordinates())) {
                        MapPoint crewPosition = new MapPoint(crew);
                        if (!userInteracted) {
                            setSingleLocation(crewPosition, true);
                        }
                        return;
                    }

                    AddressAfterCreating geoposition = new AddressAfterCreating();
                    fillCoordinates(geoposition);
                    positionMultiplexedPoint = new MapPoint(geoposition);

                    if (userInteracted) {
                        return;
                    }
                }

            } else {
                // Neither is known: the MapSettings default coordinates are used, again unless the
                // user has moved the map.
                AddressAfterCreating geoposition = new AddressAfterCreating();


                fillCoordinates(geoposition);

                positionMultiplexedPoint = new MapPoint(geoposition);

                if (userInteracted) {
                    return;
                }

            }

            setSingleLocation(positionMultiplexedPoint, true);
        }
    }

    /**
     * Позиция карты на заказанный экипаж и адрес подачи
     */
    private void showOrderedDepartureRoute() {
        // With a hidden crew only the departure counts; the crew is read from the created order.
        Order order = OrderManager.getInstance().getCurrentOrder();

        AddressAfterCreating departureAddress = null;
        Crew crew = null;


        if (order != null) {
            departureAddress = order.getSourceStop();
        }

        if (order != null && !OrderManager.getInstance().isCrewHidden()) {
            crew = order.getCrew();
        }

        if (crew != null && crew.hasCoordinates() && departureAddress != null && departureAddress.hasCoordinates()) {
            MapPoint crewPoint = new MapPoint(crew);
            MapPoint departurePoint = new MapPoint(departureAddress);

            MapPoint[] preliminaryPoints = {crewPoint, departurePoint};

            // Both known: the camera targets the midpoint and the route runs from the crew to the
            // departure, unless the user has moved the map or the position is fixed.
            if (!userInteracted && !positionFixed) {
                Location midPoint = GeoUtils.getMidpointLocation(
                        crew.getLatitude(),
                        crew.getLongitude(),
                        departureAddress.getLatitude(), departureAddress.getLongitude());
                MapPoint crewLoc = new MapPoint(midPoint);

                center = new LatLng(crewLoc.getLatitude(), crewLoc.getLongitude());
                MapPoint mapPoint = new MapPoint(center.latitude, center.longitude);

                moveCameraTo(mapPoint);
                drawRoute(mapPoint, preliminaryPoints);
            }

        } else if (crew != null && crew.hasCoordinates()) {

            MapPoint positionMultiplexedPoint = new MapPoint(crew);

            setSingleLocation(positionMultiplexedPoint, true);

        } else {
            MapPoint positionMultiplexedPoint;

            if (departureAddress != null && departureAddress.hasCoordinates()) {
                positionMultiplexedPoint = new MapPoint(departureAddress);
            } else {
                MapSettings mapSettings = MapSettings.getInstance();
                // Without a departure, the MapSettings default coordinates are wrapped in a
                // Location with an empty provider name.
                Location myLocation = new Location("");
                myLocation.setLongitude(mapSettings.getLongitude());
                myLocation.setLatitude(mapSettings.getLatitude());
                positionMultiplexedPoint = new MapPoint(myLocation);
            }

            setSingleLocation(positionMultiplexedPoint, true);
        }
    }

    /**
     * Позиция карты по истории заказов
     */
    private void showOrdersHistoryRoute() {
        // Points: the recorded track, then the departure, each stop and the arrival; the stops are
        // added without a coordinate check, and getStopsAddress must not return null.
        OrdersHistoryItem historyItem = AppState.getInstance().getHistoryItem();

        if (historyItem == null) {
            return;
        }

        AddressAfterCreating departureAddress = historyItem.getDepartureAddress();
        List<AddressAfterCreating> stopsAddress = historyItem.getStopsAddress();
        AddressAfterCreating arrivalAddress = historyItem.getArrivalAddress();

        List<MapPoint> points = new ArrayList<>(historyItem.getOrderTrack());

        if (departureAddress != null && departureAddress.hasCoordinates()) {
            points.add(new MapPoint(departureAddress.getLatitude(), departureAddress.getLongitude()));
        }

        if (!stopsAddress.isEmpty()) {
            for (AddressAfterCreating stop : stopsAddress) {
                if (stop != null) {
                    points.add(new MapPoint(stop.getLatitude(), stop.getLongitude()));
                }
            }
        }

        if (arrivalAddress != null && arrivalAddress.hasCoordinates()) {
            points.add(new MapPoint(arrivalAddress.getLatitude(), arrivalAddress.getLongitude()));
        }

        if (points.isEmpty()) {
            return;
        }

        int size = points.size();
        MapPoint[] pointArray = new MapPoint[size];
        points.toArray(pointArray);

        // One point centers the map on it; more points are framed around their center unless the
        // position is fixed.
        if (size == 1) {
            setSingleLocation(pointArray[0], true);
        } else {
            center = LocationUtils.center(pointArray);

            if (center != null && !positionFixed) {
                MapPoint mapPoint = new MapPoint(center.latitude, center.longitude);
                moveCameraTo(mapPoint);
                drawRoute(mapPoint, pointArray);
            }
        }
    }

    /**
     * Позиция карты на геопозицию спец транспорта
     */
    private void showSpecialTransportRoute() {
        // Without the previous bundle or its route points, nothing is shown.
        SpecialTransportOrderManager orderManager = SpecialTransportOrderManager.getInstance();

        BundleDetails bundleDetails = orderManager.getPreviousOrder();
        MapPoint positionMultiplexedPoint;

        if (bundleDetails == null || bundleDetails.getRoutePoints() == null) {
            return;
        }

        MapPoint[] pointArray = bundleDetails.getRoutePoints();
        center = LocationUtils.center(pointArray);

        // When no center can be computed from the route, the address of the selected status is
        // used if it has coordinates.
        if (center == null) {
            OrderInfo selectedStatus = SpecialTransportOrderManager.getInstance().getSelectedStatus();
            if (selectedStatus != null) {
                AddressAfterCreating destinationAddress = selectedStatus.getAddress();
                if (destinationAddress != null && destinationAddress.hasCoordinates()) {
                    center = new LatLng(destinationAddress.getLatitude(), destinationAddress.getLongitude());
                }

            }
        }

        if (center == null || positionFixed) {
            return;
        }

        positionMultiplexedPoint = new MapPoint(center.latitude, center.longitude);

        moveCameraTo(positionMultiplexedPoint);


        // The route is drawn only when at least two neighbouring points differ; otherwise the
        // camera centers on the single spot.
        if (hasDistinctPoints(pointArray)) {
            drawRoute(positionMultiplexedPoint, pointArray);
        } else {
            setSingleLocation(positionMultiplexedPoint, true);
        }
    }

    /**
     * Позиция карты по рабочему адресу в заказе
     */
    private void showWorkAddressRoute() {

        BundleDetails orderDetails;
        MapPoint positionMultiplexedPoint;
        SpecialTransportOrderManager orderManager = SpecialTransportOrderManager.getInstance();

        // With a selected order, its crew's position is the target; without crew coordinates, the
        // work address is centered and the method returns.
        if ((orderDetails = orderManager.getSelectedOrder()) != null) {
            // Геопозиция экипажа
            Crew crew = orderDetails.getCrew();

            // Рабочий адрес
            AddressAfterCreating remoteAddress = getWorkAddress();

            if (crew != null && crew.hasCoordinates()) {
                positionMultiplexedPoint = new MapPoint(crew);
            } else {
                if (remoteAddress != null && remoteAddress.hasCoordinates()) {
                    setSingleLocation(new MapPoint(remoteAddress), true);
                }
                return;
            }
        } else {

            // Without a selected order, the first address of the current bundle is the target;
            // with no bundle or no addresses, nothing moves.
            OrderBundle orderBundle = orderManager.getCurrentBundle();
            if (orderBundle == null) {
                return;
            }

            List<AddressAfterCreating> addresses = orderBundle.getAddresses();

            if (addresses != null && !addresses.isEmpty()) {
                positionMultiplexedPoint = new MapPoint(addresses.get(0));
            } else {
                return;
            }

        }

        setSingleLocation(positionMultiplexedPoint, true);
    }

    private void showChatRoute() {
        OrderManager orderManager = OrderManager.getInstance();

        Location orderLocation = orderManager.getLastLocation();

        MapPoint positionMultiplexedPoint;

        // The order's last location counts only when both coordinates are non-zero, so a point
        // exactly on the equator or the prime meridian is treated as missing.
        if (orderLocation != null && orderLocation.getLatitude() != 0 &&
                orderLocation.getLongitude() != 0) {
            positionMultiplexedPoint = new MapPoint(orderLocation);
        } else {
            Location lastLocation = LocationProvider.getInstance().getLastLocation();

            // The GPS location is the next choice, but only when it forms a valid MapPoint.
            if (lastLocation != null) {
                positionMultiplexedPoint = new MapPoint(lastLocation);

                if (!positionMultiplexedPoint.isValid()) {
                    return;
                }
            } else {
                Order currentOrder = OrderManager.getInstance().getCurrentOrder();

                AddressAfterCreating gpsAddress = null;

                // The last choice is the created order's departure; without it, the camera does
                // not move.
                if (currentOrder != null) {
                    gpsAddress = currentOrder.getSourceStop();

                    if (gpsAddress != null && gpsAddress.hasCoordinates()) {
                        positionMultiplexedPoint = new MapPoint(gpsAddress);
                    } else {
                        return;
                    }

                } else {

                    return;
                }
            }
        }

        setSingleLocation(positionMultiplexedPoint, true);
    }

    /**
     * Позиция карты по местоположению водителя
     */
    private void showDriverLocationRoute() {
        // With a current order, the driver point is the order's current location when both
        // coordinates are non-zero, otherwise the crew's stored coordinates.
        OrderManager orderManager = OrderManager.getInstance();

        Order order = orderManager.getCurrentOrder();

        MapPoint departurePoint = null;

        if (order != null) {


            Location driverLocation = order.getCurrentLocation();


            Crew crew = order.getCrew();


            MapPoint timeRequestMapPoint = null;
            MapPoint timeRequestLocation = null;


            if (driverLocation != null && driverLocation.getLatitude() != 0 &&
                    driverLocation.getLongitude() != 0) {
                timeRequestMapPoint = new MapPoint();
                timeRequestMapPoint.setLatitude(
                        driverLocation.getLatitude());
                timeRequestMapPoint.setLongitude(
                        driverLocation.getLongitude());

            } else if (crew != null) {
                timeRequestMapPoint = new MapPoint();
                timeRequestMapPoint.setLatitude(
                        crew.getLatitude());
                timeRequestMapPoint.setLongitude(
                        crew.getLongitude());
            }


            Location lastLocation = LocationProvider.getInstance().getLastLocation();

            if (lastLocation != null) {
                timeRequestLocation = new MapPoint();

                timeRequestLocation.setLatitude(
                        lastLocation.getLatitude());

                timeRequestLocation.setLongitude(
                        lastLocation.getLongitude());
            }

            AddressAfterCreating departureAddress = order.getSourceStop();

            if (departureAddress != null) {
                departurePoint = new MapPoint();
                departurePoint.setLatitude(
                        departureAddress.getLatitude());
                departurePoint.setLongitude(
                        departureAddress.getLongitude());
            }

            // The radius is the larger of two distances in meters, driver to departure and driver
            // to user, and an unavailable distance counts as 0. Driver to departure 800 and driver
            // to user 1200 give 1200.
            float[] distResults1 = new float[1];
            if (timeRequestMapPoint != null && timeRequestMapPoint.isValid() && departurePoint != null && departurePoint.isValid()) {
                Location.distanceBetween(timeRequestMapPoint.getLatitude(), timeRequestMapPoint.getLongitude(),
                        departurePoint.getLatitude(), departurePoint.getLongitude(), distResults1);
            }

            float[] distResults2 = new float[1];
            if (timeRequestMapPoint != null && timeRequestMapPoint.isValid() && timeRequestLocation != null && timeRequestLocation.isValid()) {
                Location.distanceBetween(timeRequestMapPoint.getLatitude(), timeRequestMapPoint.getLongitude(),
                        timeRequestLocation.getLatitude(), timeRequestLocation.getLongitude(), distResults2);
            }

            double radius = Math.max(
                    distResults1[0],
                    distResults2[0]
            );

            // A positive radius needs a driver point, so it is non-null below. Twenty points from
            // LocationUtils.destinationPoint at that radius are framed with the camera on the
            // driver.
            if (radius > 0) {

                List<MapPoint> points = new ArrayList<>();

                if (timeRequestMapPoint.isValid()) {
                    for (int i = 0; i < 20; i++) {
                        Location aLocation = new Location("");
                        aLocation.setLatitude(timeRequestMapPoint.getLatitude());
                        aLocation.setLongitude(timeRequestMapPoint.getLongitude());
                        Location point = LocationUtils.destinationPoint(aLocation, radius);
                        if (point != null) {
                            points.add(new MapPoint(point.getLatitude(), point.getLongitude()));
                        }
                    }
                }

                if (!points.isEmpty()) {
                    MapPoint[] pointArray = points.toArray(new MapPoint[points.size()]);

                    if (timeRequestMapPoint.isValid()) {

                        center = new LatLng(timeRequestMapPoint.getLatitude(), timeRequestMapPoint.getLongitude());
                        MapPoint mapPoint = new MapPoint(center.latitude, center.longitude);

                        moveCameraTo(mapPoint);
                        drawRoute(mapPoint, pointArray);

                    }

                }

            } else {
                // отображение адреса подачи и геопозиции

                List<MapPoint> points = new ArrayList<>();

                if (departurePoint != null && departurePoint.isValid()) {
                    points.add(departurePoint);
                }

                if (timeRequestLocation != null && timeRequestLocation.isValid()) {
                    points.add(timeRequestLocation);
                }

                if (!points.isEmpty()) {
                    MapPoint[] pointArray;

                    if (points.size() == 1) {
                        MapPoint positionPoint = points.get(0);
                        if (positionPoint != null) {
                            setSingleLocation(positionPoint, mapVisible);
                        }
                    } else {

                        pointArray = points.toArray(new MapPoint[points.size()]);
                        center = LocationUtils.center(pointArray);

                        if (center != null) {

                            MapPoint mapPoint = new MapPoint(center.latitude, center.longitude);

                            moveCameraTo(mapPoint);
                            drawRoute(mapPoint, pointArray);
                        }
                    }

                }
            }

        } else {
            // Заказ из истории заказов
            OrdersHistoryItem ordersHistoryItem = AppState.getInstance().getHistoryItem();

            // Without a current order, the history item and the stored AppState position take the
            // place of the driver; the position counts only when both coordinates are non-zero and
            // the item has details.
            Location dispatchLocation = AppState.getInstance().getPositionLocation();

            HistoryItemDetails historyItemDetails = null;

            if (ordersHistoryItem != null) {
                historyItemDetails = ordersHistoryItem.getHistoryItemDetails();
            }

            MapPoint timeRequestMapPoint = null;

            if (dispatchLocation != null && dispatchLocation.getLatitude() != 0 &&
                    dispatchLocation.getLongitude() != 0 && historyItemDetails != null) {
                timeRequestMapPoint = new MapPoint();
                timeRequestMapPoint.setLatitude(
                        dispatchLocation.getLatitude());
                timeRequestMapPoint.setLongitude(
                        dispatchLocation.getLongitude());
            }

            AddressAfterCreating departureAddress = null;

            if (ordersHistoryItem != null) {

                departureAddress = ordersHistoryItem.getDepartureAddress();

                if (departureAddress != null) {
                    departurePoint = new MapPoint();
                    departurePoint.setLatitude(
                            departureAddress.getLatitude());
                    departurePoint.setLongitude(
                            departureAddress.getLongitude());
                }
            }

            float[] distResults1 = new float[1];
            if (timeRequestMapPoint != null && timeRequestMapPoint.isValid() &&
                    departurePoint != null && departurePoint.isValid()) {
                Location.distanceBetween(timeRequestMapPoint.getLatitude(), timeRequestMapPoint.getLongitude(),
                        departurePoint.getLatitude(), departurePoint.getLongitude(), distResults1);
            }

            // Only the distance from the position to the history departure is used; with a zero
            // radius nothing moves.
            double radius = distResults1[0];

            if (radius > 0) {

                List<MapPoint> points = new ArrayList<>();

                if (timeRequestMapPoint.isValid()) {
                    for (int i = 0; i < 20; i++) {
                        Location aLocation = new Location("");
                        aLocation.setLatitude(timeRequestMapPoint.getLatitude());
                        aLocation.setLongitude(timeRequestMapPoint.getLongitude());
                        Location point = LocationUtils.destinationPoint(aLocation, radius);
                        if (point != null) {
                            points.add(new MapPoint(point.getLatitude(), point.getLongitude()));
                        }
                    }
                }

                if (!points.isEmpty()) {
                    MapPoint[] pointArray = points.toArray(new MapPoint[points.size()]);

                    if (timeRequestMapPoint.isValid()) {
                        center = new LatLng(timeRequestMapPoint.getLatitude(), timeRequestMapPoint.getLongitude());
                        MapPoint mapPoint = new MapPoint(center.latitude, center.longitude);
                        moveCameraTo(mapPoint);
                        drawRoute(mapPoint, pointArray);
                    }
                }
            }
        }
    }

    /**
     * Позиция карты при поиске экипажа
     */
    private void showRippleRoute() {
        // Works only with a created order; its source stop is the departure, and the draft
        // departure is used when the order has none.
        AddressAfterCreating departureAddress = null;

        OrderManager orderManager = OrderManager.getInstance();

        Order order = orderManager.getCurrentOrder();
        OrderDraft order2 = orderManager.getOrderDraft();

        if (order != null) {
            departureAddress = order.getSourceStop();

            if (departureAddress == null && order2 != null) {
                AddressBeforeCreating departure = order2.getDepartureAddress();
                if (departure != null) {
                    departureAddress = new AddressAfterCreating(departure);
                }
            }

            MapPoint[] preliminaryPoints = order.getOptions();
            int crewTypeId = order.getCrewTypeId();

            CrewType tempCrewType = CrewManager.getInstance().getCrewType(crewTypeId);

            boolean crewTypeIsActive = tempCrewType != null &&
                    tempCrewType.isCrewTypeActive();

            // When the crew type is inactive or unknown and the order has two or more route
            // points, the valid points are framed around their center.
            if (!crewTypeIsActive && preliminaryPoints != null && preliminaryPoints.length > 1) {
                final MapPoint[] filteredPoints = filterValidPoints(preliminaryPoints);
                center = LocationUtils.center(filteredPoints);

                if (center != null) {

                    final MapPoint cameraTarget = new MapPoint(center.latitude, center.longitude);

                    final MapPoint[] preliminary = filteredPoints;

                    moveCameraTo(cameraTarget);
                    drawRoute(cameraTarget, preliminary);
                }
            } else {
                // Otherwise the camera shows the departure, animated only when the display state
                // changed since the previous setMarkersDisplayingType call.
                if (departureAddress != null && departureAddress.hasCoordinates()) {
                    MapPoint positionMultiplexedPoint = new MapPoint(departureAddress);
                    showPoint(positionMultiplexedPoint, previousMarkersDisplayingType != markersDisplayingType);
                }
            }
        }
    }

    /**
     * Адреса на карте
     */
    private void showAddressesOnMap() {

        // Skipped while geocoding is off, while AddressStore is disabled, or while it is locked.
        if (!geocodingEnabled) {
            return;
        }

        if (!AddressStore.getInstance().isEnabled()) {
            return;
        }

        if (AddressStore.getInstance().isLocked()) {
            return;
        }

        MapPoint[] routePoints = OrderManager.getInstance().getRoutePoints();

        CrewType crewType = CrewManager.getInstance().getCurrentCrewType();

        boolean crewTypeIsActive = crewType != null && crewType.isCrewTypeActive();

        // With an inactive crew type and no route points, the points are built from getAddresses;
        // entries without an address stay null in the array and are dropped by filterValidPoints.
        if (!crewTypeIsActive && (routePoints == null || routePoints.length == 0)) {
            List<AddressEntry> addresses = getAddresses();

            if (!addresses.isEmpty()) {
                routePoints = new MapPoint[addresses.size()];

                for (int i = 0; i < routePoints.length; i++) {
                    AddressEntry addr = addresses.get(i);
                    if (addr != null && addr.address != null) {
                        routePoints[i] = new MapPoint(addr.address.getLatitude(),
                                addr.address.getLongitude());
                    }
                }
            }
        }

        // As a last resort, the departure alone becomes the single point.
        if (routePoints == null || routePoints.length == 0) {

            AddressBeforeCreating departureAddress = OrderManager.getInstance().getDepartureAddress();

            if (departureAddress != null && departureAddress.hasCoordinates()) {
                routePoints = new MapPoint[]{
                        new MapPoint(departureAddress.getLatitude(), departureAddress.getLongitude())
                };
            }
        }

        if (routePoints != null) {
            // One point is centered without a validity check; more points are filtered, centered
            // and framed, unless the position is fixed.
            if (routePoints.length == 1) {
                setSingleLocation(routePoints[0], true);
            } else {
                final MapPoint[] filteredPoints = filterValidPoints(routePoints);
                center = LocationUtils.center(filteredPoints);

                if (center != null) {
                    if (positionFixed) {
                        return;
                    }

                    final MapPoint cameraTarget = new MapPoint(center.latitude, center.longitude);

                    final MapPoint[] preliminary = filteredPoints;

                    moveCameraTo(cameraTarget);
                    drawRoute(cameraTarget, preliminary);
                }
            }
        }
    }

    /**
     * Null and invalid points are dropped, and the order is kept: [A, null, invalid B, C] gives
     * [A, C]. The result is never null, and an empty array stands for nothing left.
     */
    private MapPoint[] filterValidPoints(final MapPoint[] markers) {
        if (markers != null) {
            final List<MapPoint> points = new ArrayList<>();
            for (final MapPoint point : markers) {
                if (point != null && point.isValid()) {
                    points.add(point);
                }
            }

            if (!points.isEmpty()) {
                return points.toArray(new MapPoint[points.size()]);
            }
        }
        return new MapPoint[0];
    }

    /**
     * Есть ли среди точек хотя бы две соседние различные
     */
    private boolean hasDistinctPoints(MapPoint[] points) {
        // MapPoint.equals decides: [A, A, B] returns true at B, while [A, A] and any single point
        // return false.
        if (points != null && points.length > 1) {
            MapPoint previous = null;
            for (MapPoint point : points) {
                if (previous != null && !previous.equals(point)) {
                    return true;
                }
                previous = point;
            }
        }
        return false;
    }

    /**
     * A null event or a missing position on either side counts as different.
     */
    protected boolean haveSameCoordinates(MapEvent mapEvent1, MapEvent mapEvent2) {

        if (mapEvent1 == null || mapEvent2 == null) {
            return false;
        }

        LatLng crewLatLng1 = mapEvent1.getLatLng();
        LatLng crewLatLng2 = mapEvent2.getLatLng();
        if (crewLatLng1 == null || crewLatLng2 == null) {
            return false;
        }

        // Double.compare demands exact equality; it treats two NaN values as equal and 0.0 as
        // different from -0.0.
        return Double.compare(crewLatLng1.latitude, crewLatLng2.latitude) == 0 &&
                Double.compare(crewLatLng1.longitude, crewLatLng2.longitude) == 0;
    }

    /**
     * Рабочий адрес в заказе спецтранспорта
     *
     * @return адрес отображения
     */
    private AddressAfterCreating getWorkAddress() {
        // The first address of the current special-transport bundle, or null when there is no
        // bundle or no address.
        OrderBundle orderBundle =
                SpecialTransportOrderManager.getInstance().getCurrentBundle();

        if (orderBundle == null) {
            return null;
        }

        List<AddressAfterCreating> addresses = orderBundle.getAddresses();
        if (addresses != null && !addresses.isEmpty()) {
            return addresses.get(0);
        }
        return null;
    }

    /**
     * Integer.equals compares ids by value, so two boxed ids with the same number match even when
     * they are distinct objects.
     */
    protected boolean containsMarkerOfSameId(final List<MapEvent> markers, final MapEvent mapEvent) {
        if (markers == null || mapEvent == null) {
            return false;
        }

        for (final MapEvent listedMarker : markers) {
            if (listedMarker != null && listedMarker.getId() != null &&
                    listedMarker.getId().equals(mapEvent.getId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false while markersDisplayingType is not set. Marker clicks are passed on only in
     * the listed crew and address states.
     */
    private boolean isMarkerTypeDisplayed(MapEvent mapEvent) {

        return mapEvent != null && markersDisplayingType != null &&
                (markersDisplayingType.equals(MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS)
                        || markersDisplayingType.equals(MarkersDisplayType.MAIN_SCREEN_CREWS)
                        || markersDisplayingType.equals(MarkersDisplayType.PRE_SCREEN_CREWS)
                        || markersDisplayingType.equals(MarkersDisplayType.WORK_ADDRESS_WITH_ASSIGNED_TECH)
                        || markersDisplayingType.equals(MarkersDisplayType.RIPPLE_ANIMATION)
                        || markersDisplayingType.equals(MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS)
                        || markersDisplayingType.equals(MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS)
                );
    }

    /**
     * Подписка на выбор маркеров
     */
    protected void subscribeToAddresses() {
        // Each call adds another subscription to compositeDisposable; stopAnimations removes them
        // all.
        io.reactivex.disposables.Disposable addressesDisposable = addressesSubject
                .filter(mapEvent -> isMarkerTypeDisplayed(mapEvent))
                .subscribe(
                        mapEvent -> this.notifyMarkerSelected(mapEvent),
                        throwable -> Logger.getInstance().logException(throwable)
                );

        compositeDisposable.add(addressesDisposable);
    }

    /**
     * Обработка клика по маркеру
     * @param mapEvent объект, обрабатывающий маркер
     *
     */
    private void notifyMarkerSelected(final MapEvent mapEvent) throws Exception {
        // The click is dropped when no listener is attached.
        if (listener != null) {
            listener.onMarkerSelected(mapEvent);
        }
    }

    protected boolean isSelectedCrew(MapEvent mapEvent) {

        // Only the main and pre-screen crew states highlight a selected crew.
        if ((markersDisplayingType != MarkersDisplayType.MAIN_SCREEN_CREWS)
                && (markersDisplayingType != MarkersDisplayType.PRE_SCREEN_CREWS)) {
            return false;
        }
        if (mapEvent == null) {
            return false;
        }
        OrderDraft order = OrderManager.getInstance().getOrderDraft();
        if (order == null) {
            return false;
        }
        Crew orderCrew = order.getCrew();
        if (orderCrew == null) {
            return false;
        }

        // The draft crew's id is compared with the marker id; a missing draft, crew or id gives
        // false.
        final Integer crewId = mapEvent.getId();
        if (crewId == null) {
            return false;
        }

        return (orderCrew.getId() == crewId);
    }

    protected boolean isLocationMarker(MapEvent mapEvent) {
        if (mapEvent == null) {
            return false;
        }

        // True only for ids -101 and -100; a null event or id gives false.
        final Integer markerId = mapEvent.getId();
        if (markerId == null) {
            return false;
        }

        return markerId == -101 || markerId == -100;
    }

    protected boolean isOrderCrewMarker(final MapEvent mapEvent) {
        // Compares the marker id with the created order's crew id; a non-null event must also have
        // a non-null id here, since it is unboxed.
        final Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return false;
        }

        final Crew orderCrew = order.getCrew();
        if (orderCrew == null) {
            return false;
        }

        return mapEvent != null && mapEvent.getId().intValue() == orderCrew.getId();
    }

    protected boolean isRippleAnimationState() {

        return markersDisplayingType != null &&
                markersDisplayingType.equals(MarkersDisplayType.RIPPLE_ANIMATION);
    }

    protected boolean isOrderedCrewState() {
        // Both conditions are needed: a created order and one of the two ordered-crew states.
        final Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return false;
        }

        return markersDisplayingType == MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS ||
                markersDisplayingType == MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
    }

    protected boolean isPaddingSet() {
        // A default padding of 0 always counts as not set; a default of 24 with a map padding of
        // 24 gives true.
        return defaultPadding != 0 &&
                mapPadding == defaultPadding;
    }

    protected boolean isOrderCrewId(int crewId) {
        // The order's crew is preferred, with the selected crew as a fallback; without a created
        // order the result is false.
        final Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            Crew orderCrew = order.getCrew();
            if (orderCrew == null) {
                orderCrew = OrderManager.getInstance().getSelectedCrew();
            }
            if (orderCrew != null) {
                return orderCrew.getId() == crewId;
            }
        }
        return false;
    }

    protected boolean isWithinTimeRange(final Date start, final Date end) {
        // The current time is formatted by DateFormatter before DateUtils checks it against the
        // range.
        return DateUtils.isInRange(DateFormatter.getInstance().format(new Date()), start, end);
    }

    protected Integer getMarkerImageTag(MapEvent mapEvent) {
        List<ImageView> imageViews;
        Object tag;
        // Only the tag of the first image view is read, and it is returned only when it is an
        // Integer.
        if (mapEvent != null && (imageViews = mapEvent.getImageViews()) != null && imageViews.size() > 0) {
            tag = imageViews.get(0).getTag();
        } else {
            tag = null;
        }
        if (tag instanceof Integer) {
            return (Integer) tag;
        }
        return null;
    }

    protected MapEvent findMarkerById(Integer markerId, List<MapEvent> markers) {
        // The first marker whose id equals markerId by value is returned; null entries are
        // skipped.
        if (markers != null && !markers.isEmpty() && markerId != null) {
            for (MapEvent marker : markers) {
                if (marker == null) {
                    continue;
                }
                Integer id = marker.getId();
                if (id != null && id.equals(markerId)) {
                    return marker;
                }
            }
        }
        return null;
    }

    /**
     * Возвращает 1, если точка выходит за верхние границы, -1, если она ниже нижних, иначе 0
     */
    protected int compareToBounds(double upperX, double lowerX, double upperY, double lowerY, double x, double y) {
        // Returns 1 when x exceeds upperX or y exceeds upperY; otherwise -1 only when both x <
        // lowerX and y < lowerY, else 0. With upper (10, 10) and lower (0, 0): (11, 5) gives 1,
        // (-1, -1) gives -1, (-1, 5) gives 0.
        return !(x > upperX) && !(y > upperY) ? x < lowerX && y < lowerY ? -1 : 0 : 1;
    }

    public void cancelAnimation() {
        // Stops marker animations and the refresh timer; the geocoding and click subscriptions
        // stay active.
        clearAnimationsAndMarkers();
        cancelGeocodingTimer();
    }

    public void stopAnimations() {
        // Also clears compositeDisposable, ending the geocoding and click subscriptions;
        // CompositeDisposable.clear, unlike dispose, lets initMapViews subscribe again later.
        cancelAnimation();

        if (compositeDisposable != null) {
            compositeDisposable.clear();
        }
    }

    public void onPause() {
    }

    public void enableCameraUpdates() {
        // Lets showDefaultPosition and showAddressesOnMap move the camera again.
        geocodingEnabled = true;
    }

    protected void notifyMapTouched() {
        // Touches outside PRE_SCREEN_CREWS are not reported.
        if (listener != null && markersDisplayingType == MarkersDisplayType.PRE_SCREEN_CREWS) {
            listener.onMapTouched();
        }
    }

    public void setShouldUseGeocoding(boolean shouldUseGeocoding) {
        // Must be called before initMapViews, the only place that reads it.
        this.shouldUseGeocoding = shouldUseGeocoding;
    }

    public void setShouldUseCoordinatesCorrection(boolean shouldUseCoordinatesCorrection) {
        this.shouldUseCoordinatesCorrection = shouldUseCoordinatesCorrection;
    }

    public void setUserInteracted(boolean userInteracted) {
        this.userInteracted = userInteracted;
    }

    /**
     * Получение средней точки между двумя касаниями
     *
     * @return Средняя точка или null
     */
    protected Point getTouchEventMiddlePoint() {
        // Needs exactly two pointers. Integer averaging truncates: (100, 200) and (151, 301) give
        // (125, 250). MotionEvent throws IllegalArgumentException for a bad pointer index, and
        // that case returns null.
        if (lastTouchEvent != null && lastTouchEvent.getPointerCount() == 2) {
            Point pointOne = new Point();
            Point pointTwo = new Point();
            Point center = new Point();

            try {
                pointOne.x = (int) lastTouchEvent.getX(0);
                pointOne.y = (int) lastTouchEvent.getY(0);

                pointTwo.x = (int) lastTouchEvent.getX(1);
                pointTwo.y = (int) lastTouchEvent.getY(1);

                center.x = (pointOne.x + pointTwo.x) / 2;
                center.y = (pointOne.y + pointTwo.y) / 2;
                return center;
            } catch (IllegalArgumentException ignore) {
                return null;
            }
        }
        return null;
    }

    protected Bitmap getSelectionBitmap() {
        // The selected-crew background is tinted with the accent color and converted to a bitmap;
        // a missing drawable gives null.
        Drawable drawable = GraphicsUtils.getTintedDrawable(R.drawable.ic_selected_crew_background,
                R.color.accent);
        if (drawable != null) {
            return GraphicsUtils.drawableToBitmap(drawable);
        }
        return null;
    }

    protected abstract boolean isMapInitialized();

    @Override
    protected boolean isViewLaidOut() {
        // The base layout treats the view as laid out once the concrete map reports that it is
        // initialized.
        return isMapInitialized();
    }

    public void refresh() {
        refreshView();
    }

    @Override
    public void refreshView() {
        // Does nothing until the map is initialized and markUserInteracted has been called; then
        // the markers are rebuilt before the camera is moved.
        if (isViewLaidOut() && interacted) {
            updateMarkersForStateInternal();
            processInitiatingState();
        }
    }

    public void markUserInteracted() {
        interacted = true;
    }

    /**
     * Подписки на перемещения камеры и выбор маркеров
     */
    public void initMapViews() {
        // Colors come first; the geocoding pipeline is built only when shouldUseGeocoding is set;
        // each call adds a click subscription and replaces callbackHost.
        initColors();

        if (shouldUseGeocoding) {
            subscribeToPinMoves();
            subscribeToCameraMoves();
        }

        subscribeToAddresses();
        callbackHost = new CallbackHost();
    }

    private void initColors() {
        int color;
        int alpha;
        // The accent gets alpha 40 when its brightness is below 127, otherwise 70.
        // setAlphaComponent only replaces the top byte: 40 is 0x28 and 70 is 0x46, so the accent
        // 0xFF3366CC becomes 0x463366CC.
        if (GraphicsUtils.getBrightness(androidx.core.content.ContextCompat.getColor(getContext(), R.color.accent)) < 127) {
            color = getResources().getColor(R.color.accent);
            alpha = 40;
        } else {
            color = getResources().getColor(R.color.accent);
            alpha = 70;
        }
        pressedColor = androidx.core.graphics.ColorUtils.setAlphaComponent(color, alpha);
        transparentColor = androidx.core.graphics.ColorUtils.setAlphaComponent(pressedColor, 0);
    }

    public void cancelGeocodingTimer() {
        // The field is reset to null so that startGeocodingTimer can start a new timer.
        if (geocodeTimerDisposable != null && !geocodeTimerDisposable.isDisposed()) {
            geocodeTimerDisposable.dispose();
            geocodeTimerDisposable = null;
        }
    }

    /**
     * Периодическое обновление маркеров каждые 3 секунды
     */
    private void startGeocodingTimer() {
        // At most one timer runs. The first tick comes after 3 s, ticks arrive while the main
        // thread is busy are dropped, and each tick rebuilds the markers for the current state;
        // the ordered, departure, driver and order-edit states cancel the timer.
        if (geocodeTimerDisposable == null) {
            geocodeTimerDisposable = io.reactivex.Flowable.interval(3000L, TimeUnit.MILLISECONDS).onBackpressureDrop().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(tick -> onGeocodingTimerTick(tick), Logger.getInstance()::logException);
        }
    }

    private void onGeocodingTimerTick(final Long tick) throws Exception {
        // The tick count plays no part; each tick is a full state redraw.
        updateMarkersForState();
    }

    private void showRippleMarkers() {
        // The crew tab is reset and crews are flagged for update. A created order uses its own
        // addresses; otherwise the draft is drawn. Then the hook runs and the refresh timer
        // starts.
        selectedListTab = null;
        needToUpdateCrews = true;
        if (OrderManager.getInstance().getCurrentOrder() != null) {
            updateMarkers();
        } else {
            showPreliminaryMarkers();
        }
        onAddressReady();
        startGeocodingTimer();
    }

    private void showOrderEditMarkers() {
        // The timer is stopped, the map is cleared down to the user's position, and the edit pins
        // are drawn by a second showMarkers call.
        cancelGeocodingTimer();
        showChatMarkers();
        updateOrderEditMarkers();
    }

    private void showOrderedArrivalMarkers() {
        Crew orderCrew = null;
        selectedListTab = null;
        List<MapEvent> markers = new ArrayList<>();
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        Crew selectedCrew = orderManager.getSelectedCrew();
        AddressBeforeCreating draftArrival = orderManager.getOrderDraft().getArrivalAddress();
        Crew currentOrderCrew = order != null ? order.getCrew() : null;
        AddressAfterCreating arrivalAddress = order != null ? order.getDestinationStop() : null;

        // A hidden crew removes both the order's crew and the selected crew; otherwise the order's
        // crew is preferred, with the selected crew as a fallback.
        if (orderManager.isCrewHidden()) {
            selectedCrew = null;
        } else {
            orderCrew = currentOrderCrew;
        }

        if (orderCrew != null && orderCrew.hasCoordinates()) {
            markers.add(MapEventFactory.createOrderedCrewEvent(orderCrew));
        } else if (selectedCrew != null && selectedCrew.hasCoordinates()) {
            markers.add(MapEventFactory.createOrderedCrewEvent(selectedCrew));
        }

        // The destination comes from the created order, then from the draft arrival with
        // coordinates. With neither, a MapSettings default pin is added only when there is no crew
        // with coordinates.
        if (arrivalAddress != null && arrivalAddress.hasCoordinates()) {
            markers.add(new MapEvent(arrivalAddress, false));
        } else if (draftArrival == null || !draftArrival.hasCoordinates()) {
            if (orderCrew == null || !orderCrew.hasCoordinates()) {
                AddressBeforeCreating defaultAddress = new AddressBeforeCreating();
                fillCoordinates(defaultAddress);
                markers.add(new MapEvent(defaultAddress, false));
            }
        } else {
            markers.add(new MapEvent(draftArrival, false));
        }

        if (SpecialTransportSettings.getInstance().isEnabled()) {
            List<RoadEvent> roadEvents = SpecialTransportSettings.getInstance().getRoadEvents();
            if (!roadEvents.isEmpty()) {
                List<MapEvent> events = MapEventFactory.createRoadEvents(roadEvents);
                if (!events.isEmpty()) {
                    markers.addAll(events);
                }
            }
        }

        if (!markers.isEmpty()) {
            clearAnimationsAndMarkers();
            // The list flag is true only on the first redraw after it was set, then it is cleared.
            showMarkers(markers, needToUpdateCrews);
            needToUpdateCrews = false;
        }
        cancelGeocodingTimer();
    }

    private void showOrderedDepartureMarkers() {
        Crew orderCrew = null;
        selectedListTab = null;
        List<MapEvent> markers = new ArrayList<>();
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        Crew selectedCrew = orderManager.getSelectedCrew();
        OrderDraft orderDraft = orderManager.getOrderDraft();
        Crew currentOrderCrew = order != null ? order.getCrew() : null;
        AddressAfterCreating departureAddress = order != null ? order.getSourceStop() : null;

        if (orderManager.isCrewHidden()) {
            selectedCrew = null;
        } else {
            orderCrew = currentOrderCrew;
        }

        if (orderCrew != null && orderCrew.hasCoordinates()) {
            markers.add(MapEventFactory.createOrderedCrewEvent(orderCrew));
        } else if (selectedCrew != null && selectedCrew.hasCoordinates()) {
            markers.add(MapEventFactory.createOrderedCrewEvent(selectedCrew));
        }

        // The order's departure is always added, and without coordinates it first gets the
        // MapSettings default written into it; the draft departure is added even without
        // coordinates.
        if (departureAddress != null) {
            if (!departureAddress.hasCoordinates()) {
                fillCoordinates(departureAddress);
            }
            markers.add(new MapEvent(departureAddress, true));
        } else if (orderDraft != null && orderDraft.getDepartureAddress() != null) {
            AddressBeforeCreating draftDeparture = orderDraft.getDepartureAddress();
            markers.add(new MapEvent(draftDeparture, true));
        }

        if (SpecialTransportSettings.getInstance().isEnabled()) {
            List<RoadEvent> roadEvents = SpecialTransportSettings.getInstance().getRoadEvents();
            if (!roadEvents.isEmpty()) {
                List<MapEvent> events = MapEventFactory.createRoadEvents(roadEvents);
                if (!events.isEmpty()) {
                    markers.addAll(events);
                }
            }
        }

        if (!markers.isEmpty()) {
            clearAnimationsAndMarkers();
            showMarkers(markers, needToUpdateCrews);
            needToUpdateCrews = false;
        }
        cancelGeocodingTimer();
    }

    private void showOrdersHistoryMarkers() {
        OrdersHistoryItem historyItem = AppState.getInstance().getHistoryItem();

        if (historyItem == null) {
            return;
        }

        List<AddressEntry> entries = new ArrayList<>();

        AddressAfterCreating departureAddress = historyItem.getDepartureAddress();
        List<AddressAfterCreating> stopsAddress = historyItem.getStopsAddress();
        AddressAfterCreating arrivalAddress = historyItem.getArrivalAddress();

        if (departureAddress != null && departureAddress.hasCoordinates()) {
            entries.add(new AddressEntry(new AddressBeforeCreating(departureAddress), 0));
        }

        if (!stopsAddress.isEmpty()) {
            for (AddressAfterCreating stop : stopsAddress) {
                if (stop != null && stop.hasCoordinates()) {
                    AddressBeforeCreating stopAddress = new AddressBeforeCreating(stop);
                    entries.add(new AddressEntry(stopAddress, 2));
                }
            }
        }

        if (arrivalAddress != null && arrivalAddress.hasCoordinates()) {
            // The arrival is passed with 3 in ORDERS_HISTORY and with 4 in ORDERS_HISTORY_DETAIL.
            entries.add(new AddressEntry(new AddressBeforeCreating(arrivalAddress),
                    markersDisplayingType == MarkersDisplayType.ORDERS_HISTORY ? 3 : 4));
        }

        if (!entries.isEmpty()) {
            // No crews are passed; the draft crew goes in only while OrderManager shows the crew,
            // and the recorded track is appended as a route.
            Crew draftCrew = OrderManager.getInstance().getOrderDraft().getCrew();
            List<MapEvent> markers = MapEventFactory.buildMarkerList(null, entries,
                    !OrderManager.getInstance().isShowingCrew() ? null : draftCrew, false);

            List<MapPoint> orderTrack = historyItem.getOrderTrack();
            if (orderTrack != null && !orderTrack.isEmpty()) {
                MapPoint[] trackPoints = new MapPoint[orderTrack.size()];
                orderTrack.toArray(trackPoints);
                markers.add(MapEventFactory.createRouteEvent(trackPoints));
            }
            showMarkers(markers, true);
        }
    }

    private void showSpecialTransportMarkers() {
        OrderInfo selectedStatus = SpecialTransportOrderManager.getInstance().getSelectedStatus();
        List<MapEvent> markers = new ArrayList<>();
        AddressAfterCreating statusAddress;
        MapEvent addressEvent;

        // The address of the selected status is added when it has coordinates.
        if (selectedStatus != null && (statusAddress = selectedStatus.getAddress()) != null
                && statusAddress.hasCoordinates()) {
            addressEvent = new MapEvent(statusAddress, true);
            markers.add(addressEvent);
        } else {
            addressEvent = null;
        }

        BundleDetails bundleDetails = SpecialTransportOrderManager.getInstance().getPreviousOrder();
        if (bundleDetails != null && bundleDetails.getRoutePoints() != null) {
            MapPoint[] routePoints = bundleDetails.getRoutePoints();
            markers.add(MapEventFactory.createRouteEvent(routePoints));

            // Both are shown when the route has distinct neighbouring points; otherwise only the
            // address. Without route points nothing is drawn, even when the address is known.
            if (hasDistinctPoints(routePoints)) {
                showMarkers(markers, true);
            } else if (addressEvent != null) {
                List<MapEvent> singleMarker = new ArrayList<>();
                singleMarker.add(addressEvent);
                showMarkers(singleMarker, true);
            }
        }
    }

    private void showWorkAddressMarkers() {
        List<MapEvent> markers = new ArrayList<>();

        AddressAfterCreating workAddress = getWorkAddress();
        // The work address and the crew of each bundle order with coordinates; nothing is cleared
        // first.
        if (workAddress != null) {
            markers.add(new MapEvent(workAddress, true));
        }

        List<BundleDetails> orders = SpecialTransportOrderManager.getInstance().getCurrentBundleOrders();
        if (!orders.isEmpty()) {
            for (BundleDetails bundleDetails : orders) {
                if (bundleDetails != null) {
                    Crew crew = bundleDetails.getCrew();
                    if (crew != null && crew.hasCoordinates()) {
                        MapEvent crewEvent = MapEventFactory.createSpecialTransportCrewEvent(crew);
                        if (crewEvent != null) {
                            markers.add(crewEvent);
                        }
                    }
                }
            }
        }

        if (SpecialTransportSettings.getInstance().isEnabled()) {
            List<RoadEvent> roadEvents = SpecialTransportSettings.getInstance().getRoadEvents();
            if (!roadEvents.isEmpty()) {
                List<MapEvent> events = MapEventFactory.createRoadEvents(roadEvents);
                if (!events.isEmpty()) {
                    markers.addAll(events);
                }
            }
        }

        if (!markers.isEmpty()) {
            showMarkers(markers, true);
        }
    }

    private void showDriverLocationMarkers() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        MapEvent departureEvent = null;
        List<MapEvent> markers;

        if (order != null) {
            Location crewLocation = order.getCurrentLocation();
            MapEvent crewEvent;

            // A fresh Crew is placed at the order's current location, with the order crew's id and
            // car info, so the marker keeps the order crew's identity at the newer position.
            if (crewLocation != null && crewLocation.getLatitude() != 0.0 && crewLocation.getLongitude() != 0.0) {
                Crew orderCrew = order.getCrew();
                if (orderCrew != null) {
                    Crew movedCrew = new Crew();
                    movedCrew.updateLatitude(crewLocation.getLatitude());
                    movedCrew.updateLongitude(crewLocation.getLongitude());
                    movedCrew.setId(orderCrew.getId());
                    movedCrew.setCarInfo(orderCrew.getCarInfo());
                    if (movedCrew.hasCoordinates()) {
                        crewEvent = MapEventFactory.createOrderedCrewEvent(movedCrew);
                    } else {
                        crewEvent = null;
                    }
                } else {
                    crewEvent = null;
                }
            } else {
                Crew orderCrew = order.getCrew();
                if (orderCrew != null && orderCrew.hasCoordinates()) {
                    crewEvent = MapEventFactory.createOrderedCrewEvent(orderCrew);
                } else {
                    crewEvent = null;
                }
            }

            Location lastLocation = LocationProvider.getInstance().getLastLocation();
            MapEvent selfLocation;
            // The user's position is added only when both coordinates are non-zero.
            if (lastLocation != null && lastLocation.getLatitude() != 0.0 && lastLocation.getLongitude() != 0.0) {
                selfLocation = createLocationMarker(lastLocation);
            } else {
                selfLocation = null;
            }

            AddressAfterCreating departureAddress = order.getSourceStop();
            if (departureAddress != null && departureAddress.hasCoordinates()) {
                departureEvent = new MapEvent(departureAddress, true);
            }

            markers = new ArrayList<>();
            if (crewEvent != null) {
                markers.add(crewEvent);
            }
            if (selfLocation != null) {
                markers.add(selfLocation);
            }
            if (departureEvent != null) {
                markers.add(departureEvent);
            }
            // With no marker at all, the map and the timer are left untouched.
            if (markers.isEmpty()) {
                return;
            }
        } else {
            OrdersHistoryItem historyItem = AppState.getInstance().getHistoryItem();
            Location positionLocation = AppState.getInstance().getPositionLocation();
            if (positionLocation == null) {
                return;
            }

            HistoryItemDetails historyItemDetails;
            if (historyItem != null) {
                historyItemDetails = historyItem.getHistoryItemDetails();
            } else {
                historyItemDetails = null;
            }

            MapEvent crewEvent;
            if (positionLocation.getLatitude() != 0.0 && positionLocation.getLongitude() != 0.0
                    && historyItemDetails != null) {
                // The history crew takes the order id as its id; the cast from long to int keeps
                // only the low 32 bits.
                Crew historyCrew = new Crew();
                historyCrew.setCarInfo(historyItemDetails.getCarInfo());
                historyCrew.updateLatitude(positionLocation.getLatitude());
                historyCrew.updateLongitude(positionLocation.getLongitude());
                historyCrew.setId((int) historyItem.getOrderId());
                if (historyCrew.hasCoordinates()) {
                    crewEvent = MapEventFactory.createHistoryCrewEvent(historyCrew);
                } else {
                    crewEvent = null;
                }
            } else {
                crewEvent = null;
            }

            if (historyItem != null) {
                AddressAfterCreating departureAddress = historyItem.getDepartureAddress();
                if (departureAddress != null && departureAddress.hasCoordinates()) {
                    departureEvent = new MapEvent(departureAddress, true);
                }
            }

            markers = new ArrayList<>();
            if (crewEvent != null) {
                markers.add(crewEvent);
            }
            if (departureEvent != null) {
                markers.add(departureEvent);
            }
            if (markers.isEmpty()) {
                return;
            }
        }
        // The timer is stopped only when there is something to show.
        cancelGeocodingTimer();
        showMarkers(markers, true);
    }

    @Override
    protected void onAttachedToWindow() {
        // The hook runs after the superclass has handled the attach.
        super.onAttachedToWindow();
        onAttachedToWindowHook();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only the refresh timer is stopped on detach; the geocoding and click subscriptions stay
        // until stopAnimations or cancelCameraMoves.
        cancelGeocodingTimer();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only the first layout acts: without a pending referral it runs processInitiatingState,
        // and the state always ends as AFTER_FIRST_INITIATING, so later layouts do nothing here.
        if (initiatingState.equals(InitiatingState.FIRST_INITIATING)) {
            if (!ReferralManager.getInstance().hasReferral()) {
                processInitiatingState();
            }
            initiatingState = InitiatingState.AFTER_FIRST_INITIATING;
        }
    }

    public void setDisplayType(DisplayType state) {
        this.displayType = state;
    }

    public void setFavoriteAddressEditListener(SuggestedAddressesView.FavoriteAddressEditListener listener) {
        this.favoriteAddressEditListener = listener;
    }

    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
    }

    /**
     * Остановка слушателей геокодинга
     */
    public void cancelCameraMoves() {
        // The disposed subscription lets a later subscribeToCameraMoves subscribe again.
        if (geocodeDisposable != null && !geocodeDisposable.isDisposed()) {
            geocodeDisposable.dispose();
        }
    }

    public void setCanGeocodeFromCurrentPosition(boolean canGeocodeFromCurrentPosition) {
        this.canGeocodeFromCurrentPosition = canGeocodeFromCurrentPosition;
    }

    /**
     * Изменение флага поиска адреса по позиции камеры
     *
     * @param canGeocodeFromMapPosition Флаг поиска адреса по позиции камеры
     */
    public void setCanGeocodeFromMapPosition(boolean canGeocodeFromMapPosition) {
        // Also raised by a stale geocoding result and cleared after each processed one.
        this.canGeocodeFromMapPosition = canGeocodeFromMapPosition;
    }

    public boolean isCanGeocodeAny() {
        // True when either permission is set.
        return canGeocodeFromCurrentPosition || canGeocodeFromMapPosition;
    }

    public abstract void resetMapState();

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setAddressTypeToSelectByMoving(AddressRole addressTypeToSelectByMoving) {
        this.addressTypeToSelectByMoving = addressTypeToSelectByMoving;
    }

    /**
     * Задает координаты экипажа текущего заказа
     *
     * @param lat широта
     * @param lng долгота
     */
    protected void setOrderCrewCoordinates(double lat, double lng) {
        // Changes the crew object of the created order in place; without an order or a crew
        // nothing happens.
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder != null) {
            Crew crew = currentOrder.getCrew();
            if (crew != null) {
                crew.updateLatitude(lat);
                crew.updateLongitude(lng);
            }
        }
    }


    public void setNeedToUpdateCrews(boolean needToUpdateCrews) {
        this.needToUpdateCrews = needToUpdateCrews;
    }

    public void setNeedToAnimateAfterGeocoding(boolean needToAnimateAfterGeocoding) {
        // Affects only the next stored geocoded address; applyGeocodedPoint restores the flag to
        // true afterwards.
        this.needToAnimateAfterGeocoding = needToAnimateAfterGeocoding;
    }

    public void setSelectedListTab(CrewFilter selectedListTab) {
        this.selectedListTab = selectedListTab;
    }

    public void setMapInitialPosition(MapPoint mapInitialPosition) {
        this.mapInitialPosition = mapInitialPosition;
    }

    public void setUpdatedOrderWorkCopy(OrderDetails updatedOrderWorkCopy) {
        this.updatedOrderWorkCopy = updatedOrderWorkCopy;
    }

    public OrderDetails getUpdatedOrderWorkCopy() {
        return updatedOrderWorkCopy;
    }

    public void markCameraMoveTime() {
        // A geocoded result is stored only when its created time equals this value, so calling
        // this again while a request is running makes that request's result stale.
        lastCameraMoveTime = System.currentTimeMillis(); }

    public void setMapVisible(boolean mapVisible) {
        // Read as the move flag when showDriverLocationRoute centers on a single point.
        this.mapVisible = mapVisible;
    }
}
