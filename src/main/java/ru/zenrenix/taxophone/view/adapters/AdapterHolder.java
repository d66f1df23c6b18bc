/*
 * Turns a list of ChoiceItem entries into tappable rows built in code, each a vertical
 * LinearLayout holding an icon above a label, and passes taps back as positions through
 * OnItemClickListener. The caller owns the list: setItems stores it and ChoiceItem.setChecked
 * changes a flag, but neither redraws anything, so refresh must follow either change. Row views
 * are created once per holder and only filled again on bind.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The horizontal list of remarks on the finish-order screen: an icon over a text for each, the
 * checked ones shown fully and the others faded. The context comes by injection.
 */
public class AdapterHolder extends RecyclerView.Adapter<AdapterHolder.ChoiceViewHolder> {
    public Context context;

    private List<ChoiceItem> items;
    private OnItemClickListener onItemClickListener;

    public AdapterHolder() {
        // Construction asks the application's injection component to fill this adapter, and the
        // context field is public so AdapterHolderInjector can assign it from outside the class.
        TaxophoneApplication.getApplication().getInjector().getComponent().injectAdapter(this);
    }

    public List<ChoiceItem> getItems() {
        return items;
    }

    /**
     * Only swaps the list; refresh redraws the rows.
     */
    public void setItems(List<ChoiceItem> items) {
        this.items = items;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @NonNull
    @Override
    public ChoiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context viewContext = parent.getContext();
        // 8 dp are converted to pixels for the current screen and truncated to int, and every size
        // below is a multiple of this value. At a density of 2.0 it is 16 px, so the icon is 96 px
        // square and the label 192 px wide.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                viewContext.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(viewContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView icon = new ImageView(viewContext);
        layout.addView(icon, new LinearLayout.LayoutParams(padding * 6, padding * 6));

        TextView text = new TextView(viewContext);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setTextColor(ContextCompat.getColor(viewContext, R.color.finish_order_choice_text_color));
        layout.addView(text, new LinearLayout.LayoutParams(padding * 12, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ChoiceViewHolder(layout, icon, text);
    }

    @Override
    public void onBindViewHolder(@NonNull ChoiceViewHolder holder, int position) {
        ChoiceItem item = items.get(position);
        holder.icon.setImageResource(item.getIconId());
        holder.text.setText(item.getTextId());
        holder.itemView.setAlpha(item.isChecked() ? 1f : 0.4f);
        holder.itemView.setOnClickListener(v -> {
            // The position is read when the tap happens, not when the row was bound, so it stays
            // correct after items move. NO_POSITION, met while a row is being removed or before
            // layout, is dropped. Binding a recycled row again replaces its listener.
            int adapterPosition = holder.getAdapterPosition();
            if (onItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(adapterPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Until setItems supplies a list the count is zero, so onBindViewHolder never reads the
        // null list.
        return items != null ? items.size() : 0;
    }

    static class ChoiceViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView text;

        ChoiceViewHolder(LinearLayout itemView, ImageView icon, TextView text) {
            super(itemView);
            this.icon = icon;
            this.text = text;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * One remark: its icon, its text and whether the client picked it.
     */
    public static class ChoiceItem {
        @DrawableRes
        private final int iconId;
        @StringRes
        private final int textId;
        /**
         * Starts false, so a new item shows faded until setChecked(true) and refresh are called.
         */
        private boolean checked;

        public ChoiceItem(@DrawableRes int iconId, @StringRes int textId) {
            this.iconId = iconId;
            this.textId = textId;
        }

        public int getIconId() {
            return iconId;
        }

        public int getTextId() {
            return textId;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }
}
