package ru.zenrenix.taxophone.core.time;

import java.util.Date;
import java.util.TimeZone;

import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;

/**
 * Checks of the pending order's time against the clock.
 */
public class TimeManager {
    private static TimeManager instance;

    public static synchronized TimeManager getInstance() {
        if (instance == null) {
            instance = new TimeManager();
        }
        return instance;
    }

    /**
     * True for a scheduled pending order whose time has already passed on the service's clock.
     */
    public boolean isOrderTimeInPast() {
        Order2 order = OrderManager.getInstance().getPendingOrder();
        return order != null && order.isScheduled() && order.getDate() != null
                && order.getDate().before(DateFormatter.getInstance().toServerTime(new Date()));
    }

    /**
     * The phone's time zone as whole hours from UTC.
     */
    public Integer getTimeZone() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
    }
}
