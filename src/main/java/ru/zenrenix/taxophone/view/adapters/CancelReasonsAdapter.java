/*
 * Shows CancelReason entries as plain text rows built in code, coloured by each reason's selected
 * flag, and reports a tapped row's position through OnReasonSelectedListener. setReasons only
 * stores the list, so after changing the list or the selection in the models the caller must call
 * notifyDataChanged to redraw.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.cancel.models.CancelReason;

/**
 * The cancel reasons to pick from; the selected one is shown in the accent colour. A tap reports
 * the reason's position.
 */
public class CancelReasonsAdapter extends RecyclerView.Adapter<CancelReasonsAdapter.ReasonViewHolder> {

    public interface OnReasonSelectedListener {
        void onReasonSelected(int position);
    }

    private final Context context;
    /**
     * Starts empty, and setReasons turns null into an empty list, so getItemCount and
     * onBindViewHolder never see null.
     */
    private List<CancelReason> reasons = new ArrayList<>();
    private OnReasonSelectedListener listener;

    public CancelReasonsAdapter(Context context) {
        this.context = context;
    }

    public void setReasons(List<CancelReason> reasons) {
        this.reasons = reasons != null ? reasons : new ArrayList<>();
    }

    public void setOnReasonSelectedListener(OnReasonSelectedListener listener) {
        this.listener = listener;
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ReasonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows are built with the context given to the constructor rather than the parent's, so
        // their theme and resources come from that context.
        TextView row = new TextView(context);
        int padding = (int) context.getResources().getDimension(R.dimen.normal_margin);
        row.setPadding(padding, padding, padding, padding);
        // getDimension already returns pixels for the current screen, so the size is set in
        // COMPLEX_UNIT_PX to avoid scaling it a second time.
        row.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.secondary_text_size));
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ReasonViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull ReasonViewHolder holder, int position) {
        CancelReason reason = reasons.get(position);
        holder.row.setText(reason.getReason());
        holder.row.setTextColor(ContextCompat.getColor(context,
                reason.isSelected() ? R.color.accent : R.color.primary_text_color));
        holder.row.setOnClickListener(v -> {
            if (listener != null) {
                // The position is taken at tap time, so it matches the list as it stands then, not
                // as it was when the row was bound.
                listener.onReasonSelected(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return reasons.size();
    }

    static class ReasonViewHolder extends RecyclerView.ViewHolder {
        final TextView row;

        ReasonViewHolder(TextView row) {
            super(row);
            this.row = row;
        }
    }
}
