package ru.zenrenix.taxophone.core.settings;

import ru.zenrenix.taxophone.core.config.CostEstimateRepository;

/**
 * Client options the company sets on the server.
 */
public class ClientSettings {

    private static ClientSettings instance;

    public static synchronized ClientSettings getInstance() {
        if (instance == null) {
            instance = new ClientSettings();
        }
        return instance;
    }

    /**
     * The company turned off launcher shortcuts to favourite addresses.
     */
    public boolean isShortcutsDisabled() {
        return CostEstimateRepository.getInstance().getBoolean("disable_favorite_shortcuts");
    }
}
