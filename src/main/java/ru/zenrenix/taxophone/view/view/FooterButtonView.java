package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;

/**
 * The action button at the bottom of a screen. It shows a label, or a value with a label (on one
 * line or two), optionally with the price before a discount struck through; while in progress it
 * shows a spinner and takes no clicks.
 */
public class FooterButtonView extends FrameLayout {

    public enum TextLayout {
        DOUBLE_WORD,
        DOUBLE_LINE
    }

    private final LinearLayout textContainer;
    private final TextView valueView;
    private final TextView labelView;
    private final TextView finalPriceView;
    private final ProgressBar progressBar;
    private OnClickListener clickListener;
    private boolean inProgress;
    private boolean errorState;
    private int textColorRes = R.color.accent_button_text_color;
    private boolean customBackground;

    public FooterButtonView(Context context) {
        this(context, null);
    }

    public FooterButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textContainer = new LinearLayout(context);
        textContainer.setGravity(Gravity.CENTER);
        valueView = createTextView(context);
        labelView = createTextView(context);
        finalPriceView = createTextView(context);
        finalPriceView.setPaintFlags(finalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        textContainer.addView(valueView);
        textContainer.addView(labelView);
        textContainer.addView(finalPriceView);
        addView(textContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        int padding = (int) getResources().getDimension(R.dimen.normal_margin);
        setPadding(padding, padding, padding, padding);
        super.setOnClickListener(this::onClick);
        setLabelTexts(null, null, TextLayout.DOUBLE_WORD);
        refreshColors();
    }

    private TextView createTextView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.medium_text_size));
        int margin = (int) getResources().getDimension(R.dimen.smallest_margin);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, 0, margin, 0);
        textView.setLayoutParams(params);
        return textView;
    }

    private void onClick(View view) {
        if (clickListener != null && isEnabled() && !inProgress) {
            clickListener.onClick(view);
        }
    }

    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setText(int textRes) {
        setText(getContext().getString(textRes));
    }

    public void setText(CharSequence text) {
        setLabelTexts(null, text != null ? text.toString() : null, TextLayout.DOUBLE_WORD);
    }

    public void setLabels(String value, int labelRes, TextLayout textLayout) {
        setLabelTexts(value, getContext().getString(labelRes), textLayout);
    }

    /**
     * The value (if any) comes first, the label after it: side by side for DOUBLE_WORD, one under
     * the other for DOUBLE_LINE.
     */
    public void setLabelTexts(String value, String label, TextLayout textLayout) {
        textContainer.setOrientation(textLayout == TextLayout.DOUBLE_LINE ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        valueView.setText(value);
        valueView.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
        labelView.setText(label);
        labelView.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
    }

    /**
     * The price before a discount, struck through; null hides it.
     */
    public void setFinalPrice(String finalPrice) {
        finalPriceView.setText(finalPrice);
        finalPriceView.setVisibility(TextUtils.isEmpty(finalPrice) ? GONE : VISIBLE);
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
        progressBar.setVisibility(inProgress ? VISIBLE : GONE);
        textContainer.setVisibility(inProgress ? INVISIBLE : VISIBLE);
    }

    public void setErrorState(boolean errorState) {
        this.errorState = errorState;
        refreshColors();
    }

    /**
     * Takes a colour resource.
     */
    public void setTextColor(int colorRes) {
        textColorRes = colorRes;
        refreshColors();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        refreshColors();
    }

    private void refreshColors() {
        if (valueView == null) {
            return;
        }
        int colorRes = !isEnabled() ? R.color.accent_button_disabled_text_color
                : errorState ? android.R.color.holo_red_dark : textColorRes;
        int color = ContextCompat.getColor(getContext(), colorRes);
        valueView.setTextColor(color);
        labelView.setTextColor(color);
        finalPriceView.setTextColor(color);
        if (!customBackground) {
            super.setBackgroundColor(ContextCompat.getColor(getContext(), isEnabled() ? R.color.accent : R.color.footer_button_view_disabled_color));
        }
    }

    /**
     * A background set by the screen stays; otherwise the background follows the enabled state.
     */
    @Override
    public void setBackgroundColor(int color) {
        customBackground = true;
        super.setBackgroundColor(color);
    }
}
