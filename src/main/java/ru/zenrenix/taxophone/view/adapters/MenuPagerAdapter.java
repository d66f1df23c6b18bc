/*
 * Pager adapter over a list of menu page views that subclasses fill in setupPages and
 * setupFragments. The page objects are the views themselves, so they are added to and removed from
 * the pager container directly. currentIndex picks the page that showCurrentPage and
 * pauseCurrentPage act on, and updateLayoutMode sets currentIndex, leftCount and pageMode from
 * whether payment, requirements and an active order are present.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.main_menu.MenuBaseView;
import ru.zenrenix.taxophone.view.view.main_menu.PaymentOptionsMenuView;

public abstract class MenuPagerAdapter extends PagerAdapter {

    protected List<MenuBaseView> pages = new ArrayList<>();
    public int currentIndex = 0;
    public int leftCount = 0;
    public int pageMode;

    public abstract void setupPages();

    public abstract void setupFragments();

    /**
     * Adds the payment options page when the company has payment on.
     */
    protected void addPaymentPage(Context context, PaymentOptionsMenuView.PaymentOptionsMenuListener listener) {
        if (PaymentManager.getInstance().isEnabled()) {
            PaymentOptionsMenuView paymentPage = new PaymentOptionsMenuView(context);
            paymentPage.setListener(listener);
            pages.add(paymentPage);
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        MenuBaseView page = pages.get(position);
        // Pages stay in the list after destroyItem removes them, so a page is added only when it
        // is not already attached to a parent.
        if (page.getParent() == null) {
            container.addView(page);
        }
        return page;
    }

    @Override
    public int getCount() {
        return pages != null ? pages.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // Each page object is its own view, so the check is identity.
        return arg0 == arg1;
    }

    @Override
    public void destroyItem(ViewGroup container, int arg1, Object view) {
        container.removeView((View) view);
    }

    public List<MenuBaseView> getPages() {
        return pages;
    }

    public void resumeAllPages() {
        if (pages != null && !pages.isEmpty()) {
            for (MenuBaseView page : pages) {
                if (page != null) {
                    page.initView();
                }
            }
        }
    }

    /**
     * Only a payment page reacts, by requesting its options; currentIndex must be a valid index
     * into pages.
     */
    public void showCurrentPage() {
        if (pages != null && !pages.isEmpty()) {
            BaseViewSwapLayout currentPage = pages.get(currentIndex);
            if (currentPage instanceof PaymentOptionsMenuView) {
                ((PaymentOptionsMenuView) currentPage).requestPaymentOptions();
            }
        }
    }

    /**
     * Pausing applies only when payment is enabled and the current page is the payment page.
     */
    public void pauseCurrentPage() {

        if (pages != null && !pages.isEmpty()) {
            boolean isPaymentEnabled = PaymentManager.getInstance().isEnabled();
            if (isPaymentEnabled) {
                BaseViewSwapLayout currentPage = pages.get(currentIndex);
                if (currentPage instanceof PaymentOptionsMenuView) {
                    ((PaymentOptionsMenuView) currentPage).pausePage();
                }
            }
        }
    }

    /**
     * pageMode counts the enabled features, payment and requirements, from 0 to 2, in both
     * branches. With an active order leftCount is 0 and currentIndex is 1 when requirements are
     * on; without one leftCount is 1 when payment is on and currentIndex is 0. Example: both
     * features on with an active order gives leftCount 0, currentIndex 1, pageMode 2.
     */
    void updateLayoutMode() {
        boolean isPaymentEnabled = PaymentManager.getInstance().isEnabled();
        boolean isRequirementsEnabled = RequirementsManager.getInstance().isEnabled();
        boolean isOrderExists = OrderManager.getInstance().isOrderActive();

        if (isOrderExists) {
            leftCount = 0;
            currentIndex = isRequirementsEnabled ? 1 : 0;
            if (isPaymentEnabled) {
                pageMode = isRequirementsEnabled ? 2 : 1;
            } else {
                pageMode = isRequirementsEnabled ? 1 : 0;
            }
        } else {
            leftCount = isPaymentEnabled ? 1 : 0;
            currentIndex = 0;
            if (isPaymentEnabled) {
                pageMode = isRequirementsEnabled ? 2 : 1;
            } else {
                pageMode = isRequirementsEnabled ? 1 : 0;
            }
        }
    }
}
