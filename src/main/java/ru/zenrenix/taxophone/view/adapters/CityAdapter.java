/*
 * Fills rows inflated from list_item_lang with VtmCrew names, colours the selected one, and
 * reports the tapped row through OnItemClickListener. setItems redraws at once, while a change to
 * a selection flag inside the models shows only after setItems or another notify call.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCrew;

/**
 * One row per city, named; the selected city is marked with the accent colour. A tap reports the
 * row's position.
 */
public class CityAdapter extends RecyclerView.Adapter<CityAdapter.CityViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    private List<VtmCrew> items = new ArrayList<>();
    private OnItemClickListener listener;

    public CityAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null list shows no rows.
     */
    public void setItems(List<VtmCrew> items) {
        this.items = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_lang, parent, false);
        return new CityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CityViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        // Never null, because items starts empty and setItems substitutes an empty list for null.
        return items.size();
    }

    /**
     * Inner rather than static, so bind can read the adapter's context and listener.
     */
    class CityViewHolder extends RecyclerView.ViewHolder {
        private final View container;
        private final TextView titleView;

        CityViewHolder(View itemView) {
            super(itemView);
            // Both views are looked up once per holder, so the layout must contain item_lang_view
            // and item_lang_title for bind to work.
            container = itemView.findViewById(R.id.item_lang_view);
            titleView = itemView.findViewById(R.id.item_lang_title);
        }

        void bind(VtmCrew city, int position) {
            titleView.setText(city.getName());
            titleView.setTextColor(ContextCompat.getColor(context,
                    city.isSelected() ? R.color.accent : R.color.primary_text_color));
            // The click reports the position passed to bind, fixed at that moment. Binding the
            // holder again replaces this listener.
            container.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            });
        }
    }
}
