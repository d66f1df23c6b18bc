/*
 * Draws one payment-option row with an icon, a title, an optional subtitle, a value with a loading
 * spinner and a trailing link icon, plus a single clickable area. The constructor inflates the
 * layout and caches every child view. Each setter writes straight into those views, and
 * refreshView is empty, so a change appears at once with no refresh call.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

public class LinkToPaymentOptionView extends BaseViewSwapLayout {

    public interface OnLinkClickListener {
        void onClick();
    }

    private ImageView iconView;
    private ImageView linkIconView;

    private TextView titleView;
    private TextView subtitleView;
    private TextView valueView;

    private ProgressBar valueProgress;
    private View clickableView;

    public LinkToPaymentOptionView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        // Разметка для LinkToPaymentOptionView создаётся в layout_link_to_payment_option_view.xml.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_link_to_payment_option_view, this, true);

        titleView = findViewById(R.id.link_view);
        subtitleView = findViewById(R.id.sub_title);
        valueView = findViewById(R.id.link_value);
        valueProgress = findViewById(R.id.link_value_load_progress);
        clickableView = findViewById(R.id.clickable);
        iconView = findViewById(R.id.link_view_icon);
        linkIconView = findViewById(R.id.link_icon);

    }

    /**
     * Controls only the spinner; the value text keeps its own visibility, so both can be visible
     * at once.
     */
    public void setValueLoading(boolean loading) {
        valueProgress.setVisibility(loading ? VISIBLE : GONE);
    }

    @Override
    protected void refreshView() {
    }

    /**
     * The listener is captured once; a null listener still installs a handler that does nothing,
     * and the view is made clickable.
     */
    public void setClickListener(final OnLinkClickListener listener) {
        clickableView.setOnClickListener(v -> {
            if (listener != null)
                listener.onClick();
        });
    }

    public void setIcon(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    /**
     * The argument is a dimension resource id, not pixels; the value is truncated and used on all
     * four sides, so 8.6 px becomes 8 px of padding.
     */
    public void setIconPadding(int resources) {
        float resourcesDimension = getResources().getDimension(resources);
        int intValue = (int) resourcesDimension;
        iconView.setPadding(intValue, intValue, intValue, intValue);
    }

    public void setLinkIcon(Drawable drawable) {
        linkIconView.setImageDrawable(drawable);
    }

    public void setSubtitle(int textId) {
        subtitleView.setText(textId);
    }

    public void setSubtitle(String text) {
        subtitleView.setText(text);
    }

    /**
     * Both branches set the typeface and the colour together: bold sans-serif with the info
     * colour, or light sans-serif with the history colour.
     */
    public void setSubtitleTypeFaceBold(boolean bold) {
        if (bold) {
            subtitleView.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
        } else {
            subtitleView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));
        }
    }

    public void setTitle(int textId) {
        titleView.setText(textId);
    }

    public void setTitle(String text) {
        titleView.setText(text);
    }

    /**
     * Unlike the String overload, this does not touch visibility, so a value hidden earlier by
     * empty text stays hidden.
     */
    public void setValue(int textId) {
        valueView.setText(textId);
    }

    public void setValue(String text) {
        // Null or empty text hides the value view and leaves the old text in it.
        if (!TextUtils.isEmpty(text)) {
            valueView.setText(text);
            valueView.setVisibility(VISIBLE);
        } else {
            valueView.setVisibility(GONE);
        }
    }

}
