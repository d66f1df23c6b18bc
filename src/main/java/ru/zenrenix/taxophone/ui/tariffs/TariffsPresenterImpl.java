/*
 * Presenter that fills the tariffs view with text for the current group. The constructor requests
 * injection from the application component, and attachView stores the view. loadTariffs asks the
 * group manager for the current group, has the taxi company provider return that group's tariff
 * text, and passes the text to showTariffs.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.settings.GroupManager;

public final class TariffsPresenterImpl implements TariffsPresenter {
    private TariffsMvpView view;

    /**
     * Set from outside by TariffsPresenterInjector, and read only through the require methods.
     */
    public AnalyticsTracker router;
    public TaxiCompanyProvider taxiCompanyProvider;
    public GroupManager vtmGroupProvider;

    public TariffsPresenterImpl() {
        injectDependencies();
    }

    private final String getTariffText() {
        TaxiCompanyProvider taxiCompanyProviderRequireTaxiCompanyProvider = requireTaxiCompanyProvider();
        GroupManager groupManagerRequireVtmGroupProvider = requireVtmGroupProvider();
        return taxiCompanyProviderRequireTaxiCompanyProvider.getTariffsText(groupManagerRequireVtmGroupProvider.getCurrentGroup());
    }

    public final AnalyticsTracker requireRouter() {
        return router;
    }

    public final TaxiCompanyProvider requireTaxiCompanyProvider() {
        return taxiCompanyProvider;
    }

    public final GroupManager requireVtmGroupProvider() {
        return vtmGroupProvider;
    }

    public void injectDependencies() {
        TaxophoneApplication.Companion.getApplication().getInjector().getComponent().injectTariffs(this);
    }

    @Override
    public AnalyticsTracker getRouter() {
        return requireRouter();
    }

    @Override
    public void attachView(TariffsMvpView tariffsView) {
        this.view = tariffsView;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void loadTariffs() {
        // attachView must have been called first. TariffsActivity does this in onCreate before it
        // calls loadTariffs.
        TariffsMvpView tariffsView = view;
        tariffsView.showTariffs(getTariffText());
    }
}
