/*
 * Menu page that lists crews under tabs: nearest always, plus most-rated and favorite depending on
 * CrewCache modes. Selecting a tab pulls the cached crew list from CrewCache and stores the tab's
 * subset in the crews field. showCrews then narrows that subset to the selected crew type, fills
 * the adapter, and switches between the list and the empty-state text. refreshView resets to the
 * nearest tab, while refresh replays the remembered selectedTab. Crew clicks reach the listener
 * only while selectable is true; that flag is set once crews are shown or by the host.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.crew.cache.CrewCache;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.AllCrewsType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.utils.animation.ViewUtils2;
import ru.zenrenix.taxophone.view.adapters.CrewListAdapter2;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.select_crew.CrewTabId;

public class SelectCrewMenuView extends BaseViewSwapLayout {
    private TabLayout tabLayout;
    private TextView noCrewsText;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private CrewListAdapter2 adapter;

    /**
     * Crews of the current tab before crew-type filtering. It is null when CrewCache returns no
     * list.
     */
    private List<Crew> crews;
    private SelectCrewListener listener;
    /**
     * Gates crew clicks. It is set true after a non-empty tab is shown, always in loadCrewsForTab,
     * and by the host through setSelectable.
     */
    private boolean selectable;

    /**
     * CrewTabId of the tab last shown. refresh converts it to a string and replays it through
     * onTabSelected.
     */
    private int selectedTab;

    public SelectCrewMenuView(Context context) {
        super(context);
        initViews();
    }

    private void setupTabs() {
        // The nearest tab is always added first. The other two depend on CrewCache modes, so there
        // are one to three tabs.
        final TabLayout.Tab tab1 = tabLayout.newTab();
        tab1.setText(R.string.select_crew_view_tab_nearest);
        // Each tag holds a CrewTabId value. The tab listener turns it into a string, which
        // onTabSelected compares with String.valueOf of each id.
        tab1.setTag(CrewTabId.NEAREST);
        tabLayout.addTab(tab1);

        if (CrewCache.getInstance().isOnlineMode()) {
            final TabLayout.Tab tab2 = tabLayout.newTab();
            tab2.setText(R.string.select_crew_view_tab_most_rated);
            tab2.setTag(CrewTabId.MOST_RATED);
            tabLayout.addTab(tab2);
        }

        if (CrewCache.getInstance().isModeB()) {
            final TabLayout.Tab tab3 = tabLayout.newTab();
            tab3.setText(R.string.select_crew_view_tab_favorite);
            tab3.setTag(CrewTabId.FAVORITE);
            tabLayout.addTab(tab3);
        }
    }

    private void setupTabListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                String id = null;
                // A tab without a tag yields a null id, and onTabSelected ignores null.
                if (tab.getTag() != null) {
                    id = tab.getTag().toString();
                }
                SelectCrewMenuView.this.onTabSelected(id);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private boolean hasSingleCrewType() {
        final CrewTypeGroup group = CrewManager.getInstance().getCrewTypeGroup();
        if (group == null) {
            return false;
        }

        List<CrewType> types = group.getCrewTypes();
        // True only for a group of exactly one non-null type that is the default. For example,
        // [default] gives true, while [default, other] or an empty list gives false.
        return types != null
                && !types.isEmpty()
                && types.size() == 1
                && types.get(0) != null
                && types.get(0).isDefault();
    }

    /**
     * Returns crews unchanged when crews is null, no type is selected, or the type is
     * AllCrewsType. Otherwise it builds a new list of non-null crews: all of them if
     * hasSingleCrewType holds, else only those whose crew type id equals the selected id. For
     * example, with selected id 3 and crews of types 3, 5 and 3, it keeps two crews.
     */
    private List<Crew> filterCrews() {
        if (crews != null) {
            final CrewType selectedType = CrewManager.getInstance().getSelectedCrewType();
            if (selectedType != null && !(selectedType instanceof AllCrewsType)) {
                List<Crew> crewSelectedType = new ArrayList<>();
                boolean hasSingleType = hasSingleCrewType();
                for (Crew crew : crews) {
                    if (crew != null && (hasSingleType || crew.getCrewTypeId() == selectedType.getId())) {
                        crewSelectedType.add(crew);
                    }
                }

                return crewSelectedType;
            }
        }

        return crews;
    }

    private void initViews() {
        View mainView = LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_crew_list_view, this, true);

        bindViews(mainView);

        setupAdapter();
        setupRecycler();

        setupTabs();
        // The listener is added only after every tab exists, so adding tabs during construction
        // triggers no crew load.
        setupTabListener();
    }

    private void setupAdapter() {
        adapter = new CrewListAdapter2(getContext());
        adapter.setOnItemSelectedListener(this::onCrewClicked);
    }

    private void bindViews(View mainView) {
        tabLayout = mainView.findViewById(R.id.tab_layout_view);
        noCrewsText = mainView.findViewById(R.id.available_crews_no_available_crews);
        recyclerView = mainView.findViewById(R.id.available_crews_recycler_view);
        progressBar = mainView.findViewById(R.id.load_progress);
    }

    private void setupRecycler() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Does nothing unless selectable is true and a listener is set. Out-of-range indexes and null
     * entries are also ignored.
     */
    private void onCrewClicked(int index) {
        if (!selectable || listener == null) {
            return;
        }

        // The index is checked against the adapter's list rather than the unfiltered crews field.
        final List<Crew> crewList = adapter.getCrews();
        if (crewList == null || index >= crewList.size()) {
            return;
        }

        if (crewList.isEmpty()) {
            return;
        }

        final Crew crew = crewList.get(index);
        if (crew == null) {
            return;
        }

        listener.onCrewSelected(crew);

        // The analytics event is logged only after the listener has received a crew.
        AnalyticsTracker.getInstance().logEventBc("on_main_crew_select_from_list", new Bundle());
    }

    private void onTabSelected(String id) {
        if (id == null) {
            return;
        }

        // Every tab derives its list from this one cached list. Most-rated and favorite go through
        // CrewCache helpers.
        final List<Crew> crews = CrewCache.getInstance().getCrewsList();

        if (id.equals(String.valueOf(CrewTabId.NEAREST))) {
            this.crews = crews;
            selectedTab = CrewTabId.NEAREST;
        } else if (id.equals(String.valueOf(CrewTabId.MOST_RATED))) {
            this.crews = CrewCache.getInstance().getCrewsFrom(crews);
            selectedTab = CrewTabId.MOST_RATED;
        } else if (id.equals(String.valueOf(CrewTabId.FAVORITE))) {
            this.crews = CrewCache.getInstance().getAvailableCrewsFrom(crews);
            selectedTab = CrewTabId.FAVORITE;
        }

        // An id matching no tab leaves crews and selectedTab as they were, but the view is still
        // redrawn from them.
        hideProgress();

        if (this.crews == null || this.crews.isEmpty()) {
            showNoCrews();
        } else {
            showCrews();
            // A non-empty list enables clicks. An empty one leaves selectable at its previous
            // value.
            selectable = true;
        }

        // Logged on every selection, including replays triggered by refresh.
        AnalyticsTracker.getInstance().logEventBc("on_main_crew_swipe", new Bundle());
    }

    private void loadCrewsForTab() {
        hideProgress();
        crews = CrewCache.getInstance().getCrewsList();

        // CrewTabId.NEAREST is passed to getTabAt as a tab position.
        TabLayout.Tab tab = tabLayout.getTabAt(CrewTabId.NEAREST);
        if (tab != null) {
            // Selecting a tab that is already selected fires only onTabReselected, which is empty
            // here. That is why the list is drawn explicitly below.
            tab.select();

            if (crews == null || crews.isEmpty()) {
                showNoCrews();
            } else {
                showCrews();
                selectedTab = CrewTabId.NEAREST;
            }
        }

        // Set true even when the list is empty or no tab was found.
        selectable = true;
        recyclerView.scrollToPosition(0);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private void showNoCrews() {
        noCrewsText.setText(R.string.available_crews_no_available_crews);
        recyclerView.setVisibility(View.GONE);
        ViewUtils2.animateVisibility(noCrewsText, true, null);
    }

    private void showCrews() {
        final List<Crew> crewList = filterCrews();
        // An empty filtered result clears the adapter, hides the list at zero alpha, and shows the
        // empty text.
        if (crewList == null || crewList.isEmpty()) {
            adapter.setCrews(new ArrayList<>());
            recyclerView.setAlpha(0.0f);
            recyclerView.setVisibility(View.GONE);

            showNoCrews();
        } else {
            // Restores full alpha after showLoading dimmed the list to 0.5.
            recyclerView.setAlpha(1.0f);
            adapter.setCrews(crewList);
            noCrewsText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

    public void refresh() {
        // Does nothing before layout, when the views may not be shown yet.
        if (!isViewLaidOut()) {
            return;
        }

        onTabSelected(String.valueOf(selectedTab));
    }

    @Override
    protected void refreshView() {
        loadCrewsForTab();
    }

    public void setListener(SelectCrewListener hostListener) {
        this.listener = hostListener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Returns true, consuming back, only when a listener is set and the view is laid out.
     */
    public boolean handleBack() {
        if (listener != null && isViewLaidOut()) {
            listener.onBack();
            return true;
        }

        return false;
    }

    public void showLoading() {
        if (!isViewLaidOut()) {
            return;
        }

        // Half alpha marks the list as stale until showCrews sets it back to 1.0.
        recyclerView.setAlpha(0.5f);
        progressBar.setVisibility(View.VISIBLE);
        ViewUtils2.animateVisibility(noCrewsText, false, null);
    }

    public interface SelectCrewListener {
        void onBack();

        void onCrewSelected(Crew crew);
    }
}
