/*
 * Persists referral and promo-code state in PreferenceStore through static methods. Global keys
 * hold link, rate-app and push flags. Per-account keys append the saved phone and the active
 * section name, which loadScope reads into two static fields right before each scoped access;
 * without both, scoped setters do nothing and scoped getters fall back to defaults. Promo codes
 * live in one string set of PromoCode JSON: getPromoCodes renumbers their order on read, and add,
 * replace and remove each rewrite the whole set.
 */
package ru.zenrenix.taxophone.referral2;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.core.preferences.PreferenceStore;
import ru.zenrenix.taxophone.promocode.PromoCode;

public class PromoCodeStorage
{
    /**
     * Keys without a scope are shared by all accounts; the others get the phone and section
     * appended. For example, the orders counter for phone 100 and section A is stored under
     * RefOrdersCounter100A.
     */
    private static final String PROMO_CODE = "PromoCode";
    private static final String REF_CODE_FOR_SHARING = "RefCodeForSharing";
    private static final String REF_ORDERS_COUNTER = "RefOrdersCounter";
    private static final String REF_LAST_SHARED_DATE = "RefLastSharedDate";
    private static final String REF_LAST_SHOWN_DATE = "RefLastShownDate";
    private static final String REF_WAS_SHOWN = "RefWasShown";
    private static final String REF_WAS_CHECKED_FOR_ORDER = "RefWasCheckedForOrder";
    private static final String NEED_TO_SHOW_RATE_APP = "NeedToShowRateAppDialog";
    private static final String REF_APP_WAS_OPENED_FROM_LINK = "RefAppWasOpenedFromLink";
    private static final String REF_LINK_CODE_FROM_INTENT = "RefLinkCodeFromIntent";
    private static final String REF_LINK_VTM_FROM_INTENT = "RefLinkVtmFromIntent";
    private static final String INVITE_PROMO_CODE = "InvitePromoCode";
    private static final String PROMO_CODES = "PromoCodes";
    private static final String REF_LAST_SHOWN_BY_PUSH = "RefLastShownByPush";
    private static final String LINK_TYPE = "LinkType";

    /**
     * Set by loadScope and read only right after it within the same method.
     */
    private static String userScope;
    private static String profileScope;

    public static void setPromoCode(String pCode)
    {
        PreferenceStore.putString(PROMO_CODE, pCode);
    }

    public static void saveRefCodeForSharing(String pCode)
    {
        // The phone is stored as a prefix of the code, so getRefCodeForSharing can reject a code
        // saved under another number. Without a phone, nothing is saved.
        String phone = AuthManager.getInstance().getPhoneNumber();
        if (TextUtils.isEmpty(phone))
        {
            return;
        }

        PreferenceStore.putString(REF_CODE_FOR_SHARING, phone + pCode);
    }

    public static void setInvitePromoCode(String pCode)
    {
        if (!loadScope())
        {
            return;
        }

        PreferenceStore.putString(INVITE_PROMO_CODE + userScope + profileScope, pCode);
    }

    public static void setLastSharedDate(long pDate)
    {
        if (!loadScope())
        {
            return;
        }

        PreferenceStore.putLong(REF_LAST_SHARED_DATE + userScope + profileScope, pDate);
    }

    public static void setLastShownDate(long pDate)
    {
        if (!loadScope())
        {
            return;
        }

        PreferenceStore.putLong(REF_LAST_SHOWN_DATE + userScope + profileScope, pDate);
    }

    public static void setLinkCodeFromIntent(String pCode)
    {
        PreferenceStore.putString(REF_LINK_CODE_FROM_INTENT, pCode);
    }

    public static void setLinkVtmFromIntent(String pVtm)
    {
        PreferenceStore.putString(REF_LINK_VTM_FROM_INTENT, pVtm);
    }

    public static void setOrdersCounter(int pCount)
    {
        if (!loadScope())
        {
            return;
        }

        PreferenceStore.putInt(REF_ORDERS_COUNTER + userScope + profileScope, pCount);
    }

    public static void replacePromoCode(PromoCode oldPromoCode, PromoCode promoCode)
    {
        if (oldPromoCode == null || promoCode == null) return;

        Set<String> stringSet = PromoCodeStorage.getStoredPromoCodes();
        // Iterates over a copy so the set can change inside the loop. Only the first stored entry
        // whose code matches, ignoring case, is swapped for the new JSON; with no match, the set
        // is written back as it was.
        ArrayList<String> promoCodes = new ArrayList<String>(stringSet);

        Gson gson = new Gson();
        for (String p : promoCodes)
        {
            PromoCode pCode = PromoCode.fromJson(p, gson);
            if (pCode != null && pCode.equals(oldPromoCode))
            {
                // The matching stored string itself is removed.
                stringSet.remove(p);
                stringSet.add(promoCode.toJson(gson));
                break;
            }
        }

        PreferenceStore.putStringSet(PROMO_CODES, stringSet);
    }

