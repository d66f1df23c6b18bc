package ru.zenrenix.taxophone.core.cost.models;

import com.google.gson.JsonObject;

/**
 * A snapshot of the company options the cost estimate depends on (tariff and payment settings),
 * as CostEstimateRepository loaded them. Empty options make an invalid estimate.
 */
public class CostEstimate {

    private final JsonObject options;

    public CostEstimate(JsonObject options) {
        this.options = options != null ? options : new JsonObject();
    }

    public JsonObject getOptions() {
        return options;
    }
}
