/*
 * A map pin that shows either a point-type icon or, for the departure point, a rendered bitmap
 * with the crew arrival time in minutes, plus an address label that can be collapsed or expanded.
 * Address and time come from shared singletons. The address is read from the order draft in
 * OrderManager for CREATE_ORDER or from the OrderDetails work copy for UPDATE_ORDER, and the first
 * crew's position comes from CrewCache. refreshView pulls the current address, recalculates the
 * time and, 250 ms later, swaps the request spinner for the pencil icon. setPoint, updateTimeInPin
 * and showCrewsRequestProgress share pointType, minutesTag and waitingForCrews. The crews spinner
 * stays up until the time is updated with ignoreWaitingForCrews or the waiting state is reset.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.crew.cache.CrewCache;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.core.address.AddressManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDetails;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.utils.animation.ViewUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

public class PinView extends BaseViewSwapLayout {

    private ImageView pinPointRound;
    private ConstraintLayout pinRoot;
    private TextView addressTitle;
    private TextView addressSubtitle;
    private ProgressBar requestProgress;
    private ProgressBar crewsProgress;
    private ImageView editIcon;
    private View addressBackground;
    private ImageView pinPoint;

    /**
     * While true, refreshView leaves the address text alone, so the stored address does not
     * overwrite one that is being geocoded.
     */
    private boolean geocodeInProgress;

    /**
     * Starts false, so a new pin reports itself as hidden and lifted until showAddressAnimated
     * runs.
     */
    private boolean isAddressVisible;

    /**
     * When false, touches are consumed and setOnClickListener installs nothing. Only the
     * attribute-reading constructor sets it (default true); otherwise it stays false until
     * setInteractable is called.
     */
    private boolean interactable;

    /**
     * Indexed by pointType: 0 departure, 1 arrival, 2 stop, 3 the favorites icon. setPoint indexes
     * it directly, so a type outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    private static final Drawable[] pinDrawables;

    private PinDisplayType displayType = PinDisplayType.CREATE_ORDER;

    private OrderDetails updatedOrderWorkCopy;

    /**
     * Minutes to show in the departure pin, or -1 when no time should be shown. setPoint draws the
     * time bitmap only when the value is not -1.
     */
    private int minutesTag = -1;

    private boolean needToShowTime = true;
    /**
     * Metres counted as one minute of travel: 850 / 3 ≈ 283.3 m.
     */
    private static final float pinWidthMeters = 850f / 3f;

    /**
     * Set by showCrewsRequestProgress. While it is set, updateTimeInPin(false) leaves the
     * departure pin and its spinner untouched.
     */
    private boolean waitingForCrews;
    private boolean showPencil = true;
    /**
     * Width offered by the parent in the last onMeasure, 0 before the first pass. Three quarters
     * of it is the expanded address width passed to the show and hide animations.
     */
    private int measuredWidth;

    private View clickableArea;
    /**
     * Which point the pin stands for: 0 departure, 1 arrival, 2 intermediate stop, 3 the current
     * address. The address lookups, setPoint and the crews spinner all branch on it.
     */
    private int pointType = 0;

    static {
        // Built once when the class loads and shared by every PinView instance.
        pinDrawables = new Drawable[4];
        pinDrawables[0] = GraphicsUtils.getAccentTintedDrawable(R.drawable.ic_departure_for_pin);
        pinDrawables[1] = GraphicsUtils.getAccentTintedDrawable(R.drawable.ic_arrival_for_pin);
        pinDrawables[2] = GraphicsUtils.getAccentTintedDrawable(R.drawable.ic_stop);
        pinDrawables[3] = GraphicsUtils.getAccentTintedDrawable(R.drawable.icon_favorites);
    }

    public PinView(Context context) {
        super(context);

        inflatePinLayout();
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only this constructor reads attributes and, through readAttributes, installs the touch
        // listener. A PinView built from a Context alone has no touch listener and keeps
        // interactable false.
        readAttributes(context, attrs);
        inflatePinLayout();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Pin
    ///////////////////////////////////////////////////////////////////////////

    private void initTouchListener() {
        setOnTouchListener((view, motionEvent) -> onPinTouch(view, motionEvent));
    }

    /**
     * Switches the pin image to FIT_CENTER with the pre-screen padding only once, using the scale
     * type as the marker of which mode is applied. A fresh time bitmap is then rendered from
     * minutesTag on every call. Nothing happens unless pointType is already 0.
     */
    private void applyDefaultPinImage() {
        // Картинка со временем показывается только для точки отправления
        if (pointType == 0) {
            if (pinPoint.getScaleType() != ImageView.ScaleType.FIT_CENTER) {
                int padding = (int) getContext().getResources().getDimension(R.dimen.pre_screen_position_pin_padding);
                pinPoint.setPadding(padding, padding, padding, padding);
                pinPoint.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            // Создаем картинку с временем
            Drawable drawable = createPinBitmapDrawable();
            pinPoint.setImageDrawable(drawable);
        }
    }

    /**
     * Draft lookups: 0 departure, 1 arrival, 2 the stop at OrderManager's current index, 3 the
     * address from AddressManager. Without a draft every type returns null, including 3.
     */
    private AddressBeforeCreating getAddressForCreatingOrder() {
        Order2 order = OrderManager.getInstance().getOrderDraft();

        if (order != null) {
            if (pointType == 0) {
                return order.getDeparture();
            } else if (pointType == 1) {
                return order.getArrival();
            } else if (pointType == 2) {
                return order.getStop(OrderManager.getInstance().getOrderIndex());
            } else if (pointType == 3) {
                return AddressManager.getInstance().getCurrentAddress();
            }
        }

        return null;
    }

    /**
     * Work-copy lookups for an order being changed. Type 2 uses the work copy's arrival index as
     * the stop index. An index of -1, a missing work copy or type 3 all give null.
     */
    private AddressBeforeCreating getAddressForUpdatingOrder() {
        if (updatedOrderWorkCopy != null) {
            if (pointType == 0) {
                return updatedOrderWorkCopy.getDeparture();
            } else if (pointType == 1) {
                return updatedOrderWorkCopy.getArrival();
            } else if (pointType == 2) {
                // Получаем текущее значение промежуточной точки
                int stopIndex = updatedOrderWorkCopy.getArrivalIndex();

                if (stopIndex != -1) {
                    return updatedOrderWorkCopy.getStop(stopIndex);
                }
            }
        }

        return null;
    }

    private AddressBeforeCreating getCurrentAddress() {
        if (displayType == PinDisplayType.CREATE_ORDER) {
            return getAddressForCreatingOrder();
        } else {
            return getAddressForUpdatingOrder();
        }
    }

    /**
     * Renders the layout for the current minutesTag into a bitmap. Every call inflates a new view
     * and builds a new bitmap.
     */
    private Drawable createPinBitmapDrawable() {
        View pinView = createTimeBitmapView(minutesTag);
        Bitmap bitmap = GraphicsUtils.viewToBitmap(pinView);
        return new BitmapDrawable(getContext().getResources(), bitmap);
    }

    private View createTimeBitmapView(int minutes) {
        LayoutInflater inflater = (LayoutInflater)getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the view serves only as a bitmap source and its root layout
        // params are not applied.
        View view = inflater.inflate(R.layout.layout_pin_view_time, null);

        TextView timeValue = view.findViewById(R.id.time_value);
        timeValue.setText(String.valueOf(minutes));

        TextView timeUnit = view.findViewById(R.id.time_unit);
        timeUnit.setText(R.string.pin_view_minutes_abbr);

        return view;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Initialization
    ///////////////////////////////////////////////////////////////////////////

    private void inflatePinLayout() {
        // bindViews and setImagesToViews work on the detached tree; addView then makes it the
        // single child this view shows.
        View pinRoot = LayoutInflater.from(getContext()).inflate(R.layout.layout_pin_view, this, false);

        bindViews(pinRoot);
        setImagesToViews(pinRoot);

        addView(pinRoot);
    }

    private void bindViews(View pinRoot) {
        pinPointRound = pinRoot.findViewById(R.id.pre_screen_position_pin_point_round);
        // The field receives the inner root found by id, while the parameter is the whole inflated
        // layout.
        this.pinRoot = pinRoot.findViewById(R.id.pre_screen_position_pin_root);
        pinPoint = pinRoot.findViewById(R.id.pre_screen_position_pin_point);
        addressTitle = pinRoot.findViewById(R.id.pre_screen_position_pin_address_title);
        addressSubtitle = pinRoot.findViewById(R.id.pre_screen_position_pin_address_subtitle);
        clickableArea = pinRoot.findViewById(R.id.clickable_area);
        editIcon = pinRoot.findViewById(R.id.pre_screen_position_pin_edit);
        requestProgress = pinRoot.findViewById(R.id.pre_screen_position_request_progress);
        crewsProgress = pinRoot.findViewById(R.id.pre_screen_crews_request_in_progress);
        addressBackground = pinRoot.findViewById(R.id.pre_screen_position_pin_background);
    }

    private void setImagesToViews(View pinRoot) {
        ImageView pinUpLayer = pinRoot.findViewById(R.id.pre_screen_position_pin_up_layer);
        pinUpLayer.setImageDrawable(GraphicsUtils.getAccentTintedDrawable(R.drawable.pre_screen_position_pin_up_layer));
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PinView);

        // Index 0 of the PinView styleable; when the attribute is missing, the pin is
        // interactable.
        interactable = typedArray.getBoolean(0, true);

        typedArray.recycle();

        initTouchListener();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Показ карандаша
    ///////////////////////////////////////////////////////////////////////////

    private void showPencilHideProgress() {
        // When showPencil is false, the pencil keeps the zero alpha set by setShowPencil and is
        // not made visible. The request spinner is hidden either way.
        if (editIcon.getAlpha() != 1.0f && showPencil) {
            editIcon.setAlpha(1.0f);
        }

        requestProgress.setVisibility(View.INVISIBLE);

        if (showPencil) {
            editIcon.setVisibility(View.VISIBLE);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // View.OnTouchListener
    ///////////////////////////////////////////////////////////////////////////

    private boolean onPinTouch(View v, MotionEvent event) {
        // Returning true consumes the event, so a non-interactable pin does not handle the touch
        // itself. An interactable pin returns false and normal handling continues.
        return !interactable;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Пин с ожиданием
    ///////////////////////////////////////////////////////////////////////////

    private boolean canShowTimeInPin() {
        // A time is possible only when it is wanted, a first crew exists, a draft exists and the
        // draft's departure has coordinates. setPoint additionally needs minutesTag to be other
        // than -1.
        if (!needToShowTime) {
            return false;
        }

        // Получаем авто, если его нет - прячем время
        Crew crew = CrewCache.getInstance().getFirstCrew();
        if (crew == null) {
            return false;
        }

        // Получаем предзаказ, если нет активного предзаказа - прячем время
        Order2 order2 = OrderManager.getInstance().getOrderDraft();
        if (order2 == null) {
            return false;
        }

        AddressBeforeCreating departureAddress = order2.getDeparture();

        return departureAddress != null && departureAddress.hasCoordinates();
    }

    public void showCrewsRequestProgress() {
        // The crews spinner belongs only to the departure pin.
        if (pointType != 0) {
            return;
        }

        // Skipped without an active order, with crews disabled, while tracking is on or while
        // special transport is active. updateTimeInPin applies the same order, crews and special
        // transport checks before computing a time.
        if (!OrderManager.getInstance().hasActiveOrder()
                || !CrewCache.getInstance().isCrewsEnabled()
                || OrderManager.getInstance().isTrackingActive()
                || SpecialTransportOrderManager.getInstance().isActive()) {
            return;
        }

        // Hides the pin image behind the spinner and clears the time, so a stale value is not
        // redrawn when the wait ends.
        pinPoint.setAlpha(0f);
        crewsProgress.setVisibility(VISIBLE);
        minutesTag = -1;
        waitingForCrews = true;
    }

    public void showRequestProgress() {
        // Forces full alpha before showing the spinner, then hides the pencil so the spinner takes
        // its place.
        if (requestProgress.getAlpha() != 1.0f) {
            requestProgress.setAlpha(1.0f);
        }

        requestProgress.setVisibility(View.VISIBLE);
        editIcon.setVisibility(View.INVISIBLE);
    }

    public void updateTimeInPin(boolean ignoreWaitingForCrews) {
        // While waiting for crews, only a call with ignoreWaitingForCrews true ends the wait on
        // the departure pin. For other point types the flag is ignored.
        if (waitingForCrews && !ignoreWaitingForCrews && pointType == 0) {
            return;
        }
        // Once past the early return, the pin image is always restored, the crews spinner hidden
        // and the wait cleared.
        pinPoint.setAlpha(1.0f);
        crewsProgress.setVisibility(GONE);
        waitingForCrews = false;

        if (OrderManager.getInstance().hasActiveOrder()
                && !SpecialTransportOrderManager.getInstance().isActive()
                && CrewCache.getInstance().isCrewsEnabled()) {
            // Получаем авто, если его нет - прячем время
            Crew crew = CrewCache.getInstance().getFirstCrew();
            if (crew != null) {
                // Получаем предзаказ, если нет активного предзаказа - прячем время
                Order2 order2 = OrderManager.getInstance().getOrderDraft();

                if (order2 != null) {
                    AddressBeforeCreating departureAddress = order2.getDeparture();
                    if (departureAddress != null && departureAddress.hasCoordinates()) {
                        Location crewLocation = new Location("");
                        crewLocation.setLatitude(crew.getLatitude());
                        crewLocation.setLongitude(crew.getLongitude());

                        Location destinationLocation = new Location("");
                        destinationLocation.setLatitude(departureAddress.getLatitude());
                        destinationLocation.setLongitude(departureAddress.getLongitude());

                        // Straight-line distance in metres between the first crew and the
                        // departure point.
                        float distance = crewLocation.distanceTo(destinationLocation);

                        // Время подачи в минутах, не меньше одной; больше 15 минут не показываем
                        int minutes = (int) Math.max(distance / pinWidthMeters, 1);
                        this.minutesTag = minutes;
                        if (minutes > 15) {
                            this.minutesTag = -1;
                        }
                    } else {
                        this.minutesTag = -1;
                    }
                } else {
                    this.minutesTag = -1;
                }
            } else {
                this.minutesTag = -1;
            }
        } else {
            this.minutesTag = -1;
        }

        // Redraws with the new minutesTag. When it is -1 or the time cannot be shown, setPoint
        // falls back to the plain icon for the type.
        setPoint(pointType);
    }

    /**
     * Uses the argument, not the stored pointType: stops (type 2) get the large stroke width and
     * other types the normal one, always in the accent colour. The cast requires the round image's
     * drawable to be a GradientDrawable; a missing drawable is skipped.
     */
    public void updatePointStroke(int pointType) {
        int strokeWidth = (int) getResources().getDimension(R.dimen.pin_point_round_stroke_width);
        if (pointType == 2) {
            strokeWidth = (int) getResources().getDimension(R.dimen.pin_point_round_large_stroke_width);
        }

        GradientDrawable gradientDrawable = (GradientDrawable)pinPointRound.getDrawable();
        if (gradientDrawable != null) {
            gradientDrawable.setStroke(strokeWidth, ContextCompat.getColor(getContext(), R.color.accent));
        }
    }

    /**
     * Boxed from the int field, so the result is never null; -1 means no time.
     */
    public Integer getMinutesTag() {
        return minutesTag;
    }

    public OrderDetails getUpdatedOrderWorkCopy() {
        return updatedOrderWorkCopy;
    }

    @Override
    public void refreshView() {
        // When the current display type has no address, nothing is refreshed, including the time
        // and the pencil.
        AddressBeforeCreating addressBeforeCreating = getCurrentAddress();
        if (addressBeforeCreating != null) {
            if (!geocodeInProgress) {
                setAddress(addressBeforeCreating);
            }

            // false keeps a pending crews spinner in place.
            updateTimeInPin(false);
            scheduleHidePencil();
        }
    }

    public void resetWaitingState() {
        // Clearing the flag first lets the following updateTimeInPin(false) get past its early
        // return and remove the crews spinner.
        this.waitingForCrews = false;
        updateTimeInPin(false);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Адрес
    ///////////////////////////////////////////////////////////////////////////

    /////////////////////////////
    // Скрыть адрес /////////////
    /////////////////////////////

    public void hideAddress(boolean animationEnabled) {
        setAddressVisible(animationEnabled, null);
    }

    /**
     * Marks the address hidden and clears its text. Without animation the label views disappear at
     * once, and the background and root shrink to the round pin's width, or to
     * extra_extra_large_margin while that width is still 0 before layout. The listener then runs
     * synchronously. With animation, the widths and the listener go to ViewUtils.
     */
    public void setAddressVisible(boolean animationEnabled, OnFinishListener onFinishListener) {
        isAddressVisible = false;
        addressTitle.setText(null);
        addressSubtitle.setText(null);

        if (!animationEnabled) {
            addressTitle.setVisibility(View.GONE);
            addressSubtitle.setVisibility(View.GONE);
            requestProgress.setVisibility(View.GONE);
            editIcon.setVisibility(View.GONE);
            addressBackground.getLayoutParams().width = pinPointRound.getWidth();
            addressBackground.setVisibility(GONE);

            ViewGroup.LayoutParams layoutParams = pinRoot.getLayoutParams();
            layoutParams.width = pinPointRound.getWidth() == 0 ? (int) getContext()
                    .getResources()
                    .getDimension(R.dimen.extra_extra_large_margin) : pinPointRound.getWidth();
            pinRoot.setLayoutParams(layoutParams);
            pinRoot.requestLayout();

            if (onFinishListener != null) {
                onFinishListener.onFinish();
            }

            return;
        }

        // Passes the expanded width first and the round width second; with measuredWidth 1080 that
        // is 810, then the round pin's width. showAddressAnimated passes the same pair in the
        // opposite order.
        ViewUtils.hideAddressAnimated(addressBackground, addressTitle, addressSubtitle, requestProgress, editIcon, pinRoot, (int)(measuredWidth * 0.75f),
                pinPointRound.getWidth(), onFinishListener);
    }

    /////////////////////////////
    // Показать адрес ///////////
    /////////////////////////////

    public void showAddressAnimated(OnFinishListener onFinishListener) {
        // Only the title, subtitle and background are made visible here. The spinner and pencil
        // are left to showRequestProgress and showPencilHideProgress.
        isAddressVisible = true;
        addressTitle.setVisibility(View.VISIBLE);
        addressSubtitle.setVisibility(View.VISIBLE);
        addressBackground.setVisibility(View.VISIBLE);

        ViewUtils.showAddressAnimated(addressBackground, addressTitle, addressSubtitle, pinRoot, pinPointRound.getWidth(), (int)(measuredWidth * 0.75), onFinishListener);
    }

    /////////////////////////////
    // Общее ////////////////////
    /////////////////////////////

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Takes the size from the spec, not the width resolved by super's measure.
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
    }

    public void hideLayers() {
        // Looked up on each call rather than cached; the down layer is found only here.
        View upLayer = findViewById(R.id.pre_screen_position_pin_up_layer);
        upLayer.setVisibility(View.GONE);

        View downLayer = findViewById(R.id.pre_screen_position_pin_down_layer);
        downLayer.setVisibility(View.GONE);
    }

    public void scheduleHidePencil() {
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one. Each call queues its own run.
        new Handler().postDelayed(this::showPencilHideProgress, 250);
    }

    public boolean isAddressHidden() {
        return !isAddressVisible;
    }

    /////////////////////////////
    // Поднятый пин /////////////
    /////////////////////////////

    /**
     * A pin is lifted while its address is collapsed, as while the map under it is dragged.
     */
    public boolean isLifted() {
        return isAddressHidden();
    }

    public void lift(boolean animationEnabled) {
        hideAddress(animationEnabled);
    }

    public void drop(OnFinishListener onFinishListener) {
        showAddressAnimated(onFinishListener);
    }

    public void hide(boolean animationEnabled, OnFinishListener onFinishListener) {
        setAddressVisible(animationEnabled, onFinishListener);
    }

    /**
     * Shows the current address; the pencil replaces the progress after 250 ms.
     */
    public void showIdleState() {
        refreshView();
    }

    public void showActiveState() {
        showRequestProgress();
    }

    /**
     * A non-empty title replaces the text, and a coordinates-only address shows a fixed string
     * instead. An empty title leaves the previous title in place, while an empty subtitle clears
     * it. null clears both.
     */
    public void setAddress(AddressBeforeCreating addressBeforeCreating) {
        if (addressBeforeCreating != null) {
            if (!TextUtils.isEmpty(addressBeforeCreating.getTitle())) {
                addressTitle.setText(addressBeforeCreating.getTitle());
                addressTitle.setText(addressBeforeCreating.isCoordinatesOnly() ? getResources().getString(R.string.address_view_only_coordinates) :
                        addressBeforeCreating.getTitle());
            }

            if (!TextUtils.isEmpty(addressBeforeCreating.getSubtitle())) {
                addressSubtitle.setText(addressBeforeCreating.getSubtitle());
            } else {
                addressSubtitle.setText(null);
            }

            return;
        }

        addressTitle.setText(null);
        addressSubtitle.setText(null);
    }

    public void setDisplayType(PinDisplayType displayType) {
        this.displayType = displayType;
    }

    public void setGeocodeInProgress(boolean geocodeInProgress) {
        this.geocodeInProgress = geocodeInProgress;
    }

    /**
     * Affects later calls only: setting this to true does not install a listener that
     * setOnClickListener refused earlier.
     */
    public void setInteractable(boolean interactable) {
        this.interactable = interactable;
    }

    public void setNeedToShowTimeInPin(boolean needToShowTime) {
        this.needToShowTime = needToShowTime;
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        // The listener goes to the inner clickable area, not to this view, and only if the pin is
        // interactable at the moment of the call.
        if (interactable) {
            clickableArea.setOnClickListener(onClickListener);
        }
    }

    /**
     * Shows the time bitmap only for type 0, when canShowTimeInPin holds and minutesTag is set.
     * Otherwise it switches once to CENTER with small_margin padding and shows the type's icon.
     * createForType must be in 0..3.
     */
    public void setPoint(int createForType) {
        if (createForType == 0 && canShowTimeInPin() && minutesTag != -1) {
            // Assigned before applyDefaultPinImage because that method draws only when pointType
            // is already 0.
            this.pointType = createForType;
            applyDefaultPinImage();
        } else {
            if (pinPoint.getScaleType() != ImageView.ScaleType.CENTER) {
                pinPoint.setScaleType(ImageView.ScaleType.CENTER);
                int padding = (int) getContext().getResources().getDimension(R.dimen.small_margin);
                pinPoint.setPadding(padding, padding, padding, padding);
            }

            pinPoint.setImageDrawable(pinDrawables[createForType]);
        }

        this.pointType = createForType;
    }

    public void setShowPencil(boolean showPencil) {
        this.showPencil = showPencil;
        // Zeroes the pencil's alpha on every call; showPencilHideProgress restores it to 1 only
        // when showPencil is true.
        editIcon.setAlpha(0f);
    }

    public void setUpdatedOrderWorkCopy(OrderDetails updatedOrderWorkCopy) {
        this.updatedOrderWorkCopy = updatedOrderWorkCopy;
    }

    /**
     * Selects where getCurrentAddress reads from: the order draft or the update work copy.
     */
    public enum PinDisplayType {
        CREATE_ORDER,
        UPDATE_ORDER
    }

    /**
     * Called when hiding or showing the address ends; when hiding without animation it runs
     * synchronously.
     */
    public interface OnFinishListener {
        void onFinish();
    }
}
