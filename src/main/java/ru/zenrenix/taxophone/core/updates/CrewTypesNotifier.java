package ru.zenrenix.taxophone.core.updates;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Tells the screens that the crew type list or the selected crew type has changed. Each change
 * is sent as true.
 */
public class CrewTypesNotifier {

    private static CrewTypesNotifier instance;

    private final PublishSubject<Boolean> crewTypesUpdates = PublishSubject.create();
    private final PublishSubject<Boolean> selectedCrewTypeUpdates = PublishSubject.create();

    private CrewTypesNotifier() {
    }

    public static synchronized CrewTypesNotifier getInstance() {
        if (instance == null) {
            instance = new CrewTypesNotifier();
        }
        return instance;
    }

    public Observable<Boolean> getCrewTypesUpdates() {
        return crewTypesUpdates;
    }

    public Observable<Boolean> getSelectedCrewTypeUpdates() {
        return selectedCrewTypeUpdates;
    }

    public void notifyCrewTypesChanged() {
        crewTypesUpdates.onNext(true);
    }

    public void notifySelectedCrewTypeChanged() {
        selectedCrewTypeUpdates.onNext(true);
    }
}
