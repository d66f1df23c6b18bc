/*
 * Draws a top bar with a back button in normal and flipped variants, a title and subtitle, a
 * driver photo, an action button, a tab indicator and a coloured background. Most setters only
 * store values, and refreshView applies all of them together; refresh, updateBackground and
 * updateTitle all reach it too, and it does nothing until the view is laid out. The background
 * type picks the colours and back-button styling, the subtitle's presence picks between two
 * constraint layouts, and the height type overrides both the layout params and the measured
 * height. setClickListener wires the back action three ways: a plain click on the back button, a
 * touch-up on the flipped button and a touch-down on the bar, and the two touch routes are gated
 * by closeByTouching.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType;
import ru.zenrenix.taxophone.view.view.order_edit_state.TextScale;

public class TopBarView extends BaseViewSwapLayout {

    public interface ActionClickListener {
        void onClick();
    }

    /**
     * Applied by refreshView; null hides the photo view while keeping its space.
     */
    private Drawable driverPhoto;
    private Drawable actionIcon;

    private boolean backButtonVisible;
    private boolean backButtonFlipped;
    private boolean showTitle;
    private int titleGravity = Gravity.CENTER;
    /**
     * Gates only the two touch routes, not the ordinary click on the back button.
     */
    private boolean closeByTouching = true;

    private ImageView backButton, actionButton;
    private View flippedBackButton, backgroundView;
    private TextView titleView, subtitleView;
    private ImageView driverPhotoView;
    private ConstraintLayout rootContainer;

    private TabLayout pagerIndicator;
    private String title;
    private String subtitle;
    /**
     * backgroundType sets the whole colour scheme; backBackgroundType is read only in the WHITE
     * scheme to style the back button.
     */
    private BackgroundType backgroundType, backBackgroundType;
    private ActionClickListener actionListener;

    /**
     * Null leaves the container height and measured height as the layout gives them.
     */
    private TextScale topBarHeightType;

    public TopBarView(Context context) {
        super(context);
        initView();
    }

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Переключение layout'а на подзаголовок под заголовком.
     * Происходит когда подзаголовок не пустой.
     */
    private void applySubtitleBelowTitle() {
        // Cloning the live constraints means only the two title–subtitle links change, and every
        // other constraint stays.
        ConstraintSet set = new ConstraintSet();
        set.clone(rootContainer);
        // Связываем низ заголовка с верхом подзаголовка
        set.connect(R.id.top_bar_title_text_view, ConstraintSet.BOTTOM, R.id.top_bar_subtitle_text_view, ConstraintSet.TOP);
        set.connect(R.id.top_bar_subtitle_text_view, ConstraintSet.TOP, R.id.top_bar_title_text_view, ConstraintSet.BOTTOM);
        set.applyTo(rootContainer);
        rootContainer.requestLayout();
    }

    /**
     * Возврат layout'а к центрированному виду — когда подзаголовок пустой.
     */
    private void applyTitleCentered() {
        // The subtitle keeps its link to the title here, which has no effect because refreshView
        // sets a null or empty subtitle to GONE.
        ConstraintSet set = new ConstraintSet();
        set.clone(rootContainer);
        // Привязываем заголовок к верху и низу корневого контейнера
        set.connect(R.id.top_bar_title_text_view, ConstraintSet.TOP, R.id.top_bar_view_root_container, ConstraintSet.TOP);
        set.connect(R.id.top_bar_title_text_view, ConstraintSet.BOTTOM, R.id.top_bar_view_root_container, ConstraintSet.BOTTOM);
        set.applyTo(rootContainer);
        rootContainer.requestLayout();
    }

    private void updateDriverPhoto() {
        driverPhotoView.setImageDrawable(driverPhoto);
        // INVISIBLE rather than GONE, so neighbouring views keep their positions.
        driverPhotoView.setVisibility(driverPhoto != null ? VISIBLE : INVISIBLE);
    }

    private void initView() {
        // Разметка для TopBarView создаётся в layout_top_bar.xml.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.layout_top_bar, this, false));

        findViews();
        // Gives the back button an initial tinted arrow; refreshView later restyles it to match
        // the background type.
        setupBackIcon();
    }

    private OnTouchListener createTouchUpListener(final OnClickListener listener) {
        // Used for the flipped back button, which acts on release.
        return (view, event) -> onTouchUp(listener, view, event);
    }

    private void setupBackIcon() {
        backButton.setImageDrawable(GraphicsUtils.getTintedDrawable(R.drawable.ic_arrow_back, R.color.secondary_accent_color_for_top_bar));
    }

    private void setupBackTouch(final OnClickListener listener) {
        // Set on the whole bar, which acts as soon as the finger goes down.
        setOnTouchListener((view, event) -> onTouchDown(listener, view, event));
    }

    private void findViews() {
        rootContainer = findViewById(R.id.top_bar_view_root_container);
        backButton = findViewById(R.id.top_bar_back_button_image_view);
        flippedBackButton = findViewById(R.id.top_bar_back_button_flipped_image_view);
        titleView = findViewById(R.id.top_bar_title_text_view);
        subtitleView = findViewById(R.id.top_bar_subtitle_text_view);

        backgroundView = findViewById(R.id.top_bar_background_view);

        pagerIndicator = findViewById(R.id.indicator);
        driverPhotoView = findViewById(R.id.driver_photo);
        actionButton = findViewById(R.id.action);

    }

    private boolean onTouchUp(OnClickListener listener, View v, MotionEvent event){
        if ((event.getAction() == MotionEvent.ACTION_UP) && closeByTouching && (listener != null)) {
            listener.onClick(v);
        }
        // Returning false leaves the event unconsumed, so the button's normal touch handling still
        // runs.
        return false;
    }

    private boolean onTouchDown(OnClickListener listener, View v, MotionEvent event){
        if ((event.getAction() == MotionEvent.ACTION_DOWN) && closeByTouching && (listener != null)) {
            listener.onClick(v);
        }
        // Also returns false, so the press is not consumed by this listener.
        return false;
    }

    private void onActionClicked(View v) {
        if (actionListener != null)
            actionListener.onClick();
    }

    /**
     * A null icon clears the drawable and handler and also drops actionListener, so a later
     * setActionButton must pass the listener again.
     */
    private void updateActionButton() {
        if (actionIcon != null) {
            actionButton.setImageDrawable(actionIcon);
            actionButton.setOnClickListener(v -> onActionClicked(v));
        } else {
            actionButton.setImageDrawable(null);
            actionButton.setOnClickListener(null);
            actionListener = null;
        }
        actionButton.setVisibility(actionIcon != null ? VISIBLE : INVISIBLE);
    }

    /**
     * Back-button styling for the WHITE scheme. With a null back type the button gets a dark round
     * background, a white arrow and medium size. WHITE gets a shadowed round background, the
     * back-button colour and big size. Any other type only sets the right padding.
     */
    private void updateBackButtonForBackType() {
        int marginResources;
        int sizePix;

        // Обновляем иконку кнопки "назад" в TopBarView.
        if (backBackgroundType == null) {
            backButton.setBackgroundResource(R.drawable.selector_pre_screen_dark_round_button);
            backButton.setImageDrawable(GraphicsUtils.createAlphaMaskDrawable(R.drawable.ic_arrow_back, R.color.white));
            sizePix = (int) getResources().getDimension(R.dimen.medium_icon_size);
        } else {
            switch (backBackgroundType) {
                case WHITE:
                    backButton.setBackgroundResource(R.drawable.universal_round_shadow_background);
                    backButton.setImageDrawable(GraphicsUtils.createAlphaMaskDrawable(R.drawable.ic_arrow_back, R.color.back_button_color));
                    sizePix = (int) getResources().getDimension(R.dimen.big_icon_size);
                    break;
                default:
                    marginResources = R.dimen.micro_margin;
                    int m = (int) getResources().getDimension(marginResources);
                    backButton.setPadding(0, 0, m, 0);
                    // Returning early skips the resize, so the button keeps its previous size and
                    // background.
                    return;
            }
        }

        // Width and height are both set to the same size, so the button stays square.
        ViewGroup.LayoutParams layoutParams = backButton.getLayoutParams();
        layoutParams.height = sizePix;
        layoutParams.width = sizePix;
        backButton.setLayoutParams(layoutParams);
        backButton.requestLayout();

        marginResources = R.dimen.micro_margin;
        int m = (int) getResources().getDimension(marginResources);
        backButton.setPadding(0, 0, m, 0);
    }

    /**
     * Leaves the button's size as it was, including a size set earlier by the WHITE scheme.
     */
    private void updateBackButtonDefault() {
        int m = (int) getResources().getDimension(R.dimen.micro_margin);
        backButton.setBackgroundResource(R.drawable.selector_pre_screen_round_button);
        backButton.setImageDrawable(GraphicsUtils.createAlphaMaskDrawable(R.drawable.ic_arrow_back, R.color.secondary_accent_color_for_top_bar));
        backButton.setPadding(0, 0, m, 0);
    }

    public void setTitleSingleLine() {
        // 1 is the uniform auto-size type, which shrinks the text to fit before the single-line
        // ellipsis applies.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(titleView, 1);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
    }

    public void setTitleBold() {
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTypeface(null, Typeface.BOLD);
        // getDimension already returns pixels, so the size is passed in px to avoid scaling it
        // twice.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.large_text_size));
    }

    public TabLayout getPagerIndicator() {
        return pagerIndicator;
    }

    @Override
    public void refreshView() {
        // Before layout, every stored value waits for the next refresh.
        if (!isViewLaidOut()) {
            return;
        }

        // At most one back button shows: the flipped one when that flag is set, and neither when
        // the back button is not visible. This overrides any visibility set by setCloseByTouching.
        backButton.setVisibility(backButtonVisible && !backButtonFlipped ? VISIBLE : GONE);
        flippedBackButton.setVisibility(backButtonVisible && backButtonFlipped? VISIBLE : GONE);

        titleView.setVisibility(showTitle ? VISIBLE : GONE);

        subtitleView.setVisibility(subtitle == null || subtitle.isEmpty() ? GONE : VISIBLE);

        titleView.setText(title);
        subtitleView.setText(subtitle);
        titleView.setGravity(titleGravity);

        int stringResource;
        // With a null background type, colours and back-button style stay as they were; each case
        // sets background, title colour, subtitle colour and then the back-button style.
        if (backgroundType != null) {
            switch (backgroundType) {
                case ACCENT:
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.accent, getContext().getTheme()));
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.accent_button_text_color));
                    stringResource = ContextCompat.getColor(getContext(), R.color.accent_button_text_color);
                    subtitleView.setTextColor(stringResource);
                    updateBackButtonDefault();
                    break;
                case WHITE:
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), android.R.color.white, getContext().getTheme()));
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
                    subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));
                    updateBackButtonForBackType();
                    break;
                case SECONDARY_ACCENT:
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.secondary_accent_color_for_top_bar, getContext().getTheme()));
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    stringResource = ContextCompat.getColor(getContext(), R.color.white);
                    subtitleView.setTextColor(stringResource);
                    updateBackButtonDefault();
                    break;
                case DARK_TRANSPARENT:
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), android.R.color.transparent, getContext().getTheme()));
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    stringResource = ContextCompat.getColor(getContext(), R.color.white);
                    subtitleView.setTextColor(stringResource);
                    updateBackButtonDefault();
                    break;
            }
        }

        if(topBarHeightType != null) {
            float height = heightOfType();
            if(rootContainer != null) {
                // The height is rounded, so 56.4 px becomes 56; requestLayout on the bar makes
                // onMeasure run again with the same height.
                rootContainer.getLayoutParams().height = Math.round(height);
                requestLayout();
            }
        }

        // Переключаем вертикальный layout корня:
        // - title / subtitle в столбик;
        // - один заголовок по центру — когда подзаголовка нет.
        if (subtitle != null && !subtitle.isEmpty()) {
            applySubtitleBelowTitle();
        } else {
            applyTitleCentered();
        }

        updateDriverPhoto();
        updateActionButton();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Without a height type, the height measured by the superclass stands.
        if(topBarHeightType == null)
            return;

        // Измеренная высота берётся по типу высоты, как в refreshView
        setMeasuredDimension(getMeasuredWidth(), Math.round(heightOfType()));
    }

    /**
     * The bar's height for its height type: NORMAL and INCREASED have their dimensions, any other
     * type 0 px.
     */
    private float heightOfType() {
        float height;
        switch(topBarHeightType) {
            case NORMAL:
                height = getResources().getDimension(R.dimen.header_view_height);
                break;
            case INCREASED:
                height = getResources().getDimension(R.dimen.header_view_height_increased);
                break;
            default:
                height = 0.0f;
                break;
        }
        return height;
    }

    public void refresh() {
        refreshView();
    }

    /**
     * The background, title and back button are all applied together by refreshView.
     */
    public void updateBackground() {
        refreshView();
    }

    /**
     * Does nothing title-specific; the whole bar is reapplied.
     */
    public void updateTitle() {
        refreshView();
    }

    /**
     * Takes effect only while the background type is WHITE, on the next refreshView.
     */
    public void setBackBackgroundType(BackgroundType backgroundType) {
        backBackgroundType = backgroundType;
    }

    public void setBackgroundType(BackgroundType backgroundType) {
        this.backgroundType = backgroundType;
    }

    /**
     * The plain back button uses an ordinary click that ignores closeByTouching, while the flipped
     * button and the bar itself use touch listeners gated by it.
     */
    public void setClickListener(OnClickListener listener) {
        backButton.setOnClickListener(listener);
        flippedBackButton.setOnTouchListener(createTouchUpListener(listener));
        setupBackTouch(listener);
    }

    /**
     * Shows or hides the flipped button at once, but the next refreshView resets its visibility
     * from the back-button state.
     */
    public void setCloseByTouching(boolean closeByTouching) {
        this.closeByTouching = closeByTouching;

        flippedBackButton.setVisibility(this.closeByTouching ? VISIBLE : GONE);
    }

    public void setDriverPhoto(Drawable photo) {
        driverPhoto = photo;
    }

    public void setPagerVisibility(int visibility) {
        pagerIndicator.setVisibility(visibility);
    }

    public void setShouldShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleGravity(int gravity) {
        this.titleGravity = gravity;
    }

    /**
     * NORMAL and INCREASED map to their dimensions and any other type to 0 px; the value is
     * applied on the next refreshView and measure.
     */
    public void setTopBarHeightType(TextScale heightType) {
        topBarHeightType = heightType;
    }

    /**
     * Both are applied on refreshView; passing a null icon also discards the listener at that
     * point.
     */
    public void setActionButton(Drawable actionIcon, ActionClickListener actionListener) {
        this.actionIcon = actionIcon;
        this.actionListener = actionListener;
    }

    /**
     * Visible and flipped shows only the flipped button; not visible hides both, whatever the
     * flipped flag says.
     */
    public void setBackButtonState(boolean backButtonVisible, boolean backButtonFlipped) {
        this.backButtonVisible = backButtonVisible;
        this.backButtonFlipped = backButtonFlipped;
    }

    /**
     * A non-empty subtitle switches refreshView to the stacked layout; a null or empty one centres
     * the title.
     */
    public void setTitleAndSubtitle(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }
}
