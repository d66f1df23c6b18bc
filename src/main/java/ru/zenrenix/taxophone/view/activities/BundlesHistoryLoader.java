/*
 * RxJava mapping step for BundlesHistoryActivity: each emitted value is cast to a List, handed
 * with the held activity to attachOrderDetailsSafe, and passed on unchanged; a non-List value
 * throws ClassCastException.
 */
package ru.zenrenix.taxophone.view.activities;

import io.reactivex.functions.Function;

import java.util.List;

public final class BundlesHistoryLoader implements Function {
    public final BundlesHistoryActivity activity;

    @Override
    public final Object apply(Object obj) {
        BundlesHistoryActivity bundlesHistoryActivity = this.activity;
        final List list = (List) obj;
        BundlesHistoryActivity.attachOrderDetailsSafe(bundlesHistoryActivity, list);
        return list;
    }

    public BundlesHistoryLoader(BundlesHistoryActivity bundlesHistoryActivity) {
        activity = bundlesHistoryActivity;
    }
}
