/*
 * Shows the app's map on a Yandex MapKit view. It turns lists of MapEvent items into placemarks,
 * route polylines and pulsing circles spread over four named object layers. showMarkers compares
 * each incoming list with markerToCrew: it removes stale placemarks, updates matched ones and adds
 * new ones. Each placemark then walks its CrewEvent queue through chained ValueAnimators
 * (animateMarker starts a leg, and its end listener calls animateMarker again). Camera moves are
 * chained through MapKit move callbacks, with pendingRecenter, pendingSingleLocation and
 * currentZoom shared between steps. tapListeners and the layers are created in setupMapListeners,
 * which initMapViews calls, so initMapViews has to run before markers, routes or circles are
 * drawn.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.LatLng;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.BoundingBoxHelper;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.geometry.PolylineBuilder;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.map.SublayerFeatureType;
import com.yandex.mapkit.map.SublayerManager;
import com.yandex.mapkit.map.ZoomFocusPointMode;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.address.AddressStore;
import ru.zenrenix.taxophone.crew.cache.CrewCache;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.map.MapSettings;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.core.roadevents.SpecialTransportSettings;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewEvent;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.utils.LocationUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.view.crews.sorting.CrewSorter;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapEvent;
import ru.zenrenix.taxophone.view.view.order_edit_state.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapCameraView;
import ru.zenrenix.taxophone.view.view.MarkerView;

public class YandexMapView extends AbstractMapView {

    /**
     * Near-instant smooth camera animation of 0.0005 s, which getCurrentAnimation uses for the
     * listed display types and when no display type is set.
     */
    private static final Animation mainAnimation = new Animation(Animation.Type.SMOOTH, 0.0005f);
    /**
     * Smooth camera animation of 0.0075 s, which getCurrentAnimation uses for every display type
     * not listed there.
     */
    private static final Animation defaultAnimation = new Animation(Animation.Type.SMOOTH, 0.0075f);

    /**
     * Maps each placemark tap listener to the event it reports. This keeps the listener referenced
     * and lets findTapListener look it up by marker type so it can be dropped when its placemark
     * is removed.
     */
    private HashMap<MapObjectTapListener, MapEvent> tapListeners;
    private MapView mapView;
    private CameraListener cameraListener;
    /**
     * Placemark to the event it currently shows. This is the lookup used by findPlacemark,
     * pollNextCrew, animateMarker and removeStaleMarkers. The CrewCache state count only sets the
     * initial capacity.
     */
    private HashMap<PlacemarkMapObject, MapEvent> markerToCrew = new HashMap<>(CrewCache.getInstance().getStateCount());
    /**
     * Route polylines; drawRoute(MapCameraView) clears it before drawing, so at most one route is
     * visible at a time.
     */
    private MapObjectCollection routeLayer;
    /**
     * Holds the pulse circles added by onAddressReady.
     */
    private MapObjectCollection circleLayer;
    /**
     * Holds every crew and address placemark; the same objects are the keys of markerToCrew.
     */
    private MapObjectCollection markersLayer;
    /**
     * Created with the other layers and cleared in stopAnimations; nothing in this class adds
     * objects to it.
     */
    private MapObjectCollection glassLayer;
    /**
     * Pulse circles still on the map. The list is copy-on-write, so updateMarkers and the animator
     * callbacks can remove entries while another loop iterates over it.
     */
    private final CopyOnWriteArrayList<CircleMapObject> pulseCircles = new CopyOnWriteArrayList<>();
    /**
     * Zoom carried between route-fitting steps. restoreCameraPosition seeds it,
     * onZoomAnimationUpdate advances it by 0.025 per step, and the fall-through branch resyncs it
     * from the camera.
     */
    private float currentZoom;
    private final LinearInterpolator interpolator = new LinearInterpolator();
    /**
     * Centre of the cached pulse geometry. It is rebuilt only when the order's source stop moves.
     */
    private Point circleCenter;
    /**
     * Last camera target sent by moveCameraTo or moveCameraAnimated. onMapDetached jumps here if a
     * recenter was still pending.
     */
    private Point cameraPoint;
    /**
     * Two-second linear animation used by each zoom-out step of moveCameraTo.
     */
    private final Animation linearAnimation = new Animation(Animation.Type.LINEAR, 2f);
    private Circle circleGeometry;

    public YandexMapView(Context context) {
        super(context);
    }

    /**
     * Builds the icon bitmap from a MarkerView, adds the placemark to markersLayer, attaches a tap
     * listener when the type allows it, and records the pair in markerToCrew so later showMarkers
     * calls update this placemark instead of adding a duplicate.
     */
    private PlacemarkMapObject addCrewPlacemark(MapEvent crewInfo, Point latLng) {
        MarkerView markerView = createMarkerView(crewInfo, shouldShowLargeIcon(crewInfo));
        ImageProvider imageProvider = createMarkerIcon(markerView);

        PlacemarkMapObject placemark = markersLayer.addPlacemark(latLng, imageProvider);

        if (!isSpecialMarker(crewInfo)) {
            // Anchor (0.5, 0.5) puts the icon centre on the coordinate. Special markers use (0.5,
            // 0.75), so the point three quarters down the icon sits on the coordinate.
            placemark.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 0.5f)));
        } else {
            placemark.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 0.75f)));
        }
        // Markers of type -102 are not tappable
        if (crewInfo.getMarkerType() != null && crewInfo.getMarkerType() != -102) {
            // A null marker type also gets no listener. Each listener is kept in tapListeners
            // against its event.
            MapObjectTapListener tapListener = createTapListener(crewInfo);
            tapListeners.put(tapListener, crewInfo);
            placemark.addTapListener(tapListener);
        }

        registerMarker(placemark, crewInfo);

        return placemark;
    }

    /**
     * Builds the listener that chains marker legs. Start clears the cancel flag and stamps the
     * start time. End either stores the partly run leg for resumption or starts the next leg. In
     * both cases the animator leaves the animators list.
     */
    private Animator.AnimatorListener createMarkerAnimationListener(PlacemarkMapObject marker, CrewEvent crewFrom, CrewEvent crewTo, long currentDuration, ValueAnimator animator, MapEvent crewInfo, Queue<CrewEvent> crewsList) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                crewInfo.setAnimationCanceled(false);
                if (crewInfo.getMarkerType() == 1) {
                    Logger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", "animation start");
                }

                // The start time is read on cancel to work out how much of the leg was left.
                crewFrom.setStartTime(System.currentTimeMillis());
                crewFrom.setRemainingTime(0L);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (crewInfo.isAnimationCanceled()) {
                    if (crewInfo.getMarkerType() == 1) {
                        Logger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", "animation canceled");
                    }
                    // Example: a 3000 ms leg cancelled 1200 ms after start stores a remaining time
                    // of 1800 ms. The result is clamped at 0 if the leg overran. crewFrom becomes
                    // the pending crew, so pollNextCrew resumes from it.
                    long timeAnimated = System.currentTimeMillis() - crewFrom.getStartTime();
                    crewFrom.setRemainingTime(Math.max(currentDuration - timeAnimated, 0));

                    crewInfo.setPendingCrew(crewFrom);
                } else {
                    if (crewInfo.getMarkerType() == 1) {
                        Logger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", "animation finished");
                    }
                    // The finish event is still at the head of the queue, so a non-empty queue
                    // lets animateMarker try the next leg. Otherwise the finish becomes the
                    // pending crew.
                    if (!crewsList.isEmpty()) {
                        crewInfo.setPendingCrew(null);
                        animateMarker(marker);
                    } else {
                        crewInfo.setPendingCrew(crewTo);
                    }
                }

                // Removed in both branches, so animators only holds legs that are still running.
                if (animator != null) {
                    animators.remove(animator);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // ValueAnimator.cancel calls onAnimationCancel before onAnimationEnd, so this flag
                // is already set when onAnimationEnd checks it.
                crewInfo.setAnimationCanceled(true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // ignore
            }
        };
    }

    /**
     * Wraps applyAnimatedPosition so every animation frame moves this marker and updates this crew
     * event.
     */
    private ValueAnimator.AnimatorUpdateListener createAnimatorUpdateListener(PlacemarkMapObject marker, CrewEvent crew, MapEvent crewInfo) {
        return animation -> applyAnimatedPosition(crew, crewInfo, marker, animation);
    }

    /**
     * Picks the start event of the next leg, or returns null to stop. It returns null for a
     * missing or invalid placemark, an unregistered one, a null or negative marker type, or a
     * queue with fewer than two events. A placed pending crew is preferred. Otherwise the queue
     * head is removed. Example: queue [A, B, C] with no pending crew returns A and leaves [B, C],
     * so animateMarker peeks B as the finish.
     */
    private CrewEvent pollNextCrew(PlacemarkMapObject placemark) {
        if (placemark == null || !placemark.isValid()) {
            return null;
        }
        MapEvent crewInfo = markerToCrew.get(placemark);
        if (crewInfo == null) {
            return null;
        }
        Integer markerType = crewInfo.getMarkerType();
        if (markerType == null || markerType < 0) {
            return null;
        }
        Queue<CrewEvent> queue = crewInfo.getCrewQueue();
        // At least two queued events are needed: one to start from and one to stay at the head as
        // the finish.
        if (queue.size() <= 1) {
            return null;
        }

        CrewEvent start = crewInfo.getPendingCrew();
        if (start != null && start.isPlaced()) {
            return start;
        }

        return queue.poll();
    }

    /**
     * Linear scan that returns the first listener whose stored event has an equal marker type. It
     * returns null for a null event or when none matches. With several events of one type, which
     * one is found depends on HashMap order.
     */
    private MapObjectTapListener findTapListener(MapEvent crewInfo) {
        if (crewInfo != null) {
            for (MapObjectTapListener mapObjectTapListener : tapListeners.keySet()) {
                if (mapObjectTapListener == null) continue;
                MapEvent newCrewInfo = tapListeners.get(mapObjectTapListener);
                if (newCrewInfo != null && newCrewInfo.getMarkerType() != null && newCrewInfo.getMarkerType().equals(crewInfo.getMarkerType()))
                    return mapObjectTapListener;
            }
        }
        return null;
    }

    /**
     * Scans every registered placemark and keeps the last match. Stored events with non-negative
     * types match by equal type. Negative stored types match by equal type when the incoming event
     * is special, otherwise by same location. Non-point events never match.
     */
    private PlacemarkMapObject findPlacemark(MapEvent crewInfo) {
        PlacemarkMapObject marker = null;
        if (crewInfo != null && crewInfo.isPoint()) {
            for (PlacemarkMapObject placemark : markerToCrew.keySet()) {
                MapEvent mapEvent = markerToCrew.get(placemark);
                if (mapEvent != null) {
                    Integer id = mapEvent.getMarkerType();
                    if (id >= 0) {
                        if (crewInfo.getMarkerType() != null && crewInfo.getMarkerType().equals(id)) {
                            marker = placemark;
                        }
                    } else if (id < 0) {
                        if (isSpecialMarker(crewInfo)) {
                            if (crewInfo.getMarkerType() != null && crewInfo.getMarkerType().equals(id)) {
                                marker = placemark;
                            }
                        } else {
                            if (id == -102) {
                                if (LocationUtils.isSameLocation(crewInfo.getLatLng(), mapEvent.getLatLng())) {
                                    marker = placemark;
                                }
                            } else {
                                if (LocationUtils.isSameLocation(crewInfo.getLatLng(), mapEvent.getLatLng())) {
                                    marker = placemark;
                                }
                            }
                        }
                    }
                }
            }
        }
        return marker;
    }

    /**
     * Projects the four extreme route points to screen pixels and measures their vertical and
     * horizontal span, clamped at 0. It passes the spans and the available areas to
     * compareToBounds. It returns 0 when the map or any point is missing or off-projection.
     * Callers store the result in zoomDirection, where -1 and 1 drive zoom steps and 0 stops them.
     */
    private int computeOverlayOffset(LatLng north, LatLng south, LatLng east, LatLng west) {
        if (mapView == null || north == null || south == null || east == null || west == null)
            return 0;

        Point cNorth = new Point(north.latitude, north.longitude);
        Point cSouth = new Point(south.latitude, south.longitude);
        Point cEast = new Point(east.latitude, east.longitude);
        Point cWest = new Point(west.latitude, west.longitude);

        ScreenPoint screenNorth = mapView.getMapWindow().worldToScreen(cNorth);
        ScreenPoint screenSouth = mapView.getMapWindow().worldToScreen(cSouth);
        ScreenPoint screenEast = mapView.getMapWindow().worldToScreen(cEast);
        ScreenPoint screenWest = mapView.getMapWindow().worldToScreen(cWest);

        if (screenNorth == null || screenSouth == null || screenEast == null || screenWest == null) {
            return 0;
        }

        // These two display types zero the shared bottomPadding field itself, not just a local
        // copy, before the areas are computed.
        if (markersDisplayingType == MarkersDisplayType.DRIVER_LOCATION) {
            bottomPadding = 0;
        } else if (markersDisplayingType == MarkersDisplayType.ORDERS_HISTORY_DETAIL) {
            bottomPadding = 0;
        }

        // Example with height 1000, bottomPadding 300, longMapPadding 50 and standardMapPadding
        // 20: longFactor is 1000 − 400 = 600, and verticalFactor is 1000 − (300 + 50 + 20) = 630.
        double longFactor = Math.max(getHeight() - (bottomPadding + longMapPadding * 2), 0);
        double shortFactor = Math.max(getWidth() - (standardMapPadding * 2), 0);

        double verticalFactor = Math.max((getHeight() - ((bottomPadding) + getFactor() + standardMapPadding)), 0);
        double horizontalFactor = Math.max(getWidth() - standardMapPadding, 0);

        // Screen y grows downward, so south minus north is positive when the route is drawn top to
        // bottom.
        double latDiff = Math.max(screenSouth.getY() - screenNorth.getY(), 0.0);
        double lanDiff = Math.max(screenEast.getX() - screenWest.getX(), 0.0);

        return compareToBounds(verticalFactor, longFactor, horizontalFactor, shortFactor, latDiff, lanDiff);
    }

    private void setupGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            // Ignores the finished flag: any end of the double-tap move clears pendingRecenter.
            private void resetCameraMoving(boolean finished) {
                pendingRecenter = false;
            }

            // Double tap raises the zoom by one step (8 becomes 9) around the marker target or
            // the tapped point. pendingRecenter stays set until the move callback.
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                LatLng cameraPosition;
                if (getMarkerTarget(true) != null) {
                    cameraPosition = getMarkerTarget(true);
                } else {
                    cameraPosition = getClickPoint();
                }
                if (cameraPosition != null && mapView != null) {
                    Point center = new Point(cameraPosition.latitude, cameraPosition.longitude);
                    ScreenPoint sc = mapView.getMapWindow().worldToScreen(center);
                    // Focusing on the target's screen position keeps that point fixed during later
                    // pinch gestures.
                    mapView.setZoomFocusPoint(sc);
                    mapView.setZoomFocusPointMode(ZoomFocusPointMode.AFFECTS_ALL_GESTURES);
                    CameraPosition position = new CameraPosition(center, mapView.getMap().getCameraPosition().getZoom() + 1.0f, mapView.getMap().getCameraPosition().getAzimuth(), mapView.getMap().getCameraPosition().getTilt());
                    pendingRecenter = true;
                    mapView.getMap().move(position, new Animation(Animation.Type.SMOOTH, 0.75f), this::resetCameraMoving);
                    // The camera move comes from code, so the user-move flag is cleared.
                    userCameraMove = false;
                }
                return true;
            }
        });
    }

    /**
     * Appends three ground sublayers and one placemark sublayer, then creates object layers with
     * the same names. The names in both calls must match. When mapView is null the layer fields
     * stay null.
     */
    private void createMapLayers() {
        if (mapView != null) {
            SublayerManager sublayerManager = mapView.getMapWindow().getMap().getSublayerManager();
            sublayerManager.appendSublayer("glassLayer", SublayerFeatureType.GROUND);
            sublayerManager.appendSublayer("circleLayer", SublayerFeatureType.GROUND);
            sublayerManager.appendSublayer("routeLayer", SublayerFeatureType.GROUND);
            sublayerManager.appendSublayer("markersLayer", SublayerFeatureType.PLACEMARKS);

            routeLayer = mapView.getMapWindow().getMap().addMapObjectLayer("routeLayer");
            circleLayer = mapView.getMapWindow().getMap().addMapObjectLayer("circleLayer");
            markersLayer = mapView.getMapWindow().getMap().addMapObjectLayer("markersLayer");
            glassLayer = mapView.getMapWindow().getMap().addMapObjectLayer("glassLayer");
        }
    }

    /**
     * Runs after the first route move finishes. The overlay offset becomes both zoomDirection and
     * mapPadding. A non-zero value starts the stepping loop at currentZoom through
     * moveCameraAnimated and onZoomAnimationUpdate. Zero leaves pendingRecenter as it was.
     */
    private void updateRouteCamera(LatLng north, LatLng south, LatLng east, LatLng west, MapPoint point, boolean finished) {
        int offset = computeOverlayOffset(north, south, east, west);
        zoomDirection = offset;
        mapPadding = offset;

        if (offset != 0) {
            pendingRecenter = true;
            moveCameraAnimated(point, north, south, east, west, currentZoom);
        }
    }

    /**
     * Reopens the gate for the next setSingleLocation whether or not the move completed.
     */
    private void onCameraAnimationEnd(boolean finished) {
        pendingSingleLocation = true;
    }

    /**
     * One step of the route-fitting loop, run only when a move finishes. Direction -1 below max
     * zoom steps in by 0.025; direction 1 above min zoom steps out. Example: startZoom 15.0 with
     * direction 1 gives 14.975. It then recentres on the inherited centre, recomputes the offset
     * and moves again, so the loop continues until the offset is 0 or a zoom bound is reached.
     */
    private void onZoomAnimationUpdate(float startZoom, float maxZoom, float minZoom, LatLng north, LatLng south, LatLng east, LatLng west, boolean finished) {
        if (!finished) return;

        if (isPaddingSet()) {
            float targetZoom;

            if (zoomDirection == -1 && currentZoom < maxZoom) {
                targetZoom = startZoom + 0.025f;
            } else if (zoomDirection == 1 && currentZoom > minZoom) {
                targetZoom = startZoom - 0.025f;
            } else {
                pendingRecenter = false;
                return;
            }

            if ((zoomDirection == -1 && currentZoom != maxZoom) || (zoomDirection == 1 && currentZoom != minZoom)) {
                currentZoom = targetZoom;

                if (center != null) {
                    MapPoint next = new MapPoint(center.latitude, center.longitude);
                    // Shifts the next camera target by the bottom padding before the offset is
                    // recomputed for the new zoom.
                    applyBottomPaddingOffset(next);

                    int offset = computeOverlayOffset(north, south, east, west);
                    zoomDirection = offset;
                    moveCameraAnimated(next, north, south, east, west, targetZoom);

                    if (markersDisplayingType == MarkersDisplayType.RIPPLE_ANIMATION && mapView != null) {
                        int currentIntZoom = (int) mapView.getMap().getCameraPosition().getZoom();
                        // Refreshes markers when the integer zoom drops from above 14 to 14 or
                        // below, which is the threshold shouldShowLargeIcon uses in ripple mode.
                        if (currentIntZoom <= 14 && lastIntZoom > 14) {
                            updateMarkersForState();
                        }
                        lastIntZoom = currentIntZoom;
                    }
                } else {
                    pendingRecenter = false;
                }
                return;
            }
        }

        // Ends the loop and resyncs currentZoom from the real camera zoom.
        pendingRecenter = false;
        currentZoom = mapView.getMap().getCameraPosition().getZoom();
    }

    /**
     * Reacts only to finished camera moves. When geocoding is allowed, it publishes the camera
     * target (shifted to the pin when pinOffsetEnabled) with a timestamp to markersSubject. It
     * publishes only if AddressStore contains the unshifted target.
     */
    private void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason cameraUpdateReason, boolean finished) {
        if (!finished) return;

        userCameraMove = false;

        if (!isCanGeocodeAny()) return;

        MapPoint markerPoint = new MapPoint();
        markerPoint.setLatitude(cameraPosition.getTarget().getLatitude());
        markerPoint.setLongitude(cameraPosition.getTarget().getLongitude());
        if (pinOffsetEnabled) {
            MapPoint offset = offsetByPin(markerPoint, cameraPosition.getZoom(), true);
            LatLng loc = new LatLng(markerPoint.getLatitude(), markerPoint.getLongitude());
            if (AddressStore.getInstance().containsLocation(loc)) {
                lastCameraMoveTime = System.currentTimeMillis();
                offset.setTime(lastCameraMoveTime);
                markersSubject.onNext(offset);
            }
        } else {
            LatLng loc = new LatLng(markerPoint.getLatitude(), markerPoint.getLongitude());
            if (AddressStore.getInstance().containsLocation(loc)) {
                lastCameraMoveTime = System.currentTimeMillis();
                markerPoint.setTime(lastCameraMoveTime);
                markersSubject.onNext(markerPoint);
            }
        }
    }

    /**
     * Forwards the tapped event to addressesSubject and returns true to report the tap as handled.
     */
    private boolean onMarkerTap(MapEvent crewInfo, MapObject mapObject, Point point) {
        addressesSubject.onNext(crewInfo);
        return true;
    }

    /**
     * Runs on each frame. It writes the interpolated position into the crew event itself and marks
     * it pending, so a cancelled leg leaves the event where the marker stopped. It also updates
     * the order crew coordinates and moves the placemark.
     */
    private void applyAnimatedPosition(CrewEvent crew, MapEvent crewInfo, PlacemarkMapObject marker, ValueAnimator animation) {
        if (animation.getAnimatedValue() instanceof LatLng) {
            LatLng animatedPosition = (LatLng) animation.getAnimatedValue();
            if (animatedPosition != null) {
                if (crew != null) {
                    crew.setLatLng(animatedPosition);
                }
                if (crewInfo != null) {
                    crewInfo.setPendingCrew(crew);
                }
                setOrderCrewCoordinates(animatedPosition.latitude, animatedPosition.longitude);
                setMarkerPosition(marker, new Point(animatedPosition.latitude, animatedPosition.longitude));
            }
        }
    }

    /**
     * Adapter whose throws clause fits the RxJava Action used by scheduleMarkerAnimation.
     */
    private void animateMarkerDelayed(final PlacemarkMapObject marker) throws Exception {
        animateMarker(marker);
    }

    /**
     * Posted 100 ms after a first touch: panning is turned on and pinch zoom off until a second
     * pointer lands.
     */
    private void enableScrollGestures() {
        if (mapView != null) {
            scrollEnabledFlag = true;
            mapView.getMap().setScrollGesturesEnabled(true);
            mapView.getMap().setZoomGesturesEnabled(false);
        }
    }

    /**
     * Callback of moveCameraTo. While the reached zoom is above 13 in ripple state, it moves again
     * 0.04 lower. Example: from 15.0, about 50 two-second steps bring it to 13 and the loop stops.
     */
    private void continueZoomAnimation(float targetZoom, MapPoint next, boolean finished) {
        if (!finished) return;
        if (targetZoom > 13f && isRippleAnimationState()) {
            moveCameraTo(next, targetZoom - 0.04f);
        } else {
            pendingRecenter = false;
        }
    }

    /**
     * World position of the last recorded touch. It returns null with no touch, no map, or a point
     * that fails to project.
     */
    private LatLng getClickPoint() {
        if (lastTouchEvent != null) {
            android.graphics.Point screen = new android.graphics.Point();
            screen.x = (int) lastTouchEvent.getX();
            screen.y = (int) lastTouchEvent.getY();
            if (mapView != null) {
                ScreenPoint scc = new ScreenPoint(screen.x, screen.y);
                Point world = mapView.getMapWindow().screenToWorld(scc);
                if (world != null) {
                    return new LatLng(world.getLatitude(), world.getLongitude());
                }
            }
        }
        return null;
    }

    /**
     * A null display type falls back to mainAnimation, like the listed types.
     */
    private Animation getCurrentAnimation() {
        if (markersDisplayingType != null) {
            switch (markersDisplayingType) {
                case MAIN_SCREEN_CREWS:
                case ORDERS_HISTORY:
                case RIPPLE_ANIMATION:
                case ORDERS_HISTORY_DETAIL:
                case PRE_SCREEN_CREWS:
                    return mainAnimation;

                default:
                    return defaultAnimation;
            }
        }
        return mainAnimation;
    }

    /**
     * Example: longMapPadding 82 gives 20 for ORDERS_HISTORY_DETAIL (integer division) and 82
     * otherwise.
     */
    private int getFactor() {
        if (markersDisplayingType == MarkersDisplayType.ORDERS_HISTORY_DETAIL) {
            return longMapPadding / 4;
        }
        return longMapPadding;
    }

    /**
     * Ground distance in metres between two points 190 px either side of the horizontal centre of
     * the top screen row, a 380 px span. Returns 0 without a map or when either point fails to
     * project. onAddressReady uses it as the pulse radius.
     */
    private float getScreenWidthInMeters() {
        if (mapView != null) {
            ScreenPoint measureStart = new ScreenPoint((ScreenUtils.getScreenWidth() / 2.0f - 190), 0);
            ScreenPoint measureFinish = new ScreenPoint((ScreenUtils.getScreenWidth() / 2.0f) + 190, 0);

            Point startPoint = mapView.getMapWindow().screenToWorld(measureStart);
            Point finishPoint = mapView.getMapWindow().screenToWorld(measureFinish);
            float[] results = new float[1];

            if (startPoint != null && finishPoint != null) {
                Location.distanceBetween(startPoint.getLatitude(), startPoint.getLongitude(), finishPoint.getLatitude(), finishPoint.getLongitude(), results);
                return results[0];
            }

        }
        return 0;
    }

    /**
     * Waits on the io scheduler, then calls animateMarker on the main thread. Errors are logged.
     * The disposable joins animationsComposite, so disposing that composite also drops pending
     * starts.
     */
    private void scheduleMarkerAnimation(PlacemarkMapObject marker, long delay) {
        io.reactivex.disposables.Disposable disposable = io.reactivex.Completable.timer(delay, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> animateMarkerDelayed(marker), Logger.getInstance()::logException);
        animationsComposite.add(disposable);
    }

    /**
     * Guards against placemarks already removed from the layer, because animators and timers can
     * outlive them.
     */
    private void setMarkerPosition(PlacemarkMapObject marker, Point target) {
        if (marker != null && marker.isValid() && target != null) {
            marker.setGeometry(target);
        }
    }

    /**
     * Creates a fresh Handler on the calling thread and posts the pan-enable task.
     * disableScrollGestures can remove the task if a second finger lands within 100 ms.
     */
    private void scheduleGestureEnable() {
        handler = new Handler();
        enableGesturesTask = () -> enableScrollGestures();
        handler.postDelayed(enableGesturesTask, 100);
    }

    /**
     * On a second pointer, cancels any pending pan enable and allows only pinch zoom, so a
     * two-finger gesture zooms around the focus point set by updateZoomFocus instead of panning.
     */
    private void disableScrollGestures() {
        if (handler != null && enableGesturesTask != null) {
            handler.removeCallbacks(enableGesturesTask);
            handler = null;
            enableGesturesTask = null;
        }
        zoomEnabledFlag = true;
        if (mapView != null) {
            mapView.getMap().setScrollGesturesEnabled(false);
            mapView.getMap().setZoomGesturesEnabled(true);
        }
    }

    /**
     * On each move event, sets the zoom focus to the marker target, or to the touch midpoint when
     * there is none.
     */
    private void updateZoomFocus() {
        LatLng cameraPosition;
        if (getMarkerTarget(true) != null) {
            cameraPosition = getMarkerTarget(true);
        } else {
            cameraPosition = getMapCurrentPoint();
        }
        if (cameraPosition != null && mapView != null) {
            Point center = new Point(cameraPosition.latitude, cameraPosition.longitude);
            ScreenPoint sc = mapView.getMapWindow().worldToScreen(center);
            mapView.setZoomFocusPoint(sc);
            mapView.setZoomFocusPointMode(ZoomFocusPointMode.AFFECTS_ALL_GESTURES);
            userCameraMove = false;
        }
    }

    /**
     * Starts one leg of a marker's path. The start comes from pollNextCrew and the finish is
     * peeked, not removed, so the finish becomes the next start. The icon is rotated to the
     * heading and outlined when selected. Then either a timed wait (same place) or a LatLng
     * ValueAnimator runs. Returns early whenever no start, event, or placed finish is available.
     */
    private void animateMarker(final PlacemarkMapObject marker) {

        CrewEvent start = pollNextCrew(marker);
        if (start == null) return;
        MapEvent crewInfo = markerToCrew.get(marker);
        if (crewInfo == null) return;
        Queue<CrewEvent> crews = crewInfo.getCrewQueue();

        if (crews.isEmpty()) {
            return;
        }

        CrewEvent finish = crews.peek();

        if (finish == null || !finish.isPlaced())
            return;

        // A bearing of -1 is treated as no bearing, and the heading is computed from the two
        // coordinates instead.
        float angle = start.bearingTo(finish);
        if (angle == -1.0f) {
            LocationUtils locationUtils = new LocationUtils();
            angle = locationUtils.angleBetween(start.getLatLng(), finish.getLatLng());
        }

        int iconId = crewInfo.getIconType(CrewSorter.getDefaultIconType());
        Bitmap iconBitmap = CrewType.getIconBitmap(iconId);
        Bitmap rotatedBitmap = GraphicsUtils.rotateBitmap(iconBitmap, angle);

        // Если маркер выбран, рисуем обводку
        if (isSelectedCrew(crewInfo)) {
            Bitmap selectionBitmap = getSelectionBitmap();
            if (selectionBitmap != null) {
                rotatedBitmap = GraphicsUtils.overlayBitmaps(rotatedBitmap, selectionBitmap);
            }
        }

        // Each rotated bitmap gets its own random id, so its image is never matched to an earlier
        // one with the same id.
        ImageProvider newIconProvider = ImageProvider.fromBitmap(rotatedBitmap, false, UUID.randomUUID().toString());
        marker.setIcon(newIconProvider);

        long duration;
        // A zero per-event duration falls back to the event's default duration.
        if (start.getAnimDuration() != 0) {
            duration = start.getAnimDuration();
        } else {
            duration = start.getDefaultDuration();
        }

        // Created before the same-location check but started only on the moving path.
        ValueAnimator animator = ValueAnimator.ofObject(new LocationUtils.LatLngEvaluator(), start.getLatLng(), finish.getLatLng());

        if (start.isSameLocation(finish)) {
            // Stationary leg: the finish is dropped and the marker retries after the leg's
            // duration. Example: A and B at one spot with 2000 ms means no animator, B leaves the
            // queue, and animateMarker runs again 2000 ms later.
            crews.poll();
            scheduleMarkerAnimation(marker, duration);
            if (crewInfo.getMarkerType() == 1) {
                Logger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", String.format(Locale.US, "static1 %1$s in %2$d ms", start.getLatLng().toString(), duration));
            }
            return;
        } else {
            if (crewInfo.getMarkerType() == 1) {
                Logger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", String.format(Locale.US, "dynamic %1$s -> %2$s in %3$d ms %4$d point in queue", start.getLatLng().toString(), finish.getLatLng().toString(), duration, crews.size()));
            }
        }

        animator.setDuration(duration);
        animator.setInterpolator(linearInterpolator);

        ValueAnimator.AnimatorUpdateListener animatorUpdateListener = createAnimatorUpdateListener(marker, start, crewInfo);
        Animator.AnimatorListener listener = createMarkerAnimationListener(marker, start, finish, duration, animator, crewInfo, crews);

        animator.addUpdateListener(animatorUpdateListener);
        animator.addListener(listener);
        // Tracked in animators until its end listener removes it.
        animators.add(animator);

        animator.start();
    }

    /**
     * Moves to the point at the given zoom with heading and tilt reset to 0, using the 2 s linear
     * animation. Its callback may chain another step.
     */
    private void moveCameraTo(MapPoint next, float targetZoom) {
        cameraPoint = new Point(next.getLatitude(), next.getLongitude());
        final CameraPosition position = new CameraPosition(cameraPoint, targetZoom, 0, 0);
        if (mapView != null) {
            mapView.getMap().move(position, linearAnimation, finished -> continueZoomAnimation(targetZoom, next, finished));
        }
    }

    /**
     * Compares queues by reference: a new queue object replaces the stored queue and position. The
     * same queue object is left alone, so a running leg keeps its queue.
     */
    private void updateMarkerData(PlacemarkMapObject marker, MapEvent newCrewInfo) {
        MapEvent currentInfo = markerToCrew.get(marker);
        if (currentInfo != null) {
            if (currentInfo.getCrewQueue() != newCrewInfo.getCrewQueue()) {
                currentInfo.setLatLng(newCrewInfo.getLatLng());
                currentInfo.setCrewQueue(newCrewInfo.getCrewQueue());
            }
        }
    }

    // Removes markers whose events are gone from the new list or no longer match it
    private void removeStaleMarkers(List<MapEvent> newCrewsList) {
        // Placemarks are collected first and removed after the loop, because removing from
        // markerToCrew while iterating its keySet would throw ConcurrentModificationException.
        List<PlacemarkMapObject> markersToRemove = new ArrayList<>();

        for (PlacemarkMapObject placemark : markerToCrew.keySet()) {
            if (placemark == null) continue;
            MapEvent mapEvent = markerToCrew.get(placemark);
            if (mapEvent == null || mapEvent.getMarkerType() == null) continue;
            MapObjectTapListener newTapListener = null;
            // Non-negative types are kept while containsMarkerOfSameId finds a match in the new
            // list.
            if (mapEvent.getMarkerType() >= 0) {
                if (!containsMarkerOfSameId(newCrewsList, mapEvent)) {
                    markersToRemove.add(placemark);
                    newTapListener = findTapListener(mapEvent);
                } else {
                    continue;
                }
            } else {
                // Negative types use per-type rules, partly by display type. -100 stays only with
                // unchanged coordinates and, in MAIN_SCREEN_CREWS, an equal image tag, and it goes
                // in the ordered-crew-arrival and pre-screen modes. -101 and -103 stay only in
                // MAIN_SCREEN_CREWS with unchanged coordinates. -102 goes when absent or moved.
                // -105 goes when the setting is on or outside its time range. Other types stay.
                MapEvent newCrew = findMarkerById(mapEvent.getMarkerType(), newCrewsList);

                switch (mapEvent.getMarkerType()) {
                    case -100: {
                        if (!haveSameCoordinates(mapEvent, newCrew)) {
                            markersToRemove.add(placemark);
                            newTapListener = findTapListener(mapEvent);
                        } else {
                            if (markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS) {
                                Integer markerTagId = getMarkerImageTag(newCrew);
                                Integer crewInfoTagId = getMarkerImageTag(mapEvent);
                                if (markerTagId == null || crewInfoTagId == null || !markerTagId.equals(crewInfoTagId)) {
                                    markersToRemove.add(placemark);
                                    newTapListener = findTapListener(mapEvent);
                                }
                            } else if (markersDisplayingType == MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                markersToRemove.add(placemark);
                                newTapListener = findTapListener(mapEvent);
                            } else if (markersDisplayingType == MarkersDisplayType.PRE_SCREEN_CREWS) {
                                markersToRemove.add(placemark);
                                newTapListener = findTapListener(mapEvent);
                            }
                        }
                        break;
                    }
                    case -101: {
                        if (markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS) {
                            if (!haveSameCoordinates(mapEvent, newCrew)) {
                                markersToRemove.add(placemark);
                                newTapListener = findTapListener(mapEvent);
                            }
                        } else if (markersDisplayingType == MarkersDisplayType.PRE_SCREEN_CREWS) {
                            markersToRemove.add(placemark);
                            newTapListener = findTapListener(mapEvent);
                        } else if (markersDisplayingType == MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS ||
                                markersDisplayingType == MarkersDisplayType.RIPPLE_ANIMATION ||
                                markersDisplayingType == MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS) {
                            markersToRemove.add(placemark);
                            newTapListener = findTapListener(mapEvent);
                        } else {
                            markersToRemove.add(placemark);
                            newTapListener = findTapListener(mapEvent);
                        }
                        break;
                    }
                    case -103:
                        if (markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS) {
                            if (!haveSameCoordinates(mapEvent, newCrew)) {
                                markersToRemove.add(placemark);
                                newTapListener = findTapListener(mapEvent);
                            }
                        } else {
                            markersToRemove.add(placemark);
                            newTapListener = findTapListener(mapEvent);
                        }
                        break;
                    case -102:
                        if (!containsMarkerOfSameId(newCrewsList, mapEvent)) {
                            markersToRemove.add(placemark);
                            newTapListener = findTapListener(mapEvent);
                        } else if (newCrew != null && !LocationUtils.isSameLocation(newCrew.getLatLng(), mapEvent.getLatLng())) {
                            markersToRemove.add(placemark);
                            newTapListener = findTapListener(mapEvent);
                        }
                        break;
                    case -105:
                        if (SpecialTransportSettings.getInstance().isEnabled() || !isWithinTimeRange(mapEvent.getStartTime(), mapEvent.getEndTime())) {
                            // Also switches the shared setting off. No tap listener is looked up
                            // for this type.
                            SpecialTransportSettings.getInstance().setEnabled(false);
                            markersToRemove.add(placemark);
                        }
                        break;

                    default:
                        break;
                }
            }

            // Drops the listener found for a removed placemark so tapListeners does not keep it.
            if (newTapListener != null) {
                tapListeners.remove(newTapListener);
            }
        }

        // Only placemarks still valid are removed from markerToCrew and the layer.
        for (PlacemarkMapObject marker : markersToRemove) {
            if (marker != null && marker.isValid()) {
                markerToCrew.remove(marker);
            }
            if (marker != null && marker.isValid()) {
                markersLayer.remove(marker);
            }
        }
    }

    /**
     * A null placemark is ignored. A null map is recreated. An existing key has its event
     * replaced.
     */
    private void registerMarker(PlacemarkMapObject placemark, MapEvent mapEvent) {
        if (placemark == null) {
            return;
        }
        if (markerToCrew == null) {
            markerToCrew = new HashMap<>();
        }
        markerToCrew.put(placemark, mapEvent);
    }

    /**
     * Renders the MarkerView to a bitmap for the placemark icon.
     */
    private ImageProvider createMarkerIcon(MarkerView markerView) {
        return ImageProvider.fromBitmap(GraphicsUtils.viewToBitmap(markerView));
    }

    /**
     * Each listener captures its own event, so a tap reports the event the placemark was created
     * for.
     */
    private MapObjectTapListener createTapListener(MapEvent crewInfo) {
        return (mapObject, point) -> onMarkerTap(crewInfo, mapObject, point);
    }

    /**
     * Only one route is shown at a time. markerLayer is set whenever the array is non-empty, even
     * if every point was null and nothing was drawn.
     */
    public void drawRoute(MapCameraView routePoints) {
        // markerLayer holds the route currently drawn. Clearing routeLayer first keeps only one
        // polyline.
        if (markerLayer != null) {
            routeLayer.clear();
            markerLayer = null;
        }
        MapPoint[] routePointsArray = routePoints.getPoints();
        if (routePointsArray != null && routePointsArray.length > 0 && mapView != null) {
            List<Point> routeList = new ArrayList<>(routePointsArray.length);

            for (MapPoint point : routePointsArray) {
                // Null points are skipped. If all are null, no polyline is added but markerLayer
                // is still set below.
                if (point == null) continue;
                Point pCoordinate = new Point(point.getLatitude(), point.getLongitude());
                routeList.add(pCoordinate);
            }

            if (!routeList.isEmpty()) {
                Polyline polyline = new Polyline(routeList);
                PolylineMapObject polylineObject = routeLayer.addPolyline(polyline);
                polylineObject.setStrokeColor(routePoints.getStrokeColor());
                polylineObject.setStrokeWidth(routePoints.getStrokeWidth());
            }

            markerLayer = routePoints;
        }
    }

    /**
     * Shuts the map down: pulse circles are removed, the camera listener detached, the view and
     * MapKit stopped, and markers and routes cleared. Afterwards mapView is null, so every method
     * guarded by mapView does nothing until initMapViews runs again.
     */
    @Override
    public void stopAnimations() {
        updateMarkers();

        if (mapView != null) {
            mapView.getMap().removeCameraListener(cameraListener);
            mapView.onStop();
        }

        MapKitFactory.getInstance().onStop();

        resetMapState();

        mapView = null;
        glassLayer.clear();
    }

    /**
     * Projects the pin's screen point (screen centre x, pin top margin y) to the world and takes
     * the absolute latitude difference to the camera target. Reverted adds it, otherwise it is
     * subtracted. Example: pin latitude 55.76 with target 55.75 gives 0.01, so 55.75 becomes 55.76
     * reverted or 55.74 not reverted. Longitude is kept, and a failed projection returns the
     * input.
     */
    protected MapPoint offsetByPin(MapPoint mapPoint, double zoom, boolean isPositionReverted) {
        if (mapView != null) {
            int offset = getPinViewTopMarginPx();
            int screenCentreX = ScreenUtils.getScreenWidth() / 2;
            ScreenPoint screenCentre = new ScreenPoint(screenCentreX, offset);

            Point locationPoint = mapView.getMapWindow().screenToWorld(screenCentre);

            if (locationPoint == null) {
                return mapPoint;
            }

            Point center = mapView.getMap().getCameraPosition().getTarget();
            double yOffsetCoord = Math.abs(locationPoint.getLatitude() - center.getLatitude());
            MapPoint offsetPoint = new MapPoint();
            offsetPoint.setLongitude(mapPoint.getLongitude());
            offsetPoint.setLatitude(mapPoint.getLatitude() - (!isPositionReverted ? yOffsetCoord : -yOffsetCoord));
            return offsetPoint;
        }
        return mapPoint;
    }

    /**
     * Removes every still-valid pulse circle from the list and the circle layer. Iterating the
     * copy-on-write list uses a snapshot, so removing inside the loop is allowed.
     */
    protected void updateMarkers() {
        for (CircleMapObject circle : pulseCircles) {
            if (circle != null && circle.isValid()) {
                pulseCircles.remove(circle);
            }
            if (circle != null && circle.isValid()) {
                circleLayer.remove(circle);
            }
        }
    }

    /**
     * In ordered-crew state the ordered crew is dimmed to 0.35 only while the order is hidden.
     * Otherwise order crews and selected events are fully opaque and everything else is 0.35.
     */
    protected float getMarkerOpacity(MapEvent crewInfo) {
        if (isOrderedCrewState() && isOrderCrewMarker(crewInfo)) {
            return (OrderManager.getInstance().isOrderHidden()) ? 0.35f : 1f;
        }
        if (isOrderCrewId(crewInfo.getMarkerType()) || crewInfo.isSelected()) {
            return 1f;
        } else {
            return 0.35f;
        }
    }

    /**
     * Keeps the current target and jumps to the configured minimum zoom with heading and tilt 0.
     */
    @Override
    public void onMapReady() {
        if (mapView != null) {
            CameraPosition cameraPosition = new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), MapSettings.getInstance().getMinZoom(), 0, 0);
            mapView.getMap().move(cameraPosition);
        }
    }

    /**
     * Large icons for positive types appear only in ripple mode, when the current order has more
     * than one option and the integer zoom is 14 or less. Example: 14.7 gives true, 15.2 gives
     * false. In ORDERS_HISTORY_DETAIL, types -100, -101 and -103 always get large icons.
     */
    protected boolean shouldShowLargeIcon(MapEvent crewInfo) {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (crewInfo != null) {
            if (crewInfo.getMarkerType() > 0 && order != null && order.getOptions() != null && order.getOptions().length > 1) {
                if (markersDisplayingType != null && markersDisplayingType == MarkersDisplayType.RIPPLE_ANIMATION) {
                    if (mapView != null) {
                        int currentIntZoom = (int) mapView.getMap().getCameraPosition().getZoom();

                        if (currentIntZoom <= 14) {
                            return true;
                        }
                    }
                    return false;
                }
            }

            if ((crewInfo.getMarkerType() == -100 || crewInfo.getMarkerType() == -103 || crewInfo.getMarkerType() == -101) && markersDisplayingType == MarkersDisplayType.ORDERS_HISTORY_DETAIL) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void initMapViews() {
        // The API key is set once, guarded by the MapSettings flag, while initialize runs on every
        // call.
        if (!MapSettings.getInstance().isCustomEnabled()) {
            MapKitFactory.setApiKey(getContext().getString(R.string.yandex_map_key));
            MapSettings.getInstance().setCustomEnabled(true);
        }
        MapKitFactory.initialize(getContext());

        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_yandex, this, true);
        mapView = findViewById(R.id.yandex_map_view);

        if (mapView != null) {
            // Rotation and tilt are disabled, so camera positions built elsewhere with heading and
            // tilt 0 stay consistent.
            mapView.getMap().setRotateGesturesEnabled(false);
            mapView.getMap().setTiltGesturesEnabled(false);
            mapView.getMap().setZoomGesturesEnabled(true);

            // Listeners and layers are created before the camera is restored, so the restore
            // already reaches the camera listener.
            setupMapListeners();
            restoreCameraPosition();
            setupGestureDetector();
        }

        super.initMapViews();
    }

    @Override
    protected boolean isMapInitialized() {
        return true;
    }

    /**
     * Each call adds a pulse circle that grows from 0 to the measured radius over 7 s while its
     * colour fades over 5.5 s. The centre and geometry are cached and rebuilt when the source
     * address changes.
     */
    @Override
    public void onAddressReady() {
        // Each circle starts with radius 0 and fill pressedColor. It is tracked only if valid,
        // then grown and faded by separate animators. The fade ends at 5.5 s and removes the
        // circle, so it reaches about 5.5/7 of the radius. Example: 700 m radius gives about 550
        // m, and later growth frames skip the invalid circle.
        if (mapView != null) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null) {
                AddressAfterCreating srcAddress = order.getSourceStop();
                if (srcAddress != null && srcAddress.hasCoordinates()) {
                    float radius = getScreenWidthInMeters();

                    if (circleCenter == null || circleCenter.getLatitude() != srcAddress.getLatitude() || circleCenter.getLongitude() != srcAddress.getLongitude()) {
                        circleCenter = new Point(srcAddress.getLatitude(), srcAddress.getLongitude());
                        circleGeometry = new Circle(circleCenter, 0);
                    }
                    if (circleGeometry == null) {
                        circleGeometry = new Circle(circleCenter, 0);
                    }
                    CircleMapObject circle = circleLayer.addCircle(circleGeometry, 0, 0, pressedColor);
                    if (circle.isValid()) {
                        pulseCircles.add(circle);
                    }

                    animateCircleRadius(circleCenter, circle, radius, 0);
                    startPulseAnimation(circle);
                }
            }
        }
    }

    /**
     * Moves only when the target zoom is above 13. It sets pendingRecenter and starts
     * moveCameraTo, which in ripple state keeps stepping the zoom down.
     */
    @Override
    public void showPoint(MapPoint next, boolean setZoom) {
        if (mapView != null) {
            float targetZoom = setZoom ? MapSettings.getInstance().getZoom() : mapView.getMap().getCameraPosition().getZoom();

            if (targetZoom > 13.0f) {
                pendingRecenter = true;
                moveCameraTo(next, targetZoom);
            }
        }
    }

    /**
     * Records the event for getClickPoint and manages gestures. A first finger schedules panning
     * unless zoom is flagged on. Moves refresh the zoom focus. A second finger switches to
     * pinch-only. Up or cancel re-enables both, notifies listeners and sets both flags. Every
     * event then reaches the gesture detector and the normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        lastTouchEvent = event;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!zoomEnabledFlag) {
                    scheduleGestureEnable();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (scrollEnabledFlag || zoomEnabledFlag) {
                    updateZoomFocus();
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                disableScrollGestures();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mapView != null) {
                    mapView.getMap().setScrollGesturesEnabled(true);
                    mapView.getMap().setZoomGesturesEnabled(true);
                }
                notifyMapTouched();
                scrollEnabledFlag = true;
                zoomEnabledFlag = true;
                break;

            default:
                break;
        }
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * If a recenter was still in progress, jumps without animation to the last target at zoom 13.
     * The flag is cleared in all cases.
     */
    @Override
    public void onMapDetached() {
        if (cameraPoint != null && pendingRecenter && mapView != null) {
            CameraPosition cameraPosition = new CameraPosition(cameraPoint, 13.0f, 0, 0);
            mapView.getMap().move(cameraPosition);
        }
        pendingRecenter = false;
    }

    /**
     * Camera target, shifted to the pin when pinOffsetEnabled. Returns null without a map.
     */
    @Override
    public MapPoint getCurrentPosition() {
        if (mapView != null) {
            CameraPosition cameraPosition = mapView.getMap().getCameraPosition();
            MapPoint point = new MapPoint();
            if (pinOffsetEnabled) {
                point.setLatitude(cameraPosition.getTarget().getLatitude());
                point.setLongitude(cameraPosition.getTarget().getLongitude());
                MapPoint markerPoint = offsetByPin(point, cameraPosition.getZoom(), true);
                return markerPoint;
            } else {
                point.setLatitude(cameraPosition.getTarget().getLatitude());
                point.setLongitude(cameraPosition.getTarget().getLongitude());
                return point;
            }
        }
        return null;
    }

    @Override
    public float getCurrentZoom() {
        if (mapView != null) {
            return mapView.getMap().getCameraPosition().getZoom();
        }
        // -1 signals that there is no map.
        return -1;
    }

    /**
     * Touch midpoint projected to the world. Returns null without a map, without a midpoint, or on
     * a failed projection.
     */
    @Override
    protected LatLng getMapCurrentPoint() {
        android.graphics.Point screen = getTouchEventMiddlePoint();
        if (mapView != null && screen != null) {
            ScreenPoint scc = new ScreenPoint(screen.x, screen.y);
            Point world = mapView.getMapWindow().screenToWorld(scc);

            if (world != null) {
                return new LatLng(world.getLatitude(), world.getLongitude());
            }
        }
        return null;
    }

    /**
     * Always pin-shifted. Returns an empty MapPoint without a map.
     */
    @Override
    protected MapPoint getPinPosition() {
        if (mapView != null) {
            return offsetByPin(new MapPoint(mapView.getMap().getCameraPosition().getTarget().getLatitude(), mapView.getMap().getCameraPosition().getTarget().getLongitude()), mapView.getMap().getCameraPosition().getZoom(), true);
        }
        return new MapPoint();
    }

    /**
     * MapKit is started before the view.
     */
    @Override
    public void onMapStart() {
        MapKitFactory.getInstance().onStart();
        if (mapView != null) {
            mapView.onStart();
        }
        super.onMapStart();
    }

    @Override
    public MapPoint createPoint(double x, double y) {
        // Example: y 300 with an offset of 48 px gives 252. The result is clamped at 0 before
        // projecting, so y 20 gives 0.
        double offsetY = y - (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);
        if (mapView != null) {
            ScreenPoint screen = new ScreenPoint((float) x, (float) Math.max(offsetY, 0.0));
            Point world = mapView.getMapWindow().screenToWorld(screen);

            if (world != null) {
                return new MapPoint(world.getLatitude(), world.getLongitude());
            }
        }
        return null;
    }

    /**
     * Main redraw. A null list or a forced redraw clears everything first. Stale placemarks are
     * removed, the list is sorted with CrewSorter, and each item is then drawn as a route or a
     * placemark. Existing placemarks get new opacity, icons and movement, while new ones are added
     * and their first animation scheduled.
     */
    @Override
    protected void showMarkers(List<MapEvent> crewsList, boolean forceRedraw) {
        if (crewsList == null || forceRedraw) {
            resetMapState();
        }
        if (mapView != null) {
            if (crewsList != null) {
                removeStaleMarkers(crewsList);

                Collections.sort(crewsList, CrewSorter.getComparator());

                Calendar prevTime = null;
                for (MapEvent crewInfo : crewsList) {
                    if (crewInfo == null) continue;
                    if (!crewInfo.isPoint()) {
                        drawRoute((MapCameraView) crewInfo);
                    } else {
                        LatLng coords = crewInfo.getLatLng();
                        Point latLng = new Point(coords.latitude, coords.longitude);

                        PlacemarkMapObject marker = findPlacemark(crewInfo);

                        if (marker != null) {
                            if (crewInfo.getMarkerType() > 0) {
                                marker.setOpacity(getMarkerOpacity(crewInfo));
                            }

                            // While an order is displayed, icons of existing placemarks are
                            // rebuilt so they reflect the current size rule.
                            if (OrderManager.getInstance().hasDisplayedOrder()) {
                                MapEvent mapEvent = null;
                                mapEvent = markerToCrew.get(marker);

                                if (mapEvent != null) {
                                    MarkerView markerView = createMarkerView(crewInfo, shouldShowLargeIcon(crewInfo));

                                    if (markerView != null) {
                                        ImageProvider imageProvider = createMarkerIcon(markerView);
                                        marker.setIcon(imageProvider);
                                    }
                                }
                            }

                            // Type 0 jumps straight to the new position; other types take the new
                            // queue and animate.
                            if (crewInfo.getMarkerType() != 0) {
                                updateMarkerData(marker, crewInfo);
                                animateMarker(marker);
                            } else {
                                setMarkerPosition(marker, latLng);
                            }
                        } else {
                            marker = addCrewPlacemark(crewInfo, latLng);

                            if (crewInfo.getMarkerType() > 0) {
                                marker.setOpacity(getMarkerOpacity(crewInfo));
                            }

                            CrewEvent top = crewInfo.getCrewQueue().peek();
                            // New placemarks start in a staggered way. The first starts at once,
                            // and each later one waits for the difference between its queue head's
                            // time and the previous one's. Example: head times t, t+1000 and
                            // t+2500 give delays of 0, 1000 and 1500 ms, each measured from now. A
                            // null head on the first leaves prevTime null, so the next also starts
                            // at once.
                            if (prevTime == null) {
                                scheduleMarkerAnimation(marker, 0);
                                if (top != null) {
                                    prevTime = top.getCalendar();
                                }
                            } else if (top != null) {
                                Calendar nextTime = top.getCalendar();
                                scheduleMarkerAnimation(marker, Math.max(nextTime.getTimeInMillis() - prevTime.getTimeInMillis(), 0));
                                prevTime = nextTime;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fits the camera to the bounding box of the points, then zooms out 0.8 for a margin, using a
     * smooth 0.75 s move.
     */
    @Override
    protected void drawRouteTo(MapPoint startPoint, List<MapPoint> points) {
        if (mapView != null) {
            PolylineBuilder builder = new PolylineBuilder();
            for (MapPoint point : points) {
                builder.append(new Point(point.getLatitude(), point.getLongitude()));
            }
            BoundingBox boundingBox = BoundingBoxHelper.getBounds(builder.build());

            CameraPosition safeCameraPosition = mapView.getMap().cameraPosition(boundingBox);
            CameraPosition cameraPosition = new CameraPosition(safeCameraPosition.getTarget(), safeCameraPosition.getZoom() - 0.80f, safeCameraPosition.getAzimuth(), safeCameraPosition.getTilt());
            mapView.getMap().move(cameraPosition, new Animation(Animation.Type.SMOOTH, 0.75f), null);

        }
    }

    /**
     * Finds the route's extreme points and moves to the start point at currentZoom. When that move
     * finishes, updateRouteCamera decides whether the zoom-stepping loop should fit the extremes
     * on screen.
     */
    @Override
    protected void drawRoute(MapPoint startPoint, MapPoint[] points) {
        final MapPoint next = startPoint;

        LatLng north = LocationUtils.findExtreme(points, LocationUtils.Direction.NORTH);
        final LatLng north1 = north;
        LatLng south = LocationUtils.findExtreme(points, LocationUtils.Direction.SOUTH);
        final LatLng south1 = south;
        LatLng east = LocationUtils.findExtreme(points, LocationUtils.Direction.EAST);
        final LatLng east1 = east;
        LatLng west = LocationUtils.findExtreme(points, LocationUtils.Direction.WEST);
        final LatLng west1 = west;

        final float endZoom = currentZoom;

        if (next != null && mapView != null) {
            Point center = new Point(next.getLatitude(), next.getLongitude());
            final CameraPosition position = new CameraPosition(center, endZoom, mapView.getMap().getCameraPosition().getAzimuth(), mapView.getMap().getCameraPosition().getTilt());
            mapView.getMap().move(position, getCurrentAnimation(), finished -> {
                updateRouteCamera(north1, south1, east1, west1, next, finished);
            });
        }
    }

    @Override
    protected void applyBottomPaddingOffset(MapPoint next) {
        if (mapView != null) {
            int screenHalfHeight = getHeight() / 2;
            int screenHalfWidth = getWidth() / 2;
            int visibleHeight = getHeight() - bottomPadding;
            // Equals height − visibleHeight / 2. Example: height 1000 and bottomPadding 300 give
            // visibleHeight 700 and y 1000 − 350 = 650. The latitude gap between that point and
            // the camera target is subtracted from next.
            int newCenterY = screenHalfHeight + (screenHalfHeight - visibleHeight) + visibleHeight / 2;
            ScreenPoint screenCentre = new ScreenPoint(screenHalfWidth, newCenterY);
            Point locationPoint = mapView.getMapWindow().screenToWorld(screenCentre);

            if (locationPoint != null) {
                Point center = mapView.getMap().getCameraPosition().getTarget();
                double yOffsetCoord = Math.abs(locationPoint.getLatitude() - center.getLatitude());
                next.setLatitude(next.getLatitude() - yOffsetCoord);
            }
        }
    }

    /**
     * Fades the circle from pressedColor to transparentColor over 5.5 s. Both end and cancel
     * remove it from pulseCircles and the circle layer, and frames skip an invalid circle.
     */
    public void startPulseAnimation(CircleMapObject circle) {
        ValueAnimator animator = new ValueAnimator();
        animator.setIntValues(pressedColor, transparentColor);
        animator.setEvaluator(argbEvaluator);
        animator.addUpdateListener(valueAnimator -> {
            if (circle != null && circle.isValid()) {
                circle.setFillColor((Integer) valueAnimator.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                if (circle != null && circle.isValid()) {
                    pulseCircles.remove(circle);
                }
                if (circle != null && circle.isValid()) {
                    circleLayer.remove(circle);
                }
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (circle != null && circle.isValid()) {
                    pulseCircles.remove(circle);
                }
                if (circle != null && circle.isValid()) {
                    circleLayer.remove(circle);
                }
                super.onAnimationEnd(animation);
            }
        });
        animator.setDuration(5500L);
        animator.start();
    }

    @Override
    public void setSingleLocation(MapPoint next, boolean smooth) {
        // Only one move runs at a time: the gate closes here and reopens in the smooth-move
        // callback or right after an instant move. Null or invalid points leave the gate
        // unchanged.
        if (pendingSingleLocation && mapView != null && next != null && next.isValid()) {
            if (displayType == DisplayType.CREATE_ORDER) {
                // When creating an order, smooth movement is allowed only in orderCreateMode.
                smooth &= orderCreateMode;
            }
            pendingSingleLocation = false;

            Point position;
            // The offset is subtracted, the reverse of getCurrentPosition's addition, so the pin
            // rather than the centre lands on the point. Ripple and departure-with-crews modes
            // skip it.
            if (pinOffsetEnabled && markersDisplayingType != MarkersDisplayType.RIPPLE_ANIMATION && markersDisplayingType != MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                MapPoint offsetPoint = offsetByPin(next, mapView.getMap().getCameraPosition().getZoom(), false);
                position = new Point(offsetPoint.getLatitude(), offsetPoint.getLongitude());
            } else {
                position = new Point(next.getLatitude(), next.getLongitude());
            }
            CameraPosition cameraPosition = new CameraPosition(position, mapView.getMap().getCameraPosition().getZoom(), 0, 0);
            if (smooth) {
                mapView.getMap().move(cameraPosition, new Animation(Animation.Type.SMOOTH, 0.75f), finished -> onCameraAnimationEnd(finished));
            } else {
                mapView.getMap().move(cameraPosition);
                pendingSingleLocation = true;
            }
        }
    }

    /**
     * Linear 7 s growth with the radius truncated to whole metres. A new Circle geometry is set on
     * each frame while the circle is still valid.
     */
    public void animateCircleRadius(Point point, CircleMapObject circle, double to, double from) {
        ValueAnimator circleValueAnimator = ValueAnimator.ofInt((int) from, (int) to);
        circleValueAnimator.setInterpolator(interpolator);
        circleValueAnimator.addUpdateListener(valueAnimator -> {
            int animatedValue = (int) valueAnimator.getAnimatedValue();

            if (circle != null && circle.isValid()) {
                circle.setGeometry(new Circle(point, animatedValue));
            }
        });
        circleValueAnimator.setDuration(7000L);
        circleValueAnimator.start();
    }

    /**
     * Removes tracked placemarks, then clears the layer, which also drops untracked ones. It also
     * empties the listener and placemark maps and clears the route. Pulse circles and running
     * animators are not touched.
     */
    @Override
    public void resetMapState() {
        for (PlacemarkMapObject marker : markerToCrew.keySet()) {
            if (marker != null && marker.isValid()) {
                markersLayer.remove(marker);
            }
        }

        markersLayer.clear();
        tapListeners.clear();
        markerToCrew.clear();

        routeLayer.clear();
        markerLayer = null;
    }

    @Override
    public void setZoom(float zoom) {
        if (mapView != null) {
            float maxZoom = mapView.getMap().getMaxZoom();
            float minZoom = mapView.getMap().getMinZoom();

            // Out-of-range zoom is ignored, not clamped. Valid zoom jumps without animation.
            if (zoom <= maxZoom && zoom >= minZoom) {
                CameraPosition cameraPosition = new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), zoom, mapView.getMap().getCameraPosition().getAzimuth(), mapView.getMap().getCameraPosition().getTilt());
                mapView.getMap().move(cameraPosition);
            }
        }
    }

    /**
     * Records the target for onMapDetached and reads the zoom bounds at call time. The callback
     * passes targetZoom as the next step's start zoom.
     */
    public void moveCameraAnimated(MapPoint startPoint, LatLng north, LatLng south, LatLng east, LatLng west, float targetZoom) {
        if (mapView != null) {
            final float maxZoom = mapView.getMap().getMaxZoom();
            final float minZoom = mapView.getMap().getMinZoom();

            MapPoint next = startPoint;
            cameraPoint = new Point(next.getLatitude(), next.getLongitude());
            final CameraPosition position = new CameraPosition(cameraPoint, targetZoom, mapView.getMap().getCameraPosition().getAzimuth(), mapView.getMap().getCameraPosition().getTilt());
            mapView.getMap().move(position, getCurrentAnimation(), finished -> onZoomAnimationUpdate(targetZoom, maxZoom, minZoom, north, south, east, west, finished));
        }
    }

    protected void setupMapListeners() {
        // A new map replaces any earlier listeners. The camera listener is kept in a field so
        // stopAnimations can remove the same instance.
        tapListeners = new HashMap<>();

        cameraListener = (map, cameraPosition, cameraUpdateReason, finished) -> onCameraPositionChanged(map, cameraPosition, cameraUpdateReason, finished);

        if (mapView != null) {
            mapView.getMap().addCameraListener(cameraListener);
        }
        createMapLayers();
    }

    /**
     * Runs only when an initial position is set. It also seeds currentZoom, so route stepping
     * starts from the saved zoom.
     */
    protected void restoreCameraPosition() {
        if (mapInitialPosition != null && mapView != null) {
            currentZoom = MapSettings.getInstance().getZoom();
            CameraPosition cameraPosition = new CameraPosition(mapInitialPosition.getYandexPoint(), MapSettings.getInstance().getZoom(), 0, 0);
            mapView.getMap().move(cameraPosition);
        }
    }


}