    public static Set<String> getPromoCodes()
    {
        Set<String> stringSet = PromoCodeStorage.getStoredPromoCodes();
        List<String> promoCodes = new ArrayList<>(stringSet.size());
        if (stringSet.isEmpty())
        {
            // Empty storage yields a new empty set, so addPromoCode can add to the result.
            HashSet<String> emptySet = new HashSet<String>();
            return emptySet;
        }

        int i = 0;
        Gson gson = new Gson();
        // Entries that are empty or fail to parse are dropped, and the rest get order 0, 1, 2 in
        // the set's iteration order. The result is therefore re-serialized JSON rather than the
        // stored strings, and nothing is written back.
        for (String p : stringSet)
        {
            if (p == null || p.isEmpty())
            {
                continue;
            }
            PromoCode promoCode = PromoCode.fromJson(p, gson);
            if (promoCode != null)
            {
                promoCode.setOrder(i);
                promoCodes.add(promoCode.toJson(gson));
                i++;
            }
        }

        return new HashSet<String>(promoCodes);
    }

    public static boolean wasOpenedFromLink()
    {
        // The flag key only has to exist. setOpenedFromLink(false) also clears the link code, so
        // after it this still returns false.
        return PreferenceStore.contains(REF_APP_WAS_OPENED_FROM_LINK) && !TextUtils.isEmpty(PromoCodeStorage.getRefLinkCode());
    }

    public static boolean wasLastShownByPush()
    {
        return PreferenceStore.getBoolean(REF_LAST_SHOWN_BY_PUSH, false);
    }

    public static String getCheckedForOrder()
    {
        if (!loadScope())
        {
            // Without a scope, the scoped getters return an empty string, false or 0 instead of
            // reading.
            return "";
        }

        String str = PreferenceStore.getString(REF_WAS_CHECKED_FOR_ORDER + userScope + profileScope);

        return str;
    }

    public static boolean wasShown()
    {
        if (!loadScope())
        {
            return false;
        }

        boolean value = PreferenceStore.getBoolean(REF_WAS_SHOWN + userScope + profileScope, false);

        return value;
    }

    public static void addPromoCode(String pCode)
    {
        if (pCode == null || pCode.isEmpty()) return;

        // Reads through getPromoCodes, so saving also persists the renumbered orders and drops
        // unparsable entries. The set ignores the new string only when it equals an existing entry
        // exactly.
        Set<String> promoCodes = PromoCodeStorage.getPromoCodes();
        promoCodes.add(pCode);
        PreferenceStore.putStringSet(PROMO_CODES, promoCodes);
    }

    private static boolean loadScope()
    {
        // Refreshes both static scope fields on each call. False means the phone or the active
        // section is empty, and callers then skip their key.
        userScope = AuthManager.getInstance().getSavedPhone();
        profileScope = GroupManager.getInstance().getActiveSectionName();

        return !TextUtils.isEmpty(userScope) && !TextUtils.isEmpty(profileScope);
    }

    public static void clearRefLinks()
    {
        // Both link values are overwritten with empty strings rather than removed, so
        // getRefLinkCode reads empty afterwards.
        PreferenceStore.putString(REF_LINK_CODE_FROM_INTENT, "");
        PreferenceStore.putString(REF_LINK_VTM_FROM_INTENT, "");
    }

    public static void clearLinkType()
    {
        if (!loadScope())
        {
            return;
        }

        PreferenceStore.putString(LINK_TYPE + userScope + profileScope, "");
    }

    public static Set<String> getStoredPromoCodes()
    {
        Set<String> stringSet = PreferenceStore.getStringSet(PROMO_CODES);
        // A missing set gives a new empty set instead of null.
        if (stringSet != null)
        {
            return stringSet;
        }

        HashSet<String> result = new HashSet<String>();
        return result;
    }

    public static String getLinkType()
    {
        if (!loadScope())
        {
            return "";
        }

        String str = PreferenceStore.getString(LINK_TYPE + userScope + profileScope);

        return str;
    }

    public static String getPromoCode()
    {
        String str = PreferenceStore.getString(PROMO_CODE);

        return str;
    }

