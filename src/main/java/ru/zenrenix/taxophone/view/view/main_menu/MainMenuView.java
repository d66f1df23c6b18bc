/*
 * Drives the order-building bottom menu as a state machine over DisplayingType. setDisplayingType
 * records the previous state and the restore point and retargets the top bar's back action.
 * refresh then runs refreshView, which swaps child views into the menu, crew-type, tabs and
 * top-bar containers, either animated through ViewUtils or replaced directly. Every child view is
 * built in the constructor with this object as its listener, so their callbacks land here and
 * mostly end in onCrewItemSelected, or in setDisplayingType followed by refresh. Order, crew,
 * requirement and payment state is read from singleton managers at each decision, and the host
 * hears about state, height and navigation changes through MainMenuListener.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.address.AddressManager;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.client_data.ClientDataProvider;
import ru.zenrenix.taxophone.core.client_data.events.OrderCurrentState;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.core.events.filters.EventFilter;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.core.updates.CrewTypesNotifier;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderExtra;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportRequest;
import ru.zenrenix.taxophone.dialogs.CityOfferDialog;
import ru.zenrenix.taxophone.dialogs.PhoneToDialErrorDialog;
import ru.zenrenix.taxophone.utils.animation.CallbackUtils;
import ru.zenrenix.taxophone.utils.animation.ViewUtils;
import ru.zenrenix.taxophone.view.activities.AddCardActivity;
import ru.zenrenix.taxophone.view.activities.base.DialogActivity;
import ru.zenrenix.taxophone.view.adapters.CrewListAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.base.CrewGroupPagerView;
import ru.zenrenix.taxophone.view.view.order_edit_state.AddressRole;
import ru.zenrenix.taxophone.view.view.order_edit_state.AddressSelectionState;
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType;
import ru.zenrenix.taxophone.view.view.order_edit_state.DisplayingType;
import ru.zenrenix.taxophone.view.view.order_edit_state.OrderEditState;
import ru.zenrenix.taxophone.view.view.order_edit_state.TextScale;
import ru.zenrenix.taxophone.view.view.special_transport.CrewTypeTabsView;
import ru.zenrenix.taxophone.view.view.special_transport.PartnerWebView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportRequestView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportRequestView2;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportTimeView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportView;
import ru.zenrenix.taxophone.view.view.special_transport.WorkTypesListView;

/**
 * View основного меню приложения: выбор адресов, типа экипажа, требований, способа оплаты и т.д.
 */
