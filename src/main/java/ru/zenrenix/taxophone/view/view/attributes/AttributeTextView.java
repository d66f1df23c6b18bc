/*
 * Inflates the attribute text layout into itself at construction; refreshView is empty, so the
 * view keeps no state of its own to refresh.
 */
package ru.zenrenix.taxophone.view.view.attributes;

import android.content.Context;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

public class AttributeTextView extends BaseViewSwapLayout {
    public AttributeTextView(Context context) {
        super(context);
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_attribute_text, this, true);
    }

    @Override
    protected void refreshView() {

    }
}
