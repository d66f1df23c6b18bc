package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The picture of a map marker: the images of the marker stacked and centred, optionally on a
 * layout of their own. The maps draw it into a bitmap.
 */
public class MarkerView extends FrameLayout {

    private int rootViewLayoutResource;

    private final List<ImageView> sourceImages = new ArrayList<>();

    public MarkerView(Context context) {
        super(context);
    }

    /**
     * Layout to put the images on; 0 for none.
     */
    public void setRootViewLayoutResource(int rootViewLayoutResource) {
        this.rootViewLayoutResource = rootViewLayoutResource;
    }

    public void setImageViewDrawable(List<ImageView> imageViews) {
        sourceImages.clear();
        if (imageViews != null) {
            sourceImages.addAll(imageViews);
        }
    }

    /**
     * Builds the children. The images are copied, since the marker's own image views may already
     * sit in another marker picture.
     */
    public void initViews() {
        removeAllViews();
        if (rootViewLayoutResource != 0) {
            LayoutInflater.from(getContext()).inflate(rootViewLayoutResource, this, true);
        }
        for (ImageView source : sourceImages) {
            if (source == null) {
                continue;
            }
            ImageView image = new ImageView(getContext());
            image.setImageDrawable(source.getDrawable());
            image.setScaleX(source.getScaleX());
            image.setScaleY(source.getScaleY());
            image.setTag(source.getTag());
            addView(image, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    public void refresh() {
        requestLayout();
        invalidate();
    }
}
