/*
 * Shows one past order in detail: addresses, trip statistics, assigned car, rating and comment,
 * tariff, requirements and two footer buttons, over a map. The host must call setOrderItem and
 * setListener before the view exists, because onViewCreated finds the views and at once calls
 * bindOrder, which fills every section from orderItem or shows an error text when the item is
 * missing or its details are not loaded. User actions (repeat, more options, map tap, pull to
 * refresh) pass the current item to the DetailListener; the only local work is showing the options
 * dialog and logging analytics. The map view is created in onViewCreated, positioned in onResume
 * through updateMap, detached and reset in onPause, and dropped in onDestroyView.
 */
package ru.zenrenix.taxophone.orderhistory;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Iterator;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.history.OrdersHistoryManager;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.AllCrewsType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderFeedback;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.dialogs.OrderHistoryOptionsDialog;
import ru.zenrenix.taxophone.ui.fragment.DefaultFragment;
import ru.zenrenix.taxophone.utils.LocationUtils;
import ru.zenrenix.taxophone.utils.animation.ViewUtils;
import ru.zenrenix.taxophone.view.view.CarInfoView;
import ru.zenrenix.taxophone.view.view.EllipsizedTextView;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;
import ru.zenrenix.taxophone.view.view.mapping.factory.MapViewFactory;
import ru.zenrenix.taxophone.view.view.finish_order.OrderStatisticsView;
import ru.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;
import ru.zenrenix.taxophone.view.view.order_edit_state.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.select_crew.SelectedCrewInfoView;

public class OrderHistoryDetailFragment extends DefaultFragment
{
    /**
     * Callbacks that each receive the item the action concerns; the list fragment's listener
     * extends them too, so one host can serve both screens. This class calls onMapTapped,
     * onRefresh and onRepeatOrder directly and hands the whole listener to the options dialog.
     */
    public interface DetailActions {
        void onHistoryItemSelected(OrdersHistoryItem item);
        void onDetailsShown(OrdersHistoryItem item);
        void onCopyOrder(OrdersHistoryItem item);
        void onRepeatOrder(OrdersHistoryItem item);
        void onShareOrder(OrdersHistoryItem item);
        void onCancelOrder(OrdersHistoryItem item);
        void onRateOrder(OrdersHistoryItem item);
        void onRefresh(OrdersHistoryItem item);
        void onMapTapped(OrdersHistoryItem item);
    }

    /**
     * Adds a resume notification; onResume calls it with the current item, which may be null.
     */
    public interface DetailListener extends DetailActions {
        void onDetailsResumed(OrdersHistoryItem item);
    }

    private FooterButtonView repeatButton;
    private FooterButtonView moreOptionsButton;
    private SwipeRefreshLayout swipeRefresh;
    private TextView errorMessageView;
    private View mapTouchLayer;
    private FrameLayout mapContainer;
    private TextView tariffView;
    private LinearLayout requirementsLayout;
    private RatingBar ratingBar;
    private View ratingDivider;
    private TextView commentView;
    private SelectedCrewInfoView crewInfoView;
    private OrdersHistoryAddressView addressView;
    private OrderStatisticsView statisticsView;
    private AbstractMapView mapView;
    private DetailListener listener;
    /**
     * Order shown by this screen; every bind step reads it and every listener call passes it on.
     */
    private OrdersHistoryItem orderItem;

    /**
     * Only stores the item; nothing is redrawn until bindOrder runs, which onViewCreated does
     * once.
     */
    public void setOrderItem(OrdersHistoryItem historyItem) {
        this.orderItem = historyItem;
    }

    public void setListener(DetailListener arg) {
        this.listener = arg;
    }

