/*
 * Holds one company card as Gson fills it from JSON: each field takes the value of the key named
 * in its annotation, and the getters only read those fields back, with no setters after parsing.
 */
package ru.zenrenix.taxophone.core.company.models;

import com.google.gson.annotations.SerializedName;

/**
 * The taxi company's card as the server sends it (data of get_taxi_info): contacts, description,
 * logo, and the texts of its tariffs and privacy policy.
 */
public class CompanyDetails {

    /**
     * A key absent from the JSON leaves its field null, so every getter here may return null and
     * callers must check.
     */
    @SerializedName("website")
    private String website;

    @SerializedName("email")
    private String email;

    @SerializedName("info")
    private String info;

    @SerializedName("icon_url")
    private String iconUrl;

    /**
     * Phone numbers separated by commas.
     */
    @SerializedName("phones")
    private String phones;

    @SerializedName("additional_phone")
    private String additionalPhone;

    @SerializedName("brand_name")
    private String brandName;

    @SerializedName("tariffs")
    private String tariffs;

    @SerializedName("privacy_policy")
    private String privacyPolicy;

    @SerializedName("service_code")
    private String serviceCode;

    public String getWebsite() {
        return website;
    }

    public String getEmail() {
        return email;
    }

    public String getInfo() {
        return info;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Returns the raw comma-separated text; splitting it into single numbers is left to the
     * caller.
     */
    public String getPhones() {
        return phones;
    }

    public String getAdditionalPhone() {
        return additionalPhone;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getTariffs() {
        return tariffs;
    }

    public String getPrivacyPolicy() {
        return privacyPolicy;
    }

    public String getServiceCode() {
        return serviceCode;
    }
}
