/*
 * Holds a promo-code status read from JSON through its exposed fields, plus an extra string set
 * separately through setExtra. The PromoCode constructor turns the extra into the code and the
 * other fields into value, expiry, trips and kind.
 */
package ru.zenrenix.taxophone.promocode;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PromoCodeStatus
{
    @Expose
    @SerializedName("kind")
    private String kind;

    @Expose
    @SerializedName("bonus")
    private int bonus;

    @Expose
    @SerializedName("valid_date")
    private String validDate;

    @Expose
    @SerializedName("trips_left")
    private int tripsLeft;

    private String extra;

    public static PromoCodeStatus createUnknown()
    {
        PromoCodeStatus pCodeStatus = new PromoCodeStatus();
        // Only the kind is set; bonus and trips stay zero and the date stays null.
        pCodeStatus.kind = "unknown";
        return pCodeStatus;
    }

    public int getBonus()
    {
        return bonus;
    }

    public String getExtra()
    {
        return extra;
    }

    public String getKind()
    {
        return kind;
    }

    public int getTripsLeft()
    {
        return tripsLeft;
    }

    public String getValidDate()
    {
        return validDate;
    }

    public void setExtra(String extra)
    {
        this.extra = extra;
    }
}
