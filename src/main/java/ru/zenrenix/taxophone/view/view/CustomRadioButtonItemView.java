package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.GraphicsUtils;

/**
 * A radio button row: a check mark and a title. The owner keeps the group consistent, checking
 * one row and unchecking the others, and calls updateView to redraw them. A tap on an enabled row
 * goes to the listener.
 */
public class CustomRadioButtonItemView extends LinearLayout {
    private final ImageView checkView;
    private final TextView titleView;
    private boolean checked;
    private Listener listener;

    public CustomRadioButtonItemView(Context context) {
        this(context, null);
    }

    public CustomRadioButtonItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        checkView = new ImageView(context);
        addView(checkView, new LayoutParams(size, size));

        titleView = new TextView(context);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.setMarginStart(size / 2);
        addView(titleView, titleParams);

        setOnClickListener(v -> {
            if (isEnabled() && listener != null) {
                listener.onSelected();
            }
        });
        updateView();
    }

    public void setTitle(@StringRes int title) {
        titleView.setText(title);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updateView();
    }

    public void updateView() {
        checkView.setImageDrawable(checked
                ? GraphicsUtils.getAccentTintedDrawable(R.drawable.icon_radio_button_active)
                : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
        setAlpha(isEnabled() ? 1f : 0.35f);
    }

    public interface Listener {
        void onSelected();
    }
}
