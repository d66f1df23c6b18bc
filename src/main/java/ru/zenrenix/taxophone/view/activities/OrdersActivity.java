/*
 * Shows the client's orders as a list or, when special transport is available and crew types
 * exist, as two tabs: bundles and orders. onCreate reads the caller's class name and picks the
 * starting list mode from the bundle count. It then builds the tabs, top bar and footer and calls
 * loadCurrentList, which subscribes to the matching RxJava stream. Each stream fills in status or
 * calculation text on an io thread and hands a sorted list to showBundles or showOrders on the
 * main thread. The fields listMode, clickEnabled, the two adapters and the shared item decoration
 * tie tab switching, loading and the click handlers together. Handlers that leave start another
 * activity and finish this one, and onDestroy disposes the open subscriptions.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.analytics.events.ActivityNames;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.core.time.DateFormatter;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.core.app.AppRepository;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.DraftOrderItem;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleComparator;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleDetails;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.view.activities.base.AppRestartActivity;
import ru.zenrenix.taxophone.view.adapters.BundlesAdapter;
import ru.zenrenix.taxophone.view.adapters.ItemDecorations;
import ru.zenrenix.taxophone.view.adapters.OrdersAdapter;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType;

public class OrdersActivity extends ru.zenrenix.taxophone.view.activities.base.AppRestartActivity
        implements TabLayout.OnTabSelectedListener
{
    /**
     * Custom tab views in the order they were added: index 0 is the bundles tab and index 1 the
     * orders tab. The list stays empty when setupTabs hides the tab layout, and the counter
     * updates return early in that case.
     */
    private final List<View> tabViews = new ArrayList<>();
    /**
     * Backing list for the orders adapter, including a trailing draft item when one was appended.
     * onOrderClick reads it by adapter position, so it must hold the same items in the same order
     * as the adapter.
     */
    private final List<OrderItem> orders = new ArrayList<>();
    /**
     * Sorted copy of the last non-empty bundle list shown. onBundleClick reads it by adapter
     * position.
     */
    private final List<OrderBundle> bundles = new ArrayList<>();
    /**
     * One decoration instance shared by both lists. The setup methods remove it before adding it
     * again, so switching tabs never leaves it attached twice.
     */
    private ItemDecorations.SpacingItemDecoration itemDecoration;
    /**
     * Live orders subscription. While it is not disposed, loadOrders does not subscribe again.
     * Selecting the bundles tab disposes it and sets it to null.
     */
    private io.reactivex.disposables.Disposable ordersDisposable;
    private OrdersAdapter ordersAdapter;
    /**
     * Live bundles subscription. It is guarded the same way in loadBundles and disposed when the
     * orders tab is selected.
     */
    private io.reactivex.disposables.Disposable bundlesDisposable;
    private BundlesAdapter bundlesAdapter;
    /**
     * Details request started by a bundle tap. Only onDestroy disposes it.
     */
    private io.reactivex.disposables.Disposable bundleClickDisposable;
    /**
     * Turned off by the first click that starts leaving the screen, so repeated taps do not start
     * a second navigation. It is turned back on only when a bundle click does not lead away.
     */
    private boolean clickEnabled = true;
    private ProgressBar progressBar;
    private TextView emptyView;
    private RecyclerView recyclerView;
    private TabLayout tabLayout;
    private FooterButtonView footerButton;
    /**
     * Simple class name of the activity that called start, read from the "class_name" extra. It
     * stays null if the extra is missing.
     */
    private String callerClassName;
    /**
     * Set by resolveListMode during creation and afterwards only by tab selection.
     */
    private OrderListMode listMode;

    /**
     * Runs each bundle through fillBundleStatus on an io thread and collects the results into one
     * list. Each list the bundle stream emits therefore becomes one list with statuses filled in.
     * Empty input gives an empty list.
     */
    private org.reactivestreams.Publisher<List<OrderBundle>> fetchBundleOrders(List<OrderBundle> bundles)
            throws Exception
    {
        return Flowable.fromIterable(bundles)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(bundle -> fillBundleForActivity(this, bundle))
                .toList()
                .toFlowable();
    }

    /**
     * Main-thread consumer of the bundle stream. It refreshes the bundles tab counter before the
     * empty check, so the count updates even when there is nothing to show. On null or empty input
     * it only hides the list: this.bundles and the adapter keep their previous contents.
     */
    private void showBundles(List<OrderBundle> bundles)
            throws Exception
    {
        updateOrdersCounter();
        progressBar.setVisibility(View.GONE);

        if(bundles == null || bundles.isEmpty())
        {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }

        // Sorted in place before copying, so this.bundles and the adapter see the same order and
        // click positions match the displayed rows.
        Collections.sort(bundles, new BundleComparator());

        this.bundles.clear();
        this.bundles.addAll(bundles);
        bundlesAdapter.setBundles(bundles);
        bundlesAdapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Error consumer of the bundle stream. After an error the subscription has ended, so
     * bundlesDisposable reports disposed and a later loadBundles subscribes again.
     */
    private void showBundlesError(Throwable error)
            throws Exception
    {
        Logger.getInstance().logException(error);
        recyclerView.setVisibility(View.GONE);
        emptyView.setText(R.string.orders_activity_empty_bundles_list);
        emptyView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Same shape as fetchBundleOrders, but runs each order through fillOrderStatus.
     */
    private org.reactivestreams.Publisher<List<Order>> fetchOrders(List<Order> orders)
            throws Exception
    {
        return Flowable.fromIterable(orders)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(order -> fillOrderForActivity(this, order))
                .toList()
                .toFlowable();
    }

    /**
     * Main-thread consumer of the orders stream. The tab counter can only be updated when tabs
     * exist, and tabs require bundles mode, so the refresh is limited to that mode.
     */
    private void showOrders(List<Order> orders)
            throws Exception
    {
        if(isBundlesMode())
            updateBundlesCounter();

        progressBar.setVisibility(View.GONE);

        // On an empty result the previous items stay in the adapter but are hidden, and no draft
        // is shown.
        if(orders.isEmpty())
        {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }

        // Uses the natural ordering of Order. Sorting happens before the draft is appended, so the
        // draft always ends up last.
        Collections.sort(orders);

        this.orders.clear();
        this.orders.addAll(orders);

        // The cached draft is appended only when the screen was opened from MainActivity. It
        // becomes the last item, at position orders.size() - 1.
        final DraftOrderItem draft = OrderManager.getInstance().getDraftFromCache();
        if(draft != null && callerClassName.equals("MainActivity"))
            this.orders.add(draft);

        ordersAdapter.setOrders(this.orders);
        ordersAdapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Error consumer of the orders stream. It mirrors showBundlesError but uses the orders
     * empty-list text.
     */
    private void showOrdersError(Throwable error)
            throws Exception
    {
        Logger.getInstance().logException(error);
        recyclerView.setVisibility(View.GONE);
        emptyView.setText(R.string.orders_activity_empty_list);
        emptyView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Dispatches on listMode. Each loader rebinds the list and then skips subscribing if its
     * stream is still live.
     */
    private void loadCurrentList()
    {
        if(listMode == OrderListMode.ORDERS)
            loadOrders();
        else if(listMode == OrderListMode.BUNDLES_ORDERS)
            loadBundles();
    }

    /**
     * Runs on an io thread inside fetchBundleOrders and changes the bundle in place. A status that
     * is already set is kept, and only a null status is computed.
     */
    private OrderBundle fillBundleStatus(OrderBundle bundle)
    {
        if(bundle.getStatus() == null)
            bundle.setStatus(
                    DateFormatter.getInstance().getBundleStatus(bundle)
            );

        return bundle;
    }

    /**
     * Computes calculation text only for orders that report needsCalculation. The order is changed
     * in place and returned so it fits map.
     */
    private Order fillOrderStatus(Order order)
    {
        if(order.needsCalculation())
            order.setCalculation(
                    DateFormatter.getInstance().getOrderCalculation(order)
            );

        return order;
    }

    /**
     * Highlights the bundles title and relabels the footer. It disposes the orders stream so late
     * order results cannot replace the bundle list, and nulls the field so loadOrders subscribes
     * afresh later. onTabSelected then loads the list and updates the footer.
     */
    private void selectBundlesTab(TextView bundlesTabTitle, TextView ordersTabTitle)
    {
        bundlesTabTitle.setTextColor(ContextCompat.getColor(this, R.color.accent));
        ordersTabTitle.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color));
        footerButton.setText(R.string.orders_list_new_bundle);

        if(ordersDisposable != null && !ordersDisposable.isDisposed())
        {
            ordersDisposable.dispose();
            ordersDisposable = null;
        }

        listMode = OrderListMode.BUNDLES_ORDERS;
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Mirror of selectBundlesTab. It disposes the bundles stream so bundle results cannot
     * overwrite the orders list.
     */
    private void selectOrdersTab(TextView bundlesTabTitle, TextView ordersTabTitle)
    {
        ordersTabTitle.setTextColor(ContextCompat.getColor(this, R.color.accent));
        bundlesTabTitle.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color));
        footerButton.setText(R.string.orders_list_new_order);

        if(bundlesDisposable != null && !bundlesDisposable.isDisposed())
        {
            bundlesDisposable.dispose();
            bundlesDisposable = null;
        }

        listMode = OrderListMode.ORDERS;
        emptyView.setVisibility(View.GONE);
    }

    /**
     * This and the next two loggers each send a fixed event name with an empty parameter bundle.
     */
    private void logNewOrderFromList()
    {
        final AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        final Bundle listParams = new Bundle();
        tracker.logEventBc(
                "on_new_order_from_list",
                listParams
        );
    }

    private void logOrderOpenFromList()
    {
        final AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        final Bundle listParams = new Bundle();
        tracker.logEventBc(
                "on_order_open_from_list",
                listParams
        );
    }

    /**
     * Called once from onCreate. trackScreen, by contrast, runs on every resume.
     */
    private void logOrdersListOpen()
    {
        final AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        final Bundle screenParams = new Bundle();
        tracker.logEventBc(
                "on_orders_list_open",
                screenParams
        );
    }

    /**
     * Runs from onResume, so each return to this screen is recorded again.
     */
    private void trackScreen()
    {
        final AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        final Bundle screenParams = new Bundle();
        tracker.logScreen(this, ActivityNames.ordersActivity, this.getClass(), screenParams);
    }

    /**
     * Does nothing unless special transport is available. The list is configured before the
     * live-subscription check, so a tab switch rebinds the bundles adapter even while the stream
     * keeps running.
     */
    private void loadBundles()
    {
        if(!isBundlesMode())
            return;

        setupListForMode();

        if(bundlesDisposable != null && !bundlesDisposable.isDisposed())
            return;

        // onTerminateDetach cuts the references to this activity held by the chain once it ends or
        // is disposed. observeOn moves delivery to the main thread because both consumers change
        // views.
        final SpecialTransportOrderManager bundlesManager = SpecialTransportOrderManager.getInstance();

        // The loaded ids are not used here. The lambda only starts the bundle polling, whose results
        // go to showBundles or showBundlesError.
        bundlesDisposable =
                bundlesManager.loadBundleIds()
                        .toFlowable()
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .flatMap(ids -> bundlesManager.observeOrderBundles())
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .onTerminateDetach()
                        .flatMap(this::fetchBundleOrders)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(
                                this::showBundles,
                                this::showBundlesError
                        );
    }

    /**
     * Unlike loadBundles it has no mode check. It rebinds the list for the current mode and then
     * subscribes once.
     */
    private void loadOrders()
    {
        setupListForMode();

        if(ordersDisposable != null && !ordersDisposable.isDisposed())
            return;

        // Every list emitted by OrderManager.loadOrders goes through fetchOrders and replaces the
        // displayed orders.
        ordersDisposable =
                OrderManager.getInstance()
                        .loadOrders()
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .onTerminateDetach()
                        .flatMap(this::fetchOrders)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(
                                this::showOrders,
                                this::showOrdersError
                        );
    }

    /**
     * Bundles mode is on while the client may order special transport.
     */
    private boolean isBundlesMode()
    {
        return SpecialTransportOrderManager.getInstance().isSpecialTransportAvailable();
    }

    /**
     * Outside bundles mode this is true whatever the crew list holds. In bundles mode it is true
     * only for a non-null, non-empty crew type list. Example: bundles mode with no crew types
     * gives false, so ORDERS mode falls back to the bundle list and the footer offers a new
     * bundle.
     */
    private boolean hasCrews()
    {
        final List<CrewType> crews = CrewManager.getInstance().getCrewTypes();
        return !isBundlesMode() || (crews != null && !crews.isEmpty());
    }

    private enum OrderListMode
    {
        BUNDLES_ORDERS,
        ORDERS
    }

    /**
     * Clears the order flag, then passes the caller's simple class name as "class_name".
     * onBackPressed and showOrders compare that value with fixed class names, so renaming a caller
     * class changes how this screen behaves for it.
     */
    public static void start(Context context)
    {
        OrderManager.getInstance().setOrderFlag(false);
        final Intent startIntent = new Intent(context, OrdersActivity.class);
        startIntent.putExtra("class_name", context.getClass().getSimpleName());
        context.startActivity(startIntent);
    }

    /**
     * The adapter and its click listener are created once and reused across tab switches. Each
     * call sets a new LinearLayoutManager.
     */
    private void setupBundlesList()
    {
        if(bundlesAdapter == null)
        {
            bundlesAdapter = new BundlesAdapter();
            bundlesAdapter.setOnItemClickListener(this::onBundleClick);
        }

        recyclerView.setAdapter(bundlesAdapter);
        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(itemDecoration);
    }

    /**
     * Writes the bundle count into the counter of the first tab, which is the bundles tab.
     */
    private void updateOrdersCounter()
    {
        if(tabViews.isEmpty())
            return;

        final TextView ordersCounter =
                tabViews
                        .get(0)
                        .findViewById(R.id.order_counter);

        ordersCounter.setText(
                String.valueOf(
                        SpecialTransportOrderManager.getInstance().getBundleCount()
                )
        );
    }

    /**
     * Uses the same condition as onFooterButtonClick: ORDERS mode with crews means a new order,
     * anything else means a new bundle with the button always shown. With the history limit on,
     * the button hides once the history count reaches the limit: a limit of 3 with 2 entries shows
     * it, 3 entries hide it. With the limit off, it is shown only when the history count is zero.
     */
    private void updateFooterButton()
    {
        footerButton.setText(
                listMode == OrderListMode.ORDERS && hasCrews()
                        ? R.string.orders_list_new_order
                        : R.string.orders_list_new_bundle
        );

        footerButton.setClickListener(this::onFooterButtonClick);

        if(listMode == OrderListMode.ORDERS && hasCrews())
        {
            final int historySize = OrderManager.getInstance().getHistoryCount();
            final int historyMaxSize = OrderManager.getInstance().getHistoryLimit();

            if(OrderManager.getInstance().isLimitEnabled())
                footerButton.setVisibility(
                        historySize >= historyMaxSize
                                ? View.GONE
                                : View.VISIBLE
                );
            else
                footerButton.setVisibility(
                        historySize == 0
                                ? View.VISIBLE
                                : View.GONE
                );
        }
        else
            footerButton.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the orders count into a tab counter. Both tabs are added together, so a non-empty
     * tabViews holds two views. Tab 0 is chosen only in ORDERS mode when bundles mode has since
     * turned off; otherwise the count goes to tab 1, the orders tab.
     */
    private void updateBundlesCounter()
    {
        if(tabViews.isEmpty())
            return;

        final View tabLayout =
                listMode == OrderListMode.ORDERS && (!isBundlesMode() || tabViews.size() <= 1)
                ? tabViews.get(0)
                : tabViews.get(1);

        final TextView ordersCounter =
                tabLayout.findViewById(R.id.order_counter);

        ordersCounter.setText(
                String.valueOf(
                        OrderManager.getInstance().getOrdersCount()
                )
        );
    }

    /**
     * Mirror of setupBundlesList for the orders adapter.
     */
    private void setupOrdersList()
    {
        if(ordersAdapter == null)
        {
            ordersAdapter = new OrdersAdapter(this);
            ordersAdapter.setOnItemClickListener(this::onOrderClick);
        }

        recyclerView.setAdapter(ordersAdapter);
        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(itemDecoration);
    }

    /**
     * Chooses the adapter and the empty-view text. ORDERS mode with crews gets the orders list.
     * ORDERS mode without crews falls through to the bundle list, but only in bundles mode;
     * otherwise nothing is bound. BUNDLES_ORDERS binds the bundle list only in bundles mode.
     */
    private void setupListForMode()
    {
        if(listMode == OrderListMode.ORDERS)
        {
            if(hasCrews())
            {
                emptyView.setText(R.string.orders_activity_empty_list);
                setupOrdersList();
                return;
            }

            if(!isBundlesMode())
                return;
        }
        else if(listMode != OrderListMode.BUNDLES_ORDERS || !isBundlesMode())
            return;

        emptyView.setText(R.string.orders_activity_empty_bundles_list);
        setupBundlesList();
    }

    /**
     * Tabs appear only in bundles mode with crew types; otherwise the layout is hidden and
     * tabViews stays empty. The bundles tab is added first and the orders tab second. The listener
     * is attached after both, so the select calls made while adding do not reach onTabSelected.
     */
    private void setupTabs()
    {
        final int bundlesCount = SpecialTransportOrderManager.getInstance().getBundleCount();
        final int ordersCount = OrderManager.getInstance().getOrdersCount();

        if(!isBundlesMode() || !hasCrews())
        {
            tabLayout.setVisibility(View.GONE);
            return;
        }

        addBundlesTab(bundlesCount);
        addOrdersTab(ordersCount, bundlesCount == 0);
        tabLayout.addOnTabSelectedListener(this);
    }

    /**
     * The title is chosen once, from the bundles mode at creation.
     */
    private void setupTopBar()
    {
        final TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setClickListener(this::onTopBarBackClick);
        topBar.setBackButtonState(true, false);
        topBar.setShouldShowTitle(true);
        topBar.setBackgroundType(BackgroundType.WHITE);
        topBar.setBackBackgroundType(BackgroundType.WHITE);
        topBar.refreshView();
        topBar.setTitle(
                getString(
                        isBundlesMode()
                            ? R.string.bundles_title
                            : R.string.orders_activity_title
                )
        );
        topBar.refreshView();
    }

    /**
     * Inflates the shared tab-with-counter layout and selects the tab as soon as it is added,
     * making it the initial tab. Its title is highlighted only when at least one bundle exists.
     */
    private void addBundlesTab(int bundlesCount)
    {
        final View richTab =
                LayoutInflater
                        .from(this)
                        .inflate(R.layout.layout_cutsom_tab_with_counter, null);

        final TextView tabTitle =
                richTab.findViewById(R.id.tab_title);

        tabTitle.setText(R.string.orders_list_bundles_title);

        if(bundlesCount > 0)
            tabTitle.setTextColor(ContextCompat.getColor(this, R.color.accent));

        final TextView tabCounter =
                richTab.findViewById(R.id.order_counter);

        tabCounter.setText(String.valueOf(bundlesCount));

        TabLayout.Tab tab = tabLayout.newTab();
        tab.setCustomView(richTab);
        tabLayout.addTab(tab);
        tab.select();
        tabViews.add(richTab);
    }

    /**
     * Adds the orders tab at index 1. When there are no bundles it highlights this tab and selects
     * it instead. The touch listener then consumes every touch on the tab layout.
     */
    private void addOrdersTab(int ordersCount, boolean firstIsDisabled)
    {
        final View richTab =
                LayoutInflater
                        .from(this)
                        .inflate(R.layout.layout_cutsom_tab_with_counter, null);

        final TextView tabTitle =
                richTab.findViewById(R.id.tab_title);

        tabTitle.setText(R.string.orders_list_orders_title);

        final TextView tabCounter =
                richTab.findViewById(R.id.order_counter);

        tabCounter.setText(String.valueOf(ordersCount));

        TabLayout.Tab tab = tabLayout.newTab();
        tab.setCustomView(richTab);
        tabLayout.addTab(tab);
        tabViews.add(richTab);

        if(firstIsDisabled)
        {
            tabTitle.setTextColor(ContextCompat.getColor(this, R.color.accent));
            // Блокируем переключение вкладок, когда пакетов нет
            tabLayout.setOnTouchListener((__, event) -> true);
            tab.select();
        }
    }

    /**
     * BUNDLES_ORDERS requires both at least one bundle and bundles mode. With a bundle count of 0
     * the mode is ORDERS, which matches addOrdersTab selecting the orders tab in that case.
     */
    private void resolveListMode()
    {
        final SpecialTransportOrderManager bundlesManager = SpecialTransportOrderManager.getInstance();
        listMode = bundlesManager.getBundleCount() > 0 && isBundlesMode()
                ? OrderListMode.BUNDLES_ORDERS
                : OrderListMode.ORDERS;
    }

    /**
     * Inner spacing is the normal_margin dimension and outer spacing is three quarters of it,
     * truncated. For example 16px gives 12px and 15px gives 11px.
     */
    private void initItemDecoration()
    {
        if(itemDecoration == null)
        {
            final int margin = (int)getResources().getDimension(R.dimen.normal_margin);
            final int outerMargin = (int)(margin * 0.75);
            itemDecoration = new ItemDecorations.SpacingItemDecoration(outerMargin, margin);
        }
    }

    /**
     * Leaves callerClassName null when the intent has no extras.
     */
    private void readIntentExtras()
    {
        final Intent intent = getIntent();
        if(intent != null)
        {
            final Bundle bundle = intent.getExtras();
            if(bundle != null)
                callerClassName = bundle.getString("class_name");
        }
    }

    private void findViews()
    {
        progressBar = findViewById(R.id.progress);
        emptyView = findViewById(R.id.orders_list_empty);
        recyclerView = findViewById(R.id.orders_recycler);
        tabLayout = findViewById(R.id.header_tab);
        footerButton = findViewById(R.id.new_order_button);
    }

    /**
     * Ignores taps on an empty list, out-of-range positions, or while another click is in
     * progress. The tapped bundle and its id are stored in the manager before anything else. A
     * bundle without addresses re-enables clicks and stays on this screen. Otherwise its first
     * address becomes the order start address and the bundle's orders are requested.
     */
    private void onBundleClick(int position)
    {
        if(bundles.isEmpty())
            return;

        if(position < 0 || position >= bundles.size())
            return;

        if(!clickEnabled)
            return;

        clickEnabled = false;
        progressBar.setVisibility(View.VISIBLE);

        final SpecialTransportOrderManager bundlesManager = SpecialTransportOrderManager.getInstance();
        OrderBundle clickedBundle = bundles.get(position);

        bundlesManager.setBundleId(clickedBundle.getId());
        bundlesManager.setCurrentBundle(clickedBundle);

        final List<AddressAfterCreating> addresses = clickedBundle.getAddresses();
        if(addresses == null || addresses.isEmpty())
        {
            clickEnabled = true;
            progressBar.setVisibility(View.GONE);
            return;
        }

        AddressAfterCreating firstAddress = addresses.get(0);
        if(firstAddress == null)
            return;

        OrderManager.getInstance().setStartAddress(new AddressBeforeCreating(firstAddress));

        // Delivered on the main thread because both handlers change views or start activities.
        // openBundleStatus leaves the screen, and onBundleCancelError re-enables clicks.
        bundleClickDisposable =
                bundlesManager
                        .observeBundleOrders(clickedBundle.getId())
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(
                                details -> openBundleStatus(bundlesManager, details),
                                this::onBundleCancelError
                        );
    }

    /**
     * Disables clicks and shows progress, then clears the app repository and marks special
     * transport for reset. ORDERS mode with crews sets up a regular order: special transport off,
     * a stoppable search stopped, and the event logged. Any other case cancels the crew search and
     * turns special transport on. MainActivity then opens and this screen finishes, so clicks are
     * not re-enabled.
     */
    private void onFooterButtonClick(View view)
    {
        if(!clickEnabled)
            return;

        clickEnabled = false;

        progressBar.setVisibility(View.VISIBLE);

        final CrewType currentCrew = CrewManager.getInstance().getSelectedCrewType();
        // The search flag is turned on before the repository reset when the selected crew type
        // requires search.
        if(currentCrew != null && currentCrew.isSearchRequired())
            CrewManager.getInstance().setSearchEnabled(true);

        AppRepository.getInstance().clearAll();

        SpecialTransportOrderManager.getInstance().setReset(true);

        if(listMode == OrderListMode.ORDERS && hasCrews())
        {
            SpecialTransportOrderManager.getInstance().setActive(false);
            if(currentCrew != null && currentCrew.isSearchStoppable())
                CrewManager.getInstance().stopSearch();

            logNewOrderFromList();
        }
        else
        {
            CrewManager.getInstance().cancelSearch();
            SpecialTransportOrderManager.getInstance().setActive(true);
        }

        RequirementsManager.getInstance().refresh();

        MainActivity.start(this);
        CrewManager.getInstance().setCrewVisible(true);

        finish();
    }

    /**
     * Only the upper bound is checked here, and a click in progress blocks the tap. The item type
     * decides the flow: CREATED opens an existing order and UNCREATED continues the draft.
     */
    private void onOrderClick(int position)
    {
        if(position >= orders.size())
            return;

        if(!clickEnabled)
            return;

        final OrderItem clickedItem = orders.get(position);
        switch(clickedItem.getType())
        {
            // Makes the tapped order current and resets the order and payment state. It leaves
            // only when crew selection or payment finishing is needed; otherwise no activity is
            // started here.
            case CREATED:
                clickEnabled = false;
                progressBar.setVisibility(View.VISIBLE);
                OrderManager.getInstance().setCurrentOrderId(clickedItem.getOrderId());
                OrderManager.getInstance().refreshOrderState();
                OrderManager.getInstance().resetOrderState();
                PaymentManager.getInstance().resetOptions();
                CrewManager.getInstance().setCrewVisible(true);
                RequirementsManager.getInstance().refresh();
                if(OrderManager.getInstance().needsCrewSelection())
                {
                    SpecialTransportOrderManager.getInstance().setActive(false);
                    CrewManager.getInstance().stopSearch();
                    OrderManager.getInstance().setCrewSelectionPending(true);
                    SelectCrewActivity.start(this);
                    finish();
                }
                else if(OrderManager.getInstance().needsPaymentFinish())
                {
                    SpecialTransportOrderManager.getInstance().setActive(false);
                    CrewManager.getInstance().stopSearch();
                    FinishOrderActivity.startWithoutProcessing(this);
                    finish();
                }

                // Logged for every CREATED tap, whichever branch ran.
                logOrderOpenFromList();
                break;

            // Prepares a new order and clears the draft. A draft status of "new" goes to
            // MainActivity and any other status goes to crew selection. Both branches finish this
            // screen.
            case UNCREATED:
                clickEnabled = false;
                progressBar.setVisibility(View.VISIBLE);
                OrderManager.getInstance().prepareNewOrder();
                OrderManager.getInstance().clearDraft();
                CrewManager.getInstance().setCrewVisible(true);
                RequirementsManager.getInstance().refresh();
                OrderManager.getInstance().resetOrderState();
                if("new".equals(OrderManager.getInstance().getOrderDraft().getStatus()))
                {
                    SpecialTransportOrderManager.getInstance().setActive(false);
                    CrewManager.getInstance().stopSearch();
                    MainActivity.start(this);
                }
                else
                {
                    SpecialTransportOrderManager.getInstance().setActive(false);
                    CrewManager.getInstance().stopSearch();
                    OrderManager.getInstance().setCrewSelectionPending(true);
                    SelectCrewActivity.start(this);
                }
                finish();
                break;
        }
    }

    private void onTopBarBackClick(View view)
    {
        onBackPressed();
    }

    // Статические обёртки для преобразований в fetchOrders и fetchBundleOrders
    public static Order fillOrderForActivity(OrdersActivity activity, Order order)
    {
        return activity.fillOrderStatus(order);
    }

    public static OrderBundle fillBundleForActivity(OrdersActivity activity, OrderBundle bundle)
    {
        return activity.fillBundleStatus(bundle);
    }

    /**
     * Runs on the main thread with the bundle's orders. It turns special transport on, clears the
     * reset flag and preselects the first order when there is one. It then opens the bundle status
     * screen and finishes; an empty or null list still opens the screen, with no order selected.
     */
    private void openBundleStatus(SpecialTransportOrderManager bundlesManager, List<BundleDetails> details)
            throws Exception
    {
        bundlesManager.setActive(true);
        bundlesManager.setReset(false);

        if(details != null && !details.isEmpty())
            bundlesManager.setSelectedOrder(details.get(0));

        SpecialTransportBundleStatusActivity.start(this);
        finish();
    }

    /**
     * Error path of the bundle tap: shows a toast, logs the error, then re-enables clicks and
     * hides progress so the user can tap again.
     */
    private void onBundleCancelError(Throwable error)
            throws Exception
    {
        Toast.makeText(
                this,
                R.string.dialog_about_unable_to_cancel_order_title,
                Toast.LENGTH_SHORT
        )
                .show();

        Logger.getInstance()
                .logException(error);

        clickEnabled = true;
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Position 0 is bundles and 1 is orders, matching the order in setupTabs. Both titles are read
     * from tabViews, so both tabs must exist. The mode switch must come before loadCurrentList and
     * updateFooterButton, because both read listMode.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab)
    {
        final int tabPosition = tab.getPosition();
        if(tabPosition > tabViews.size())
            return;

        final TextView bundlesTabTitle =
                tabViews
                        .get(0)
                        .findViewById(R.id.tab_title);

        final TextView ordersTabTitle =
                tabViews
                        .get(1)
                        .findViewById(R.id.tab_title);

        if(tabPosition == 0)
            selectBundlesTab(bundlesTabTitle, ordersTabTitle);
        else if(tabPosition == 1)
            selectOrdersTab(bundlesTabTitle, ordersTabTitle);

        loadCurrentList();

        updateFooterButton();
    }

    /**
     * Checks the network again and shows the dialog only when it is still unavailable.
     */
    @Override
    protected void onConnectionLost()
    {
        if(isNetworkAvailable())
            return;

        showBonusHintDialog();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab)
    {
        // Ничего не делаем
    }

    /**
     * When the network is back, the hint is dismissed and only the orders list reloads. The bundle
     * list is not reloaded here.
     */
    @Override
    protected void onConnectionRestored()
    {
        if(!isNetworkAvailable())
            return;

        dismissBonusHint();

        if(listMode == OrderListMode.ORDERS)
            loadOrders();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab)
    {
        // Ничего не делаем
    }

    /**
     * Maps the caller's simple class name to a destination. From SelectCrewActivity it returns to
     * crew selection if the current order has a non-null state other than "finished", and
     * otherwise goes to MainActivity. From SpecialTransportBundleStatusActivity it returns to that
     * screen if a current bundle is set. Any other caller, or no caller, goes to MainActivity.
     * Every path then reaches super.onBackPressed.
     */
    @Override
    public void onBackPressed()
    {
        if(!TextUtils.isEmpty(callerClassName))
        {
            int position = -1;
            switch(callerClassName)
            {
                case "SelectCrewActivity":
                    position = 0;
                    break;

                case "SpecialTransportBundleStatusActivity":
                    position = 1;
                    break;

                case "MainActivity":
                    position = 2;
                    break;

                case "InitialActivity":
                    position = 3;
                    break;

                default:
                    break;
            }

            switch(position)
            {
                case 0:
                    final Order currentOrder = OrderManager.getInstance().getCurrentOrder();
                    if(currentOrder != null &&
                            currentOrder.getState() != null && !currentOrder.getState().equals("finished"))
                    {
                        SpecialTransportOrderManager.getInstance().setActive(false);
                        OrderManager.getInstance().setCrewSelectionPending(true);
                        SelectCrewActivity.start(this);
                    }
                    else
                        MainActivity.start(this);
                    finish();
                    return;

                case 1:
                    if(SpecialTransportOrderManager.getInstance().getCurrentBundle() == null)
                        MainActivity.start(this);
                    else
                    {
                        SpecialTransportOrderManager.getInstance().setActive(true);
                        SpecialTransportBundleStatusActivity.start(this);
                    }
                    finish();
                    break;

                default:
                    MainActivity.start(this);
                    finish();
                    break;
            }
        }
        else
            MainActivity.start(this);

        super.onBackPressed();
    }

    /**
     * The call order matters. Extras and views are read first. resolveListMode must precede
     * setupTabs and updateFooterButton, and initItemDecoration must precede loadCurrentList
     * because the list setup attaches the decoration.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);

        readIntentExtras();
        findViews();
        resolveListMode();
        setupTabs();
        setupTopBar();
        updateFooterButton();
        initItemDecoration();
        loadCurrentList();

        logOrdersListOpen();
    }

    /**
     * Disposes all three streams so that no callback touches views or starts activities after
     * destruction.
     */
    @Override
    protected void onDestroy()
    {
        if(bundlesDisposable != null && !bundlesDisposable.isDisposed())
            bundlesDisposable.dispose();

        if(ordersDisposable != null && !ordersDisposable.isDisposed())
            ordersDisposable.dispose();

        if(bundleClickDisposable != null && !bundleClickDisposable.isDisposed())
            bundleClickDisposable.dispose();

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // The receiver is registered in onResume and unregistered here, so it is active only
        // between resume and pause.
        unregisterConnectivityReceiver();
        
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        registerConnectivityReceiver();
        trackScreen();
    }
}
