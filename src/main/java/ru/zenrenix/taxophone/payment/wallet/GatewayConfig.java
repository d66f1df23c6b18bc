package ru.zenrenix.taxophone.payment.wallet;

/**
 * Holds the gateway name and merchant id that GooglePayRequestBuilder reads for tokenization
 * parameters.
 */
public class GatewayConfig {
    private String gateway;
    private String gatewayMerchantId;

    public GatewayConfig(String gateway, String merchantGatewayId, String merchantName) {
        this.gateway = gateway;
        this.gatewayMerchantId = merchantGatewayId;
    }

    String getGateway() {
        return gateway;
    }

    String getGatewayMerchantId() {
        return gatewayMerchantId;
    }
}
