/*
 * Inflates the attribute list row layout into itself at construction and puts the more-attributes
 * icon, loaded through GraphicsUtils, into its arrow image; refreshView does nothing.
 */
package ru.zenrenix.taxophone.view.view.attributes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

public class AttributeListView extends BaseViewSwapLayout {
    public AttributeListView(Context context) {
        super(context);
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.layout_attribute_list, this, true);
        // The arrow is looked up in the layout just attached, so that layout must contain
        // layout_attr_arrow for the next line to find an image view.
        ImageView imageView = view.findViewById(R.id.layout_attr_arrow);
        imageView.setImageDrawable(GraphicsUtils.getDrawable(R.drawable.ic_attrs_more));
    }

    @Override
    protected void refreshView() {

    }
}
