package ru.zenrenix.taxophone.core.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import io.reactivex.Single;

import ru.zenrenix.taxophone.core.time.models.Address;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateData;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.utils.DateUtils;

/**
 * Converts times between the device's zone and the zone the service works in (the current
 * Address). The app gets no zone from the server, so the service zone is read from the device
 * whenever it is refreshed.
 */
public class DateFormatter {
    private static DateFormatter instance;

    private Address currentAddress;

    private DateFormatter() {
    }

    public static synchronized DateFormatter getInstance() {
        if (instance == null) {
            instance = new DateFormatter();
        }
        return instance;
    }

    public Address getCurrentAddress() {
        return currentAddress;
    }

    /**
     * The current zone, read first if it is not known yet.
     */
    public Single<Address> getAddressObservable() {
        return currentAddress != null ? Single.just(currentAddress) : refreshAddress();
    }

    public Single<Address> refreshAddress() {
        return Single.fromCallable(() -> {
            currentAddress = new Address(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
            return currentAddress;
        });
    }

    public Single<Address> update() {
        return refreshAddress();
    }

    public Address getBundleStatus(OrderBundle bundle) {
        return getZone();
    }

    public Address getOrderCalculation(Order order) {
        return getZone();
    }

    /**
     * A state without its own update time gets the current time on the service's clock.
     */
    public long getUpdateTime(OrderStateData data) {
        return toServerTime(new Date()).getTime();
    }

    public Date toServerTime(Date date) {
        return shift(date, getZone().getOffsetMinutes() - deviceOffset(date));
    }

    public Date toLocalTime(Date date) {
        return shift(date, deviceOffset(date) - getZone().getOffsetMinutes());
    }

    /**
     * The local date on the clock of the given zone.
     */
    public Calendar toCalendar(Date date, Address address) {
        return calendar(shift(date, zoneOf(address).getOffsetMinutes() - deviceOffset(date)));
    }

    /**
     * A date on the clock of the given zone, put on the device's clock.
     */
    public Calendar toLocalCalendar(Date date, Address address) {
        return calendar(shift(date, deviceOffset(date) - zoneOf(address).getOffsetMinutes()));
    }

    /**
     * The local date on the clock of the zone UTC+timeZone hours.
     */
    public Calendar toTimeZone(Date date, int timeZone) {
        return calendar(shift(date, timeZone * 60 - deviceOffset(date)));
    }

    public Calendar adjustDate(Date date, int timeOffset) {
        return toTimeZone(date, timeOffset);
    }

    public Calendar getCurrentCalendar(boolean serverTime) {
        return calendar(serverTime ? toServerTime(new Date()) : new Date());
    }

    /**
     * Drops seconds and milliseconds.
     */
    public Date normalize(Date date) {
        Calendar calendar = calendar(date);
        normalize(calendar);
        return calendar.getTime();
    }

    public void normalize(Calendar calendar) {
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public String format(Date date) {
        return new SimpleDateFormat(DateUtils.DATE_TIME_FORMAT, Locale.getDefault()).format(date);
    }

    public String formatDateTime(Date date) {
        return DateUtils.formatDateTime(date);
    }

    private Address getZone() {
        return currentAddress != null ? currentAddress : Address.defaultAddress;
    }

    private Address zoneOf(Address address) {
        return address != null ? address : getZone();
    }

    private static int deviceOffset(Date date) {
        return TimeZone.getDefault().getOffset(date.getTime()) / 60000;
    }

    private static Date shift(Date date, int minutes) {
        return new Date(date.getTime() + minutes * 60000L);
    }

    private static Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
