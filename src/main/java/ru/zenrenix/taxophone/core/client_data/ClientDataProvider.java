package ru.zenrenix.taxophone.core.client_data;

import io.reactivex.Observable;

import ru.zenrenix.taxophone.core.client_data.events.OrderCurrentState;
import ru.zenrenix.taxophone.di3.OrderManager;

/**
 * Publishes changes of the client's data to the screens. Order state updates follow the
 * preliminary cost of the order being composed.
 */
public class ClientDataProvider {

    private static ClientDataProvider instance;

    private ClientDataProvider() {
    }

    public static synchronized ClientDataProvider getInstance() {
        if (instance == null) {
            instance = new ClientDataProvider();
        }
        return instance;
    }

    public Observable<OrderCurrentState> getOrderStateUpdates() {
        return OrderManager.getInstance().getPreliminaryInfoSubject().map(OrderCurrentState::new);
    }
}
