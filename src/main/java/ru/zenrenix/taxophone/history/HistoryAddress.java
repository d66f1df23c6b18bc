/*
 * Keeps one entry of the address history: title, detail, region, coordinates, comment, usage
 * count, last-use time and a hex SHA-1 fingerprint of title plus detail. An entry is built from an
 * address about to be created, which starts at one use and the current time, from a stored history
 * record, or empty and then filled through setters. equals compares almost every field, while
 * hashCode uses only hash, orderId and usageCount, which equals also checks. The nested
 * comparators order entries by sortKey, or by lastUsed with the newest first.
 */
package ru.zenrenix.taxophone.history;

import java.security.MessageDigest;
import java.util.Comparator;
import java.util.Date;

import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.core.database.history.entity.HistoryRecord;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.utils.Locatable;
import ru.zenrenix.taxophone.utils.Titled;

public class HistoryAddress implements Locatable, Titled {

    /**
     * Set only through setSortKey, so it is null after either copying constructor, and only
     * SortKeyComparator and the getter read it.
     */
    private String sortKey;
    private String title;
    private String detail;
    private String region;
    private double latitude;
    private double longitude;
    private String comment;
    private int usageCount;
    private java.util.Date lastUsed;
    /**
     * setTitle and setDetail do not recompute this, so it keeps the value from construction or
     * setHash.
     */
    private String hash;
    private Integer orderId;

    public HistoryAddress() {
    }

    public HistoryAddress(AddressBeforeCreating address) {
        title = address.getTitle();
        detail = address.getSubtitle();
        region = address.getEntrance();
        latitude = address.getLatitude();
        longitude = address.getLongitude();
        comment = address.getSource();
        usageCount = 1;
        lastUsed = new java.util.Date();
        // A null title or detail joins as the text "null", so a hash is still produced.
        hash = sha1(title + detail);
        orderId = address.getPriority();
    }

    public HistoryAddress(HistoryRecord address) {
        title = address.getTitle();
        detail = address.getDetail();
        region = address.getRegion();
        latitude = address.getLatitude();
        longitude = address.getLongitude();
        comment = address.getComment();
        usageCount = address.getUsageCount();
        lastUsed = address.getLastUsed();
        // orderId is not copied and stays null, and equals needs a non-null orderId, so such an
        // entry equals only itself.
        hash = sha1(title + detail);
    }

    /**
     * Returns the SHA-1 of the UTF-8 bytes as lowercase hex, or null after logging any failure.
     */
    private String sha1(String s) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(s.getBytes("UTF-8"));

            byte[] digest = messageDigest.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1,
                // leaving two zero-padded digits: byte 0x0A gives 266, then "10a", then "0a". A
                // 20-byte digest gives 40 characters.
                sb.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
            }

            return sb.toString();
        } catch (Exception e) {
            Logger.getInstance().logException(e);
        }

        return null;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean hasCoordinates() {
        // A point at exactly 0.0, 0.0 counts as having no coordinates.
        return (latitude != 0.0 || longitude != 0.0);
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || HistoryAddress.class != o.getClass()) {
            return false;
        }

        HistoryAddress that = (HistoryAddress) o;

        // A field that is null on this side never counts as equal.
        boolean orderIdEquals = orderId != null && orderId.equals(that.getOrderId());
        boolean titleEquals = title != null && title.equals(that.getTitle());
        boolean detailEquals = detail != null && detail.equals(that.getDetail());
        boolean regionEquals = region != null && region.equals(that.getRegion());
        // An exact == comparison: values must be identical, with 0.0 and -0.0 treated as equal.
        boolean latitudeEquals = latitude == that.getRawLatitude();
        boolean longitudeEquals = longitude == that.getRawLongitude();
        boolean commentEquals = comment != null && comment.equals(that.getComment());
        boolean usageCountEquals = usageCount == that.getUsageCount();
        boolean hashEquals = hash != null && hash.equals(that.getHash());

        return orderIdEquals && titleEquals && detailEquals && regionEquals &&
                latitudeEquals && longitudeEquals && commentEquals && usageCountEquals && hashEquals;

    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal entries share a hash code.
        int result = hash != null ? hash.hashCode() : 0;
        result = 31 * result + (orderId != null ? orderId.hashCode() : 0);
        result = 31 * result + usageCount;
        return result;
    }

    public int getUsageCount() {
        return usageCount;
    }

    public String getRegion() {
        return region;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getHash() {
        return hash;
    }

    public Integer getOrderId() {
        return orderId;
    }

    public java.util.Date getLastUsed() {
        return lastUsed;
    }

    public double getRawLatitude() {
        return latitude;
    }

    public double getRawLongitude() {
        return longitude;
    }

    public String getSortKey() {
        return sortKey;
    }

    public String getComment() {
        return comment;
    }

    public String getDetail() {
        return detail;
    }

    public void setUsageCount(int usageCount) {
        this.usageCount = usageCount;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setOrderId(Integer orderId) {
        this.orderId = orderId;
    }

    public void setLastUsed(java.util.Date lastUsed) {
        this.lastUsed = lastUsed;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    @Override
    public String toString() {
        return "HistoryAddress{" +
                "title='" + title + '\'' +
                '}';
    }

    public static class SortKeyComparator implements Comparator<HistoryAddress> {

        @Override
        public int compare(HistoryAddress arg0, HistoryAddress arg1) {
            // A null entry or sortKey compares equal to anything, so where it lands depends on the
            // sort algorithm.
            if (arg0 == null || arg1 == null || arg0.sortKey == null || arg1.sortKey == null) {
                return 0;
            } else {
                return arg0.sortKey.compareTo(arg1.sortKey);
            }
        }

    }

    public static class DateDescComparator implements Comparator<HistoryAddress> {

        @Override
        public int compare(HistoryAddress arg0, HistoryAddress arg1) {
            if (arg0 == null || arg1 == null || arg0.lastUsed == null || arg1.lastUsed == null) {
                return 0;
            } else {
                // The arguments are swapped so that newer dates sort first: an entry used today
                // comes before one used yesterday.
                return arg1.lastUsed.compareTo(arg0.lastUsed);
            }
        }

    }

}
