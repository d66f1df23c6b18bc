// Stand-in for Play Services Wallet's PaymentsClient (no registry serves play-services-wallet): billing. It
// answers NOT ready to pay, and loading payment data fails (unpaid). Only a test's own call to the ForTest
// setters below makes it answer otherwise.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {

    private static boolean readyToPay;
    private static String paymentDataJson;

    PaymentsClient() {
    }

    /** Test hook: what isReadyToPay answers from now on (false unless a test sets it). */
    public static void setReadyToPayForTest(boolean ready) {
        readyToPay = ready;
    }

    /** Test hook: the payment data JSON loadPaymentData gives from now on (null, the default: unpaid). */
    public static void setPaymentDataForTest(String json) {
        paymentDataJson = json;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(readyToPay);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        if (paymentDataJson == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED)));
        }
        return Tasks.forResult(new PaymentData(paymentDataJson));
    }
}
