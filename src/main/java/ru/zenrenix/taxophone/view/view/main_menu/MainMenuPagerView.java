/*
 * Hosts the main menu ViewPager and installs either a fast or a full page adapter to match the
 * work mode. Swipes flow into fastPageSubject, are debounced 100 ms and reported to the listener,
 * and are then passed into pageSelectSubject. That stream is debounced a further 250 ms before
 * onPageSelectedByTimer logs analytics steps chosen by order mode, page index and feature flags;
 * setSelectedPage feeds it directly. Listeners for the inner pages go into the adapter
 * constructor, so they must be set before setWorkMode plus refreshView builds the adapter. Until
 * that happens pagerAdapter is null and the methods that use it cannot work. onDetached disposes
 * both streams.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.viewpager.widget.ViewPager;

import io.reactivex.subjects.PublishSubject;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.view.adapters.FastMenuPagerAdapter;
import ru.zenrenix.taxophone.view.adapters.FullMenuPagerAdapter;
import ru.zenrenix.taxophone.view.adapters.MenuPagerAdapter;
import ru.zenrenix.taxophone.view.view.SmoothScrollableViewPager;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

public class MainMenuPagerView extends BaseViewSwapLayout {

    public interface MenuPageListener {
        void onPageSelected(int position);

        void onBack();

        void disablePagerScroll();

        void enablePagerScroll();
    }

    public enum WorkMode {
        FAST,
        FULL
    }

    /**
     * Receives the raw index from each onPageSelected callback of the pager.
     */
    private final PublishSubject<Integer> fastPageSubject = PublishSubject.create();
    /**
     * Second-stage stream, fed after the listener has been told about a page and also by
     * setSelectedPage.
     */
    private final PublishSubject<Integer> pageSelectSubject = PublishSubject.create();
    /**
     * Built once by the field initializer, so updateAdapter removes and re-adds the same instance.
     */
    private final ViewPager.OnPageChangeListener fastPageChangeListener = getFastPageChangeListener();
    private SmoothScrollableViewPager viewPager;
    private MenuPagerAdapter pagerAdapter;
    private MainMenuPagerView.MenuPageListener listener;
    private MainMenuPagerView.WorkMode workMode;
    /**
     * Forces a new adapter of the same kind on the next updateAdapter; it is cleared once used.
     */
    private boolean needsRecreate;
    private PaymentOptionsMenuView.PaymentOptionsMenuListener paymentOptionsListener;
    private MenuSelectTabsView.TabsListener requirementsListListener;
    private MenuSelectPreOrderView.PreOrderListener preOrderListener;
    private MenuSelectRequirementsListView.RequirementsListener requirementsListener;
    private io.reactivex.disposables.Disposable fastPageSubscription;
    private io.reactivex.disposables.Disposable pageSelectSubscription;

    public MainMenuPagerView(Context context) {
        super(context);
        initView();
    }

    private ViewPager.OnPageChangeListener getFastPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int position) {
                fastPageSubject.onNext(position);
            }
        };
    }

    private void initView() {
        // Разметка для MainMenuPagerView создаётся в layout_main_activity_menu_pager.xml.
        viewPager = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_main_activity_menu_pager, this, true)
                .findViewById(R.id.menu_pager);

        // Subscribed only here; after onDetached has disposed them, nothing subscribes again.
        subscribeFastPageChanges();
        subscribePageSelection();
    }

    private void updateAdapter() {
        switch (workMode) {
            case FULL:
                // A new adapter is built only if the current one is the other kind or a rebuild
                // was requested; otherwise the existing one is just notified. Listener fields are
                // read only at this point, so a listener changed later takes effect only after
                // markNeedsRecreate or a mode switch.
                if (!(pagerAdapter instanceof FullMenuPagerAdapter) || needsRecreate) {
                    pagerAdapter = new FullMenuPagerAdapter(getContext(), paymentOptionsListener, requirementsListener, preOrderListener);
                    viewPager.setAdapter(pagerAdapter);
                    needsRecreate = false;
                }
                break;
            case FAST:
            default:
                if (!(pagerAdapter instanceof FastMenuPagerAdapter) || needsRecreate) {
                    // The fast adapter gets the tabs listener, while the full one gets the
                    // requirements and pre-order listeners instead.
                    pagerAdapter = new FastMenuPagerAdapter(getContext(), paymentOptionsListener, requirementsListListener);
                    viewPager.setAdapter(pagerAdapter);
                    needsRecreate = false;
                }
                break;
        }

        pagerAdapter.notifyDataSetChanged();
        // Removing before adding keeps exactly one registration of the listener, no matter how
        // often the view refreshes or the adapter is swapped.
        viewPager.removeOnPageChangeListener(fastPageChangeListener);
        viewPager.addOnPageChangeListener(fastPageChangeListener);
    }

    private void subscribeFastPageChanges() {
        // Only the last page of a burst passes: swiping through pages 1, 2 and 3 less than 100 ms
        // apart emits 3 alone, and then on the main thread.
        fastPageSubscription = fastPageSubject
                .debounce(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onFastPageChanged)
                .subscribe();
    }

    private void subscribePageSelection() {
        // The extra 250 ms means analytics fire only after the page has settled, about 350 ms
        // after the last swipe.
        pageSelectSubscription = pageSelectSubject
                .debounce(250, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onPageSelectedByTimer)
                .subscribe();
    }

    /**
     * Forwarding to the second stage happens only with a listener set, so without one, swipes log
     * no analytics.
     */
    private void onFastPageChanged(Integer page) throws Exception {
        if (listener != null) {
            listener.onPageSelected(page);
            pageSelectSubject.onNext(page);
        }
    }


    private void onFirstStepAction() {
        AnalyticsTracker.getInstance().logEventU();
    }

    private void onSecondStepAction() {
        AnalyticsTracker.getInstance().setFlagEnabled(isPaymentOptionsSelected());
    }

    private void onThirdStepAction() {
        AnalyticsTracker.getInstance().logEventBe();
    }

    /**
     * The three flags are read fresh on each call. Pre-order mode is checked first and always
     * returns, so the regular-mode rules apply only outside it.
     */
    private void onPageSelectedByTimer(int page) {
        boolean isPayApiEnable = PaymentManager.getInstance().isNotSandbox();
        boolean isRequirementsScreen = RequirementsManager.getInstance().isEnabled();
        boolean marketingCampaign = OrderManager.getInstance().hasMarketingCampaign();


        if (OrderManager.getInstance().isPreOrderMode()) {
            // On the currentIndex page with the pay API enabled, only the second step is logged.
            if (page == pagerAdapter.currentIndex && isPayApiEnable) {
                onSecondStepAction();
                return;
            }

            // On the leftCount page, the selected tab decides. On tab 0, the third step is logged
            // if requirements are enabled, else the first step if there is a campaign. On tab 1,
            // the first step is logged if there is a campaign. Other tabs log nothing.
            if (page == pagerAdapter.leftCount) {
                int idx = getMenuRequirementsAndPreOrderTimeViewTabIdx();
                if (idx == 0) {
                    if (isRequirementsScreen) {
                        onThirdStepAction();

                    } else {
                        if (marketingCampaign) {
                            onFirstStepAction();
                        }
                    }

                } else if (idx == 1){
                    if (marketingCampaign) {
                        onFirstStepAction();
                    }
                }
            }
            return;
        }

        // Checks currentIndex, then leftCount, then pageMode; the first match whose flag is set
        // logs one step, so a call logs at most one event.
        if (OrderManager.getInstance().isRegularOrderMode()) {
            if (page == pagerAdapter.currentIndex && isPayApiEnable) {
                onSecondStepAction();
                return;
            }

            if (page == pagerAdapter.leftCount && isRequirementsScreen) {
                onThirdStepAction();
                return;
            }

            if (page == pagerAdapter.pageMode && marketingCampaign)
                onFirstStepAction();
        }
    }

    public void refreshCurrentPage() {
        pagerAdapter.showCurrentPage();
    }

    /**
     * Returns the selected tab of the first tabs page; with no pages or no tabs page it returns 0,
     * the same as the first tab being selected.
     */
    public int getMenuRequirementsAndPreOrderTimeViewTabIdx() {
        List<MenuBaseView> pages = pagerAdapter.getPages();
        if (pages != null && !pages.isEmpty()) {
            for (MenuBaseView page : pages) {
                if (page instanceof MenuSelectTabsView) {
                    return ((MenuSelectTabsView) page).getTabSelectedPosition();
                }
            }
        }
        return 0;
    }

    public void refresh() {
        refreshView();
    }

    public MenuPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    @Override
    public void refreshView() {
        if (workMode != null) // ничего не станет делать если не известен режим работы
            updateAdapter();
    }

    public void pauseAdapter() {
        pagerAdapter.pauseCurrentPage();
    }

    /**
     * Reads the first payment-options page only; with no such page it returns false.
     */
    public boolean isPaymentOptionsSelected() {
        List<MenuBaseView> pages = pagerAdapter.getPages();
        if (pages != null && !pages.isEmpty()) {
            for (MenuBaseView page : pages) {
                if (page instanceof PaymentOptionsMenuView) {
                    return ((PaymentOptionsMenuView)page).isPaymentOptionsVisible();
                }

            }
        }
        return false;
    }

    /**
     * Consumes back only when a listener exists and the view is laid out.
     */
    public boolean handleBack() {
        if (listener != null && isViewLaidOut()) {
            listener.onBack();
            return true;
        }
        return false;
    }

    /**
     * Disposing ends both debounce chains, so no delayed emission reaches this view or the
     * listener after detach.
     */
    public void onDetached() {
        pagerAdapter.resumeAllPages();

        if (fastPageSubscription != null && !fastPageSubscription.isDisposed())
            fastPageSubscription.dispose();

        if (pageSelectSubscription != null && !pageSelectSubscription.isDisposed())
            pageSelectSubscription.dispose();

    }

    public void onResume() {
        pagerAdapter.setupPages();
    }

    public void onPause() {
        pagerAdapter.setupFragments();
    }

    public void setListener(MenuPageListener listener) {
        this.listener = listener;
    }

    public void setPaymentOptionsListener(PaymentOptionsMenuView.PaymentOptionsMenuListener listener) {
        paymentOptionsListener = listener;
    }

    public void setPreOrderListener(MenuSelectPreOrderView.PreOrderListener listener) {
        preOrderListener = listener;
    }

    public void setRequirementsListListener(MenuSelectTabsView.TabsListener listener) {
        requirementsListListener = listener;
    }

    public void setRequirementsListener(MenuSelectRequirementsListView.RequirementsListener listener) {
        requirementsListener = listener;
    }

    /**
     * Writes the same field as setRequirementsListListener, so whichever of the two is called last
     * wins.
     */
    public void setRequirementsPreOrderListener(MenuSelectTabsView.TabsListener listener) {
        requirementsListListener = listener;
    }

    /**
     * Calls the pager only when the value actually changes.
     */
    public void setScrollable(boolean scrollable) {
        if (viewPager.isScrollable() != scrollable) {
            viewPager.setScrollable(scrollable);
        }
    }

    public void setSelectedPage(int page) {
        //Ограничения по движению страничек тут
        if (OrderManager.getInstance().isPreOrderMode()) {
            // Pre-order mode accepts pages from currentIndex to leftCount, regular mode from
            // leftCount to pageMode; for example, with leftCount 1 and pageMode 3 in regular mode,
            // page 0 leaves the pager where it is.
            if (page >= pagerAdapter.currentIndex && page <= pagerAdapter.leftCount)
                viewPager.setCurrentItem(page);
        } else if (OrderManager.getInstance().isRegularOrderMode()) {
            if (page >= pagerAdapter.leftCount && page <=pagerAdapter.pageMode)
                viewPager.setCurrentItem(page);
        }
        // Emitted even when the pager did not move, so analytics still run for the requested index
        // after 250 ms.
        pageSelectSubject.onNext(page);
    }

    /**
     * Only stores the mode; the adapter follows on the next refreshView.
     */
    public void setWorkMode(MainMenuPagerView.WorkMode workMode) {
        this.workMode = workMode;
    }

    public void markNeedsRecreate() {
        needsRecreate = true;
    }

}
