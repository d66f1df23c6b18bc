/*
 * A payment-method row. The constructor inflates list_item_payment_options into a nested
 * ConstraintLayout and caches its children. Callers then fill the row through setters for the
 * icon, title, comment, amount, check mark, progress and card removal. bindItem resizes and pads
 * the icon and shifts the title for the enlarged variant, and setComment adjusts the title's
 * bottom margin to suit the comment. onAttachedToWindow adds a bottom gap once the parent has
 * supplied layout params. Click listeners, clickable and focusable state and the touch background
 * all go to the inner clickable view, not to this layout.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;

public class PaymentOptionsView extends ConstraintLayout {

    /**
     * Inner view that gets the click listener, the clickable and focusable state and the touch
     * background. setClickListener, setClickable and setSelectableBackground route all three here
     * instead of to this layout.
     */
    private View clickableView;

    private ImageView icon;
    private TextView titleView;
    protected TextView commentView;
    private TextView amountView;
    private ImageView checkIcon;
    private ProgressBar progress;
    private ImageView removeCardButton;

    public PaymentOptionsView(Context context) {
        super(context);

        initViews();
    }

    /**
     * The parent must supply LinearLayout.LayoutParams, otherwise the cast throws
     * ClassCastException. Params are still null until the view has been added to a parent, hence
     * the null check and the call from onAttachedToWindow.
     */
    private void applyBottomMargin() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.bottomMargin = (int)this.getResources().getDimension(R.dimen.micro_margin);
            this.setLayoutParams(layoutParams);
            this.requestLayout();
        }
    }

    /**
     * With a null or empty comment the title stands alone in the row, so it gets small_margin
     * below it. With a comment the margin drops to 0, so the comment sits directly under the
     * title.
     */
    private void applyCommentMargin(String comment) {
        ViewGroup.MarginLayoutParams titleLayoutParams;
        if (comment == null || comment.isEmpty()) {
            titleLayoutParams = ((ViewGroup.MarginLayoutParams)this.titleView.getLayoutParams());
            titleLayoutParams.bottomMargin = (int)this.getResources().getDimension(R.dimen.small_margin);
        } else {
            titleLayoutParams = ((ViewGroup.MarginLayoutParams)this.titleView.getLayoutParams());
            titleLayoutParams.bottomMargin = 0;
        }
        this.titleView.setLayoutParams(titleLayoutParams);
    }

    /**
     * With gPay, both icon sides grow by 1.15 and the padding is removed; for example, a 40 px
     * dimension becomes (int)(40 × 1.15) = 46 px. Otherwise the plain sizes are used with
     * nano_margin padding on every side. needCenterIcon selects CENTER, which does not scale the
     * image, instead of CENTER_INSIDE, which shrinks the image to fit.
     */
    private void applyIconLayout(boolean gPay, boolean needCenterIcon) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) icon.getLayoutParams();
        layoutParams.height = (int) (getResources().getDimension(R.dimen.payment_item_height) * (gPay ? 1.15f : 1));
        layoutParams.width = (int) (getResources().getDimension(R.dimen.payment_item_width) * (gPay ? 1.15f : 1));

        int margin;
        if (gPay) {
            margin = (int) getResources().getDimension(R.dimen.gpay_options_start_margin);
            icon.setPadding(0, 0, 0, 0);
        } else {
            margin = (int) getResources().getDimension(R.dimen.payment_options_start_margin);
            int smallPadding = (int) getResources().getDimension(R.dimen.nano_margin);
            icon.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
        }
        layoutParams.leftMargin = margin;
        icon.setScaleType(needCenterIcon ? ImageView.ScaleType.CENTER : ImageView.ScaleType.CENTER_INSIDE);
        icon.setLayoutParams(layoutParams);
        icon.requestLayout();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Done here rather than in the constructor because layout params exist only after the view
        // has been added to a parent.
        applyBottomMargin();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without attaching and then added, so the layout root becomes a single child
        // nested inside this ConstraintLayout. Every later lookup and layout change goes through
        // the cached children.
        ConstraintLayout rootView = (ConstraintLayout) inflater.inflate(R.layout.list_item_payment_options, this, false);
        addView(rootView);

        clickableView = rootView.findViewById(R.id.item_payment_options_view);

        icon = rootView.findViewById(R.id.item_payment_options_icon);
        titleView = rootView.findViewById(R.id.item_payment_options_title);
        commentView = rootView.findViewById(R.id.item_payment_options_comment);
        amountView = rootView.findViewById(R.id.item_payment_options_amount);
        checkIcon = rootView.findViewById(R.id.item_payment_options_check);
        progress = rootView.findViewById(R.id.item_payment_options_cards_progress);
        removeCardButton = rootView.findViewById(R.id.item_payment_card_remove);
    }

    private void setTitleLayout(boolean gpay) {
        // The enlarged variant uses its own start margin for the title; otherwise the title uses
        // normal_margin.
        ViewGroup.MarginLayoutParams layoutParams1 = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
        layoutParams1.leftMargin = (int) (gpay ? getResources().getDimension(R.dimen.gpay_options_title_start_margin) :
                getResources().getDimension(R.dimen.normal_margin));
        titleView.setLayoutParams(layoutParams1);
        titleView.requestLayout();
    }

    /**
     * withTwoPadding is passed to both helpers as the gPay flag. One switch therefore controls
     * icon size, icon padding, icon start margin and title margin together.
     */
    public void bindItem(Drawable iconImg, boolean withTwoPadding, boolean needCenterIcon) {
        icon.setImageDrawable(iconImg);

        applyIconLayout(withTwoPadding, needCenterIcon);

        setTitleLayout(withTwoPadding);
    }

    public void setIcon(@DrawableRes int iconImg) {
        icon.setImageResource(iconImg);
    }

    public void setTitle(String comment) {
        titleView.setText(comment);
    }

    public void setTitle(@StringRes int commentId) {
        titleView.setText(commentId);
    }

    public void setActiveTitle(boolean isActive) {
        titleView.setTextColor(isActive ? ContextCompat.getColor(getContext(), R.color.primary_text_color) :
                ContextCompat.getColor(getContext(), R.color.secondary_text_color));
    }

    public void setComment(String comment) {
        commentView.setText(comment);
        // The comment is made visible even when its text is empty; only the title margin reacts to
        // emptiness.
        commentView.setVisibility(View.VISIBLE);
        applyCommentMargin(comment);
    }

    public void setAmount(String string) {
        amountView.setText(string);
    }

    public void setCardProgress(boolean visible) {
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCheckIcon(Drawable icon) {
        checkIcon.setImageDrawable(icon);
    }

    public void setClickListener(OnClickListener listener) {
        clickableView.setOnClickListener(listener);
    }

    /**
     * Does not call super. Only the inner view changes its clickable and focusable state, and that
     * is where setClickListener puts the listener.
     */
    @Override
    public void setClickable(boolean isClickable) {
        clickableView.setFocusable(isClickable);
        clickableView.setClickable(isClickable);
    }

    public void setRemoveCardClickListener(OnClickListener listener) {
        removeCardButton.setOnClickListener(listener);
    }

    public void setRemoveCardImageVisibility(boolean visible) {
        removeCardButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Resolves the theme's selectableItemBackground with references followed, so resourceId is the
     * drawable itself. That drawable becomes the touch feedback background of the inner view.
     */
    public void setSelectableBackground() {
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        clickableView.setBackgroundResource(outValue.resourceId);
    }

}
