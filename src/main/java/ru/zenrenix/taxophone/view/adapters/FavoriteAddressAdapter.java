/*
 * Lists HistoryAddress rows built in code: a bookmark icon, the sort key in bold over the title
 * and detail, and a delete icon. A row tap passes the index to OnItemClickListener; a delete tap
 * passes the address and its index to DeleteListener, and the adapter itself changes nothing.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.history.HistoryAddress;
import ru.zenrenix.taxophone.utils.GraphicsUtils;

/**
 * The list of favourite addresses: name, address and a delete button per row.
 */
public class FavoriteAddressAdapter extends RecyclerView.Adapter<FavoriteAddressAdapter.ViewHolder> {

    public interface DeleteListener {
        void onFavoriteDelete(HistoryAddress address, int index);
    }

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    private List<HistoryAddress> items = new ArrayList<>();

    private DeleteListener deleteListener;

    private OnItemClickListener onItemClickListener;

    /**
     * The list is shown as given (not copied): the screen removes a deleted row from it and tells the adapter.
     */
    public void setItems(List<HistoryAddress> items) {
        // null gives an empty list, so getItemCount returns 0.
        this.items = items != null ? items : new ArrayList<>();
    }

    public void setDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each holder builds its own views from the parent's context; no layout file is inflated.
        return new ViewHolder(parent.getContext());
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HistoryAddress address = items.get(position);
        holder.name.setText(address.getSortKey());
        // The detail is appended after a comma only when present, e.g. title "Main St 5" and
        // detail "entrance 2" give "Main St 5, entrance 2".
        holder.address.setText(TextUtils.isEmpty(address.getDetail())
                ? address.getTitle() : address.getTitle() + ", " + address.getDetail());
        holder.itemView.setOnClickListener(v -> {
            // The index is read at click time, so after an earlier row is deleted the tap still
            // maps to the current list; NO_POSITION during removal is ignored.
            int index = holder.getAdapterPosition();
            if (onItemClickListener != null && index != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(index);
            }
        });
        holder.delete.setOnClickListener(v -> {
            int index = holder.getAdapterPosition();
            if (deleteListener != null && index != RecyclerView.NO_POSITION) {
                // The address is fetched with the same current index, so the listener gets the
                // pair that matches the list now.
                deleteListener.onFavoriteDelete(items.get(index), index);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView name;

        final TextView address;

        final ImageView delete;

        ViewHolder(Context context) {
            // The new LinearLayout becomes itemView and is cast back below so the children can be
            // added to it.
            super(new LinearLayout(context));
            LinearLayout row = (LinearLayout) itemView;
            // getDimension gives pixels; the same margin pads the row and both sides of the text
            // column.
            int margin = (int) context.getResources().getDimension(R.dimen.normal_margin);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(margin, margin, margin, margin);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            ImageView icon = new ImageView(context);
            icon.setImageDrawable(GraphicsUtils.getAccentTintedDrawable(R.drawable.ic_bookmark));
            row.addView(icon);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(margin, 0, margin, 0);
            name = new TextView(context);
            name.setTypeface(null, Typeface.BOLD);
            name.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
            address = new TextView(context);
            address.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
            texts.addView(name);
            texts.addView(address);
            // Width 0 with weight 1 gives the text column all the space between the two icons, so
            // a long address wraps instead of pushing the delete icon off the row.
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            delete = new ImageView(context);
            // The delete icon is tinted with the secondary text color rather than the accent used
            // for the bookmark.
            delete.setImageDrawable(GraphicsUtils.getTintedDrawable(R.drawable.icon_card_remove_pressed,
                    R.color.secondary_text_color));
            row.addView(delete);
        }
    }
}
