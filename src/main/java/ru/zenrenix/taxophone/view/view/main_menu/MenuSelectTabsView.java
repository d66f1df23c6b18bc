/*
 * Hosts up to two tabs, a requirements list and a pre-order or flight-number view, each present
 * only if RequirementsManager.hasRequirements or OrderManager.isPreOrderEnabled is true at
 * construction. tabContents is built in the same order as the TabLayout tabs, so a tab position
 * indexes its content. Selecting a tab logs analytics, bolds that tab's title and swaps the
 * matching content into requirements_container. Callbacks from the child views reach a
 * TabsListener as confirm, close or cancel, and without pre-order the tab strip ignores touches.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class MenuSelectTabsView extends MenuBaseView
        implements MenuSelectRequirementsListView.RequirementsListener,
        MenuSelectPreOrderView.PreOrderListener
{
    /**
     * Index 0 is the requirements view when requirements exist, otherwise the pre-order view; it
     * holds at most two entries.
     */
    private final List<MenuBaseView> tabContents = new ArrayList<>();
    private TabLayout tabLayout;
    /**
     * Starts at 0 and is updated by the tab listener on each selection.
     */
    private int selectedTabIndex;
    private TabsListener listener;

    public MenuSelectTabsView(Context context)
    {
        super(context);
        initTabs();
    }

    private void onFlightNumberTabOpened()
    {
        AnalyticsTracker.getInstance().logPreOrderTabSelected();
    }

    private void onRequirementsTabClosed()
    {
        AnalyticsTracker.getInstance().logRequirementsTabSelected();
    }

    private void selectCurrentTab()
    {
        TabLayout.Tab tabToSelect = tabLayout.getTabAt(selectedTabIndex);
        if (tabToSelect != null)
        {
            tabToSelect.select();
        }
    }

    private void sendPreOrderOpen()
    {
        Bundle bundle = new Bundle();

        AnalyticsTracker.getInstance().logEvent("on_pre_order_open", bundle);
    }

    /**
     * Sends "true" when the current crew type has any selected requirements and "false" otherwise,
     * including when the list is null.
     */
    private void sendRequirementsOpen()
    {
        CrewType crewType = CrewManager.getInstance().getSelectedCrewType();
        List<Requirement> selectedRequirements = RequirementsManager.getInstance().getSelectedRequirements(crewType, true, true);

        Bundle bundle = new Bundle();

        String flag = "false";
        if (selectedRequirements != null && !selectedRequirements.isEmpty())
        {
            flag = "true";
        }

        bundle.putString("requirements_selected", flag);

        AnalyticsTracker.getInstance().logEvent("on_requirements_open", bundle);
    }

    /**
     * The cast needs the view's parent to use LinearLayout params; a null view is skipped.
     */
    private void setViewWeight(View view, float weight)
    {
        if (view != null)
        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.weight = weight;
            view.setLayoutParams(params);
            view.requestLayout();
        }
    }

    @Override
    protected void refreshView()
    {
        // empty
    }

    /**
     * Index 1 shows the second content and any other valid index the first. For example, with only
     * pre-order enabled, index 0 shows the pre-order view.
     */
    private void showTabContent(int tabIndex)
    {
        if (tabIndex < 0 || tabIndex >= tabContents.size())
        {
            return;
        }

        MenuBaseView targetView = tabIndex == 1
                ? tabContents.get(1)
                : tabContents.get(0);

        replaceGroupView(R.id.requirements_container, targetView);
    }

    /**
     * Walks the TabLayout's first child, the strip of tab views, and sets every TextView in the
     * selected tab bold and all others normal.
     */
    private void highlightSelectedTab(int selectedIndex)
    {
        ViewGroup tabViewGroup = (ViewGroup) tabLayout.getChildAt(0);
        final int tabCount = tabViewGroup.getChildCount();

        for (int i = 0; i < tabCount; i++)
        {
            ViewGroup tabContainer = (ViewGroup) tabViewGroup.getChildAt(i);
            int childCount = tabContainer.getChildCount();

            for (int j = 0; j < childCount; j++)
            {
                View child = tabContainer.getChildAt(j);
                if (child instanceof TextView)
                {
                    int typefaceStyle = (i == selectedIndex) ? Typeface.BOLD : Typeface.NORMAL;
                    ((TextView) child).setTypeface(null, typefaceStyle);
                }
            }
        }
    }

    /**
     * Contents are created before the tabs, and the tab listener is set up before the first
     * content is shown directly for index 0.
     */
    private void initTabs()
    {
        View rootView = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_main_activity_menu_select_requirements_view, this, true);
        tabLayout = rootView.findViewById(R.id.requirements_tabs);
        createTabContents();

        addTabs();
        setupTabListener();
        showTabContent(selectedTabIndex);
    }

    private void setupTabListener()
    {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
                // empty
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                selectedTabIndex = tab.getPosition();

                if (selectedTabIndex == 1) // PreOrderTab selected
                {
                    hideSoftKeyboard(tabLayout);
                    sendPreOrderOpen();
                    onFlightNumberTabOpened();
                }
                else if (selectedTabIndex == 0) // RequirementsTab selected
                {
                    sendRequirementsOpen();
                    onRequirementsTabClosed();
                }

                highlightSelectedTab(selectedTabIndex);
                showTabContent(selectedTabIndex);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
                // empty
            }
        });

        if (OrderManager.getInstance().isPreOrderEnabled())
        {
            if (OrderManager.getInstance().isFlightNumberEnabled())
            {
                // Weights 1 and 1.5 give the flight-number tab 60% of the width (1.5 of 2.5).
                // getChildAt(1) is null when only one tab exists, and setViewWeight then skips it.
                ViewGroup tabViewGroup = (ViewGroup) tabLayout.getChildAt(0);

                setViewWeight(tabViewGroup.getChildAt(0), 1F);
                setViewWeight(tabViewGroup.getChildAt(1), 1.5F);
            }

            selectCurrentTab();
            highlightSelectedTab(0);
        }
        else
        {
            // Without pre-order the tabs can't be switched by touch
            tabLayout.setOnTouchListener((v, event) -> true);
            // Ripple is removed because the swallowed touches would otherwise still look tappable.
            tabLayout.setTabRippleColor(null);
        }
    }

    /**
     * Tabs are added in the same order as createTabContents, requirements first, so positions
     * match content indexes.
     */
    private void addTabs()
    {
        TabLayout.Tab requirementsTab = tabLayout.newTab();
        if (RequirementsManager.getInstance().hasRequirements())
        {
            requirementsTab.setText(R.string.requirements_views_list_title);
            tabLayout.addTab(requirementsTab);
        }

        if (OrderManager.getInstance().isPreOrderEnabled())
        {
            TabLayout.Tab preOrderSelectingView = tabLayout.newTab();
            preOrderSelectingView
                    .setText(OrderManager.getInstance().isFlightNumberEnabled() ?
                            R.string.menu_select_flight_number_tab_title :
                            R.string.requirements_views_pre_order_time);

            tabLayout.addTab(preOrderSelectingView);
        }
    }

    /**
     * The insert index always equals the list size at that point, so the pre-order view simply
     * goes after the requirements view when that exists.
     */
    private void createTabContents()
    {
        tabContents.clear();
        boolean hasRequirements = RequirementsManager.getInstance().hasRequirements();

        if (hasRequirements)
        {
            MenuSelectRequirementsListView requirementsView = new MenuSelectRequirementsListView(getContext());
            requirementsView.setListener(this);
            tabContents.add(requirementsView);
        }

        if (OrderManager.getInstance().isPreOrderEnabled())
        {
            MenuSelectPreOrderView preOrderView = new MenuSelectPreOrderView(getContext());
            preOrderView.setListener(this);
            tabContents.add(hasRequirements ? 1 : 0, preOrderView);
        }
    }

    public void selectFirstTab()
    {
        TabLayout.Tab firstTab = tabLayout.getTabAt(0);
        if (firstTab != null)
        {
            firstTab.select();
        }
    }

    /**
     * The index follows the same rule as createTabContents. If pre-order is disabled, the index
     * can point at the requirements view or past the list, and the instanceof check then skips
     * onTabOpened.
     */
    public void selectPreOrderTab()
    {
        int preOrderTabIndex = RequirementsManager.getInstance().hasRequirements() ? 1 : 0;

        TabLayout.Tab preOrderTab = tabLayout.getTabAt(preOrderTabIndex);
        if (preOrderTab != null)
        {
            preOrderTab.select();
        }

        MenuBaseView currentTabView = preOrderTabIndex < tabContents.size()
                ? tabContents.get(preOrderTabIndex)
                : null;
        if (currentTabView instanceof MenuSelectPreOrderView)
        {
            ((MenuSelectPreOrderView) currentTabView).onTabOpened();
        }
    }

    /**
     * Passes initView on to every tab content.
     */
    @Override
    public void initView()
    {
        if (tabContents == null || tabContents.isEmpty())
        {
            return;
        }

        for (MenuBaseView tabContent : tabContents)
        {
            if (tabContent != null)
            {
                tabContent.initView();
            }
        }

    }

    @Override
    public void onMenuClosed()
    {
        if (listener != null)
        {
            listener.onClose();
        }
    }

    @Override
    public void onTabChangeRequested()
    {
        if (listener != null)
        {
            listener.onConfirm();
        }
    }

    public void setListener(TabsListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onRequirementsConfirmed()
    {
        if (listener != null)
        {
            listener.onConfirm();
        }
    }

    @Override
    public void onSelectionCleared()
    {
        if (listener != null)
        {
            listener.onCancel();
        }
    }

    /**
     * Holds the last position seen by the tab listener, 0 until a tab is selected.
     */
    public int getTabSelectedPosition()
    {
        return selectedTabIndex;
    }

    public interface TabsListener
    {
        void onConfirm();

        void onClose();

        void onCancel();
    }
}
