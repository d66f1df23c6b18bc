/*
 * Sets an ItemAdapter's context field from within its package.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;

public final class AdapterContextSetter {

    public static void setContext(ItemAdapter adapter, Context context) {
        adapter.context = context;
    }

}
