/*
 * An RxJava mapping function that registers each PromoCode passing through a stream with the given
 * ReferralManager and emits the same object unchanged; any other input type throws
 * ClassCastException.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.referral.ReferralManager;
import ru.zenrenix.taxophone.promocode.PromoCode;

public final class CodeStoreUpdater implements Function {
    public final ReferralManager codeStore;

    public CodeStoreUpdater(final ReferralManager referralManager) {
        this.codeStore = referralManager;
    }

    @Override
    public final Object apply(Object obj) {
        PromoCode promoCode = (PromoCode) obj;
        codeStore.registerReferral(promoCode);
        return promoCode;
    }

}
