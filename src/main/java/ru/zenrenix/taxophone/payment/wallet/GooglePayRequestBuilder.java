/*
 * Builds Google Pay API request JSON, version 2.0, for card payments through a payment gateway,
 * and creates the PaymentsClient on the application context. paymentDataRequest gives the base
 * request with a single CARD method, and paymentDataRequestWithTransaction also adds the
 * transaction amount, the merchant name and emailRequired false. Both nest cardPaymentMethod,
 * which reads gatewayConfig for the tokenization parameters, so setGatewayConfig must be called
 * before either one.
 */
package ru.zenrenix.taxophone.payment.wallet;

import android.text.TextUtils;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.utils.NumberUtils;

public class GooglePayRequestBuilder {
    /**
     * Set only through setGatewayConfig; read by gatewayParameters and merchantInfo.
     */
    private GatewayConfig gatewayConfig;

    private JsonArray allowedAuthMethods() {
        JsonArray methods = new JsonArray();
        // Only CRYPTOGRAM_3DS is listed, so PAN_ONLY authentication is not accepted.
        methods.add("CRYPTOGRAM_3DS");
        return methods;
    }

    private JsonArray allowedCardNetworks() {
        JsonArray networks = new JsonArray();
        // Only these two card networks are offered in the payment sheet.
        networks.add("VISA");
        networks.add("MASTERCARD");
        return networks;
    }

    private JsonObject baseRequest() {
        JsonObject root = new JsonObject();
        root.addProperty("apiVersion", 2);
        root.addProperty("apiVersionMinor", 0);
        return root;
    }

    private JsonObject cardPaymentMethod() {
        JsonObject method = new JsonObject();
        method.addProperty("type", "CARD");
        JsonObject params = new JsonObject();
        params.add("allowedAuthMethods", allowedAuthMethods());
        params.add("allowedCardNetworks", allowedCardNetworks());
        params.addProperty("billingAddressRequired", Boolean.FALSE);
        method.add("parameters", params);
        method.add("tokenizationSpecification", tokenizationSpecification());
        return method;
    }

    private JsonObject tokenizationSpecification() {
        JsonObject spec = new JsonObject();
        spec.addProperty("type", "PAYMENT_GATEWAY");
        spec.add("parameters", gatewayParameters());
        return spec;
    }

    private JsonObject merchantInfo() {
        JsonObject info = new JsonObject();
        info.addProperty("merchantName", gatewayConfig.getMerchantName());
        return info;
    }

    private JsonObject gatewayParameters() {
        JsonObject params = new JsonObject();
        params.addProperty("gateway", gatewayConfig.getGateway());
        params.addProperty("gatewayMerchantId", gatewayConfig.getGatewayMerchantId());
        return params;
    }

    private String totalPriceStatus() {
        // ESTIMATED marks totalPrice as not final.
        return "ESTIMATED";
    }

    private JsonObject transactionInfo(double amount) {
        // Currency and country codes are the PaymentManager values in upper case; an empty country
        // leaves countryCode out of the object.
        String currency = PaymentManager.getInstance().getPaymentSuffix().toUpperCase();
        String country = PaymentManager.getInstance().getPaymentMode().toUpperCase();
        String formatted = PaymentManager.getInstance().formatAmount(amount);
        JsonObject info = new JsonObject();
        // totalPrice is String.valueOf of the amount, so 150.5 gives "150.5", while
        // totalPriceLabel is the text formatted by PaymentManager.
        info.addProperty("totalPrice", String.valueOf(amount));
        info.addProperty("totalPriceStatus", totalPriceStatus());
        info.addProperty("currencyCode", currency);
        info.addProperty("totalPriceLabel", formatted);
        if (!TextUtils.isEmpty(country)) {
            info.addProperty("countryCode", country);
        }
        return info;
    }

    public JsonObject paymentDataRequest() {
        JsonObject request = baseRequest();
        JsonArray methods = new JsonArray();
        methods.add(cardPaymentMethod());
        request.add("allowedPaymentMethods", methods);
        return request;
    }

    public JsonObject paymentDataRequestWithTransaction(double amount) {
        JsonObject request = baseRequest();
        JsonArray methods = new JsonArray();
        methods.add(cardPaymentMethod());
        request.add("allowedPaymentMethods", methods);
        // NumberUtils rounds the amount to 2 decimals before transactionInfo turns it into
        // strings.
        request.add("transactionInfo", transactionInfo(NumberUtils.round(amount, 2)));
        request.add("merchantInfo", merchantInfo());
        request.addProperty("emailRequired", Boolean.FALSE);
        return request;
    }

    public PaymentsClient createPaymentsClient() {
        // Uses the application instance as context, so the client is not tied to an activity.
        return Wallet.getPaymentsClient(
                TaxophoneApplication.instance(),
                new Wallet.WalletOptions.Builder()
                        .setEnvironment(1)
                        .setTheme(1)
                        .build());
    }

    public void setGatewayConfig(GatewayConfig cfg) {
        gatewayConfig = cfg;
    }
}
