/*
 * Fills a RecyclerView list of orders in which each row shows either an order that already exists
 * or one that has only been calculated, chosen by the runtime type of the OrderItem. The adapter
 * keeps the list and passes each position to OrderViewHolder.bind, which runs the matching set of
 * helpers for id and header, price, departure, intermediate stops, arrival, status and crew.
 * Existing orders read their addresses as AddressAfterCreating directly. Calculated orders wrap
 * each AddressBeforeCreating in a new AddressAfterCreating, so both paths share the same address
 * formatting and showStops. Prices, crew types and status texts come from shared singletons such
 * as OrderManager, PaymentManager, CrewManager and AppState, and most helpers either write or
 * clear their views because holders are reused.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.core.locale.LocaleProvider;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.state.AppState;
import ru.zenrenix.taxophone.core.time.DateFormatter;
import ru.zenrenix.taxophone.core.time.models.Address;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderItem;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;

/**
 * Click handling comes from BaseRecyclerAdapter through setItemClickListener and bindItemClick;
 * this adapter supplies only the data and the row views.
 */
public class OrdersAdapter extends BaseRecyclerAdapter<OrdersAdapter.OrderViewHolder> {

    /**
     * Starts empty, so getItemCount returns 0 before setOrders is called; after that it holds the
     * caller's list reference itself.
     */
    private List<OrderItem> orders = new ArrayList<>();

    /**
     * Used by the holders for string lookups, the small_margin dimension and the inflater service
     * that builds stop rows.
     */
    private final Context context;

    public OrdersAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onBindViewHolder(
            @NonNull OrderViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // The position indexes straight into the current list; the holder also gets the position
        // so the click listener can report it.
        OrderItem order = orders.get(position);
        holder.bind(order, position);
    }

