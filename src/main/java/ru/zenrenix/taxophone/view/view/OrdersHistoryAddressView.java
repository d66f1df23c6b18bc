/*
 * Renders one taxi order's route as a stacked card: an optional header with creation date and
 * order number, a driver-move row, the departure address, any intermediate stops, the arrival
 * address and an optional total sum. Data comes from either an OrdersHistoryItem or an
 * OrderDetails passed in through the setters, and most steps read the history item first and fall
 * back to the order. The setters only store values, so callers set the display type and data and
 * then call refreshView or updateView. refreshView runs the update steps in a fixed order, and
 * DisplayType picks which rows, margins, paddings and icon tints apply.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.locale.LocaleProvider;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.state.AppState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDetails;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

public class OrdersHistoryAddressView extends BaseViewSwapLayout {
    /**
     * History record; when non-null, departure, stops and arrival are taken from it and the order
     * field is ignored for those rows.
     */
    private OrdersHistoryItem ordersHistoryItem;
    /**
     * Live order details, used for the address rows only while ordersHistoryItem is null; its
     * arrival address also drives the STATUS icon branch in updateIcons.
     */
    private OrderDetails order;

    /**
     * Root ConstraintLayout of the inflated layout; refreshView returns early while it is null.
     */
    private ConstraintLayout rootLayout;

    private TextView driverMoveTitle;
    private TextView orderItemId;
    private TextView orderItemHeader;

    private TextView departureTitle;
    private TextView departureSubtitle;
    private TextView departurePlaceholder;

    private TextView arrivalTitle;
    private TextView arrivalSubtitle;
    private TextView arrivalPlaceholder;

    private TextView totalAmount;
    private LinearLayout stopsBlock;

    private TextView driverMoveTime;
    private TextView departureTime;
    private TextView arrivalTime;

    private ImageView departureIcon;
    private ImageView destinationIcon;
    private ImageView driverMoveIcon;

    /**
     * Stays null until setDisplayType is called; with null, the header and driver-move rows are
     * hidden, the total takes the non-LIST branch (GONE plus block margins) and updateIcons only
     * re-applies the cloned constraints.
     */
    private DisplayType displayType;

    /**
     * LIST is the history list row with header and sum, DETAIL hides those but keeps the
     * driver-move row, and STATUS adds top padding and a white background and collapses empty stop
     * times.
     */
    public enum DisplayType {
        LIST, DETAIL, STATUS
    }

    public OrdersHistoryAddressView(Context context) {
        super(context);
        // Children are inflated in the constructor so the view fields exist before any setter or
        // refreshView runs.
        initViews();
    }

    public OrdersHistoryAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Same inflation as the single-argument constructor, so XML-created instances get the same
        // fields.
        initViews();
    }

    /**
     * Only STATUS changes padding and background here; no other branch resets them, so they remain
     * if the type later changes.
     */
    private void applyStatusPadding() {
        if (displayType == DisplayType.STATUS) {
            rootLayout.setPadding(0, (int) getResources().getDimension(R.dimen.small_margin), 0, 0);
            rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    /**
     * Gives the root a bottom margin to separate stacked blocks; it is skipped when the root has
     * no layout params yet.
     */
    private void applyBlockMargins() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rootLayout.getLayoutParams();
        if (layoutParams == null) return;

        layoutParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.order_history_blocks_margin));
        rootLayout.setLayoutParams(layoutParams);
    }

    /**
     * Builds one list of AddressAfterCreating from either source, converting the order's
     * AddressBeforeCreating entries, then inflates one row per non-null stop into stopsBlock with
     * its address text and stop time range.
     */
    private void fillStopsAddresses() {
        List<AddressAfterCreating> addresses = null;
        if (ordersHistoryItem != null) {
            // The history item's stop list is expected to be non-null, since isEmpty is called on
            // it directly.
            addresses = ordersHistoryItem.getStopsAddress();
            if (addresses.isEmpty()) {
                stopsBlock.setVisibility(View.GONE);
                return;
            }
        } else if (order != null) {
            List<AddressBeforeCreating> stopList = order.getStopAddresses();
            if (stopList.isEmpty()) {
                stopsBlock.setVisibility(View.GONE);
                return;
            } else {
                // Null entries are dropped during conversion, so a list holding only nulls ends up
                // empty and is caught by the check below.
                addresses = new ArrayList<>();
                for (AddressBeforeCreating addressBeforeCreating : stopList) {
                    if (addressBeforeCreating != null) {
                        addresses.add(new AddressAfterCreating(addressBeforeCreating));
                    }
                }
            }
        }

        // Also reached when neither source is set, which leaves addresses null.
        if (addresses == null || addresses.isEmpty()) {
            stopsBlock.setVisibility(View.GONE);
            return;
        }
        stopsBlock.setVisibility(View.VISIBLE);

        if (stopsBlock.getChildCount() > 0) {
            // Old rows are removed so a repeated refresh replaces the stops instead of appending
            // duplicates.
            stopsBlock.removeAllViews();
        }

        int count = addresses.size();
        for (int i = 0; i < count; i++) {
            AddressAfterCreating address = addresses.get(i);
            if (address != null) {
                View rootView = getSingleAddressView();
                if (rootView != null) {
                    TextView nonFavoriteTextView = rootView.findViewById(R.id.address_placeholder);
                    TextView favoriteTitleTextView = rootView.findViewById(R.id.address_title);
                    TextView favoriteSubtitleTextView = rootView.findViewById(R.id.address_subtitle);
                    TextView startTime = rootView.findViewById(R.id.stop_time_start);
                    TextView endTime = rootView.findViewById(R.id.stop_time_end);

                    AddressAfterCreating.AddressDirection direction = AddressAfterCreating.AddressDirection.ARRIVAL;
                    // Stops use the ARRIVAL direction with a space separator, and trimming removes
                    // edge whitespace before the comma check.
                    String address_text = address.buildDisplayAddress(direction, " ").trim();
                    // Drop a trailing comma left after the last address part
                    if (address_text.length() > 1 && address_text.endsWith(",")) {
                        address_text = address_text.substring(0, address_text.length() - 1);
                    }

                    // A non-empty group name switches the row to the title plus subtitle pair;
                    // otherwise only the placeholder text is filled and the other two are cleared.
                    String group_name = address.findMatchingGroupName();
                    if (group_name != null && !TextUtils.isEmpty(group_name)) {
                        // Falls back to getDisplayTitle with a comma separator when the built
                        // address text is empty.
                        String title = address_text != null && !address_text.isEmpty() ? address_text : AddressAfterCreating.getDisplayTitle(address, direction, ", ");
                        String subtitle = group_name;

                        nonFavoriteTextView.setText(null);
                        favoriteTitleTextView.setText(title);
                        favoriteSubtitleTextView.setText(subtitle);
                    } else {
                        String title = address_text != null && !address_text.isEmpty() ? address_text : AddressAfterCreating.getDisplayTitle(address, direction, ", ");

                        favoriteTitleTextView.setText(null);
                        favoriteSubtitleTextView.setText(null);
                        nonFavoriteTextView.setText(title);
                    }

                    // The row is added before its margins are changed, because addView gives the
                    // row parent-generated LinearLayout params (it was inflated without a parent)
                    // that the margin code below casts and edits.
                    stopsBlock.addView(rootView);

                    String stopTimeStr = address.getStopTime();
                    // Without a stop time the fields get placeholder text; INVISIBLE keeps their
                    // space so rows stay aligned, while STATUS uses GONE to collapse them.
                    if (stopTimeStr == null || stopTimeStr.isEmpty()) {
                        startTime.setText("00:00");
                        endTime.setText("00:00");

                        int visibility = displayType == DisplayType.STATUS ? View.GONE : View.INVISIBLE;
                        startTime.setVisibility(visibility);
                        endTime.setVisibility(visibility);
                    } else {
                        // The end time is start plus the stop duration in seconds, built on a
                        // separate Calendar so the start is not changed; for example, a 10:15
                        // start with a duration of 300 shows 10:15 and 10:20.
                        Calendar cal = DateUtils.parseIsoDate(stopTimeStr);
                        int stopDuration = address.getStopDuration();
                        Calendar endCal = Calendar.getInstance();
                        endCal.setTime(cal.getTime());
                        endCal.add(Calendar.SECOND, stopDuration);

                        startTime.setText(DateUtils.formatTime(cal));
                        endTime.setText(DateUtils.formatTime(endCal));

                        startTime.setVisibility(View.VISIBLE);
                        endTime.setVisibility(View.VISIBLE);
                    }

                    // Only rows before the last get a bottom gap; with three stops, rows 0 and 1
                    // get smallest_margin and row 2 gets none.
                    if (i < (count - 1)) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rootView.getLayoutParams();
                        layoutParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.smallest_margin));
                        rootView.setLayoutParams(layoutParams);
                    }
                }
            }
        }
    }

    /**
     * Inflates one stop row without a parent, so the layout's own root layout params are not kept;
     * it returns null when no inflater is available, and the caller then skips that stop.
     */
    private View getSingleAddressView() {
        Object object = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LayoutInflater inflater = (LayoutInflater) object;
        if (inflater != null) {
            return inflater.inflate(R.layout.layout_order_history_detail_single_address, null);
        }

        return null;
    }

    /**
     * Formats the sum with the app locale and the format pattern from PaymentManager; it is used
     * when currency formatting is turned off.
     */
    private String formatTotalSum(double finalPaymentData) {
        return String.format(LocaleProvider.getInstance().getLocale(), PaymentManager.getInstance().getSumFormat(), finalPaymentData);
    }

    /**
     * Inflates with attachToRoot false and then adds the view explicitly, then caches every child
     * view that the update steps write to.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.layout_order_history_address_view, this, false);
        addView(view);

        rootLayout = view.findViewById(R.id.root);

        driverMoveTitle = view.findViewById(R.id.driver_move_title);
        orderItemId = view.findViewById(R.id.order_item_id);
        orderItemHeader = view.findViewById(R.id.order_item_header);

        departureTitle = view.findViewById(R.id.departure_title);
        departureSubtitle = view.findViewById(R.id.departure_subtitle);
        departurePlaceholder = view.findViewById(R.id.departure_placeholder);

        arrivalTitle = view.findViewById(R.id.arrival_title);
        arrivalSubtitle = view.findViewById(R.id.arrival_subtitle);
        arrivalPlaceholder = view.findViewById(R.id.arrival_placeholder);

        totalAmount = view.findViewById(R.id.total_amount);
        stopsBlock = view.findViewById(R.id.stops_block);

        driverMoveTime = view.findViewById(R.id.driver_move_time);
        departureTime = view.findViewById(R.id.departure_time);
        arrivalTime = view.findViewById(R.id.arrival_time);

        departureIcon = view.findViewById(R.id.departure_icon);
        destinationIcon = view.findViewById(R.id.destination_icon);
        driverMoveIcon = view.findViewById(R.id.driver_move_icon);

        destinationIcon = view.findViewById(R.id.destination_icon);
    }

    /**
     * Changes visibility only when it differs; it runs through destinationIcon.post, so it applies
     * on a later UI-thread turn, after updateIcons has set the drawable.
     */
    private void hideDestinationIcon() {
        if (destinationIcon.getVisibility() != View.GONE) {
            destinationIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the arrival icon only if it is currently GONE; it is posted the same way as
     * hideDestinationIcon.
     */
    private void showDestinationIcon() {
        if (destinationIcon.getVisibility() == View.GONE) {
            destinationIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posted from the STATUS branch of updateIcons when the order has no arrival address; its body
     * matches hideDestinationIcon.
     */
    private void hideDestinationIconLater() {
        if (destinationIcon.getVisibility() != View.GONE) {
            destinationIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Posted from the STATUS branch when the order has a non-empty arrival; its body matches
     * showDestinationIcon.
     */
    private void showDestinationIconLater() {
        if (destinationIcon.getVisibility() == View.GONE) {
            destinationIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the departure and arrival drawables and the guideline offset for the current display
     * type; later assignments override earlier ones, so in LIST and DETAIL the accent-tinted icons
     * replace those set by the history-item block.
     */
    private void updateIcons() {
        departureIcon.setImageDrawable(GraphicsUtils.getDrawable(R.drawable.ic_departure));

        if (ordersHistoryItem != null) {
            AddressAfterCreating arrival = ordersHistoryItem.getArrivalAddress();
            if (arrival != null) {
                // The arrival is wrapped in an AddressBeforeCreating to use its isEmpty check; an
                // empty arrival hides the icon only in STATUS.
                if (new AddressBeforeCreating(arrival).isEmpty() && displayType == DisplayType.STATUS) {
                    destinationIcon.setImageDrawable(null);
                    destinationIcon.post(this::hideDestinationIcon);
                } else {
                    destinationIcon.setImageDrawable(GraphicsUtils.getDrawable(R.drawable.ic_arrival));
                    destinationIcon.post(this::showDestinationIcon);
                }
            }
        }

        // This is the same view as rootLayout; the ConstraintSet copies its current constraints so
        // only the guideline offset is changed.
        ConstraintLayout constraintLayout = findViewById(R.id.root);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);

        if (displayType == DisplayType.LIST || displayType == DisplayType.DETAIL) {
            departureIcon.setImageDrawable(GraphicsUtils.getTintedDrawable(R.drawable.ic_departure, R.color.accent));
            destinationIcon.setImageDrawable(GraphicsUtils.getTintedDrawable(R.drawable.ic_arrival, R.color.accent));
            constraintSet.setGuidelineBegin(R.id.guideline, (int) getResources().getDimension(R.dimen.small_margin));
            constraintSet.applyTo(constraintLayout);
        } else if (displayType == DisplayType.STATUS) {
            departureIcon.setImageDrawable(GraphicsUtils.getDrawable(R.drawable.ic_departure));

            if (order != null) {
                AddressBeforeCreating drop = order.getArrivalAddress();
                if (drop != null && !drop.isEmpty()) {
                    destinationIcon.setImageDrawable(GraphicsUtils.getDrawable(R.drawable.ic_arrival));
                    destinationIcon.post(this::showDestinationIconLater);
                    // STATUS with a non-empty arrival uses the smaller offset; STATUS with no
                    // arrival keeps whatever guideline the cloned constraints already had.
                    constraintSet.setGuidelineBegin(R.id.guideline, (int) getResources().getDimension(R.dimen.smallest_margin));
                    constraintSet.applyTo(constraintLayout);
                } else {
                    destinationIcon.setImageDrawable(null);
                    destinationIcon.post(this::hideDestinationIconLater);
                }
            }
        }

        // Applied on every path, including the one where displayType matches no branch.
        constraintSet.applyTo(constraintLayout);
    }

    /**
     * Replaces only the right margin and requests a new layout; a null view is ignored, and the
     * view's params must be MarginLayoutParams.
     */
    private void setRightMargin(View view, int rightMargin) {
        if (view != null)
        {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layoutParams.rightMargin = rightMargin;
            view.setLayoutParams(layoutParams);
            view.requestLayout();
        }
    }

    /**
     * Only LIST shows the sum; other types hide it with GONE, give the title a right margin and
     * add the block bottom margin.
     */
    private void updateTotalAmount() {
        if (displayType == DisplayType.LIST) {
            setRightMargin(departureTitle, 0);

            // OrderManager decides whether the sum is shown and whether PaymentManager's currency
            // formatter or the plain format pattern is used.
            if (OrderManager.getInstance().isTotalSumVisible()) {
                if (ordersHistoryItem != null) {
                    if (OrderManager.getInstance().isCurrencyFormatEnabled()) {
                        String price = PaymentManager.getInstance().formatSum(ordersHistoryItem.getTotalSum());
                        totalAmount.setText(price);
                    } else {
                        totalAmount.setText(formatTotalSum(ordersHistoryItem.getTotalSum()));
                    }
                } else {
                    // With no history item in LIST, the amount view keeps its previous text and
                    // visibility.
                    return;
                }

                totalAmount.setVisibility(View.VISIBLE);
            } else {
                totalAmount.setText(null);
                // INVISIBLE rather than GONE keeps the amount's space, so LIST rows keep the same
                // layout.
                totalAmount.setVisibility(View.INVISIBLE);
            }
        } else {
            setRightMargin(departureTitle, (int) getContext().getResources().getDimension(R.dimen.medium_margin));
            totalAmount.setText(null);
            totalAmount.setVisibility(View.GONE);
            applyBlockMargins();
        }
    }

    /**
     * Fills the arrival time from the history item's finish time, then the arrival texts; the
     * history path sets only texts, while the order path also sets visibility.
     */
    private void updateArrivalAddress() {
        if (ordersHistoryItem != null) {
            String finishTimeStr = ordersHistoryItem.getFinishTimeIso();
            if (finishTimeStr != null && !finishTimeStr.isEmpty()) {
                Calendar cal = DateUtils.parseIsoDate(finishTimeStr);
                arrivalTime.setText(DateUtils.formatTime(cal));
            } else {
                arrivalTime.setText(null);
            }
        }

        // The first block handles the grouped case; the block after it sets the same texts for
        // that case and also handles the ungrouped case, so the final texts come from the second
        // block.
        if (ordersHistoryItem != null) {
            AddressAfterCreating arrival = ordersHistoryItem.getArrivalAddress();
            if (arrival != null) {
                String group_name = arrival.findMatchingGroupName();
                if (group_name != null && !TextUtils.isEmpty(group_name)) {
                    String address_text = arrival.buildDisplayAddress(AddressAfterCreating.AddressDirection.ARRIVAL, " ");
                    String title = address_text.isEmpty() ? AddressAfterCreating.getDisplayTitle(arrival, AddressAfterCreating.AddressDirection.ARRIVAL, ", ") : address_text;

                    arrivalPlaceholder.setText(null);
                    arrivalTitle.setText(title);
                    arrivalSubtitle.setText(arrival.findMatchingGroupName());
                }
            }

            if (arrival != null) {
                if (!TextUtils.isEmpty(arrival.findMatchingGroupName())) {
                    String address_text = arrival.buildDisplayAddress(AddressAfterCreating.AddressDirection.ARRIVAL, " ");
                    String title = address_text.isEmpty() ? AddressAfterCreating.getDisplayTitle(arrival, AddressAfterCreating.AddressDirection.ARRIVAL, ", ") : address_text;

                    arrivalPlaceholder.setText(null);
                    arrivalTitle.setText(title);
                    arrivalSubtitle.setText(arrival.findMatchingGroupName());
                } else {
                    arrivalTitle.setText(null);
                    arrivalSubtitle.setText(null);
                    // Without a group, the placeholder gets the built text directly, with no title
                    // fallback.
                    arrivalPlaceholder.setText(arrival.buildDisplayAddress(AddressAfterCreating.AddressDirection.ARRIVAL, " "));
                }
            }
        } else if (order != null) {
            AddressAfterCreating arrival = null;
            AddressBeforeCreating arrivalBefore = order.getArrivalAddress();
            if (arrivalBefore != null) {
                arrival = new AddressAfterCreating(arrivalBefore);
            }

            // The order path needs a non-empty title; otherwise all three arrival views are
            // cleared and set to GONE.
            if (arrival != null && arrival.getTitle() != null && !arrival.getTitle().isEmpty()) {
                if (!TextUtils.isEmpty(arrival.findMatchingGroupName())) {
                    arrivalPlaceholder.setText(null);
                    arrivalPlaceholder.setVisibility(View.GONE);

                    String address_text = arrival.buildDisplayAddress(AddressAfterCreating.AddressDirection.ARRIVAL, " ");
                    String subtitle = arrival.findMatchingGroupName();
                    String title = address_text.isEmpty() ? AddressAfterCreating.getDisplayTitle(arrival, AddressAfterCreating.AddressDirection.ARRIVAL, ", ") : address_text;

                    arrivalTitle.setText(title);
                    arrivalSubtitle.setText(subtitle);

                    arrivalTitle.setVisibility(View.VISIBLE);
                    arrivalSubtitle.setVisibility(View.VISIBLE);
                } else {
                    arrivalTitle.setText(null);
                    arrivalSubtitle.setText(null);

                    String address_text = arrival.buildDisplayAddress(AddressAfterCreating.AddressDirection.ARRIVAL, " ");
                    // Ungrouped order arrivals fall back to the raw title when the built text is
                    // empty, and the title and subtitle are made INVISIBLE so they keep their
                    // layout space.
                    String title = address_text.isEmpty() ? arrival.getTitle() : address_text;

                    arrivalPlaceholder.setText(title);
                    arrivalPlaceholder.setVisibility(View.VISIBLE);

                    arrivalTitle.setVisibility(View.INVISIBLE);
                    arrivalSubtitle.setVisibility(View.INVISIBLE);
                }
            } else {
                arrivalPlaceholder.setText(null);
                arrivalTitle.setText(null);
                arrivalSubtitle.setText(null);

                arrivalPlaceholder.setVisibility(View.GONE);
                arrivalTitle.setVisibility(View.GONE);
                arrivalSubtitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the pickup time from the history item's client-inside time, then the departure texts;
     * departure text is joined with a comma, unlike the space used for arrival.
     */
    private void updateDepartureAddress() {
        if (ordersHistoryItem != null) {
            String clientInsideTimeStr = ordersHistoryItem.getClientInsideTime();
            if (clientInsideTimeStr != null && !clientInsideTimeStr.isEmpty()) {
                Calendar cal = DateUtils.parseIsoDate(clientInsideTimeStr);
                departureTime.setText(DateUtils.formatTime(cal));
            } else {
                departureTime.setText(null);
            }
        }

        AddressAfterCreating departureAddress = null;
        if (ordersHistoryItem != null) {
            departureAddress = ordersHistoryItem.getDepartureAddress();
        } else if (order != null) {
            AddressBeforeCreating departureAddressBefore = order.getDepartureAddress();
            if (departureAddressBefore != null) {
                departureAddress = new AddressAfterCreating(departureAddressBefore);
            }

            // An order with no departure gets an empty address so the texts are still reset
            // instead of keeping old values.
            if (departureAddress == null) {
                departureAddress = new AddressAfterCreating();
            }
        }

        if (departureAddress != null) {
            String group_name = departureAddress.findMatchingGroupName();
            if (group_name != null && !TextUtils.isEmpty(group_name)) {
                String address_text = departureAddress.buildDisplayAddress(AddressAfterCreating.AddressDirection.DEPARTURE, ", ");
                String subtitle = departureAddress.findMatchingGroupName();
                String title = address_text.isEmpty() ? AddressAfterCreating.getDisplayTitle(departureAddress, AddressAfterCreating.AddressDirection.DEPARTURE, ", ") : address_text;

                departurePlaceholder.setText(null);
                departureTitle.setText(title);
                departureSubtitle.setText(subtitle);
            } else {
                String address_text = departureAddress.buildDisplayAddress(AddressAfterCreating.AddressDirection.DEPARTURE, ", ");
                String title = address_text.isEmpty() ? departureAddress.getTitle() : address_text;

                departureTitle.setText(null);
                departureSubtitle.setText(null);
                departurePlaceholder.setText(title);
            }
        }
    }

    /**
     * The driver-move row appears only in LIST or DETAIL, with a history item that has a
     * moving-source time; otherwise the title, time and icon are all cleared and set to GONE.
     */
    private void updateDriverMove() {
        if ((displayType == DisplayType.LIST || displayType == DisplayType.DETAIL) && ordersHistoryItem != null) {
            String movingSourceTimeStr = ordersHistoryItem.getMovingSourceAddressTime();
            if (movingSourceTimeStr != null && !movingSourceTimeStr.isEmpty()) {
                Calendar cal = DateUtils.parseIsoDate(movingSourceTimeStr);
                driverMoveTime.setText(DateUtils.formatTime(cal));
                driverMoveTime.setVisibility(View.VISIBLE);

                driverMoveTitle.setText(R.string.driver_move_title);
                driverMoveTitle.setVisibility(View.VISIBLE);

                driverMoveIcon.setVisibility(View.VISIBLE);
            } else {
                driverMoveTime.setText(null);
                driverMoveTitle.setText(null);

                driverMoveTitle.setVisibility(View.GONE);
                driverMoveTime.setVisibility(View.GONE);
                driverMoveIcon.setVisibility(View.GONE);
            }
        } else {
            driverMoveTitle.setText(null);
            driverMoveTime.setText(null);

            driverMoveTitle.setVisibility(View.GONE);
            driverMoveTime.setVisibility(View.GONE);
            driverMoveIcon.setVisibility(View.GONE);
        }
    }

    /**
     * The header appears only in LIST with a history item: AppState parses the creation time,
     * reformats it, and supplies the order number text.
     */
    private void updateOrderHeader() {
        if (ordersHistoryItem != null && displayType == DisplayType.LIST) {
            AppState appState = AppState.getInstance();
            String createTime = appState.formatDate(appState.parseDate(ordersHistoryItem.getCreateTime()));
            orderItemHeader.setText(createTime);
            orderItemHeader.setVisibility(View.VISIBLE);

            orderItemId.setText(appState.getOrderNumber(ordersHistoryItem));
            orderItemId.setVisibility(View.VISIBLE);
        } else {
            orderItemHeader.setText(null);
            orderItemId.setText(null);

            orderItemId.setVisibility(View.GONE);
            orderItemHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Public alias that delegates to refreshView.
     */
    public void updateView() {
        refreshView();
    }

    @Override
    public void refreshView() {
        // && binds tighter than ||, so this returns when the root is missing or when both data
        // sources are null.
        if (rootLayout == null || ordersHistoryItem == null && order == null) {
            return;
        }

        // Steps run top to bottom in card order; updateIcons runs both before and after
        // updateTotalAmount, so icon and guideline changes are applied again after the margin
        // changes made there.
        applyStatusPadding();

        updateOrderHeader();

        updateDriverMove();

        updateDepartureAddress();

        fillStopsAddresses();

        updateArrivalAddress();

        updateIcons();

        updateTotalAmount();

        updateIcons();
    }

    /**
     * Only stores the type; nothing is redrawn until refreshView or updateView is called.
     */
    public void setDisplayType(DisplayType type) {
        this.displayType = type;
    }

    /**
     * Stores the item without refreshing; a non-null item takes precedence over the order in the
     * address rows.
     */
    public void setOrdersHistoryItem(OrdersHistoryItem item) {
        ordersHistoryItem = item;
    }

    /**
     * Clears the root background immediately (rootLayout already exists from the constructor); in
     * STATUS, the next refresh sets it to white again through applyStatusPadding.
     */
    public void setUpdatedOrder(OrderDetails updatedOrder) {
        order = updatedOrder;
        rootLayout.setBackground(null);
    }
}