    public static String getRefCodeForSharing()
    {
        String phone = AuthManager.getInstance().getPhoneNumber();
        String code = PreferenceStore.getString(REF_CODE_FOR_SHARING);

        // Returns the part after the current phone only when the stored value starts with it.
        // Phone 100 and a stored "100XY" give "XY", while a value saved under another phone gives
        // null.
        if (code.indexOf(phone) == 0)
        {
            return code.replace(phone, "");
        }
        return null;
    }

    public static String getInvitePromoCode()
    {
        if (!loadScope())
        {
            return "";
        }

        String str = PreferenceStore.getString(INVITE_PROMO_CODE + userScope + profileScope);

        return str;
    }

    public static long getLastSharedDate()
    {
        if (!loadScope())
        {
            return 0;
        }

        long sharedDate = PreferenceStore.getLong(REF_LAST_SHARED_DATE + userScope + profileScope, 0);

        return sharedDate;
    }

    public static long getLastShownDate()
    {
        if (!loadScope())
        {
            return 0;
        }

        long shownDate = PreferenceStore.getLong(REF_LAST_SHOWN_DATE + userScope + profileScope, 0);

        return shownDate;
    }

    public static String getRefLinkCode()
    {
        String str = PreferenceStore.getString(REF_LINK_CODE_FROM_INTENT);

        return str;
    }

    public static String getRefLinkVtm()
    {
        String str = PreferenceStore.getString(REF_LINK_VTM_FROM_INTENT);

        return str;
    }

    public static int getOrdersCounter()
    {
        if (!loadScope())
        {
            return 0;
        }

        int value = PreferenceStore.getInt(REF_ORDERS_COUNTER + userScope + profileScope, 0);

        return value;
    }

    public static void incrementOrdersCounter()
    {
        if (!loadScope())
        {
            return;
        }

        // getOrdersCounter reloads the scope; the stored count, 0 if absent, is then written back
        // plus one.
        int value = getOrdersCounter();
        PreferenceStore.putInt(REF_ORDERS_COUNTER + userScope + profileScope, value + 1);
    }

    public static boolean hasPromoCode()
    {
        return !TextUtils.isEmpty(getPromoCode());
    }

    public static boolean hasRefCodeForSharing()
    {
        return !TextUtils.isEmpty(getRefCodeForSharing());
    }

    public static boolean hasInvitePromoCode()
    {
        return !TextUtils.isEmpty(getInvitePromoCode());
    }

    public static boolean needToShowRateApp()
    {
        // Defaults to true until clearNeedToShowRateApp stores false.
        return PreferenceStore.getBoolean(NEED_TO_SHOW_RATE_APP, true);
    }

    public static void setCheckedForOrder(String pCheckedForOrder)
    {
        if (!loadScope())
        {
            return;
        }

        PreferenceStore.putString(REF_WAS_CHECKED_FOR_ORDER + userScope + profileScope, pCheckedForOrder);
    }

    public static void setWasShown(boolean pWasShown)
    {
        if (!loadScope())
        {
            return;
        }

        PreferenceStore.putBoolean(REF_WAS_SHOWN + userScope + profileScope, pWasShown);
    }

    public static void removePromoCode(String pCode)
    {
        if (pCode == null || pCode.isEmpty()) return;

        Set<String> promoCodes = PromoCodeStorage.getStoredPromoCodes();
        // Removes only an exact string match, so the caller must pass the stored JSON itself. The
        // key is removed before the set is put again.
        promoCodes.remove(pCode);
        PreferenceStore.remove(PROMO_CODES);
        PreferenceStore.putStringSet(PROMO_CODES, promoCodes);
    }

    public static void setOpenedFromLink(boolean pOpened)
    {
        // Turning the flag off also clears the stored link code and source, which makes
        // wasOpenedFromLink false.
        if (!pOpened)
        {
            PromoCodeStorage.clearRefLinks();
        }

        PreferenceStore.putBoolean(REF_APP_WAS_OPENED_FROM_LINK, pOpened);
    }

    public static void clearNeedToShowRateApp()
    {
        PreferenceStore.putBoolean(NEED_TO_SHOW_RATE_APP, false);
    }

    public static void setLastShownByPush(boolean pLastShownByPush)
    {
        PreferenceStore.putBoolean(REF_LAST_SHOWN_BY_PUSH, pLastShownByPush);
    }

    public static void setLinkType(String pLinkType)
    {
        if (!loadScope())
        {
            return;
        }

        PreferenceStore.putString(LINK_TYPE + userScope + profileScope, pLinkType);
    }
}
