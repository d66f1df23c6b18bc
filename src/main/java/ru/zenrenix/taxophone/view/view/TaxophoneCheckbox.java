/*
 * A labelled switch row. The constructor inflates the layout straight into this view, caches the
 * switch and two text views, and makes a click anywhere on the row toggle the switch. Switch
 * changes reach the caller through CheckedChangeListener.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

public class TaxophoneCheckbox extends BaseViewSwapLayout {

    private SwitchCompat switchView;
    private TextView titleView;
    private TextView descView;

    public void setChecked(boolean checked) {
        switchView.setChecked(checked);
    }

    public void setDescText(int resId) {
        descView.setText(resId);
    }

    public void setDescText(String text) {
        descView.setText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        switchView.setEnabled(enabled);
    }

    public TaxophoneCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public void setSwitchListener(CheckedChangeListener checkedChangeListener) {
        // The wrapper checks for null on each change, so passing null leaves behind a listener
        // that ignores changes.
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (checkedChangeListener != null) {
                checkedChangeListener.onCheckedChanged(isChecked);
            }
        });
    }

    public void setTitleText(int resId) {
        titleView.setText(resId);
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Attached during inflation, so the returned view is this layout and the lookups search
        // its new children.
        View rootView = inflater.inflate(R.layout.layout_taxophone_checkbox, this, true);

        switchView = rootView.findViewById(R.id.taxophone_checkbox_switch);
        titleView = rootView.findViewById(R.id.taxophone_checkbox_title);
        descView = rootView.findViewById(R.id.taxophone_checkbox_desc);

        setOnClickListener(this::onRootClick);
    }

    private void onRootClick(View view) {
        // performClick toggles the switch, which fires the listener set by setSwitchListener.
        switchView.performClick();
    }

    @Override
    protected void refreshView() {

    }

    public interface CheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }

}
