/*
 * Represents one promo code, built either from a server PromoCodeStatus or from the compact JSON
 * that PromoCodeStorage keeps. Identity is the code string compared without regard to case, and
 * hashCode folds case the same way. The expiry day is parsed to local midnight, shifted by the
 * hour gap between the device and current addresses' zones, and drives both isExpired and the
 * localized valid-until label. The order field drives orderComparator and is renumbered by the
 * storage on each read.
 */
package ru.zenrenix.taxophone.promocode;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.locale.LocaleProvider;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.core.time.DateFormatter;
import ru.zenrenix.taxophone.core.time.models.Address;

public class PromoCode
{
    /**
     * The serialized keys are short, and JSON already kept by PromoCodeStorage depends on them:
     * renaming one makes stored codes load with that field at its default.
     */
    @SerializedName("c")
    private final String code;

    @SerializedName("v")
    private String rawValue;

    @SerializedName("co")
    private int amount;

    @SerializedName("u")
    private long expiryMillis;

    @SerializedName("i")
    private int order;

    @SerializedName("ki")
    private String kind;

    /**
     * Sorts by descending order. For codes with orders 0 and 2, compare returns 2 - 0 = 2, so the
     * code with order 2 comes first.
     */
    public static Comparator<PromoCode> orderComparator()
    {
        return (f1, f2) ->
        {
            return f2.order - f1.order;
        };
    }

    /**
     * A null status leaves the code and raw value null, and expiry, amount and order at zero.
     * Otherwise the status extra becomes the code, and the integer bonus becomes the raw value
     * string, so 150 gives "150".
     */
    public PromoCode(PromoCodeStatus pStatus, int i)
    {
        if (pStatus != null)
        {
            this.code = pStatus.getExtra();
            this.rawValue = String.valueOf(pStatus.getBonus());
            this.expiryMillis = parseValidDate(pStatus.getValidDate());
            this.amount = pStatus.getTripsLeft();
            this.order = i;
            this.kind = pStatus.getKind();
        }
        else
        {
            code = null;
            this.rawValue = null;
            this.expiryMillis = 0L;
        }
    }

    public static PromoCode fromJson(String pJson, Gson pGson)
    {
        if (pJson != null && !pJson.isEmpty() && pGson != null)
        {
            PromoCode promoCode = pGson.fromJson(pJson, PromoCode.class);

            return promoCode;
        }
        return null;
    }

    public String getCode()
    {
        return code;
    }

    @Override
    public boolean equals(Object pObject)
    {
        if (this == pObject) return true;
        if (pObject == null || PromoCode.class != pObject.getClass()) return false;
        PromoCode pCode = (PromoCode) pObject;
        // Two codes match regardless of letter case; an object whose code is null equals only
        // itself.
        return code != null && code.equalsIgnoreCase(pCode.code);
    }

    public String getKind()
    {
        return kind;
    }

    /**
     * @return количество оставшихся поездок
     */
    public int getAmount()
    {
        return amount;
    }

    /**
     * @return {@link #getAmount()} строкой
     */
    public String getAmountString()
    {
        return String.valueOf(this.amount);
    }

    @Override
    public int hashCode()
    {
        if (code == null) return 0;
        int h = 0;
        for (int i = 0; i < code.length(); i++)
        {
            // Folding each character through upper then lower case keeps the hash consistent with
            // the case-insensitive equals, so "ab" and "AB" hash alike.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(code.charAt(i)));
        }
        return h;
    }

    public double getValue()
    {
        try
        {
            // A null or non-numeric raw value throws here; the exception is logged and the value
            // reads as 0.0.
            return Double.parseDouble(rawValue);
        }
        catch (Exception e)
        {
            Logger.getInstance().logException(e);
            return 0.0;
        }
    }

    public String getValidUntilText()
    {
        // With no expiry the label is empty. Otherwise the date is written as day.month.year in
        // the date locale and inserted into the resource template.
        if (expiryMillis <= 0)
        {
            return "";
        }
        String validUntilTemplate = TaxophoneApplication.instance().getString(R.string.promocode_valid_until_fmt);
        Locale localeDate = LocaleProvider.getInstance().getDateLocale();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", localeDate);
        String formattedDate = simpleDateFormat.format(new Date(expiryMillis));

        String result = String.format(validUntilTemplate, formattedDate);
        return result;
    }

    public String getRawValue()
    {
        return rawValue;
    }

    /**
     * A code without an expiry date never expires.
     */
    public boolean isExpired()
    {
        // Zero, which a failed parse also produces, counts as never expiring.
        return expiryMillis > 0 && expiryMillis < System.currentTimeMillis();
    }

    private long parseValidDate(String pDateString)
    {
        if (pDateString == null || pDateString.isEmpty()) return 0L;
        try
        {
            Calendar calendar = Calendar.getInstance();
            // The input is eight digits: year, month and day. The time fields are then reset to
            // local midnight before the zone shift is added.
            Date date = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).parse(pDateString);
            if (date != null)
            {
                calendar.setTime(date);
            }
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.HOUR_OF_DAY, computeTimezoneOffset());
            return calendar.getTimeInMillis();
        }
        catch (Exception e)
        {
            // Any parse failure yields 0, which isExpired and getValidUntilText treat as no
            // expiry.
            Logger.getInstance().logException(e);
        }
        return 0L;
    }

    private int computeTimezoneOffset()
    {
        Address currentAddress = DateFormatter.getInstance().getCurrentAddress();
        Address deviceAddress = Address.defaultAddress;
        if (currentAddress == null || deviceAddress == null || currentAddress.equals(deviceAddress))
        {
            return 0;
        }
        // Integer division truncates toward zero: a device offset of 180 and a current one of 240
        // give -60 / 60 = -1, moving midnight back one hour.
        int timezoneDifference = (deviceAddress.getTimezoneOffset() - currentAddress.getTimezoneOffset()) / 60;
        return timezoneDifference;
    }

    public boolean isCodeEmpty()
    {
        boolean isEmpty = this.code == null || this.code.isEmpty();
        return isEmpty;
    }

    public void setOrder(int pIndex)
    {
        this.order = pIndex;
    }

    public int getOrder()
    {
        return order;
    }

    public void setRawValue(String pValue)
    {
        this.rawValue = pValue;
    }

    public String toJson(Gson pGson)
    {
        if (pGson != null)
        {
            String result = pGson.toJson(this);

            return result;
        }
        return null;
    }

    @Override
    public String toString()
    {
        return "PromoCode{" +
                "code='" + code + '\'' +
                '}';
    }
}
