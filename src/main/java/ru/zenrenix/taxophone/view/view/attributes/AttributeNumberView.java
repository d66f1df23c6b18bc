/*
 * Shows a numeric attribute control whose minus and plus buttons get pressed-state backgrounds at
 * construction and a square size on each refreshView. The size comes from one of two dimension
 * resources, chosen by the acceleration flag. Callers set the mode with setAccelerationMode and
 * then call refreshView to apply it.
 */
package ru.zenrenix.taxophone.view.view.attributes;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

public class AttributeNumberView extends BaseViewSwapLayout {
    private boolean accelerationMode;

    public AttributeNumberView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Both buttons get the same width and height, and the int cast truncates the float dimension
     * to whole pixels. A button that has no layout params yet is skipped. requestLayout is asked
     * for after each change so the parent measures again.
     */
    private void updateSizes() {
        View minus = findViewById(R.id.value_minus);
        View plus = findViewById(R.id.value_plus);

        Resources resources = getResources();
        int size = (int) (!accelerationMode ? resources.getDimension(R.dimen.attr_number_control_size) :
                resources.getDimension(R.dimen.attr_number_control_size_for_acc));

        ViewGroup.LayoutParams params = minus.getLayoutParams();
        if (params != null) {
            params.height = size;
            params.width = size;
            minus.setLayoutParams(params);
            requestLayout();
        }

        params = plus.getLayoutParams();
        if (params != null) {
            params.height = size;
            params.width = size;
            plus.setLayoutParams(params);
            requestLayout();
        }
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_attribute_number, this, true);
        findViewById(R.id.value_minus).setBackground(GraphicsUtils.createPressedSelectorFromResources(R.drawable.ic_sub_value, R.color.accent, R.color.accent_darken));
        findViewById(R.id.value_plus).setBackground(GraphicsUtils.createPressedSelectorFromResources(R.drawable.ic_add_value, R.color.accent, R.color.accent_darken));
    }

    @Override
    public void refreshView() {
        updateSizes();
    }

    /**
     * Only stores the flag; the button size changes on the next refreshView.
     */
    public void setAccelerationMode(boolean accelerationMode) {
        this.accelerationMode = accelerationMode;
    }
}
