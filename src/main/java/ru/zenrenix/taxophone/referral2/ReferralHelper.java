/*
 * Reads the client's referral code, link and availability from ClientInfoProvider. Each method
 * returns an empty string or false while the provider is not ready, and an empty string for a null
 * code or link.
 */
package ru.zenrenix.taxophone.referral2;

import android.text.TextUtils;

import ru.zenrenix.taxophone.core.client.ClientInfoProvider;

public class ReferralHelper
{
    public static String getReferralCode()
    {
        if (!ClientInfoProvider.getInstance().isReady())
        {
            return "";
        }
        String code = ClientInfoProvider.getInstance().getClientInfo().getReferralCode();
        return code != null ? code : "";
    }

    public static String getReferralLink()
    {
        if (!ClientInfoProvider.getInstance().isReady())
        {
            return "";
        }
        String link = ClientInfoProvider.getInstance().getClientInfo().getReferralLink();
        return link != null ? link : "";
    }

    public static boolean hasReferralCode()
    {
        // The && short-circuits, so client info is read only after isReady passes; a null or empty
        // code gives false.
        return ClientInfoProvider.getInstance().isReady() &&
                !TextUtils.isEmpty(ClientInfoProvider.getInstance().getClientInfo().getReferralCode());
    }

    public static boolean isReferralAvailable()
    {
        return ClientInfoProvider.getInstance().isReady()
                && ClientInfoProvider.getInstance().getClientInfo().isReferralAvailable();
    }
}
