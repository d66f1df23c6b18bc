package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;

import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectTabsView;
import ru.zenrenix.taxophone.view.view.main_menu.PaymentOptionsMenuView;

/**
 * The menu pages of the fast mode: payment options, then the options and pre-order tabs.
 */
public class FastMenuPagerAdapter extends MenuPagerAdapter {

    private final Context context;
    private final PaymentOptionsMenuView.PaymentOptionsMenuListener paymentOptionsListener;
    private final MenuSelectTabsView.TabsListener tabsListener;

    public FastMenuPagerAdapter(Context context,
                                PaymentOptionsMenuView.PaymentOptionsMenuListener paymentOptionsListener,
                                MenuSelectTabsView.TabsListener tabsListener) {
        this.context = context;
        this.paymentOptionsListener = paymentOptionsListener;
        this.tabsListener = tabsListener;
        setupPages();
    }

    /**
     * Builds the pages the company has: payment options when payment is on, the tabs when there
     * are options to choose.
     */
    @Override
    public void setupPages() {
        pages.clear();
        addPaymentPage(context, paymentOptionsListener);
        if (RequirementsManager.getInstance().isEnabled()) {
            MenuSelectTabsView tabsPage = new MenuSelectTabsView(context);
            tabsPage.setListener(tabsListener);
            pages.add(tabsPage);
        }
        updateLayoutMode();
    }

    /**
     * Lets every page build its content.
     */
    @Override
    public void setupFragments() {
        resumeAllPages();
    }
}
