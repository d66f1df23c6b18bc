/*
 * Shows a horizontal list of crew types, or of super groups, and turns a tap into a selection
 * stored in CrewManager. That selection also updates order state in OrderManager,
 * RequirementsManager and SpecialTransportOrderManager and sends analytics. getWorkingList decides
 * what the list holds, and it is reloaded on refreshView and after each debounced preliminary-info
 * event. Choosing an item smooth-scrolls to it; when scrolling comes to rest, its position passes
 * through a 250ms debounce that redraws the adapter. Both subscriptions are made in
 * onAttachedToWindow and cleared on detach, and the selectable and partialSelectable flags decide
 * which taps are accepted.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.animation.ViewUtils;
import ru.zenrenix.taxophone.view.adapters.CrewTypeAdapter2;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

public class CrewTypeSelectView extends BaseViewSwapLayout implements CrewTypeAdapter2.OnCrewTypeActionListener
{
    /**
     * Holds the attach-time subscriptions and the 300ms timer from setSelectedCrewType; clear()
     * disposes them all but leaves the container usable for the next attach.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Receives the position reached when a programmatic scroll ends; a PublishSubject does not
     * replay, so values sent with no subscriber are lost.
     */
    private final io.reactivex.subjects.PublishSubject<Integer> selectedPositionSubject = io.reactivex.subjects.PublishSubject.create();

    private RecyclerView recyclerView;
    private CrewTypeAdapter2 adapter;
    private CrewTypeSelectListener listener;
    /**
     * False until setSelectable(true), so taps are ignored by default.
     */
    private boolean selectable;
    private boolean partialSelectable;
    /**
     * First nonzero height recorded in onSizeChanged, or the value set explicitly;
     * updateLayoutHeight never goes below it.
     */
    private int viewOriginalHeight;

    public CrewTypeSelectView(Context context)
    {
        super(context);
        initView();
    }

    /**
     * With super groups on and a non-special super group selected, it scrolls to that group's
     * first child instead of the group itself.
     */
    private void selectDefaultCrewType()
    {
        CrewType crewTypeToSelect = CrewManager.getInstance().getSelectedCrewType();

        boolean needSelectFirstChildCrewType = OrderManager.getInstance().isSuperGroupsEnabled()
                && crewTypeToSelect != null
                && !crewTypeToSelect.isSpecialTransport()
                && crewTypeToSelect.getGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP;

        if (needSelectFirstChildCrewType)
        {
            crewTypeToSelect = CrewManager.getInstance().getFirstChild(crewTypeToSelect);
        }

        if (crewTypeToSelect != null)
        {
            scrollToCrewType(crewTypeToSelect);
        }
    }

    /**
     * The selection is stored before notifyDataSetChanged so the adapter redraws with the new
     * choice, and only then does the list scroll and the click get logged.
     */
    private void onCrewTypeChosen(CrewType crewType)
    {
        setSelectedCrewType(crewType);
        adapter.notifyDataSetChanged();
        scrollToCrewType(crewType);
        sendCrewGroupClick(crewType);
    }

    /**
     * The 1500ms debounce turns a burst of preliminary-info updates into a single reload, made
     * 1.5s after the last one. Results are delivered on the main thread because the reload touches
     * views, and errors go to the logger, which ends the subscription.
     */
    private void subscribeToPreliminaryInfo()
    {
        io.reactivex.disposables.Disposable disposable = OrderManager.getInstance()
                .getPreliminaryInfoObservable()
                .debounce(1500, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        orderPreliminaryInfo -> onPreliminaryInfo(orderPreliminaryInfo),
                        Logger.getInstance()::logException
                );

        disposables.add(disposable);
    }

    /**
     * Only the last position in a quick series of scroll ends triggers the redraw, 250ms after it
     * arrives.
     */
    private void subscribeToSelectionDebounce()
    {
        io.reactivex.disposables.Disposable disposable = selectedPositionSubject
                .debounce(250, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(
                        integer -> onSelectionDebounced(integer)
                )
                .subscribe();

        disposables.add(disposable);
    }

    /**
     * Finds the item whose group id matches, using count as the not-found value. For example, a
     * list of 4 with no match leaves foundPosition at 4 and returns without scrolling.
     */
    private void scrollToCrewType(CrewType crewType)
    {
        List<CrewType> crewTypes = getWorkingList();

        if (crewTypes == null || crewTypes.isEmpty())
        {
            return;
        }

        final int count = crewTypes.size();
        int foundPosition = count;
        for (int i = 0; i < count; i++)
        {
            CrewType item = crewTypes.get(i);
            if (item != null && item.getGroupId().equals(crewType.getGroupId()))
            {
                foundPosition = i;
                break;
            }
        }

        if (foundPosition == count)
        {
            return;
        }

        final int finalInitialPosition = foundPosition;
        // A one-shot listener is added before scrolling starts, so it sees this scroll come to
        // rest.
        recyclerView.addOnScrollListener(createScrollListener(finalInitialPosition));

        recyclerView.smoothScrollToPosition(foundPosition);
    }

    /**
     * A null working list, when neither super groups nor the crew types list is enabled, becomes
     * an empty list so the adapter shows nothing. The default selection is then scrolled to again.
     */
    private void reloadCrewTypes()
    {
        List<CrewType> crewTypes = getWorkingList();

        if (crewTypes != null)
        {
            adapter.setCrewTypes(crewTypes);
        }
        else
        {
            adapter.setCrewTypes(new ArrayList<>());
        }

        selectDefaultCrewType();
    }

    /**
     * The listener removes itself the first time scrolling comes to rest and emits the target
     * position, so each scrollToCrewType call leaves no listener behind.
     */
    private RecyclerView.OnScrollListener createScrollListener(
            int finalInitialPosition)
    {
        return new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    CrewTypeSelectView.this.recyclerView.removeOnScrollListener(this);
                    selectedPositionSubject.onNext(finalInitialPosition);
                }
            }
        };
    }

    /**
     * When the crew types list is enabled or the type is special transport, the tapped item is
     * used as is. Otherwise the item is treated as a super group. The current selection is kept if
     * its super group id string equals the tapped group id; for example, tapped group 7 and a
     * selected type with super group id "7" keep that type. If not, the group's first child is
     * used, and the group itself if it has no children.
     */
    private CrewType resolveCrewType(CrewType crewType)
    {
        boolean canSkip = OrderManager.getInstance().isCrewTypesListEnabled() || crewType.isSpecialTransport();
        if (canSkip)
        {
            return crewType;
        }

        CrewType base = CrewManager.getInstance().getSelectedCrewType();

        boolean sameBase = base != null
                && base.hasSuperGroup()
                && base.getSuperGroupId() != null
                && base.getSuperGroupId().equals(String.valueOf(crewType.getGroupId()));

        if (sameBase)
        {
            return base;
        }

        List<CrewType> children = CrewManager.getInstance().getChildren(crewType);

        if (children.isEmpty())
        {
            return crewType;
        }

        CrewType child = children.get(0);
        return child != null ? child : crewType;
    }

    private void initView()
    {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_crew_type_view_new, this, true);
        recyclerView = view.findViewById(R.id.recycler);

        setupRecycler();

        // Told once the view is attached: the constructor returns before a listener can be set.
        post(() ->
        {
            if (listener != null)
            {
                listener.onLoaded();
            }
        });
    }

    private void setupRecycler()
    {
        adapter = new CrewTypeAdapter2();

        CustomLayoutManager customLayoutManager = new CustomLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(customLayoutManager);
        recyclerView.setAdapter(adapter);

        adapter.setListener(this);
    }

    private void notifyInitialSelection() throws Exception
    {
        listener.onLoadingChanged(true);
    }

    /**
     * Applies a new crew type and the order-state changes that follow from it, then notifies the
     * listener once at the end.
     */
    private void setSelectedCrewType(CrewType newCrewType)
    {
        CrewType prevCrewType = CrewManager.getInstance().getSelectedCrewType();

        if (OrderManager.getInstance().isSuperGroupsEnabled())
        {
            newCrewType = resolveCrewType(newCrewType);
        }

        // Requirements are cleared whenever the type actually changes.
        if (prevCrewType != null && newCrewType != null && !prevCrewType.equals(newCrewType))
        {
            RequirementsManager.getInstance().clearSelected();
            RequirementsManager.getInstance().setSelectedRequirements(null);
        }

        if (newCrewType != null)
        {
            boolean sameSuperGroup = newCrewType.hasSuperGroup() && newCrewType.getSuperGroupId() != null
                    && !newCrewType.getSuperGroupId().isEmpty();

            if (sameSuperGroup
                    && prevCrewType != null
                    && prevCrewType.hasSuperGroup()
                    && prevCrewType.getSuperGroupId() != null
                    && !prevCrewType.getSuperGroupId().isEmpty()
                    && newCrewType.getSuperGroupId().equals(prevCrewType.getSuperGroupId()))
            {
                // empty
            }

            // A null new type leaves CrewManager unchanged, but below it still sets special
            // transport inactive and pre-order-only off.
            CrewManager.getInstance().setSelectedCrewType(newCrewType);
        }

        // The analytics flag is true only when both types exist and their categories differ.
        boolean shouldSetIdleTime = prevCrewType != null
                && newCrewType != null
                && !prevCrewType.getCategory().equals(newCrewType.getCategory());

        AnalyticsTracker.getInstance().setEventFlag(shouldSetIdleTime);

        SpecialTransportOrderManager.getInstance().setActive(newCrewType != null && newCrewType.isSpecialTransport());

        if (prevCrewType != null && newCrewType != null)
        {
            // True when exactly one of the two types is special transport.
            if ((prevCrewType.isSpecialTransport() && !newCrewType.isSpecialTransport())
                    || (!prevCrewType.isSpecialTransport() && newCrewType.isSpecialTransport()))
            {
                // Moving into or out of special transport forces a recalculation and marks the
                // pre-order time as modified and set to now.
                OrderManager.getInstance().setNeedRecalculation(true);

                OrderManager.getInstance().getPreOrderTime().setModified(true);
                OrderManager.getInstance().getPreOrderTime().setDate(new Date());

                if (prevCrewType.isSpecialTransport() && newCrewType.isRegular()
                        || prevCrewType.isRegular() && newCrewType.isSpecialTransport())
                {
                    OrderManager.getInstance().setNeedUpdate(true);
                }

                // When arrival addresses or preliminary cost are enabled, the listener gets
                // onLoadingChanged(false) now and onLoadingChanged(true) 300ms later on the main
                // thread.
                if (hasPendingOrder())
                {
                    if (listener != null)
                    {
                        listener.onLoadingChanged(false);

                        io.reactivex.disposables.Disposable disposable = io.reactivex.Completable
                                .timer(300, TimeUnit.MILLISECONDS)
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe(
                                        () -> notifyInitialSelection(),
                                        Logger.getInstance()::logException
                                );

                        disposables.add(disposable);
                    }
                }
            }
            else
            {
                // Within the same transport kind, a recalculation is needed only when one type
                // affects cost and the other does not.
                if ((prevCrewType.affectsCost() && !newCrewType.affectsCost())
                        || (!prevCrewType.affectsCost() && newCrewType.affectsCost()))
                {
                    OrderManager.getInstance().setNeedRecalculation(true);
                }
            }
        }

        boolean preOrdered = newCrewType != null && newCrewType.isPreOrderOnly();
        OrderManager.getInstance().setPreOrderOnly(preOrdered);
        // Pre-order-only and scheduled types both clear the arrival addresses and reset the
        // pre-order time.
        boolean shouldUpdateCanAutoCalc = preOrdered || (newCrewType != null && newCrewType.isScheduled());
        if (shouldUpdateCanAutoCalc)
        {
            OrderManager.getInstance().clearArrivalAddresses();
            OrderManager.getInstance().getPreOrderTime().reset();
        }

        if (listener != null)
        {
            listener.onSelectionChanged();
        }
    }

    private void onPreliminaryInfo(OrderPreliminaryInfo orderPreliminaryInfo) throws Exception
    {
        // A null info value is ignored; any non-null value reloads the list.
        if (orderPreliminaryInfo != null)
        {
            reloadCrewTypes();
        }
    }

    /**
     * Redraws the whole adapter once the debounced scroll position arrives.
     */
    private void onSelectionDebounced(Integer itemPosition) throws Exception
    {
        adapter.notifyDataSetChanged();
    }

    /**
     * True when arrival addresses or preliminary cost are enabled in OrderManager.
     */
    private boolean hasPendingOrder()
    {
        boolean hasCurrentOrder = OrderManager.getInstance().isArrivalAddressEnabled();
        boolean hasPreOrder = OrderManager.getInstance().isPreliminaryCostEnabled();

        return hasCurrentOrder || hasPreOrder;
    }

    private void sendCrewGroupClick(CrewType crewType)
    {
        Bundle bundle = new Bundle();
        bundle.putString("crew_group", String.valueOf(crewType.getGroupId()));

        AnalyticsTracker.getInstance().logEvent("on_crew_group_click", bundle);
    }

    public void sendCrewGroupDoubleClick()
    {
        Bundle bundle = new Bundle();
        AnalyticsTracker.getInstance().logEvent("on_crew_group_double_click", bundle);
    }

    public void refreshCrewTypes()
    {
        reloadCrewTypes();
    }

    /**
     * Uses the larger of the value ViewUtils.measureHeight returns and the original height; for
     * example, 300 measured with 400 original gives 400.
     */
    public void updateLayoutHeight()
    {
        LinearLayout rootLayout = findViewById(R.id.root);
        ViewGroup.LayoutParams layoutParams = rootLayout.getLayoutParams();

        layoutParams.height = Math.max(ViewUtils.measureHeight(this), getViewOriginalHeight());

        rootLayout.setLayoutParams(layoutParams);
        rootLayout.requestLayout();
    }

    /**
     * Taps are dropped until the view is selectable. In partial mode, special transport, scheduled
     * and pre-order-only types are refused as well.
     */
    @Override
    public void onCrewTypeSelected(CrewType crewType)
    {
        if (!selectable || crewType == null)
        {
            return;
        }

        if (partialSelectable && (crewType.isSpecialTransport() || crewType.isScheduled() || crewType.isPreOrderOnly()))
        {
            return;
        }

        onCrewTypeChosen(crewType);
    }

    public int getViewOriginalHeight()
    {
        return viewOriginalHeight;
    }

    /**
     * Super groups take precedence over the crew types list; null is returned when neither option
     * is enabled.
     */
    public List<CrewType> getWorkingList()
    {
        if (OrderManager.getInstance().isSuperGroupsEnabled())
        {
            return CrewManager.getInstance().getSuperGroups();
        }
        else
        {
            if (OrderManager.getInstance().isCrewTypesListEnabled())
            {
                return CrewManager.getInstance().getCrewTypes(true, true);
            }
        }

        return null;
    }

    @Override
    public void refreshView()
    {
        reloadCrewTypes();
    }

    /**
     * A tap on the already selected item is reported to the listener as a double click, except in
     * partial mode.
     */
    @Override
    public void onCrewTypeDeselected(CrewType item)
    {
        if (!selectable)
        {
            return;
        }

        if (listener != null && !partialSelectable)
        {
            listener.onCrewTypeDoubleClick(item);
            sendCrewGroupDoubleClick();
        }
    }

    public void refresh()
    {
        refreshView();
    }

    public void refreshAdapter()
    {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The selection and preliminary-info subscriptions are created on each attach.
        // onDetachedFromWindow disposes everything held in disposables.
        subscribeToSelectionDebounce();
        subscribeToPreliminaryInfo();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        disposeSubscriptions();
        super.onDetachedFromWindow();
    }

    /**
     * Only the first time this runs with no height recorded is the height kept; later size changes
     * are ignored. If getHeight() is still 0, the next size change tries again.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        if (viewOriginalHeight != 0)
        {
            return;
        }
        viewOriginalHeight = getHeight();
    }

    public void setListener(CrewTypeSelectListener listener)
    {
        this.listener = listener;
    }

    /**
     * Also turns the adapter's own selection on or off to match.
     */
    public void setPartialSelectable(boolean partialSelectable)
    {
        adapter.setSelectionEnabled(partialSelectable);
        this.partialSelectable = partialSelectable;
    }

    public void setSelectable(boolean selectable)
    {
        this.selectable = selectable;
    }

    public void setViewOriginalHeight(int viewOriginalHeight)
    {
        this.viewOriginalHeight = viewOriginalHeight;
    }

    /**
     * Clearing here also cancels a pending 300ms loading timer from setSelectedCrewType.
     */
    public void disposeSubscriptions()
    {
        disposables.clear();
    }

    public interface CrewTypeSelectListener
    {
        void onSelectionChanged();

        void onLoaded();

        void onLoadingChanged(boolean resetPreOrderTime);

        void onCrewTypeDoubleClick(CrewType item);
    }
}
