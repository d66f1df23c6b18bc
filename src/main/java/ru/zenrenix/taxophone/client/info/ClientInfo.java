/*
 * Holds a client's account profile as Gson deserializes it: each field is filled from the JSON key
 * named in its @SerializedName annotation, and only clientType has a setter. Most getters return a
 * field as read. Several combine an enable flag with a value, so a switched-off option reads as 0,
 * an empty list or the raw balance. The later group of methods offers other names that delegate to
 * these same fields and getters, so the two names for a value always agree.
 */
package ru.zenrenix.taxophone.client.info;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.utils.NumberUtils;

public class ClientInfo {

    /**
     * Only two kinds exist; getType maps null and any unrecognised string to INDIVIDUAL.
     */
    public enum ClientType {
        ENTITY,
        INDIVIDUAL,
    }

    /**
     * The step used for bonus sums. It is read through getBonusSumRounding, which ignores it
     * unless useBonusSumRounding is set and raises it to at least 0.01.
     */
    @SerializedName("bonus_sum_rounding")
    private double bonusSumRounding;

    @SerializedName("use_bonus_sum_rounding")
    private boolean useBonusSumRounding;

    @SerializedName("default_crew_group")
    private int defaultCrewGroup;

    @SerializedName("use_crew_groups_filter")
    private boolean useCrewGroupsFilter;

    @SerializedName("use_email_informing")
    private boolean useEmailInforming;

    @SerializedName("use_order_bundle_type_filter")
    private boolean useOrderBundleTypeFilter;

    @SerializedName("birthday")
    private String birthday;

    @SerializedName("email")
    private String email;

    @SerializedName("referral_code")
    private String referralCode;

    @SerializedName("invite_referral_code")
    private String inviteReferralCode;

    @SerializedName("bonus_balance")
    private double bonusBalance;

    @SerializedName("max_bonus_sum")
    private double maxBonusSum;

    @SerializedName("min_balance_for_use_bonus")
    private double minBalanceForUseBonus;

    /**
     * The JSON key differs from the field name: min_balance_for_use_cashless.
     */
    @SerializedName("min_balance_for_use_cashless")
    private double minBalanceForCashless;

    @SerializedName("min_balance")
    private double minBalance;

    @SerializedName("balance")
    private double balance;

    @SerializedName("use_cashless")
    private boolean useCashless;

    @SerializedName("use_min_balance")
    private boolean useMinBalance;

    @SerializedName("use_min_balance_for_use_cashless")
    private boolean useMinBalanceForUseCashless;

    /**
     * Stays null when the key is absent from the JSON; getCrewGroupsFilter passes that null
     * through.
     */
    @SerializedName("crew_groups_filter")
    private List<Integer> crewGroupsFilter;

    /**
     * Never returned directly; getCrewOrderBundleTypeFilter gates it on two flags and a null
     * check.
     */
    @SerializedName("order_bundle_type_filter")
    private List<Integer> orderBundleTypeFilter;

    @SerializedName("use_max_bonus_sum")
    private boolean useMaxBonusSum;

    @SerializedName("invite_referral_code_used")
    private boolean inviteReferralCodeUsed;

    @SerializedName("use_min_balance_for_use_bonus")
    private boolean useMinBalanceForUseBonus;

    @SerializedName("can_use_bonus")
    private boolean canUseBonus;

    @SerializedName("taxophone_can_view_balance")
    private boolean taxophoneCanViewBalance;

    @SerializedName("can_use_referral_codes")
    private boolean canUseReferralCodes;

    @SerializedName("can_use_promo_codes")
    private boolean canUsePromoCodes;

    @SerializedName("can_use_special_transport")
    private boolean canUseSpecialTransport;

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    /**
     * The raw string from the backend, interpreted by getType, isEntity and isIndividual. Unlike
     * getType, the two boolean checks are both false for null or an unknown value.
     */
    @SerializedName("client_type")
    private String clientType;

    @SerializedName("employee_id")
    private int employeeId;

    @SerializedName("employee_name")
    private String employeeName;

    @SerializedName("phone")
    private String phone;

    @SerializedName("referral_link")
    private String referralLink;

    public boolean isInviteReferralCodeUsed() {
        return inviteReferralCodeUsed;
    }

    public boolean isTaxophoneCanViewBalance() {
        return taxophoneCanViewBalance;
    }

    /**
     * An int field keeps 0 when the id key is missing from the JSON, so 0 counts as no id.
     */
    public boolean hasNoId() {
        return id == 0;
    }

    public boolean isUseBonusSumRounding() {
        return useBonusSumRounding;
    }

