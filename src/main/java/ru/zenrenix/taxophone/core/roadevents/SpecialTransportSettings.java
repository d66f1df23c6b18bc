package ru.zenrenix.taxophone.core.roadevents;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.config.CostEstimateRepository;
import ru.zenrenix.taxophone.core.roadevents.models.RoadEvent;
import ru.zenrenix.taxophone.core.specialtransport.data.SpecialTransportApi;
import ru.zenrenix.taxophone.settings.GroupManager;

/**
 * The road events of special-transport mode: whether the company uses them, the last loaded list,
 * and the flag that tells the maps to redraw their road-event markers after a load.
 */
public class SpecialTransportSettings {

    private static SpecialTransportSettings instance;

    private final SpecialTransportApi api = new SpecialTransportApi();
    private List<RoadEvent> roadEvents = new ArrayList<>();
    private boolean roadEventsUpdated;

    public static synchronized SpecialTransportSettings getInstance() {
        if (instance == null) {
            instance = new SpecialTransportSettings();
        }
        return instance;
    }

    public boolean isRoadEventsEnabled() {
        return CostEstimateRepository.getInstance().getBoolean("use_road_events");
    }

    public List<RoadEvent> getRoadEvents() {
        return roadEvents;
    }

    /**
     * The events as last loaded.
     */
    public Single<List<RoadEvent>> observeRoadEvents() {
        return Single.fromCallable(this::getRoadEvents);
    }

    public Single<List<RoadEvent>> loadRoadEvents() {
        String phone = AuthManager.getInstance().getPhoneNumber();
        String section = GroupManager.getInstance().getActiveSectionName();
        return Single.fromCallable(() -> api.getRoadEvents(phone, section))
                .doOnSuccess(events -> roadEvents = events);
    }

    public Completable createRoadEvent(double latitude, double longitude, String comment) {
        String phone = AuthManager.getInstance().getPhoneNumber();
        String section = GroupManager.getInstance().getActiveSectionName();
        return Completable.fromAction(() -> api.createRoadEvent(phone, section, latitude, longitude, comment));
    }

    /**
     * Set after a load: the maps drop their road-event markers and draw the new list, then clear
     * it. The maps read it as isEnabled / isShiftFlagSet.
     */
    public void setRoadEventsUpdated(boolean updated) {
        roadEventsUpdated = updated;
    }

    public boolean isEnabled() {
        return roadEventsUpdated;
    }

    public void setEnabled(boolean updated) {
        setRoadEventsUpdated(updated);
    }

    public boolean isShiftFlagSet() {
        return roadEventsUpdated;
    }

    public void setShiftFlag(boolean updated) {
        setRoadEventsUpdated(updated);
    }
}
