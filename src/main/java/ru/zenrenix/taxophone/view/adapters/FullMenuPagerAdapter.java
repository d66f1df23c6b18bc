/*
 * Builds the pages of the full menu on top of MenuPagerAdapter: the payment page first, then the
 * requirements and pre-order pages only when their managers report them enabled, each wired to the
 * listener passed in. setupPages can run again and rebuilds the list from scratch, and
 * setupFragments just resumes all pages.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;

import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import ru.zenrenix.taxophone.view.view.main_menu.PaymentOptionsMenuView;

/**
 * The menu pages of the full mode: payment options, order options and the pre-order time, each
 * on its own page.
 */
public class FullMenuPagerAdapter extends MenuPagerAdapter {

    private final Context context;
    private final PaymentOptionsMenuView.PaymentOptionsMenuListener paymentOptionsListener;
    private final MenuSelectRequirementsListView.RequirementsListener requirementsListener;
    private final MenuSelectPreOrderView.PreOrderListener preOrderListener;

    public FullMenuPagerAdapter(Context context,
                                PaymentOptionsMenuView.PaymentOptionsMenuListener paymentOptionsListener,
                                MenuSelectRequirementsListView.RequirementsListener requirementsListener,
                                MenuSelectPreOrderView.PreOrderListener preOrderListener) {
        this.context = context;
        this.paymentOptionsListener = paymentOptionsListener;
        this.requirementsListener = requirementsListener;
        this.preOrderListener = preOrderListener;
        // Runs after the fields are set, since setupPages reads the context and the listeners.
        setupPages();
    }

    /**
     * Builds the pages the company has: payment options, order options and the pre-order time.
     */
    @Override
    public void setupPages() {
        // Clearing first makes a repeated call replace the pages instead of appending duplicates.
        pages.clear();
        addPaymentPage(context, paymentOptionsListener);
        if (RequirementsManager.getInstance().isEnabled()) {
            MenuSelectRequirementsListView requirementsPage = new MenuSelectRequirementsListView(context);
            requirementsPage.setListener(requirementsListener);
            pages.add(requirementsPage);
        }
        if (OrderManager.getInstance().isPreOrderEnabled()) {
            MenuSelectPreOrderView preOrderPage = new MenuSelectPreOrderView(context);
            preOrderPage.setListener(preOrderListener);
            pages.add(preOrderPage);
        }
        // Called after the last page is added so the layout mode is based on the final page set;
        // e.g. with requirements off and pre-order on, that is whatever addPaymentPage added
        // followed by the pre-order page.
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
