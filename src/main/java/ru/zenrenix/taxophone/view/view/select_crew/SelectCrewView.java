/*
 * Runs the crew-selection panel of an order screen. It shows candidate crews for the chosen tab as
 * a swipe stack or a list, shows the chosen or assigned crew, and swaps the order summary for one
 * of several editors: route, address search, crew type, requirements, comment, phone or pre-order
 * time. Rendering starts in refreshView, which dispatches on orderState and reads crews and the
 * current selection from the OrderManager and CombinedCrewCache singletons, while viewState
 * records which screen fills the panel. Each editor works on its own OrderDetails built from the
 * manager's; the done path in onSuggestedShown fades the editor out, and onFinishClicked then
 * writes the edited details back. Panel movement, expansion and button state go to the
 * SelectCrewListener, so many paths are skipped until setListener is called, and initViews must
 * run before anything else because every view field is bound there.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.crews.CombinedCrewCache;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.dialogs.PhoneToDialErrorDialog;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDetails;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.utils.animation.ViewUtils;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.adapters.CrewListAdapter2;
import ru.zenrenix.taxophone.view.adapters.SelectedCrewAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.base.CrewGroupPagerView;
import ru.zenrenix.taxophone.view.view.order_edit_state.AddressRole;
import ru.zenrenix.taxophone.view.view.order_edit_state.CrewFilter;
import ru.zenrenix.taxophone.view.view.order_edit_state.CrewListMode;
import ru.zenrenix.taxophone.view.view.order_edit_state.CrewSelectionState;
import ru.zenrenix.taxophone.view.view.order_edit_state.OrderEditState;
import ru.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuCommentView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;
import ru.zenrenix.taxophone.view.view.main_menu.PhoneToDialView;
import ru.zenrenix.taxophone.view.view.main_menu.SuggestedAddressesView;

public class SelectCrewView extends BaseViewSwapLayout implements MenuTrackListView.TrackListListener,
        SuggestedAddressesView.SuggestedAddressesListener, OrderDetailView.Listener,
        CrewGroupPagerView.CrewGroupListener, MenuSelectRequirementsListView.RequirementsListener,
        MenuCommentView.CommentListener, PhoneToDialView.DoneListener, MenuSelectPreOrderView.PreOrderListener,
        PhoneToDialErrorDialog.PhoneToDialErrorDialogListener {

    /**
     * Each tab added in setupTabs carries one of these as its tag, and TabChangeListener maps the
     * tag back to a CrewFilter with equals. updateTabTitles also uses the first two as tab
     * indexes. Those indexes match only while the nearest tab is first and the most-rated tab is
     * second.
     */
    public static final Integer TAB_NEAREST = 0;
    public static final Integer TAB_MOST_RATED = 1;
    public static final Integer TAB_FAVOURITE = 2;
    /**
     * Decides which CombinedCrewCache list hasNoUnusedCrews and showAvailableCrews read, and which
     * tab updateTabTitles reselects. TabChangeListener or setCurrentTabsState change it.
     */
    private CrewFilter currentTab = CrewFilter.NEAREST;
    private View tabHighShadow;

    private MenuTrackListView trackList;
    private SuggestedAddressesView suggestedView;
    private OrderDetailView orderDetailView;
    private CrewGroupDetailInfoPagerView crewGroupView;
    private MenuSelectRequirementsListView requirementsView;
    private PhoneToDialView phoneView;
    private MenuSelectPreOrderView preOrderView;

    private ProgressBar costProgress;
    private TextView preliminaryCostText;
    private TextView noCrewsText;
    private ProgressBar orderUpdateProgress;
    private ImageView draggableView;

    private RecyclerView crewRecycler;
    private TabLayout tabLayout;
    private View tabShadow;
    private SelectCrewSwipeStackView<Crew> swipeStack;
    private SelectedCrewInfoView selectedCrewInfo;
    private SelectedCrewAdapter  selectedCrewAdapter;
    private CrewListAdapter2 crewListAdapter;

    private MenuCommentView commentView;

    /**
     * Chooses the branch taken by updateByOrderState. It is set from outside through
     * setOrderState.
     */
    private CrewSelectionState orderState = CrewSelectionState.SELECTING_AVAILABLE_CREW;
    /**
     * The role handed to the address search view and on to openAddressSelection. The route and
     * add-address paths use ARRIVAL, and only onDepartureSelected uses DEPARTURE.
     */
    private AddressRole selectionRole;

    private SelectCrewListener listener;
    private Button addAddressButton;
    /**
     * The crew list last rendered. showAvailableCrews compares the new filtered list against it
     * and overwrites it only at its end. onCrewListItemSelected uses the adapter position as an
     * index into it.
     */
    private List<Crew> crews;
    /**
     * While true, every editor entry point (onTrackEdit, onTariffEdit, onRequirementsEdit,
     * onCommentEdit, onPhoneEdit, onPreOrderTimeEdit, showSuggestedEdit) returns at once. It is
     * set through setOrderUpdatedNow.
     */
    private boolean orderUpdating;
    /**
     * Set by markGroupPending. It makes the done path call commitSelection on the crew-type view,
     * and it is cleared at the end of onSuggestedShown.
     */
    private boolean groupPending;
    /**
     * One-shot flag from requestCrewSearch. It makes showAutoSearchState collapse the panel even
     * when the selection flags would stop it, and that method clears it.
     */
    private boolean refreshRequested;
    /**
     * DETAIL is the order summary, the other values name the open editor, and null means the crew
     * panel itself is showing.
     */
    private ViewState viewState;
    /**
     * Lets showCreatedOrderState show the crew card once after a list pick, even when a created
     * order exists. It is cleared when that card is shown.
     */
    private boolean pendingSelectFromList;
    /**
     * One-shot flag set by markPendingCrewList. It makes showCrewSwipe move the panel, and
     * showCrewSwipe clears it.
     */
    private boolean pendingRefresh;
    /**
     * selectionBlocked and selectionForced are set as a pair: setAutoSearchFlag sets blocked and
     * setAutoSearchOn sets forced. With either one true, the default panel move in
     * showAutoSearchState, showCreatedOrderState and showCrewSwipe fails, and those methods need
     * one of their other conditions. showCreatedOrderState treats selectionForced itself as such a
     * condition.
     */
    private boolean selectionBlocked;
    private boolean selectionForced;
    /**
     * With FULLY_EXPANDED, a touch on the drag handle can close an editor and showAvailableCrews
     * shows the tabs. showEmptyState chooses between recycler and stack by this mode.
     */
    private CrewListMode animatingState;
    private boolean departureAllowed;
    /**
     * True while a crew picked by the user is being rendered. showAvailableCrews then keeps that
     * pick instead of auto-selecting the first crew or clearing the selection.
     */
    private boolean listItemSelected;
    /**
     * Set by any ACTION_MOVE on the drag handle and cleared when the gesture ends. While true it
     * blocks the default panel moves in showAutoSearchState, showCreatedOrderState and
     * showCrewSwipe.
     */
    private boolean touchMoved;
    /**
     * Gates dispatchCrewTouch. It starts false and becomes true only when a gesture ends, so
     * nothing is forwarded as a drag until one gesture has finished. It is cleared again when a
     * touch closes an editor.
     */
    private boolean touchReady;
    /**
     * True from the moment a touch closes an editor until that gesture ends. updateCrewPanel also
     * returns early while it is set on an editable order.
     */
    private boolean touchHandled;
    /**
     * True while the external address selection opened by onSuggestedAddressPicked is running. It
     * is read through isSuggestedPending and cleared in onAddressesFinished.
     */
    private boolean suggestedPending;
    /**
     * While true, the done path in onSuggestedShown goes to onAddressesFinished instead of closing
     * an editor.
     */
    private boolean suggestedVisible;
    /**
     * Counts the ACTION_MOVE events of the current gesture. On ACTION_UP it is compared with 5 to
     * tell a click from a drag.
     */
    private int moveCount;

    /**
     * Only calls the superclass. initViews must be called afterwards to inflate the layout and
     * bind the views.
     */
    public SelectCrewView(Context context) {
        super(context);
    }

    private void setupOrderDetail() {
        orderDetailView.setListener(this);
    }

    /**
     * The button starts hidden. The route editor and the address paths decide later whether it
     * shows, based on the number of stops.
     */
    private void setupAddAddressButton() {
        addAddressButton = findViewById(R.id.add_address);
        addAddressButton.setText(R.string.favorite_addr_activity_add_new_addr);
        addAddressButton.setVisibility(View.GONE);
        GraphicsUtils.setButtonDrawable(addAddressButton, R.drawable.icon_add, R.drawable.add_tech_drawable);
        addAddressButton.setOnClickListener(this::onAddAddressClick);
    }

    /**
     * The pager indicator comes from the hosting activity, so it is attached only when the context
     * is a SelectCrewActivity.
     */
    private void setupCrewGroupView() {
        if (crewGroupView != null) {
            crewGroupView.setListener(this);
            crewGroupView.setWorkMode(CrewGroupDetailInfoPagerView.WorkMode.ORDER_EDIT);
            if (getContext() instanceof SelectCrewActivity) {
                SelectCrewActivity activity = (SelectCrewActivity) getContext();
                crewGroupView.setIndicator(activity.getPageIndicator());
            }
        }
    }

    /**
     * Gives the requirements view a copy of the current details at start-up, so it has content
     * before its first edit.
     */
    private void setupRequirementsView() {
        if (requirementsView != null) {
            requirementsView.setListener(this);
            requirementsView.setWorkMode(MenuSelectRequirementsListView.WorkMode.CREATED_ORDER);
            requirementsView.setUpdatedOrder(copyOrderDetails());
            requirementsView.refresh();
        }
    }

    private void setupCommentView() {
        if (commentView != null) {
            commentView.setListener(this);
            commentView.setWorkMode(MenuCommentView.WorkMode.CREATED_ORDER);
        }
    }

    private void setupPhoneView() {
        if (phoneView != null) {
            phoneView.setListener(this);
            phoneView.setWorkMode(MenuCommentView.WorkMode.CREATED_ORDER);
        }
    }

    private void setupPreOrderView() {
        if (preOrderView != null) {
            preOrderView.setListener(this);
            preOrderView.setWorkMode(MenuCommentView.WorkMode.CREATED_ORDER);
            preOrderView.prepare();
        }
    }

    /**
     * Address search starts hidden and in recent-addresses mode. showSuggestedEdit is what makes
     * it visible.
     */
    private void setupSuggestedView() {
        suggestedView.setListener(this);
        suggestedView.setVisibility(GONE);
        suggestedView.setWorkMode(SuggestedAddressesView.WorkMode.ORDER_EDIT);
        suggestedView.setDisplayType(SuggestedAddressesView.DisplayType.RECENT);
    }

    @Override
    public void onTariffEdit() {
        // The orderUpdating guard opens each editor entry point. No editor opens while
        // setOrderUpdatedNow(true) is in effect.
        if (orderUpdating) {
            return;
        }
        // INVISIBLE, not GONE, keeps the crew card and stack in the layout. The crew-type screen
        // is sized to the panel and faded in over the summary, and refreshCrewGroupView runs only
        // after the fade ends.
        selectedCrewInfo.setVisibility(INVISIBLE);
        swipeStack.setVisibility(INVISIBLE);
        viewState = ViewState.CREW_GROUP;
        setViewHeight(crewGroupView);
        switchViews(orderDetailView, crewGroupView, this::refreshCrewGroupView);
    }

    @Override
    public void onRequirementsEdit() {
        if (orderUpdating) {
            return;
        }
        selectedCrewInfo.setVisibility(INVISIBLE);
        swipeStack.setVisibility(INVISIBLE);
        viewState = ViewState.REQUIREMENTS;
        // Unlike the other editors, the requirements screen is not resized here. Instead the
        // preliminary cost for the current crew type is filled in before it fades in.
        refreshRequirementsPrice();
        switchViews(orderDetailView, requirementsView, this::refreshRequirementsView);
    }

    @Override
    public void onCommentEdit() {
        if (orderUpdating) {
            return;
        }
        selectedCrewInfo.setVisibility(INVISIBLE);
        swipeStack.setVisibility(INVISIBLE);
        viewState = ViewState.COMMENT;
        setViewHeight(commentView);
        switchViews(orderDetailView, commentView, this::refreshCommentView);
    }

    @Override
    public void onPhoneEdit() {
        if (orderUpdating) {
            return;
        }
        selectedCrewInfo.setVisibility(INVISIBLE);
        swipeStack.setVisibility(INVISIBLE);
        viewState = ViewState.PHONE;
        setViewHeight(phoneView);
        switchViews(orderDetailView, phoneView, this::refreshPhoneView);
    }

    @Override
    public void onPreOrderTimeEdit() {
        if (orderUpdating) {
            return;
        }
        selectedCrewInfo.setVisibility(INVISIBLE);
        swipeStack.setVisibility(INVISIBLE);
        viewState = ViewState.ORDER_TIME;
        setViewHeight(preOrderView);
        switchViews(orderDetailView, preOrderView, this::refreshPreOrderView);
    }

    private void setupTrackList() {
        trackList.setListener(this);
        trackList.setDisplayType(MenuTrackListView.DisplayType.CREATED_ORDER);
        trackList.setVisibility(GONE);
    }

    /**
     * Every findViewById must run before the setup calls, because they use the fields. setupTabs
     * adds the first tab, and TabLayout selects it and reports that to TabChangeListener, which
     * can render crews. For that reason the swipe stack, the recycler and animatingState are
     * prepared before setupTabs.
     */
    public void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_select_crew_activity_list_view, this, true);
        crewRecycler = findViewById(R.id.available_crews_recycler_view);
        swipeStack = findViewById(R.id.horizontal_swipe_stack_view);
        selectedCrewInfo = findViewById(R.id.available_crews_info_view);
        draggableView = findViewById(R.id.draggable_element_view);
        tabLayout = findViewById(R.id.tab_layout_view);
        tabShadow = findViewById(R.id.tab_layout_shadow_view);
        tabHighShadow = findViewById(R.id.tab_layout_high_shadow_view);
        noCrewsText = findViewById(R.id.available_crews_no_available_crews);
        orderUpdateProgress = findViewById(R.id.order_update_progress);
        orderUpdateProgress.setVisibility(GONE);
        costProgress = findViewById(R.id.cost_load_progress);
        costProgress.setVisibility(GONE);
        preliminaryCostText = findViewById(R.id.preliminary_cost_value_text_view);
        preliminaryCostText.setVisibility(INVISIBLE);
        orderDetailView = findViewById(R.id.order_detail_view);
        trackList = findViewById(R.id.menu_track_list_view);
        suggestedView = findViewById(R.id.suggested_addresses_view);
        crewGroupView = findViewById(R.id.crew_groups_pager_view);
        requirementsView = findViewById(R.id.requirements_view);
        commentView = findViewById(R.id.comment_view);
        phoneView = findViewById(R.id.phone_view);
        preOrderView = findViewById(R.id.pre_order_view);
        setupOrderDetail();
        updateAnimatingState();
        setupSwipeStack();
        setupCrewList();
        setupTabs();
        setupTouchListener();
        setupTrackList();
        setupSuggestedView();
        setupAddAddressButton();
        setupCrewGroupView();
        setupRequirementsView();
        setupCommentView();
        setupPhoneView();
        setupPreOrderView();
    }

    /**
     * Collapses the tab strip to zero height and makes its shadow transparent. ensureLayoutHeights
     * or showTabs expand it again through ViewUtils.
     */
    public void setupTabLayoutHeight() {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) tabLayout.getLayoutParams();
        params.height = 0;
        tabLayout.setLayoutParams(params);
        Drawable background = tabShadow.getBackground();
        background.setAlpha(0);
        tabLayout.invalidate();
    }

    public CrewListMode getAnimatingState() {
        return animatingState;
    }

    public boolean isDetailState() {
        return viewState == ViewState.DETAIL;
    }

    /**
     * True for any open editor, address search included. False for the summary and for the crew
     * panel (null).
     */
    public boolean isEditing() {
        return viewState != null && viewState != ViewState.DETAIL;
    }

    public void setAnimatingContainerState(CrewListMode mode) {
        animatingState = mode;
    }

    public boolean isNoState() {
        return viewState == null;
    }

    public void setDetailState() {
        viewState = ViewState.DETAIL;
    }

    public void clearViewState() {
        viewState = null;
    }

    /**
     * Sets pendingSelectFromList, so the next showCreatedOrderState shows the crew card.
     */
    public void markCrewListRefresh() {
        pendingSelectFromList = true;
    }

    /**
     * Sets pendingRefresh, so the next showCrewSwipe moves the panel.
     */
    public void markPendingCrewList() {
        pendingRefresh = true;
    }

    public void markGroupPending() {
        groupPending = true;
    }

    /**
     * Sets the flag that showAutoSearchState consumes and puts the order summary into its updating
     * display.
     */
    public void requestCrewSearch() {
        refreshRequested = true;
        orderDetailView.startUpdating();
    }

    /**
     * GONE takes the stack and card out of the layout. The editor entry points use INVISIBLE
     * instead.
     */
    public void hideCrewList() {
        swipeStack.setVisibility(GONE);
        selectedCrewInfo.setVisibility(GONE);
    }

    public void updatePanelLayout() {
    }

    /**
     * Every gesture on the drag handle goes through onTouch. Clicks come back through performClick
     * to whichever handler showExpandIcon or showCollapseIcon set.
     */
    private void setupTouchListener() {
        draggableView.setOnTouchListener(this::onTouch);
    }

    /**
     * Sent from TabChangeListener on each tab selection, with an empty bundle.
     */
    private void logCrewSwipe() {
        AnalyticsTracker.getInstance().logEvent("on_crew_swipe", new Bundle());
    }

    private void logCrewSelectFromList() {
        AnalyticsTracker.getInstance().logEvent("on_crew_select_from_list", new Bundle());
    }

    /**
     * The stack reports two kinds of events. A swipe only changes the highlighted crew through
     * selectCrewFromSwipe. A click on a crew makes it the order's crew through onCrewClicked.
     */
    private void setupSwipeStack() {
        swipeStack.setItemLayoutResource(R.layout.layout_selected_crew_info_view);
        selectedCrewAdapter = new SelectedCrewAdapter(getContext());
        swipeStack.setAdapter(selectedCrewAdapter);
        swipeStack.setSelectionListener(this::selectCrewFromSwipe);
        swipeStack.setClickListener(this::onCrewClicked);
    }

    /**
     * The adapter and the onCrewListCreated call happen only while the recycler has no adapter.
     * Later calls pass the new data together with the existing crewListAdapter.
     */
    private void showCrewList(List<Crew> data) {
        if (crewRecycler.getAdapter() == null) {
            if (listener != null) listener.onCrewListCreated();
            crewListAdapter = new CrewListAdapter2(getContext());
            crewListAdapter.setOnItemSelectedListener(this::onCrewListItemSelected);
        }
        ViewUtils.setAdapterData(crewRecycler, crewListAdapter, data);
    }

    private void setupCrewList() {
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        crewRecycler.setLayoutManager(manager);
        // A pool size of zero for view type 0 keeps no scrolled-off rows of that type, so new rows
        // come from the adapter instead of being rebound from the pool.
        crewRecycler.getRecycledViewPool().setMaxRecycledViews(0, 0);
    }

    private void setupTabs() {
        // The listener is added before the tabs, so the automatic selection of the first added tab
        // already reaches it.
        tabLayout.addOnTabSelectedListener(new TabChangeListener());

        TabLayout.Tab nearestTab = tabLayout.newTab();
        nearestTab.setText(R.string.select_crew_view_tab_nearest);
        nearestTab.setTag(TAB_NEAREST);
        tabLayout.addTab(nearestTab);

        // The most-rated and favourite tabs exist only when the cache enables them. For example,
        // with only favourites enabled, nearest sits at index 0 and favourite at index 1.
        if (CombinedCrewCache.getInstance().isMostRatedTabEnabled()) {
            TabLayout.Tab mostRatedTab = tabLayout.newTab();
            mostRatedTab.setText(R.string.select_crew_view_tab_most_rated);
            mostRatedTab.setTag(TAB_MOST_RATED);
            tabLayout.addTab(mostRatedTab);
        }

        if (CombinedCrewCache.getInstance().isFavouriteTabEnabled()) {
            TabLayout.Tab favouriteTab = tabLayout.newTab();
            favouriteTab.setText(R.string.select_crew_view_tab_favorite);
            favouriteTab.setTag(TAB_FAVOURITE);
            tabLayout.addTab(favouriteTab);
        }
    }

    /**
     * Resets the captions and reselects the tab for currentTab. Selecting a different tab fires
     * onTabSelected, which clears the selection unless the crew is fixed and renders again through
     * updateByOrderState. Selecting the tab that is already selected only reaches onTabReselected,
     * which does nothing.
     */
    private void updateTabTitles() {
        TabLayout.Tab nearestTab = tabLayout.getTabAt(TAB_NEAREST);
        if (nearestTab != null) {
            nearestTab.setText(R.string.select_crew_view_tab_nearest);
            if (currentTab == CrewFilter.NEAREST) {
                nearestTab.select();
            }
        }

        if (CombinedCrewCache.getInstance().isMostRatedTabEnabled()) {
            TabLayout.Tab mostRatedTab = tabLayout.getTabAt(TAB_MOST_RATED);
            if (mostRatedTab != null) {
                mostRatedTab.setText(R.string.select_crew_view_tab_most_rated);
                if (currentTab == CrewFilter.MOST_RATED) {
                    mostRatedTab.select();
                }
            }
        }

        if (CombinedCrewCache.getInstance().isFavouriteTabEnabled()) {
            // The favourite tab is taken as the last tab because its index is 2 or 1, depending on
            // whether the most-rated tab was added.
            TabLayout.Tab favouriteTab = tabLayout.getTabAt(tabLayout.getTabCount() - 1);
            if (favouriteTab != null) {
                favouriteTab.setText(R.string.select_crew_view_tab_favorite);
                if (currentTab == CrewFilter.FAVOURITE) {
                    favouriteTab.select();
                }
            }
        }
    }

    /**
     * Tells whether the current tab has no selectable crew. While a crew search is active and the
     * list is not allowed, it reports false. A missing or empty list gives true. Otherwise it is
     * true only if every entry is null or unavailable; for example, [A unavailable, B available]
     * keeps B and returns false.
     */
    public boolean hasNoUnusedCrews() {
        if (OrderManager.getInstance().isCrewSearchActive() && !OrderManager.getInstance().isCrewListAllowed()) {
            return false;
        }

        List<Crew> unusedCrews = new ArrayList<>();
        List<Crew> currentCrews = null;

        if (currentTab.equals(CrewFilter.NEAREST)) {
            currentCrews = CombinedCrewCache.getInstance().getNearestCrews();
        } else if (currentTab.equals(CrewFilter.MOST_RATED)) {
            currentCrews = CombinedCrewCache.getInstance().getMostRatedCrews();
        } else if (currentTab.equals(CrewFilter.FAVOURITE)) {
            currentCrews = CombinedCrewCache.getInstance().getFavouriteCrews();
        }

        if (currentCrews != null && !currentCrews.isEmpty()) {
            for (Crew crew : currentCrews) {
                if (crew != null && !OrderManager.getInstance().isCrewUnavailable(crew)) {
                    unusedCrews.add(crew);
                }
            }
            return unusedCrews.isEmpty();
        }
        return true;
    }

    /**
     * Handles touches on the drag handle. ACTION_MOVE only counts; ACTION_UP ends the gesture and
     * decides between a click and a drag, and ACTION_CANCEL ends it as a drag. Any other action,
     * such as DOWN or MOVE, either closes an open edit screen or is forwarded as a panel drag.
     * moveCount and touchReady are reset only at the bottom, which is reached on ACTION_UP or
     * ACTION_CANCEL alone.
     */
    private boolean onTouch(View view, MotionEvent motionEvent) {
        // Without a listener every touch is consumed and ignored. Moves are not counted and
        // moveCount is not reset.
        if (listener == null) return true;
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            touchMoved = true;
            moveCount++;
        }
        // a release after only a few move events counts as a click
        if (motionEvent.getAction() == MotionEvent.ACTION_UP && moveCount < 5) {
            touchMoved = false;
            // performClick runs the expand or collapse handler. For example, DOWN, three MOVEs and
            // UP leave moveCount at 3, below 5, so the gesture counts as a click.
            view.performClick();
            touchHandled = false;
        } else if ((motionEvent.getAction() == MotionEvent.ACTION_UP && moveCount >= 5)
                || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            touchHandled = false;
            touchMoved = false;
            // The end of a drag is forwarded only while the summary or the crew panel is up. With
            // an editor open it is simply consumed.
            if (viewState == ViewState.DETAIL || viewState == null) {
                listener.onPanelDrag(motionEvent, swipeStack, tabLayout, tabShadow, draggableView, crewRecycler);
            }
        } else {
            // Editors close from the drag handle only when the order is editable and the panel is
            // fully expanded. Otherwise the event goes to dispatchCrewTouch as part of a drag.
            if (OrderManager.getInstance().isOrderEditable() && animatingState == CrewListMode.FULLY_EXPANDED) {
                if (viewState == ViewState.ADDRESSES || viewState == ViewState.CREW_GROUP
                        || viewState == ViewState.REQUIREMENTS || viewState == ViewState.COMMENT
                        || viewState == ViewState.PHONE || viewState == ViewState.ORDER_TIME) {
                    // touchHandled makes the edit screen close once per gesture. It is cleared
                    // only when the gesture ends, so the remaining events of the same gesture
                    // return here.
                    if (touchHandled) {
                        return true;
                    }
                    // Leaving requirements this way requests the cost for the manager's details
                    // again, since the cost on screen may come from unsaved requirements.
                    if (listener != null && viewState == ViewState.REQUIREMENTS) {
                        OrderDetails orderDetails = OrderManager.getInstance().getOrderDetails();
                        listener.requestPreliminaryCost(orderDetails);
                    }
                    touchHandled = true;
                    hideAllEditViews();
                    if (orderDetailView.getVisibility() != VISIBLE) {
                        orderDetailView.setVisibility(VISIBLE);
                    }
                    if (addAddressButton.getVisibility() == View.VISIBLE) {
                        addAddressButton.setVisibility(View.GONE);
                    }
                    if (listener != null) listener.setSecondaryButtonVisible(false);
                    hideCrewAndDetail();
                    viewState = ViewState.DETAIL;
                    if (listener != null) {
                        listener.setDoneButton(false, null);
                        listener.setEditModeEnabled(false);
                    }
                    // Each editor gets a fresh copy of the manager's details, so changes made in
                    // it without done are dropped.
                    if (trackList != null) {
                        trackList.setUpdatedOrder(copyOrderDetails());
                        trackList.refresh();
                    }
                    if (crewGroupView != null) {
                        crewGroupView.setUpdatedOrder(copyOrderDetails());
                        crewGroupView.refreshView();
                    }
                    if (requirementsView != null) {
                        // If the requirements view has a working order, its crew type picks which
                        // saved requirements RequirementsManager restores. The view then gets a
                        // fresh copy.
                        OrderDetails group = requirementsView.getUpdatedOrder();
                        if (group != null) {
                            RequirementsManager.getInstance().restoreRequirements(group.getCrewType());
                            requirementsView.setUpdatedOrder(copyOrderDetails());
                            requirementsView.refresh();
                        }
                    }
                    if (commentView != null) {
                        commentView.setUpdatedOrder(copyOrderDetails());
                        commentView.refresh();
                    }
                    if (phoneView != null) {
                        phoneView.setUpdatedOrder(copyOrderDetails());
                        phoneView.refreshView();
                    }
                    if (preOrderView != null) {
                        preOrderView.setUpdatedOrder(copyOrderDetails());
                        preOrderView.refresh();
                    }
                    // touchReady stays false until the gesture ends, so the rest of this gesture
                    // is not passed to dispatchCrewTouch as a drag.
                    touchReady = false;
                    return true;
                }
                // Closing address search returns to the route editor, not the summary, and
                // recomputes the add-address button. The button shows for fewer than two
                // addresses, and for two or more only when multiple stops are allowed.
                if (viewState == ViewState.SUGGESTED) {
                    if (touchHandled) {
                        return true;
                    }
                    touchHandled = true;
                    suggestedView.setVisibility(GONE);
                    trackList.setVisibility(VISIBLE);
                    boolean holding = OrderManager.getInstance().isMultipleStopsAllowed();
                    OrderDetails currentOrder = suggestedView.getUpdatedOrder();
                    if (currentOrder != null) {
                        List<AddressAfterCreating> currentAddresses = currentOrder.getAddresses();
                        if (currentAddresses != null) {
                            if (currentAddresses.size() >= 2) {
                                if (!holding) {
                                    addAddressButton.setVisibility(View.GONE);
                                } else {
                                    addAddressButton.setVisibility(View.VISIBLE);
                                }
                            } else {
                                addAddressButton.setVisibility(VISIBLE);
                            }
                        }
                    }
                    viewState = ViewState.ADDRESSES;
                    touchReady = false;
                    return true;
                }
            }
            dispatchCrewTouch(motionEvent);
            return true;
        }
        moveCount = 0;
        touchReady = true;
        return true;
    }

    /**
     * A drag is forwarded only after a gesture has ended once (touchReady). The crew card is
     * hidden first when neither the created order nor the manager has a crew to show.
     */
    private void dispatchCrewTouch(MotionEvent motionEvent) {
        if (listener != null && touchReady) {
            Order order = OrderManager.getInstance().getCreatedOrder();
            boolean hasOrderCrew = order != null && order.getCrew() != null;
            boolean hasSelectedCrew = OrderManager.getInstance().getSelectedCrew() != null;
            if (!hasOrderCrew && !hasSelectedCrew) {
                selectedCrewInfo.setVisibility(GONE);
            }
            listener.onPanelDrag(motionEvent, swipeStack, tabLayout, tabShadow, draggableView, crewRecycler);
        }
    }

    /**
     * True only for DETAIL and SUGGESTED, because null and every other editor value are excluded.
     * onFinishClicked reads it, before resetViewState runs, to decide whether the done button
     * stays.
     */
    private boolean isEditingMode() {
        return viewState != null && viewState != ViewState.ADDRESSES && viewState != ViewState.CREW_GROUP && viewState
                != ViewState.REQUIREMENTS && viewState != ViewState.COMMENT && viewState != ViewState.PHONE &&
                viewState != ViewState.ORDER_TIME;
    }

    /**
     * Runs when the external address selection finishes. switchView is handed over as a callback
     * and reads viewState when it runs. If the listener runs it at once, viewState is still
     * SUGGESTED and search is swapped for the route list. If it runs after this method, viewState
     * is ADDRESSES and the route list is swapped for the summary. Either way, onFinishClicked
     * follows as the end action.
     */
    private void onAddressesFinished() {
        if (listener != null) {
            listener.finishAddressSelection(() -> switchView());
            suggestedPending = false;
            if (suggestedView != null) {
                suggestedView.clearSearch();
                suggestedView.refresh();
                suggestedView.setVisibility(GONE);
                viewState = ViewState.ADDRESSES;
            }
            if (trackList != null) {
                trackList.setVisibility(VISIBLE);
                trackList.refresh();
            }
            updateAddAddressVisibility();
            suggestedVisible = false;
        }
    }

    /**
     * listItemSelected is true only during refresh, so showAvailableCrews keeps the tapped crew.
     * The manager applies the crew afterwards, and pendingSelectFromList lets
     * showCreatedOrderState show the crew card. The position indexes crews, the list last
     * rendered.
     */
    private void onCrewListItemSelected(int position) {
        pendingSelectFromList = true;
        listItemSelected = true;
        CombinedCrewCache.getInstance().setUserSelected(true);
        OrderManager.getInstance().setSelectedCrew(crews.get(position));
        refresh();
        listItemSelected = false;
        OrderManager.getInstance().applySelectedCrew();
        if (listener != null) listener.onCrewSelected();
        AnalyticsTracker.getInstance().trackCrewSelection();
        logCrewSelectFromList();
    }

    /**
     * Works only with no created order or after a driver refusal. The crew is applied before
     * refresh, so the new render sees it. setAutoSearchOn sets selectionForced, which lets
     * showCreatedOrderState show the crew card regardless of touch moves.
     */
    private void onCrewClicked(Crew crew) {
        if (canSelectCrew()) {
            OrderManager.getInstance().setSelectedCrew(crew);
            OrderManager.getInstance().applySelectedCrew();
            CombinedCrewCache.getInstance().setUserSelected(true);
            setAutoSearchOn();
            refresh();
            if (listener != null) listener.onCrewSelected();
            AnalyticsTracker.getInstance().setSelectionSource("by_crew_info");
            AnalyticsTracker.getInstance().trackCrewSelection();
        }
    }

    /**
     * When the current tab has no selectable crew, the empty-state text is passed in place of the
     * list.
     */
    private void onExpandClick(View view) {
        if (listener != null) {
            listener.expandPanel(swipeStack, tabLayout, tabShadow, hasNoUnusedCrews() ? noCrewsText : crewRecycler,
                    orderDetailView, OrderManager.getInstance().isOrderEditable());
        }
    }

    private void onCollapseClick(View view) {
        updateCrewPanel();
    }

    /**
     * A swipe only sets the manager's selected crew. listItemSelected is left true here, so later
     * renders keep this crew until a tab change or setListItemSelected(false) clears it.
     */
    private void selectCrewFromSwipe(Crew crew) {
        OrderManager.getInstance().setSelectedCrew(crew);
        listItemSelected = true;
        refresh();
    }

    /**
     * The handle appears only for editable orders. The tab strip is hidden unless there is no
     * created order or the driver refused.
     */
    private void showDetailLayout() {
        if (OrderManager.getInstance().isOrderEditable()) {
            draggableView.setVisibility(VISIBLE);
        }
        tabHighShadow.setVisibility(VISIBLE);
        if (!isOrderRefused()) {
            tabLayout.setVisibility(GONE);
        }
        crewRecycler.setVisibility(GONE);
        swipeStack.setVisibility(GONE);
    }

    /**
     * Also hides the cost spinner and cost text, which only the requirements screen fills.
     */
    private void hideAllEditViews() {
        trackList.setVisibility(GONE);
        suggestedView.setVisibility(GONE);
        crewGroupView.setVisibility(GONE);
        requirementsView.setVisibility(GONE);
        preOrderView.setVisibility(GONE);
        commentView.setVisibility(GONE);
        phoneView.setVisibility(GONE);
        costProgress.setVisibility(GONE);
        preliminaryCostText.setVisibility(GONE);
    }

    /**
     * Only hides the soft keyboard: from the comment or phone field when that editor is open, and
     * from this view otherwise.
     */
    private void hideCrewAndDetail() {
        if (viewState == ViewState.COMMENT) {
            if (commentView != null) {
                hideSoftKeyboard(commentView);
            }
        } else if (viewState == ViewState.PHONE) {
            if (phoneView != null) {
                hideSoftKeyboard(phoneView);
            }
        } else {
            hideSoftKeyboard(this);
        }
    }

    public void hideDetailOnly() {
        orderDetailView.setVisibility(GONE);
        hideAllEditViews();
        if (listener != null) listener.setSecondaryButtonVisible(false);
    }

    public void hideProgress() {
        orderUpdateProgress.setVisibility(GONE);
    }

    /**
     * Chooses what the collapsed panel shows and resets viewState to the crew panel. In
     * single-crew mode it shows the empty text if no crew is selectable and the list is not
     * hidden, and the stack otherwise. In other modes it collapses the panel when the list is not
     * hidden and a crew is selectable, the order is editable or auto-search runs; any other case
     * shows the empty text. It is skipped while a touch has just closed an editor on an editable
     * order.
     */
    public void updateCrewPanel() {
        OrderManager manager = OrderManager.getInstance();
        if (listener == null) {
            return;
        }
        if (touchHandled && manager.isOrderEditable()) {
            return;
        }
        if (manager.isSingleCrewMode()) {
            if (hasNoUnusedCrews() && !manager.isCrewListHidden()) {
                viewState = null;
                listener.showPanel(noCrewsText, tabLayout, tabShadow, draggableView, crewRecycler);
            } else {
                viewState = null;
                listener.showPanel(swipeStack, tabLayout, tabShadow, draggableView, crewRecycler);
            }
        } else if (!hasNoUnusedCrews() && !manager.isCrewListHidden() || ((manager.isOrderEditable() ||
                orderState == CrewSelectionState.ORDER_AUTO_SEARCH) && !manager.isCrewListHidden())) {
            hideCrewAndDetail();
            viewState = null;
            listener.collapsePanel(tabLayout, tabShadow, draggableView);
        } else {
            viewState = null;
            listener.showPanel(noCrewsText, tabLayout, tabShadow, draggableView, crewRecycler);
        }
    }

    public void setAutoSearchOn() {
        selectionBlocked = false;
        selectionForced = true;
    }

    private void showTabs() {
        ViewUtils.expand(tabLayout);
        tabLayout.setVisibility(View.VISIBLE);
    }

    private void showNoCrews() {
        noCrewsText.setText(R.string.available_crews_no_available_crews);
        noCrewsText.setVisibility(View.VISIBLE);
    }

    /**
     * A null orderState or any other value leaves the views as they are.
     */
    private void updateByOrderState() {
        if (orderState != null) {
            switch (orderState) {
                case ORDER_AUTO_SEARCH:
                    showAutoSearchState();
                    break;
                case UPDATING_CREATED_ORDER_STATE:
                    showCreatedOrderState();
                    break;
                case SELECTING_AVAILABLE_CREW:
                    showAvailableCrews();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reacts only to the created order's state string. For the five listed states, an open editor
     * other than route or search fades back to the summary. For waiting_confirm, client_inside and
     * driver_refused, the done and secondary buttons are also turned off if the add-address button
     * was showing. viewState itself is not changed here.
     */
    private void updateStatusLayout() {
        Order order = OrderManager.getInstance().getCreatedOrder();
        if (order == null) {
            return;
        }
        String status = order.getState();
        if (status == null || status.isEmpty()) {
            return;
        }
        String caption = status;
        switch (caption) {
            case "waiting_confirm":
            case "client_inside":
            case "driver_refused":
                if (viewState == ViewState.CREW_GROUP || viewState == ViewState.REQUIREMENTS || viewState == ViewState.COMMENT || viewState == ViewState.ORDER_TIME || viewState == ViewState.PHONE) {
                    animateSwap(getViewToHide(), orderDetailView, this::hideAddAddressAndUnset);
                }
                break;
            case "crew_assigned":
            case "crew_at_place":
                if (viewState == ViewState.CREW_GROUP || viewState == ViewState.REQUIREMENTS || viewState == ViewState.COMMENT || viewState == ViewState.ORDER_TIME || viewState == ViewState.PHONE) {
                    animateSwap(getViewToHide(), orderDetailView, this::hideAddAddress);
                }
                break;
        }
    }

    /**
     * The panel collapses by default unless a selection flag is set or a touch moved. A missing
     * created order, or a pending requestCrewSearch, collapses it anyway.
     */
    private void showAutoSearchState() {
        if (!CombinedCrewCache.getInstance().isCompactMode() || OrderManager.getInstance().getSelectedCrew() != null) {
            ensureLayoutHeights();
        }
        if (listener != null && (!selectionBlocked && !selectionForced && !touchMoved
                || OrderManager.getInstance().getCreatedOrder() == null || refreshRequested)) {
            refreshRequested = false;
            viewState = null;
            listener.collapsePanel(tabLayout, tabShadow, draggableView);
        }
        showDetailLayout();
    }

    /**
     * The order's own crew wins over the manager's selection and is written back as the selection.
     * Either crew becomes the single item of crews and of the stack, and the crew card becomes
     * visible only while the crew panel is up (viewState null).
     */
    private void showCreatedOrderState() {
        if (!CombinedCrewCache.getInstance().isCompactMode() || OrderManager.getInstance().getSelectedCrew() != null) {
            hideCrewViews();
        }

        OrderManager manager = OrderManager.getInstance();
        Order order = manager.getCreatedOrder();
        Crew orderCrew = (order != null && order.getCrew() != null) ? order.getCrew() : null;
        Crew selectedCrew = manager.getSelectedCrew();

        if (orderCrew != null) {
            crews = new ArrayList<>();
            crews.add(orderCrew);
            manager.setSelectedCrew(orderCrew);
            selectedCrewInfo.setAvailableCrew(orderCrew);
            if (viewState == null) {
                selectedCrewInfo.setVisibility(VISIBLE);
            }
        } else if (selectedCrew != null) {
            crews = new ArrayList<>();
            crews.add(selectedCrew);
            selectedCrewInfo.setAvailableCrew(selectedCrew);
            if (viewState == null) {
                selectedCrewInfo.setVisibility(VISIBLE);
            }
        }

        if (crews != null && !crews.isEmpty()) {
            swipeStack.setItems(crews, 0);
        }

        if (draggableView.getVisibility() == View.GONE) {
            OrderManager.getInstance().isOrderEditable();
        }

        // The handle follows editability. The list views are hidden before showDetailLayout
        // adjusts the rest.
        setDraggableEnabled(OrderManager.getInstance().isOrderEditable());
        swipeStack.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
        noCrewsText.setVisibility(View.GONE);
        crewRecycler.setVisibility(View.GONE);
        showDetailLayout();

        // The panel is reset and the crew card shown when a crew exists, the listener is set and
        // any of these holds: no flag or move blocks it, there is no created order, the recycler
        // shows the order's crew, a list pick is pending without a block or move, or
        // selectionForced is set.
        if ((orderCrew != null || selectedCrew != null) && listener != null && (!selectionBlocked && !selectionForced && !touchMoved || order == null || hasVisibleOrderCrew() || (pendingSelectFromList && !selectionBlocked && !touchMoved) || selectionForced)) {
            pendingSelectFromList = false;
            viewState = null;
            listener.setPanelState(0);
            listener.showPanel(selectedCrewInfo, tabLayout, tabShadow, draggableView, crewRecycler);
        }
    }

    /**
     * True only while the crew list is on screen and the created order has a crew.
     */
    private boolean hasVisibleOrderCrew() {
        Order order = OrderManager.getInstance().getCreatedOrder();
        return order != null && crewRecycler.getVisibility() == View.VISIBLE && order.getCrew() != null;
    }

    /**
     * A view is collapsed only if it is not GONE and was measured with a positive height, so views
     * that were never laid out are not animated.
     */
    private void hideCrewViews() {
        if (tabLayout.getVisibility() != View.GONE && tabLayout.getMeasuredHeight() > 0) {
            ViewUtils.collapse(tabLayout);
            tabLayout.setVisibility(View.GONE);
        }
        if (swipeStack.getVisibility() != View.GONE && swipeStack.getMeasuredHeight() > 0) {
            ViewUtils.collapse(swipeStack);
            swipeStack.setVisibility(View.GONE);
        }
        if (crewRecycler.getVisibility() != View.GONE && crewRecycler.getMeasuredHeight() > 0) {
            ViewUtils.collapse(crewRecycler);
            crewRecycler.setVisibility(View.GONE);
        }
    }

    /**
     * Expands the tab strip and stack when they measure zero, the state that setupTabLayoutHeight
     * and hideCrewViews leave them in.
     */
    private void ensureLayoutHeights() {
        boolean layoutNeeded = tabLayout.getMeasuredHeight() == 0;
        if (layoutNeeded) {
            ViewUtils.expand(tabLayout);
        }

        layoutNeeded = swipeStack.getMeasuredHeight() == 0;
        if (layoutNeeded) {
            ViewUtils.expand(swipeStack);
        }
    }

    /**
     * Renders the candidates for the current tab. It first settles the selection, then reports
     * selection changes and reloads the recycler and stack only where the new list differs from
     * crews. Next it positions the stack on the selected crew and finally stores the new list in
     * crews. crews is replaced last because every comparison before that point means "the previous
     * list".
     */
    private void showAvailableCrews() {
        OrderManager manager = OrderManager.getInstance();
        CombinedCrewCache crewCache = CombinedCrewCache.getInstance();

        if (!CombinedCrewCache.getInstance().isCompactMode() || manager.getSelectedCrew() != null) {
            ensureLayoutHeights();
        }

        Crew selectedCrew = manager.getSelectedCrew();
        if (listener != null) {
            listener.setPanelState(0);
        }

        draggableView.setEnabled(true);
        swipeStack.setVisibility(View.VISIBLE);
        selectedCrewInfo.setVisibility(View.GONE);

        List<Crew> filteredCrews = null;

        if (currentTab.equals(CrewFilter.NEAREST)) {
            filteredCrews = crewCache.getNearestCrews();
        } else if (currentTab.equals(CrewFilter.MOST_RATED)) {
            filteredCrews = crewCache.getMostRatedCrews();
        } else if (currentTab.equals(CrewFilter.FAVOURITE)) {
            filteredCrews = crewCache.getFavouriteCrews();
        }

        // The first crew is auto-selected when the user has not picked one, the list is non-empty,
        // and either the manager asks for it or the driver refused the created order. An
        // unavailable first crew is not stored in the manager but is still used locally below.
        // Without a user pick, the selection is cleared in every other case.
        if ((!listItemSelected && filteredCrews != null && !filteredCrews.isEmpty() && manager.shouldSelectFirstCrew()) ||
                (!listItemSelected && manager.getCreatedOrderState() != null && manager.getCreatedOrderState().equals("driver_refused") && filteredCrews != null && !filteredCrews.isEmpty())) {
            selectedCrew = filteredCrews.get(0);
            if (!manager.isCrewUnavailable(selectedCrew)) {
                manager.setSelectedCrew(selectedCrew);
            }
        } else if (!listItemSelected) {
            manager.setSelectedCrew(null);
        }

        Logger.getInstance().debug(SelectCrewView.class, buildStateLog(selectedCrew, filteredCrews));

        // A selected crew missing from the previous list is reported. If that previous list was
        // empty, the change is reported as null.
        if (crews != null && selectedCrew != null && !CombinedCrewCache.getInstance().containsCrew(crews, selectedCrew)) {
            if (!crews.isEmpty()) {
                if (listener != null) {
                    listener.onSelectedCrewChanged(selectedCrew);
                }
            } else {
                if (listener != null) {
                    listener.onSelectedCrewChanged(null);
                }
            }
        }

        // The recycler gets the new list only when it differs from the previous one. A null list
        // reports no selection.
        if (filteredCrews != null) {
            if (!CombinedCrewCache.getInstance().isSameList(filteredCrews, crews)) {
                showCrewList(filteredCrews);
            }
        } else {
            if (listener != null) {
                listener.onSelectedCrewChanged(null);
            }
        }

        // Loading a changed list into the stack clears the manager's selection, but the local
        // selectedCrew is still placed on the stack below.
        if (filteredCrews != null) {
            if (!CombinedCrewCache.getInstance().isSameList(crews, filteredCrews)) {
                swipeStack.setItems(filteredCrews, null);
                OrderManager.getInstance().setSelectedCrew(null);
            }
        } else {
            crews = null;
            swipeStack.setItems(null, null);
            if (listener != null) {
                listener.onSelectedCrewChanged(null);
            }
        }

        // With nothing highlighted in the stack, the stack is reloaded at the selected crew's
        // position if the cache finds one. Otherwise the highlight moves to the selected crew when
        // the ids differ, and the listener is told.
        if (selectedCrew != null) {
            if (swipeStack.getSelectedItem() == null) {
                Integer position = CombinedCrewCache.getInstance().findCrewPosition(filteredCrews, selectedCrew);
                if (position != null) {
                    swipeStack.setItems(filteredCrews, position);
                }
            } else {
                if (swipeStack.getSelectedItem().getId() != selectedCrew.getId()) {
                    swipeStack.setSelectedItem(selectedCrew);
                }
                if (listener != null) {
                    listener.onSelectedCrewChanged(selectedCrew);
                }
            }
        }

        // Stored last so the next call compares against this list.
        crews = filteredCrews;
        setDraggableEnabled(true);
        showEmptyState();

        if (animatingState == CrewListMode.FULLY_EXPANDED) {
            showTabs();
        }
    }

    /**
     * With crews, FULLY_EXPANDED and FULLY_COLLAPSED show the recycler and hide the stack and crew
     * card, and SINGLE_ITEM shows the stack. Any other mode leaves them unchanged. With no crews,
     * both are hidden and the empty text shows.
     */
    private void showEmptyState() {
        if (crews != null && !crews.isEmpty()) {
            noCrewsText.setVisibility(GONE);
            if (animatingState != CrewListMode.FULLY_EXPANDED && animatingState != CrewListMode.FULLY_COLLAPSED) {
                if (animatingState == CrewListMode.SINGLE_ITEM) {
                    crewRecycler.setVisibility(GONE);
                    swipeStack.setVisibility(VISIBLE);
                }
            } else {
                crewRecycler.setVisibility(VISIBLE);
                swipeStack.setVisibility(GONE);
                selectedCrewInfo.setVisibility(GONE);
            }
        } else {
            crewRecycler.setVisibility(GONE);
            swipeStack.setVisibility(GONE);
            showNoCrews();
        }
    }

    /**
     * On an editable order the summary is sized to the panel before the listener expands it with
     * the list as content.
     */
    public void showCrewsList() {
        if (listener != null) {
            boolean expanded = OrderManager.getInstance().isOrderEditable();
            if (expanded) {
                setViewHeight(orderDetailView);
            }
            swipeStack.setVisibility(GONE);
            crewRecycler.setVisibility(VISIBLE);
            listener.expandPanel(swipeStack, tabLayout, tabShadow, crewRecycler, orderDetailView, expanded);
        }
    }

    /**
     * Shows the stack, and moves the panel when nothing blocks it, there is no created order, or
     * markPendingCrewList asked for it. When no crew is selectable, the empty text takes the
     * stack's place.
     */
    public void showCrewSwipe() {
        if (listener != null) {
            swipeStack.setVisibility(VISIBLE);
            crewRecycler.setVisibility(GONE);
            if (listener != null && (!selectionBlocked && !selectionForced && !touchMoved || OrderManager
                    .getInstance().getCreatedOrder() == null || pendingRefresh)) {
                pendingRefresh = false;
                viewState = null;
                boolean hasEmpty = hasNoUnusedCrews();
                listener.showPanel((hasEmpty ? noCrewsText : swipeStack), tabLayout, tabShadow, draggableView, crewRecycler);
            }
        }
    }

    /**
     * Debug line with the tab filter, the selected crew and the logger's size text for the list.
     */
    private String buildStateLog(Crew selectedCrew, List<Crew> availableCrews) {
        return String.format("обновление, состояние табов: %1$s, выбранный экипаж: %2$s, список доступных " +
                        "экипажей: %3$s",
                currentTab, selectedCrew, Logger.getInstance().listSizeText(availableCrews));
    }

    /**
     * Only the summary and requirements views are refreshed here.
     */
    public void refreshDetails() {
        if (orderDetailView != null) {
            orderDetailView.refresh();
        }
        if (requirementsView != null) {
            requirementsView.refresh();
        }
    }

    public void hideAddAddressButton() {
        addAddressButton.setVisibility(View.GONE);
    }

    /**
     * The panel starts fully collapsed or fully expanded, as the cache says. After that only
     * setAnimatingContainerState changes animatingState.
     */
    private void updateAnimatingState() {
        animatingState = CombinedCrewCache.getInstance().isCollapsedByDefault() ? CrewListMode.FULLY_COLLAPSED : CrewListMode
                .FULLY_EXPANDED;
    }

    private void hideAddAddress() {
        if (addAddressButton.getVisibility() != View.GONE) {
            addAddressButton.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike hideAddAddress, this also turns off the secondary and done buttons, but only when the
     * add-address button was showing.
     */
    private void hideAddAddressAndUnset() {
        if (addAddressButton.getVisibility() != View.GONE) {
            addAddressButton.setVisibility(View.GONE);
            if (listener != null) {
                listener.setSecondaryButtonVisible(false);
                listener.setDoneButton(false, null);
            }
        }
    }

    public boolean isRequirementsState() {
        return viewState != null && viewState == ViewState.REQUIREMENTS;
    }

    /**
     * Cross-fades two views over 150 ms with an accelerating curve. The hidden view ends GONE with
     * alpha reset to 1, so it shows opaque next time, and the shown view starts at alpha 0.
     * onShown is the show animation's end action, which is how editors refresh, and
     * onFinishClicked commits, only after the fade. A null view on either side skips everything,
     * onShown included.
     */
    private void animateSwap(View hideView, View showView, Runnable onShown) {
        if (hideView == null || showView == null) {
            return;
        }
        hideView.animate().alpha(0.0f).setInterpolator(new AccelerateInterpolator()).setDuration(150).withEndAction(() -> {
            hideView.setVisibility(GONE);
            hideView.setAlpha(1.0f);
        }).start();
        showView.setAlpha(0.0f);
        showView.setVisibility(VISIBLE);
        showView.animate().alpha(1.0f).setInterpolator(new AccelerateInterpolator()).setDuration(150)
                .withEndAction(onShown).start();
    }

    /**
     * DETAIL and null map to no view, which makes animateSwap do nothing.
     */
    private View getViewToHide() {
        if (viewState != null) {
            switch (viewState) {
                case ADDRESSES:
                    return trackList;
                case CREW_GROUP:
                    return crewGroupView;
                case REQUIREMENTS:
                    return requirementsView;
                case COMMENT:
                    return commentView;
                case PHONE:
                    return phoneView;
                case ORDER_TIME:
                    return preOrderView;
                case SUGGESTED:
                    return suggestedView;
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Closing any editor returns to the summary, except address search, which returns to the route
     * editor.
     */
    private View getViewToShow() {
        if (viewState != null) {
            switch (viewState) {
                case ADDRESSES:
                case CREW_GROUP:
                case REQUIREMENTS:
                case COMMENT:
                case PHONE:
                case ORDER_TIME:
                    return orderDetailView;
                case SUGGESTED:
                    return trackList;
                default:
                    return orderDetailView;
            }
        }
        return orderDetailView;
    }

    /**
     * Editors work on a new OrderDetails built with the copy constructor from the manager's
     * details, or on null when the manager has none. onFinishClicked later hands the edited object
     * back through setOrderDetails.
     */
    private OrderDetails copyOrderDetails() {
        OrderDetails source = OrderManager.getInstance().getOrderDetails();
        return source != null ? new OrderDetails(source) : null;
    }

    /**
     * The add-address button follows the route copy only when address editing is allowed. The
     * manager's details get editing index -1, and onAddAddressClick sets a real index on the route
     * copy later. The done button routes to onSuggestedShown.
     */
    private void refreshTrackList() {
        trackList.setUpdatedOrder(copyOrderDetails());
        trackList.refresh();
        OrderDetails order = OrderManager.getInstance().getOrderDetails();
        if (OrderManager.getInstance().isAddressEditingAllowed()) {
            updateAddButtonVisibility(trackList.getUpdatedOrder());
        } else {
            addAddressButton.setVisibility(GONE);
        }
        if (order != null) {
            order.setEditingIndex(-1);
        }
        if (listener != null) {
            listener.setDoneButton(true, this::onSuggestedShown);
            listener.setEditModeEnabled(true);
            String captionText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setDoneButtonText(captionText);
        }
    }

    /**
     * The only editor that turns the secondary button on. Whether done also calls commitSelection
     * depends on groupPending.
     */
    private void refreshCrewGroupView() {
        OrderDetails orderDetails = copyOrderDetails();
        if (orderDetails != null) {
            crewGroupView.setUpdatedOrder(orderDetails);
            crewGroupView.setSelectedCrewType(orderDetails.getCrewType());
        }
        crewGroupView.setupListeners();
        crewGroupView.refreshView();
        if (listener != null) {
            listener.setDoneButton(true, this::onSuggestedShown);
            listener.setEditModeEnabled(true);
            listener.setSecondaryButtonVisible(true);
            String captionText = getResources().getString(R.string.crew_group_list_select_group_button_msg);
            listener.setDoneButtonText(captionText);
        }
    }

    /**
     * The requirements, comment, phone and pre-order refreshes share this pattern: a fresh copy,
     * then a done button wired to onSuggestedShown, edit mode on and the secondary button off.
     */
    private void refreshRequirementsView() {
        requirementsView.setUpdatedOrder(copyOrderDetails());
        requirementsView.refresh();
        if (listener != null) {
            listener.setDoneButton(true, this::onSuggestedShown);
            listener.setEditModeEnabled(true);
            listener.setSecondaryButtonVisible(false);
            String captionText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setDoneButtonText(captionText);
        }
    }

    private void refreshCommentView() {
        commentView.setUpdatedOrder(copyOrderDetails());
        commentView.refresh();
        if (listener != null) {
            listener.setDoneButton(true, this::onSuggestedShown);
            listener.setEditModeEnabled(true);
            listener.setSecondaryButtonVisible(false);
            String captionText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setDoneButtonText(captionText);
        }
    }

    private void refreshPhoneView() {
        phoneView.setUpdatedOrder(copyOrderDetails());
        phoneView.refreshView();
        if (listener != null) {
            listener.setDoneButton(true, this::onSuggestedShown);
            listener.setEditModeEnabled(true);
            listener.setSecondaryButtonVisible(false);
            String captionText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setDoneButtonText(captionText);
        }
    }

    private void refreshPreOrderView() {
        preOrderView.setUpdatedOrder(copyOrderDetails());
        preOrderView.refresh();
        if (listener != null) {
            listener.setDoneButton(true, this::onSuggestedShown);
            listener.setEditModeEnabled(true);
            listener.setSecondaryButtonVisible(false);
            String captionText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setDoneButtonText(captionText);
        }
    }

    private Runnable getFinishClickHandler() {
        return this::onFinishClicked;
    }

    /**
     * Sizes an editor to this view's measured height minus the icon size and two margins. For
     * example, a measured height of 1200 px with those dimensions at 48, 4 and 8 px gives the
     * editor 1140 px. Before the first layout the measured height is 0, the result is not
     * positive, and the height stays as it is.
     */
    private void setViewHeight(View dialog) {
        Resources res = getResources();
        int totalDialogHeight = getMeasuredHeight() - (int) res.getDimension(R.dimen.medium_icon_size) - (int) res
                .getDimension(R.dimen.smallest_margin) - (int) res.getDimension(R.dimen.small_margin);
        if (totalDialogHeight > 0 && dialog != null) {
            ViewGroup.LayoutParams params = dialog.getLayoutParams();
            params.height = totalDialogHeight;
            dialog.setLayoutParams(params);
        }
    }

    /**
     * Runs as the end action of the closing fade. Route, crew type and pre-order time are copied
     * again before being committed. Requirements, comment and phone hand over the view's own
     * object, after the comment or phone text is copied in, and the requirements are also saved
     * for their crew type. Address search only passes its order to the route list.
     */
    private void onFinishClicked() {
        if (viewState != null) {
            switch (viewState) {
                case ADDRESSES:
                    if (trackList.getUpdatedOrder() != null) {
                        OrderManager.getInstance().setOrderDetails(new OrderDetails(trackList.getUpdatedOrder()));
                    }
                    break;
                case CREW_GROUP:
                    if (crewGroupView.getUpdatedOrder() != null) {
                        OrderManager.getInstance().setOrderDetails(new OrderDetails(crewGroupView.getUpdatedOrder()));
                    }
                    break;
                case REQUIREMENTS:
                    if (requirementsView.getUpdatedOrder() != null) {
                        OrderDetails updatedOrderDetails = requirementsView.getUpdatedOrder();
                        OrderManager.getInstance().setOrderDetails(updatedOrderDetails);
                        CrewType crewType = updatedOrderDetails.getCrewType();
                        RequirementsManager.getInstance().saveRequirements(crewType);
                    }
                    break;
                case COMMENT:
                    if (commentView.getUpdatedOrder() != null) {
                        OrderDetails commentDetails = commentView.getUpdatedOrder();
                        commentDetails.setComment(commentView.getOrderComment());
                        OrderManager.getInstance().setOrderDetails(commentDetails);
                    }
                    break;
                case PHONE:
                    if (phoneView.getUpdatedOrder() != null) {
                        OrderDetails phoneDetails = phoneView.getUpdatedOrder();
                        phoneDetails.setPhone(phoneView.getPhoneNumber());
                        OrderManager.getInstance().setOrderDetails(phoneDetails);
                    }
                    break;
                case ORDER_TIME:
                    if (preOrderView.getUpdatedOrder() != null) {
                        OrderManager.getInstance().setOrderDetails(new OrderDetails(preOrderView.getUpdatedOrder()));
                    }
                    break;
                case SUGGESTED:
                    if (trackList != null && suggestedView != null) {
                        trackList.setUpdatedOrder(suggestedView.getUpdatedOrder());
                        trackList.refresh();
                    }
                    updateAddAddressVisibility();
                    break;
                default:
                    break;
            }
        }
        refreshSuggestedCrews();
        if (listener != null) {
            // The done-button check reads viewState before resetViewState moves it. In SUGGESTED
            // the button stays wired to revealDetailsFromAddresses and edit mode stays on, because
            // the route editor is still open. For the other editors both are turned off. Without a
            // listener, viewState is not reset at all.
            listener.setDoneButton(isEditingMode(), isEditingMode() ? this::revealDetailsFromAddresses : null);
            listener.setEditModeEnabled(viewState == ViewState.SUGGESTED);
            resetViewState();
        }
    }

    /**
     * SUGGESTED steps back to ADDRESSES and recomputes the add button. Every other editor, and
     * null, become DETAIL.
     */
    private void resetViewState() {
        if (viewState != null) {
            switch (viewState) {
                case ADDRESSES:
                case CREW_GROUP:
                case REQUIREMENTS:
                case COMMENT:
                case PHONE:
                case ORDER_TIME:
                    viewState = ViewState.DETAIL;
                    addAddressButton.setVisibility(GONE);
                    break;
                case SUGGESTED:
                    viewState = ViewState.ADDRESSES;
                    updateAddButtonVisibility(suggestedView.getUpdatedOrder());
                    break;
                default:
                    break;
            }
        } else {
            viewState = ViewState.DETAIL;
        }
    }

    /**
     * The done action left after address search. It fades the route list into the summary, and
     * finishAddressEdit commits at the end.
     */
    private void revealDetailsFromAddresses() {
        animateSwap(trackList, orderDetailView, this::finishAddressEdit);
    }

    /**
     * Commits the route copy only while still in ADDRESSES. viewState is not changed here; edit
     * mode ends up off in ADDRESSES and on otherwise.
     */
    private void finishAddressEdit() {
        if (listener != null) {
            if (viewState == ViewState.ADDRESSES) {
                if (trackList != null && trackList.getUpdatedOrder() != null) {
                    OrderManager.getInstance().setOrderDetails(new OrderDetails(trackList.getUpdatedOrder()));
                }
            }
            listener.setDoneButton(false, null);
            listener.setEditModeEnabled(viewState != ViewState.ADDRESSES);
            addAddressButton.setVisibility(GONE);
        }
    }

    /**
     * After address search, an editing address marked as changed puts the manager's track back to
     * its initial track.
     */
    private void refreshSuggestedCrews() {
        if (viewState != null && (viewState == ViewState.SUGGESTED)) {
            OrderDetails order = OrderManager.getInstance().getOrderDetails();
            if (order != null) {
                AddressBeforeCreating address = order.getEditingAddress();
                if (address != null && address.isChanged()) {
                    order.setTrack(order.getInitialTrack());
                    trackList.refresh();
                }
            }
        }
    }

    public boolean isSuggestedState() {
        return viewState != null && viewState == ViewState.SUGGESTED;
    }

    /**
     * Uses the search view's order. Two or more addresses hide the button unless multiple stops
     * are allowed, and one address shows it. A missing order or address list leaves the button as
     * it is.
     */
    private void updateAddAddressVisibility() {
        boolean holding = OrderManager.getInstance().isMultipleStopsAllowed();
        OrderDetails currentOrder = suggestedView.getUpdatedOrder();
        if (currentOrder != null) {
            List<AddressAfterCreating> currentAddresses = currentOrder.getAddresses();
            if (currentAddresses != null) {
                if (currentAddresses.size() >= 2 && !holding) {
                    addAddressButton.setVisibility(GONE);
                } else {
                    addAddressButton.setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * Same rule applied to route points. Here a missing order hides the button and a missing point
     * list shows it; for example, three points with multiple stops allowed show it.
     */
    private void updateAddButtonVisibility(OrderDetails orderDetails) {
        boolean visible = true;
        if (orderDetails != null) {
            boolean holding = OrderManager.getInstance().isMultipleStopsAllowed();
            List<AddressAfterCreating> addressList = orderDetails.getRoutePoints();
            if (addressList != null) {
                if (addressList.size() >= 2) {
                    if (!holding) visible = false;
                }
            }
            addAddressButton.setVisibility(visible ? View.VISIBLE : GONE);
        } else {
            addAddressButton.setVisibility(GONE);
        }
    }

    @Override
    public void onAddressSelected() {
        if (OrderManager.getInstance().isOrderEditable()) {
            selectionRole = AddressRole.ARRIVAL;
            if (suggestedView != null) suggestedView.setSelectionType(selectionRole);
            showSuggestedEdit();
        }
    }

    @Override
    public void onDepartureSelected() {
        // Same as onAddressSelected, but departureAllowed must also be true.
        if (departureAllowed && OrderManager.getInstance().isOrderEditable()) {
            selectionRole = AddressRole.DEPARTURE;
            if (suggestedView != null) suggestedView.setSelectionType(selectionRole);
            showSuggestedEdit();
        }
    }

    /**
     * Opens address search to add a stop. The route copy gets no new address, and its editing
     * index is set to the last address; for example, with three addresses the index becomes 2.
     * Nothing happens without a route copy.
     */
    private void onAddAddressClick(View view) {
        if (OrderManager.getInstance().isAddressEditingAllowed()) {
            selectionRole = AddressRole.ARRIVAL;
            suggestedView.setSelectionType(selectionRole);
            if (trackList != null) {
                OrderDetails updatedOrder = trackList.getUpdatedOrder();
                if (updatedOrder != null) {
                    updatedOrder.setNewAddress(null);
                    updatedOrder.setEditingIndex(updatedOrder.getAddressCount() - 1);
                    trackList.setUpdatedOrder(updatedOrder);
                    showSuggestedEdit();
                }
            }
        }
    }

    @Override
    public void onSuggestedAddressPicked(AddressRole selectionType, boolean picked) {
        // A pick with picked false is ignored. Otherwise the address selection is handed to the
        // listener, and onAddressesFinished runs when it ends.
        if (listener != null && picked) {
            if (suggestedView != null) {
                viewState = ViewState.SUGGESTED;
                suggestedPending = true;
                listener.openAddressSelection(selectionRole, suggestedView.getUpdatedOrder(), this::onAddressesFinished);
                suggestedVisible = true;
            }
        }
    }

    @Override
    public void onOrderChanged() {
        if (orderDetailView != null) orderDetailView.refresh();
    }

    @Override
    public void onDetailsCollapsed() {
    }

    @Override
    public void onAddressEdited(AddressRole addressRole, String addressText) {
    }

    /**
     * Swaps the route list for address search, sized to the panel. refreshSuggestedView runs after
     * the fade.
     */
    public void showSuggestedEdit() {
        if (orderUpdating) {
            return;
        }
        selectedCrewInfo.setVisibility(INVISIBLE);
        swipeStack.setVisibility(INVISIBLE);
        viewState = ViewState.SUGGESTED;
        suggestedView.setEditable(true);
        setViewHeight(suggestedView);
        switchViews(trackList, suggestedView, this::refreshSuggestedView);
    }

    private void switchViews(View hideView, View showView, Runnable onShown) {
        animateSwap(hideView, showView, onShown);
    }

    private void switchView() {
        Runnable onShown = getFinishClickHandler();
        View hidden = getViewToHide();
        View shown = getViewToShow();
        animateSwap(hidden, shown, onShown);
    }

    private void refreshSuggestedView() {
        orderDetailView.setVisibility(GONE);
        addAddressButton.setVisibility(GONE);
        // The search view gets the route list's working object itself, not a new copy, so edits in
        // one show in the other.
        suggestedView.setUpdatedOrder(trackList.getUpdatedOrder());
        suggestedView.setViewExpanded(true); // it follows what is typed and the search answers
        suggestedView.refresh();
        trackList.refresh();
        if (listener != null) {
            listener.setDoneButton(true, this::onSuggestedShown);
            listener.setEditModeEnabled(true);
            String captionText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setDoneButtonText(captionText);
        }
    }

    @Override
    public void onTrackChanged() {
        if (trackList != null) trackList.refresh();
        // A track change runs the same done path as the done button.
        onSuggestedShown();
    }

    @Override
    public void onTrackEdit() {
        if (orderUpdating) {
            return;
        }
        selectedCrewInfo.setVisibility(INVISIBLE);
        swipeStack.setVisibility(INVISIBLE);
        viewState = ViewState.ADDRESSES;
        suggestedView.setEditable(false);
        setViewHeight(trackList);
        switchViews(orderDetailView, trackList, this::refreshTrackList);
    }

    @Override
    public void onCrewsUpdated() {
        // Recomputes the add button from the route copy.
        updateAddButtonVisibility(trackList.getUpdatedOrder());
    }

    @Override
    public void onCrewsIgnored() {
    }

    @Override
    public void onCommentChanged() {
    }

    @Override
    public void onTrackCleared() {
    }

    @Override
    public void onSuggestionsHidden() {
    }

    @Override
    public void onRequirementsChanged() {
        if (listener != null) {
            // Requests the cost for the unsaved working copy, not the manager's details.
            listener.requestPreliminaryCost(requirementsView.getUpdatedOrder());
        }
    }

    @Override
    public void onPhoneCleared() {
        // The manager's details fall back to the user's phone, the field is cleared, and the phone
        // editor closes through the done path.
        String ownPhone = AuthManager.getInstance().getUserPhone();
        OrderDetails order = OrderManager.getInstance().getOrderDetails();
        if (order != null) order.setPhone(ownPhone);
        phoneView.clearNumber();
        onSuggestedShown();
    }

    @Override
    public void onPhoneErrorDismissed() {
        // Runs the done path again after the error dialog. That path validates the phone field's
        // current text again.
        hideCrewAndDetail();
        onSuggestedShown();
    }

    public void updatePhoneNumber(String phoneNumber) {
        if (phoneView != null) {
            OrderDetails orderDetails = phoneView.getUpdatedOrder();
            if (orderDetails != null) orderDetails.setPhone(phoneNumber);
            phoneView.setUpdatedOrder(orderDetails);
            phoneView.refreshView();
        }
    }

    @Override
    public void onCancel() {
    }

    /**
     * The done path for every editor. While the external address selection is open it finishes
     * that instead. Otherwise it hides the keyboard, applies the per-editor step (commit a pending
     * crew type, check and write the phone, reset the cost display, write the comment), refreshes
     * the summary and fades the editor out. onFinishClicked then commits the editor's copy.
     */
    public void onSuggestedShown() {
        if (suggestedVisible && listener != null) {
            onAddressesFinished();
            return;
        }
        hideCrewAndDetail();

        OrderDetails orderDetails = OrderManager.getInstance().getOrderDetails();
        if (listener != null && viewState == ViewState.CREW_GROUP) {
            listener.setSecondaryButtonVisible(false);
            if (groupPending && crewGroupView != null) {
                crewGroupView.commitSelection();
            }
        } else if (viewState == ViewState.PHONE) {
            String enteredNumber = phoneView.getPhoneNumber();
            // A non-empty invalid phone opens a non-cancelable dialog, but only in an
            // AppCompatActivity, and returns. The editor stays open and groupPending is kept. A
            // valid number is written to the manager's details; an empty field writes the user's
            // own phone.
            if (enteredNumber != null && !enteredNumber.isEmpty() && !AuthManager.getInstance().isPhoneValid(enteredNumber)) {
                if (getContext() instanceof androidx.appcompat.app.AppCompatActivity) {
                    androidx.fragment.app.FragmentActivity activity = (androidx.appcompat.app.AppCompatActivity) getContext();
                    PhoneToDialErrorDialog dialog = new PhoneToDialErrorDialog();
                    dialog.setListener(this);
                    dialog.setCancelable(false);
                    dialog.show(activity.getSupportFragmentManager(), "PHONE_TO_DIAL_ERROR_DIALOG_TAG");
                }
                return;
            } else {
                if (enteredNumber != null && !enteredNumber.isEmpty()) {
                    if (orderDetails != null) orderDetails.setPhone(enteredNumber);
                } else if (orderDetails != null) {
                    String ownPhone = AuthManager.getInstance().getUserPhone();
                    orderDetails.setPhone(ownPhone);
                }
            }
        } else if (viewState == ViewState.REQUIREMENTS) {
            preliminaryCostText.setVisibility(INVISIBLE);
            costProgress.setVisibility(GONE);
        } else if (viewState == ViewState.COMMENT) {
            String orderComment = commentView.getOrderComment();
            if (orderDetails != null) orderDetails.setComment(orderComment);
        }
        // The crew card stays hidden until a later render shows it again.
        selectedCrewInfo.setVisibility(INVISIBLE);
        orderDetailView.refresh();
        animateSwap(getViewToHide(), getViewToShow(), getFinishClickHandler());
        groupPending = false;
    }

    @Override
    public void onCrewItemSelected(OrderEditState state) {

    }

    /**
     * A phone that is empty or passes validation is written into the order before the common done
     * path runs.
     */
    @Override
    public void onDone() {
        // refreshCrewPanelIfChanged runs even when no phone editor is open, so each done writes
        // the phone field's text, or the user's phone, into the manager's details.
        refreshCrewPanelIfChanged();
        hideCrewAndDetail();
        onSuggestedShown();
    }

    // Puts the entered phone into the order, falling back to the user's own phone
    private void refreshCrewPanelIfChanged() {
        if (phoneView != null) {
            // Non-empty invalid text is skipped. A null number, or one equal to the user's phone,
            // writes the user's phone; any other text is written as it is.
            String phoneNumber = phoneView.getPhoneNumber();
            if (phoneNumber != null && !phoneNumber.isEmpty() && !AuthManager.getInstance().isPhoneValid(phoneNumber)) {
                return;
            }
            String ownPhone = AuthManager.getInstance().getUserPhone();
            OrderDetails orderDetails = OrderManager.getInstance().getOrderDetails();
            if (orderDetails != null) {
                if (phoneNumber != null && !phoneNumber.equals(ownPhone)) {
                    orderDetails.setPhone(phoneNumber);
                } else {
                    orderDetails.setPhone(ownPhone);
                }
            }
        }
    }

    public void refresh() {
        refreshView();
    }

    @Override
    public void refreshView() {
        // updateByOrderState runs first, so the tab reselection and the later steps see its
        // result.
        updateByOrderState();
        updateTabTitles();
        if (OrderManager.getInstance().getOrderDetails() != null) {
            orderDetailView.refresh();
        }
        // If the order is neither editable nor auto-searching, the summary and editors are hidden.
        // Otherwise the list views that updateByOrderState may have shown are hidden again and an
        // open editor is closed according to the order status. In single-item mode without a
        // block, updateCrewPanel then rebuilds the panel.
        if (!OrderManager.getInstance().isOrderEditable() && orderState != CrewSelectionState.ORDER_AUTO_SEARCH) {
            hideDetailOnly();
        } else {
            noCrewsText.setVisibility(GONE);
            crewRecycler.setVisibility(GONE);
            swipeStack.setVisibility(GONE);
            updateStatusLayout();
            setDraggableEnabled(true);
            if (animatingState == CrewListMode.SINGLE_ITEM && !selectionBlocked) {
                updateCrewPanel();
            }
        }
    }

    @Override
    public void onCommentSaved() {
    }


    public void releaseAdapters() {
        if (selectedCrewAdapter != null) selectedCrewAdapter.release();
        if (crewListAdapter != null) crewListAdapter.release();
    }

    public void refreshCrewInfo() {
        selectedCrewInfo.refresh();
    }

    /**
     * Same test as canSelectCrew: true when there is no created order or its state is
     * driver_refused.
     */
    private boolean isOrderRefused() {
        Order created = OrderManager.getInstance().getCreatedOrder();
        return created == null || (created.getState() != null && created.getState().equals("driver_refused"));
    }

    private boolean canSelectCrew() {
        Order created = OrderManager.getInstance().getCreatedOrder();
        return created == null || (created.getState() != null && created.getState().equals("driver_refused"));
    }

    public boolean isSuggestedPending() {
        return suggestedPending;
    }

    public TextView getNoAvailableCrewsTextView() {
        return noCrewsText;
    }

    public View getOrderDetailView() {
        return orderDetailView;
    }

    public int getSelectedCrewInfoHeight() {
        // Measures the crew card on demand, or returns 0 before initViews has bound it.
        return selectedCrewInfo != null ? ViewUtils.measureHeight(selectedCrewInfo) : 0;
    }

    /**
     * With a selected crew it adds an item height (the adapter's, or the measured crew card when
     * the adapter reports 0) to the tab strip height. Without one it uses the tab strip alone.
     * normal_margin is added in both cases.
     */
    public int getMainContainerMinHeight() {
        int crewsHeight = OrderManager.getInstance().getSelectedCrew() != null ? (crewListAdapter != null && crewListAdapter.getItemViewHeight() != 0 ? crewListAdapter
                .getItemViewHeight() : ViewUtils.measureHeight(selectedCrewInfo)) + ViewUtils.measureHeight(tabLayout) : ViewUtils.measureHeight(tabLayout);
        return crewsHeight + (int) getContext().getResources().getDimension(R.dimen.normal_margin);
    }

    /**
     * Only with preliminary cost enabled, a created order and a crew type. A non-fixed price above
     * 0 gets a "~" prefix, so a cost of 350.0 shows as "~" followed by the formatted cost, and 0
     * shows with no prefix. The early returns leave the spinner as it is.
     */
    public void refreshRequirementsPrice() {
        if (OrderManager.getInstance().isPreliminaryCostEnabled()) {
            OrderDetails orderDetails = OrderManager.getInstance().getOrderDetails();
            Order order = OrderManager.getInstance().getCreatedOrder();
            if (orderDetails == null || order == null) {
                return;
            }
            OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfo();
            CrewType crewType = orderDetails.getCrewType();
            if (crewType == null) {
                return;
            }
            OrderPreliminaryInfo.Cost cost = info.getCostFor(crewType);
            String prefix = !crewType.isFixedPrice() && cost.getCost() > 0.0 ? "~" : "";
            String costText = PaymentManager.getInstance().formatCost(cost.getCost());
            preliminaryCostText.setText(String.format("%1$s%2$s", prefix, costText));
            preliminaryCostText.setVisibility(VISIBLE);
        } else {
            preliminaryCostText.setVisibility(GONE);
        }
        costProgress.setVisibility(GONE);
    }

    /**
     * While loading, the cost text is INVISIBLE rather than GONE, so it keeps its space under the
     * spinner. Nothing changes when preliminary cost is off.
     */
    public void setPriceVisible(boolean loading) {
        if (OrderManager.getInstance().isPreliminaryCostEnabled()) {
            costProgress.setVisibility(loading ? VISIBLE : GONE);
            preliminaryCostText.setVisibility(loading ? INVISIBLE : VISIBLE);
        }
    }

    /**
     * Disabling the handle also removes it from the layout.
     */
    public void setDraggableEnabled(boolean enabled) {
        draggableView.setEnabled(enabled);
        draggableView.setVisibility(enabled ? VISIBLE : GONE);
    }

    public int getDraggableViewHeight() {
        // Returns the declared layout height, not a measured one, so a WRAP_CONTENT or
        // MATCH_PARENT declaration gives that negative constant.
        return draggableView != null ? draggableView.getLayoutParams().height : 0;
    }

    public void setOrderUpdating(boolean updating) {
        orderUpdateProgress.setVisibility(updating ? VISIBLE : GONE);
    }

    /**
     * Opposite of setAutoSearchOn. Blocking stops the default panel moves in the render methods
     * until setAutoSearchOn is called.
     */
    public void setAutoSearchFlag() {
        selectionBlocked = true;
        selectionForced = false;
    }

    /**
     * The handle's icon and click handler always change together; a short tap on the handle
     * reaches this handler through performClick.
     */
    public void showExpandIcon() {
        draggableView.setImageDrawable(GraphicsUtils.getTintedDrawable(R.drawable.expande_icon, android.R.color.darker_gray));
        draggableView.setOnClickListener(this::onExpandClick);
    }

    public void showCollapseIcon() {
        draggableView.setImageDrawable(GraphicsUtils.getTintedDrawable(R.drawable.collapse_icon, android.R.color.darker_gray));
        draggableView.setOnClickListener(this::onCollapseClick);
    }

    public void setCurrentTabsState(CrewFilter currentTab) {
        this.currentTab = currentTab;
    }

    public void setListener(SelectCrewListener listener) {
        this.listener = listener;
    }

    public void setOrderState(CrewSelectionState orderState) {
        this.orderState = orderState;
    }

    public void setListItemSelected(boolean listItemSelected) {
        this.listItemSelected = listItemSelected;
    }

    public void setOrderUpdatedNow(boolean orderUpdatedNow) {
        this.orderUpdating = orderUpdatedNow;
    }

    /**
     * null stands for the crew panel. SUGGESTED is address search opened from the route editor,
     * and the other non-DETAIL values are the editors opened from the summary.
     */
    private enum ViewState {
        DETAIL,
        ADDRESSES,
        SUGGESTED,
        CREW_GROUP,
        REQUIREMENTS,
        COMMENT,
        PHONE,
        ORDER_TIME
    }

    /**
     * Receives panel movement and button state from this view. Several of its methods take
     * runnables that this view expects to be called back.
     */
    public interface SelectCrewListener {

        /**
         * This view passes swipeStack, tabLayout, tabShadow, draggableView and crewRecycler in
         * that order, so bottomSheetTopDivider receives the tab shadow and bottomSheet receives
         * the drag handle.
         */
        void onPanelDrag(MotionEvent motionEvent, View availableItemView, View tabLayout, View bottomSheetTopDivider, View
                bottomSheet, View contentView);

        void collapsePanel(View tabLayout, View bottomSheetTopDivider, View bottomSheet);

        void openAddressSelection(AddressRole selectedRole, OrderDetails updatedOrder, Runnable onFinished);

        void requestPreliminaryCost(OrderDetails updatedOrder);

        /**
         * The runnable is the action for the done button. This view passes onSuggestedShown while
         * an editor is open, revealDetailsFromAddresses after address search, and null when
         * hiding.
         */
        void setDoneButton(boolean visible, Runnable action);

        void setDoneButtonText(String text);

        void setSecondaryButtonVisible(boolean visible);

        void setEditModeEnabled(boolean enabled);

        void expandPanel(View availableItemView, View tabLayout, View bottomSheetTopDivider, View contentView, View orderDetailsLayout, boolean expand);

        void setPanelState(int state);

        /**
         * The first argument is what the collapsed panel shows: the stack, the crew card or the
         * empty-state text.
         */
        void showPanel(View availableItemView, View tabLayout, View bottomSheetTopDivider, View bottomSheet, View contentList);

        void onSelectedCrewChanged(Crew crew);

        void onCrewListCreated();

        /**
         * onFinished is the switchView callback. Its effect depends on viewState at the moment the
         * listener calls it.
         */
        void finishAddressSelection(Runnable onFinished);

        void onCrewSelected();

        void onTabChanged(CrewFilter crewFilter);
    }

    /**
     * A tab change sets the filter, clears the manager's selection unless the crew is fixed, drops
     * any user pick, and renders again through updateByOrderState before telling the listener.
     */
    private class TabChangeListener implements TabLayout.OnTabSelectedListener {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // An untagged tab is ignored. A tag matching none of the constants keeps currentTab
            // but still clears the selection and renders again.
            if (tab.getTag() == null) return;

            if (tab.getTag().equals(TAB_NEAREST)) {
                currentTab = CrewFilter.NEAREST;
            } else if (tab.getTag().equals(TAB_MOST_RATED)) {
                currentTab = CrewFilter.MOST_RATED;
            } else if (tab.getTag().equals(TAB_FAVOURITE)) {
                currentTab = CrewFilter.FAVOURITE;
            }

            // A fixed crew keeps its selection across tabs, so showAvailableCrews can keep it
            // highlighted when it is in the new list.
            if (!OrderManager.getInstance().isCrewFixed()) {
                OrderManager.getInstance().setSelectedCrew(null);
            }

            listItemSelected = false;
            updateByOrderState();
            if (listener != null) listener.onTabChanged(currentTab);
            logCrewSwipe();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // Not implemented
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Not implemented
        }
    }
}
