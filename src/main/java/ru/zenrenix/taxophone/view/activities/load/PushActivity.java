/*
 * Handles an app launch from a push notification and opens the screen it points to. readPushExtras
 * stores the notification's data map and type in PushManager before loadInitialData runs;
 * onNewIntent repeats that same order of calls. loadInitialData waits for app initialization,
 * loads settings and the order state, then routeByPushType checks the push flags and opens
 * bundles, an order, auth, referral, news or a screen chosen by the user's orders. The loaded
 * order state is kept in orderState for routeAfterOrder, and network failures show a dialog whose
 * callbacks retry, call, exit or open the start screen.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.content.Intent;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.zenrenix.taxophone.core.app.AppRepository;
import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.push.PushManager;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.dialogs.NetworkErrorDialog;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateData;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleDetails;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.utils.PhoneUtils;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;
import ru.zenrenix.taxophone.view.activities.ReferralCodeSharingActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.SpecialTransportBundleStatusActivity;
import ru.zenrenix.taxophone.view.activities.base.OrderIdBaseActivity;

public class PushActivity extends OrderIdBaseActivity implements NetworkErrorDialog.NetworkErrorListener {

    private OrderStateData orderState;

    @Override
    public void loadInitialData() {
        if (isFinishing()) {
            return; // a pending restart has handed over to InitialActivity
        }
        // Runs initialization, then settings, then the order state, in that order, and delivers
        // the state to onOrderStateLoaded on the main thread; an error from any step goes to
        // onLoadError instead. The value each step emits is not used by the next one, which only
        // chains on its completion. The subscription is kept in disposables so it can be cleared
        // with the others.
        io.reactivex.disposables.Disposable disposable = AppRepository.getInstance().observeInitialization()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMap(value -> PushActivity.this.fetchSettings((Boolean) value))
                .flatMap(permission -> PushActivity.this.fetchOrderState((com.tbruyelle.rxpermissions2.Permission) permission))
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(state -> PushActivity.this.onOrderStateLoaded((OrderStateData) state),
                        error -> PushActivity.this.onLoadError((Throwable) error));
        disposables.add(disposable);
    }

    @Override
    public void readPushExtras() {
        //noinspection unchecked
        HashMap<String, String> dataMap = (HashMap<String, String>) getIntent().getSerializableExtra("ru.zenrenix.taxophone.push_extra");

        String push_type = dataMap.get("type");

        // Передаем данные о push-уведомлении в класс-платформу
        PushManager.getInstance().setData(null);
        PushManager.getInstance().setData(dataMap);
        PushManager.getInstance().setPushType(null);
        PushManager.getInstance().setPushType(push_type);

        // A pending restart hands control to InitialActivity and finishes; loadInitialData then
        // does nothing.
        if (GroupManager.getInstance().isRestartNeeded()) {
            InitialActivity.start(this);
            finish();
        }
    }

    /**
     * The initialization flag is ignored; settings are loaded from the base class and turned into
     * an Observable so they fit into the flatMap chain.
     */
    private ObservableSource fetchSettings(Boolean b) throws Exception {
        return loadSettings().toObservable();
    }

    /**
     * The value from the settings step is ignored; the order state request runs on the io
     * scheduler.
     */
    private ObservableSource fetchOrderState(com.tbruyelle.rxpermissions2.Permission a) throws Exception {
        return requestOrderState().subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    private void onOrderStateLoaded(OrderStateData state) throws Exception {
        orderState = state;
        routeByPushType();
    }

    /**
     * Every error is logged. An error with no message or with the message "104" does not stop the
     * launch: orderState is cleared and routing continues, so routeAfterOrder skips its aborted
     * check. Any other error shows the network error dialog, whose buttons lead to onTryAgain,
     * onCall, onExit or onChooseVtm.
     */
    private void onLoadError(Throwable error) throws Exception {
        Logger.getInstance().logException(error);
        if (error.getMessage() == null || error.getMessage().equals("104")) {
            orderState = null;
            routeByPushType();
        } else {
            super.showNetworkErrorDialog(this);
        }
    }

    /**
     * The raw list from observeBundleOrders is passed on as the bundle details list.
     */
    private void onBundlesLoaded(long bundleId, List value) throws Exception {
        routeToBundles(value, bundleId);
    }

    /**
     * With no order id in the push, an empty OrderStateData is emitted at once, so the chain still
     * reaches routing without a request.
     */
    private Observable<OrderStateData> requestOrderState() {
        String orderId = PushManager.getInstance().getOrderId();
        if (orderId == null || orderId.isEmpty()) {
            return Observable.just(new OrderStateData());
        }

        return OrderManager.getInstance().getOrderState(orderId).toObservable();
    }

    /**
     * Only a numeric order id above zero opens the crew screen; a missing, unparsable or
     * non-positive id is logged or ignored and nothing opens. When the push names a different
     * order than the current one, the order, payment, crew and special transport state are reset
     * so the crew screen loads the new order. Example: current order 5, push for 7, so the current
     * id becomes 7 and the state is reset; a push for 5 opens the screen without a reset.
     */
    private void openCrewSelection() {
        String orderId = PushManager.getInstance().getOrderId();
        if (!TextUtils.isEmpty(orderId)) {
            long id = 0;
            try {
                id = Long.parseLong(orderId);
            } catch (NumberFormatException e) {
                Logger.getInstance().logException(e);
            }
            if (id > 0) {
                if (OrderManager.getInstance().getCurrentOrderId() != id) {
                    OrderManager.getInstance().setCurrentOrderId(id);
                    OrderManager.getInstance().resetOrderState();
                    PaymentManager.getInstance().resetOptions();
                    CrewManager.getInstance().setRefreshRequired(true);
                    SpecialTransportOrderManager.getInstance().setActive(false);
                    CrewManager.getInstance().reset();
                    OrderManager.getInstance().setOrderChanged(true);
                }

                // A chat message push opens the crew screen straight into the chat.
                boolean isChatMessage = PushManager.getInstance().isChatMessage();
                if (isChatMessage) {
                    SelectCrewActivity.startOpeningChat(this);
                } else {
                    SelectCrewActivity.start(this);
                }
            }
        }
    }

    /**
     * The first matching check wins, in this order: active order state opens bundles, an
     * actionable order message goes to routeAfterOrder, then auth, referral, news, and finally
     * routing by the user's orders. Only the news branch finishes this activity itself.
     */
    public void routeByPushType() {
        if (PushManager.getInstance().isOrderStateActive()) {
            loadBundlesById();
        } else if (PushManager.getInstance().isOrderMessageActionable()) {
            routeAfterOrder();
        } else if (PushManager.getInstance().isNeedAuth()) {
            AuthActivity.start(this);
        } else if (PushManager.getInstance().handleReferralCode()) {
            ReferralCodeSharingActivity.start(this, 2);
        } else if (PushManager.getInstance().handleClientNews()) {
            NewsActivity.launch(this, true, -1, getActionFlag(), false);
            finish();
        } else {
            routeByUserState();
        }
    }

    /**
     * Chooses by the number of bundles in the manager's map. With exactly one, the map is searched
     * for the pushed id, and on a match that bundle and the first details entry become current and
     * its status screen opens. Example: one bundle with id 42 and a push for 42 opens its status;
     * a push for 43 opens nothing. With more than one the orders list opens, and with a null or
     * empty map the main screen opens.
     */
    private void routeToBundles(List<BundleDetails> bundles, long bundleId) {
        SpecialTransportOrderManager bundleManager = SpecialTransportOrderManager.getInstance();
        Map<OrderBundle, List<BundleDetails>> bundleOrders = bundleManager.getBundleOrderMap();
        int bundleCount = 0;
        if (bundleOrders != null) {
            bundleCount = bundleOrders.size();
        }
        if (bundleOrders != null && bundleCount == 1) {
            bundleManager = SpecialTransportOrderManager.getInstance();
            bundleOrders = bundleManager.getBundleOrderMap();
            Set<OrderBundle> bundleSet = bundleOrders.keySet();
            if (!bundleSet.isEmpty()) {
                for (OrderBundle bundle : bundleSet) {
                    if (bundle != null && bundle.getId() == bundleId) {
                        bundleManager.setBundleId(bundleId);
                        bundleManager.setCurrentBundle(bundle);
                        bundleManager.setSelectedOrder(bundles.get(0));
                        SpecialTransportBundleStatusActivity.start(this);
                        break;
                    }
                }
            }
        } else if (bundleOrders != null && bundleCount > 1) {
            OrdersActivity.start(this);
        } else {
            MainActivity.open(this);
        }
    }

    /**
     * A push without a bundle id returns here and opens no screen, as does a non-numeric id, which
     * is only logged.
     */
    private void loadBundlesById() {
        String idString = PushManager.getInstance().getOrderBundleId();
        if (idString == null || idString.isEmpty()) {
            return;
        }

        try {
            long id = Long.parseLong(idString);
            SpecialTransportOrderManager bundleManager =
                    SpecialTransportOrderManager.getInstance();

            // The bundle list is loaded first and its result dropped; only when that completes are
            // the orders of the pushed bundle observed, and each emitted list goes to
            // routeToBundles. An error in either step is logged and shows the network dialog.
            io.reactivex.disposables.Disposable subscription = bundleManager.loadBundles()
                    .ignoreElement()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .andThen(bundleManager.observeBundleOrders(id))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(value -> PushActivity.this.onBundlesLoaded(id, (List) value),
                            error -> {
                                Logger.getInstance().logException((Throwable) error);
                                super.showNetworkErrorDialog(this);
                            });
            disposables.add(subscription);
        } catch (NumberFormatException e) {
            Logger.getInstance().logException(e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new push delivered to this running activity re-reads its extras and reloads, in the
        // same order as at start.
        readPushExtras();
        loadInitialData();
    }

    /**
     * With one order, routing to it happens only when the push names that order; otherwise, and
     * when there are no orders, the main screen opens. With several orders the orders list opens.
     */
    public void routeByUserState() {
        boolean isRouted = false;
        if (OrderManager.getInstance().hasSingleOrder()) {
            String orderId = PushManager.getInstance().getOrderId();
            if (containsOrderWithId(orderId)) {
                routeAfterOrder();
                isRouted = true;
            }
        } else if (OrderManager.getInstance().hasMultipleOrders()) {
            OrdersActivity.start(this);
            isRouted = true;
        }
        if (!isRouted) {
            MainActivity.open(this);
        }
    }

    /**
     * An away flag is cleared and the crew screen opens as usual. A closed order opens the finish
     * screen instead. An aborted order state is cleared, the push data is marked pending and the
     * main screen opens.
     */
    private void routeAfterOrder() {
        boolean isAfk = OrderManager.getInstance().isAfk();
        boolean isClosed = OrderManager.getInstance().isOrderClosed();
        if (isAfk) {
            OrderManager.getInstance().setAfk(false);
        } else if (isClosed) {
            FinishOrderActivity.startWithoutProcessing(this);
            return;
        } else if (orderState != null && orderState.getState().equals("aborted")) {
            orderState = null;
            PushManager.getInstance().setDataPending(true);
            MainActivity.open(this);
            return;
        }
        openCrewSelection();
    }

    @Override
    public void onTryAgain() {
        // Retry reruns the whole loading chain from initialization.
        loadInitialData();
    }

    @Override
    public void onCall() {
        // Nothing is dialed when the company has no phone set.
        String phone = TaxiCompanyProvider.getInstance().getPhone();
        if (!TextUtils.isEmpty(phone)) {
            PhoneUtils.dialPhone(this, phone);
        }
    }

    @Override
    public void onExit() {
        finish();
    }

    @Override
    public void onChooseVtm() {
        super.openStartScreen();
    }

    /**
     * Returns 1 only when the push data has "is_action" equal to "true", ignoring case; a missing
     * entry, another value, or a null or empty map gives -1.
     */
    private int getActionFlag() {
        int flagValue = -1;
        Map<String, String> map = PushManager.getInstance().getData();
        if (map != null && !map.isEmpty() && "true".equalsIgnoreCase(map.get("is_action"))) {
            flagValue = 1;
        }
        return flagValue;
    }
}
