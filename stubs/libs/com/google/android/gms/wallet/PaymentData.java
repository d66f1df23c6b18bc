// Stand-in for Play Services Wallet's PaymentData (no registry serves play-services-wallet): the payment JSON,
// carried in the result Intent that AutoResolveHelper hands back.
package com.google.android.gms.wallet;

import android.content.Intent;

public class PaymentData {

    static final String EXTRA_JSON = "com.google.android.gms.wallet.PaymentData";

    private final String json;

    PaymentData(String json) {
        this.json = json;
    }

    public static PaymentData getFromIntent(Intent data) {
        String json = data != null ? data.getStringExtra(EXTRA_JSON) : null;
        return json != null ? new PaymentData(json) : null;
    }

    public String toJson() {
        return json;
    }
}
