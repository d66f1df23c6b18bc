/*
 * Shows a departure address row and, when the order state allows it, a row of arrival addresses,
 * and switches between a 60dp collapsed and a 120dp expanded height. shouldShowArrival reads the
 * shared singletons (OrderManager, CrewManager, SpecialTransportOrderManager) to pick the height.
 * expandHeight and collapseHeight apply that height at once to the address container, this view
 * and its parent, while adjustHeight hands an animated change to the AddressSelectListener. Clicks
 * on the rows and callbacks from ArrivalAddressViews are forwarded to that listener. setLoading
 * reads the state stored by setDisplayingType, so setDisplayingType has to be called first.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.address.AddressManager;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.animation.CallbackUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.order_edit_state.AddressDisplayType;
import ru.zenrenix.taxophone.view.view.order_edit_state.AddressRole;
import ru.zenrenix.taxophone.view.view.order_edit_state.AddressSelectionState;

public class AddressSelectView extends BaseViewSwapLayout implements ArrivalAddressViews.Listener
{
    /**
     * Holds both address rows; its height is set to one row height when collapsed and two when
     * expanded.
     */
    private LinearLayout addressesContainer;
    private AddressView departureAddressView;
    private ArrivalAddressViews arrivalAddressViews;
    private AddressSelectListener listener;
    /**
     * Last state given to setDisplayingType; setLoading uses it to choose which row shows the
     * loading indicator.
     */
    private AddressSelectionState displayingType;

    public AddressSelectView(Context context)
    {
        super(context);
        initViews();
    }

    private void refreshDepartureView(boolean forceDisplayingAddress)
    {
        departureAddressView.updateView();
    }

    @Override
    public void refreshView()
    {
        if (shouldShowArrival())
        {
            expandHeight();
        }
        else
        {
            collapseHeight();
        }

        if (getVisibility() != VISIBLE) // the rows are drawn while the view is shown, laid out yet or not
        {
            return;
        }

        if (arrivalAddressViews != null)
        {
            arrivalAddressViews.updateView();
        }
        if (departureAddressView != null)
        {
            departureAddressView.updateView();
        }

        if (departureAddressView == null || arrivalAddressViews == null)
        {
            return;
        }

        // A measured height of zero means no layout pass has run yet, so the dp-based height set
        // by expandHeight or collapseHeight is kept.
        int addressItemHeight = departureAddressView.getMeasuredHeight();
        if (addressItemHeight == 0)
        {
            return;
        }

        if (addressesContainer != null)
        {
            ViewGroup.LayoutParams params = addressesContainer.getLayoutParams();
            // The container fits one or two rows: a 60px departure row gives 120px with arrival
            // shown and 60px without.
            params.height = shouldShowArrival() ? addressItemHeight * 2 : addressItemHeight;
            addressesContainer.setLayoutParams(params);
            addressesContainer.requestLayout();
        }
    }

    public void resetDepartureView()
    {
        if (departureAddressView != null)
        {
            departureAddressView.updateView();
        }
    }

    /**
     * Hides the arrival row and detaches this view as its listener, so arrival callbacks stop
     * while it is hidden. It then sets 60dp on the container, this view and the parent, so the
     * parent does not keep the taller expanded height.
     */
    private void collapseHeight()
    {
        if (arrivalAddressViews != null)
        {
            arrivalAddressViews.setVisibility(GONE);
            arrivalAddressViews.setListener(null);
        }

        int heightInPixels = ScreenUtils.dpToPx(60);

        if (addressesContainer != null)
        {
            ViewGroup.LayoutParams params = addressesContainer.getLayoutParams();
            params.height = heightInPixels;
            addressesContainer.setLayoutParams(params);
        }

        // Layout params are null until the view has been added to a parent, so the height is only
        // set once it has one.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null)
        {
            layoutParams.height = heightInPixels;
            setLayoutParams(layoutParams);
            requestLayout();
        }

        ViewParent containerViewParent = getParent();
        if (containerViewParent instanceof ViewGroup)
        {
            ViewGroup containerViewGroup = (ViewGroup) containerViewParent;

            ViewGroup.LayoutParams containerParams = containerViewGroup.getLayoutParams();
            if (containerParams != null)
            {
                containerParams.height = heightInPixels;
                containerViewGroup.setLayoutParams(containerParams);
                containerViewGroup.requestLayout();
            }
        }
    }

    /**
     * Inflates with attachToRoot true, so the found views live inside this layout. The departure
     * row gets its display type before its first redraw, and the initial height is applied last.
     */
    private void initViews()
    {
        View rootView = LayoutInflater.from(getContext()).inflate(
                R.layout.layout_main_activity_menu_select_addresses_view, this, true
        );

        addressesContainer = rootView.findViewById(R.id.addresses);
        departureAddressView = rootView.findViewById(R.id.departure_address_view);
        departureAddressView.setDisplayingType(AddressDisplayType.DEPARTURE);
        arrivalAddressViews = rootView.findViewById(R.id.arrival_address_views);

        refreshDepartureView(true);
        setupClickListeners();
        updateLayoutState();
    }

    private void setupClickListeners()
    {
        departureAddressView.setOnAddressClickListener(view -> onDepartureClicked(view));
        departureAddressView.setOnEntranceClickListener(view -> onEntranceClicked(view));
    }

    /**
     * Clears any arrival selection so only departure appears selected, notifies the listener, and
     * logs an analytics event with an empty bundle.
     */
    private void onDepartureClicked(View v)
    {
        refreshDepartureView(true);
        arrivalAddressViews.clearSelection();

        if (listener != null)
        {
            listener.onDepartureEdit();
        }

        AnalyticsTracker.getInstance().logEvent("on_departure_edit", new Bundle());
    }

    private void onEntranceClicked(View v)
    {
        if (listener != null)
        {
            listener.onEntranceClick();
        }
    }

    private void attachArrivalListener()
    {
        arrivalAddressViews.setListener(this);
    }

    private void detachArrivalListener()
    {
        arrivalAddressViews.setListener(null);
    }

    /**
     * Arrival is shown only when arrival addresses are enabled, the selected crew type is not
     * pre-order-only, it is not a scheduled type while super groups are on, and special transport
     * is inactive or its service unavailable. A null crew type counts as neither pre-order-only
     * nor scheduled. For example, active special transport with an available service gives false,
     * so the view collapses.
     */
    private boolean shouldShowArrival()
    {
        SpecialTransportOrderManager specialOrderManager = SpecialTransportOrderManager.getInstance();
        CrewType crewType = CrewManager.getInstance().getSelectedCrewType();

        boolean preOrderReserved = crewType != null && crewType.isPreOrderOnly();
        boolean currentOrderSchedule = crewType != null && crewType.isScheduled()
                && OrderManager.getInstance().isSuperGroupsEnabled();

        return OrderManager.getInstance().isArrivalAddressEnabled() &&
                !preOrderReserved &&
                !currentOrderSchedule &&
                (!specialOrderManager.isActive() || !specialOrderManager.isServiceAvailable());
    }

    /**
     * Mirror of collapseHeight at 120dp: this view is attached as the arrival listener before the
     * arrival row becomes visible.
     */
    private void expandHeight()
    {
        if (arrivalAddressViews != null)
        {
            arrivalAddressViews.setListener(this);
            arrivalAddressViews.setVisibility(VISIBLE);
        }

        if (addressesContainer != null)
        {
            ViewGroup.LayoutParams params = addressesContainer.getLayoutParams();
            params.height = ScreenUtils.dpToPx(120);
            addressesContainer.setLayoutParams(params);
        }

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null)
        {
            layoutParams.height = ScreenUtils.dpToPx(120);
            setLayoutParams(layoutParams);
            requestLayout();
        }

        ViewParent containerViewParent = getParent();
        if (containerViewParent instanceof ViewGroup)
        {
            ViewGroup containerViewGroup = (ViewGroup) containerViewParent;

            ViewGroup.LayoutParams containerParams = containerViewGroup.getLayoutParams();
            if (containerParams != null)
            {
                containerParams.height = ScreenUtils.dpToPx(120);
                containerViewGroup.setLayoutParams(containerParams);
                containerViewGroup.requestLayout();
            }
        }
    }

    /**
     * Animated path: it only asks the listener to animate when the measured height is below 120dp
     * while arrival should show, or above 60dp while it should not. A view already at its target
     * height triggers nothing. For example, at 60dp with arrival due, animateExpand runs from 60dp
     * to 120dp. The arrival listener is attached only when the expand animation ends and detached
     * when the collapse ends.
     */
    public void adjustHeight()
    {
        if (shouldShowArrival())
        {
            if (getMeasuredHeight() < ScreenUtils.dpToPx(120) && listener != null)
            {
                listener.animateExpand(
                        arrivalAddressViews,
                        addressesContainer,
                        this,
                        departureAddressView.getDividers(),
                        ScreenUtils.dpToPx(60),
                        ScreenUtils.dpToPx(120),
                        () -> attachArrivalListener()
                );
            }
        }
        else
        {
            if (getMeasuredHeight() > ScreenUtils.dpToPx(60) && listener != null)
            {
                listener.animateCollapse(
                        arrivalAddressViews,
                        addressesContainer,
                        this,
                        departureAddressView.getDividers(),
                        ScreenUtils.dpToPx(60),
                        () -> detachArrivalListener()
                );
            }
        }
    }

    @Override
    public void onAddressRemoved()
    {
        if (listener != null)
        {
            listener.onAddressesUpdated();
        }
    }

    /**
     * Redraws the departure row before reporting the change, so the listener sees current rows.
     */
    @Override
    public void onStopAdded()
    {
        refreshDepartureView(false);

        if (listener != null)
        {
            listener.onAddressChanged();
        }
    }

    /**
     * Kept in the animations flag this view inherits from ViewSwapLayout.
     */
    public void setCloseTransitionEnabled(boolean enabled)
    {
        setShouldUseAnimationsToReplaceViews(enabled);
    }

    /**
     * Same height choice as the first step of refreshView, without redrawing or measuring;
     * initViews uses it for the starting height.
     */
    public void updateLayoutState()
    {
        if (shouldShowArrival())
        {
            expandHeight();
        }
        else
        {
            collapseHeight();
        }
    }

    /**
     * Only SELECTING_DEPARTURE_ADDRESS targets the departure row; every other state, arrival
     * included, targets the arrival views.
     */
    public void setLoading(boolean isLoading)
    {
        if (displayingType.equals(AddressSelectionState.SELECTING_DEPARTURE_ADDRESS))
        {
            departureAddressView.setLoadingIndicator(isLoading);
        }
        else
        {
            arrivalAddressViews.setLoadingIndicator(isLoading);
        }
    }

    @Override
    public void onAddressEdit()
    {
        refreshDepartureView(false);

        if (listener != null)
        {
            listener.onArrivalEdit();
        }
    }

    @Override
    public void onEditRequested()
    {
        if (listener != null)
        {
            listener.onFocusLost();
        }
    }

    /**
     * Also sets the AddressManager selecting role, so an address picked elsewhere goes to the
     * matching role. Departure clears the arrival selection, and arrival selects the first arrival
     * entry if none is selected.
     */
    public void setDisplayingType(AddressSelectionState displayingType)
    {

        this.displayingType = displayingType;

        switch (displayingType)
        {
            case SELECTING_DEPARTURE_ADDRESS:
                AddressManager.getInstance().setSelectingRole(AddressRole.DEPARTURE);
                refreshDepartureView(true);
                arrivalAddressViews.clearSelection();
                break;

            case SELECTING_ARRIVAL_ADDRESS:
                AddressManager.getInstance().setSelectingRole(AddressRole.ARRIVAL);
                refreshDepartureView(false);
                arrivalAddressViews.selectFirstIfNone();
                break;

            default:
                // Any other state returns here, leaving the departure loading indicator as it is;
                // the two handled states switch it off below.
                return;
        }

        departureAddressView.setLoadingIndicator(false);
    }

    public void setListener(AddressSelectListener listener)
    {
        this.listener = listener;
    }

    /**
     * In animateExpand and animateCollapse, the end callback is what attaches or detaches the
     * arrival listener, so it has to be invoked when the animation finishes.
     */
    public interface AddressSelectListener
    {
        void onAddressChanged();

        void onFocusLost();

        void animateExpand(
                View arrival, View addresses, View addressSelectView,
                View[] dividers, int currentHeight, int targetHeight,
                CallbackUtils.EndCallback endCallback
        );

        void animateCollapse(
                View arrival, View addresses, View addressSelectView,
                View[] dividers, int targetHeight,
                CallbackUtils.EndCallback endCallback
        );

        void onEntranceClick();

        void onDepartureEdit();

        void onArrivalEdit();

        void onAddressesUpdated();

        void onArrivalAddressRequested();
    }
}
