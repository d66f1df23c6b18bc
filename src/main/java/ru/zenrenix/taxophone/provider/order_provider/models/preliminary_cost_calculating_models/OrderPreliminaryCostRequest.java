/*
 * Builds the JSON body of a preliminary cost request through setters alone, with no getters.
 * setAddresses turns draft and order addresses into one list, setOrderTime formats a Date into the
 * source_time string, and the other setters store values as given. The Integer fields stay null
 * until set, so an unset id can be told apart from 0.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;

/**
 * The body of the preliminary cost request, sent as JSON. Addresses may come from a draft
 * (before creating) or from an order (after creating); both are sent in the after-creating form.
 */
public class OrderPreliminaryCostRequest {

    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses = new ArrayList<>();

    @SerializedName("source_time_is_now")
    private boolean sourceTimeIsNow;

    // yyyyMMddHHmmss, as in the other order requests.
    @SerializedName("source_time")
    private String sourceTime;

    @SerializedName("comment")
    private String comment;

    @SerializedName("crew_group_id")
    private Integer crewGroupId;

    @SerializedName("crew_groups_ids")
    private List<Integer> crewGroupsIds;

    @SerializedName("client_id")
    private Integer clientId;

    @SerializedName("promo_code")
    private String promoCode;

    @SerializedName("need_route")
    private boolean needRoute;

    @SerializedName("client_use_bank_card")
    private boolean clientUseBankCard;

    @SerializedName("client_use_bonus")
    private boolean clientUseBonus;

    @SerializedName("cashless")
    private boolean cashless;

    /**
     * Accepts a list of AddressBeforeCreating or AddressAfterCreating. Null entries are dropped.
     */
    public void setAddresses(List<?> source) {
        // Builds a fresh list on every call, so a second call replaces the earlier addresses
        // instead of adding to them; null input leaves the list empty.
        addresses = new ArrayList<>();
        if (source == null) {
            return;
        }
        // Entries of any other type are skipped as well, so a list [draft A, order B, other C]
        // gives [A converted, B].
        for (Object item : source) {
            if (item instanceof AddressAfterCreating) {
                // An after-creating address goes in as the same object, not a copy.
                addresses.add((AddressAfterCreating) item);
            } else if (item instanceof AddressBeforeCreating) {
                addresses.add(new AddressAfterCreating((AddressBeforeCreating) item));
            }
        }
    }

    public void setSourceTimeIsNow(boolean sourceTimeIsNow) {
        this.sourceTimeIsNow = sourceTimeIsNow;
    }

    public void setOrderTime(Date orderTime) {
        // Makes a new formatter per call, since SimpleDateFormat instances are not thread-safe.
        // Locale.ENGLISH keeps the digits ASCII, the default time zone of the device applies, and
        // HH is 24-hour, so 2 PM gives 14. A null time leaves source_time null.
        this.sourceTime = orderTime != null
                ? new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(orderTime) : null;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCrewGroupId(Integer crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public void setCrewGroupsIds(List<Integer> crewGroupsIds) {
        // Stores the list as given, without copying it.
        this.crewGroupsIds = crewGroupsIds;
    }

    public void setClientId(Integer clientId) {
        this.clientId = clientId;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setNeedRoute(boolean needRoute) {
        this.needRoute = needRoute;
    }

    public void setClientUseBankCard(boolean clientUseBankCard) {
        this.clientUseBankCard = clientUseBankCard;
    }

    public void setClientUseBonus(boolean clientUseBonus) {
        this.clientUseBonus = clientUseBonus;
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }
}
