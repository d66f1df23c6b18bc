/*
 * Gson model of one key entry: JSON names map to fields through SerializedName, and the entry
 * carries its crews list plus several timestamps. Identity rests on tmKey alone, through equals
 * and hashCode. The active flag is local selection state that two sets of accessors read and
 * write.
 */
package ru.zenrenix.taxophone.provider.vtm_group_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TmKeyInfo {

    @SerializedName("tm_key")
    String tmKey;

    @SerializedName("title")
    String title;

    @SerializedName("company_name")
    String companyName;

    @SerializedName("options_timestamp")
    long optionsTimestamp;

    @SerializedName("requirements_timestamp")
    long requirementsTimestamp;

    @SerializedName("icons_path")
    String iconsPath;

    @SerializedName("crew_groups_timestamp")
    long crewGroupsTimestamp;

    @SerializedName("taxi_info_timestamp")
    long taxiInfoTimestamp;

    @SerializedName("geo_objects")
    ArrayList<VtmCrew> geoObjects;

    /**
     * Has no SerializedName, so Gson matches it by the field name active; setActive and
     * setSelected both write it.
     */
    boolean active;

    public ArrayList<VtmCrew> getGeoObjects() {
        return geoObjects;
    }

    public String getCompanyName() {
        return companyName;
    }

    public long getCrewGroupsTimestamp() {
        return crewGroupsTimestamp;
    }

    /**
     * Appends a fixed file name to iconsPath with no separator added, so a path of icons/ gives
     * icons/192x192.png.
     */
    public String getIconUrl() {
        return iconsPath + "192x192.png";
    }

    public String getTmKey() {
        return tmKey;
    }

    /**
     * Two entries are equal when their tmKey strings match, whatever their titles, crews or active
     * flags.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof TmKeyInfo ? getTmKey().equals(((TmKeyInfo) obj).getTmKey()) : super.equals(obj);
    }

    /**
     * Agrees with equals by hashing only tmKey, with 0 for a null key.
     */
    @Override
    public int hashCode() {
        return tmKey == null ? 0 : tmKey.hashCode();
    }

    public long getOptionsTimestamp() {
        return optionsTimestamp;
    }

    public long getRequirementsTimestamp() {
        return requirementsTimestamp;
    }

    public long getTaxiInfoTimestamp() {
        return taxiInfoTimestamp;
    }

    public String getTitle() {
        return title;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * A section is also known by these names: its name is the company's name, its crews are the
     * geo-objects (cities), its selection is the active flag and its description the title.
     */
    public String getName() {
        return companyName;
    }

    public ArrayList<VtmCrew> getCrews() {
        return geoObjects;
    }

    public boolean isSelected() {
        return active;
    }

    public void setSelected(boolean selected) {
        active = selected;
    }

    public String getDescription() {
        return title;
    }

}
