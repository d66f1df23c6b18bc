package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Base of the adapters that get the application context by injection, into the public field.
 */
public abstract class ItemAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public Context context;

    protected ItemAdapter() {
        TaxophoneApplication.getApplication().getInjector().getComponent().injectItemAdapter(this);
    }
}
