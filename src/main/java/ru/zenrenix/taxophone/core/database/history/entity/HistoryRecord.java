package ru.zenrenix.taxophone.core.database.history.entity;

import java.util.Date;

/**
 * A row of the HistoryAddresses table: an address used in orders. A row with a name is a
 * favourite address.
 */
public class HistoryRecord {

    private Integer id;

    /** Title */
    private String title;

    /** Subtitle */
    private String detail;

    /** Entrance */
    private String region;

    /** Lat */
    private double latitude;

    /** Lon */
    private double longitude;

    /** ObtainedFrom: where the address was found (map, search...). */
    private String comment;

    /** Count: orders made with the address. */
    private int usageCount;

    /** LastTripDate */
    private Date lastUsed;

    /** Hash of title and subtitle, unique. */
    private String hash;

    /** Name of a favourite, null for plain history. */
    private String name;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getUsageCount() {
        return usageCount;
    }

    public void setUsageCount(int usageCount) {
        this.usageCount = usageCount;
    }

    public Date getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(Date lastUsed) {
        this.lastUsed = lastUsed;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