    /**
     * Does nothing when called before onViewCreated has found the layout, since the field is still
     * null then.
     */
    public void hideRefreshing() {
        SwipeRefreshLayout refreshLayout = this.swipeRefresh;
        if(refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Precondition: the views must already be found, so call it only after onViewCreated. A null
     * item, or one whose details are not loaded, shows the error text and leaves every other
     * section as it was. On success the error is hidden first, then each bind step fills its own
     * section from orderItem, which the check guarantees is non-null.
     */
    public void bindOrder()
    {
        if (orderItem == null
            || !orderItem.isDetailsLoaded()) {
            showCancelError();
        } else {
            hideErrorMessage();
            bindAddress();
            bindStatistics();
            bindAssignedCrew();
            bindFeedback();
            bindRequirements();
            bindCrewGroup();
            bindButtons();
        }
    }

    /**
     * The catch-all tariff type has no useful name of its own, so the name is fetched from the
     * manager by the tariff id in the details, and the label hides when none is found; a specific
     * type shows its own name. With no tariff only the text is cleared and the visibility is left
     * unchanged.
     */
    private void bindCrewGroup()
    {
        CrewType tariff = orderItem.getCrewGroup();
        if (tariff != null) {
            String text = "";
            if (tariff instanceof AllCrewsType) {
                int code = orderItem.getHistoryItemDetails().getTariffId();
                text = OrdersHistoryManager.getInstance().getTariffName(code);
                tariffView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            }
            else {
                tariffView.setVisibility(View.VISIBLE);
                text = tariff.getName();
            }
            tariffView.setText(text);
        } else {
            tariffView.setText(null);
        }
    }

    /**
     * Shows the crew view in history mode only when a crew is assigned; otherwise the view is
     * untouched and keeps the visibility the layout or an earlier bind gave it.
     */
    private void bindAssignedCrew()
    {
        Crew crew = orderItem.getAssignedCrew();
        if (crew != null) {
            crewInfoView.setCarInfoState(CarInfoView.DisplayType.HISTORY);
            crewInfoView.setAvailableCrew(crew);
            ViewUtils.show(crewInfoView);
        }
    }

    private void bindAddress()
    {
        if (orderItem != null) {
            // The address view renders the whole item itself once refreshView is called.
            addressView.setDisplayType(OrdersHistoryAddressView.DisplayType.DETAIL);
            addressView.setOrdersHistoryItem(orderItem);
            addressView.refreshView();
        } else {
            showCancelError();
        }
    }

    /**
     * The rating bar shows only for a positive rating; the comment and the divider follow the
     * rules below.
     */
    private void bindFeedback()
    {
        OrderFeedback feedback = orderItem.getFeedback();
        if (feedback != null) {
            int rating = feedback.getRating();
            if (rating > 0) {
                // Rating values are set through post, so they apply on a later turn of the main
                // thread, while visibility changes apply at once.
                ratingBar.post(() -> setRatingFromFeedback(feedback));
            }
            else {
                ratingBar.post(() -> resetRating());
                ratingBar.setVisibility(View.GONE);
            }
            if (feedback != null) {
                if (rating > 0) {
                    ratingBar.setVisibility(View.VISIBLE);
                    ratingBar.post(() -> setRatingFromFeedbackDelayed(feedback));
                } else {
                    ratingBar.post(() -> resetRatingDelayed());
                    ratingBar.setVisibility(View.GONE);
                }
                // A null comment is taken as empty, because replaceAll runs on it before any
                // empty check.
                String comment = feedback.getComment() != null ? feedback.getComment() : "";
                // Adds a space after each semicolon and before each opening bracket, so "a;b(c)"
                // becomes "a; b (c)". The bracket is escaped because replaceAll takes a regular
                // expression.
                comment = comment.replaceAll(";","; ");
                comment = comment.replaceAll("\\(", " (");
                commentView.setText(comment);
                // Visibility is judged on the raw comment, so a null or empty comment hides the
                // view even though the reformatted text was set.
                commentView.setVisibility(!TextUtils.isEmpty(feedback.getComment()) ? View.VISIBLE : View.GONE);
                // The divider hides only when there is neither a rating nor a comment; for example
                // rating 0 with comment "late" keeps it visible.
                ratingDivider.setVisibility(rating <= 0 && TextUtils.isEmpty(feedback.getComment()) ? View.GONE : View.VISIBLE);
            } else {
                ratingBar.post(() -> resetRatingOnFeedbackMissing());
                commentView.setText(null);
                commentView.setVisibility(View.GONE);
                ratingDivider.setVisibility(View.GONE);
            }
        } else {
            // Without feedback the bar is reset to zero but its visibility is left as it was; only
            // the comment and the divider hide.
            ratingBar.post(() -> resetRatingOnFeedbackMissing());
            commentView.setText(null);
            commentView.setVisibility(View.GONE);
            ratingDivider.setVisibility(View.GONE);
        }
    }

    private void bindRequirements()
    {
        List<String> requirementsList = this.orderItem.getRequirementsList();
        // Rows are rebuilt from scratch on each bind, so repeated binds never duplicate
        // requirements.
        this.requirementsLayout.removeAllViews();
        if (requirementsList != null) {
            if (!requirementsList.isEmpty()) {
                Iterator<String> iterator = requirementsList.iterator();
                while(iterator.hasNext()) {
                    TextView requirement = new EllipsizedTextView(this.getContext());
                    Context context = this.getContext();
                    // Without a context the row is still given its text and added, just with
                    // default layout and styling.
                    if(context != null) {
                        requirement.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        ));
                        requirement.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                        requirement.setTextColor(ContextCompat.getColor(context, R.color.disabled_marker_color));
                        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches getDimension, since
                        // that already returns pixels.
                        requirement.setTextSize(0, getResources().getDimension(R.dimen.secondary_text_size));
                        // Each requirement takes at most two lines and is cut with an ellipsis at
                        // the end.
                        requirement.setMaxLines(2);
                        requirement.setEllipsize(TextUtils.TruncateAt.END);
                    }
                    requirement.setText(iterator.next());
                    this.requirementsLayout.addView(requirement);
                }
                this.requirementsLayout.setVisibility(View.VISIBLE);
            }
            else {
                this.requirementsLayout.setVisibility(View.GONE);
            }
            return;
        }
        this.requirementsLayout.setVisibility(View.GONE);
    }

