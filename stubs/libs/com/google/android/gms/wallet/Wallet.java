// Stand-in for Play Services Wallet's Wallet (no registry serves play-services-wallet): billing; hands out the
// stand-in PaymentsClient, which answers not ready to pay and unpaid.
package com.google.android.gms.wallet;

import android.content.Context;

public class Wallet {

    public static PaymentsClient getPaymentsClient(Context context, WalletOptions options) {
        return new PaymentsClient();
    }

    public static class WalletOptions {

        private WalletOptions() {
        }

        // Environment and theme only choose a real Google Pay backend and its look.
        public static class Builder {

            public Builder setEnvironment(int environment) {
                return this;
            }

            public Builder setTheme(int theme) {
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions();
            }
        }
    }
}