    public boolean isUseCrewGroupsFilter() {
        return useCrewGroupsFilter;
    }

    public boolean isUseEmailInforming() {
        return useEmailInforming;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public boolean isCanUseBonus() {
        return canUseBonus;
    }

    public boolean isUseMinBalanceForUseBonus() {
        return useMinBalanceForUseBonus;
    }

    public boolean isUseMaxBonusSum() {
        return useMaxBonusSum;
    }

    public boolean isUseCashless() {
        return useCashless;
    }

    public boolean isUseMinBalanceForUseCashless() {
        return useMinBalanceForUseCashless;
    }

    public boolean isUseMinBalance() {
        return useMinBalance;
    }

    public String getBirthday() {
        return birthday;
    }

    public double getMinBalanceForUseBonus() {
        return minBalanceForUseBonus;
    }

    /**
     * Returns 0 when the minimum-balance rule for bonuses is off, so callers can compare against
     * it unconditionally. With the rule on, minBalanceForUseBonus is returned as is.
     */
    public double getMinBalanceForBonus() {
        return useMinBalanceForUseBonus ? minBalanceForUseBonus : 0;
    }

    public double getBonusMax() {
        return maxBonusSum;
    }

    /**
     * With the cap on, returns maxBonusSum without comparing it to bonusBalance (cap 100 and
     * balance 30 give 100). With the cap off, returns the whole bonus balance.
     */
    public double getMaxBonusAvailable() {
        return useMaxBonusSum ? maxBonusSum : bonusBalance;
    }

    /**
     * Worked values: rounding off gives 0; rounding on with a step of 0 or a negative step gives
     * 0.01; rounding on with 0.5 gives 0.5.
     */
    public double getBonusSumRounding() {
        return useBonusSumRounding ? (Math.max(bonusSumRounding, 0.01)) : (0);
    }

    public double getBonusBalance() {
        return bonusBalance;
    }

    public double getMinBalanceForCashless() {
        return minBalanceForCashless;
    }

    public double getMinBalance() {
        return minBalance;
    }

    public double getBalance() {
        return balance;
    }

    public boolean isSpecialTransportUsable() {
        return canUseSpecialTransport;
    }

    public ClientType getType() {
        // Null is mapped to the empty string first, because switching on a null String throws
        // NullPointerException. Matching is case-sensitive, so "Entity" falls to the default.
        switch (clientType == null ? "" : clientType) {
            case "entity":
                return ClientType.ENTITY;
            case "individual":
                return ClientType.INDIVIDUAL;
            default:
                return ClientType.INDIVIDUAL;
        }
    }

    public List<Integer> getCrewGroupsFilter() {
        return crewGroupsFilter;
    }

    public List<Integer> getCrewOrderBundleTypeFilter() {
        // All three conditions must hold for the stored list to be returned, and then it is the
        // field's own list. Otherwise a new empty ArrayList is created on each call.
        return (useOrderBundleTypeFilter && canUseSpecialTransport && orderBundleTypeFilter != null) ? (orderBundleTypeFilter) : (new ArrayList<>());
    }

    public int getDefaultCrewGroup() {
        return defaultCrewGroup;
    }

    public String getEmail() {
        return email;
    }

    public int getId() {
        return id;
    }

    public boolean isEntity() {
        return "entity".equals(clientType);
    }

    public boolean isIndividual() {
        return "individual".equals(clientType);
    }

    public String getName() {
        return name;
    }

    /**
     * Reads no field: it passes the constant -1.0 and 2 to NumberUtils.round, so the value is the
     * same for every client.
     */
    public double getRating() {
        return NumberUtils.round(-1.0, 2);
    }

    public String getReferralCode() {
        return referralCode;
    }

    public String getInviteReferralCode() {
        return inviteReferralCode;
    }

    public boolean isPromoCodesUsable() {
        return canUsePromoCodes;
    }

    public boolean isReferralCodesUsable() {
        return canUseReferralCodes;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Requires the exact ClientInfo class, so a subclass instance never equals a ClientInfo.
        if ((obj == null) || (obj.getClass() != ClientInfo.class))
            return false;

        ClientInfo client = (ClientInfo) obj;

        // Equal when the ids match and the names match ignoring case. This object's name must be
        // non-null, since it is dereferenced.
        return this.id == client.id && this.name.equalsIgnoreCase(client.name);
    }

    public boolean isBonusAvailable() {
        // With the minimum-balance rule on, canUseBonus is not consulted and the comparison is
        // strict: balance 50 with minimum 50 gives false, and 50.01 gives true.
        if (isUseMinBalanceForUseBonus()) {
            double minBalanceForBonus = getMinBalanceForUseBonus();
            return (getBonusBalance() > minBalanceForBonus);
        }
        // Without the rule, bonuses need both the permission flag and a positive balance.
        return isCanUseBonus() && (getBonusBalance() > 0);
    }

    @Override
    public String toString() {
        // The labels differ from the field names (bonusValue for bonusBalance, cashlessValue for
        // balance). Rating is printed as the literal -1.0 rather than through getRating.
        return "ClientInfo{" +
                "useBonus=" + canUseBonus +
                ", bonusValue=" + bonusBalance +
                ", useBonusLeft=" + useMinBalanceForUseBonus +
                ", bonusLeft=" + minBalanceForUseBonus +
                ", useBonusMax=" + useMaxBonusSum +
                ", bonusMax=" + maxBonusSum +
                ", cashlessValue=" + balance +
                ", useCashlessLeft=" + useMinBalanceForUseCashless +
                ", cashlessLeft=" + minBalanceForCashless +
                ", useCashlessMinLimit=" + useMinBalance +
                ", cashlessMinLimit=" + minBalance +
                ", useCashlessByDefault=" + useCashless +
                ", refCodeForSharing='" + referralCode + '\'' +
                ", refCodeFromUsers='" + inviteReferralCode + '\'' +
                ", isRefCodeFromUsersUsed=" + inviteReferralCodeUsed +
                ", email='" + email + '\'' +
                ", useEmailInforming=" + useEmailInforming +
                ", useCrewGroupsFilter=" + useCrewGroupsFilter +
                ", defaultCrewGroup=" + defaultCrewGroup +
                ", crewGroupsFilter=" + crewGroupsFilter +
                ", id=" + id +
                ", name='" + name + '\'' +
                ", employeeId=" + employeeId +
                ", employeeName='" + employeeName + '\'' +
                ", clientType='" + clientType + '\'' +
                ", taxophoneCanViewBalance=" + taxophoneCanViewBalance +
                ", canUseReferralCodes=" + canUseReferralCodes +
                ", canUsePromoCodes=" + canUsePromoCodes +
                ", useBonusSumRounding=" + useBonusSumRounding +
                ", bonusSumRounding=" + bonusSumRounding +
                ", rating=" + -1.0 +
                ", birthday='" + getBirthday() + '\'' +
                ", canUseSpecialTransport=" + canUseSpecialTransport +
                ", useOrderBundleTypeFilter=" + useOrderBundleTypeFilter +
                ", crewOrderBundleTypeFilter=" + orderBundleTypeFilter +
                '}';
    }

    /*
     * The names below are the ones the screens use for the fields above.
     */

    public ClientType getClientType() {
        // Same mapping as getType, including INDIVIDUAL for null or unknown values.
        return getType();
    }

    /**
     * The name of the paying account (the company for an entity).
     */
    public String getAccountName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getReferralLink() {
        return referralLink;
    }

    /**
     * The client has already used a friend's invitation (the backend recorded one).
     */
    public boolean isReferralAvailable() {
        return inviteReferralCodeUsed;
    }

    public boolean isMailingEnabled() {
        return useEmailInforming;
    }

    public boolean hasBundles() {
        // Reads the same flag as isSpecialTransportUsable and hasSpecialTransportAccess.
        return canUseSpecialTransport;
    }

    public boolean hasSpecialTransportAccess() {
        return canUseSpecialTransport;
    }

    /**
     * The special-transport services (order bundle types) the client may order; empty for all.
     */
    public List<Integer> getServiceIds() {
        return getCrewOrderBundleTypeFilter();
    }

    public boolean isBonusPaymentEnabled() {
        // Reports only the permission flag; isBonusAvailable also checks the balance.
        return canUseBonus;
    }

    public double getBonusPaymentLimit() {
        // Follows getMaxBonusAvailable: the cap when it is on, otherwise the full bonus balance.
        return getMaxBonusAvailable();
    }

    public double getBonusMaxPayment() {
        // Returns maxBonusSum whether or not useMaxBonusSum is set; isBonusMaxHintEnabled reports
        // that flag.
        return getBonusMax();
    }

    public boolean isBonusMaxHintEnabled() {
        return useMaxBonusSum;
    }

    public boolean isBonusStepHintEnabled() {
        return useBonusSumRounding;
    }

    public double getBonusMinLimit() {
        // Zero when the minimum-balance rule for bonuses is off, as in getMinBalanceForBonus.
        return getMinBalanceForBonus();
    }
}