    @NonNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_orders, parent, false);

        return new OrderViewHolder(view);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        setItemClickListener(listener);
    }

    /**
     * Stores the given list by reference, so later changes the caller makes appear on the next
     * rebind; notifyDataSetChanged rebinds every visible row instead of computing a diff.
     */
    public void setOrders(List<OrderItem> orders) {
        this.orders = orders;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    /**
     * Caches the child views of one row once, then rebinds them for whichever OrderItem lands at
     * its position.
     */
    class OrderViewHolder extends RecyclerView.ViewHolder {

        /**
         * Shadows RecyclerView.ViewHolder.itemView: this is the inner item_orders_view container,
         * and bind attaches the click listener to it.
         */
        private final ViewGroup itemView;

        private final TextView orderIdView;
        private final TextView orderHeaderView;
        private final TextView totalAmountView;

        private final ImageView departureIcon;
        private final ImageView destinationIcon;

        private final TextView departureTitleView;
        private final TextView departureSubtitleView;
        private final TextView departurePlaceholderView;

        private final TextView arrivalTitleView;
        private final TextView arrivalSubtitleView;
        private final TextView arrivalPlaceholderView;

        /**
         * Container that showStops refills with one inflated row per intermediate stop.
         */
        private final LinearLayout stopsBlock;

        private final TextView statusView;

        private final TextView assignedCrewView;
        private final TextView assignedCrewNumberView;

        /**
         * Every child view is looked up once here; later binds only write to these references.
         */
        OrderViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView.findViewById(R.id.item_orders_view);

            orderIdView = itemView.findViewById(R.id.order_item_id);
            orderHeaderView = itemView.findViewById(R.id.order_item_header);
            totalAmountView = itemView.findViewById(R.id.total_amount);

            departureIcon = itemView.findViewById(R.id.departure_icon);
            destinationIcon = itemView.findViewById(R.id.destination_icon);

            departureTitleView = itemView.findViewById(R.id.departure_title);
            departureSubtitleView = itemView.findViewById(R.id.departure_subtitle);
            departurePlaceholderView = itemView.findViewById(R.id.departure_placeholder);

            arrivalTitleView = itemView.findViewById(R.id.arrival_title);
            arrivalSubtitleView = itemView.findViewById(R.id.arrival_subtitle);
            arrivalPlaceholderView = itemView.findViewById(R.id.arrival_placeholder);

            stopsBlock = itemView.findViewById(R.id.stops_block);

            statusView = itemView.findViewById(R.id.order_status);

            assignedCrewView = itemView.findViewById(R.id.assigned_crew);
            assignedCrewNumberView = itemView.findViewById(R.id.assigned_crew_number);
        }

        /**
         * Rebuilds the stop rows from scratch on each bind, removing old children first so a
         * reused holder never keeps the stops of an earlier order. For each non-null stop it
         * inflates a row. A stop with a matched group name puts the address in the title and the
         * group name in the subtitle; any other stop shows the address only in the placeholder
         * line. Example: built address "Main St 5," with group "Airport" shows title "Main St 5"
         * and subtitle "Airport".
         */
        private void showStops(List<AddressAfterCreating> stops) {
            String formatFullAddress;
            String subtitle;
            View stopView;
            TextView addressTitleView;
            TextView addressSubtitleView;
            TextView addressPlaceholderView;
            TextView timeStart;
            TextView timeEnd;
            ConstraintLayout.LayoutParams layoutParams;

            // Made visible here because bindStops and bindStopsCalculated hide the block for empty
            // lists and call this method only when at least one stop remains.
            stopsBlock.setVisibility(View.VISIBLE);

            if (stopsBlock.getChildCount() > 0) {
                stopsBlock.removeAllViews();
            }

            for (int i = 0, size = stops.size(); i < size; i++) {
                AddressAfterCreating stop = stops.get(i);
                // The callers already filter out nulls; this check also keeps the loop working on
                // unfiltered lists.
                if (stop == null) {
                    continue;
                }

                // A null row means the inflater service could not be obtained; that stop is
                // skipped rather than failing the whole bind.
                stopView = inflateStopView();
                if (stopView == null) {
                    continue;
                }

                addressPlaceholderView = stopView.findViewById(R.id.address_placeholder);
                addressTitleView = stopView.findViewById(R.id.address_title);
                addressSubtitleView = stopView.findViewById(R.id.address_subtitle);
                timeStart = stopView.findViewById(R.id.stop_time_start);
                timeEnd = stopView.findViewById(R.id.stop_time_end);

                // findMatchingGroupName picks the layout: non-empty means title plus subtitle,
                // empty means the single placeholder line.
                if (!TextUtils.isEmpty(stop.findMatchingGroupName())) {
                    formatFullAddress =
                            stop.buildDisplayAddress(AddressAfterCreating.AddressDirection.ARRIVAL, " ")
                                    .trim();

                    // Drop a trailing comma left over from the address parts
                    if (formatFullAddress.length() > 1 && formatFullAddress.endsWith(",")) {
                        // The length check leaves a lone "," unchanged, while "Main St 5," becomes
                        // "Main St 5".
                        formatFullAddress =
                                formatFullAddress.substring(0, formatFullAddress.length() - 1);
                    }

                    subtitle = stop.findMatchingGroupName();

                    // If nothing remains after trimming, getDisplayTitle with a ", " separator
                    // supplies the text.
                    if (formatFullAddress.isEmpty()) {
                        formatFullAddress =
                                AddressAfterCreating.getDisplayTitle(
                                        stop, AddressAfterCreating.AddressDirection.ARRIVAL, ", ");
                    }

                    // Only one of the two presentations is filled; the unused view is set to null.
                    addressPlaceholderView.setText(null);
                    addressTitleView.setText(formatFullAddress);
                    addressSubtitleView.setText(subtitle);
                } else {
                    // Same address building, trimming and fallback as the grouped branch, but the
                    // result goes to the placeholder, and the title and subtitle are cleared.
                    formatFullAddress =
                            stop.buildDisplayAddress(AddressAfterCreating.AddressDirection.ARRIVAL, " ")
                                    .trim();

                    if (formatFullAddress.length() > 1 && formatFullAddress.endsWith(",")) {
                        formatFullAddress =
                                formatFullAddress.substring(0, formatFullAddress.length() - 1);
                    }

                    if (formatFullAddress.isEmpty()) {
                        formatFullAddress =
                                AddressAfterCreating.getDisplayTitle(
                                        stop, AddressAfterCreating.AddressDirection.ARRIVAL, ", ");
                    }

                    addressTitleView.setText(null);
                    addressSubtitleView.setText(null);
                    addressPlaceholderView.setText(formatFullAddress);
                }

                stopsBlock.addView(stopView);

                // Stop rows in this list carry no times, so both time views are hidden.
                timeStart.setVisibility(View.GONE);
                timeEnd.setVisibility(View.GONE);

                // The cast expects address_title to sit directly inside a ConstraintLayout in the
                // stop layout; the small_margin dimension is truncated to whole pixels by the int
                // cast.
                layoutParams = (ConstraintLayout.LayoutParams) addressTitleView.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.leftMargin =
                            (int) context.getResources().getDimension(R.dimen.small_margin);
                    addressTitleView.setLayoutParams(layoutParams);
                }
            }
        }

        /**
         * Inflates one stop row from layout_order_history_detail_single_address without a parent,
         * so the row root gets default layout params from addView instead of params from the XML
         * root. Returns null when the system inflater service cannot be obtained.
         */
        private View inflateStopView() {
            final LayoutInflater layoutInflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater == null) {
                return null;
            }

            @SuppressLint("InflateParams")
            final View stopView =
                    layoutInflater.inflate(R.layout.layout_order_history_detail_single_address, null);

            return stopView;
        }

        /**
         * Builds the price text for an existing order outside full-price mode. The crew type is
         * looked up by the order's crew type id, and the price is formatted with the app locale
         * and PaymentManager's currency format string. Returns an empty string for an unknown crew
         * type, so the price view is blank but still made visible by bindPrice.
         */
        private String formatPrice(Order order) {
            String prefix = "";

            int requestedCarClassId = order.getCrewTypeId();
            final CrewType foundCrewType =
                    CrewManager.getInstance().getCrewType(requestedCarClassId);

            if (foundCrewType != null) {
                // Approximate prices are marked with a tilde
                if (!foundCrewType.isPriceExact()) {
                    prefix = "~";
                }

                String cost = String.format(
                        LocaleProvider.getInstance().getLocale(),
                        PaymentManager.getInstance().getCurrencyFormat(),
                        order.getPrice());

                return prefix + cost;
            }

            return "";
        }

        /**
         * Shows the order's destination stop in the arrival views, using the accent-tinted arrival
         * icon. A null destination clears all three texts so a reused holder shows no old address.
         * With a matched group name the address parts are joined by spaces and fill the title and
         * subtitle, falling back to getDisplayTitle. Without one they are joined by ", " and fill
         * the placeholder, falling back to getTitle when empty.
         */
        private void bindArrival(Order order) {
            String subtitle;
            String formatFullAddress;

            // The icon is set before the null check, so it shows even when there is no
            // destination.
            final Drawable tintedArrivalDrawable =
                    GraphicsUtils.createAlphaMaskDrawable(R.drawable.ic_arrival, R.color.accent);
            destinationIcon.setImageDrawable(tintedArrivalDrawable);

            AddressAfterCreating destinationStop = order.getDestinationStop();
            if (destinationStop == null) {
                arrivalTitleView.setText(null);
                arrivalSubtitleView.setText(null);
                arrivalPlaceholderView.setText(null);
                return;
            }

            if (!TextUtils.isEmpty(destinationStop.findMatchingGroupName())) {
                formatFullAddress =
                        destinationStop.buildDisplayAddress(
                                AddressAfterCreating.AddressDirection.ARRIVAL, " ");
                subtitle = destinationStop.findMatchingGroupName();

                if (formatFullAddress.isEmpty()) {
                    formatFullAddress =
                            AddressAfterCreating.getDisplayTitle(
                                    destinationStop, AddressAfterCreating.AddressDirection.ARRIVAL, ", ");
                }

                arrivalPlaceholderView.setText(null);
                arrivalTitleView.setText(formatFullAddress);
                arrivalSubtitleView.setText(subtitle);
            } else {
                formatFullAddress =
                        destinationStop.buildDisplayAddress(
                                AddressAfterCreating.AddressDirection.ARRIVAL, ", ");

                if (formatFullAddress.isEmpty()) {
                    formatFullAddress = destinationStop.getTitle();
                }

                arrivalTitleView.setText(null);
                arrivalSubtitleView.setText(null);
                arrivalPlaceholderView.setText(formatFullAddress);
            }
        }

        /**
         * Calculated-order counterpart of bindArrival: the raw arrival address is wrapped in a new
         * AddressAfterCreating, so the same group lookup, separators and fallbacks apply. A null
         * raw address clears all arrival texts.
         */
        private void bindArrivalCalculated(UncreatedOrder order) {
            String subtitle;
            String formatFullAddress;

            final Drawable tintedArrivalDrawable =
                    GraphicsUtils.createAlphaMaskDrawable(R.drawable.ic_arrival, R.color.accent);
            destinationIcon.setImageDrawable(tintedArrivalDrawable);

            AddressBeforeCreating destinationStop = order.getArrivalRawAddress();
            if (destinationStop == null) {
                arrivalTitleView.setText(null);
                arrivalSubtitleView.setText(null);
                arrivalPlaceholderView.setText(null);
                return;
            }

            // Wrapping gives the raw address findMatchingGroupName, buildDisplayAddress,
            // getDisplayTitle and getTitle, which exist on AddressAfterCreating.
            AddressAfterCreating address = new AddressAfterCreating(destinationStop);

            if (!TextUtils.isEmpty(address.findMatchingGroupName())) {
                formatFullAddress =
                        address.buildDisplayAddress(AddressAfterCreating.AddressDirection.ARRIVAL, " ");
                subtitle = address.findMatchingGroupName();

                if (formatFullAddress.isEmpty()) {
                    formatFullAddress =
                            AddressAfterCreating.getDisplayTitle(
                                    address, AddressAfterCreating.AddressDirection.ARRIVAL, ", ");
                }

                arrivalPlaceholderView.setText(null);
                arrivalTitleView.setText(formatFullAddress);
                arrivalSubtitleView.setText(subtitle);
            } else {
                formatFullAddress =
                        address.buildDisplayAddress(AddressAfterCreating.AddressDirection.ARRIVAL, ", ");

                if (formatFullAddress.isEmpty()) {
                    formatFullAddress = address.getTitle();
                }

                arrivalTitleView.setText(null);
                arrivalSubtitleView.setText(null);
                arrivalPlaceholderView.setText(formatFullAddress);
            }
        }

        /**
         * Fills the driver name and car number views of an existing order; with no crew both are
         * cleared and set to GONE, so the row gives up their space.
         */
        private void bindCrew(Order order) {
            Crew crew = order.getCrew();

            if (crew != null) {
                // The name is the first and last name joined by one space through String.format.
                String displayName = String.format("%s %s", crew.getFirstName(), crew.getLastName());

                if (displayName != null && !displayName.isEmpty()) {
                    assignedCrewView.setText(displayName);
                    assignedCrewView.setVisibility(View.VISIBLE);
                }
                else {
                    assignedCrewView.setText(null);
                    assignedCrewView.setVisibility(View.GONE);
                }

                // The number view is shown only when a number is present; otherwise it is
                // cleared and hidden.
                String number = crew.getNumber();
                if (number != null && !number.isEmpty()) {
                    assignedCrewNumberView.setText(number);
                    assignedCrewNumberView.setVisibility(View.VISIBLE);
                } else {
                    assignedCrewNumberView.setText(null);
                    assignedCrewNumberView.setVisibility(View.GONE);
                }
            }
            else {
                assignedCrewView.setText(null);
                assignedCrewView.setVisibility(View.GONE);

                assignedCrewNumberView.setText(null);
                assignedCrewNumberView.setVisibility(View.GONE);
            }
        }

        /**
         * Used for calculated orders, which have no crew; it matches the crew-null branch of
         * bindCrew.
         */
        private void clearCrew() {
            assignedCrewView.setText(null);
            assignedCrewView.setVisibility(View.GONE);

            assignedCrewNumberView.setText(null);
            assignedCrewNumberView.setVisibility(View.GONE);
        }

        /**
         * Shows the source stop with the accent-tinted departure icon. Unlike arrival, both
         * branches join the address parts with ", ". Grouped stops fill the title and subtitle,
         * with getDisplayTitle as the fallback; ungrouped stops fill only the placeholder, with
         * getTitle as the fallback.
         */
        private void bindDeparture(Order order) {
            String subtitle;
            String formatFullAddress;

            final Drawable tintedDepartureDrawable =
                    GraphicsUtils.getTintedDrawable(R.drawable.ic_departure, R.color.accent);
            departureIcon.setImageDrawable(tintedDepartureDrawable);

            AddressAfterCreating sourceStop = order.getSourceStop();
            if (sourceStop == null) {
                return;
            }

            if (!TextUtils.isEmpty(sourceStop.findMatchingGroupName())) {
                formatFullAddress =
                        sourceStop.buildDisplayAddress(AddressAfterCreating.AddressDirection.DEPARTURE, ", ");
                subtitle = sourceStop.findMatchingGroupName();

                if (formatFullAddress.isEmpty()) {
                    formatFullAddress =
                            AddressAfterCreating.getDisplayTitle(
                                    sourceStop, AddressAfterCreating.AddressDirection.DEPARTURE, ", ");
                }

                departurePlaceholderView.setText(null);
                departureTitleView.setText(formatFullAddress);
                departureSubtitleView.setText(subtitle);
            } else {
                formatFullAddress =
                        sourceStop.buildDisplayAddress(
                                AddressAfterCreating.AddressDirection.DEPARTURE, ", ");

                if (formatFullAddress.isEmpty()) {
                    formatFullAddress = sourceStop.getTitle();
                }

                departureTitleView.setText(null);
                departureSubtitleView.setText(null);
                departurePlaceholderView.setText(formatFullAddress);
            }
        }

        /**
         * Calculated-order counterpart of bindDeparture: the raw departure address is wrapped in
         * AddressAfterCreating and shown by the same rules.
         */
        private void bindDepartureCalculated(UncreatedOrder order) {
            String subtitle;
            String formatFullAddress;

            final Drawable tintedDepartureDrawable =
                    GraphicsUtils.getTintedDrawable(R.drawable.ic_departure, R.color.accent);
            departureIcon.setImageDrawable(tintedDepartureDrawable);

            AddressBeforeCreating departureStop = order.getDepartureRawAddress();
            if (departureStop == null) {
                return;
            }

            AddressAfterCreating address = new AddressAfterCreating(departureStop);

            if (!TextUtils.isEmpty(address.findMatchingGroupName())) {
                formatFullAddress =
                        address.buildDisplayAddress(AddressAfterCreating.AddressDirection.DEPARTURE, ", ");
                subtitle = address.findMatchingGroupName();

                if (formatFullAddress.isEmpty()) {
                    formatFullAddress =
                            AddressAfterCreating.getDisplayTitle(
                                    address, AddressAfterCreating.AddressDirection.DEPARTURE, ", ");
                }

                departurePlaceholderView.setText(null);
                departureTitleView.setText(formatFullAddress);
                departureSubtitleView.setText(subtitle);
            } else {
                formatFullAddress =
                        address.buildDisplayAddress(AddressAfterCreating.AddressDirection.DEPARTURE, ", ");

                if (formatFullAddress.isEmpty()) {
                    formatFullAddress = address.getTitle();
                }

                departureTitleView.setText(null);
                departureSubtitleView.setText(null);
                departurePlaceholderView.setText(formatFullAddress);
            }
        }

        /**
         * Shows the order id text and a header. AppState derives a status key from the creation
         * time and maps it to the header text. Both views are made visible because clearOrderId
         * may have hidden them on an earlier bind of this holder.
         */
        private void bindOrderId(Order orderItem) {
            AppState state = AppState.getInstance();

            String text = state.getOrderIdText(orderItem);
            orderIdView.setText(text);
            orderIdView.setVisibility(View.VISIBLE);

            String key = state.getStatusKey(orderItem.getCreateTime());
            String statusText = state.getStatusText(key);
            orderHeaderView.setText(statusText);
            orderHeaderView.setVisibility(View.VISIBLE);
        }

        /**
         * Uses INVISIBLE rather than GONE, so the id and header views keep their space in the
         * layout.
         */
        private void clearOrderId() {
            orderIdView.setText(null);
            orderIdView.setVisibility(View.INVISIBLE);

            orderHeaderView.setText(null);
            orderHeaderView.setVisibility(View.INVISIBLE);
        }

        /**
         * A preorder shows its accepted message only when both the preorder time and the price
         * info are present; otherwise the status view is cleared.
         */
        private void bindStatus(Order order) {
            // For a preorder, the text from DateUtils.formatPreOrderDate is inserted into
            // pre_order_accepted_message.
            if (order.isPreorder()) {
                String expectedTime = order.getPreorderTime();
                Address priceInfo = order.getPriceInfo();

                if (expectedTime != null && priceInfo != null) {
                    String orderTimeFormatted =
                            DateUtils.formatPreOrderDate(order, true);

                    String preOrderAcceptedMessage =
                            context.getString(R.string.pre_order_accepted_message, orderTimeFormatted);

                    statusView.setText(preOrderAcceptedMessage);
                } else {
                    statusView.setText(null);
                }
            } else {
                String orderState = order.getState();

                if (orderState == null) {
                    return;
                }

                String orderStatus;

                // Maps the server state string to a localized message. "new" and any unlisted
                // state share the auto-search text, and calc_completed and pay_type_defined share
                // one text.
                switch (orderState) {
                    case "new":
                    default:
                        orderStatus = context.getString(R.string.order_list_state_auto_search);
                        statusView.setText(orderStatus);
                        break;

                    case "in_queue":
                        orderStatus = context.getString(R.string.order_in_queue);
                        statusView.setText(orderStatus);
                        break;

                    case "waiting_confirm":
                        orderStatus =
                                context.getString(R.string.available_crews_status_checking_availability);
                        statusView.setText(orderStatus);
                        break;

                    // While a crew is assigned, the status is a prefix plus the time left from
                    // formatElapsedTime; the elapsed-time prefix is dropped when isArrivalSoon is
                    // true.
                    case "crew_assigned":
                        String elapsedTimeStatus;

                        if (order.isArrivalSoon()) {
                            elapsedTimeStatus = "";
                        } else {
                            elapsedTimeStatus =
                                    context.getString(R.string.available_crews_status_elapsed_time);
                        }

                        elapsedTimeStatus = String.format("%s %s", elapsedTimeStatus, formatElapsedTime(order));

                        statusView.setText(elapsedTimeStatus);
                        break;

                    case "crew_at_place":
                        orderStatus =
                                context.getString(R.string.available_crews_status_crew_arrived_to_departure_address);
                        statusView.setText(orderStatus);
                        break;

                    case "client_inside":
                        orderStatus = context.getString(R.string.available_crews_status_on_the_way);
                        statusView.setText(orderStatus);
                        break;

                    case "finished":
                        orderStatus = context.getString(R.string.order_list_state_complete);
                        statusView.setText(orderStatus);
                        break;

                    case "aborted":
                        orderStatus = context.getString(R.string.finish_order_cancelled_warning_msg);
                        statusView.setText(orderStatus);
                        break;

                    case "calc_completed":
                    case "pay_type_defined":
                        orderStatus = context.getString(R.string.order_state_pay_type_defined_desc);
                        statusView.setText(orderStatus);
                        break;

                    case "driver_refused":
                        orderStatus = context.getString(R.string.order_state_driver_refused_desc);
                        statusView.setText(orderStatus);
                        break;
                }
            }
        }

        /**
         * Calculated orders always get the uncreated-state text, and the view is forced visible.
         */
        private void bindUncreatedStatus() {
            final String uncreatedStatus = context.getString(R.string.order_list_state_uncreated);
            statusView.setText(uncreatedStatus);
            statusView.setVisibility(View.VISIBLE);
        }

        /**
         * Shows the intermediate stops of an existing order; getIntermediateStops must not return
         * null because isEmpty is called on it directly. Null entries are dropped, and if none
         * remain the block is set to GONE instead of showing an empty container.
         */
        private void bindStops(Order orderItem) {
            List<AddressAfterCreating> stops = orderItem.getIntermediateStops();
            if (stops.isEmpty()) {
                stopsBlock.setVisibility(View.GONE);
                return;
            }

            List<AddressAfterCreating> filteredStops = new ArrayList<>();
            for (AddressAfterCreating stop : stops) {
                if (stop == null) {
                    continue;
                }

                filteredStops.add(stop);
            }

            if (filteredStops.isEmpty()) {
                stopsBlock.setVisibility(View.GONE);
                return;
            }

            showStops(filteredStops);
        }

        /**
         * Same as bindStops for a calculated order, except each non-null raw stop is wrapped in a
         * new AddressAfterCreating before showStops. Example: raw stops [A, null, B] give two
         * rows, and [null] hides the block.
         */
        private void bindStopsCalculated(UncreatedOrder orderItem) {
            List<AddressBeforeCreating> rawStops = orderItem.getIntermediateRawStops();
            if (rawStops.isEmpty()) {
                stopsBlock.setVisibility(View.GONE);
                return;
            }

            List<AddressAfterCreating> filteredStops = new ArrayList<>();
            for (AddressBeforeCreating rawStop : rawStops) {
                if (rawStop == null) {
                    continue;
                }

                filteredStops.add(new AddressAfterCreating(rawStop));
            }

            if (filteredStops.isEmpty()) {
                stopsBlock.setVisibility(View.GONE);
                return;
            }

            showStops(filteredStops);
        }

        /**
         * Price text for an existing order when OrderManager says costs are visible. Full-price
         * mode uses PaymentManager.formatPrice; otherwise formatPrice adds a tilde for inexact
         * crew types. When costs are hidden the view becomes INVISIBLE and keeps its place.
         */
        private void bindPrice(Order orderItem) {
            if (OrderManager.getInstance().isCostVisible()) {
                // A null order returns before any price view is touched.
                if (orderItem == null) {
                    return;
                }

                String costText;

                if (OrderManager.getInstance().isFullPriceMode()) {
                    costText =
                            PaymentManager.getInstance().formatPrice(orderItem.getPrice());
                    totalAmountView.setText(costText);
                } else {
                    costText = formatPrice(orderItem);
                    totalAmountView.setText(costText);
                }

                totalAmountView.setVisibility(View.VISIBLE);
            } else {
                totalAmountView.setText(null);
                totalAmountView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Price for a calculated order. It first tries the preliminary cost for the order's crew
         * type, then the crew type's minimal cost as a "from" text. Each successful case returns
         * early; any case that finds nothing falls through to the clearing at the end.
         */
        private void bindPriceCalculated(UncreatedOrder orderItem) {
            if (OrderManager.getInstance().isCostVisible()) {
                PaymentManager paymentManager = PaymentManager.getInstance();

                int carClassId = orderItem.getCarClassId();
                CrewType foundCrewType =
                        CrewManager.getInstance().getCrewType(carClassId);

                OrderPreliminaryInfo preliminaryInfo =
                        OrderManager.getInstance().getPreliminaryInfo();

                // Reading a per-type cost needs both the preliminary info and a known crew type.
                // If the cost entry is null, none of the later branches run and the view is
                // cleared.
                if (preliminaryInfo != null && foundCrewType != null) {
                    OrderPreliminaryInfo.Cost costForCrewType =
                            preliminaryInfo.getCostFor(foundCrewType);

                    if (costForCrewType != null) {
                        String format = "";

                        // A zero cost never gets the tilde, even for an inexact crew type.
                        if (!foundCrewType.isPriceExact() && costForCrewType.getCost() > 0) {
                            format = "~";
                        }

                        // Full-price mode uses formatPrice and any other mode uses formatAmount,
                        // both on the same cost.
                        if (OrderManager.getInstance().isFullPriceMode()) {
                            String costText = paymentManager.formatPrice(costForCrewType.getCost());
                            costText = String.format("%s%s", format, costText);
                            totalAmountView.setText(costText);
                            totalAmountView.setVisibility(View.VISIBLE);
                            return;
                        } else {
                            String costText = paymentManager.formatAmount(costForCrewType.getCost());
                            costText = String.format("%s%s", format, costText);
                            totalAmountView.setText(costText);
                            totalAmountView.setVisibility(View.VISIBLE);
                            return;
                        }
                    }
                } else {
                    String formatString;

                    // Without preliminary info, the minimal cost is shown through the "from"
                    // format string. Full-price mode shows it even when it is 0; other modes show
                    // it only when it is above 0. Example: a minimal cost of 0 outside full-price
                    // mode reaches the clearing below.
                    if (OrderManager.getInstance().isFullPriceMode() && foundCrewType != null) {
                        TaxophoneApplication instance = TaxophoneApplication.getApplication();
                        formatString =
                                instance.getString(R.string.available_crew_minimal_cost_format_from);

                        String costText = paymentManager.formatPrice(foundCrewType.getMinimalCost());

                        formatString = String.format(formatString, costText);
                        totalAmountView.setText(formatString);
                        totalAmountView.setVisibility(View.VISIBLE);
                        return;
                    } else if (foundCrewType != null && foundCrewType.getMinimalCost() > 0) {
                        TaxophoneApplication instance = TaxophoneApplication.getApplication();
                        formatString =
                                instance.getString(R.string.available_crew_minimal_cost_format_from);

                        String costText = paymentManager.formatAmount(foundCrewType.getMinimalCost());

                        formatString = String.format(formatString, costText);
                        totalAmountView.setText(formatString);
                        totalAmountView.setVisibility(View.VISIBLE);
                        return;
                    }
                }
            }

            // Reached when costs are hidden or no cost could be found; INVISIBLE keeps the view's
            // space.
            totalAmountView.setText(null);
            totalAmountView.setVisibility(View.INVISIBLE);
        }

        /**
         * Entry point from onBindViewHolder. It picks the path by runtime type, and an OrderItem
         * of any other type leaves the holder as it was. Both paths end by binding the click on
         * the inner item view with this position.
         */
        void bind(OrderItem item, int position) {
            if (item instanceof Order) {
                Order order = (Order) item;

                bindOrderId(order);
                bindPrice(order);

                bindDeparture(order);
                bindStops(order);
                bindArrival(order);

                bindStatus(order);
                bindCrew(order);

                bindItemClick(itemView, position);

            } else if (item instanceof UncreatedOrder) {
                UncreatedOrder order = (UncreatedOrder) item;

                // Calculated orders have no id, crew or server state, so those views are cleared
                // and the uncreated status is used instead.
                clearOrderId();
                bindPriceCalculated(order);

                bindUncreatedStatus();
                clearCrew();

                bindDepartureCalculated(order);
                bindStopsCalculated(order);
                bindArrivalCalculated(order);

                bindItemClick(itemView, position);
            }
        }

        /**
         * Time-to-arrival text from the preorder time: the current device time is converted with
         * DateFormatter.toServerTime and subtracted from the parsed time. More than 60000 ms gives
         * whole minutes by integer division, e.g. 150000 ms gives 2. 60000 ms or less, including a
         * time already passed, gives the "now" text. An empty or null preorder time returns null.
         */
        public String formatElapsedTime(Order orderInfo) {
            String timeToArrive;
            String arrivalTime = orderInfo.getPreorderTime();

            if (!TextUtils.isEmpty(arrivalTime)) {
                Date serverTime = DateUtils.parseDate(arrivalTime);
                long timeUntil =
                        serverTime.getTime() - DateFormatter.getInstance().toServerTime(new Date()).getTime();

                if (timeUntil > 1000 * 60) {
                    long minutesUntil = timeUntil / (1000 * 60);

                    timeToArrive =
                            context.getString(
                                    R.string.time_minutes_abbr, minutesUntil);
                } else {
                    timeToArrive =
                            context.getString(R.string.available_crews_time_to_arrive_now_2);
                }

                return timeToArrive;
            }

            return null;
        }
    }
}
