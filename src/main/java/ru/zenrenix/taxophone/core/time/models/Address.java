package ru.zenrenix.taxophone.core.time.models;

import com.google.gson.annotations.SerializedName;

import java.util.TimeZone;

/**
 * Time zone of a place the service works in, as its offset from UTC in minutes.
 */
public class Address {
    public static final Address EMPTY = new Address(0);

    /**
     * The device's own time zone, taken when the class is loaded.
     */
    public static final Address defaultAddress =
            new Address(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);

    @SerializedName("time_zone_offset")
    private int timezoneOffset;

    public Address() {
    }

    public Address(int timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

    public int getTimezoneOffset() {
        return timezoneOffset;
    }

    public int getOffsetMinutes() {
        return timezoneOffset;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Address && ((Address) o).timezoneOffset == timezoneOffset;
    }

    @Override
    public int hashCode() {
        return timezoneOffset;
    }
}
