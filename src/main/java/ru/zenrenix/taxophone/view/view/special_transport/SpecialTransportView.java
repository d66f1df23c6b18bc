/*
 * Shows the extras of the current special-transport order from SpecialTransportOrderManager as a
 * list, with a progress bar while a reload runs and an availability block with a time button while
 * the order is not ready. refreshView subscribes once to the manager's order subject, reloads the
 * order and sets the host's action state. Each emission from that subject opens
 * ParamsChangedDialog, whose callback restores the saved date and time zone. Removing a row's
 * extra triggers a reload; selecting a row hands it to the Listener and moves on to work-time
 * selection. All subscriptions live in one CompositeDisposable that is cleared on detach.
 */
package ru.zenrenix.taxophone.view.view.special_transport;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.ui.dialogs.ParamsChangedDialog;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDetails;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderExtra;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderParams;
import ru.zenrenix.taxophone.core.time.DateFormatter;
import ru.zenrenix.taxophone.core.time.models.Address;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.view.adapters.TechAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.order_edit_state.OrderEditState;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;

public class SpecialTransportView
        extends BaseViewSwapLayout
        implements TechAdapter.Listener, ParamsChangedDialog.Listener {

    /**
     * Holds the reload subscriptions and the order-change subscription, so clearing it on detach
     * stops every callback that would touch these views.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    private RecyclerView techRecycler;
    private TechAdapter techAdapter;
    private Group availabilityGroup;
    private ProgressBar progressBar;
    private Button timeButton;
    private ConstraintLayout rootView;
    private View tabView;
    private Listener listener;

    private ParamsChangedDialog paramsDialog;
    /**
     * Also added to disposables; kept on its own so subscribeToOrderChanges can tell whether a
     * live subscription already exists.
     */
    private io.reactivex.disposables.Disposable orderChangesDisposable;

    public SpecialTransportView(Context context) {
        super(context);
        init();
    }

    /**
     * Order matters: bindViews must set progressBar before tintProgressBar uses it, initAdapter
     * must create techAdapter before initTechList attaches it, and initTabs sets tabView, which
     * updateTabSubtitle reads.
     */
    private void init() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_special_transport_list_view, this, true);

        bindViews(rootView);
        tintProgressBar();

        initTabs();
        initAdapter();
        initTechList();
        initParamsDialog();
    }

    private void tintProgressBar() {
        // Runs only below Lollipop, where the indeterminate drawable is tinted with the accent
        // colour by hand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = progressBar.getIndeterminateDrawable();

            if (drawable != null) {
                drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accent), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void initAdapter() {
        techAdapter = new TechAdapter();
        techAdapter.setListener(this);
    }


    /**
     * Marks the manager pending before checking for an order. With no current order it stops
     * there. When the order has extras and a tech is given, that extra is removed and the list
     * reloads with progress shown; with an empty extras list nothing else happens.
     */
    @Override
    public void onTechChosen(final OrderExtra orderTech) {
        SpecialTransportOrderManager manager = SpecialTransportOrderManager.getInstance();
        manager.setPending(true);

        OrderDetails orderDetails = manager.getCurrentOrder();
        if (orderDetails == null) {
            return;
        }

        if (!orderDetails.getExtras().isEmpty() && orderTech != null) {
            manager.removeExtra(orderTech);

            showProgress();
            reloadOrder();
        }
    }

    /**
     * Animates only while the view is shown; beginDelayedTransition animates the changes made to
     * rootView in the same frame, such as the list and availability updates in onOrderLoaded.
     */
    private void animateLayoutChange() {
        if (isShown()) {
            TransitionSet transition = new androidx.transition.AutoTransition();
            transition.setDuration(getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));
            transition.setInterpolator(new AccelerateDecelerateInterpolator());
            TransitionManager.beginDelayedTransition(rootView, transition);
        }
    }

    /**
     * If hasTechs is true, the order stream is read on the io scheduler and handled on the main
     * thread. Otherwise the list is emptied, the order is reset to its empty state and the action
     * is enabled. The else branch is reached only when a current order exists, so resetOrder can
     * use it directly.
     */
    private void reloadOrder() {
        if (hasTechs()) {
            availabilityGroup.setVisibility(GONE);

            disposables.add(SpecialTransportOrderManager.getInstance()
                    .getCurrentOrderStream()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            this::onOrderReceived,
                            this::handleLoadError
                    ));
        } else {
            availabilityGroup.setVisibility(GONE);
            progressBar.setVisibility(GONE);

            setTechs(null);

            resetOrder();

            if (listener != null) {
                listener.setActionEnabled(true);
            }
        }
    }

    /**
     * False only when an order exists, the manager is pending and the order has no extras.
     * Example: no order gives true; a pending order with two extras gives true; a pending order
     * with zero extras gives false.
     */
    private boolean hasTechs() {
        SpecialTransportOrderManager manager = SpecialTransportOrderManager.getInstance();
        OrderDetails orderDetails = manager.getCurrentOrder();

        return orderDetails == null || !manager.isPending() || !orderDetails.getExtras().isEmpty();
    }

    /**
     * Runs on the main thread because of observeOn in reloadOrder.
     */
    private void onOrderReceived(OrderDetails orderDetails) throws Exception {
        applyOrderState(orderDetails);
        onOrderLoaded(orderDetails);
    }

    /**
     * With a null order (the error path) only the progress bar is hidden, and the action state is
     * left as it was.
     */
    private void applyOrderState(OrderDetails orderDetails) {
        if (listener != null && orderDetails != null) {
            listener.setActionEnabled(orderDetails.isReady());
        }

        progressBar.setVisibility(GONE);
    }

    /**
     * The order comes from an RxJava stream, which cannot emit null, so getExtras is called
     * without a null check.
     */
    private void onOrderLoaded(OrderDetails orderDetails) {
        animateLayoutChange();

        setTechs(orderDetails.getExtras());
        updateAvailability(orderDetails);
    }

    /**
     * inflate with attachToRoot set returns this view, so the lookups on rootView and on this
     * search the same tree. The availability group starts hidden.
     */
    private void bindViews(View rootView) {
        this.rootView = findViewById(R.id.root_view);

        timeButton = rootView.findViewById(R.id.tech_availability_time);
        progressBar = rootView.findViewById(R.id.load_progressbar);
        techRecycler = findViewById(R.id.tech_list_recycler);
        availabilityGroup = findViewById(R.id.available_status_view_group);
        availabilityGroup.setVisibility(GONE);
    }

    /**
     * Subscribes before reloading so that changes made during the reload are seen. With no techs
     * the action is enabled. Otherwise it is enabled only when the order is ready and has at least
     * one extra, and disabled when there is no order. The asynchronous result can later change
     * this again through applyOrderState, which looks only at isReady.
     */
    @Override
    protected void refreshView() {
        subscribeToOrderChanges();

        showProgress();
        reloadOrder();
        updateTabSubtitle();

        if (listener != null) {
            if (!hasTechs()) {
                listener.setActionEnabled(true);
                return;
            }

            OrderDetails orderDetails = SpecialTransportOrderManager.getInstance().getCurrentOrder();

            if (orderDetails != null) {
                List<OrderExtra> orderExtras = orderDetails.getExtras();
                listener.setActionEnabled(orderDetails.isReady() && !orderExtras.isEmpty());
            } else {
                listener.setActionEnabled(false);
            }
        }
    }

    /**
     * Re-enables the action so the host is not left disabled after this view leaves, and clears
     * Glide's memory cache along with the list.
     */
    @Override
    protected void onDetachedFromWindow() {
        disposables.clear();
        setTechs(new ArrayList<>());

        com.bumptech.glide.Glide.get(getContext()).clearMemory();

        if (listener != null) {
            listener.setActionEnabled(true);
        }

        super.onDetachedFromWindow();
    }

    /**
     * On regaining focus, for example after the dialog closes, applies the same
     * ready-and-has-extras rule as refreshView. It leaves the state unchanged when there is no
     * order.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus) {
            OrderDetails currentOrder = SpecialTransportOrderManager.getInstance().getCurrentOrder();

            if (currentOrder != null && listener != null) {
                List<OrderExtra> orderExtras = currentOrder.getExtras();
                listener.setActionEnabled(currentOrder.isReady() && !orderExtras.isEmpty());
            }
        }
    }

    /**
     * Consumes back only when a listener is set and the view is laid out, returning to request
     * selection.
     */
    public boolean handleBack() {
        if (listener != null && isViewLaidOut()) {
            listener.onCrewItemSelected(OrderEditState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        }

        return false;
    }

    public void showAndReload() {
        showProgress();
        reloadOrder();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The order time is accepted only inside the inclusive pre-order window from getMinDate to
     * getMaxDate(false). Then it is written to the draft, the subtitle is refreshed, the extras
     * are cleared and the order reloads. Out-of-range times do nothing, and an
     * IllegalArgumentException from getOrderCalendar is only logged.
     */
    private void onTimeClicked(OrderDetails orderDetails, View view) {
        try {
            Calendar orderCalendar = getOrderCalendar(orderDetails);

            Calendar minTime = MenuSelectPreOrderView.PreOrderRange.getMinDate();
            Calendar maxTime = MenuSelectPreOrderView.PreOrderRange.getMaxDate(false);

            if (orderCalendar != null && orderCalendar.compareTo(minTime) >= 0 && orderCalendar.compareTo(maxTime) <= 0) {
                OrderManager.getInstance().getOrderDraft().setDate(orderCalendar.getTime());
                updateTabSubtitle();
                SpecialTransportOrderManager.getInstance().clearExtras();
                reloadOrder();
            }
        } catch (IllegalArgumentException e) {
            Logger.getInstance().logException(e);
        }
    }

    /**
     * An offset of 0 is treated as absent, so it never overwrites the service time zone. Example:
     * offset 180 sets the selected service's time zone to 180. The time is copied to the draft
     * only when the order has a parseable time string.
     */
    private void restoreSavedDateTime() {
        SpecialTransportOrderManager stoManager = SpecialTransportOrderManager.getInstance();
        OrderManager orderManager = OrderManager.getInstance();

        OrderDetails order = stoManager.getCurrentOrder();
        if (order != null) {
            Calendar orderTime = order.getTimeString() != null ? DateUtils.parseCalendar(order.getTimeString()) : null;
            Integer orderOffset = order.getOffset() != 0 ? order.getOffset() : null;

            if (orderTime != null) {
                orderManager.getOrderDraft().setDate(orderTime.getTime());
            }

            OrderParams selectedService = stoManager.getSelectedService();
            if (orderOffset != null && selectedService != null) {
                selectedService.setTimeZone(orderOffset);
            }
        }
    }

    /**
     * Hidden when there is no order or the order is ready. It is shown only when a departure name
     * exists; otherwise its visibility stays as reloadOrder left it.
     */
    private void updateAvailability(OrderDetails orderDetails) {
        if (orderDetails == null || orderDetails.isReady()) {
            availabilityGroup.setVisibility(GONE);
            return;
        }

        if (!TextUtils.isEmpty(orderDetails.getDepartureName())) {
            availabilityGroup.setVisibility(VISIBLE);

            showTechAvailabilityMessages();
            bindOrderTime(orderDetails);
        }
    }

    private void showTechAvailabilityMessages() {
        ((TextView) findViewById(R.id.tech_availability_msg)).setText(R.string.
                special_transport_create_order_tech_availability_msg);
        ((TextView) findViewById(R.id.tech_availability_comment)).setText(R.string.
                special_transport_create_order_tech_availability_comment);
    }

    private void bindOrderTime(OrderDetails orderDetails) {
        timeButton.setText(formatOrderTime(orderDetails));
        timeButton.setOnClickListener(v -> onTimeClicked(orderDetails, v));
    }

    /**
     * Returns an empty string for a null order, for no selected service, or when getOrderCalendar
     * throws IllegalArgumentException.
     */
    private String formatOrderTime(OrderDetails orderDetails) {
        if (orderDetails == null) {
            return "";
        }

        try {
            Calendar orderCalendar = getOrderCalendar(orderDetails);

            // Time zone of the selected service
            SpecialTransportOrderManager orderManager = SpecialTransportOrderManager.getInstance();
            OrderParams params = orderManager.getSelectedService();
            if (params == null) {
                return "";
            }

            int timeZone = params.getTimeZone();

            return DateUtils.formatDate(orderCalendar.getTime(), timeZone, false);
        } catch (IllegalArgumentException e) {
            Logger.getInstance().logException(e);
            return "";
        }
    }

    /**
     * When the draft's address differs from the order's, the calendar is shifted by the draft's
     * offset minus the order's offset, in minutes. Example: draft offset 180 and order offset 120
     * shift the time by +60 minutes. Both branches return the same object.
     */
    private Calendar getOrderCalendar(OrderDetails orderDetails) throws IllegalArgumentException {
        Calendar orderCalendar = orderDetails.getCalendar();

        Address orderAddress = orderDetails.getAddress();
        Address departureAddress = OrderManager.getInstance().getOrderDraft().getAddress();

        if (!departureAddress.equals(orderAddress)) {
            orderCalendar.add(Calendar.MINUTE, departureAddress.getOffsetMinutes() - orderAddress.getOffsetMinutes());
            return orderCalendar;
        }

        return orderCalendar;
    }

    private void showProgress() {
        progressBar.setVisibility(VISIBLE);
    }

    /**
     * Expects a current order; it is reached only from reloadOrder's else branch, where hasTechs
     * guarantees one.
     */
    private void resetOrder() {
        SpecialTransportOrderManager manager = SpecialTransportOrderManager.getInstance();
        OrderDetails orderDetails = manager.getCurrentOrder();

        orderDetails.setEmptyState(true);
        orderDetails.setExtras(new ArrayList<>());

        orderDetails.notifyChanged();
    }

    /**
     * Writes into the custom tab created in initTabs, using the draft's date as formatted by
     * getDateTimeString.
     */
    private void updateTabSubtitle() {
        ((TextView) tabView.findViewById(R.id.tab_subtitle)).setText(DateUtils.formatSubtitle(getDateTimeString()));
    }

    private void logError(Throwable throwable) {
        Logger.getInstance().logException(throwable);
    }

    /**
     * Hides the progress bar through applyOrderState(null) and logs the failure, leaving the list
     * and the action state as they were.
     */
    private void handleLoadError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
        applyOrderState(null);
        logError(throwable);
    }

    /**
     * The guard keeps repeated refreshView calls from stacking subscriptions. After detach clears
     * disposables, this disposable reads as disposed, so the next refresh subscribes again.
     */
    private void subscribeToOrderChanges() {
        if (orderChangesDisposable != null && !orderChangesDisposable.isDisposed()) {
            return;
        }
        orderChangesDisposable = SpecialTransportOrderManager.getInstance().getOrderSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        orderDetails -> onParamsChanged(orderDetails),
                        Logger.getInstance()::logException
                );
        disposables.add(orderChangesDisposable);
    }

    /**
     * Every emission opens the dialog, whatever the order's content.
     */
    private void onParamsChanged(OrderDetails orderDetails) throws Exception {
        showParamsChangedDialog();
    }

    /**
     * Needs an AppCompatActivity for its fragment manager. It is skipped while the dialog reports
     * showing or is already added, so rapid emissions do not stack dialogs.
     */
    private void showParamsChangedDialog() {
        if (getContext() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getContext();
            if (paramsDialog != null && !paramsDialog.isShowing()
                    && !paramsDialog.isAdded()) {
                paramsDialog.show(activity.getSupportFragmentManager(), "REQUEST_PARAM_CHANGED_DIALOG_TAG");
            }
        }
    }

    private void refreshSubtitle() {
        updateTabSubtitle();
    }

    /**
     * Not cancelable, so the user leaves it only through its own controls; its result arrives in
     * onOrderDataUpdated.
     */
    private void initParamsDialog() {
        paramsDialog = new ParamsChangedDialog();
        paramsDialog.setCancelable(false);
        paramsDialog.setListener(this);
    }

    /**
     * Restores the date and time zone from the current order first, so that the subtitle is
     * rebuilt from those values.
     */
    @Override
    public void onOrderDataUpdated() {
        restoreSavedDateTime();
        refreshSubtitle();
    }

    private void initTechList() {
        techRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        techRecycler.setAdapter(techAdapter);
    }

    /**
     * The touch listener returns true, so the single header tab consumes every touch and cannot be
     * pressed. tabView is kept for later subtitle updates.
     */
    private void initTabs() {
        TabLayout tabLayout = findViewById(R.id.header_tab);
        tabLayout.setOnTouchListener((v, event) -> true);

        TabLayout.Tab tab = tabLayout.newTab();

        tabView = LayoutInflater.from(getContext()).inflate(R.layout.layout_cutsom_tab, null);
        TextView tabTitle = tabView.findViewById(R.id.tab_title);
        tabTitle.setText(R.string.special_transport_create_order_header_title);

        tab.setCustomView(tabView);
        tabLayout.addTab(tab);
    }

    /**
     * Returns an empty string when the draft has no date or no service is selected. Otherwise it
     * converts the date to a calendar for the draft's address and formats it with the service's
     * time zone.
     */
    private String getDateTimeString() {
        Date date = OrderManager.getInstance().getOrderDraft().getDate();

        if (date == null) {
            return "";
        }

        OrderParams params = SpecialTransportOrderManager.getInstance().getSelectedService();
        if (params == null) {
            return "";
        }

        Address draftAddress = OrderManager.getInstance().getOrderDraft().getAddress();
        int timeZone = params.getTimeZone();
        Calendar calendar = DateFormatter.getInstance().toCalendar(date, draftAddress);

        return DateUtils.formatDate(calendar.getTime(), timeZone, true);
    }

    /**
     * Replaces the adapter's items, which may be null from reloadOrder, and refreshes the whole
     * list.
     */
    private void setTechs(List<OrderExtra> orderExtras) {
        techAdapter.setItems(orderExtras);
        techAdapter.notifyDataSetChanged();
    }

    /**
     * Without a listener a selection has no effect. Otherwise the tech is handed over, then the
     * flow moves to work-time selection.
     */
    @Override
    public void onTechSelected(OrderExtra orderTech) {
        if (listener != null) {
            listener.onTechSelected(orderTech);
            listener.onCrewItemSelected(OrderEditState.SELECTING_WORK_TIME);
        }
    }

    /**
     * The host receives selected techs, enable state for its action button and the edit step to
     * switch to.
     */
    public interface Listener {

        void onTechSelected(OrderExtra orderTech);

        void setActionEnabled(boolean isEnabled);

        void onCrewItemSelected(OrderEditState state);

    }

}
