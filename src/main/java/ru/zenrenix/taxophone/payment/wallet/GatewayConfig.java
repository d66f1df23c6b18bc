package ru.zenrenix.taxophone.payment.wallet;

/**
 * Holds the gateway name and merchant id that GooglePayRequestBuilder reads for tokenization
 * parameters, and the merchant name it shows in the payment sheet.
 */
public class GatewayConfig {
    private String gateway;
    private String gatewayMerchantId;
    private String merchantName;

    public GatewayConfig(String gateway, String merchantGatewayId, String merchantName) {
        this.gateway = gateway;
        this.gatewayMerchantId = merchantGatewayId;
        this.merchantName = merchantName;
    }

    String getGateway() {
        return gateway;
    }

    String getGatewayMerchantId() {
        return gatewayMerchantId;
    }

    String getMerchantName() {
        return merchantName;
    }
}
