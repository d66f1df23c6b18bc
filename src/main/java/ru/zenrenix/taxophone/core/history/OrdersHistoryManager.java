package ru.zenrenix.taxophone.core.history;

import java.util.List;

import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.core.state.AppState;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/**
 * What the history fragments read: the shared history list and selection (kept by AppState) and
 * tariff names.
 */
public class OrdersHistoryManager {
    private static OrdersHistoryManager instance;

    public static OrdersHistoryManager getInstance() {
        if (instance == null) {
            instance = new OrdersHistoryManager();
        }
        return instance;
    }

    public List<OrdersHistoryItem> getItems() {
        return AppState.getInstance().getItems();
    }

    public OrdersHistoryItem getSelectedItem() {
        return AppState.getInstance().getHistoryItem();
    }

    /**
     * The name of the tariff with this id, or "" when it is unknown.
     */
    public String getTariffName(int tariffId) {
        CrewType tariff = CrewManager.getInstance().getCrewType(tariffId);
        return tariff != null && tariff.getName() != null ? tariff.getName() : "";
    }
}