    /**
     * Shows one fixed string resource; bindOrder and bindAddress use it for any missing or
     * unloaded item, whatever the cause.
     */
    private void showCancelError()
    {
        errorMessageView.setText(R.string.dialog_about_unable_to_cancel_order_title);
        errorMessageView.setVisibility(View.VISIBLE);
    }

    private void hideErrorMessage()
    {
        errorMessageView.setVisibility(View.GONE);
    }

    /**
     * Runs only once the map view exists and the manager has a selected item. The map is centred
     * on the device's current location, not on the order's addresses, and the refresh is posted so
     * it runs on a later turn of the main thread.
     */
    public void updateMap()
    {
        if (mapView != null
            && OrdersHistoryManager.getInstance().getSelectedItem() != null) {
            MapPoint location = LocationUtils.getCurrentMapPoint();
            mapView.setMarkersDisplayingType(MarkersDisplayType.ORDERS_HISTORY_DETAIL);
            mapView.setMapInitialPosition(location);
            mapView.setSingleLocation(location, false);
            mapView.post(() -> fitMapToOrder());
        }
    }

    private void fitMapToOrder()
    {
        mapView.refresh();
    }

    private void bindStatistics()
    {
        statisticsView.setCurrentDisplayType("history");
        statisticsView.setCurrentHistoryItem(orderItem);
        statisticsView.refreshView();
    }

    /**
     * An address counts as empty when it is missing, or when it has neither a title nor
     * coordinates; either one alone keeps it usable.
     */
    private boolean isAddressEmpty(AddressAfterCreating address)
    {
        return address == null
            || (TextUtils.isEmpty(address.getTitle())
            && !address.hasCoordinates());
    }

    private void setupSwipeRefresh()
    {
        Context context = this.getContext();
        if (context != null
            && swipeRefresh != null) {
            swipeRefresh.setColorSchemeColors(ContextCompat.getColor(context, R.color.accent));
            swipeRefresh.setOnRefreshListener(() -> notifyRefresh());
        }
    }

    /**
     * A new map view is made on each view creation and appended as the container's last child, so
     * it draws over the container's other children.
     */
    private void createMapView()
    {
        mapView = new MapViewFactory().create(this.getContext(), null);
        FrameLayout mapContainer = this.mapContainer;
        if (mapContainer != null) {
            AbstractMapView mapView = this.mapView;
            if(mapView != null) {
                moveViewToFront(mapContainer, mapView);
            }
        }
    }

    /**
     * Removing first keeps addView from throwing for a view that is already a child of this group,
     * and puts the view last in drawing order.
     */
    private void moveViewToFront(ViewGroup viewGroup, View view)
    {
        viewGroup.removeView(view);
        viewGroup.addView(view);
        viewGroup.requestLayout();
    }

    private void setupMapTouchListener()
    {
        // Taps are caught by a separate layer view laid over the map, not by the map itself, and
        // are sent on to onMapTapped.
        mapTouchLayer.setOnClickListener(view -> onMapTouched(view));
    }

    private void onMapTouched(View view)
    {
        if (listener != null) {
            listener.onMapTapped(orderItem);
        }
    }

    private void setRatingFromFeedback(OrderFeedback feedback)
    {
        ratingBar.setRating(feedback.getRating());
    }

    private void resetRating()
    {
        ratingBar.setRating(0.0f);
    }

    private void setRatingFromFeedbackDelayed(OrderFeedback feedback)
    {
        ratingBar.setRating(feedback.getRating());
    }

    private void resetRatingDelayed()
    {
        ratingBar.setRating(0.0f);
    }

