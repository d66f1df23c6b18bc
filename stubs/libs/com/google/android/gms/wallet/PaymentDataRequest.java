// Stand-in for Play Services Wallet's PaymentDataRequest (no registry serves play-services-wallet): the stand-in
// PaymentsClient answers without reading the request.
package com.google.android.gms.wallet;

public class PaymentDataRequest {

    private PaymentDataRequest() {
    }

    public static PaymentDataRequest fromJson(String json) {
        return new PaymentDataRequest();
    }
}
