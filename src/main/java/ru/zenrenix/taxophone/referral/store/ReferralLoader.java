/*
 * Asks the server about a code and keeps local storage in step with the answer. loadPromo wraps a
 * blocking request in a Single. parseResponse checks the server's result code, maps "data" onto
 * PromoCodeStatus, chooses the code as invite or promo by its kind, and adds it to the stored
 * list. refreshPromo queries a stored code again in the same way, then either replaces the entry
 * with fresh data or removes it and un-chooses it. Failures on the load path are IOExceptions
 * whose message is the numeric code as text, "-1" for a failed request or unreadable data. Both
 * paths work through the ReferralManager singleton, which itself owns an instance of this class.
 */
package ru.zenrenix.taxophone.referral.store;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Single;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.core.app.AppRepository;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.referral.ReferralManager;
import ru.zenrenix.taxophone.referral2.PromoCodeStorage;
import ru.zenrenix.taxophone.promocode.PromoCode;
import ru.zenrenix.taxophone.promocode.PromoCodeStatus;

public class ReferralLoader {

    /** Adds promocode from status if valid and not already in the list */
    private void addPromoFromStatus(final PromoCodeStatus status) {
        if (status == null || TextUtils.isEmpty(status.getKind())) {
            return;
        }
        final ReferralManager manager = ReferralManager.getInstance();
        final List<PromoCode> referrals = manager.getReferrals();
        // The new entry's order is the current list size; for example, three stored codes give 3.
        final int order = referrals != null && !referrals.isEmpty() ? referrals.size() : 0;
        final PromoCode promoCode = new PromoCode(status, order);
        if (status.getKind().equals("referral")) {
            // For referral codes the stored value becomes the bonus text that
            // ReferralManager.getPromoCode returns.
            promoCode.setRawValue(manager.getPromoCode());
        }
        if (referrals != null && !referrals.contains(promoCode)) {
            manager.addReferral(promoCode);
        }
    }

    /**
     * Declared to throw Exception so the call fits Single.fromCallable.
     */
    private PromoCodeStatus loadPromoStatus(final String code) throws Exception {
        return fetchPromoStatus(code);
    }

    private PromoCodeStatus parseResponse(final JsonObject response, final String promoCode) throws IOException {
        try {
            if (response == null) {
                throw new IOException(String.valueOf(-1));
            }

            final int code = response.get("code").getAsInt();
            // A non-zero server code becomes the exception message, for example "5".
            if (code != 0) {
                throw new IOException(String.valueOf(code));
            }

            final JsonElement dataElem = response.get("data");
            if (dataElem == null || !dataElem.isJsonObject()) {
                // Missing or non-object data gives an unknown status and leaves storage unchanged.
                return PromoCodeStatus.createUnknown();
            }

            final JsonObject data = dataElem.getAsJsonObject();
            // Final fields are skipped as well as transient and static ones.
            final Gson gson = new GsonBuilder()
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create();
            final Type dataType = new TypeToken<PromoCodeStatus>() {
            }.getType();
            final PromoCodeStatus status = gson.fromJson(data, dataType);
            // The queried code is attached to the status.
            status.setExtra(promoCode);

            if (TextUtils.isEmpty(status.getKind())) {
                return PromoCodeStatus.createUnknown();
            }

            // A referral code becomes the invite code and a promo code becomes the chosen code,
            // each clearing the other. Any other kind clears both and returns before the code is
            // added to the list.
            switch (status.getKind()) {
                case "referral":
                    PromoCodeStorage.setInvitePromoCode(promoCode);
                    PromoCodeStorage.setPromoCode("");
                    break;
                case "promo":
                    PromoCodeStorage.setPromoCode(promoCode);
                    PromoCodeStorage.setInvitePromoCode("");
                    break;
                default:
                    PromoCodeStorage.setInvitePromoCode("");
                    PromoCodeStorage.setPromoCode("");
                    return status;
            }

            addPromoFromStatus(status);
            return status;
        } catch (final IllegalStateException | JsonParseException e) {
            // Parsing and mapping errors are reported the same way as a failed request.
            throw new IOException(String.valueOf(-1));
        }
    }

    private PromoCodeStatus fetchPromoStatus(final String promoCode) throws IOException {
        final ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo == null) {
            // Without client info no request is sent.
            throw new IOException("client not registerer");
        }
        final String phoneNumber = AuthManager.getInstance().getPhoneNumber();
        final String sessionId = AppRepository.getInstance().getSessionId();
        final int clientId = clientInfo.getId();

        // A synchronous call that blocks the thread running the callable.
        final Response<JsonObject> response = ZenreNixApi.getInstance().getPromoStatus(phoneNumber, sessionId, promoCode, clientId);
        if (response == null || !response.isSuccessful()) {
            throw new IOException(String.valueOf(-1));
        }

        return parseResponse(response.body(), promoCode);
    }


    public Single<PromoCodeStatus> loadPromo(final String code) {
        return Single.fromCallable(() -> loadPromoStatus(code));
    }

    /**
     * The code passed in is always returned unchanged; the only effect is on storage. Without a
     * code, client info, a successful response, a body or an object "data", nothing changes.
     */
    public PromoCode refreshPromo(final PromoCode promoCode) {
        if (promoCode == null || promoCode.getCode() == null) {
            return promoCode;
        }

        final ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo == null) {
            return promoCode;
        }

        final String phoneNumber = AuthManager.getInstance().getPhoneNumber();
        final String sessionId = AppRepository.getInstance().getSessionId();
        final int clientId = clientInfo.getId();

        final Response<JsonObject> response = ZenreNixApi.getInstance().getPromoStatus(phoneNumber, sessionId, promoCode.getCode(), clientId);
        if (response == null || !response.isSuccessful()) {
            return promoCode;
        }

        final JsonObject responseJson = response.body();

        if (responseJson == null) {
            return promoCode;
        }

        final int code = responseJson.get("code").getAsInt();
        final JsonElement data = responseJson.get("data");

        if (data == null || !data.isJsonObject()) {
            return promoCode;
        }

        final JsonObject statusJson = data.getAsJsonObject();
        final Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();
        final Type statusType = new TypeToken<PromoCodeStatus>() {}.getType();
        final PromoCodeStatus promoCodeStatus = gson.fromJson(statusJson, statusType);
        promoCodeStatus.setExtra(promoCode.getCode());

        final ReferralManager manager = ReferralManager.getInstance();

        // Code 0 with a null, "referral" or "promo" kind refreshes the entry. Anything else
        // removes it, and if it was the chosen code (compared ignoring case) the choice is cleared
        // too. Example: code 3 for "SPRING" while "spring" is chosen removes it and clears the
        // choice.
        if (code == 0 && (promoCodeStatus.getKind() == null ||
                promoCodeStatus.getKind().equals("referral") ||
                promoCodeStatus.getKind().equals("promo"))) {
            // Keeps the old order, so the entry stays in place; updateReferral replaces it only if
            // the new object equals the stored one.
            final PromoCode newPromoCode = new PromoCode(promoCodeStatus, promoCode.getOrder());

            manager.updateReferral(newPromoCode);
        } else {
            manager.removeReferral(promoCode);
            final String promoType = manager.getPromoType();
            if (!promoType.isEmpty() && promoCode.getCode() != null &&
                    promoCode.getCode().equalsIgnoreCase(promoType)) {
                manager.clearReferralId();
            }
        }

        return promoCode;
    }
}