    private void resetRatingOnFeedbackMissing()
    {
        ratingBar.setRating(0.0f);
    }

    /**
     * Repeat needs ordering to be allowed and at least one usable address; more options needs only
     * ordering to be allowed. For example, ordering allowed with a departure that has coordinates
     * and a null arrival enables repeat. Click listeners are attached only in the enabled case and
     * are never cleared here.
     */
    private void bindButtons()
    {
        AddressAfterCreating departureAddress = orderItem.getDepartureAddress();
        AddressAfterCreating arrivalAddress = orderItem.getArrivalAddress();
        boolean orderingAllowed = OrderManager.getInstance().isOrderingAllowed();
        boolean repeatEnabled = orderingAllowed
            && (!isAddressEmpty(departureAddress) || !isAddressEmpty(arrivalAddress));
        repeatButton.setText(R.string.order_history_repeat_order);
        repeatButton.setEnabled(repeatEnabled);
        if (repeatEnabled) {
            repeatButton.setOnClickListener(view -> onRepeatClicked(view));
        }
        moreOptionsButton.setText(R.string.order_history_menu_more_options);
        moreOptionsButton.setEnabled(orderingAllowed);
        if (orderingAllowed) {
            moreOptionsButton.setOnClickListener(view -> onMoreOptionsClicked(view));
        }
    }

    private void onRepeatClicked(View view)
    {
        // Without a listener the tap does nothing, not even the analytics event.
        if (listener != null) {
            listener.onRepeatOrder(orderItem);
            sendRepeatEvent();
        }
    }

    private void onMoreOptionsClicked(View view)
    {
        // The dialog is opened only when a listener exists, because that listener is handed to the
        // dialog.
        if (listener != null) {
            showOptionsDialog();
            sendOptionsMenuEvent();
        }
    }

    private void notifyRefresh()
    {
        if (listener != null) {
            listener.onRefresh(orderItem);
        }
    }


    private void showOptionsDialog()
    {
        // The dialog gets the item and the same listener, and is shown only while the fragment is
        // attached to an activity, under a fixed tag.
        OrderHistoryOptionsDialog dialog = new OrderHistoryOptionsDialog();
        dialog.setHistoryItem(orderItem);
        dialog.setListener(listener);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            dialog.show(activity.getSupportFragmentManager(), "ORDER_HISTORY_OPTIONS_DIALOG_TAG");
        }
    }

    private void sendRepeatEvent()
    {
        // Logs with an empty bundle; the event name alone identifies the action.
        AnalyticsTracker.getInstance().logEvent("on_orders_history_repeat", new Bundle());
    }

    private void sendOptionsMenuEvent()
    {
        AnalyticsTracker.getInstance().logEvent("on_orders_history_menu", new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_order_history_detail, container, false);
    }

    /**
     * Views must be found before bindOrder writes to them. The map is created after binding, so it
     * is first positioned later, in onResume through updateMap.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = view.findViewById(R.id.swipe_to_refresh);
        errorMessageView = view.findViewById(R.id.error_msg);
        addressView = view.findViewById(R.id.order_history_address_view);
        statisticsView = view.findViewById(R.id.order_history_statistics_view);
        crewInfoView = view.findViewById(R.id.order_history_crews_info_view);
        tariffView = view.findViewById(R.id.order_history_tariff);
        requirementsLayout = view.findViewById(R.id.order_history_requirements);
        commentView = view.findViewById(R.id.order_history_comment);
        ratingBar = view.findViewById(R.id.finish_order_rating);
        ratingDivider = view.findViewById(R.id.order_history_rating_divider);
        repeatButton = view.findViewById(R.id.repeat_order);
        moreOptionsButton = view.findViewById(R.id.menu_more_options);
        mapContainer = view.findViewById(R.id.map_view_container);
        mapTouchLayer = view.findViewById(R.id.map_touchable_layer);
        bindOrder();
        setupSwipeRefresh();
        createMapView();
        setupMapTouchListener();
    }

    @Override
    public void onDestroyView()
    {
        // Only the map reference is cleared; the other view fields keep their old views until the
        // next onViewCreated replaces them.
        mapView = null;
        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        // The map is detached and reset on every pause; onResume positions it again.
        AbstractMapView mapView = this.mapView;
        if (mapView != null) {
            mapView.onMapDetached();
            mapView.resetMapState();
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The map is updated only when both the map and an order exist, but the listener is told
        // in either case, even with a null item.
        if (mapView != null
            && orderItem != null) {
            this.updateMap();
        }
        if (this.listener != null) {
            this.listener.onDetailsResumed(orderItem);
        }
    }
}
