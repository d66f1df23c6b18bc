package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;

/**
 * Tabs with an icon, whose icon and text take the accent colour while highlighted.
 */
public class ColoredTabLayout extends TabLayout {

    public ColoredTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One tab per title, with the tag and icon at the same index.
     */
    public void addTabs(String[] titles, String[] tags, Drawable[] icons) {
        for (int i = 0; i < titles.length; i++) {
            Tab tab = newTab().setText(titles[i]);
            if (tags != null && i < tags.length) {
                tab.setTag(tags[i]);
            }
            if (icons != null && i < icons.length && icons[i] != null) {
                tab.setIcon(DrawableCompat.wrap(icons[i].mutate()));
            }
            addTab(tab, false);
            setTabHighlighted(tab, false);
        }
    }

    public void setTabHighlighted(Tab tab, boolean highlighted) {
        if (tab == null) {
            return;
        }
        int color = ContextCompat.getColor(getContext(), highlighted ? R.color.accent : R.color.secondary_text_color);
        Drawable icon = tab.getIcon();
        if (icon != null) {
            DrawableCompat.setTint(icon, color);
        }
        for (int i = 0; i < tab.view.getChildCount(); i++) {
            View child = tab.view.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(color);
            }
        }
    }
}
