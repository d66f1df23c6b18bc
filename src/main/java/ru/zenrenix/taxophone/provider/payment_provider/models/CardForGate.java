/*
 * Builds the card-binding request sent to the payment gate, serialised by Gson using the
 * @SerializedName keys. The constructor fills the owner, section, email and phone from app
 * singletons and normalises the card number and phone. The three authorization fields stay null
 * until the setters are called with the gate's reply. After that, requiresWebAuthorization and
 * requiresAppAuthorization read authorizationType to choose between opening a link and authorizing
 * inside the app.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.core.app.AppRepository;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.settings.GroupManager;

@Keep
public class CardForGate implements CardBinding {
    private String authorizationId;
    private String authorizationPath;
    private String authorizationType;
    
    @SerializedName("owner_id")
    private String ownerId;
    
    @SerializedName("owner_type")
    private String ownerType;
    
    @SerializedName("taxi_id")
    private String taxiId;
    
    @SerializedName("card_number")
    private String number;
    
    @SerializedName("card_holder")
    private String holder;
    
    @SerializedName("card_expiry")
    private String expiry;
    
    @SerializedName("card_cvv")
    private String cvv;
    
    @SerializedName("email")
    private String email;
    
    @SerializedName("phone")
    private String phone;

    /**
     * The only authorizationType value that sends the user to a web form.
     */
    public static final String AUTH_TYPE_WEB_FORM = "web_form";

    public CardForGate(@NonNull String number, @NonNull String holder, @NonNull String expiry, @NonNull String cvv) {
        ownerId = AppRepository.getInstance().getClientId();
        ownerType = "client";
        taxiId = GroupManager.getInstance().getActiveSectionName();

        // Dashes are stripped so "4111-1111-1111-1111" is sent as "4111111111111111".
        this.number = number.replaceAll("-", "");
        this.holder = holder;
        this.expiry = expiry;
        this.cvv = cvv;
        this.email = ClientInfoProvider.getInstance().getEmail();
        // Every non-digit is removed, so "+7 (900) 000-00-00" becomes "79000000000".
        this.phone = AuthManager.getInstance().getSavedPhone().replaceAll("[^0-9]", "");
    }

    public void setAuthorizationId(String authorizationId) {
        this.authorizationId = authorizationId;
    }

    public String getAuthorizationId() {
        return authorizationId;
    }

    public void setAuthorizationPath(String authorizationPath) {
        this.authorizationPath = authorizationPath;
    }

    public String getAuthorizationPath() {
        return authorizationPath;
    }

    public String getCvv() {
        return cvv;
    }

    public String getEmail() {
        return email;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getHolder() {
        return holder;
    }

    public String getNumber() {
        return number;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public String getPhone() {
        return phone;
    }

    public String getTaxiId() {
        return taxiId;
    }

    public void setAuthorizationType(String authorizationType) {
        this.authorizationType = authorizationType;
    }

    /**
     * Если от сервиса авторизации пришёл этот ключ, то значит, что мы должны перейти на устройстве по ссылке, а не
     * проводить авторизацию внутри приложения.
     * */
    public boolean requiresWebAuthorization(){
        // A null or unknown type gives false here.
        return AUTH_TYPE_WEB_FORM.equals(authorizationType);
    }

    /**
     * Карта требует нативной аутентификации, если она пришла без {@link #AUTH_TYPE_WEB_FORM}
     * */
    public boolean requiresAppAuthorization() {
        // This is the exact complement of requiresWebAuthorization, so a null authorizationType
        // (no setter call yet) counts as in-app authorization.
        return !AUTH_TYPE_WEB_FORM.equals(authorizationType);
    }
}
