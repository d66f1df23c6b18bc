package ru.zenrenix.taxophone.core.settings;

import ru.zenrenix.taxophone.core.config.CostEstimateRepository;

/**
 * Display options the company sets on the server.
 */
public class DisplaySettings {

    private static DisplaySettings instance;

    public static synchronized DisplaySettings getInstance() {
        if (instance == null) {
            instance = new DisplaySettings();
        }
        return instance;
    }

    /**
     * The main menu shows the chosen payment type only, without card names or balances.
     */
    public boolean isPaymentDetailsHidden() {
        return CostEstimateRepository.getInstance().getBoolean("hide_payment_details");
    }
}
