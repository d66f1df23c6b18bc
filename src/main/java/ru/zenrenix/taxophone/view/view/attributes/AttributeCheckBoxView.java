/*
 * Inflates the attribute checkbox layout into itself once, at construction; refreshView does
 * nothing, so the view shows only what the layout and outside code give it.
 */
package ru.zenrenix.taxophone.view.view.attributes;

import android.content.Context;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

public class AttributeCheckBoxView extends BaseViewSwapLayout {
    public AttributeCheckBoxView(Context context) {
        super(context);
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_attribute_checkbox, this, true);
    }

    @Override
    protected void refreshView() {

    }
}
