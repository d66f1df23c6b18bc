package ru.zenrenix.taxophone.core.analytics.events.referrer;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * The referral that brought the app to this device: the code from the promo link opened on the
 * first run, with the kind of code and where it came from. Kept as JSON in the preferences.
 */
@Keep
public class InstallReferrerInfo {
    @SerializedName("code")
    private final String code;

    @SerializedName("type")
    private final String type;

    @SerializedName("source")
    private final String source;

    public InstallReferrerInfo(String code, String type, String source) {
        this.code = code;
        this.type = type;
        this.source = source;
    }

    public boolean isValid() {
        return code != null && !code.isEmpty();
    }

    public String getCode() {
        return code;
    }

    /**
     * The code, when it is a referral code ("refcode"); null otherwise.
     */
    public String getReferralCode() {
        return "refcode".equals(type) ? code : null;
    }
}
