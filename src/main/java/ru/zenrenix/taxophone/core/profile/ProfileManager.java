package ru.zenrenix.taxophone.core.profile;

import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;

/**
 * The signed-in client's own profile data.
 */
public class ProfileManager {

    private static ProfileManager instance;

    public static synchronized ProfileManager getInstance() {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    /**
     * The client's own referral code, the one friends enter; null before the client info loads.
     */
    public String getReferralCode() {
        ClientInfo info = ClientInfoProvider.getInstance().getClientInfo();
        return info != null ? info.getReferralCode() : null;
    }
}
