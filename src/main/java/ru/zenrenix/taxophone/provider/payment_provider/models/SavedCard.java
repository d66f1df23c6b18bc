/*
 * Holds a saved card read from JSON by Gson (id, number and brand) and offers helpers to display
 * it. getMaskedNumber keeps only the last four digits, and getTitle falls back to the stored
 * number when masking fails. The fields default to empty strings, which keeps the brand checks
 * from failing on a missing key.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.logging.Logger;

public class SavedCard implements CardBinding {
    @SerializedName("id")
    private String id = "";
    
    @SerializedName("number")
    private String number = "";
    
    @SerializedName("brand")
    private String brand = "";

    public String getNumber() {
        return number;
    }

    public void setNumber(String s) {
        number = s;
    }

    public String getId() {
        return id;
    }

    public void setId(String s) {
        id = s;
    }

    public void setSavedFlag(boolean b) {

    }

    /**
     * "4111 1111 1111 1234" gives "****1234". A number shorter than four characters makes
     * substring throw, which is logged and gives null. If the last four characters are not all
     * digits, the result is also null.
     */
    @Nullable
    public String getMaskedNumber() {
        if (TextUtils.isEmpty(number)) {
            return null;
        }

        try {
            // The trim means a trailing space, as in "123 ", leaves three characters, which fail
            // the four-digit match.
            String s = number.substring(number.length() - 4).trim();
            Pattern pattern = Pattern.compile("^\\d{4}$", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(s);
            if (matcher.matches()) {
                return "****" + s;
            }

        } catch (Exception e) {
            Logger.getInstance().logException(e);
        }

        return null;
    }

    public void setBrand(String s) {
        brand = s;
    }

    /**
     * The brand must match exactly and is case-sensitive; both spellings count as Mastercard.
     */
    public boolean isMastercard(){
        return brand.equals("mastercard") || brand.equals("master_card");
    }

    public boolean isMasterCard() {
        return isMastercard();
    }

    /**
     * The masked number, or the number as stored when it cannot be masked.
     */
    public String getTitle() {
        // For example, a number "ABCD" cannot be masked, so the title is "ABCD" itself.
        String masked = getMaskedNumber();
        return masked != null ? masked : number;
    }

    /**
     * Only the exact lowercase "visa" matches.
     */
    public boolean isVisa(){
        return brand.equals("visa");
    }

    public void setUnused(String s) {

    }

    public void setUnusedValue(String s) {

    }
}
