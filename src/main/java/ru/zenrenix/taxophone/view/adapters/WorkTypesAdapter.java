package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderParams;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;

/**
 * The special-transport work types to choose from; the chosen one carries a check mark. Taps are
 * reported by position.
 */
public class WorkTypesAdapter extends RecyclerView.Adapter<WorkTypesAdapter.WorkTypeViewHolder> {
    private final Context context;
    private List<OrderParams> items;
    private OnItemClickListener onItemClickListener;

    public WorkTypesAdapter(Context context) {
        this.context = context;
    }

    /**
     * Only swaps the list; the owner notifies the adapter.
     */
    public void setItems(List<OrderParams> items) {
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @NonNull
    @Override
    public WorkTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        TextView row = new TextView(context);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        row.setCompoundDrawablePadding(padding);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new WorkTypeViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull WorkTypeViewHolder holder, int position) {
        OrderParams workType = items.get(position);
        OrderParams selected = SpecialTransportOrderManager.getInstance().getSelectedService();
        boolean checked = selected != null && workType != null && selected.getId() == workType.getId();
        holder.title.setText(workType != null ? workType.getName() : null);
        holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context,
                checked ? R.drawable.icon_radio_button_active : R.drawable.icon_radio_button_inactive_empty), null);
        holder.title.setOnClickListener(v -> {
            int adapterPosition = holder.getAdapterPosition();
            if (onItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(adapterPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    static class WorkTypeViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        WorkTypeViewHolder(TextView itemView) {
            super(itemView);
            this.title = itemView;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
