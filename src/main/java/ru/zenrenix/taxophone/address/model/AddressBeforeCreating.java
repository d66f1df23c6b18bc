/*
 * Holds an address while an order is being put together: text, subtitle, entrance, point, source
 * and list data such as priority, favorite and note. Each constructor maps one source type; the
 * one taking an AddressAfterCreating rebuilds the arrival display text, takes the group name as
 * subtitle and reads the entrance from the star segment. Constructors assign fields directly,
 * while setAddress, setSubtitle, setLatitude and setLongitude also raise the changed flag read by
 * isChanged. Transient fields are left out by Gson and Java serialization.
 */
package ru.zenrenix.taxophone.address.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.history.HistoryAddress;
import ru.zenrenix.taxophone.core.address.model.AddressModel;

/** Модель адреса перед созданием заказа. Включает заголовок, подзаголовок, координаты и источник адреса. */
public class AddressBeforeCreating extends AbstractAddress {

    @SerializedName("address")
    private String address;

    /**
     * Transient, like entrance, source and changed, so after a round trip through Gson these come
     * back null or false.
     */
    private transient String subtitle;

    private transient String entrance;

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    private transient String source;

    /**
     * Used by the AddressAfterCreating constructor as its text when no title can be built from
     * this object.
     */
    private String originalAddress; // Исходная строка адреса из AddressAfterCreating

    private long createdTime;

    /**
     * Boxed, so null means no priority was given.
     */
    private Integer priority;

    private boolean favorite;

    private String note;

    // Set when the text or the point is edited after the address was built
    private transient boolean changed;

    public AddressBeforeCreating() {
    }

    /**
     * History fields map as: region to entrance, comment to source, order id to priority, and the
     * sort key to note; favorite is true exactly when that key is non-empty.
     */
    public AddressBeforeCreating(HistoryAddress address) {
        this.address = address.getTitle();
        this.subtitle = address.getDetail();
        this.entrance = address.getRegion();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.source = address.getComment();
        this.priority = address.getOrderId();
        this.favorite = !TextUtils.isEmpty(address.getSortKey());
        this.note = address.getSortKey();
    }

    public AddressBeforeCreating(AddressModel address, String source) {
        this.address = address.getTitle();
        this.subtitle = address.getSubtitle();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.source = source;
        this.priority = address.getPriority();
        this.favorite = address.isFavorite();
        this.note = address.getNote();
    }

    /**
     * Java picks the AddressAfterCreating constructor when the argument's static type is that
     * class, so this one receives it only through a wider type; entrance and source then stay
     * null.
     */
    public AddressBeforeCreating(AbstractAddress address) {
        this.address = address.getTitle();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.subtitle = address.getSubtitle();
    }

    public AddressBeforeCreating(AddressAfterCreating address) {
        // ARRIVAL means no star segment is appended and " " is the separator; empty cleaned text
        // gives "" rather than the empty-address string buildDisplayAddress would return.
        this.address = !TextUtils.isEmpty(address.getCleanAddress()) ?
                address.buildDisplayAddress(AddressAfterCreating.AddressDirection.ARRIVAL, " ") : "";
        this.subtitle = address.findMatchingGroupName();
        // The star segment, such as the entrance written by buildEntrance, with the abbreviation
        // text removed.
        this.entrance = removeEntranceAbbreviation(address.getStarSuffix());
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.originalAddress = address.getAddress();
        this.source = "search";
    }

    /** Удаляет из строки аббревиатуру подъезда. */
    private String removeEntranceAbbreviation(String str) {
        if (TextUtils.isEmpty(str)) return "";
        // The localized abbreviation format with its ", " and "%s" removed is used as a regular
        // expression, so any regex characters in that string act as such.
        String pattern =
                TaxophoneApplication.instance().
                        getString(R.string.entrance_abbreviation).
                        replaceAll(", ", "").
                        replaceAll("%s", "");
        return str.replaceAll(pattern, "");
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean hasCoordinates() {
        return latitude != 0 || longitude != 0;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public void setLatitude(double latitude) {
        this.latitude = latitude;
        // Marks the point as edited; constructors write the fields directly and so leave this
        // false.
        this.changed = true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // instanceof lets a CoordinatesAddress equal a plain AddressBeforeCreating; text, subtitle
        // and exact coordinates are compared, while entrance, source and list data are not.
        if (o instanceof AddressBeforeCreating) {
            AddressBeforeCreating other = (AddressBeforeCreating) o;
            boolean isTitleSame = (other.getTitle() == null && address == null) ||
                    (other.getTitle() != null && other.getTitle().equals(address));
            boolean isSubtitleSame = (other.getSubtitle() == null && subtitle == null) ||
                    (other.getSubtitle() != null && other.getSubtitle().equals(subtitle));
            boolean isLatSame = other.getLatitude() == latitude;
            boolean isLongSame = other.getLongitude() == longitude;
            return isTitleSame && isSubtitleSame && isLatSame && isLongSame;
        } else {
            return false;
        }
    }

    @Override
    public void setLongitude(double longitude) {
        this.longitude = longitude;
        this.changed = true;
    }

    @Override
    public String getTitle() {
        return address;
    }

    public Integer getPriority() {
        return priority;
    }

    public String getEntrance() {
        return entrance;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getNote() {
        return note;
    }

    public String getSource() {
        // A null source reads as "search".
        return source != null ? source : "search";
    }

    public String getOriginalAddress() {
        return originalAddress;
    }

    public boolean isCoordinatesOnly() {
        String onlyCoordinatesString = TaxophoneApplication.instance().getResources().getString(R.string.address_view_only_coordinates);
        // True for the fixed text or the localized coordinates-only string (case ignored), with no
        // subtitle and a set point, which is how CoordinatesAddress fills it.
        return address != null && (address.equals("По координатам")
                || address.equalsIgnoreCase(onlyCoordinatesString)) && TextUtils.isEmpty(subtitle) && (hasCoordinates());
    }

    /** Проверяет, что адрес пустой. */
    public boolean isEmpty() {
        // Empty means no text, subtitle or entrance and both coordinates 0.
        return TextUtils.isEmpty(address)
                && TextUtils.isEmpty(subtitle)
                && TextUtils.isEmpty(entrance)
                && (!hasCoordinates());
    }

    /** Resolved once the address has a point on the map, which routes and prices need. */
    public boolean isResolved() {
        return hasCoordinates();
    }

    public boolean isTitleEmpty() {
        return TextUtils.isEmpty(address);
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    @Override
    public String toString() {
        return "AddressBeforeCreating = " + subtitle + ", " + address + ", " + entrance;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        // Subtitle edits also count as changes.
        this.changed = true;
    }

    public void setAddress(String address) {
        this.address = address;
        this.changed = true;
    }

    /** True once the text or the point was edited in place, so route and price no longer match it. */
    public boolean isChanged() {
        return changed;
    }
}
