/*
 * Shows the app's map on the Google Maps SDK. initMapViews hosts a SupportMapFragment, and when
 * the map arrives asynchronously, onMapReady sets up UI settings, camera listeners, zoom limits
 * and the custom gesture detectors. showMarkers matches incoming MapEvent lists against the
 * markers held in crewMarkers: it removes stale markers, updates existing ones and creates new
 * ones. Crew markers move along their queued CrewEvent positions through chained ValueAnimators
 * tracked in markerAnimators. dispatchTouchEvent routes one-finger input to a double-tap zoom
 * driven by a 5 ms timer and two-finger input to a pinch handler that issues zoomBy steps. Camera
 * idle publishes the point under the pin through markersSubject, and marker clicks publish their
 * MapEvent through addressesSubject.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import io.reactivex.Flowable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.address.AddressStore;
import ru.zenrenix.taxophone.crew.cache.CrewCache;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.map.MapSettings;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.referral.ReferralManager;
import ru.zenrenix.taxophone.core.roadevents.SpecialTransportSettings;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewEvent;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.utils.LocationUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.view.MarkerView;
import ru.zenrenix.taxophone.view.view.base.TwoFingerGestureDetector;
import ru.zenrenix.taxophone.view.view.markers.styles.MarkerStyles;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapCameraView;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapEvent;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;
import ru.zenrenix.taxophone.view.view.order_edit_state.MarkersDisplayType;

public class GoogleMapView extends AbstractMapView {

    /**
     * Registry of every marker on the map and the MapEvent it shows; lookups, updates, animations
     * and removals all go through it. Its initial capacity is taken from the crew cache's state
     * count.
     */
    private final HashMap<Marker, MapEvent> crewMarkers;
    /**
     * Pulse circles added by onAddressReady that have not yet finished. It is a copy-on-write
     * list, so updateMarkers iterates a snapshot while animator listeners remove circles from it.
     */
    private final CopyOnWriteArrayList<Circle> pulseCircles = new CopyOnWriteArrayList<>();
    /**
     * The animator currently moving each marker. animateMarker returns early while this animator
     * is running, and the end listener removes the entry only if it still holds that same
     * animator.
     */
    private final HashMap<Marker, ValueAnimator> markerAnimators = new HashMap<>();
    /**
     * Null until onMapReady delivers the map, and set back to null by clearMap; almost every
     * method checks it before touching the map.
     */
    protected GoogleMap googleMap;
    /**
     * Last polyline added by drawRoute(MapCameraView); it is removed before a new one is drawn and
     * on resetMapState.
     */
    private Polyline routePolyline;

    /**
     * Subscription of the 5 ms interval that steps the double-tap zoom; disposed when the target
     * is reached, when a new zoom starts, or when the view is attached to a window again.
     */
    private io.reactivex.disposables.Disposable zoomTimer;

    /**
     * Camera zoom captured when a double-tap zoom starts; moveCameraStep stops once the zoom
     * reaches 1.125 times this value, e.g. a start at 12 stops at 13.5.
     */
    private float zoomAtAnimationStart;
    //Нужно для множественного прикосновения
    private TwoFingerGestureDetector twoFingerDetector;

    /**
     * Only the marker registry is created here; the map itself comes later through initMapViews
     * and the asynchronous onMapReady callback.
     */
    public GoogleMapView(Context context) {
        super(context);
        crewMarkers = new HashMap<>(CrewCache.getInstance().getStateCount());
    }

    /**
     * Проверка условий удаления маркеров
     */
    private void removeFilteredMarkers(List<MapEvent> newItems) {
        // Markers to drop are collected first and removed after the loop, because removing keys
        // from crewMarkers while iterating its key set would throw
        // ConcurrentModificationException.
        final List<Marker> removalList = new ArrayList<>();

        for (Marker key : crewMarkers.keySet()) {
            if (key == null) {
                continue;
            }

            MapEvent eventMarker = crewMarkers.get(key);
            // Entries without an event or an id are never removed by this pass.
            if (eventMarker == null || eventMarker.getId() == null) {
                continue;
            }

            //маркеры, которых нет в новом списке, удаляются; для маркеров с отрицательным id проверяются условия
            if (containsMarkerOfSameId(newItems, eventMarker) &&
                    (eventMarker.getId() < 0 || containsMarkerOfSameId(newItems, eventMarker))) {

                if (eventMarker.getId() >= 0) {
                    continue;
                }

                // The entry in newItems with the same id; it may be null, so the coordinate checks
                // below must handle a missing counterpart.
                MapEvent existingMarker = findMarkerById(eventMarker.getId(), newItems);
                // In this switch, continue keeps the marker and break falls through to removal;
                // any other negative id reaches default and is kept.
                switch (eventMarker.getId()) {
                    case -105:
                        // Id -105 stays while the shift flag is unset and the current time lies
                        // between the event's start and end; otherwise it is removed and the flag
                        // is cleared.
                        if (!SpecialTransportSettings.getInstance().isShiftFlagSet()
                                && isWithinTimeRange(eventMarker.getStartTime(), eventMarker.getEndTime())) {
                            continue;
                        }
                        SpecialTransportSettings.getInstance().setShiftFlag(false);
                        break;
                    case -103:
                        // Id -103 survives only on the main crews screen and only while its
                        // coordinates are unchanged.
                        if (markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS
                                && haveSameCoordinates(eventMarker, existingMarker)) {
                            continue;
                        }
                        break;
                    case -102:
                        // Id -102 is removed when the incoming event with the same id sits at a
                        // different position; otherwise it is kept.
                        if (!containsMarkerOfSameId(newItems, eventMarker) || existingMarker != null
                                && !LocationUtils.isSamePosition(existingMarker.getPosition(), eventMarker.getPosition())) {
                            break;
                        }
                        continue;
                    case -101:
                        // Id -101 is kept only on the main crews screen with unchanged
                        // coordinates; in any other display type it is always removed.
                        if (markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS) {
                            if (!haveSameCoordinates(eventMarker, existingMarker)) {
                                break;
                            }
                            continue;
                        }
                        break;
                    case -100:
                        // Id -100 is removed when it moved. On the main screen it is also removed
                        // when either image tag is missing or the tags differ, so showMarkers
                        // recreates it with the new icon. In other types it is kept unless the
                        // type is ORDERED_CREW_AND_ARRIVAL_ADDRESS or PRE_SCREEN_CREWS.
                        if (!haveSameCoordinates(eventMarker, existingMarker)) {
                            break;
                        }
                        if (markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS) {
                            final Integer existingDrawableId = getMarkerImageTag(existingMarker);
                            final Integer eventDrawableId = getMarkerImageTag(eventMarker);
                            final boolean different = existingDrawableId == null || eventDrawableId == null || !existingDrawableId.equals(eventDrawableId);
                            if (different) {
                                break;
                            }
                            continue;
                        }
                        if (markersDisplayingType != MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS &&
                                markersDisplayingType != MarkersDisplayType.PRE_SCREEN_CREWS) {
                            continue;
                        }
                        break;
                    default:
                        continue;
                }

            }
            removalList.add(key);
        }
        // Removing the key first and then the map object keeps crewMarkers from ever pointing at a
        // marker that is gone from the map.
        for (Marker marker : removalList) {
            crewMarkers.remove(marker);
            marker.remove();
        }
    }

    /**
     * Для создания кругов при поиске адреса будущей поездки
     */
    private CircleOptions createCircleOptions(LatLng center) {
        // The circle starts with zero radius and no stroke; animateCircleRadius grows it and
        // animatePulse fades its fill. Z-index 3 puts it above the route polyline (2) and below
        // negative-id markers (4).
        final CircleOptions markerOptions = new CircleOptions();
        markerOptions.center(center);
        markerOptions.radius(0.0);
        markerOptions.fillColor(pressedColor);
        markerOptions.strokeColor(0);
        markerOptions.zIndex(3.0f);
        return markerOptions;
    }

    /**
     * The icon is made by rendering a MarkerView to a bitmap, with the selection flag taken from
     * shouldDrawSelection; anchor, alpha and z-index are set by showMarkers after the marker is
     * added.
     */
    private MarkerOptions createMarkerOptions(MapEvent mapEvent) {
        LatLng eventPosition = mapEvent.getPosition();
        final MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(eventPosition);
        MarkerView view = createMarkerView(mapEvent, shouldDrawSelection(mapEvent));
        Bitmap bitmap = GraphicsUtils.viewToBitmap(view);

        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));

        return markerOptions;
    }

    /**
     * Turns off map scroll and zoom gestures and cancels any pending re-enable from
     * postEnableGestures, so a delayed runnable cannot turn scrolling back on during a pinch or a
     * double-tap zoom. The UI settings are changed only when scrolling is currently on.
     */
    private void disableMapGestures() {
        gesturesAllowed = false;
        gesturesLocked = true;
        if (enableHandler != null && enableRunnable != null) {
            enableHandler.removeCallbacks(enableRunnable);
            enableHandler = null;
            enableRunnable = null;
        }
        if (googleMap != null && googleMap.getUiSettings().isScrollGesturesEnabled()) {
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
        }
    }

    /**
     * Re-enables scrolling 100 ms later on the calling thread's looper. Each call replaces the
     * handler and runnable fields, so disableMapGestures can cancel only the most recent one.
     */
    private void postEnableGestures() {
        enableHandler = new Handler();
        enableRunnable =  () -> enableScrollGestures();
        enableHandler.postDelayed(enableRunnable, 100L);
    }

    /**
     * Lifecycle of one marker segment from oldEvent to newEvent. onAnimationCancel only sets a
     * flag; onAnimationEnd, which runs after a cancel as well, then decides whether to save the
     * unplayed time or chain the next segment.
     */
    private Animator.AnimatorListener createMarkerAnimatorListener(final Marker marker,
                                                          final CrewEvent oldEvent,
                                                          final CrewEvent newEvent,
                                                          final long duration,
                                                          final ValueAnimator valueAnimator,
                                                          final MapEvent mapEvent,
                                                          final Queue<CrewEvent> eventsQueue) {

        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mapEvent.setAnimationCanceled(false);

                // Debug output is limited to the marker whose event id is 1.
                if(mapEvent.getId() == 1) {
                    Logger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", "animation start");
                }
                // The start time is recorded so a cancel can work out how much of the segment was
                // left unplayed; the remaining duration is cleared because this run uses it up.
                oldEvent.setAnimationStartTime(System.currentTimeMillis());
                oldEvent.setRemainingDuration(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The entry is removed only if no newer animator has been stored for this marker
                // in the meantime.
                if (markerAnimators.get(marker) == valueAnimator) {
                    markerAnimators.remove(marker);
                }
                if (mapEvent.isAnimationCanceled()) {
                    // Stores the unplayed part so the next animateMarker resumes with it: with a
                    // 3000 ms segment cancelled after 1200 ms, 1800 ms remain. oldEvent, already
                    // moved to the reached point by the update listener, becomes the executing
                    // event.
                    long dt = System.currentTimeMillis() - oldEvent.getAnimationStartTime();
                    if(mapEvent.getId() == 1) {
                        Logger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", "animation canceled");
                    }
                    oldEvent.setRemainingDuration(Math.max(duration - dt, 0));
                    mapEvent.setExecutingEvent(oldEvent);
                } else {
                    if(mapEvent.getId() == 1) {
                        Logger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", "animation finished");
                    }
                    // On a normal finish, the next segment starts at once if events are still
                    // queued; otherwise the marker rests with newEvent as its executing event.
                    if (!eventsQueue.isEmpty()) {
                        mapEvent.setExecutingEvent(null);
                        animateMarker(marker);
                    } else {
                        mapEvent.setExecutingEvent(newEvent);
                    }
                }
                // Removes the animator from the shared animators list that animateMarker added it
                // to.
                animators.remove(valueAnimator);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mapEvent.setAnimationCanceled(true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
    }

    private ValueAnimator.AnimatorUpdateListener createMarkerUpdateListener(final Marker marker,
                                                                            final CrewEvent prevCrewEvent,
                                                                            final MapEvent mapEvent) {
        // Each animation frame moves the marker and records the interpolated point in
        // prevCrewEvent through applyAnimatedPosition.
        return valueAnimator -> this.applyAnimatedPosition(prevCrewEvent, mapEvent, marker, valueAnimator);
    }

    /**
     * Returns the event a crew marker should animate from, or null when it should not move. Null
     * or negative ids never animate. A queue of one or fewer entries has no destination. A ready
     * executing event, such as one left by a cancelled segment, is reused so motion resumes where
     * it stopped; otherwise the queue head is taken out, and the new head becomes the destination
     * in animateMarker.
     */
    private CrewEvent pollPendingCrew(Marker marker) {
        if (marker == null) {
            return null;
        }
        MapEvent mapEvent = crewMarkers.get(marker);
        if (mapEvent == null) {
            return null;
        }
        if (mapEvent.getId() == null || mapEvent.getId() < 0) {
            return null;
        }
        final Queue<CrewEvent> eventsQueue = mapEvent.getEventsQueue();
        if (eventsQueue.size() <= 1) {
            return null;
        }
        final CrewEvent executingEvent = mapEvent.getExecutingEvent();
        if (executingEvent != null && executingEvent.isReady()) {
            return executingEvent;
        }
        return eventsQueue.poll();
    }

    /**
     * Finds the marker that already represents mapEvent, or null, which makes showMarkers create
     * one. Entries with non-negative ids match by equal id. For negative-id entries, special
     * markers match by id; others match by position, compared with the stored event's position for
     * -102 and with the marker's current map position for other ids.
     */
    private Marker findMarkerFor(MapEvent mapEvent) {
        Marker targetMarker = null;

        if (mapEvent != null) {
            for (Marker key : crewMarkers.keySet()) {
                MapEvent eventMarker = crewMarkers.get(key);

                if (eventMarker == null || eventMarker.getId() == null) {
                    continue;
                }

                Integer currentId = eventMarker.getId();
                if (currentId >= 0) {
                    if (mapEvent.getId() != null && mapEvent.getId().equals(currentId)) {
                        targetMarker = key;
                        break;
                    }
                } else if (currentId < 0) {
                    if (isSpecialMarker(mapEvent)) {
                        if (mapEvent.getId() != null && mapEvent.getId().equals(currentId)) {
                            targetMarker = key;
                            break;
                        }
                    } else {
                        if (currentId == -102) {
                            if (LocationUtils.isSamePosition(mapEvent.getPosition(), eventMarker.getPosition())) {
                                targetMarker = key;
                                break;
                            }
                        } else {
                            if (LocationUtils.isSamePosition(mapEvent.getPosition(), key.getPosition())) {
                                targetMarker = key;
                                break;
                            }
                        }

                    }
                }
            }
        }
        return targetMarker;
    }

    /**
     * Расчет величины приближения
     */
    private float zoomFromScaleRatio(float scale, float cornerRadiusFactor) {
        // Converts the ratio of current to previous finger distance into a zoom delta with
        // logarithm base 1.55: a distance of 155 against 100 gives +1, 100 against 155 gives -1,
        // and equal distances give 0. The second argument holds the previous pinch distance.
        float zoomDiff = (float) (Math.log(scale / cornerRadiusFactor) / Math.log(1.55f));
        return zoomDiff;
    }

    /**
     * Скрываем надпись гугла с карты
     */
    private void hideWatermark() {
        // Hides the child view tagged "GoogleWatermark" if one is found in this view's hierarchy;
        // otherwise nothing changes.
        View view = findViewWithTag("GoogleWatermark");

        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void initScaleDetector() {
        // Pinch zoom is done here by hand, because onMapReady turns off the map's built-in zoom
        // gestures.
        twoFingerDetector = new TwoFingerGestureDetector(new TwoFingerGestureDetector.GestureListener() {

            @Override
            public void onPinchChanged(TwoFingerGestureDetector.GestureState gestureState) {
                // The first callback of a pinch only records the starting distance; -1 means no
                // pinch reference, and it is restored on pinch end, on pointer up and on touch up.
                if (cornerRadiusFactor == -1) {
                    cornerRadiusFactor = gestureState.getDistance();
                    return;
                }

                // Applies at most one step per 75 ms of event time. Skipped callbacks keep the old
                // reference distance, so the next applied step covers the whole change.
                if (gestureState.getEventTime() - lastPinchTime < 75L) {
                    return;
                }

                lastPinchTime = gestureState.getEventTime();

                // The zoom is anchored on the marker target when there is one, otherwise on the
                // map point under the middle of the touch, which keeps that point fixed on screen.
                final LatLng target = getMarkerTarget(true) != null ? getMarkerTarget(true) : getMapCurrentPoint();
                if (target != null && googleMap != null) {
                    final Point targetScreenPoint = googleMap.getProjection().toScreenLocation(target);
                    float zoomDiff = zoomFromScaleRatio(gestureState.getDistance(),
                            cornerRadiusFactor);
                    // Steps that would leave the allowed zoom range, or whose size is 0.01 or
                    // less, are dropped.
                    if (isZoomAllowed(zoomDiff)) {
                        if (zoomDiff > 0.01f || zoomDiff < -0.01f) {
                            CameraUpdate update = CameraUpdateFactory.zoomBy(zoomDiff, targetScreenPoint);
                            googleMap.moveCamera(update);
                        }
                    }
                } else if (target == null && googleMap != null) {
                    // Without a target point, zoomBy is applied with no focus point.
                    float zoomDiff = zoomFromScaleRatio(gestureState.getDistance(),
                            cornerRadiusFactor);
                    if (isZoomAllowed(zoomDiff)) {
                        if (zoomDiff > 0.01f || zoomDiff < -0.01f) {
                            CameraUpdate update = CameraUpdateFactory.zoomBy(zoomDiff);
                            googleMap.moveCamera(update);
                        }
                    }
                }
                // The current distance becomes the new reference, so each step applies only the
                // change since the previous one.
                cameraStatePending = false;
                cornerRadiusFactor = gestureState.getDistance();
            }


            @Override
            public void onPinchEnded() {
                // Clears the pinch reference so the next pinch starts fresh, then reports the
                // touch.
                cornerRadiusFactor = -1;
                notifyMapTouched();
            }
        });
    }

    private void initGestureDetector() {
        // Double tap zooms toward the marker target, or toward the tapped point when there is
        // none. cameraMovable is false for the whole zoom, so further double-tap events and
        // setSingleLocation are ignored until moveCameraStep sets it back.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                final int maxZoom = MapSettings.getInstance().getMaxZoom();

                if (googleMap != null && cameraMovable) {
                    LatLng current = getMarkerTarget(false);
                    boolean shift = false;
                    if (current == null) {
                        current = getClickPoint();
                        shift = true;
                    }
                    if (current != null) {
                        cameraMovable = false;
                        disableMapGestures();
                        // A tapped-point zoom uses the stored bottomPadding; a marker-target zoom
                        // uses computeBottomPadding, which moves the padded centre toward the pin.
                        googleMap.setPadding(0, 0, 0, shift ? bottomPadding : computeBottomPadding());
                        startZoomTimer(current, maxZoom);
                        cameraStatePending = false;
                    }
                }

                return true;
            }
        });
    }

    private void initEventListeners() {
        // Registers the adapter that forwards this view's events to its listeners.
        viewListeners.add(new MapViewListenerAdapter(this));
    }

    /**
     * Checks that the zoom after the step stays inside the bounds: the MapSettings limits when
     * zoom is limited, otherwise the map's own minimum and maximum. With limits 10 to 18, a zoom
     * of 17.6 plus 0.5 gives 18.1 and is rejected. Returns false before the map is ready.
     */
    private boolean isZoomAllowed(float zoomDiff) {
        boolean value = false;

        if (googleMap != null) {
            if (MapSettings.getInstance().isZoomLimited()) {
                float minZoom = MapSettings.getInstance().getMinZoom();
                float maxZoom = MapSettings.getInstance().getMaxZoom();
                float newZoom = googleMap.getCameraPosition().zoom + zoomDiff;
                if (newZoom >= minZoom && newZoom <= maxZoom) {
                    value = true;
                }
            } else {
                float minZoom = googleMap.getMinZoomLevel();
                float maxZoom = googleMap.getMaxZoomLevel();
                float newZoom = googleMap.getCameraPosition().zoom + zoomDiff;
                if (newZoom >= minZoom && newZoom <= maxZoom) {
                    value = true;
                }
            }
        }
        return value;
    }

    private void animateCameraUpdate(CameraUpdate update) {
        if (googleMap != null) {
            googleMap.animateCamera(update);
        }
    }

    /**
     * Прибавляем  Callback, чтобы узнать окончание одноразового действия
     */
    private void animateCameraWithCallback(CameraUpdate update) {
        if (googleMap != null) {
            googleMap.animateCamera(update, 250, new GoogleMap.CancelableCallback() {
                @Override
                public void onCancel() {
                    cameraAnimating = false;
                }

                @Override
                public void onFinish() {
                    cameraAnimating = false;
                }
            });
        }
    }

    /**
     * Publishes the camera's resting point when geocoding is allowed and the camera target lies in
     * the service area. With the pin offset on, the published point is shifted to the latitude
     * under the pin, while the area check still uses the raw camera target. The point is stamped
     * with lastCameraMoveTime so receivers can tell newer results from older ones.
     */
    private void onCameraIdle() {
        MapPoint newMapPoint = new MapPoint();

        if  (googleMap != null) {
            newMapPoint.setLatitude(googleMap.getCameraPosition().target.latitude);
            newMapPoint.setLongitude(googleMap.getCameraPosition().target.longitude);
        }

        MapPoint mapPoint = null;
        cameraStatePending = false;

        if (pinOffsetEnabled) {
            if (googleMap != null) {
                mapPoint = offsetPointForPin(newMapPoint, googleMap.getCameraPosition().zoom, true);
            }
            if (isCanGeocodeAny()) {
                final boolean validArea = AddressStore.getInstance().isInServiceArea(new LatLng(newMapPoint.getLatitude(), newMapPoint.getLongitude()));
                if (validArea) {
                    lastCameraMoveTime = System.currentTimeMillis();
                    if (mapPoint != null) {
                        mapPoint.setTimestamp(lastCameraMoveTime);
                        markersSubject.onNext(mapPoint);
                    }
                }
            }
        } else {
            if (isCanGeocodeAny()) {
                final boolean validArea = AddressStore.getInstance().isInServiceArea(new LatLng(newMapPoint.getLatitude(), newMapPoint.getLongitude()));
                if (validArea) {
                    lastCameraMoveTime = System.currentTimeMillis();
                    newMapPoint.setTimestamp(lastCameraMoveTime);
                    markersSubject.onNext(newMapPoint);
                }
            }
        }
    }


    /**
     * The clicked marker is matched by its string id against the registry, and the first entry
     * with a non-null event id is published. Returning true consumes the click, so the SDK does
     * not apply its default centring and info window.
     */
    private boolean onMarkerClick(Marker marker) {
        for (Marker mark : crewMarkers.keySet()) {
            if (mark.getId().equals(marker.getId())) {
                MapEvent mapEvent = crewMarkers.get(mark);
                if (mapEvent != null && mapEvent.getId() != null) {
                    addressesSubject.onNext(mapEvent);
                    break;
                }
            }
        }
        return true;
    }

    /**
     * In the ripple state, markers are rebuilt once when the integer zoom crosses from above 14 to
     * 14 or below. For example, 15 to 14 triggers a rebuild, but 14 to 13 does not because
     * lastZoomLevel is already 14. This matches the zoom threshold in shouldDrawSelection.
     */
    private void onCameraMove() {
        if (googleMap != null && markersDisplayingType == MarkersDisplayType.RIPPLE_ANIMATION) {
            final int currentZoom = (int)googleMap.getCameraPosition().zoom;
            if (currentZoom <= 14.0f && lastZoomLevel > 14.0f) { //zoom changed to <= 14
                updateMarkersForState();
            }
            lastZoomLevel = currentZoom;
        }
    }

    /**
     * Turns scrolling back on while keeping the built-in zoom gestures off, since zooming runs
     * through the pinch and double-tap handlers.
     */
    private void enableScrollGestures() {
        gesturesAllowed = true;
        gesturesLocked = false;
        if (googleMap != null && !googleMap.getUiSettings().isScrollGesturesEnabled()) {
            googleMap.getUiSettings().setScrollGesturesEnabled(true);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
        }
    }

    /**
     * Called for every animation frame. It writes the interpolated point into the CrewEvent so a
     * cancelled segment keeps the reached position, marks that event as executing, updates the
     * order crew coordinates and moves the marker. Frames whose value is not a LatLng change
     * nothing.
     */
    private void applyAnimatedPosition(CrewEvent crewEvent, MapEvent mapEvent, Marker marker, ValueAnimator valueAnimator) {
        LatLng currentPosition = null;

        if (valueAnimator.getAnimatedValue() instanceof LatLng) {
            currentPosition = (LatLng) valueAnimator.getAnimatedValue();
        }

        if (currentPosition != null) {
            if (crewEvent != null) {
                crewEvent.setPosition(currentPosition);
            }
            if (mapEvent != null) {
                mapEvent.setExecutingEvent(crewEvent);
            }
            setOrderCrewCoordinates(currentPosition.latitude, currentPosition.longitude);
            setMarkerPosition(marker, currentPosition);
        }
    }

    /**
     * Converts the last touch's view pixel coordinates to a map coordinate; returns null with no
     * recorded touch or before the map is ready.
     */
    private LatLng getClickPoint() {
        if (lastTouchEvent != null) {
            Point clickCoords = new Point();
            clickCoords.x = (int)lastTouchEvent.getX();
            clickCoords.y = (int)lastTouchEvent.getY();
            if (googleMap != null) {
                return googleMap.getProjection().fromScreenLocation(clickCoords);
            }
        }

        return null;
    }

    /**
     * Measures the ground distance in metres between two points on the top screen row, 190 px on
     * each side of the horizontal centre (380 px apart). onAddressReady uses it as the final pulse
     * radius. Returns 0 before the map is ready.
     */
    private float getScreenWidthInMeters() {
        if (googleMap != null) {
            final Point screenMiddleLeft = new Point(ScreenUtils.getScreenWidth() / 2 - 190, 0);
            final Point screenMiddleRight = new Point(ScreenUtils.getScreenWidth() / 2 + 190, 0);
            final LatLng leftLatLng = googleMap.getProjection().fromScreenLocation(screenMiddleLeft);
            final LatLng rightLatLng = googleMap.getProjection().fromScreenLocation(screenMiddleRight);
            final float[] result = new float[1];

            Location.distanceBetween(leftLatLng.latitude, leftLatLng.longitude, rightLatLng.latitude, rightLatLng.longitude, result);

            return result[0];
        }
        return 0;
    }

    /**
     * The order of setup matters: googleMap must be set before the helpers that check it, and zoom
     * limits and listeners are in place before the first camera move in setSingleLocation. The
     * gesture detectors are created only here, and dispatchTouchEvent skips them while they are
     * null.
     */
    private void onMapReady(GoogleMap loadedMap) {
        if (loadedMap == null) {
            return;
        }
        this.googleMap = loadedMap;
        // The satellite provider setting is shown as the hybrid map type.
        if (MapSettings.MapProvider.GOOGLE_SATELLITE.equals(MapSettings.getInstance().getMapProvider())) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        onMapConfigured(loadedMap);

        // Rotation, tilt and built-in zoom gestures are off; zooming goes through this view's own
        // pinch and double-tap handling.
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.getUiSettings().setZoomGesturesEnabled(false);

        // The default map state is applied only when the referral feature is disabled.
        if (!ReferralManager.getInstance().isEnabled()) {
            applyDefaultMapState();
        }

        initCameraListeners();
        applyZoomLimits();
        setSingleLocation(mapInitialPosition, false);

        hideWatermark();

        initScaleDetector();
        initGestureDetector();

        super.initMapViews();
        initEventListeners();
    }

    /**
     * Задаем ассинхронную загрузку карты
     */
    @Override
    public void initMapViews() {
        // Inflates the container and, only when the context is an AppCompatActivity, places a new
        // SupportMapFragment in it; otherwise no map is loaded and googleMap stays null.
        // getMapAsync delivers the map to onMapReady on the main thread.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_google, this, true);
        if (getContext() != null && getContext() instanceof AppCompatActivity) {
            final SupportMapFragment mapFragment = SupportMapFragment.newInstance();
            final FragmentTransaction transaction = ((AppCompatActivity)getContext()).getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.google_map_container, mapFragment);
            transaction.commit();
            mapFragment.getMapAsync(this::onMapReady);
        }
    }

    /**
     * Hook for subclasses to adjust the map right after it is assigned; it does nothing here.
     */
    protected void onMapConfigured(GoogleMap googleMap) {}

    /**
     * Нужно ли закрасить маркер в котором находиться водитель, который выполняет заказ
     */
    protected boolean shouldDrawSelection(MapEvent mapEvent) {
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();

        if (mapEvent != null) {
            if (mapEvent.getId() > 0 && order != null && order.getOptions() != null && order.getOptions().length > 1) {
                if (markersDisplayingType != null && markersDisplayingType == MarkersDisplayType.RIPPLE_ANIMATION) {
                    if (googleMap != null) {
                        return (int)googleMap.getCameraPosition().zoom > 14.0f ? false : true;
                    }
                }
            }
            if ((mapEvent.getId() == -100 ||
                    mapEvent.getId() == -103 ||
                    mapEvent.getId() == -101) && (markersDisplayingType == MarkersDisplayType.ORDERS_HISTORY_DETAIL)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isMapInitialized() {
        return googleMap != null;
    }

    /**
     * When the current order's source stop has coordinates, adds a pulse circle there. Its radius
     * grows from 0 to the measured width over 7 s while its fill fades over 5.5 s, and the circle
     * is removed when the fade ends.
     */
    @Override
    public void onAddressReady() {
        if (googleMap != null) {
            final OrderManager orderManager = OrderManager.getInstance();
            final Order order = orderManager.getCurrentOrder();
            if (order != null) {
                final AddressAfterCreating afterCreating = order.getSourceStop();
                if(afterCreating != null && afterCreating.hasCoordinates()) {
                    final LatLng location = new LatLng(afterCreating.getLatitude(), afterCreating.getLongitude());
                    final float currentScreenWidth = getScreenWidthInMeters();
                    final CircleOptions circleOptions = createCircleOptions(location);
                    final Circle circle = googleMap.addCircle(circleOptions);

                    pulseCircles.add(circle);

                    animateCircleRadius(circle, currentScreenWidth, 0);
                    animatePulse(circle);
                }
            }
        }
    }

    /**
     * With animate, the target zoom comes from settings; otherwise the current zoom is kept. Above
     * 13 the camera flies to the point at that zoom over 2 s; at 13 or below it pans there through
     * setSingleLocation, keeping the zoom. For example, a settings zoom of 16 flies in.
     */
    @Override
    public void showPoint(MapPoint point, boolean animate) {
         if (googleMap != null) {
            float currentZoom;
            if (animate) {
                currentZoom = MapSettings.getInstance().getZoom();
            } else {
                currentZoom = googleMap.getCameraPosition().zoom;
            }
            if (currentZoom > 13.0f) {
                cameraAnimating = true;
                animateCameraToPoint(point, currentZoom);
            } else {
                setSingleLocation(point, true);
            }
        }
    }

    /**
     * Records the last event for getClickPoint and tracks touchCount, which decides where input
     * goes. A second finger disables map gestures, and since that clears gesturesAllowed, every
     * extra finger raises the count. touchCount is not lowered on pointer up, so the two-finger
     * detector keeps the gesture until the final up or cancel.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        lastTouchEvent = event;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                postEnableGestures();
                touchCount = 1;
                gesturesAllowed = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchCount = 0;
                notifyMapTouched();
                gesturesAllowed = true;
                gesturesLocked = true;
                cornerRadiusFactor = -1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // disableMapGestures has just cleared gesturesAllowed, so this increments for
                // every added pointer.
                disableMapGestures();
                if (!gesturesAllowed) {
                    touchCount++;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                cornerRadiusFactor = -1;
                postEnableGestures();
                break;
        }
        // The double-tap detector sees events only while map gestures are allowed, so it is not
        // fed during a multi-finger gesture.
        if (gesturesAllowed) {
            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(event);
            }
        }

        /**
         * Действия при множественном касании
         */
        if (this.touchCount > 1) {
            if (this.twoFingerDetector != null) {
                return this.twoFingerDetector.handleTouch(event);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Stops any camera animation in progress and clears the animating flag.
     */
    @Override
    public void onMapDetached() {
        if (googleMap != null) {
            googleMap.stopAnimation();
        }
        cameraAnimating = false;
    }

    /**
     * Returns the camera target, shifted to the point under the pin when the pin offset is on, or
     * null before the map is ready.
     */
    @Override
    public MapPoint getCurrentPosition() {
        final MapPoint mapPoint =  new MapPoint();

        if (googleMap != null) {
            if (pinOffsetEnabled) {
                final LatLng currentPosition = googleMap.getCameraPosition().target;
                mapPoint.setLatitude(currentPosition.latitude);
                mapPoint.setLongitude(googleMap.getCameraPosition().target.longitude);
                return offsetPointForPin(mapPoint, googleMap.getCameraPosition().zoom, true);
            } else {
                final LatLng currentPosition = googleMap.getCameraPosition().target;
                mapPoint.setLatitude(currentPosition.latitude);
                mapPoint.setLongitude(googleMap.getCameraPosition().target.longitude);
            }
            return mapPoint;
        }
        return null;
    }

    @Override
    public float getCurrentZoom() {
        if (googleMap != null) {
            return googleMap.getCameraPosition().zoom;
        }
        // -1 tells callers the map is not ready.
        return -1.0f;
    }

    /**
     * Map coordinate under the middle of the current touch, or null when there is no touch point
     * or no map.
     */
    @Override
    protected LatLng getMapCurrentPoint() {
        final Point screenTouchEventPoint = getTouchEventMiddlePoint();
        if (googleMap != null && screenTouchEventPoint != null) {
            return googleMap.getProjection().fromScreenLocation(screenTouchEventPoint);
        }
        return null;
    }

    /**
     * Before the map is ready, the initial position is returned without the pin shift.
     */
    @Override
    public MapPoint getPinPosition() {
        if (googleMap == null) {
            return mapInitialPosition;
        } else {
            MapPoint mapPoint = new MapPoint(googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition().target.longitude);
            return offsetPointForPin(mapPoint, googleMap.getCameraPosition().zoom, true);
        }
    }

    /**
     * Lifts the screen y by the road event offset dimension before projecting, clamped at 0 so
     * points near the top edge stay on screen: y 40 with an offset of 60 projects row 0. Returns
     * null before the map is ready.
     */
    @Override
    public MapPoint createPoint(double xCoord, double yCoord) {
        final int eventOffset = (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);

        final double shiftedYCoord = yCoord - eventOffset;

        if (googleMap != null) {
            final Point mapPoint = new Point((int) xCoord, (int) Math.max(shiftedYCoord, 0));
            final LatLng latLng = googleMap.getProjection().fromScreenLocation(mapPoint);
            return new MapPoint(latLng.latitude, latLng.longitude);
        }

        return null;
    }

    /**
     * Показать заданные маркеры
     */
    @Override
    protected void showMarkers(List<MapEvent> events, boolean forceClear) {
        // A null list or forceClear removes every marker and the route; a null list then stops
        // here.
        if (events == null || forceClear) {
            resetMapState();
        }
        if (googleMap == null || events == null) {
            return;
        }

        // Stale markers are removed before matching, so findMarkerFor only sees markers that are
        // still wanted.
        removeFilteredMarkers(events);

        // Sorts the caller's list in place; the style comparator decides the order in which
        // markers are created and staggered.
        Collections.sort(events, MarkerStyles.comparator());

        Calendar previousCrewEventTime = null;
        MapSettings.getInstance().getMapProvider();


        for (MapEvent mapEvent : events) {
            if (mapEvent == null) {
                continue;
            }
            if (mapEvent.isMarker()) {
                Marker marker = findMarkerFor(mapEvent);

                // Existing positive-id markers get their alpha refreshed on every call, since
                // dimming depends on the current order state.
                if (marker != null && mapEvent.getId() > 0) {
                    marker.setAlpha(getMarkerAlpha(mapEvent));
                }

                // If there is no such marker then we will create a new one
                if (marker == null) {
                    final MarkerOptions markerOptions = createMarkerOptions(mapEvent);
                    marker = googleMap.addMarker(markerOptions);

                    if (marker != null) {

                        if (mapEvent.getId() > 0) {
                            marker.setAlpha(getMarkerAlpha(mapEvent));
                        }

                        // Negative-id markers are raised to z-index 4, above crew markers, pulse
                        // circles (3) and the route (2).
                        if (mapEvent.getId() < 0) {
                            marker.setZIndex(4.0f);
                        }

                        crewMarkers.put(marker, mapEvent);

                        // Special markers are anchored three quarters of the way down the icon;
                        // all others are centred on their position.
                        if (isSpecialMarker(mapEvent)) {
                            marker.setAnchor(0.5f, 0.75f);
                        } else {
                            marker.setAnchor(0.5f, 0.5f);
                        }

                        // Start times are staggered. The first new marker starts at once, and each
                        // later one waits for the gap between its first queued event time and the
                        // previous new marker's. With times of 1000 ms and 3500 ms, the second
                        // waits 2500 ms; a negative gap is clamped to 0.
                        if (previousCrewEventTime == null) {
                            scheduleMarkerAnimation(marker, 0);
                            CrewEvent event = mapEvent.getEventsQueue().peek();
                            if (event != null) {
                                previousCrewEventTime = event.getTime();
                            }
                        } else {
                            CrewEvent event = mapEvent.getEventsQueue().peek();
                            if (event != null) {
                                Calendar t = event.getTime();
                                scheduleMarkerAnimation(marker,
                                        Math.max(t.getTimeInMillis() - previousCrewEventTime.getTimeInMillis(), 0));
                                previousCrewEventTime = t;
                            }
                        }
                    }
                } else {
                    // During an active order, the icons of existing markers are rebuilt so
                    // selection changes show.
                    if (OrderManager.getInstance().hasActiveOrder()) {
                        MapEvent crewEvent = crewMarkers.get(marker);
                        if (crewEvent != null) {
                            MarkerView markerView = createMarkerView(mapEvent, shouldDrawSelection(mapEvent));

                            if (markerView != null) {
                                Bitmap bitmap = GraphicsUtils.viewToBitmap(markerView);
                                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                            }
                        }
                    }
                    // Id 0 is moved straight to its position. Other ids receive the new event
                    // queue and continue animating, and animateMarker returns early if a segment
                    // is already running.
                    if (mapEvent.getId() != 0) {
                        updateMarkerState(marker, mapEvent);
                        animateMarker(marker);
                    } else {
                        setMarkerPosition(marker, mapEvent.getPosition());
                    }
                }
            } else {
                // Items that are not markers are route descriptions and are drawn as a polyline.
                if (mapEvent != null && !mapEvent.isMarker()) {
                        drawRoute((MapCameraView) mapEvent);
                }
            }
        }
    }

    /**
     * Fits the start point and all targets into a screen-sized box with padding of 35% of the
     * smaller side; on a 1080 by 1920 screen that is 378 px. A zero screen size skips the move.
     * The animation is posted to run in a later main-loop message.
     */
    @Override
    protected void drawRouteTo(MapPoint from, List<MapPoint> markers) {
        final LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
        boundBuilder.include(from.toLatLng());

        for(MapPoint marker: markers) {
            boundBuilder.include(marker.toLatLng());
        }

        final LatLngBounds bounds = boundBuilder.build();

        int width = ScreenUtils.getScreenWidth();
        int height = ScreenUtils.getScreenHeight();

        if (width == 0 || height == 0) {
            return;
        }

        final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, width, height,
                (int) (Math.min(width, height) * 0.35));
        new Handler().post(() -> animateCameraUpdate(update));
    }

    /**
     * Fits the route into view with padding chosen by display type: 0 on the crews and ripple
     * screens, standardMapPadding in history, and otherwise a screen-sized box with
     * longMapPadding. cameraAnimating is set first and cleared by animateCameraWithCallback.
     */
    @Override
    protected void drawRoute(MapPoint location, MapPoint[] markers) {
        cameraAnimating = true;

        final LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
        if (location != null) {
            boundBuilder.include(location.toLatLng());
        }

        for(MapPoint marker: markers) {
            boundBuilder.include(marker.toLatLng());
        }
        final LatLngBounds bounds = boundBuilder.build();

        if (googleMap != null) {
            updateMapPadding();
            CameraUpdate update = null;
            if (markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS || markersDisplayingType == MarkersDisplayType.RIPPLE_ANIMATION) {
                update = CameraUpdateFactory.newLatLngBounds(bounds, 0);
            } else if (markersDisplayingType == MarkersDisplayType.ORDERS_HISTORY) {
                update = CameraUpdateFactory.newLatLngBounds(bounds, standardMapPadding);
            } else {
                int width = ScreenUtils.getScreenWidth();
                int height = ScreenUtils.getScreenHeight();
                if (width != 0 && height != 0) {
                    update = CameraUpdateFactory.newLatLngBounds(bounds, width, height, longMapPadding);
                }
            }
            if (update != null) {
                if (googleMap != null) {
                    final CameraUpdate finalUpdate = update;
                    new Handler().post(() -> animateCameraWithCallback(finalUpdate));
                }
            }
        }
    }

    @Override
    protected void moveCameraTo(MapPoint targetPosition) {

    }

    /**
     * Runs only when the camera is movable, the map is ready and the point is valid. cameraMovable
     * stays false until the move ends, which is immediately for moveCamera and in the callback
     * after the 500 ms animation, so calls during an animation are dropped.
     */
    @Override
    public void setSingleLocation(MapPoint mapPoint, boolean animate) {
        if (cameraMovable && googleMap != null && mapPoint != null && mapPoint.isValid()) {
            if (displayType == DisplayType.CREATE_ORDER) {
                // While creating an order, animation happens only if keepZoomOnCreate is set.
                animate &= keepZoomOnCreate;
            }

            if (markersDisplayingType == MarkersDisplayType.ORDERS_HISTORY_DETAIL) {
                //do nothing
            } else {
                // Padding is reset so the point is centred on the full view, except in the history
                // detail view, which keeps its padding.
                googleMap.setPadding(0, 0, 0, 0);
            }

            cameraMovable = false;
            CameraUpdate update;
            LatLng location;
            // With the pin offset on, except in the ripple and departure-address states, the
            // camera target is moved so the given point lands under the pin instead of at the
            // camera centre.
            if (pinOffsetEnabled && markersDisplayingType != MarkersDisplayType.RIPPLE_ANIMATION && markersDisplayingType != MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                final MapPoint offsetPoint = offsetPointForPin(mapPoint, googleMap.getCameraPosition().zoom, false);
                location = new LatLng(offsetPoint.getLatitude(), offsetPoint.getLongitude());
            } else {
                location = new LatLng(mapPoint.getLatitude(), mapPoint.getLongitude());
            }

            update = CameraUpdateFactory.newLatLng(location);
            if (animate) {
                if (googleMap != null) {
                    googleMap.animateCamera(update, 500, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onCancel() {
                            cameraMovable = true;
                        }

                        @Override
                        public void onFinish() {
                            cameraMovable = true;
                        }
                    });
                }
            } else {
                if (googleMap != null) {
                    googleMap.moveCamera(update);
                    cameraMovable = true;
                }
            }
        }
    }

    /**
     * Removes every marker and the route polyline from the map; the polyline field keeps its
     * reference.
     */
    @Override
    public void resetMapState() {
        for(Marker marker: crewMarkers.keySet()) {
            marker.remove();
        }
        crewMarkers.clear();

        if(routePolyline != null) {
            routePolyline.remove();
        }
    }

    /**
     * Values outside the configured limits are ignored; with limits 3 to 19, a request for 20
     * leaves the zoom unchanged.
     */
    @Override
    public void setZoom(float zoom) {
        float minZoom = MapSettings.getInstance().getMinZoom();
        float maxZoom = MapSettings.getInstance().getMaxZoom();
        if (googleMap != null && zoom <= maxZoom && zoom >= minZoom) {
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
        }
    }

    public void drawRoute(MapCameraView mapCameraView) {
        // The previous polyline is removed only after a MapCameraView has been stored in
        // markerLayer; an empty point list returns after that removal without drawing.
        if (routePolyline != null && markerLayer != null) {
            routePolyline.remove();
        }

        MapPoint[] points = mapCameraView.getPoints();

        if (points == null || points.length <= 0 || googleMap == null) {
            return;
        }

        PolylineOptions lineOptions = new PolylineOptions()
                .width(mapCameraView.getLineWidth())
                .color(mapCameraView.getLineColor())
                .geodesic(true);

        for (MapPoint point : points) {
            lineOptions.add(new LatLng(point.getLatitude(), point.getLongitude()));
        }

        // A geodesic line at z-index 2 stays below pulse circles and markers.
        routePolyline = googleMap.addPolyline(lineOptions);
        routePolyline.setZIndex(2.0f);
        markerLayer = mapCameraView;
    }

    /**
     * Clears circles, markers and the route, then drops the map reference, so later calls become
     * no-ops until onMapReady runs again.
     */
    @Override
    public void clearMap() {
        updateMarkers();
        resetMapState();
        googleMap = null;
        if (routePolyline != null) {
            routePolyline.remove();
        }
        super.clearMap();
    }


    /**
     * Fades the circle's fill from pressedColor to transparentColor through argbEvaluator over 5.5
     * s. On end or cancel, the circle leaves both pulseCircles and the map.
     */
    public void animatePulse(Circle circle) {
        final ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setIntValues(pressedColor, transparentColor);
        valueAnimator.setEvaluator(argbEvaluator);

        valueAnimator.addUpdateListener(value -> {
            final int newColor = (int) value.getAnimatedValue();
            circle.setFillColor(newColor);
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                pulseCircles.remove(circle);
                circle.remove();
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                pulseCircles.remove(circle);
                circle.remove();
                super.onAnimationEnd(animation);
            }
        });

        valueAnimator.setDuration(5500L);
        valueAnimator.start();
    }

    /**
     * Animates from endRadius to startRadius over 7 s; onAddressReady passes the measured width as
     * startRadius and 0 as endRadius, so the circle grows outward.
     */
    public void animateCircleRadius(Circle circle, double startRadius, double endRadius) {
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(
                (float) endRadius, (float) startRadius);

        valueAnimator.addUpdateListener(value -> {
            final float newRadius = (float) value.getAnimatedValue();
            circle.setRadius(newRadius);
        });
        valueAnimator.setDuration(7000L);

        valueAnimator.start();
    }

    /**
     * A zoom timer left from a previous attachment is disposed before the base hook runs.
     */
    @Override
    public void onAttachedToWindowHook() {
        if (zoomTimer != null && !zoomTimer.isDisposed()) {
            zoomTimer.dispose();
        }
        super.onAttachedToWindowHook();
    }


    /**
     * Removes every pulse circle from the map and empties the list.
     */
    protected void updateMarkers() {
        if (!pulseCircles.isEmpty()) {
            for (final Circle circle : pulseCircles) {
                if (circle != null) {
                    circle.remove();
                }
            }
        }

        pulseCircles.clear();
    }

    /**
     * Смещение точки для пина
     */
    protected MapPoint offsetPointForPin(MapPoint source, double zoom, boolean back) {
        if (googleMap == null) {
            return source;
        }
        final int pinViewYCoordinate = getPinViewTopMarginPx();
        final Point sourceScreenPoint = new Point(getWidth() / 2, pinViewYCoordinate);
        final LatLng projectedPoint = googleMap.getProjection().fromScreenLocation(sourceScreenPoint);
        final LatLng currentPosition = googleMap.getCameraPosition().target;
        final double dif = Math.abs(projectedPoint.latitude - currentPosition.latitude);

        final MapPoint newPoint = new MapPoint();
        newPoint.setLongitude(source.getLongitude());
        newPoint.setLatitude(source.getLatitude() - (back ? -dif : dif));
        return newPoint;
    }

    /**
     * Jumps to the configured maximum zoom without animation.
     */
    @Override
    public void zoomToMaxLevel() {
        if (googleMap != null) {
            float maxZoom = MapSettings.getInstance().getMaxZoom();
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(maxZoom));
        }
    }

    /**
     * Получаем прозрачность маркера
     * @param mapEvent объект для отрисовки
     */
    protected float getMarkerAlpha(final MapEvent mapEvent) {
        float alpha = 1f;

        if (isOrderedCrewState() && isOrderCrewMarker(mapEvent)) {
            if (OrderManager.getInstance().shouldDimOrderCrew()) {
                alpha = mapType != MapSettings.MapProvider.GOOGLE ? 0.65f : 0.5f;
            } else {
                return alpha;
            }
        } else if (isOrderCrewId(mapEvent.getId()) || mapEvent.isHighlighted()) {
            alpha = 1.f;
        } else {
            alpha = mapType != MapSettings.MapProvider.GOOGLE ? 0.65f : 0.5f;
        }

        return alpha;
    }


    /**
     * Starts the next movement segment for a marker, unless one is already running. With nothing
     * to animate, positive-id crews on the main and pre-order screens get a randomly rotated icon
     * instead. Otherwise the marker moves from the polled event to the queue head with a linear
     * LatLng animator, or waits in place if both positions match.
     */
    private void animateMarker(final Marker marker) {
        final ValueAnimator runningAnimator = markerAnimators.get(marker);
        if (runningAnimator != null && runningAnimator.isRunning()) {
            return;
        }
        final CrewEvent newEvent = pollPendingCrew(marker);
        final MapEvent mapEvent = crewMarkers.get(marker);

        if (newEvent == null) {
            if (mapEvent != null && mapEvent.getId() > 0) {
                if (markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS || markersDisplayingType == MarkersDisplayType.PRE_SCREEN_CREWS) {
                    updateMarkerIcon(marker, GraphicsUtils.getRandomAngle());
                }
            }
            return;
        }

        if (mapEvent == null) {
            return;
        }
        //состояние QUEUE, содержит следующий CrewEvent и можно начать анимировать следующий кэрв event
        final Queue<CrewEvent> eventsQueue = mapEvent.getEventsQueue();
        if (eventsQueue.isEmpty()) {
            return;
        }
        // After pollPendingCrew, the queue head is the destination; it must be ready before the
        // segment can start.
        final CrewEvent executingEvent = eventsQueue.peek();

        if (executingEvent == null || !executingEvent.isReady()) {
            return;
        }
        // -1 means the event has no stored bearing, so it is computed from the two positions.
        float angle = newEvent.getBearingTo(executingEvent);
        if (angle == -1) {
            angle = new LocationUtils().getBearing(newEvent.getPosition(), executingEvent.getPosition());
        }

        if(mapEvent.getId() > 0) {
            updateMarkerIcon(marker, angle);
        }

        // A segment resumed after a cancel uses its saved remainder, e.g. 1800 ms, and a fresh one
        // uses its full duration.
        final long animationDuration = newEvent.getRemainingDuration() != 0 ?
                                       newEvent.getRemainingDuration() : newEvent.getDuration();

        final ValueAnimator valueAnimator = ValueAnimator
                .ofObject(new LocationUtils.LatLngEvaluator(), newEvent.getPosition(),
                        executingEvent.getPosition());

        // The marker stays still: the destination is dropped and the next check is scheduled after
        // the segment's duration, so waiting time is kept without moving the marker.
        if (newEvent.hasSamePosition(executingEvent)) {
            eventsQueue.poll();
            scheduleMarkerAnimation(marker, animationDuration);
            if (mapEvent.getId() == 1) {
                Logger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", String.format(Locale.US, "static1 %1$s in %2$d ms", newEvent.getPosition().toString(), animationDuration));
            }
            return;
        }

        if (mapEvent.getId() == 1) {
            Logger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", String.format(Locale.US, "dynamic %1$s -> %2$s in %3$d ms %4$d point in queue", newEvent.getPosition().toString(), executingEvent.getPosition().toString(), animationDuration, eventsQueue.size()));
        }
        valueAnimator.setDuration(animationDuration);
        valueAnimator.setInterpolator(linearInterpolator);
        valueAnimator.addUpdateListener(createMarkerUpdateListener(marker, newEvent, mapEvent));

        final Animator.AnimatorListener listener = createMarkerAnimatorListener(
                marker, newEvent, executingEvent, animationDuration, valueAnimator, mapEvent, eventsQueue);

        valueAnimator.addListener(listener);
        // Registered in the shared animators list and in markerAnimators, the per-marker guard
        // checked at the start of this method.
        animators.add(valueAnimator);
        markerAnimators.put(marker, valueAnimator);
        valueAnimator.start();
    }

    /**
     * Планирование анимации
     */
    private void scheduleMarkerAnimation(final Marker marker, final long delay) {
        // The timer runs on the io scheduler, but the callback is delivered on the main thread,
        // where the Maps SDK requires marker calls. The disposable joins animationsComposite so
        // pending starts can be cancelled together, and errors are only logged.
        final io.reactivex.disposables.Disposable runAfterDelay = io.reactivex.Completable.timer(delay, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> updateMarkerAnimation(marker), Logger.getInstance()::logException);

        animationsComposite.add(runAfterDelay);
    }

    private void updateMarkerAnimation(Marker marker) throws Exception {
        animateMarker(marker);
    }

    /**
     * Screen height, minus the status bar height above API 23, minus twice the pin's top margin;
     * e.g. 1920 − 72 − 2 × 700 = 448. If the map fills the screen below the status bar, the padded
     * centre then falls on the pin row: (1920 − 72 − 448) / 2 = 700.
     */
    private int computeBottomPadding() {
        int padding;
        final int screenHeight = ScreenUtils.getScreenHeight();
        final int pinMargin = getPinViewTopMarginPx();
        padding = screenHeight - (Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? ScreenUtils.getStatusBarHeight() : 0) - (2 * pinMargin);
        return padding;
    }
    /**
     * On each 5 ms tick, zooms by 0.02 toward desiredZoom, centred on coords. It stops at 1.125
     * times the starting zoom, within 0.02 of the target, or when coords or the map are missing,
     * then restores bottomPadding and schedules gestures back on. From 12 with a maximum of 18, it
     * stops at 13.5 after about 75 ticks.
     */
    private void moveCameraStep(LatLng coords, int desiredZoom, Long aLong) throws Exception {
        if (coords == null || googleMap == null || googleMap.getCameraPosition().zoom >= zoomAtAnimationStart * 1.125f||
                googleMap.getCameraPosition().zoom + 0.02f >= desiredZoom) {
            zoomTimer.dispose();
            cameraMovable = true;
            if (googleMap != null) {
                googleMap.setPadding(0, 0, 0, bottomPadding);
                postEnableGestures();
            }
        } else {
            final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(coords,
                    (float) Math.min(googleMap.getCameraPosition().zoom + 0.02f, desiredZoom));
            googleMap.moveCamera(update);
        }
    }

    private void setMarkerPosition(Marker marker, LatLng position) {
        if (marker != null && position != null) {
            marker.setPosition(position);
        }
    }

    /**
     * The icon is the crew type's bitmap for the event's style rotated by the angle; for a
     * selected positive-id crew, the selection bitmap is drawn over it.
     */
    private void updateMarkerIcon(Marker marker, float angle)  {
        MapEvent event = crewMarkers.get(marker);

        if (event == null) {
            return;
        }
        final int defaultStyle = MarkerStyles.defaultStyle();
        int drawableId = event.getStyle(defaultStyle);

        Bitmap bitmap = GraphicsUtils.rotateBitmapRandomly(CrewType.fromStyle(drawableId), angle);

        if (isSelectedCrew(event) && event.getId() > 0) {
            Bitmap selectionBitmap = getSelectionBitmap();
            if (selectionBitmap != null) {
                bitmap = GraphicsUtils.overlayBitmaps(bitmap, selectionBitmap);
            }
        }

        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
    }

    /**
     * Sets padding by display type. For example, the main crews screen adds bottomPadding to half
     * the standard padding at the bottom, and the ripple state uses bottomPadding only when the
     * order route has two or more points.
     */
    private void updateMapPadding() {
        if (googleMap != null) {
            if (markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS) {
                googleMap.setPadding(standardMapPadding, standardMapPadding, standardMapPadding, standardMapPadding / 2 + bottomPadding);
            } else if (markersDisplayingType == MarkersDisplayType.PRE_SCREEN_CREWS) {
                googleMap.setPadding(standardMapPadding, standardMapPadding, standardMapPadding, standardMapPadding);
            } else if (markersDisplayingType == MarkersDisplayType.RIPPLE_ANIMATION) {
                final MapPoint[] routePoints = OrderManager.getInstance().getRoutePoints();
                if (routePoints != null && routePoints.length > 1) {
                    googleMap.setPadding(standardMapPadding / 2, standardMapPadding, standardMapPadding / 2, bottomPadding);
                } else {
                    googleMap.setPadding(standardMapPadding, standardMapPadding, standardMapPadding, standardMapPadding);
                }
            } else if (markersDisplayingType == MarkersDisplayType.CHAT || markersDisplayingType == MarkersDisplayType.DRIVER_LOCATION) {
                googleMap.setPadding(0, standardMapPadding, 0, standardMapPadding);
            } else if (markersDisplayingType == MarkersDisplayType.ORDERS_HISTORY_DETAIL || markersDisplayingType == MarkersDisplayType.ORDERS_HISTORY) {
                googleMap.setPadding(0, (int) (standardMapPadding * 2.25), 0, (int) (standardMapPadding * 2.5));
            }else if (markersDisplayingType == MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS || markersDisplayingType == MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                googleMap.setPadding(standardMapPadding / 2, standardMapPadding, standardMapPadding / 2, standardMapPadding);
            }else {
                googleMap.setPadding(standardMapPadding / 2, standardMapPadding, standardMapPadding / 2, bottomPadding);
            }
        }
    }

    /**
     * Replaces any running zoom, records the starting zoom that limits the step loop, and blocks
     * scrolling. Ticks that arrive while the main thread is busy are dropped, not queued, so the
     * camera never catches up in a burst.
     */
    private void startZoomTimer(final LatLng coords, final int desiredZoom) {
        if (zoomTimer != null && !zoomTimer.isDisposed()) {
            zoomTimer.dispose();
        }

        if (googleMap != null) {
            zoomAtAnimationStart = googleMap.getCameraPosition().zoom;
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
        }
        zoomTimer = Flowable
                .interval(0L, 5L, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> moveCameraStep(coords, desiredZoom, aLong));
    }

    /**
     * Flies to the point over 2 s. In the ripple state, each finish starts another flight with the
     * zoom 0.04 lower while it is above 13, giving a slow zoom-out: from 16 that is about 75
     * flights, about 150 s. A cancel ends the chain and clears the flag.
     */
    private void animateCameraToPoint(final MapPoint point, final float zoom) {
        final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(point.toLatLng(), zoom);

        if (googleMap != null) {
            googleMap.animateCamera(update, 2000, new GoogleMap.CancelableCallback() {
                @Override
                public void onCancel() {
                    cameraAnimating = false;
                }

                @Override
                public void onFinish() {
                    if (zoom > 13.0f && isRippleAnimationState()) {
                        animateCameraToPoint(point, zoom - 0.04f);
                    } else {
                        cameraAnimating = false;
                    }
                }
            });
        }
    }

    /**
     * The stored MapEvent is kept and only its event queue is replaced, so its executing event and
     * cancel state carry over into the next animation.
     */
    private void updateMarkerState(Marker marker, MapEvent newState) {
        MapEvent currentEvent = crewMarkers.get(marker);
        if (currentEvent != null && currentEvent != newState) {
            currentEvent.setEventsQueue(newState.getEventsQueue());
        }
    }

    /**
     * Установка зум лимитов
     */
    protected void applyZoomLimits() {
        if (MapSettings.getInstance().isZoomLimited() && googleMap != null) {
            final int minZoom = MapSettings.getInstance().getMinZoom();
            final int maxZoom = MapSettings.getInstance().getMaxZoom();
            googleMap.setMinZoomPreference(minZoom);
            googleMap.setMaxZoomPreference(maxZoom);
        }

        final CameraUpdate update = CameraUpdateFactory.zoomTo(MapSettings.getInstance().getZoom());

        if (googleMap != null) {
            googleMap.moveCamera(update);
        }
    }

    // Listeners setup
    protected void initCameraListeners() {
        if (googleMap == null) {
            return;
        }
        googleMap.setOnCameraIdleListener(this::onCameraIdle);
        googleMap.setOnMarkerClickListener(this::onMarkerClick);
        googleMap.setOnCameraMoveListener(this::onCameraMove);
    }
}
