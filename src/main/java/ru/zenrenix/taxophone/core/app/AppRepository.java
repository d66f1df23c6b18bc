package ru.zenrenix.taxophone.core.app;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import java.util.UUID;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.core.config.CostEstimateRepository;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.core.preferences.PreferenceStore;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.news.NewsRepository;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthStorage;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderCache;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.TmKeyInfo;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;

/**
 * The app's data for the chosen company section and the signed-in session. The start screen sets
 * the section, which loads its server options, crew types and requirements (data ready); with a
 * session the first stage then loads the client and the second the active orders and bundles
 * (initialized).
 */
public class AppRepository {
    private static final String DEVICE_ID_KEY = "DeviceId";
    /**
     * Server option: the lowest versionCode of the app the company still serves.
     */
    private static final String MIN_VERSION_OPTION = "min_android_version_code";

    private static AppRepository instance;

    private Observable<Boolean> dataReady = Observable.never();
    private BehaviorSubject<Boolean> initialization = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> paymentMethodsReady = BehaviorSubject.createDefault(false);
    private final BehaviorSubject<Boolean> paymentSettingsReady = BehaviorSubject.createDefault(false);

    public static synchronized AppRepository getInstance() {
        if (instance == null) {
            instance = new AppRepository();
        }
        return instance;
    }

    /**
     * False when the server options name a higher minimal version than this build.
     */
    public static boolean isVersionSupported(Activity activity) {
        long minVersion = CostEstimateRepository.getInstance().getLong(MIN_VERSION_OPTION);
        try {
            long version = PackageInfoCompat.getLongVersionCode(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
            return version >= minVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    /**
     * The token the backend gave at sign-in; empty without a session.
     */
    public String getToken() {
        return AuthStorage.getAuthToken();
    }

    /**
     * The session of the signed-in user is the one of the sign-in token.
     */
    public String getSessionId() {
        return AuthStorage.getAuthToken();
    }

    /**
     * Made once per installation and kept.
     */
    public synchronized String getDeviceId() {
        String deviceId = PreferenceStore.getString(DEVICE_ID_KEY);
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            PreferenceStore.putString(DEVICE_ID_KEY, deviceId);
        }
        return deviceId;
    }

    /**
     * Id of the client that pays, null before the client is loaded.
     */
    public String getClientId() {
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        return client != null ? String.valueOf(client.getId()) : null;
    }

    /**
     * Starts loading the section's options; crew types and requirements follow them. The company's
     * card (with its privacy policy) is fetched when the kept one is missing or older.
     */
    public synchronized void setVtmGroup(TmKeyInfo vtmGroup) {
        String sectionName = vtmGroup != null ? vtmGroup.getTmKey() : null;
        TaxiCompanyProvider company = TaxiCompanyProvider.getInstance();
        dataReady = CostEstimateRepository.getInstance().loadOptions(sectionName)
                .doOnComplete(this::onOptionsLoaded)
                .andThen(Completable.defer(() -> TaxiCompanyProvider.needsUpdate(company.getCachedEntry(vtmGroup), vtmGroup)
                        ? company.fetchCompany(sectionName).ignoreElement() : Completable.complete()))
                .andThen(Observable.just(true))
                .cache();
    }

    private void onOptionsLoaded() {
        paymentSettingsReady.onNext(true);
        CrewManager.getInstance().reload();
        RequirementsManager.getInstance().refresh();
    }

    /**
     * Emits true once the section's data is loaded (never before setVtmGroup), or the load error.
     */
    public synchronized Observable<Boolean> observeDataReady() {
        return dataReady;
    }

    /**
     * The signed-in client; the stored token it is loaded with, accepted, is the user's sign-in.
     */
    public Observable<Boolean> loadFirstStage() {
        return ClientInfoProvider.getInstance().loadClientInfo()
                .doOnSuccess(clients -> AuthManager.getInstance().setAuthenticated(true))
                .doOnSuccess(clients -> paymentMethodsReady.onNext(true))
                .map(clients -> true)
                .toObservable();
    }

    /**
     * The active orders; the crew types, whose load onOptionsLoaded only started and which tell
     * whether the client may order special transport; where so, the bundles; then the section's news
     * (a failure leaves the stored ones). The rest runs off the orders' poller, whose cancelling may
     * interrupt the thread it polls on.
     */
    public Observable<Boolean> loadSecondStage() {
        Completable orders = OrderManager.getInstance().loadOrders().firstElement().observeOn(Schedulers.io()).ignoreElement();
        Completable crewTypes = CrewManager.getInstance().observeCrewTypes().firstElement().ignoreElement();
        Completable bundles = Completable.defer(() -> SpecialTransportOrderManager.getInstance().isSpecialTransportAvailable()
                ? SpecialTransportOrderManager.getInstance().loadBundles().ignoreElement() : Completable.complete());
        Completable news = NewsRepository.getInstance().refreshNews().ignoreElement().onErrorComplete();
        return orders.andThen(crewTypes).andThen(bundles).andThen(news)
                .doOnComplete(() -> initialization.onNext(true))
                .andThen(Observable.just(true));
    }

    /**
     * Emits true once the second stage has loaded.
     */
    public Observable<Boolean> observeInitialization() {
        return initialization;
    }

    public Observable<Boolean> observePaymentMethodsReady() {
        return paymentMethodsReady;
    }

    public Observable<Boolean> observePaymentSettingsReady() {
        return paymentSettingsReady;
    }

    public boolean isPaymentMethodsReady() {
        return paymentMethodsReady.getValue();
    }

    public boolean isPaymentSettingsReady() {
        return paymentSettingsReady.getValue();
    }

    /**
     * Forgets the order being shown: its state, payment choice and crew type.
     */
    public void clearCurrentOrder() {
        OrderManager.getInstance().resetOrderState();
        PaymentManager.getInstance().resetOptions();
        CrewManager.getInstance().reset();
    }

    /**
     * After an order is done: the current order and the requirements chosen for it.
     */
    public void clearCache() {
        OrderCache.getInstance().removeOrder(OrderManager.getInstance().getCurrentOrder()); // it leaves the orders' count
        clearCurrentOrder();
        RequirementsManager.getInstance().clear();
    }

    /**
     * Before a new order: everything chosen for the last one, special transport included.
     */
    public void clearAll() {
        clearCurrentOrder();
        RequirementsManager.getInstance().clear();
        SpecialTransportOrderManager.getInstance().setActive(false);
    }

    /**
     * Another city or company was chosen: the section's data goes too, and is loaded again for the
     * next section set.
     */
    public synchronized void clear() {
        clearAll();
        CostEstimateRepository.getInstance().clear();
        dataReady = Observable.never();
        paymentMethodsReady.onNext(false);
        paymentSettingsReady.onNext(false);
    }

    /**
     * Before the app starts again from the start screen: also the session's loading state.
     */
    public synchronized void reset() {
        clear();
        initialization = BehaviorSubject.create();
    }
}