public class MainMenuView extends BaseViewSwapLayout implements AddressSelectView.AddressSelectListener, MainMenuView2.MainMenuListener, CrewTypeSelectView.CrewTypeSelectListener,
                                                                PaymentOptionsMenuView.PaymentOptionsMenuListener, MenuSelectTabsView.TabsListener, SuggestedAddressesView.Listener,
                                                                SpecialTransportRequestView2.Listener, SpecialTransportView.Listener,
                                                                WorkTypesListView.Listener, CrewGroupPagerView.CrewGroupListener,
                                                                MainMenuPagerView.MenuPageListener, MenuSelectRequirementsListView.RequirementsListener,
                                                                MenuSelectPreOrderView.PreOrderListener, MainMenuPaymentView.TabClickListener,
                                                                RequirementAdditionalView.AdditionalViewListener, MenuCommentView.CommentListener,
                                                                MenuTrackListView.TrackListener, PhoneToDialErrorDialog.PhoneToDialErrorDialogListener,
                                                                PhoneToDialView.DoneListener, SpecialTransportRequestView.Listener,
                                                                CrewTypeListView.CrewTypeListener, PartnerWebView.PartnerWebViewListener,
                                                                SpecialTransportTimeView.Listener, SelectCrewMenuView.SelectCrewListener,
                                                                MenuBonusView.BonusListener, ReferralCodeMenuView.CodeListener {
    // Holds the four update subscriptions from subscribeToUpdates and every throttle timer from
    // startEventThrottleTimer. release clears them together, which also cancels a throttle timer
    // that is still running.
    private final CompositeDisposable disposables = new CompositeDisposable();
    // Carries the summed height of the address selector, the tabs and the crew-type selector, but
    // only after all three are measured. Being a BehaviorSubject, it replays the latest sum to
    // anyone who subscribes later through getHeightMeasureSubject.
    private final io.reactivex.subjects.BehaviorSubject<Integer> heightMeasuredSubject = io.reactivex.subjects.BehaviorSubject.create();

    // Host callbacks. This stays null until setListener is called, which is why every use is
    // null-checked.
    private MainMenuListener mainMenuListener;

    // The current menu state. It is null until the first setDisplayingType, and
    // updateMenuContainer calls name() on it, so a state must be set before the first refresh that
    // finds the view laid out.
    private DisplayingType displayingType;
    // The state restoreDisplayingType returns to. It is written only when
    // shouldRememberRestoreType allows it. While it is null, departure address selection is used
    // instead.
    private DisplayingType restoreDisplayType;
    // The state in force before the latest setDisplayingType. Flight display, crew-type display,
    // tab resets and back-press restoring all depend on where the menu came from.
    private DisplayingType previousState;

    // menu_view_container. Its single child is the current screen, and
    // groupContainer.getChildAt(0) is the view each transition animates out.
    private ViewGroup groupContainer;
    // menu_tabs_and_button_view_container, which holds menuTabsAndButtonView in every state except
    // the suggestion-list states; updateTabsContainer manages it.
    private ViewGroup tabsAndButtonContainer;
    // top_bar_container. It is emptied in the address selection states and left untouched for the
    // partner states; updateTopBarContainer manages it.
    private ViewGroup topBarContainer;

    private TopBarView topBarView;
    // Shadow view from the inflated layout. It is handed to every ViewUtils transition together
    // with crewGroupShadow.
    private View recentShadow;
    // Found by the crew_types_view_container id in initViews, so it is the crew-type container
    // itself. It is reset together with the crew-type selector after an address collapse.
    private View crewGroupShadow;
    private SuggestedAddressesView addressesView;
    private AddressSelectView addressSelectView;
    // The tabs-and-footer view. setTabsAndButtonDisplayingType keeps its OrderEditState in step
    // with displayingType.
    private MainMenuView2 menuTabsAndButtonView;
    private SelectCrewMenuView selectCrewMenuView;
    private CrewTypeSelectView crewTypeSelectView;
    // A flat crew-type list. getCrewGroupDetailView shows it instead of crewGroupDetailView while
    // full mode has no ready crew list.
    private CrewTypeListView crewTypeListView;
    private SpecialTransportRequestView2 specialTransportRequestView2;
    private SpecialTransportView specialTransportView;
    private WorkTypesListView workTypesListView;
    private SpecialTransportRequestView specialTransportRequestView;
    private CrewTypeTabsView crewTypeTabsView;
    private SpecialTransportTimeView specialTransportTimeView;

    // Shared by the PARTNER and FRAME_PARTNER states. The guards in updateMenuContainer therefore
    // treat either state as already shown once this view is in the container.
    private PartnerWebView partnerWebView;
    private CrewGroupDetailInfoPagerView crewGroupDetailView;
    // A pager whose requirements, payment and pre-order pages are addressed through the adapter
    // indices leftCount, currentIndex and pageMode. createPagerView replaces this field with a
    // fresh instance.
    private MainMenuPagerView crewInfoPagerView;

    // A tab strip placed in the crew-types container in full mode. Tab 0 stands for requirements,
    // 1 for payment and 2 for pre-order, as set by onCrewItemSelected and onPageSelected.
    // createPaymentTabsView replaces this instance.
    private MainMenuPaymentView paymentOptionsPagerView;
    // Hosts either menuCommentView or phoneToDialView, swapped in by the ADDING_COMMENT and
    // ADDING_PHONE cases of updateMenuContainer.
    private RequirementAdditionalView requirementAdditionalView;
    private MenuCommentView menuCommentView;

    private PhoneToDialView phoneToDialView;
    private MenuTrackListView menuTrackListView;
    private ReferralCodeMenuView menuReferralCodeView;
    private MenuBonusView menuBonusView;

    // Slides the menu by its bottom margin between 0 and -1000 over 150 ms. It is built on the
    // first pre-draw pass, so hideMenuAnimated and showMenuAnimated do nothing before this view
    // has been drawn once.
    private CallbackUtils moveToRestorePointAnimator;

    // -1 means not yet measured. publishMenuHeight emits only when none of the three heights is
    // still -1.
    private int addressSelectHeight = -1;
    private int tabsHeight = -1;
    private int crewTypeSelectHeight = -1;

    // A one-shot request set through setNeedToMeasureView. refreshView clears it and schedules a
    // single height report after the next layout.
    private boolean needToMeasureView;
    // Set by applyAddressSelection when an address field asks for the menu to hide.
    // onMainContainerCollapsed then hides the menu instead of collapsing it, and
    // onRestoreAnimationEnd clears the flag.
    private boolean menuHiddenForSelection;
    // Set by the host through setRestoreByBackPress. When the restore animation ends, it makes
    // onRestoreAnimationEnd reopen the suggestion list for the role that was being selected.
    private boolean restoreByBackPress;
    // True while addresses are edited from the full address list. It turns view-replacement
    // animations off in the suggestion states and sends the restore back to EDITING_ALL_ADDRESS.
    private boolean editingFromAddressList;
    // Set when crew-type selection is opened from the crew selection screen. onCancel then returns
    // to that screen instead of the restore point.
    private boolean crewClicked;
    private boolean suggestedAddressClicked;
    // Mirrors whether the restore animator was still running when its end callback last fired, as
    // exposed by isTransitionActive.
    private boolean transitionActive;
    // Cleared through onCrewTypesSelectionEnabled(false). While it is false, double-clicking a
    // crew type does nothing.
    private boolean crewTypeSelectionEnabled = true;
    // Allows one addresses-edit-close analytics event. The flag is cleared for one second after
    // each event is logged.
    private boolean recalculateHideLiftClick = true;

    // Every child view is created here, so each field set in initViews is non-null once
    // construction ends. createPagerView and createPaymentTabsView can later replace two of them.
    public MainMenuView(Context context) {
        super(context);

        initViews();
    }

    // Stops child and own subscriptions when the host drops the menu. CompositeDisposable.clear,
    // unlike dispose, leaves the container usable for later additions.
    public void release() {
        if (menuTabsAndButtonView != null) {
            menuTabsAndButtonView.disposeSubscriptions();
        }
        if (addressSelectView != null) {
            addressesView.release();
        }
        if (crewInfoPagerView != null) {
            crewInfoPagerView.onDetached();
        }
        if (crewTypeSelectView != null) {
            crewTypeSelectView.disposeSubscriptions();
        }

        disposables.clear();
    }

    // Registers a one-shot global layout listener that reports getMenuHeight to the host after the
    // next layout pass. The listener removes itself first, so it cannot fire again on later
    // passes.
    private void notifyHeightAfterLayout() {
        this.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        MainMenuView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        if (mainMenuListener != null) {
                            mainMenuListener.onHeightChanged(getMenuHeight());
                        }
                    }
                });
    }

    // End callback of the animation back to address selection. It rebuilds the collapsed layout,
    // then either hides the menu or reports it collapsed.
    private void onMainContainerCollapsed() {
        boolean isFullMode = OrderManager.getInstance().isFullMode();

        // The address selector becomes the main screen again. In full mode the crew-type container
        // gets the selector back, or is emptied when crew types are off.
        replaceGroupView(R.id.menu_view_container, addressSelectView);
        if (OrderManager.getInstance().isFullMode()) {
            if (CrewManager.getInstance().isCrewTypeEnabled(isFullMode)) {
                replaceGroupView(R.id.crew_types_view_container, crewTypeSelectView);
            } else {
                clearGroup(R.id.crew_types_view_container);
            }
        }

        addressesView.setViewExpanded(false);

        // When the collapse was started to hide the menu for selection, the menu slides away and
        // the host hears onMenuHidden. Otherwise the host hears onMenuCollapsed and the crew-type
        // selector is redrawn.
        if (menuHiddenForSelection) {
            hideMenuAnimated();

            if (mainMenuListener != null) {
                mainMenuListener.onMenuHidden();
            }
        } else {
            if (mainMenuListener != null) {
                mainMenuListener.onMenuCollapsed();
            }

            crewTypeSelectView.refresh();
        }

        // Clears any collapse the animation left on the crew-type container and the selector, but
        // only when crew types are in use.
        if (CrewManager.getInstance().isCrewTypeEnabled(isFullMode)) {
            ViewUtils.resetView(crewGroupShadow);
            ViewUtils.resetView(crewTypeSelectView);
        }

        hideSoftKeyboard(this);
    }

    /**
     * Обработка нажатия «назад» в меню бонусов.
     */
    private void onBonusBackClicked(View view) {
        // Lets the bonus screen handle back, then refreshes the tabs so the footer shows the bonus
        // state that results.
        if (menuBonusView != null) {
            menuBonusView.handleBackPress();
        }

        if (menuTabsAndButtonView != null) {
            menuTabsAndButtonView.refresh();
        }
    }

    // Every stream is filtered, delivered on the main thread and logs errors instead of throwing.
    // The disposables go into one composite so release can stop them all together.
    private void subscribeToUpdates() {
        Disposable orderCurrentStateDisposable = ClientDataProvider.getInstance()
                .getOrderStateUpdates()
                .filter(EventFilter::isValid)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> onOrderStateChanged(event), e -> Logger.getInstance().error(e));

        disposables.add(orderCurrentStateDisposable);

        // filter(changed -> changed) drops false notifications, so only a real change of crew
        // types or of the selected type refreshes the pager page.
        Disposable crewTypesDisposable = CrewTypesNotifier.getInstance()
                .getCrewTypesUpdates()
                .filter(changed -> changed)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(changed -> onCrewTypesChanged(changed), e -> Logger.getInstance().error(e));

        disposables.add(crewTypesDisposable);

        Disposable selectedCrewTypeDisposable = CrewTypesNotifier.getInstance()
                .getSelectedCrewTypeUpdates()
                .filter(changed -> changed)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(changed -> onSelectedCrewTypeChanged(changed), e -> Logger.getInstance().error(e));

        disposables.add(selectedCrewTypeDisposable);

        // ignoreElements drops every item, so onClientInfoUpdated runs once, when the client info
        // update stream completes.
        Disposable tariffInfoDisposable = ClientInfoProvider.getInstance().getUpdates()
                .ignoreElements()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onClientInfoUpdated(), e -> Logger.getInstance().error(e));

        disposables.add(tariffInfoDisposable);
    }

    // Remembers the current state only when moving from an address selection state into crew type,
    // requirements or payment. Example: from SELECTING_ARRIVAL_ADDRESS to
    // SELECTING_PAYMENT_OPTIONS returns true, so closing payment later goes back to arrival
    // selection. From SELECTING_CREW_TYPE to SELECTING_REQUIREMENTS returns false, and the earlier
    // restore point stays.
    private boolean shouldRememberRestoreType(DisplayingType requestDisplayType) {
        return displayingType != null && requestDisplayType != null
               && (displayingType == DisplayingType.SELECTING_DEPARTURE_ADDRESS
                   || displayingType == DisplayingType.SELECTING_ARRIVAL_ADDRESS)
               && (requestDisplayType == DisplayingType.SELECTING_CREW_TYPE
                   || requestDisplayType == DisplayingType.SELECTING_REQUIREMENTS
                   || requestDisplayType == DisplayingType.SELECTING_PAYMENT_OPTIONS);
    }

    // Re-arms recalculateHideLiftClick after 1000 ms. The timer waits on the io scheduler and its
    // result is delivered on the main thread, where the flag is read.
    private void startEventThrottleTimer() {
        Disposable disposable = io.reactivex.Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onThrottleTimerEnd(), Logger.getInstance()::error);
        disposables.add(disposable);
    }

    // End callback of the payment transition. It puts the pager in the main container and, in full
    // mode, shows the tab strip in the crew-types container.
    private void onPaymentOptionsShown() {
        replaceGroupView(R.id.menu_view_container, crewInfoPagerView);

        if (OrderManager.getInstance().isFullMode()) {
            paymentOptionsPagerView.animateLayout();

            // The strip is made visible and placed only when its tab is not hidden. A hidden tab
            // keeps the crew-types container as it was.
            if ((paymentOptionsPagerView.getVisibility() != View.VISIBLE) && !paymentOptionsPagerView.isHiddenTab()) {
                paymentOptionsPagerView.setVisibility(View.VISIBLE);
            }

            if (!paymentOptionsPagerView.isHiddenTab()) {
                replaceGroupView(R.id.crew_types_view_container, paymentOptionsPagerView);
            }
        }

        // Opens the payment page. The pager was already in place, so this only turns it to
        // currentIndex.
        crewInfoPagerView.setSelectedPage(crewInfoPagerView.getPagerAdapter().currentIndex);

        logPaymentOptionsOpen();
    }

    // Refreshes the visible pager page for every valid order-state event. The event's content is
    // not read here.
    private void onOrderStateChanged(OrderCurrentState event) throws Exception {
        if (crewInfoPagerView != null) {
            crewInfoPagerView.refreshCurrentPage();
        }
    }

    // Each child is null-checked, and the track list refreshes only while it is shown, so a hidden
    // list does no work on a general refresh.
    private void refreshChildViews() {
        if (addressSelectView != null) {
            addressSelectView.refreshView();
        }

        if (menuTabsAndButtonView != null) {
            menuTabsAndButtonView.refresh();
        }

        if (addressesView != null) {
            addressesView.refresh();
        }

        if (topBarView != null) {
            topBarView.refresh();
        }

        if (crewTypeSelectView != null) {
            crewTypeSelectView.refresh();
        }

        if (crewInfoPagerView != null) {
            crewInfoPagerView.refresh();
        }

        if (paymentOptionsPagerView != null) {
            paymentOptionsPagerView.refresh();
        }

        if ((menuTrackListView != null) && menuTrackListView.isShown()) {
            menuTrackListView.refresh();
        }
    }

    // End callback of the pre-order transition. In full mode the tab strip is shown unless its tab
    // is hidden, and the pager turns to the pageMode page.
    private void onPreOrderTimesShown() {
        replaceGroupView(R.id.menu_view_container, crewInfoPagerView);

        if (OrderManager.getInstance().isFullMode() && !paymentOptionsPagerView.isHiddenTab()) {
            if (paymentOptionsPagerView.getVisibility() != View.VISIBLE) {
                paymentOptionsPagerView.setVisibility(View.VISIBLE);
            }

            replaceGroupView(R.id.crew_types_view_container, paymentOptionsPagerView);
        }

        crewInfoPagerView.setSelectedPage(crewInfoPagerView.getPagerAdapter().pageMode);
    }

    // A measure spec of 0 is MeasureSpec.UNSPECIFIED with size 0, so the selector reports the
    // height it wants. That height is cached for publishMenuHeight.
    private void measureCrewTypeSelectView() {
        int widthMeasureSpec = 0;
        int heightMeasureSpec = 0;
        crewTypeSelectView.measure(widthMeasureSpec, heightMeasureSpec);
        crewTypeSelectHeight = crewTypeSelectView.getMeasuredHeight();

        publishMenuHeight();
    }

    // End callback of the requirements transition. It places the pager and settles the crew-types
    // container before turning to the leftCount page.
    private void onRequirementsShown() {
        replaceGroupView(R.id.menu_view_container, crewInfoPagerView);

        if (OrderManager.getInstance().isFullMode()) {
            // In full mode with no pre-order and sandbox payment, the crew-types container is
            // emptied. Otherwise the tab strip is added, unless it is already there or its tab is
            // hidden.
            if (!OrderManager.getInstance().isPreOrderAvailable() && !PaymentManager.getInstance().isNotSandbox()) {
                clearGroup(R.id.crew_types_view_container);
            } else if (!isViewInGroup(R.id.crew_types_view_container, paymentOptionsPagerView)) {
                if (paymentOptionsPagerView.getVisibility() != View.VISIBLE && !paymentOptionsPagerView.isHiddenTab()) {
                    paymentOptionsPagerView.setVisibility(View.VISIBLE);
                }

                if (!paymentOptionsPagerView.isHiddenTab()) {
                    replaceGroupView(R.id.crew_types_view_container, paymentOptionsPagerView);
                }
            }

            // Returning from comment or phone entry resets the strip's tabs to match the
            // requirements page.
            if (paymentOptionsPagerView != null
                && (previousState == DisplayingType.ADDING_COMMENT || previousState == DisplayingType.ADDING_PHONE)) {
                paymentOptionsPagerView.resetTabs();
            }
        }

        crewInfoPagerView.setSelectedPage(crewInfoPagerView.getPagerAdapter().leftCount);

        logRequirementsOpen();
    }

    private void onCrewTypesChanged(Boolean event) throws Exception {
        if (crewInfoPagerView != null) {
            crewInfoPagerView.refreshCurrentPage();
        }
    }

    // Same UNSPECIFIED measuring as for the crew-type selector, caching the address selector's
    // height for the summed menu height.
    private void measureAddressSelectView() {
        int widthMeasureSpec = 0;
        int heightMeasureSpec = 0;
        addressSelectView.measure(widthMeasureSpec, heightMeasureSpec);
        addressSelectHeight = addressSelectView.getMeasuredHeight();

        publishMenuHeight();
    }

    // End callback of the crew-type transition. It shows either the flat list or the detail pager
    // and sets the pager indicator's visibility.
    private void onCrewTypeShown() {
        // Coming here from the crew selection screen sets crewClicked, which makes onCancel return
        // to that screen.
        if ((groupContainer.getChildCount() > 0) && (groupContainer.getChildAt(0) instanceof SelectCrewMenuView)) {
            crewClicked = true;
        }

        replaceGroupView(R.id.menu_view_container, getCrewGroupDetailView());

        crewGroupDetailView.refresh();
        crewTypeListView.refreshView();

        // The indicator belongs to the detail pager, so it is hidden while full mode shows the
        // flat list.
        int visibility = View.VISIBLE;
        if (OrderManager.getInstance().isFullMode() && !CrewManager.getInstance().isCrewListReady()) {
            visibility = View.GONE;
        }

        topBarView.setPagerVisibility(visibility);
    }

    // Same UNSPECIFIED measuring, caching the tabs view's height for the summed menu height.
    private void measureTabsView() {
        int widthMeasureSpec = 0;
        int heightMeasureSpec = 0;
        menuTabsAndButtonView.measure(widthMeasureSpec, heightMeasureSpec);
        tabsHeight = menuTabsAndButtonView.getMeasuredHeight();

        publishMenuHeight();
    }

    // End callback of the crew selection transition. It resets crewClicked, turns animations on
    // and fully restores the crew-type selector, which is made only partly selectable here.
    private void onSelectCrewShown() {
        replaceGroupView(R.id.menu_view_container, selectCrewMenuView);

        crewClicked = false;
        setShouldUseAnimationsToReplaceViews(true);
        restoreCrewTypeSelectView();

        if (crewTypeSelectView != null) {
            crewTypeSelectView.setPartialSelectable(true);
        }

        AnalyticsTracker.getInstance().logEvent("on_main_select_crew_screen_open", new Bundle());
    }

    // Refreshes the visible pager page when the selected crew type changes. The Boolean is always
    // true here because false values are filtered out before.
    private void onSelectedCrewTypeChanged(Boolean event) throws Exception {
        if (crewInfoPagerView != null) {
            crewInfoPagerView.refreshCurrentPage();
        }
    }

    private void onAddressesCollapsed() {
        addressesView.onCollapsed();
    }

    // End callback of the all-addresses transition. It clears editingFromAddressList, shows and
    // refreshes the track list, and hides the pager indicator.
    private void onTrackListShown() {
        editingFromAddressList = false;
        replaceGroupView(R.id.menu_view_container, menuTrackListView);
        menuTrackListView.refresh();
        topBarView.setPagerVisibility(View.GONE);
        topBarView.setCloseByTouching(true);

        AnalyticsTracker.getInstance().logTrackListOpened();
    }

    // Runs when the client info stream completes, and redraws every view that shows tariff or
    // payment data.
    private void onClientInfoUpdated() throws Exception {
        if (crewInfoPagerView != null) {
            crewInfoPagerView.refreshCurrentPage();
        }

        if (menuTabsAndButtonView != null) {
            menuTabsAndButtonView.refresh();
        }

        if (crewTypeSelectView != null) {
            crewTypeSelectView.refresh();
        }

        if (paymentOptionsPagerView != null) {
            paymentOptionsPagerView.refresh();
        }
    }

    private void showCommentAdditionalView() {
        replaceGroupView(R.id.menu_view_container, requirementAdditionalView);
    }

    // Opens the keyboard only for the recent-address list in the two suggestion states. In every
    // case the list is marked expanded.
    private void onAddressesExpanded() {
        if (addressesView.getDisplayType() == SuggestedAddressesView.DisplayType.RECENT
            && (displayingType.equals(DisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED)
                || displayingType.equals(DisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED))) {
            showSoftKeyboard();
        }

        addressesView.setViewExpanded(true);
    }

    private void showPhoneAdditionalView() {
        replaceGroupView(R.id.menu_view_container, requirementAdditionalView);
    }

    // End callback of the restore animator. Each branch acts only once the animator has stopped,
    // so a callback that fires during a move changes nothing but transitionActive.
    private void onRestoreAnimationEnd() {
        DisplayingType restoreType;
        // Editing from the address list takes precedence. The menu returns to EDITING_ALL_ADDRESS
        // and both hide flags are cleared.
        if (editingFromAddressList && !moveToRestorePointAnimator.isAnimating()) {
            menuHiddenForSelection = false;
            restoreByBackPress = false;
            restoreType = DisplayingType.EDITING_ALL_ADDRESS;
            setDisplayingType(restoreType);
            setTabsAndButtonDisplayingType(restoreType);
            refresh();
        } else if (menuHiddenForSelection && !moveToRestorePointAnimator.isAnimating()) {
            menuHiddenForSelection = false;
            // After a back press, the suggestion list for the same role is reopened. Example:
            // previousState SELECTING_DEPARTURE_ADDRESS leads to
            // SELECTING_DEPARTURE_FROM_SUGGESTED. Any other previous state sets nothing but still
            // refreshes.
            if (restoreByBackPress) {
                restoreByBackPress = false;
                if (previousState == DisplayingType.SELECTING_DEPARTURE_ADDRESS) {
                    restoreType = DisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED;
                    setDisplayingType(restoreType);
                    setTabsAndButtonDisplayingType(restoreType);
                } else if (previousState == DisplayingType.SELECTING_ARRIVAL_ADDRESS) {
                    restoreType = DisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED;
                    setDisplayingType(restoreType);
                    setTabsAndButtonDisplayingType(restoreType);
                }

                refresh();
            }
        }

        // Records whether the animator is still moving, which isTransitionActive reports to the
        // host.
        transitionActive = moveToRestorePointAnimator.isAnimating();

        if (crewTypeSelectView != null && !moveToRestorePointAnimator.isAnimating()) {
            crewTypeSelectView.refresh();
        }
    }

    // Ends the one-second window started by logAddressesEditClose, so the next close event can be
    // logged again.
    private void onThrottleTimerEnd() throws Exception {
        recalculateHideLiftClick = true;
    }

    private void showSpecialTransportOptions() {
        replaceGroupView(R.id.menu_view_container, specialTransportRequestView2);
    }

    private void onCrewTypeListBackClicked(View view) {
        if (crewTypeListView != null) {
            crewTypeListView.handleBack();
        }
    }

    // && binds tighter than ||, so this is true in fast mode, or in full mode with neither
    // pre-order nor non-sandbox payment. Example: full mode, no pre-order and sandbox payment give
    // true; full mode with pre-order gives false.
    private boolean isCompactMode() {
        return OrderManager.getInstance().isFastMode()
               || OrderManager.getInstance().isFullMode() && !OrderManager.getInstance().isPreOrderAvailable()
                  && !PaymentManager.getInstance().isNotSandbox();
    }

    private void showCommentView() {
        replaceGroupView(R.id.menu_view_container, menuCommentView);
    }

    private void onCrewGroupDetailBackClicked(View view) {
        if (crewGroupDetailView != null) {
            crewGroupDetailView.onBackPressed();
        }
    }

    // Returns true when the selector has no working crew types. Otherwise it is true only in
    // compact mode with crew types enabled and an available selected type.
    private boolean shouldShowPaymentForSelectCrew() {
        List<CrewType> workingCrewTypes = crewTypeSelectView.getWorkingList();
        if ((workingCrewTypes == null) || workingCrewTypes.isEmpty()) {
            return true;
        }

        boolean isFullMode = OrderManager.getInstance().isFullMode();
        boolean isCrewTypesAvailable = CrewManager.getInstance().isCrewTypeEnabled(isFullMode);
        CrewType crewType = CrewManager.getInstance().getSelectedCrewType();
        return isCompactMode() && isCrewTypesAvailable && (crewType != null) && crewType.isAvailable();
    }

    // True when a comment, a bonus or at least one requirement of the selected crew type can be
    // set. logRequirementsOpen uses it to choose which event to log.
    private boolean hasRequirementOptions() {
        final CrewType crewType = CrewManager.getInstance().getSelectedCrewType();

        final boolean isCommentEnabled = OrderManager.getInstance().hasCommentOption();
        final boolean isBonusEnabled = OrderManager.getInstance().hasBonusOption();
        final List<Requirement> additionalOptionsList = RequirementsManager.getInstance().getRequirementsForType(crewType);

        return isCommentEnabled
               || isBonusEnabled
               || ((additionalOptionsList != null) && !additionalOptionsList.isEmpty());
    }

    private void showSpecialTransportList() {
        replaceGroupView(R.id.menu_view_container, specialTransportView);
        specialTransportView.refreshScreen();

        topBarView.setPagerVisibility(View.GONE);
    }

    private void onPagerBackClicked(View view) {
        if (crewInfoPagerView != null) {
            crewInfoPagerView.handleBack();
        }
    }

    // Only fast mode can show the flight block, and only when a flight is required and the menu
    // did not come from a suggestion, payment, requirement or all-address state. Full mode always
    // returns false.
    private boolean shouldShowFlight() {
        if (OrderManager.getInstance().isFastMode()) {
            DisplayingType type = previousState;
            return (type != DisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED)
                   && (type != DisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED)
                   && (type != DisplayingType.SELECTING_PAYMENT_OPTIONS)
                   && (type != DisplayingType.SELECTING_REQUIREMENTS)
                   && (type != DisplayingType.EDITING_ALL_ADDRESS)
                   && OrderManager.getInstance().isFlightRequired();
        }

        return false;
    }

    /**
     * Проверяет, нужно ли показывать типы экипажей при сворачивании меню к выбору адреса,
     * с учетом предыдущего состояния меню.
     *
     * @return Результат проверки
     */
    private boolean shouldShowCrewTypes() {
        boolean isFullMode = OrderManager.getInstance().isFullMode();
        boolean isCrewTypesAvailable = CrewManager.getInstance().isCrewTypeEnabled(isFullMode);
        // With crew types disabled for the current mode, nothing else is checked.
        if (!isCrewTypesAvailable) {
            return false;
        }

        // Fast mode always shows crew types, whatever state the menu came from.
        if (OrderManager.getInstance().isFastMode()) {
            return true;
        }

        // Full mode coming from crew type, departure, either suggestion list or payment shows
        // them.
        if (OrderManager.getInstance().isFullMode()
            && ((previousState == DisplayingType.SELECTING_CREW_TYPE)
                || (previousState == DisplayingType.SELECTING_DEPARTURE_ADDRESS)
                || (previousState == DisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED)
                || (previousState == DisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED)
                || (previousState == DisplayingType.SELECTING_PAYMENT_OPTIONS))) {
            return true;
        }

        // Otherwise, the previous state or the compact full-mode conditions decide. A special
        // transport order also shows crew types.
        DisplayingType type = previousState;
        return (type == DisplayingType.SELECTING_REQUIREMENTS)
               || (type == DisplayingType.SELECTING_PRE_ORDER_TIME)
               || (type == DisplayingType.EDITING_ALL_ADDRESS)
               || (type == DisplayingType.PARTNER)
               || (type == DisplayingType.FRAME_PARTNER)
               || (type == DisplayingType.SELECTING_CREW)
               || (OrderManager.getInstance().isFullMode()
                   && !OrderManager.getInstance().isPreOrderAvailable()
                   && !PaymentManager.getInstance().isNotSandbox())
               || SpecialTransportOrderManager.getInstance().isSpecialTransportOrder();
    }

    // Shows the special transport tabs and the pager indicator, which crewTypeTabsView shares with
    // the top bar.
    private void showCrewTypeTabs() {
        replaceGroupView(R.id.menu_view_container, crewTypeTabsView);
        crewTypeTabsView.refreshScreen();

        topBarView.setPagerVisibility(View.VISIBLE);
    }

    // Back from the suggestion list is logged as closing the addresses, then handled by the list
    // itself.
    private void onAddressesBackClicked(View view) {
        if (addressesView != null) {
            AnalyticsTracker.getInstance().logAddressesClosed();
            addressesView.handleBack();
        }
    }

    // Counts pre-order, non-sandbox payment and bonus as extra tabs. Example: pre-order and bonus
    // give 2, so full mode passes the strip into transitions. Payment alone gives 1, which is
    // false.
    private boolean hasSeveralPaymentTabs() {
        int additionalOptionsCounter = 0;
        if (OrderManager.getInstance().isPreOrderAvailable()) {
            ++additionalOptionsCounter;
        }
        if (PaymentManager.getInstance().isNotSandbox()) {
            ++additionalOptionsCounter;
        }
        if (OrderManager.getInstance().hasBonusOption()) {
            ++additionalOptionsCounter;
        }

        return OrderManager.getInstance().isFullMode() && (additionalOptionsCounter >= 2);
    }

    // Places the work-type list in the main container. Used as the end callback of its transition.
    private void showWorkTypes() {
        replaceGroupView(R.id.menu_view_container, workTypesListView);
    }

    private void onSpecialTransportOptionsBackClicked(View view) {
        if (specialTransportRequestView2 != null) {
            specialTransportRequestView2.handleBack();
        }
    }

    private void showSpecialTransportAttrs() {
        replaceGroupView(R.id.menu_view_container, specialTransportRequestView);
        specialTransportRequestView.refreshScreen();
    }

    private void onSpecialTransportBackClicked(View view) {
        if (specialTransportView != null) {
            specialTransportView.handleBack();
        }
    }

    // Maps a state to the top bar's back action. States without a case, and the default, get null.
    // For departure selection and all-address editing, logAddressesEditClose runs here, while the
    // listener is built inside setDisplayingType.
    private View.OnClickListener createBackClickListener(DisplayingType displayingType) {
        switch (displayingType) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                return this::onAddressesBackClicked;
            case SELECTING_ARRIVAL_ADDRESS:
                logAddressesEditClose();
                break;
            case SELECTING_DEPARTURE_ADDRESS:
                logAddressesEditClose();
                return this::onDepartureBackClicked;
            case SELECTING_REQUIREMENTS:
            case SELECTING_PAYMENT_OPTIONS:
            case SELECTING_PRE_ORDER_TIME:
                return this::onPagerBackClicked;
            case SELECTING_CREW_TYPE:
                // Matches getCrewGroupDetailView, so back goes to whichever crew-type view is on
                // screen.
                if (OrderManager.getInstance().isFullMode() && !CrewManager.getInstance().isCrewListReady()) {
                    return this::onCrewTypeListBackClicked;
                }
                return this::onCrewGroupDetailBackClicked;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                return this::onCommentBackClicked;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                return this::onSpecialTransportOptionsBackClicked;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                return this::onSpecialTransportBackClicked;
            case ADDING_SPECIAL_TRANSPORT:
                return this::onCrewTypeTabsBackClicked;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                return this::onWorkTypesBackClicked;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                return this::onSpecialTransportAttrsBackClicked;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                return this::onWorkTimeBackClicked;
            case ADDING_COMMENT:
            case ADDING_PHONE:
                return this::onAdditionalBackClicked;
            case EDITING_ALL_ADDRESS:
                logAddressesEditClose();
                return this::onTrackListBackClicked;
            case PARTNER:
                return this::onPartnerBackClicked;
            case SELECTING_CREW:
                return this::onSelectCrewBackClicked;
            case CODE_INPUT:
                return this::onReferralCodeBackClicked;
            case BONUS_SELECT:
                return this::onBonusBackClicked;
            default:
                break;
        }
        return null;
    }

    private void showWorkTime() {
        replaceGroupView(R.id.menu_view_container, specialTransportTimeView);
    }

    // Back on the special transport tabs confirms the transport through trySelectTransport.
    private void onCrewTypeTabsBackClicked(View view) {
        if (crewTypeTabsView != null) {
            crewTypeTabsView.trySelectTransport();
        }
    }

    private void showPartner() {
        replaceGroupView(R.id.menu_view_container, partnerWebView);
    }

    private void onCommentBackClicked(View view) {
        if (menuCommentView != null) {
            menuCommentView.handleBack();
        }
    }

    // These getters wrap the on...Shown handlers as ViewUtils end callbacks, which run when the
    // transition animation finishes.
    private CallbackUtils.EndCallback getAddressesViewShowEndListener() {
        return this::onAddressesViewShown;
    }

    // In full mode with no ready crew list, the flat crew-type list stands in for the detail
    // pager. Every show, guard and back action goes through this method so they agree.
    private BaseViewSwapLayout getCrewGroupDetailView() {
        if (OrderManager.getInstance().isFullMode() && !CrewManager.getInstance().isCrewListReady()) {
            return crewTypeListView;
        }

        return crewGroupDetailView;
    }

    private CallbackUtils.EndCallback getMainContainerCollapseEndListener() {
        return this::onMainContainerCollapsed;
    }

    private CallbackUtils.EndCallback getPaymentOptionsViewShowEndListener() {
        return this::onPaymentOptionsShown;
    }

    private CallbackUtils.EndCallback getPreOrderTimesViewShowEndListener() {
        return this::onPreOrderTimesShown;
    }

    private CallbackUtils.EndCallback getRequirementViewShowEndListener() {
        return this::onRequirementsShown;
    }

    // Sends "true" or "false" as a string, telling whether any requirement is selected for the
    // current crew type.
    private Bundle getRequirementsEventBundle() {
        final CrewType crewType = CrewManager.getInstance().getSelectedCrewType();
        final List<Requirement> selectedRequirements = RequirementsManager.getInstance().getSelectedRequirements(crewType, true, true);
        final Bundle bundle = new Bundle();
        bundle.putString("requirements_selected", ((selectedRequirements != null) && !selectedRequirements.isEmpty()) ? "true" : "false");
        return bundle;
    }

    private CallbackUtils.EndCallback getSelectCrewTypeShowEndListener() {
        return this::onCrewTypeShown;
    }

    private CallbackUtils.EndCallback getSelectCrewViewShowEndListener() {
        return this::onSelectCrewShown;
    }

    private CallbackUtils.EndCallback getSelectTrackListShowEndListener() {
        return this::onTrackListShown;
    }

    private void showFramePartner() {
        replaceGroupView(R.id.menu_view_container, partnerWebView);
    }

    private void onWorkTypesBackClicked(View view) {
        if (workTypesListView != null) {
            workTypesListView.handleBack();
        }
    }

    // Moves the tab strip into or out of the crew-types container as its tab count changes, and
    // resizes the main container to match. Example: main height 600 and strip height 120 give 480
    // when the strip is added, and 600 again when it is removed.
    private void updatePaymentTabsContainer() {
        if (paymentOptionsPagerView.hasMultipleTabs() && !isViewInGroup(R.id.crew_types_view_container, paymentOptionsPagerView)) {
            replaceGroupView(R.id.crew_types_view_container, paymentOptionsPagerView);

            // A cached original height of 0 means none was recorded, so the strip is measured
            // instead.
            int crewTypeHeight = crewTypeSelectView.getViewOriginalHeight();
            if (crewTypeHeight == 0) {
                crewTypeHeight = ViewUtils.measureHeight(paymentOptionsPagerView);
            }

            ViewGroup.LayoutParams layoutParams = groupContainer.getLayoutParams();
            layoutParams.height = layoutParams.height - crewTypeHeight;

            groupContainer.setLayoutParams(layoutParams);
            groupContainer.requestLayout();
        } else if (!paymentOptionsPagerView.hasMultipleTabs() && isViewInGroup(R.id.crew_types_view_container, paymentOptionsPagerView)) {
            int crewTypeHeight = crewTypeSelectView.getViewOriginalHeight();
            if (crewTypeHeight == 0) {
                crewTypeHeight = ViewUtils.measureHeight(paymentOptionsPagerView);
            }

            // The height is read before the container is cleared.
            clearGroup(R.id.crew_types_view_container);

            ViewGroup.LayoutParams layoutParams = groupContainer.getLayoutParams();
            layoutParams.height = layoutParams.height + crewTypeHeight;

            groupContainer.setLayoutParams(layoutParams);
            groupContainer.requestLayout();
        }
    }

    private void showReferralCode() {
        replaceGroupView(R.id.menu_view_container, menuReferralCodeView);
    }

    // Back on the attributes screen confirms the request through trySelectRequest.
    private void onSpecialTransportAttrsBackClicked(View view) {
        if (specialTransportRequestView != null) {
            specialTransportRequestView.trySelectRequest();
        }
    }

    // Undoes a collapse of the crew-type selector. Its height becomes the larger of the cached and
    // measured heights, and it is made fully opaque and visible. Example: cached 120 and measured
    // 96 give 120.
    private void restoreCrewTypeSelectView() {
        if (crewTypeSelectView != null) {
            ViewGroup.LayoutParams params = crewTypeSelectView.getLayoutParams();
            if (params != null) {
                params.height = Math.max(
                        crewTypeSelectView.getViewOriginalHeight(),
                        ViewUtils.measureHeight(crewTypeSelectView)
                );

                crewTypeSelectView.setLayoutParams(params);
            }

            crewTypeSelectView.setAlpha(1);
            crewTypeSelectView.setVisibility(View.VISIBLE);
        }
    }

    // With a cached selector height, the strip gets the larger of that and the selector's measured
    // height, for example cached 120 and measured 110 give 120. Without one, the strip's measured
    // height is cached as the selector's original height.
    private void syncPaymentTabsHeight() {
        if (crewTypeSelectView.getViewOriginalHeight() != 0) {
            int paymentOptionsPagerHeight = ViewUtils.measureHeight(crewTypeSelectView);
            int cachedPagerHeight = crewTypeSelectView.getViewOriginalHeight();
            int correctHeight = Math.max(paymentOptionsPagerHeight, cachedPagerHeight);
            paymentOptionsPagerView.setHeight(correctHeight);
        } else {
            crewTypeSelectView.setViewOriginalHeight(ViewUtils.measureHeight(paymentOptionsPagerView));
        }
    }

    // NONE is treated as departure. Roles without a case return before menuHiddenForSelection or
    // the state change.
    private void applyAddressSelection(AddressRole selectedItemType, boolean hideMenu) {
        DisplayingType type;
        switch (selectedItemType) {
            case NONE:
            case DEPARTURE:
            case DEPARTURE_ENTRANCE_IN_FOCUS:
                menuHiddenForSelection = hideMenu;
                type = DisplayingType.SELECTING_DEPARTURE_ADDRESS;
                break;
            case ARRIVAL:
                menuHiddenForSelection = hideMenu;
                type = DisplayingType.SELECTING_ARRIVAL_ADDRESS;
                break;
            default:
                return;
        }

        setDisplayingType(type);
    }

    // post queues each measurement on the view's message queue, so it runs after the constructor
    // rather than inside it. Each measurement then publishes the sum once all three are known.
    private void measureChildViews() {
        crewTypeSelectView.post(this::measureCrewTypeSelectView);
        addressSelectView.post(this::measureAddressSelectView);
        menuTabsAndButtonView.post(this::measureTabsView);
    }

    private void showBonus() {
        replaceGroupView(R.id.menu_view_container, menuBonusView);
    }

    private void onWorkTimeBackClicked(View view) {
        if (specialTransportTimeView != null) {
            specialTransportTimeView.handleBack();
        }
    }

    // Stores the comment, then returns to the special transport request for special transport
    // orders, or to requirements otherwise.
    private void saveComment() {
        OrderManager.getInstance().setOrderComment(menuCommentView.getOrderComment());

        if (SpecialTransportOrderManager.getInstance().isSpecialTransportOrder()) {
            onEditStateSelected(OrderEditState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
        } else {
            onEditStateSelected(OrderEditState.SELECTING_REQUIREMENTS);
        }
    }

    // Falls back to departure selection when no restore point was remembered.
    private void restoreDisplayingType() {
        setDisplayingType(restoreDisplayType != null ? restoreDisplayType : DisplayingType.SELECTING_DEPARTURE_ADDRESS);
    }

    // Pre-draw callback. It builds the animator on the first pass and returns true every time, so
    // drawing is never cancelled, and later passes return at once.
    private boolean createRestoreAnimator() {
        if (moveToRestorePointAnimator != null) {
            return true;
        }

        // The slide runs from a bottom margin of 0 to -1000 over 150 ms with accelerating speed,
        // and onRestoreAnimationEnd runs when each move ends.
        final int initialYPosition = 0;
        final int translatedYPosition = -1000;
        final int duration = 150;
        moveToRestorePointAnimator = ViewUtils.createSlideAnimator(this,
                                                                   ViewUtils.AnimatedProperty.MARGIN_BOTTOM,
                                                                   initialYPosition,
                                                                   translatedYPosition,
                                                                   duration);
        moveToRestorePointAnimator.setInterpolator(new AccelerateInterpolator());
        moveToRestorePointAnimator.setEndListener(this::onRestoreAnimationEnd);
        return true;
    }

    private void onAdditionalBackClicked(View view) {
        if (requirementAdditionalView != null) {
            requirementAdditionalView.handleBack();
        }
    }

    // Logs at most one event per second. The flag is cleared before the timer starts, and
    // onThrottleTimerEnd sets it again.
    private void logAddressesEditClose() {
        if (recalculateHideLiftClick) {
            recalculateHideLiftClick = false;
            startEventThrottleTimer();

            AnalyticsTracker.getInstance().logEvent("on_addresses_edit_close", new Bundle());
        }
    }

    // Emits only once every height is known. Example: 200 for addresses, 120 for tabs and 80 for
    // crew types emit 400. While any height is still -1, nothing is emitted.
    private void publishMenuHeight() {
        if ((addressSelectHeight != -1) && (tabsHeight != -1) && (crewTypeSelectHeight != -1)) {
            heightMeasuredSubject.onNext(addressSelectHeight + tabsHeight + crewTypeSelectHeight);
        }
    }

    // Puts the view for displayingType into the main container, animated or direct. Each case
    // first checks whether its view is already shown, so repeated refreshes do not restart
    // transitions.
    private void updateMenuContainer() {
        Logger.getInstance().debug(MainMenuView.class, displayingType.name());

        boolean isFullMode = OrderManager.getInstance().isFullMode();
        boolean isCrewTypesAvailable = CrewManager.getInstance().isCrewTypeEnabled(isFullMode);
        boolean crewTypeContainsCrewTypeView = isViewInGroup(R.id.crew_types_view_container, crewTypeSelectView);
        // The crew-type selector belongs in its container only in the two address selection
        // states.
        boolean isCrewSelectionDisplayingType = displayingType == DisplayingType.SELECTING_DEPARTURE_ADDRESS
                                                || displayingType == DisplayingType.SELECTING_ARRIVAL_ADDRESS;

        if (isCrewTypesAvailable && isCrewSelectionDisplayingType) {
            if (!crewTypeContainsCrewTypeView) {
                replaceGroupView(R.id.crew_types_view_container, crewTypeSelectView);
            }
        } else {
            // The container is emptied only in those states. Other states keep whatever the
            // transitions put there, such as the payment strip.
            if (crewTypeContainsCrewTypeView && isCrewSelectionDisplayingType) {
                clearGroup(R.id.crew_types_view_container);
            }
        }

        // The height is reported before the switch, so it reflects the layout as it stood before
        // the new view went in.
        if (mainMenuListener != null) {
            mainMenuListener.onHeightChanged(getMenuHeight());
        }
        // Partial selection is switched off on every update. onSelectCrewShown turns it back on
        // after the crew selection transition.
        if (crewTypeSelectView != null) {
            crewTypeSelectView.setPartialSelectable(false);
        }

        SpecialTransportRequest specialTransportRequest = SpecialTransportOrderManager.getInstance().getRequest();

        // По типу отображения выбираем вью, которой заменим содержимое контейнера меню
        switch (displayingType) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                if (isViewInGroup(R.id.menu_view_container, addressesView)) {
                    break;
                }

                // With animations, onAddressesViewShown places the list when the transition ends.
                // Without them, the menu is hidden and the list goes straight in.
                addressesView.setViewExpanded(true);
                if (shouldUseAnimations()) {
                    ViewUtils.animateTransition(groupContainer, groupContainer.getChildAt(0), tabsAndButtonContainer,
                                                menuTabsAndButtonView, topBarView, crewTypeSelectView, recentShadow,
                                                null, crewGroupShadow, getAddressesViewShowEndListener(),
                                                false, false, OrderManager.getInstance().isFastMode(), false, false, false,
                                                SpecialTransportOrderManager.getInstance().isSpecialTransportOrder(),
                                                false, true);
                } else {
                    if (addressesView.getAlpha() != 1f) {
                        addressesView.setAlpha(1f);
                    }
                    ViewUtils.hideMenu(groupContainer, topBarView, tabsAndButtonContainer, false);
                    if (tabsAndButtonContainer.getVisibility() != View.GONE) {
                        tabsAndButtonContainer.setVisibility(View.GONE);
                    }
                    replaceGroupView(R.id.menu_view_container, addressesView);
                }
                break;
            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_DEPARTURE_ADDRESS:
                if (isViewInGroup(R.id.menu_view_container, addressSelectView)) {
                    break;
                }

                addressesView.setViewExpanded(false);
                hideSoftKeyboard(this);

                // The tabs container must be visible before the switch animation, since the
                // suggestion states left it gone.
                if (tabsAndButtonContainer.getVisibility() != View.VISIBLE) {
                    tabsAndButtonContainer.setVisibility(View.VISIBLE);
                }

                if (shouldUseAnimations()) {
                    // The selector's height is updated first, so the switch animation works with
                    // current sizes.
                    crewTypeSelectView.updateLayoutHeight();
                    ViewUtils.animateMenuSwitch(groupContainer, addressSelectView,
                                                groupContainer.getChildAt(0), crewTypeSelectView,
                                                recentShadow, tabsAndButtonContainer,
                                                crewGroupShadow, getMainContainerCollapseEndListener(),
                                                () -> onAddressesCollapsed(), shouldShowFlight(), shouldShowCrewTypes());
                } else {
                    replaceGroupView(R.id.menu_view_container, addressSelectView);
                    hideSoftKeyboard(this);
                }
                break;
            case SELECTING_REQUIREMENTS:
                // The pager is already shown, so only its page changes to requirements.
                if (isViewInGroup(R.id.menu_view_container, crewInfoPagerView)) {
                    if (crewInfoPagerView != null) {
                        crewInfoPagerView.setSelectedPage(crewInfoPagerView.getPagerAdapter().leftCount);
                    }

                    break;
                }

                if (shouldUseAnimations()) {
                    // Heights are synced before animating. The strip takes part only when there
                    // are several payment tabs.
                    syncPaymentTabsHeight();

                    boolean afterAdditionalView = previousState == DisplayingType.ADDING_COMMENT
                                                  || previousState == DisplayingType.ADDING_PHONE;

                    ViewUtils.animateTransition(groupContainer, groupContainer.getChildAt(0), tabsAndButtonContainer,
                                                menuTabsAndButtonView, topBarView, crewTypeSelectView, recentShadow,
                                                hasSeveralPaymentTabs() ? paymentOptionsPagerView : null,
                                                crewGroupShadow, getRequirementViewShowEndListener(),
                                                true, false, isCompactMode() || paymentOptionsPagerView.isHiddenTab(),
                                                OrderManager.getInstance().isFullMode() && afterAdditionalView,
                                                OrderManager.getInstance().isFastMode() && afterAdditionalView,
                                                false, SpecialTransportOrderManager.getInstance().isSpecialTransportOrder(),
                                                false, true);
                } else {
                    // Without animation the requirements event is logged here. With animation,
                    // onRequirementsShown logs it.
                    replaceGroupView(R.id.menu_view_container, crewInfoPagerView);
                    logRequirementsOpen();
                }
                break;
            case SELECTING_CREW_TYPE:
                if (isViewInGroup(R.id.menu_view_container, getCrewGroupDetailView())) {
                    break;
                }

                if (shouldUseAnimations()) {
                    ViewUtils.animateTransition(groupContainer, groupContainer.getChildAt(0), tabsAndButtonContainer,
                                                menuTabsAndButtonView, topBarView, crewTypeSelectView, recentShadow,
                                                null, crewGroupShadow, getSelectCrewTypeShowEndListener(),
                                                true,
                                                OrderManager.getInstance().isFastMode()
                                                && OrderManager.getInstance().isFlightRequired(),
                                                true, false, false, false,
                                                SpecialTransportOrderManager.getInstance().isSpecialTransportOrder(),
                                                false, true);
                } else {
                    replaceGroupView(R.id.menu_view_container, getCrewGroupDetailView());

                    // The indicator is hidden while the flat list stands in for the pager, as
                    // onCrewTypeShown does on the animated path.
                    if (OrderManager.getInstance().isFullMode() && !CrewManager.getInstance().isCrewListReady()) {
                        topBarView.setPagerVisibility(View.GONE);
                    } else {
                        topBarView.setPagerVisibility(View.VISIBLE);
                    }
                }
                break;
            case SELECTING_PAYMENT_OPTIONS:
                if (isViewInGroup(R.id.menu_view_container, crewInfoPagerView)) {
                    if (crewInfoPagerView != null) {
                        crewInfoPagerView.setSelectedPage(crewInfoPagerView.getPagerAdapter().currentIndex);
                    }

                    break;
                }

                if (shouldUseAnimations()) {
                    syncPaymentTabsHeight();
                    // An empty main container gets the address selector first, so the transition
                    // has a view to animate out.
                    if (groupContainer.getChildCount() == 0) {
                        replaceGroupView(R.id.menu_view_container, addressSelectView);
                    }

                    // Coming back from code input or bonus selection is passed to the transition
                    // in fast mode.
                    boolean afterPaymentDetails = previousState == DisplayingType.CODE_INPUT
                                                  || previousState == DisplayingType.BONUS_SELECT;

                    ViewUtils.animateTransition(groupContainer, groupContainer.getChildAt(0), tabsAndButtonContainer,
                                                menuTabsAndButtonView, topBarView, crewTypeSelectView, recentShadow,
                                                null, crewGroupShadow, getPaymentOptionsViewShowEndListener(),
                                                true, false,
                                                OrderManager.getInstance().isFastMode() || paymentOptionsPagerView.isHiddenTab(),
                                                false,
                                                OrderManager.getInstance().isFastMode() && afterPaymentDetails,
                                                false, SpecialTransportOrderManager.getInstance().isSpecialTransportOrder(),
                                                false, true);
                } else {
                    logPaymentOptionsOpen();
                    replaceGroupView(R.id.menu_view_container, crewInfoPagerView);
                }
                break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                if (isViewInGroup(R.id.menu_view_container, menuCommentView)) {
                    break;
                }

                if (shouldUseAnimations()) {
                    ViewUtils.animateTransition(groupContainer, groupContainer.getChildAt(0), tabsAndButtonContainer,
                                                menuTabsAndButtonView, topBarView, crewTypeSelectView, recentShadow,
                                                null, crewGroupShadow, this::showCommentView,
                                                true, false, true, false, false, true,
                                                SpecialTransportOrderManager.getInstance().isSpecialTransportOrder(),
                                                true, true);
                } else {
                    replaceGroupView(R.id.menu_view_container, menuCommentView);
                }
                break;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                if (isViewInGroup(R.id.menu_view_container, specialTransportRequestView2)) {
                    break;
                }

                if (shouldUseAnimations()) {
                    ViewUtils.animateTransition(groupContainer, groupContainer.getChildAt(0), tabsAndButtonContainer,
                                                menuTabsAndButtonView, topBarView, crewTypeSelectView, recentShadow,
                                                null, crewGroupShadow, this::showSpecialTransportOptions,
                                                true,
                                                (previousState == DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT)
                                                && (specialTransportRequest != null) && specialTransportRequest.hasTransport(),
                                                true, false, false, false,
                                                SpecialTransportOrderManager.getInstance().isSpecialTransportOrder(),
                                                false, true);
                } else {
                    replaceGroupView(R.id.menu_view_container, specialTransportRequestView2);
                }
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                if (isViewInGroup(R.id.menu_view_container, specialTransportView)) {
                    break;
                }

                if (shouldUseAnimations()) {
                    ViewUtils.animateTransition(groupContainer, groupContainer.getChildAt(0), tabsAndButtonContainer,
                                                menuTabsAndButtonView, topBarView, crewTypeSelectView, recentShadow,
                                                null, crewGroupShadow, this::showSpecialTransportList,
                                                true, false, true, false, false,
                                                (specialTransportRequest != null) && specialTransportRequest.hasTransport(),
                                                SpecialTransportOrderManager.getInstance().isSpecialTransportOrder(),
                                                false, true);
                } else {
                    // Without animation, the steps of showSpecialTransportList run inline.
                    replaceGroupView(R.id.menu_view_container, specialTransportView);
                    specialTransportView.refreshScreen();

                    topBarView.setPagerVisibility(View.GONE);
                }
                break;
            case ADDING_SPECIAL_TRANSPORT:
                if (isViewInGroup(R.id.menu_view_container, crewTypeTabsView)) {
                    break;
                }

                if (shouldUseAnimations()) {
                    ViewUtils.animateTransition(groupContainer, groupContainer.getChildAt(0), tabsAndButtonContainer,
                                                menuTabsAndButtonView, topBarView, crewTypeSelectView, recentShadow,
                                                null, crewGroupShadow, this::showCrewTypeTabs,
                                                true, false, true, false, false, false,
                                                SpecialTransportOrderManager.getInstance().isSpecialTransportOrder(),
                                                false, true);
                } else {
                    replaceGroupView(R.id.menu_view_container, crewTypeTabsView);
                    crewTypeTabsView.refreshScreen();

                    topBarView.setPagerVisibility(View.VISIBLE);
                }
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                if (isViewInGroup(R.id.menu_view_container, workTypesListView)) {
                    break;
                }

                if (shouldUseAnimations()) {
                    ViewUtils.animateTransition(groupContainer, groupContainer.getChildAt(0), tabsAndButtonContainer,
                                                menuTabsAndButtonView, topBarView, crewTypeSelectView, recentShadow,
                                                null, crewGroupShadow, this::showWorkTypes,
                                                true, false, true, false, false, true,
                                                SpecialTransportOrderManager.getInstance().isSpecialTransportOrder(),
                                                true, true);
                } else {
                    replaceGroupView(R.id.menu_view_container, workTypesListView);
                }
                break;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                if (isViewInGroup(R.id.menu_view_container, specialTransportRequestView)) {
                    break;
                }

                if (shouldUseAnimations()) {
                    ViewUtils.animateTransition(groupContainer, groupContainer.getChildAt(0), tabsAndButtonContainer,
                                                menuTabsAndButtonView, topBarView, crewTypeSelectView, recentShadow,
                                                null, crewGroupShadow, this::showSpecialTransportAttrs,
                                                true, false, true, false, false, true,
                                                SpecialTransportOrderManager.getInstance().isSpecialTransportOrder(),
                                                true, true);
                } else {
                    // Only this direct path rebuilds the adapter before showing. The animated path
                    // ends in showSpecialTransportAttrs, which only refreshes the screen.
                    specialTransportRequestView.rebuildAdapter();

                    replaceGroupView(R.id.menu_view_container, specialTransportRequestView);
                    specialTransportRequestView.refreshScreen();
                }
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                if (isViewInGroup(R.id.menu_view_container, specialTransportTimeView)) {
                    break;
                }

                if (shouldUseAnimations()) {
                    ViewUtils.animateTransition(groupContainer, groupContainer.getChildAt(0), tabsAndButtonContainer,
                                                menuTabsAndButtonView, topBarView, crewTypeSelectView, recentShadow,
                                                null, crewGroupShadow, this::showWorkTime,
                                                true, false, true, false, false, false,
                                                SpecialTransportOrderManager.getInstance().isSpecialTransportOrder(),
                                                false, true);
                } else {
                    replaceGroupView(R.id.menu_view_container, specialTransportTimeView);
                }
                break;
            case SELECTING_PRE_ORDER_TIME:
                if (isViewInGroup(R.id.menu_view_container, crewInfoPagerView)) {
                    if (crewInfoPagerView != null) {
                        crewInfoPagerView.setSelectedPage(crewInfoPagerView.getPagerAdapter().pageMode);
                    }

                    break;
                }

                if (shouldUseAnimations()) {
                    // The strip's height is set from the selector's cached height before the
                    // transition starts.
                    paymentOptionsPagerView.setHeight(crewTypeSelectView.getViewOriginalHeight());
                    ViewUtils.animateTransition(groupContainer, groupContainer.getChildAt(0), tabsAndButtonContainer,
                                                menuTabsAndButtonView, topBarView, crewTypeSelectView, recentShadow,
                                                null, crewGroupShadow, getPreOrderTimesViewShowEndListener(),
                                                true, false,
                                                OrderManager.getInstance().isFastMode() || paymentOptionsPagerView.isHiddenTab(),
                                                false, false, false,
                                                SpecialTransportOrderManager.getInstance().isSpecialTransportOrder(),
                                                false, true);
                } else {
                    replaceGroupView(R.id.menu_view_container, crewInfoPagerView);
                }
                break;
            case ADDING_COMMENT:
                // The host's content is set before the guard. Switching between comment and phone
                // while the host is already shown therefore only swaps what it holds.
                requirementAdditionalView.setAdditionalView(menuCommentView);
                if (isViewInGroup(R.id.menu_view_container, requirementAdditionalView)) {
                    break;
                }

                if (shouldUseAnimations()) {
                    paymentOptionsPagerView.setHeight(crewTypeSelectView.getViewOriginalHeight());
                    ViewUtils.animateTransition(groupContainer, groupContainer.getChildAt(0), tabsAndButtonContainer,
                                                menuTabsAndButtonView, topBarView, crewTypeSelectView, recentShadow,
                                                hasSeveralPaymentTabs() ? paymentOptionsPagerView : null,
                                                crewGroupShadow, this::showCommentAdditionalView,
                                                true, OrderManager.getInstance().isFastMode(), true, false, false, false,
                                                SpecialTransportOrderManager.getInstance().isSpecialTransportOrder(),
                                                false, true);
                } else {
                    replaceGroupView(R.id.menu_view_container, requirementAdditionalView);
                }
                break;
            case ADDING_PHONE:
                requirementAdditionalView.setAdditionalView(phoneToDialView);
                if (isViewInGroup(R.id.menu_view_container, requirementAdditionalView)) {
                    break;
                }

                if (shouldUseAnimations()) {
                    paymentOptionsPagerView.setHeight(crewTypeSelectView.getViewOriginalHeight());
                    ViewUtils.animateTransition(groupContainer, groupContainer.getChildAt(0), tabsAndButtonContainer,
                                                menuTabsAndButtonView, topBarView, crewTypeSelectView, recentShadow,
                                                hasSeveralPaymentTabs() ? paymentOptionsPagerView : null,
                                                crewGroupShadow, this::showPhoneAdditionalView,
                                                true, OrderManager.getInstance().isFastMode(), true, false, false, false,
                                                SpecialTransportOrderManager.getInstance().isSpecialTransportOrder(),
                                                false, true);
                } else {
                    replaceGroupView(R.id.menu_view_container, requirementAdditionalView);
                }
                break;
            case EDITING_ALL_ADDRESS:
                if (isViewInGroup(R.id.menu_view_container, menuTrackListView)) {
                    break;
                }
                // The keyboard is closed before the list is shown, on both paths.
                hideSoftKeyboard(this);
                if (shouldUseAnimations()) {
                    ViewUtils.animateTransition(groupContainer, groupContainer.getChildAt(0), tabsAndButtonContainer,
                                                menuTabsAndButtonView, topBarView, crewTypeSelectView, recentShadow,
                                                null, crewGroupShadow, getSelectTrackListShowEndListener(),
                                                true, false, true, false, false,
                                                OrderManager.getInstance().isFullMode()
                                                || (OrderManager.getInstance().isFastMode()
                                                    && !OrderManager.getInstance().isFlightRequired()),
                                                false,
                                                OrderManager.getInstance().isFullMode()
                                                && !OrderManager.getInstance().isFlightRequired(),
                                                true);
                } else {
                    if (tabsAndButtonContainer.getVisibility() != View.VISIBLE) {
                        tabsAndButtonContainer.setVisibility(View.VISIBLE);
                    }

                    ViewUtils.hideMenu(groupContainer, topBarView, tabsAndButtonContainer, true);

                    replaceGroupView(R.id.menu_view_container, menuTrackListView);

                    // The direct path does what onTrackListShown does at the end of the animated
                    // path.
                    editingFromAddressList = false;
                    AnalyticsTracker.getInstance().logTrackListOpened();
                }
                break;
            case PARTNER:
                if (isViewInGroup(R.id.menu_view_container, partnerWebView)) {
                    break;
                }

                // Whether the crew type has a partner phone is passed to the transition.
                if (shouldUseAnimations()) {
                    ViewUtils.animateTransition(groupContainer, groupContainer.getChildAt(0), tabsAndButtonContainer,
                                                menuTabsAndButtonView, topBarView, crewTypeSelectView, recentShadow,
                                                null, crewGroupShadow, this::showPartner,
                                                hasPartnerPhone(),
                                                OrderManager.getInstance().isFastMode()
                                                && OrderManager.getInstance().isFlightRequired(),
                                                hasPartnerPhone(), false, false, false,
                                                SpecialTransportOrderManager.getInstance().isSpecialTransportOrder(),
                                                false, false);
                } else {
                    replaceGroupView(R.id.menu_view_container, partnerWebView);
                }
                break;
            case SELECTING_CREW:
                // This case animates whenever the crew screen is not shown, without checking
                // shouldUseAnimations.
                if (!isViewInGroup(R.id.menu_view_container, selectCrewMenuView)) {
                    syncPaymentTabsHeight();

                    boolean afterAdditionalView = previousState == DisplayingType.ADDING_COMMENT
                                                  || previousState == DisplayingType.ADDING_PHONE;

                    ViewUtils.animateTransition(groupContainer, groupContainer.getChildAt(0), tabsAndButtonContainer,
                                                menuTabsAndButtonView, topBarView, crewTypeSelectView, recentShadow,
                                                null, crewGroupShadow, getSelectCrewViewShowEndListener(),
                                                true, OrderManager.getInstance().isFastMode(),
                                                shouldShowPaymentForSelectCrew(),
                                                OrderManager.getInstance().isFullMode() && afterAdditionalView,
                                                OrderManager.getInstance().isFastMode() && afterAdditionalView,
                                                false, SpecialTransportOrderManager.getInstance().isSpecialTransportOrder(),
                                                false, true);
                }
                break;
            case CODE_INPUT:
                if (isViewInGroup(R.id.menu_view_container, menuReferralCodeView)) {
                    break;
                }

                if (shouldUseAnimations()) {
                    paymentOptionsPagerView.setHeight(crewTypeSelectView.getViewOriginalHeight());
                    ViewUtils.animateTransition(groupContainer, groupContainer.getChildAt(0), tabsAndButtonContainer,
                                                menuTabsAndButtonView, topBarView, crewTypeSelectView, recentShadow,
                                                hasSeveralPaymentTabs() ? paymentOptionsPagerView : null,
                                                crewGroupShadow, this::showReferralCode,
                                                true, OrderManager.getInstance().isFastMode(), true, false, false, false,
                                                SpecialTransportOrderManager.getInstance().isSpecialTransportOrder(),
                                                false, true);
                } else {
                    replaceGroupView(R.id.menu_view_container, menuReferralCodeView);
                }
                break;
            case BONUS_SELECT:
                if (isViewInGroup(R.id.menu_view_container, menuBonusView)) {
                    break;
                }

                if (shouldUseAnimations()) {
                    paymentOptionsPagerView.setHeight(crewTypeSelectView.getViewOriginalHeight());
                    ViewUtils.animateTransition(groupContainer, groupContainer.getChildAt(0), tabsAndButtonContainer,
                                                menuTabsAndButtonView, topBarView, crewTypeSelectView, recentShadow,
                                                hasSeveralPaymentTabs() ? paymentOptionsPagerView : null,
                                                crewGroupShadow, this::showBonus,
                                                true, OrderManager.getInstance().isFastMode(), true, false, false, false,
                                                SpecialTransportOrderManager.getInstance().isSpecialTransportOrder(),
                                                false, true);
                } else {
                    replaceGroupView(R.id.menu_view_container, menuBonusView);
                }
                break;
            case FRAME_PARTNER:
                if (isViewInGroup(R.id.menu_view_container, partnerWebView)) {
                    break;
                }

                if (shouldUseAnimations()) {
                    // The tabs container is reset before the transition starts.
                    ViewUtils.resetView(tabsAndButtonContainer);
                    ViewUtils.animateTransition(groupContainer, groupContainer.getChildAt(0), tabsAndButtonContainer,
                                                menuTabsAndButtonView, topBarView, crewTypeSelectView, recentShadow,
                                                null, crewGroupShadow, this::showFramePartner,
                                                false, false, OrderManager.getInstance().isFastMode(), false, false, false,
                                                SpecialTransportOrderManager.getInstance().isSpecialTransportOrder(),
                                                false, false);
                } else {
                    replaceGroupView(R.id.menu_view_container, partnerWebView);
                }
                break;
            default:
                break;
        }
    }

    private void clearTabsContainer() {
        clearGroup(R.id.menu_tabs_and_button_view_container);
    }

    private void onTrackListBackClicked(View view) {
        if (menuTrackListView != null) {
            menuTrackListView.handleBack();
            AnalyticsTracker.getInstance().logTrackListClosed();
        }
    }

    private void logPaymentOptionsOpen() {
        AnalyticsTracker.getInstance().logEvent("on_payment_options_open", new Bundle());
    }

    // Only crew-type selection shows the pager indicator: visible in fast mode, invisible
    // otherwise. Every other state hides it with GONE.
    private void updatePagerVisibility() {
        switch (displayingType) {
            case SELECTING_CREW_TYPE:
                if (OrderManager.getInstance().isFastMode()) {
                    topBarView.setPagerVisibility(View.VISIBLE);
                } else {
                    topBarView.setPagerVisibility(View.INVISIBLE);
                }
                break;
            default:
                topBarView.setPagerVisibility(View.GONE);
                break;
        }
    }

    // With requirement options the requirements event is logged with its bundle. Without them, the
    // pre-order event is logged if pre-order exists, and nothing otherwise.
    private void logRequirementsOpen() {
        if (hasRequirementOptions()) {
            AnalyticsTracker.getInstance().logEvent("on_requirements_open", getRequirementsEventBundle());
        } else if (OrderManager.getInstance().isPreOrderAvailable()) {
            AnalyticsTracker.getInstance().logEvent("on_pre_order_open", new Bundle());
        }
    }

    // The listener is never removed. createRestoreAnimator returns at once on every pass after the
    // first.
    private void addPreDrawListener() {
        getViewTreeObserver().addOnPreDrawListener(this::createRestoreAnimator);
    }

    private void showTabsInContainer() {
        replaceGroupView(R.id.menu_tabs_and_button_view_container, menuTabsAndButtonView);
    }

    private void onDepartureBackClicked(View view) {
        if (menuTrackListView != null) {
            menuTrackListView.handleBack();
        }
    }

    private void logPreOrderOpen() {
        if (OrderManager.getInstance().isPreOrderAvailable()) {
            AnalyticsTracker.getInstance().logEvent("on_pre_order_open", new Bundle());
        }
    }

    /**
     * Задает тип выбираемого адреса (Куда/Откуда) для вью выбора адреса и списка адресов.
     *
     * @param type Тип отображения меню
     */
    private void setSelectedAddressType(DisplayingType type) {
        switch (type) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_ARRIVAL_ADDRESS:
                // Arrival states point both the selector and the suggestion list at the arrival
                // field, and departure states at departure. Other states leave both unchanged.
                addressSelectView.setDisplayingType(AddressSelectionState.SELECTING_ARRIVAL_ADDRESS);
                addressesView.setSelectionType(AddressRole.ARRIVAL);
                break;
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_ADDRESS:
                addressSelectView.setDisplayingType(AddressSelectionState.SELECTING_DEPARTURE_ADDRESS);
                addressesView.setSelectionType(AddressRole.DEPARTURE);
                break;
            default:
                break;
        }
    }

    /**
     * Задает тип отображения для табов и кнопки меню.
     */
    private void setTabsAndButtonDisplayingType(DisplayingType displayingType) {
        switch (displayingType) {
            case SELECTING_REQUIREMENTS:
                menuTabsAndButtonView.setDisplayingType(OrderEditState.SELECTING_REQUIREMENTS);
                break;
            case SELECTING_CREW_TYPE:
                menuTabsAndButtonView.setDisplayingType(OrderEditState.SELECTING_CREW_TYPE);
                break;
            case SELECTING_PAYMENT_OPTIONS:
                menuTabsAndButtonView.setDisplayingType(OrderEditState.SELECTING_PAYMENT_OPTIONS);
                break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                menuTabsAndButtonView.setDisplayingType(OrderEditState.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
                break;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                // The special transport options state maps to SELECTING_SPECIAL_TRANSPORT_REQUEST,
                // the name the tabs view uses.
                menuTabsAndButtonView.setDisplayingType(OrderEditState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                menuTabsAndButtonView.setDisplayingType(OrderEditState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                break;
            case ADDING_SPECIAL_TRANSPORT:
                menuTabsAndButtonView.setDisplayingType(OrderEditState.ADDING_SPECIAL_TRANSPORT);
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                menuTabsAndButtonView.setDisplayingType(OrderEditState.SELECTING_WORK_TYPE);
                break;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                menuTabsAndButtonView.setDisplayingType(OrderEditState.SELECTING_WORK_ATTRS);
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                menuTabsAndButtonView.setDisplayingType(OrderEditState.SELECTING_WORK_TIME);
                break;
            case SELECTING_PRE_ORDER_TIME:
                menuTabsAndButtonView.setDisplayingType(OrderEditState.SELECTING_PRE_ORDER_TIME);
                break;
            case ADDING_COMMENT:
                menuTabsAndButtonView.setDisplayingType(OrderEditState.ADDING_COMMENT);
                break;
            case ADDING_PHONE:
                menuTabsAndButtonView.setDisplayingType(OrderEditState.ADDING_PHONE);
                break;
            case EDITING_ALL_ADDRESS:
                menuTabsAndButtonView.setDisplayingType(OrderEditState.EDITING_ALL_ADDRESS);
                break;
            case PARTNER:
                menuTabsAndButtonView.setDisplayingType(OrderEditState.PARTNER);
                break;
            case SELECTING_CREW:
                menuTabsAndButtonView.setDisplayingType(OrderEditState.SELECTING_CREW);
                break;
            case CODE_INPUT:
                menuTabsAndButtonView.setDisplayingType(OrderEditState.CODE_INPUT);
                break;
            case BONUS_SELECT:
                menuTabsAndButtonView.setDisplayingType(OrderEditState.BONUS_SELECT);
                break;
            default:
                // The address, suggestion and FRAME_PARTNER states all fall through to
                // NOTHING_SELECTED.
                menuTabsAndButtonView.setDisplayingType(OrderEditState.NOTHING_SELECTED);
                break;
        }
    }

    private void updateTabsContainer() {
        switch (displayingType) {
            // Кейсы, когда таба на экране не должно быть
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                if (isViewInGroup(R.id.menu_tabs_and_button_view_container, menuTabsAndButtonView)) {
                    if (shouldUseAnimations()) {
                        // The animated hide empties the container only when the animation ends,
                        // through clearTabsContainer.
                        ViewUtils.hideTabs(tabsAndButtonContainer, menuTabsAndButtonView, () -> clearTabsContainer());
                    } else {
                        clearGroup(R.id.menu_tabs_and_button_view_container);
                    }
                }
                break;
            // Кейсы, когда таб на экране должен быть
            default:
                if (!isViewInGroup(R.id.menu_tabs_and_button_view_container, menuTabsAndButtonView)) {
                    if (shouldUseAnimations()) {
                        ViewUtils.showTabs(tabsAndButtonContainer, menuTabsAndButtonView, () -> showTabsInContainer());
                    } else {
                        replaceGroupView(R.id.menu_tabs_and_button_view_container, menuTabsAndButtonView);
                    }
                }
                break;
        }
    }

    private void updatePagerWorkMode() {
        // Fast mode is checked first. If neither mode is set, the pager keeps its previous mode.
        if (OrderManager.getInstance().isFastMode()) {
            crewInfoPagerView.setWorkMode(MainMenuPagerView.WorkMode.FAST);
        } else if (OrderManager.getInstance().isFullMode()) {
            crewInfoPagerView.setWorkMode(MainMenuPagerView.WorkMode.FULL);
        }
    }

    private void updateTopBarContainer() {
        switch (displayingType) {
            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_DEPARTURE_ADDRESS:
                if (isViewInGroup(R.id.top_bar_container, topBarView)) {
                    if (shouldUseAnimations()) {
                        // The animated hide empties the container only when the animation ends,
                        // through clearTopBarContainer.
                        ViewUtils.hideTopBar(topBarContainer, topBarView, () -> clearTopBarContainer());
                    } else {
                        clearGroup(R.id.top_bar_container);
                    }
                }
                break;
            case PARTNER:
            // The partner states keep the top bar exactly as they found it.
            case FRAME_PARTNER:
                break;
            default:
                if (!isViewInGroup(R.id.top_bar_container, topBarView)) {
                    if (shouldUseAnimations()) {
                        ViewUtils.showTopBar(topBarContainer, topBarView, () -> showTopBarInContainer());
                    } else {
                        replaceGroupView(R.id.top_bar_container, topBarView);
                    }
                }
                break;
        }
    }

    private void clearTopBarContainer() {
        clearGroup(R.id.top_bar_container);
    }

    private void onPartnerBackClicked(View view) {
        if (partnerWebView != null) {
            partnerWebView.handleBackPressed();
        }
    }

    private void showTopBarInContainer() {
        replaceGroupView(R.id.top_bar_container, topBarView);
    }

    private void onSelectCrewBackClicked(View view) {
        if (selectCrewMenuView != null) {
            selectCrewMenuView.handleBack();
        }
    }

    // The dialog needs a DialogActivity context. With any other context, nothing is shown.
    private void showCityOfferDialog(int errorRes) {
        if (getContext() instanceof DialogActivity) {
            final DialogActivity activity = (DialogActivity) getContext();
            final CityOfferDialog dialog = new CityOfferDialog();
            dialog.setErrorRes(errorRes);
            dialog.show(activity.getSupportFragmentManager(), "CITY_OFFER_DIALOG_TAG", activity);
        }
    }

    private void initViews() {
        final Context context = getContext();
        // Attaches the layout to this view, so the three containers below can be found by id.
        LayoutInflater.from(context).inflate(R.layout.layout_main_activity_menu_view, this, true);

        final int groupId = R.id.menu_view_container;
        groupContainer = findViewById(groupId);

        final int menuTabsAndButtonViewGroupId = R.id.menu_tabs_and_button_view_container;
        tabsAndButtonContainer = findViewById(menuTabsAndButtonViewGroupId);

        final int topBarGroupId = R.id.top_bar_container;
        topBarContainer = findViewById(topBarGroupId);

        // The top bar is built first because crewGroupDetailView and crewTypeTabsView both take
        // its pager indicator.
        topBarView = new TopBarView(context);
        topBarView.setTopBarHeightType(TextScale.INCREASED);

        addressesView = new SuggestedAddressesView(context);
        addressesView.setListener(this);
        addressesView.setEditable(true);

        addressSelectView = new AddressSelectView(context);
        addressSelectView.setListener(this);

        // crewGroupShadow is the crew-types container, found by its id.
        crewGroupShadow = findViewById(R.id.crew_types_view_container);

        crewTypeSelectView = new CrewTypeSelectView(context);
        crewTypeSelectView.setListener(this);
        crewTypeSelectView.refresh();

        crewGroupDetailView = new CrewGroupDetailInfoPagerView(context);
        crewGroupDetailView.setListener(this);
        crewGroupDetailView.setIndicator(topBarView.getPagerIndicator());
        crewGroupDetailView.refresh();

        crewTypeListView = new CrewTypeListView(context);
        crewTypeListView.setListener(this);

        partnerWebView = new PartnerWebView(context);
        partnerWebView.setListener(this);

        // The pager and the payment strip are built through the same methods that later rebuild
        // them on a crew-type change.
        createPagerView();
        createPaymentTabsView();

        menuTabsAndButtonView = new MainMenuView2(context);
        menuTabsAndButtonView.setListener(this);

        selectCrewMenuView = new SelectCrewMenuView(context);
        selectCrewMenuView.setListener(this);

        specialTransportRequestView2 = new SpecialTransportRequestView2(context);
        specialTransportRequestView2.setListener(this);

        specialTransportView = new SpecialTransportView(context);
        specialTransportView.setListener(this);

        workTypesListView = new WorkTypesListView(context);
        workTypesListView.setListener(this);

        specialTransportRequestView = new SpecialTransportRequestView(context);
        specialTransportRequestView.setDisplayMode(CrewListAdapter.CrewListDisplayMode.PARAMS);
        specialTransportRequestView.setListener(this);

        crewTypeTabsView = new CrewTypeTabsView(context);
        crewTypeTabsView.setListener(this);
        crewTypeTabsView.setIndicator(topBarView.getPagerIndicator());
        crewTypeTabsView.refreshView();

        specialTransportTimeView = new SpecialTransportTimeView(context);
        specialTransportTimeView.setListener(this);

        recentShadow = findViewById(R.id.address_block_top_shadow);

        requirementAdditionalView = new RequirementAdditionalView(context);
        requirementAdditionalView.setListener(this);

        menuCommentView = new MenuCommentView(context);
        menuCommentView.setListener(this);

        menuTrackListView = new MenuTrackListView(context);
        menuTrackListView.setDisplayType(MenuTrackListView.DisplayType.UNCREATED_ORDER);
        menuTrackListView.setListener(this);

        phoneToDialView = new PhoneToDialView(context);
        phoneToDialView.setListener(this);

        menuReferralCodeView = new ReferralCodeMenuView(context);
        menuReferralCodeView.setListener(this);

        menuBonusView = new MenuBonusView(context);
        menuBonusView.setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
        menuBonusView.setListener(this);

        // The pre-draw listener, the subscriptions and the measurements come last, once every
        // child they touch exists.
        addPreDrawListener();
        subscribeToUpdates();
        measureChildViews();
    }

    // A partner phone needs a selected crew type, phone info on it, and a non-empty phone string.
    private boolean hasPartnerPhone() {
        final CrewType crew = CrewManager.getInstance().getSelectedCrewType();
        return (crew != null) && (crew.getPhoneInfo() != null) && !TextUtils.isEmpty(crew.getPhone());
    }

    private void createPaymentTabsView() {
        paymentOptionsPagerView = new MainMenuPaymentView(getContext());
        paymentOptionsPagerView.setListener(this);
    }

    // Places the suggestion list, then expands it 750 ms later. The Handler is tied to the calling
    // thread's looper, which is the main thread here.
    private void onAddressesViewShown() {
        replaceGroupView(R.id.menu_view_container, addressesView);

        new Handler()
                .postDelayed(this::onAddressesExpanded, 750);
    }

    private void onReferralCodeBackClicked(View view) {
        if (menuReferralCodeView != null) {
            menuReferralCodeView.handleBackPress();
        }

        if (menuTabsAndButtonView != null) {
            menuTabsAndButtonView.refresh();
        }
    }

    // Builds a new pager each time. Its work mode and every listener are set again, and scrolling
    // is off until enablePagerScroll or setPagerState turns it on.
    private void createPagerView() {
        crewInfoPagerView = new MainMenuPagerView(getContext());

        updatePagerWorkMode();

        crewInfoPagerView.setListener(this);
        crewInfoPagerView.setPaymentOptionsListener(this);
        crewInfoPagerView.setRequirementsListListener(this);
        crewInfoPagerView.setRequirementsPreOrderListener(this);
        crewInfoPagerView.setRequirementsListener(this);
        crewInfoPagerView.setPreOrderListener(this);

        crewInfoPagerView.setScrollable(false);
        crewInfoPagerView.refresh();
    }

    @Override
    public void onPartnerSiteClick() {
        if (partnerWebView != null) {
            partnerWebView.openCrewLink();
        }
    }

    // Returns to the restore point with animations on and tells the host the menu is restored.
    @Override
    public void onBackPressed() {
        restoreDisplayingType();
        setShouldUseAnimationsToReplaceViews(true);
        refresh();

        if (mainMenuListener != null) {
            mainMenuListener.onMenuRestored();
        }
    }

    @Override
    public void onEditAddressListClicked() {
        editingFromAddressList = true;
    }

    public boolean isTransitionActive() {
        return transitionActive;
    }

    public void refreshCrews() {
        if (selectCrewMenuView != null) {
            selectCrewMenuView.refresh();
        }
    }

    // True for the suggestion lists and for crew type, requirements and payment, the states where
    // the menu is expanded over the map.
    public boolean isExpandedState() {
        return displayingType == DisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED
               || displayingType == DisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED
               || displayingType == DisplayingType.SELECTING_CREW_TYPE
               || displayingType == DisplayingType.SELECTING_REQUIREMENTS
               || displayingType == DisplayingType.SELECTING_PAYMENT_OPTIONS;
    }

    // Rewires the detail pager, resets the departure view, lets the host reset, and returns the
    // menu to its restore point. Special transport requests are reset, and the pager is rebuilt
    // last.
    @Override
    public void onOrderCleared() {
        if (crewGroupDetailView != null) {
            crewGroupDetailView.setupListeners();
        }

        if (addressSelectView != null) {
            addressSelectView.resetDepartureView();
        }

        if (mainMenuListener != null) {
            mainMenuListener.onMenuReset();
        }

        onSelectionFinished();

        if (SpecialTransportOrderManager.getInstance().isSpecialTransportOrder()) {
            specialTransportRequestView2.reset();
        }

        createPagerView();
    }

    public boolean isMenuHiddenForSelection() {
        return menuHiddenForSelection;
    }

    public void updateOrderButton() {
        menuTabsAndButtonView.updateFooterButtonState();
    }

    public boolean isSuggestedAddressClicked() {
        return suggestedAddressClicked;
    }

    public void refreshPager() {
        crewInfoPagerView.refreshCurrentPage();
    }

    @Override
    public void setActionEnabled(boolean enabled) {
        if (menuTabsAndButtonView != null) {
            menuTabsAndButtonView.setFooterButtonState(enabled);
        }
    }

    @Override
    public void onSetNewTime() {
        specialTransportTimeView.saveDates();
    }

    // Rebuilds the pager and the payment strip and refreshes the tabs and top bar. It then leaves
    // states that no longer fit the new crew type.
    @Override
    public void onCrewTypeChanged() {
        createPagerView();
        createPaymentTabsView();

        if (menuTabsAndButtonView != null) {
            menuTabsAndButtonView.setUseAnimation(true);
            menuTabsAndButtonView.refresh();
        }

        if (topBarView != null) {
            topBarView.refresh();
        }

        if (addressSelectView != null) {
            addressSelectView.resetDepartureView();
        }

        if (mainMenuListener != null) {
            mainMenuListener.onMenuReset();
        }

        if (crewInfoPagerView != null) {
            crewInfoPagerView.markNeedsRecreate();
        }

        SpecialTransportOrderManager specialTransportOrderManager = SpecialTransportOrderManager.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        CrewManager crewTypeManager = CrewManager.getInstance();

        // A special transport order resets its request and, outside address selection, returns the
        // menu through onCrewReset.
        if (specialTransportOrderManager.isSpecialTransportOrder()) {
            specialTransportRequestView2.reset();
            if ((displayingType != DisplayingType.SELECTING_DEPARTURE_ADDRESS)
                && (displayingType != DisplayingType.SELECTING_ARRIVAL_ADDRESS)) {
                onCrewReset();
            }
        }

        CrewType crewType = crewTypeManager.getSelectedCrewType();
        // A group or super-group type also returns the menu to its restore point, unless an
        // address is being selected.
        if ((crewType != null) && (crewType.isSuperGroup() || crewType.isGroupType())) {
            if ((displayingType != DisplayingType.SELECTING_DEPARTURE_ADDRESS)
                && (displayingType != DisplayingType.SELECTING_ARRIVAL_ADDRESS)) {
                onCrewReset();
            }
        }

        // For a single type, the list is pointed at its super group. In full mode, outside special
        // transport, a non-empty group opens crew-type selection.
        if ((crewTypeListView != null) && (crewType != null) && !crewType.isGroupType() && !crewType.isSuperGroup()) {
            crewType = crewTypeManager.getSuperGroup(crewType);
            crewTypeListView.setSuperGroup(crewType);

            if (orderManager.isFullMode() && (!specialTransportOrderManager.isSpecialTransportOrder()) && (crewType != null)
                && !crewTypeManager.getCrewTypesInGroup(crewType).isEmpty()) {
                onEditStateSelected(OrderEditState.SELECTING_CREW_TYPE);
            }
        }

        // Crew selection is locked and shows loading until the crews for the new type arrive.
        if (selectCrewMenuView != null) {
            selectCrewMenuView.setSelectable(false);
            selectCrewMenuView.showLoading();
        }

        // Both branches adjust the address selector's height. Only a group type is also handed to
        // the partner view.
        if ((partnerWebView != null) && (crewType != null) && crewType.isGroupType()) {
            partnerWebView.setCrewType(crewType);

            if (addressSelectView != null) {
                addressSelectView.adjustHeight();
            }
        } else {
            if (addressSelectView != null) {
                addressSelectView.adjustHeight();
            }
        }
    }

    @Override
    public void onSuggestedAddressClicked() {
        suggestedAddressClicked = true;
    }

    // Returns to the restore point after a selection and tells the host.
    @Override
    public void onSelectionFinished() {
        restoreDisplayingType();
        refresh();

        if (mainMenuListener != null) {
            mainMenuListener.onMenuRestored();
        }
    }

    @Override
    public void onTabsAttached() {
        if (mainMenuListener != null) {
            mainMenuListener.onTabsAttached(menuTabsAndButtonView);
        }
    }

    // Switches to editing all addresses. Animations are off when the edit came from the address
    // list.
    @Override
    public void onFocusLost() {
        DisplayingType type = DisplayingType.EDITING_ALL_ADDRESS;
        setDisplayingType(type);
        setShouldUseAnimationsToReplaceViews(!editingFromAddressList);
        setTabsAndButtonDisplayingType(type);
        refresh();
    }

    @Override
    public void onCloseRequested() {
        restoreDisplayingType();

        refresh();

        if (mainMenuListener != null) {
            mainMenuListener.onMenuRestored();
        }
    }

    // Without crewClicked the menu returns to its restore point. With it, crew selection is shown
    // again without animation.
    @Override
    public void onCancel() {
        if (!crewClicked) {
            restoreDisplayingType();
            refresh();

            if (mainMenuListener != null) {
                mainMenuListener.onMenuRestored();
            }
        } else {
            setShouldUseAnimationsToReplaceViews(false);
            showSelectCrew();
        }
    }

    // Redraws the views that show chosen options, then tells the host the options changed.
    @Override
    public void onConfirm() {
        if (menuTabsAndButtonView != null) {
            menuTabsAndButtonView.refresh();
        }

        if (topBarView != null) {
            topBarView.refresh();
        }

        if (paymentOptionsPagerView != null) {
            paymentOptionsPagerView.refresh();
        }

        if (mainMenuListener != null) {
            mainMenuListener.onOptionsChanged();
        }
    }

    // Clears the phone to dial and goes back to requirements.
    @Override
    public void onPhoneClosed() {
        OrderManager.getInstance().setPhone(null);
        onEditStateSelected(OrderEditState.SELECTING_REQUIREMENTS);
    }

    @Override
    public void onDoneClicked() {
        restoreDisplayingType();
        refresh();

        if (mainMenuListener != null) {
            mainMenuListener.onMenuRestored();
        }
    }

    // From the address list, a click that does not hide the menu stays in EDITING_ALL_ADDRESS.
    // Otherwise the role's selection state is applied, with animations forced on in the list case.
    @Override
    public void onAddressFieldClicked(AddressRole selectedItemType, boolean hideMenu) {
        if (editingFromAddressList) {
            if (!hideMenu) {
                DisplayingType type = DisplayingType.EDITING_ALL_ADDRESS;
                setDisplayingType(type);
                setTabsAndButtonDisplayingType(type);
            } else {
                applyAddressSelection(selectedItemType, hideMenu);
                setShouldUseAnimationsToReplaceViews(true);
            }
        } else {
            applyAddressSelection(selectedItemType, hideMenu);
        }

        // The suggestion list follows the clicked role before the refresh.
        addressesView.setSelectionType(selectedItemType);

        refresh();

        if (mainMenuListener != null) {
            mainMenuListener.onAddressTypeChanged(selectedItemType);
        }
    }

    @Override
    public void onRequirementsChanged() {
        if (mainMenuListener != null) {
            mainMenuListener.onRequirementsChanged();
        }

        if (crewTypeSelectView != null) {
            crewTypeSelectView.refreshCrewTypes();
        }
    }

    @Override
    public void disablePagerScroll() {
        crewInfoPagerView.setScrollable(false);
    }

    @Override
    public void onBack() {
        restoreDisplayingType();

        setShouldUseAnimationsToReplaceViews(true);

        refresh();

        if (mainMenuListener != null) {
            mainMenuListener.onMenuRestored();
        }
    }

    @Override
    public void onCreateOrder() {
        if (mainMenuListener != null) {
            mainMenuListener.onOrderResumeRequested();
        }
    }

    // -1 means no validation error. Any other value is a string resource shown in the city offer
    // dialog.
    @Override
    public boolean isSpecialTransportRequestValid() {
        int specialTransportErrorRes = specialTransportRequestView2.getValidationErrorRes();
        if (specialTransportErrorRes != -1) {
            showCityOfferDialog(specialTransportErrorRes);
        }

        return specialTransportErrorRes == -1;
    }

    // Assumes FrameLayout layout parameters. The float distance is truncated, so 12.7 becomes a
    // margin of 12.
    public void setBottomMargin(float resizeDistance) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        layoutParams.bottomMargin = (int) resizeDistance;
        setLayoutParams(layoutParams);

        requestLayout();
        invalidate();
    }

    // Returns to the restore point and removes any crew from the order draft, then tells the host.
    @Override
    public void onCrewReset() {
        restoreDisplayingType();

        refresh();

        if (OrderManager.getInstance().getOrderDraft() != null) {
            OrderManager.getInstance().getOrderDraft().setCrew(null);
        }
        if (mainMenuListener != null) {
            mainMenuListener.onMenuRestored();
        }
    }

    // Only full mode reacts. The pager turns to payment and the tabs and state follow.
    @Override
    public void onPaymentClick() {
        if (OrderManager.getInstance().isFullMode()) {
            if (crewInfoPagerView != null) {
                crewInfoPagerView.setSelectedPage(crewInfoPagerView.getPagerAdapter().currentIndex);
                setTabsAndButtonDisplayingType(DisplayingType.SELECTING_PAYMENT_OPTIONS);
                setDisplayingType(DisplayingType.SELECTING_PAYMENT_OPTIONS);
            }
        }
    }

    @Override
    public void onCommentConfirmed() {
        saveComment();
    }

    @Override
    public void onSelectionChanged() {
        if (paymentOptionsPagerView != null) {
            paymentOptionsPagerView.refresh();
        }

        if (menuTabsAndButtonView != null) {
            menuTabsAndButtonView.refresh();
        }
    }

    @Override
    public void onClose() {
        if (mainMenuListener != null) {
            mainMenuListener.onMenuCloseRequested();
        }
    }

    @Override
    public void onSpecialTransportAdded() {
        if (crewTypeTabsView != null) {
            crewTypeTabsView.confirmSelection();
        }
    }

    @Override
    public void onAddressesEdited() {
        restoreDisplayingType();
        refresh();

        if (mainMenuListener != null) {
            mainMenuListener.onMenuRestored();
        }
    }

    @Override
    public void onTabsDetached() {
        if (mainMenuListener != null) {
            mainMenuListener.onTabsDetached(menuTabsAndButtonView);
        }
    }

    // Offers the back press to each child in a fixed order, and the first that handles it wins.
    // Returning false leaves the press to the host. Touch closing on the top bar is enabled first.
    public boolean handleBackPress() {
        topBarView.setCloseByTouching(true);

        if (addressesView != null) {
            if (addressesView.handleBack()) {
                AnalyticsTracker.getInstance().logAddressesClosed();
                return true;
            }
        }

        if (crewTypeListView != null && crewTypeListView.handleBack()) {
            return true;
        }
        if (crewGroupDetailView != null && crewGroupDetailView.onBackPressed()) {
            return true;
        }

        if ((specialTransportRequestView2 != null) && specialTransportRequestView2.handleBack()) {
            return true;
        }

        if ((specialTransportView != null) && specialTransportView.handleBack()) {
            return true;
        }

        if ((crewTypeTabsView != null) && (crewTypeTabsView.trySelectTransport())) {
            return true;
        }

        if ((specialTransportTimeView != null) && specialTransportTimeView.handleBack()) {
            return true;
        }

        if ((workTypesListView != null) && workTypesListView.handleBack()) {
            return true;
        }

        if ((crewInfoPagerView != null) && crewInfoPagerView.handleBack()) {
            return true;
        }

        if ((requirementAdditionalView != null) && requirementAdditionalView.handleBack()) {
            return true;
        }

        if ((menuTrackListView != null) && menuTrackListView.handleBack()) {
            AnalyticsTracker.getInstance().logTrackListClosed();
            return true;
        }

        if ((partnerWebView != null) && partnerWebView.handleBackPressed()) {
            return true;
        }

        if ((menuCommentView != null) && menuCommentView.handleBack()
            && SpecialTransportOrderManager.getInstance().isSpecialTransportOrder()
            && OrderManager.getInstance().hasCommentOption()) {
            return true;
        }

        if ((specialTransportRequestView != null) && specialTransportRequestView.trySelectRequest()) {
            return true;
        }

        if ((selectCrewMenuView != null) && selectCrewMenuView.handleBack()) {
            return true;
        }

        if ((menuReferralCodeView != null) && menuReferralCodeView.handleBackPress()) {
            return true;
        }

        return (menuBonusView != null) && menuBonusView.handleBackPress();
    }

    @Override
    public void onBeforeRefresh() {
    }

    public void resume() {
        if (addressesView != null) {
            addressesView.resume();
        }

        if (crewTypeSelectView != null) {
            crewTypeSelectView.refreshCrewTypes();
        }
    }

    // Animations are enabled for every state, and some cases turn them off again. Cases ending in
    // break also set touch closing on the top bar after the switch.
    @Override
    public void onCrewItemSelected(OrderEditState state) {
        setShouldUseAnimationsToReplaceViews(true);

        switch (state) {
            case NOTHING_SELECTED:
                restoreDisplayingType();
                refresh();
                if (mainMenuListener != null) {
                    mainMenuListener.onMenuRestored();
                }
                break;
            case SELECTING_PAYMENT_OPTIONS:
                setDisplayingType(DisplayingType.SELECTING_PAYMENT_OPTIONS);
                refresh();
                topBarView.setCloseByTouching(true);
                // Tab 1 is payment. The requirements and pre-order cases below select tabs 0 and
                // 2.
                paymentOptionsPagerView.setSelectedTab(1);
                logPaymentOptionsOpen();
                return;
            case SELECTING_REQUIREMENTS:
                hideSoftKeyboard(this);
                setDisplayingType(DisplayingType.SELECTING_REQUIREMENTS);
                // The pager is paused before the refresh that shows requirements.
                crewInfoPagerView.onPause();
                refresh();
                topBarView.setCloseByTouching(true);
                paymentOptionsPagerView.setSelectedTab(0);
                return;
            case SELECTING_CREW_TYPE:
                setDisplayingType(DisplayingType.SELECTING_CREW_TYPE);
                refresh();
                break;
            case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                setDisplayingType(DisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
                if (previousState == DisplayingType.SELECTING_DEPARTURE_ADDRESS) {
                    setShouldUseAnimationsToReplaceViews(true);
                }

                refresh();
                break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                setDisplayingType(DisplayingType.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
                setShouldUseAnimationsToReplaceViews(false);
                refresh();
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                setDisplayingType(DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                refresh();
                break;
            case ADDING_SPECIAL_TRANSPORT:
                setDisplayingType(DisplayingType.ADDING_SPECIAL_TRANSPORT);
                refresh();
                break;
            case SELECTING_WORK_TYPE:
                setDisplayingType(DisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE);
                setShouldUseAnimationsToReplaceViews(false);
                refresh();
                // The work-type screen does not close by touching, so this case returns before the
                // closing line at the end.
                topBarView.setCloseByTouching(false);
                return;
            case SELECTING_WORK_ATTRS:
                setDisplayingType(DisplayingType.SELECTING_SPECIAL_TRANSPORT_ATTRS);
                setShouldUseAnimationsToReplaceViews(false);
                refresh();
                break;
            case SELECTING_WORK_TIME:
                setDisplayingType(DisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TIME);
                setShouldUseAnimationsToReplaceViews(true);
                refresh();
                break;
            case SELECTING_PRE_ORDER_TIME:
                setDisplayingType(DisplayingType.SELECTING_PRE_ORDER_TIME);
                crewInfoPagerView.onPause();

                if (OrderManager.getInstance().isFullMode() && (crewInfoPagerView != null)) {
                    crewInfoPagerView.setSelectedPage(crewInfoPagerView.getPagerAdapter().pageMode);
                } else if (OrderManager.getInstance().isFastMode() && (crewInfoPagerView != null)) {
                    crewInfoPagerView.setSelectedPage(crewInfoPagerView.getPagerAdapter().leftCount);
                }

                if (crewInfoPagerView != null) {
                    crewInfoPagerView.setSelectedPage(1);
                }

                refresh();
                topBarView.setCloseByTouching(true);
                paymentOptionsPagerView.setSelectedTab(2);
                return;

            case PARTNER:
                setDisplayingType(DisplayingType.PARTNER);

                topBarView.setCloseByTouching(true);
                refresh();
                return;

            case FRAME_PARTNER:
                setDisplayingType(DisplayingType.FRAME_PARTNER);

                topBarView.setCloseByTouching(true);
                refresh();
                return;
            // CODE_INPUT and BONUS_SELECT both land on the payment options state here. The code
            // and bonus screens themselves are entered through onClosed and
            // onRequested.
            case CODE_INPUT:
            case BONUS_SELECT:
                setDisplayingType(DisplayingType.SELECTING_PAYMENT_OPTIONS);
                topBarView.setCloseByTouching(true);
                refresh();
                return;
            default:
                return;
        }

        // Reached only by cases that break: NOTHING_SELECTED, crew type, and the special transport
        // request, comment, list, adding, attributes and time states.
        topBarView.setCloseByTouching(true);
    }

    @Override
    public void onFooterVisibilityChanged(boolean show) {
        // The footer separator of the tabs view follows the footer's visibility.
        menuTabsAndButtonView.setFooterSeparatorVisible(show);
    }

    @Override
    public void onCloseClicked() {
        if (mainMenuListener != null) {
            mainMenuListener.onCloseClicked();
        }
    }

    @Override
    public void onPreOrderClick() {
        if (OrderManager.getInstance().isFullMode()) {
            if (crewInfoPagerView != null) {
                crewInfoPagerView.setSelectedPage(crewInfoPagerView.getPagerAdapter().pageMode);
                setTabsAndButtonDisplayingType(DisplayingType.SELECTING_PRE_ORDER_TIME);
                setDisplayingType(DisplayingType.SELECTING_PRE_ORDER_TIME);
            }
        }
    }

    public void refreshPhoneView() {
        if (phoneToDialView != null) {
            phoneToDialView.refreshPhone();
        }
    }

    @Override
    public void onAddressesUpdated() {
        menuTabsAndButtonView.refreshFooterIfNeeded();
    }

    @Override
    public void onAddAddressClicked() {
        // editingFromAddressList is set first, so that onArrivalAddressClicked turns transitions
        // off. A null address is appended and selected: with 3 addresses after appending, arrival
        // 1 (counted after the departure) is selected. An order draft must exist, because
        // getOrderDraft is used without a null check.
        editingFromAddressList = true;
        OrderManager.getInstance().getOrderDraft().addAddress(null);
        int addressCount = OrderManager.getInstance().getOrderDraft().getAddressCount();
        OrderManager.getInstance().setSelectedIndex(addressCount - 2);
        onArrivalAddressClicked();
    }

    // The detail pager is rewired and redrawn only when it is not on screen and the order is not
    // special transport. The selector and tabs always refresh.
    public void onCrewTypesUpdated() {
        if (crewGroupDetailView != null && displayingType != DisplayingType.SELECTING_CREW_TYPE
            && !SpecialTransportOrderManager.getInstance().isSpecialTransportOrder()) {
            crewGroupDetailView.setupListeners();
            crewGroupDetailView.refresh();
        }

        if (crewTypeSelectView != null) {
            crewTypeSelectView.refresh();
        }

        if (menuTabsAndButtonView != null) {
            menuTabsAndButtonView.refresh();
        }

        if (crewTypeSelectView != null) {
            crewTypeSelectView.refreshAdapter();
        }
    }

    // Opens the recent-address list for the arrival role and tells the host the arrival
    // suggestions are open.
    @Override
    public void onArrivalAddressClicked() {
        addressesView.setSelectionType(AddressRole.ARRIVAL);
        addressesView.setDisplayType(SuggestedAddressesView.DisplayType.RECENT);
        setShouldUseAnimationsToReplaceViews(!editingFromAddressList);
        setDisplayingType(DisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refresh();

        if (mainMenuListener != null) {
            mainMenuListener.onArrivalSuggestionsOpened();
        }
    }

    public void refreshAddressSelect() {
        if (addressSelectView != null) {
            addressSelectView.refreshView();
        }
    }

    @Override
    public void openMyOrders() {
        if (mainMenuListener != null) {
            mainMenuListener.onMenuClicked();
        }
    }

    @Override
    public void onCommentEditStarted() {
    }

    // Does nothing until client info exists. Then the pager takes the account's work mode and is
    // rebuilt, and the crew views and tabs are reset.
    public void onAccountLoaded() {
        if (ClientInfoProvider.getInstance().getClientInfo() == null) {
            return;
        }

        updatePagerWorkMode();
        if (crewInfoPagerView != null) {
            crewInfoPagerView.markNeedsRecreate();
            crewInfoPagerView.refresh();
        }

        if (crewTypeSelectView != null) {
            crewTypeSelectView.refresh();
        }

        if (crewGroupDetailView != null) {
            crewGroupDetailView.setupListeners();
            crewGroupDetailView.refresh();
        }

        if (menuTabsAndButtonView != null) {
            ViewUtils.resetView(menuTabsAndButtonView);
        }

        if (tabsAndButtonContainer != null) {
            ViewUtils.resetView(tabsAndButtonContainer);
        }

        // In full mode the flat list's super group is cleared, so it lists from the top again.
        if ((crewTypeListView != null) && OrderManager.getInstance().isFullMode()) {
            crewTypeListView.setSuperGroup(null);
        }
    }

    // Sums the heights from the last measure pass without measuring again. getMenuHeight measures
    // afresh instead.
    public int getChildViewsHeight() {
        int measuredHeight = 0;
        if (addressSelectView != null) {
            measuredHeight += addressSelectView.getMeasuredHeight();
        }

        if (menuTabsAndButtonView != null) {
            measuredHeight += menuTabsAndButtonView.getMeasuredHeight();
        }

        if (crewTypeSelectView != null) {
            measuredHeight += crewTypeSelectView.getMeasuredHeight();
        }

        return measuredHeight;
    }

    public DisplayingType getDisplayingType() {
        return displayingType;
    }

    public io.reactivex.subjects.BehaviorSubject<Integer> getHeightMeasureSubject() {
        return heightMeasuredSubject;
    }

    // Measures the address selector, the tabs and the crew-type selector now and sums them. This
    // is the value reported through onHeightChanged.
    public int getMenuHeight() {
        int menuHeight = 0;
        if (addressSelectView != null) {
            menuHeight += ViewUtils.measureHeight(addressSelectView);
        }

        if (menuTabsAndButtonView != null) {
            menuHeight +=
                    ViewUtils.measureHeight(menuTabsAndButtonView);
        }

        if (crewTypeSelectView != null) {
            menuHeight += ViewUtils.measureHeight(crewTypeSelectView);
        }

        return menuHeight;
    }

    public View getMenuTabsAndButtonView() {
        return menuTabsAndButtonView;
    }

    // Clears crew and requirement selection, rebuilds the pager on the payment page and, in full
    // mode, refreshes the strip's place and content. The host then hears onCrewTypeReset.
    @Override
    public void onConfirmed() {
        CrewManager.getInstance().reset();
        RequirementsManager.getInstance().clear();
        RequirementsManager.getInstance().setSelectedType(null);

        if (crewInfoPagerView != null) {
            crewInfoPagerView.markNeedsRecreate();
            crewInfoPagerView.refresh();
            crewInfoPagerView.setSelectedPage(crewInfoPagerView.getPagerAdapter().currentIndex);
        }

        if (OrderManager.getInstance().isFullMode()) {
            updatePaymentTabsContainer();
            if (paymentOptionsPagerView != null) {
                paymentOptionsPagerView.refresh();
            }
        }

        if (mainMenuListener != null) {
            mainMenuListener.onCrewTypeReset();
        }
    }

    @Override
    public void onTrackListUpdated() {
    }

    // Does nothing until the view is laid out. Otherwise it fills the main container first, then
    // the pager indicator, top bar, tabs and children, and reports the height once when asked.
    @Override
    public void refreshView() {
        if (isViewLaidOut()) {
            if (menuTabsAndButtonView != null) {
                menuTabsAndButtonView.setTabsEnabled(true);
            }

            updateMenuContainer();
            updatePagerVisibility();
            updateTopBarContainer();
            updateTabsContainer();
            refreshChildViews();
            if (needToMeasureView) {
                needToMeasureView = false;
                notifyHeightAfterLayout();
            }
        }
    }

    // Opens crew selection, which updateMenuContainer animates in whenever it is not already
    // shown.
    public void showSelectCrew() {
        setDisplayingType(DisplayingType.SELECTING_CREW);
        refresh();
    }

    // An empty number clears the phone. An invalid one opens the error dialog and stays on the
    // phone screen. A valid one is stored, and the menu returns to requirements.
    @Override
    public void onPhoneEntered() {
        String phone = phoneToDialView.getPhoneNumber();
        if (TextUtils.isEmpty(phone)) {
            OrderManager.getInstance().setPhone(null);
        } else {
            if (!AuthManager.getInstance().isPhoneValid(phone)) {
                if (getContext() instanceof AppCompatActivity) {
                    final AppCompatActivity activity = (AppCompatActivity) getContext();
                    final PhoneToDialErrorDialog dialog = new PhoneToDialErrorDialog();
                    dialog.setListener(this);
                    dialog.show(activity.getSupportFragmentManager(), "PHONE_TO_DIAL_ERROR_DIALOG_TAG");
                }
                return;
            }

            OrderManager.getInstance().setPhone(phone);
        }

        onEditStateSelected(OrderEditState.SELECTING_REQUIREMENTS);
    }

    // Slides the menu out and fades it to transparent over 150 ms. Before the first draw there is
    // no animator, so nothing happens.
    public void hideMenuAnimated() {
        if (moveToRestorePointAnimator != null) {
            moveToRestorePointAnimator.hide();
            animate().alpha(0f).setDuration(150).start();
        }
    }

    @Override
    public void onDepartureAddressClicked() {
        addressesView.setSelectionType(AddressRole.DEPARTURE);
        addressesView.setDisplayType(SuggestedAddressesView.DisplayType.RECENT);
        setShouldUseAnimationsToReplaceViews(!editingFromAddressList);
        setDisplayingType(DisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED);
        refresh();

        if (mainMenuListener != null) {
            mainMenuListener.onDepartureSuggestionsOpened();
        }
    }

    @Override
    public void enablePagerScroll() {
        crewInfoPagerView.setScrollable(true);
    }

    // Slides the menu back and fades it in over 150 ms, and does nothing before the animator
    // exists.
    public void showMenuAnimated() {
        if (moveToRestorePointAnimator != null) {
            moveToRestorePointAnimator.show();
            animate().alpha(1f).setDuration(150).start();
        }
    }

    @Override
    public void onCodeEntered() {
        onEditStateSelected(OrderEditState.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void onPreOrderChanged() {
    }

    @Override
    public void animateExpand(View front, View back, View topBar, View[] buttons, int buttonsDivider,
                              int topBarDivider, CallbackUtils.EndCallback endCallback) {
        if (mainMenuListener != null) {
            mainMenuListener.animateExpand(front, back, topBar, buttons, buttonsDivider, topBarDivider, endCallback);
        }
    }

    // Keeps the tabs and the strip in step with the page the user swiped to. Payment is tab 1,
    // requirements tab 0, and pre-order tab 2, which counts only in full mode.
    @Override
    public void onPageSelected(int position) {
        if (position == crewInfoPagerView.getPagerAdapter().currentIndex) {
            setTabsAndButtonDisplayingType(DisplayingType.SELECTING_PAYMENT_OPTIONS);

            logPaymentOptionsOpen();

            if (paymentOptionsPagerView != null) {
                paymentOptionsPagerView.setSelectedTab(1);
            }
        } else if (position == crewInfoPagerView.getPagerAdapter().leftCount) {
            setTabsAndButtonDisplayingType(DisplayingType.SELECTING_REQUIREMENTS);

            logRequirementsOpen();

            if (paymentOptionsPagerView != null) {
                paymentOptionsPagerView.setSelectedTab(0);
            }
        } else if ((position == crewInfoPagerView.getPagerAdapter().pageMode) && OrderManager.getInstance().isFullMode()) {
            setTabsAndButtonDisplayingType(DisplayingType.SELECTING_PRE_ORDER_TIME);

            if (paymentOptionsPagerView != null) {
                paymentOptionsPagerView.setSelectedTab(2);
            }

            logPreOrderOpen();
        }

        // The tabs view refreshes whichever page was selected.
        menuTabsAndButtonView.refresh();
    }

    // Opens the departure suggestions with the entrance field in focus.
    @Override
    public void onEntranceClick() {
        setShouldUseAnimationsToReplaceViews(true);
        setDisplayingType(DisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED);

        addressesView.setSelectionType(AddressRole.DEPARTURE_ENTRANCE_IN_FOCUS);
        refresh();

        if (mainMenuListener != null) {
            mainMenuListener.onDepartureSuggestionsOpened();
        }
    }

    @Override
    public void onAddCommentClicked() {
        setDisplayingType(DisplayingType.ADDING_COMMENT);
        refresh();
    }

    @Override
    public void onLoadingChanged(boolean selectable) {
        crewTypeSelectView.setSelectable(selectable);
    }

    @Override
    public void onCommentUpdateRequested() {
        menuCommentView.refresh();
    }

    // Sets arrival selection without refreshing the menu, then tells the host.
    @Override
    public void onArrivalAddressRequested() {
        setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);

        if (mainMenuListener != null) {
            mainMenuListener.onArrivalAddressRequested();
        }
    }

    public void resetPager() {
        if (crewInfoPagerView != null) {
            crewInfoPagerView.onResume();
        }
    }

    // Stores the flag that onCrewTypeDoubleClick checks and locks or unlocks the selector.
    @Override
    public void onCrewTypesSelectionEnabled(boolean enabled) {
        crewTypeSelectionEnabled = enabled;
        crewTypeSelectView.setSelectable(enabled);
    }

    public void releaseCommentFocus() {
        menuCommentView.releaseFocus();
    }

    @Override
    public void onCommentDone() {
        saveComment();
    }

    public void resetSelection() {
        onEditStateSelected(OrderEditState.NOTHING_SELECTED);
    }

    @Override
    public void animateCollapse(View front, View back, View topBar, View[] buttons, int buttonsDivider,
                                CallbackUtils.EndCallback endCallback) {
        if (mainMenuListener != null) {
            mainMenuListener.animateCollapse(front, back, topBar, buttons, buttonsDivider, endCallback);
        }
    }

    @Override
    public void onFailed() {
        if (mainMenuListener != null) {
            mainMenuListener.onMenuReset();
        }
    }

    // Opens bonus selection.
    @Override
    public void onRequested() {
        setDisplayingType(DisplayingType.BONUS_SELECT);
        refresh();
    }

    @Override
    public void onTechSelected(OrderExtra transport) {
        specialTransportTimeView.setTransportItem(transport);
    }

    @Override
    public void onCrewTypeDoubleClick(CrewType crewType) {
        // Ignored while onCrewTypesSelectionEnabled(false) is in force.
        if (crewTypeSelectionEnabled) {
            crewGroupDetailView.setSelectedCrewType(crewType);
            setDisplayingType(DisplayingType.SELECTING_CREW_TYPE);
            setShouldUseAnimationsToReplaceViews(true);
            refresh();
            AnalyticsTracker.getInstance().logCrewTypeSelected();
        }
    }

    // The restore check reads the old displayingType before it is overwritten, and previousState
    // is taken from it too, so this order must stay.
    public void setDisplayingType(DisplayingType type) {
        if (shouldRememberRestoreType(type)) {
            restoreDisplayType = displayingType;
        }

        previousState = displayingType;
        displayingType = type;

        // Only the two address selection states tell AddressManager which role is being picked.
        if (type == DisplayingType.SELECTING_ARRIVAL_ADDRESS) {
            AddressManager.getInstance().setSelectedAddressRole(AddressRole.ARRIVAL);
        } else if (type == DisplayingType.SELECTING_DEPARTURE_ADDRESS) {
            AddressManager.getInstance().setSelectedAddressRole(AddressRole.DEPARTURE);
        }

        setSelectedAddressType(type);
        setTabsAndButtonDisplayingType(type);

        // The back action is rebuilt for the new state on every change. The other top bar settings
        // are set the same way each time.
        if (topBarView != null) {
            topBarView.setClickListener(createBackClickListener(displayingType));
            topBarView.setBackgroundType(BackgroundType.DARK_TRANSPARENT);
            topBarView.setShouldShowTitle(false);
            topBarView.setBackButtonState(true, true);
            topBarView.setTitleGravity(Gravity.START);
        }

        if (mainMenuListener != null) {
            mainMenuListener.onDisplayingTypeChanged(type);
        }
    }

    public void setListener(MainMenuListener mainMenuListener) {
        this.mainMenuListener = mainMenuListener;
    }

    public void setNeedToMeasureView(boolean needToMeasureView) {
        this.needToMeasureView = needToMeasureView;
    }

    @Override
    public void setPagerState(boolean isActive) {
        crewInfoPagerView.setScrollable(isActive);
    }

    public void setRestoreByBackPress(boolean restoreByBackPress) {
        this.restoreByBackPress = restoreByBackPress;
    }

    public void setSuggestedAddressClicked(boolean suggestedAddressClicked) {
        this.suggestedAddressClicked = suggestedAddressClicked;
    }

    @Override
    public void onPreOrderTimeChanged() {
    }

    // Opens referral code input.
    @Override
    public void onClosed() {
        setDisplayingType(DisplayingType.CODE_INPUT);
        refresh();
    }

    @Override
    public void onOptionsCleared() {
        if (paymentOptionsPagerView != null) {
            paymentOptionsPagerView.refresh();
        }
    }

    public void refreshSpecialTransport() {
        specialTransportView.showAndReload();
    }

    @Override
    public void onAddressChanged(AddressRole type, String selectedText) {
        if (mainMenuListener != null) {
            mainMenuListener.onAddressChanged(type, selectedText);
        }
    }

    @Override
    public void onRequirementsClick() {
        if (OrderManager.getInstance().isFullMode()) {
            if (crewInfoPagerView != null) {
                crewInfoPagerView.setSelectedPage(crewInfoPagerView.getPagerAdapter().leftCount);
                setTabsAndButtonDisplayingType(DisplayingType.SELECTING_REQUIREMENTS);
                setDisplayingType(DisplayingType.SELECTING_REQUIREMENTS);
            }
        }
    }

    @Override
    public void onRequirementsUpdated() {
        if (menuTabsAndButtonView != null) {
            menuTabsAndButtonView.refresh();
        }

        if (topBarView != null) {
            topBarView.refresh();
        }

        if (paymentOptionsPagerView != null) {
            paymentOptionsPagerView.refresh();
        }
    }

    public void setAddressCloseTransitionEnabled(boolean closeTransition) {
        if (addressSelectView != null) {
            addressSelectView.setCloseTransitionEnabled(closeTransition);
        }
    }

    // Acts only for special transport orders, and not when the list is already the current state.
    public void showAvailableSpecialTransport() {
        if (SpecialTransportOrderManager.getInstance().isSpecialTransportOrder()
            && (displayingType != DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT)) {
            setDisplayingType(DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            refresh();
            topBarView.setCloseByTouching(true);
        }
    }

    // Opens the recent arrival suggestions and asks the host for them, without changing the
    // editing flag.
    @Override
    public void onArrivalEdit() {
        addressesView.setDisplayType(SuggestedAddressesView.DisplayType.RECENT);
        setDisplayingType(DisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refresh();

        if (mainMenuListener != null) {
            mainMenuListener.onArrivalSuggestionsRequested();
        }
    }

    public void setTabsEnabled(boolean canOpenTabs) {
        menuTabsAndButtonView.setTabsEnabled(canOpenTabs);
    }

    @Override
    public void onAddPhoneClicked() {
        setDisplayingType(DisplayingType.ADDING_PHONE);
        refresh();
    }

    @Override
    public void onSuggestedAddressesShown() {
        if (mainMenuListener != null) {
            mainMenuListener.onSuggestedAddressesShown();
        }
    }

    @Override
    public void onBonusSelected() {
        onEditStateSelected(OrderEditState.SELECTING_PAYMENT_OPTIONS);
    }

    public void refreshPrice() {
        if (menuTabsAndButtonView != null) {
            menuTabsAndButtonView.refreshFooterIfNeeded();
        }
    }

    // Ignored for a null crew or when no host listener is set. Otherwise the order options are
    // reset, the crew is stored as chosen manually, and the menu returns to its restore point.
    @Override
    public void onCrewSelected(Crew crew) {
        if ((crew != null) && (mainMenuListener != null)) {
            OrderManager.getInstance().resetOrderOptions();
            OrderManager.getInstance().setCrewSelectedManually(true);
            // Assumes an order draft exists, since it is used without a null check.
            OrderManager.getInstance().getOrderDraft().setCrew(crew);

            onEditStateSelected(OrderEditState.NOTHING_SELECTED);

            mainMenuListener.onCrewSelected();
        }
    }

    // Switches to all-address editing through onFocusLost, then tells the host.
    public void openAllAddressesEditing() {
        onFocusLost();

        if (mainMenuListener != null) {
            mainMenuListener.onAllAddressesEditingStarted();
        }
    }

    /**
     * Callers inside and outside the menu refresh it under this name; it runs refreshView.
     */
    public void refresh() {
        refreshView();
    }

    // Routes edit-state requests from inside this view through the same handler as child
    // callbacks.
    private void onEditStateSelected(OrderEditState state) {
        onCrewItemSelected(state);
    }

    private boolean shouldUseAnimations() {
        return getShouldUseAnimations();
    }

    @Override
    public void onAddressChanged() {
        // A stop has just been added and selected; its address is chosen next.
        onArrivalAddressClicked();
    }

    @Override
    public void onDepartureEdit() {
        onDepartureAddressClicked();
    }

    @Override
    public void onCrewTypeConfirmed() {
        // The pager's page becomes the selected crew type; the flat list already selects on click.
        if (getCrewGroupDetailView() == crewGroupDetailView) {
            // Commits only when the detail pager is the crew-type view on screen.
            crewGroupDetailView.commitSelection();
        }

        onCancel();
    }

    @Override
    public void onHideAdditionalButtons() {
        onFooterVisibilityChanged(false);
    }

    @Override
    public void onShowAdditionalButtons() {
        onFooterVisibilityChanged(true);
    }

    @Override
    public void onCreateSpecialTransportOrder() {
        onCreateOrder();
    }

    @Override
    public void showOrderConfirmation() {
        // The host runs the order checks, their confirmation dialogs included, before sending.
        onCreateOrder();
    }

    @Override
    public void onDisplayingTypeChanged(OrderEditState state) {
        onCrewItemSelected(state);
    }

    @Override
    public void onAddAddressFromTrack() {
        onAddAddressClicked();
    }

    // Remeasures the crew-type selector once its content has loaded, so the published height
    // includes it.
    @Override
    public void onLoaded() {
        measureCrewTypeSelectView();
    }

    @Override
    public void onDialogOpened() {
        // The card screen needs an activity to start from.
        if (getContext() instanceof Activity) {
            AddCardActivity.startForResult((Activity) getContext());
        }
    }

    @Override
    public void onOptionsRefreshed() {
        // Refreshing the options and timing out both only redraw the payment strip.
        onOptionsCleared();
    }

    @Override
    public void onTimeout() {
        onOptionsCleared();
    }

    @Override
    public void onCommentClosed() {
        onCrewItemSelected(OrderEditState.SELECTING_REQUIREMENTS);
    }

    @Override
    public void onDone() {
        onPhoneEntered();
    }

    @Override
    public void onBackRequested() {
        onBack();
    }

    @Override
    public void onBack2() {
        onCancel();
    }

    @Override
    public void onBonusChanged() {
        // A changed bonus or code changes the price, as an applied bonus does.
        onFailed();
    }

    @Override
    public void onBackPressed2() {
        // Returns to the payment options state, as onCrewItemSelected maps BONUS_SELECT.
        onCrewItemSelected(OrderEditState.BONUS_SELECT);
    }

    @Override
    public void onScrollableChanged(boolean scrollable) {
        // Nothing in the menu depends on whether the code list scrolls.
    }

    /**
     * Слушатель событий основного меню.
     */
    public interface MainMenuListener {
        void onDepartureSuggestionsOpened();

        void onTabsAttached(MainMenuView2 tabsView);

        void onMenuCloseRequested();

        void onTabsDetached(MainMenuView2 tabsView);

        void onRequirementsChanged();

        void onArrivalSuggestionsOpened();

        void onDisplayingTypeChanged(DisplayingType displayingType);

        void onCloseClicked();

        void onMenuCollapsed();

        void onMenuRestored();

        void onMenuClicked();

        void onCrewTypeReset();

        void onOrderResumeRequested();

        void onArrivalSuggestionsRequested();

        void animateExpand(View front, View back, View topBar, View[] buttons, int buttonsDivider,
                           int topBarDivider, CallbackUtils.EndCallback endCallback);

        /**
         * Receives getMenuHeight on every container update and after a refresh that asked for
         * measuring.
         */
        void onHeightChanged(int height);

        void onCrewSelected();

        void onAddressTypeChanged(AddressRole type);

        void animateCollapse(View front, View back, View topBar, View[] buttons, int buttonsDivider,
                             CallbackUtils.EndCallback endCallback);

        void onSuggestedAddressesShown();

        void onAllAddressesEditingStarted();

        void onAddressChanged(AddressRole type, String selectedText);

        void onMenuReset();

        void onOptionsChanged();

        void onArrivalAddressRequested();

        /**
         * Called after an address collapse that hid the menu for selection, in place of
         * onMenuCollapsed.
         */
        void onMenuHidden();
    }
}
