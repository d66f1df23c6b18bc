/*
 * A one-row link widget made of a text from a string resource, a subtitle that hides when empty,
 * and an arrow icon. Setters either store a value or change a view directly. refreshView, or
 * updateView, then applies the stored text resource and padding mode and sets the subtitle's
 * visibility from its current text.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

public class LinkToOtherViewView extends BaseViewSwapLayout {
    private TextView linkView;
    private TextView subtitleView;
    private int textResId;
    private DisplayMode displayMode;

    public LinkToOtherViewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LinkToOtherViewView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_link_to_other_view_view, this, true);

        linkView = findViewById(R.id.link_view);
        subtitleView = findViewById(R.id.sub_title);
    }

    private void updateSubtitleVisibility() {
        CharSequence subtitleText = subtitleView.getText();

        // A null or empty subtitle becomes GONE and takes no space.
        int visibilityState = (subtitleText == null || subtitleText.toString().isEmpty()) ? GONE : VISIBLE;
        subtitleView.setVisibility(visibilityState);
    }

    /**
     * A resource id of 0 means unset and leaves the text alone. Every ellipsis character is
     * removed, so "More…" shows as "More".
     */
    private void updateText() {
        if (textResId != 0) {
            String text = getResources().getString(textResId);

            if (text.contains("\u2026")) {
                String substr = text.replace("\u2026", "");
                linkView.setText(substr);
            } else
                linkView.setText(text);
        }
    }

    /**
     * REQUIREMENT gets small_margin and any other mode gets medium_margin. Padding is horizontal
     * only, with top and bottom set to zero.
     */
    private void updateLayout() {
        View linkRoot = findViewById(R.id.link_root);
        if (displayMode == DisplayMode.REQUIREMENT) {
            setLayoutToRequirement(linkRoot);
        } else {
            setLayoutToOrderFinish(linkRoot);
        }
        linkRoot.requestLayout();
    }

    private void setLayoutToOrderFinish(View linkRoot) {
        int padding = (int) getResources().getDimension(R.dimen.medium_margin);
        linkRoot.setPadding(padding, 0, padding, 0);
    }

    private void setLayoutToRequirement(View linkRoot) {
        int padding = (int) getResources().getDimension(R.dimen.small_margin);
        linkRoot.setPadding(padding, 0, padding, 0);
    }

    public View getClickable() {
        return findViewById(R.id.clickable);
    }

    /**
     * A null mode keeps the current padding. Subtitle visibility reflects the text at this call,
     * so later setSubtitle calls show or hide it only on the next refresh.
     */
    @Override
    public void refreshView() {
        updateText();
        if (displayMode != null)
            updateLayout();
        updateSubtitleVisibility();
    }

    public void updateView() {
        refreshView();
    }

    public void makeLinkBold() {
        linkView.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Rebuilds the arrow drawable tinted with the given color value.
     */
    public void setArrowColor(int arrowColor) {
        ((ImageView) findViewById(R.id.link_icon)).setImageDrawable(GraphicsUtils.createAlphaMaskDrawable(R.drawable.ic_attrs_more, arrowColor));
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setSubtitle(String text) {
        subtitleView.setText(text);
    }

    public void setSubtitleResource(int linkSubtitleResId) {
        subtitleView.setText(linkSubtitleResId);
    }

    /**
     * Takes a color resource id, not a color value, and applies it to both texts.
     */
    public void setTextColor(int textColor) {
        linkView.setTextColor(ContextCompat.getColor(getContext(), textColor));
        subtitleView.setTextColor(ContextCompat.getColor(getContext(), textColor));
    }

    /**
     * Only stored. The text changes on the next refreshView.
     */
    public void setTextResource(int linkTextResId) {
        this.textResId = linkTextResId;
    }

    public enum DisplayMode {
        REQUIREMENT,
        ORDER_FINISH
    }
}
