package ru.zenrenix.taxophone.view.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.promocode.PromoCode;
import ru.zenrenix.taxophone.referral.ReferralManager;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.view.view.PaymentOptionsView;

/**
 * The client's stored promo and referral codes, one payment-option row each: the code, its value
 * and validity, and a check mark on the code chosen for the order. Taps are reported by position.
 */
public class PromoCodesAdapter extends RecyclerView.Adapter<PromoCodesAdapter.CodeViewHolder> {
    private List<PromoCode> codes;
    private OnCodeClickListener onCodeClickListener;

    /**
     * Only swaps the list; the owner notifies the adapter.
     */
    public void setCodes(List<PromoCode> codes) {
        this.codes = codes;
    }

    public void setOnCodeClickListener(OnCodeClickListener listener) {
        this.onCodeClickListener = listener;
    }

    @NonNull
    @Override
    public CodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A payment option row sits in a LinearLayout, whose margins it sets when attached.
        LinearLayout item = new LinearLayout(parent.getContext());
        item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        PaymentOptionsView row = new PaymentOptionsView(parent.getContext());
        item.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setIcon(R.drawable.icon_referral_code);
        row.setRemoveCardImageVisibility(false);
        return new CodeViewHolder(item, row);
    }

    @Override
    public void onBindViewHolder(@NonNull CodeViewHolder holder, int position) {
        PromoCode code = codes.get(position);
        String text = code.getCode() != null ? code.getCode() : "";
        boolean selected = text.equalsIgnoreCase(ReferralManager.getInstance().getPromoType());

        holder.row.setTitle(text.toUpperCase(Locale.getDefault()));
        holder.row.setComment(code.getValidUntilText());
        holder.row.setAmount(code.getRawValue());
        holder.row.setActiveTitle(selected);
        holder.row.setCheckIcon(selected
                ? GraphicsUtils.getAccentTintedDrawable(R.drawable.icon_radio_button_active)
                : ContextCompat.getDrawable(holder.row.getContext(), R.drawable.icon_radio_button_inactive_empty));
        holder.row.setClickListener(v -> {
            int adapterPosition = holder.getAdapterPosition();
            if (onCodeClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                onCodeClickListener.onCodeClick(adapterPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return codes != null ? codes.size() : 0;
    }

    static class CodeViewHolder extends RecyclerView.ViewHolder {
        final PaymentOptionsView row;

        CodeViewHolder(View item, PaymentOptionsView row) {
            super(item);
            this.row = row;
        }
    }

    public interface OnCodeClickListener {
        void onCodeClick(int position);
    }
}
