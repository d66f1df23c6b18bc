/*
 * Turns the stored set of JSON strings into PromoCode objects. It drops empty strings and entries
 * that parse to null, keeps only the first of any entries that compare equal, and sorts the result
 * with PromoCode.orderComparator. The sort gives callers a fixed order even though the set
 * iteration has none.
 */
package ru.zenrenix.taxophone.referral.store;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ru.zenrenix.taxophone.promocode.PromoCode;

public class PromoListParser {
    public List<PromoCode> parsePromos(final Set<String> referrals, final Gson gson) {
        final List<PromoCode> promoCodes = new ArrayList<>();
        if (!referrals.isEmpty()) {
            for (final String value : referrals) {
                if (value != null && !value.isEmpty()) {
                    final PromoCode promoCode = PromoCode.fromJson(value, gson);
                    if (promoCode != null && !promoCodes.contains(promoCode)) {
                        promoCodes.add(promoCode);
                    }
                }
            }
        }
        Collections.sort(promoCodes, PromoCode.orderComparator());
        return promoCodes;
    }
}
