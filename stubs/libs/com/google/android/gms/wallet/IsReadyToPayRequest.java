// Stand-in for Play Services Wallet's IsReadyToPayRequest (no registry serves play-services-wallet): the stand-in
// PaymentsClient answers without reading the request.
package com.google.android.gms.wallet;

public class IsReadyToPayRequest {

    private IsReadyToPayRequest() {
    }

    public static IsReadyToPayRequest fromJson(String json) {
        return new IsReadyToPayRequest();
    }
}
