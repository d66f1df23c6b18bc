package ru.zenrenix.taxophone.view.view.order_edit_state;

import android.location.Location;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.address.model.AbstractAddress;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewEvent;

/**
 * One object on the map. The id says what it is: a crew (its crew id, positive), the departure
 * (-100), an arrival (-101), an intermediate stop (-102), the user's location (-103) or a road
 * event (-105). Crew markers carry the queue of track points they are animated along.
 */
public class MapEvent {

    public static final int DEPARTURE_ID = -100;
    public static final int ARRIVAL_ID = -101;
    public static final int STOP_ID = -102;
    public static final int LOCATION_ID = -103;
    public static final int ROAD_EVENT_ID = -105;

    private final Integer id;

    private LatLng latLng;

    /**
     * Drawable of the marker icon; 0 leaves the caller's default style.
     */
    private final int drawableId;

    private Queue<CrewEvent> eventsQueue = new LinkedList<>();

    private CrewEvent executingEvent;

    private boolean animationCanceled;

    private boolean selected;

    private int roadEventId = -1;

    private Date startTime;

    private Date endTime;

    private List<ImageView> imageViews;

    public MapEvent(Integer id, LatLng latLng, int drawableId) {
        this.id = id;
        this.latLng = latLng;
        this.drawableId = drawableId;
    }

    /**
     * The user's own location.
     */
    public MapEvent(Location location) {
        this(LOCATION_ID, new LatLng(location.getLatitude(), location.getLongitude()), R.drawable.icon_pointer_active);
    }

    /**
     * Departure or arrival point of an order.
     */
    public MapEvent(AbstractAddress address, boolean departure) {
        this(departure ? DEPARTURE_ID : ARRIVAL_ID, new LatLng(address.getLatitude(), address.getLongitude()),
                departure ? R.drawable.ic_departure : R.drawable.ic_arrival);
    }

    public Integer getId() {
        return id;
    }

    public Integer getMarkerType() {
        return id;
    }

    public Integer getType() {
        return id;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public LatLng getPosition() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    /**
     * Routes are drawn as lines; every other object is a marker.
     */
    public boolean isMarker() {
        return true;
    }

    public boolean isPoint() {
        return isMarker();
    }

    public int getStyle(int defaultStyle) {
        return drawableId != 0 ? drawableId : defaultStyle;
    }

    public int getIconType(int defaultIconType) {
        return getStyle(defaultIconType);
    }

    /**
     * The marker is drawn from these image views; each carries its drawable id as its tag, so two
     * events can be compared by icon.
     */
    public List<ImageView> getImageViews() {
        if (imageViews == null) {
            imageViews = new ArrayList<>();
            if (drawableId != 0) {
                ImageView imageView = new ImageView(TaxophoneApplication.instance());
                imageView.setImageResource(drawableId);
                imageView.setTag(drawableId);
                imageViews.add(imageView);
            }
        }
        return imageViews;
    }

    /**
     * Markers have no layout of their own; MarkerView stacks the image views.
     */
    public int getLayoutResId() {
        return 0;
    }

    public Queue<CrewEvent> getEventsQueue() {
        return eventsQueue;
    }

    public Queue<CrewEvent> getCrewQueue() {
        return eventsQueue;
    }

    public void setEventsQueue(Queue<CrewEvent> eventsQueue) {
        this.eventsQueue = eventsQueue != null ? eventsQueue : new LinkedList<>();
    }

    public void setCrewQueue(Queue<CrewEvent> crewQueue) {
        setEventsQueue(crewQueue);
    }

    public CrewEvent getExecutingEvent() {
        return executingEvent;
    }

    public void setExecutingEvent(CrewEvent executingEvent) {
        this.executingEvent = executingEvent;
    }

    public CrewEvent getPendingCrew() {
        return executingEvent;
    }

    public void setPendingCrew(CrewEvent pendingCrew) {
        setExecutingEvent(pendingCrew);
    }

    public boolean isAnimationCanceled() {
        return animationCanceled;
    }

    public void setAnimationCanceled(boolean animationCanceled) {
        this.animationCanceled = animationCanceled;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isHighlighted() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getRoadEventId() {
        return roadEventId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    /**
     * Marks the object as a road event shown from start to end.
     */
    public void setRoadEvent(int roadEventId, Date startTime, Date endTime) {
        this.roadEventId = roadEventId;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
