package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;

/**
 * Writes the injected context into the adapter's context field.
 */
public final class AdapterHolderInjector {

    public static void injectContext(AdapterHolder instance, Context context) {
        instance.context = context;
    }
}
