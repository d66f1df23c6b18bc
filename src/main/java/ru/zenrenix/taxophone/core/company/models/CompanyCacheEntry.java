package ru.zenrenix.taxophone.core.company.models;

import com.google.gson.annotations.SerializedName;

/**
 * Company details kept for one section, with the section's taxi_info_timestamp they were loaded
 * for. An entry without details stands for "nothing cached".
 */
public class CompanyCacheEntry {

    @SerializedName("timestamp")
    private long timestamp;

    @SerializedName("details")
    private CompanyDetails details;

    @SerializedName("status")
    private String status;

    public CompanyCacheEntry() {
    }

    public CompanyCacheEntry(long timestamp, CompanyDetails details) {
        this.timestamp = timestamp;
        this.details = details;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public CompanyDetails getDetails() {
        return details;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
