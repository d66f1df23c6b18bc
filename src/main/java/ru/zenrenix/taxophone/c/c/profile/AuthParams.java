/*
 * Holds the authorization form values and converts them to and from compact JSON with one-letter
 * keys through Gson. Instances change through setters. isChangedFrom compares an instance with an
 * immutable ProfileData snapshot, while isEmpty and hasData test whether anything has been
 * entered. Companion creates the Gson instance and does the parsing; the static fromJson only
 * delegates to it.
 */
package ru.zenrenix.taxophone.c.c.profile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Modifier;
import java.util.Objects;

public final class AuthParams {
    public static final Companion Companion = new Companion();

    /**
     * The one-letter serialized names are the JSON keys, so renaming them breaks parsing of
     * strings produced with the old keys.
     */
    @SerializedName("n")
    private String name;
    @SerializedName("p")
    private String phone;
    @SerializedName("m")
    private String mail;
    @SerializedName("a")
    private boolean policyAccepted;
    @SerializedName("v")
    private boolean mailValidated;
    @SerializedName("c")
    private String code;
    @SerializedName("b")
    private String bDay;

    public AuthParams() {
        // Defaults: every string is empty, the policy is accepted and the mail is not validated.
        this("", "", "", true, false, "", "");
    }

    public AuthParams(String name, String phone, String mail, boolean policyAccepted,
            boolean mailValidated, String code, String bDay) {
        this.name = name;
        this.phone = phone;
        this.mail = mail;
        this.policyAccepted = policyAccepted;
        this.mailValidated = mailValidated;
        this.code = code;
        this.bDay = bDay;
    }

    public final String getBDay() {
        return this.bDay;
    }

    public final String getCode() {
        return this.code;
    }

    public final String getMail() {
        return this.mail;
    }

    /**
     * Returns null for an empty mail, so callers can tell "no mail" apart from an entered one.
     */
    public final String getMailOrNull() {
        CharSequence charSequence = this.mail;
        return charSequence.length() > 0 ? this.mail : null;
    }

    public final boolean isMailValidated() {
        return this.mailValidated;
    }

    public final String getName() {
        return this.name;
    }

    public final String getPhone() {
        return this.phone;
    }

    public final boolean isPolicyAccepted() {
        return this.policyAccepted;
    }

    public final boolean isChangedFrom(ProfileData profileData) {
        // A missing snapshot counts as a change. Only the name, phone, mail and birthday are
        // compared; the code and both flags are ignored.
        if (profileData == null) return true;
        if (Objects.equals(profileData.getName(), this.name) && Objects.equals(profileData.getPhone(), this.phone) && Objects.equals(profileData.getMail(), this.mail) && Objects.equals(profileData.getBDay(), this.bDay)) {
            return false;
        }
        return true;
    }

    public final boolean isEmpty() {
        // Unlike hasData, this does not look at the birthday.
        return this.name.length() == 0 && this.phone.length() == 0 && this.mail.length() == 0;
    }

    /**
     * A phone equal to the prefix counts as not entered. Example: with prefix "+7" and every other
     * field empty, phone "+7" gives false and phone "+79" gives true.
     */
    public final boolean hasData(String prefix) {
        return this.name.length() > 0
                || this.phone.length() > 0 && !Objects.equals(this.phone, prefix)
                || this.mail.length() > 0
                || this.bDay.length() > 0;
    }

    public final void setBDay(String bDay) {
        this.bDay = bDay;
    }

    public final void setCode(String code) {
        this.code = code;
    }

    public final void setMail(String mail) {
        this.mail = mail;
    }

    public final void setMailValidated(boolean mailValidated) {
        this.mailValidated = mailValidated;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setPhone(String phone) {
        this.phone = phone;
    }

    public final void setPolicyAccepted(boolean policyAccepted) {
        this.policyAccepted = policyAccepted;
    }

    public final String toJson() {
        return Companion.createGson().toJson(this);
    }

    @Override
    public String toString() {
        return "AuthParams(name='" + this.name + "', phone='" + this.phone + "', mail='" + this.mail
                + "', policyAccepted=" + this.policyAccepted + ", mailValidated=" + this.mailValidated
                + ", code='" + this.code + "', bDay='" + this.bDay + "')";
    }

    public static AuthParams fromJson(String str) {
        return Companion.fromJson(str);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Fields that are final, transient or static are skipped. This keeps the static Companion
         * out of the JSON while all seven instance fields are written.
         */
        private final Gson createGson() {
            return new GsonBuilder()
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create();
        }

        public final AuthParams fromJson(String str) {
            // Gson builds the object through the no-argument constructor, so keys missing from the
            // JSON keep its defaults before the fields are copied into a new instance.
            AuthParams parsed = createGson().fromJson(str, new AuthParamsType().getType());
            return new AuthParams(parsed.getName(), parsed.getPhone(), parsed.getMail(), parsed.isPolicyAccepted(), parsed.isMailValidated(), parsed.getCode(), parsed.getBDay());
        }
    }
}
