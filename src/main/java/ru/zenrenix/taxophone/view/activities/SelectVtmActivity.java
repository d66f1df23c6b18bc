/*
 * Lists company groups (TmKeyInfo) from GroupManager and writes the chosen one back into
 * GroupManager. When GroupManager already holds a selected VtmCrew, only the sections containing
 * it are listed; otherwise all sections are. Tapping a row applies it after 150 ms: it becomes the
 * selected section, the matching subgroup is synced, the manager is marked ready and the list is
 * reloaded to refresh the active flags. The select button opens TaxiCompanyActivity. If no row was
 * tapped, it first commits the section matching the active one. The static starters set
 * GroupManager's used flag, which decides where back navigation goes. An empty list opens a
 * network error dialog whose callbacks dial, exit or restart.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.analytics.events.ActivityNames;
import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.TmKeyInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCrew;
import ru.zenrenix.taxophone.dialogs.NetworkErrorDialog;
import ru.zenrenix.taxophone.utils.PhoneUtils;
import ru.zenrenix.taxophone.view.activities.base.AppRestartActivity;
import ru.zenrenix.taxophone.view.adapters.VtmListAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType;

public class SelectVtmActivity extends AppRestartActivity implements NetworkErrorDialog.NetworkErrorListener {
    /**
     * Starts empty rather than null, so isEmpty checks are valid before loadGroups assigns a list.
     */
    private List<TmKeyInfo> groups = Collections.emptyList();
    private TmKeyInfo selectedGroup;
    private Button selectButton;
    private VtmListAdapter vtmAdapter;
    /**
     * Becomes true once a tapped row has been applied, so the select button does not overwrite
     * that choice.
     */
    private boolean groupChosen;

    private void setupTopBar() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);
        topBarView.setBackButtonState(true, false);
        topBarView.setClickListener(this::onTopBarBackClicked);
        topBarView.setShouldShowTitle(true);
        topBarView.setTitle(getString(R.string.nav_item_select_company));
        topBarView.setTitleBold();
        topBarView.setBackgroundType(BackgroundType.WHITE);
        topBarView.setBackBackgroundType(BackgroundType.WHITE);
        topBarView.refreshView();
    }

    /**
     * The section is always stored and the manager always marked ready. The selected item is
     * synced only when the group contains the current item.
     */
    private void selectGroup(int position) {
        GroupManager module = GroupManager.getInstance();

        TmKeyInfo group = groups.get(position);

        selectedGroup = group;
        module.setSelectedSection(group);

        VtmCrew selectedSubgroup = findSelectedSubgroup(position);
        if (selectedSubgroup != null) {
            module.syncSelection(selectedSubgroup);
            module.setSelectedItem(selectedSubgroup);
        }

        module.setReady(true);
    }

    private VtmCrew findSelectedSubgroup(int groupIndex) {
        if (groups == null || groups.get(groupIndex) == null)
            return null;

        List<VtmCrew> geoObjects = groups.get(groupIndex).getGeoObjects();
        if (geoObjects == null || geoObjects.isEmpty())
            return null;

        // Finds the current selected item inside this group's geo objects. If no element equals
        // it, null is returned.
        VtmCrew selectedItem = GroupManager.getInstance().getSelectedItem();
        for (VtmCrew vtmCrew : groups.get(groupIndex).getGeoObjects()) {
            if (vtmCrew.equals(selectedItem))
                return vtmCrew;
        }
        return null;
    }

    /**
     * Looks up the active section's tm key in groups, ignoring case. For keys "A", "b" and an
     * active "B", it returns 1. Every miss, including a null section, an empty key or no match,
     * falls back to 0.
     */
    private int findSelectedGroupIndex() {
        TmKeyInfo activeSection = GroupManager.getInstance().findActiveSection();
        if (activeSection == null)
            return 0;

        String activeTmKey = activeSection.getTmKey();
        if (TextUtils.isEmpty(activeTmKey))
            return 0;

        if (groups == null)
            return 0;

        int groupsCount = groups.size();
        if (groupsCount > 0) {
            for (int i = 0; i < groupsCount; i++) {
                TmKeyInfo groupByIndex = groups.get(i);
                if (groupByIndex != null && groupByIndex.getTmKey().equalsIgnoreCase(activeTmKey)) {
                    return i;
                }
            }
        }
        return 0;
    }

    private void setupSelectButton() {
        selectButton.setText(R.string.activity_taxi_company_select_button);
        selectButton.setOnClickListener(this::onSelectButtonClicked);
    }

    private void setupGroupList() {
        vtmAdapter = new VtmListAdapter(this);
        vtmAdapter.setOnItemClickListener(this::onGroupClicked);

        RecyclerView recyclerView = findViewById(R.id.select_vtm_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(vtmAdapter);
    }

    private void onTopBarBackClicked(View view) {
        onBackPressed();
    }

    private void onSelectButtonClicked(View view) {
        // selectedGroup is non-null only if onCreate found an active section or a row was applied.
        if (selectedGroup != null && !groups.isEmpty()) {
            if (!groupChosen) {
                // When nothing was tapped, this writes the active section, or index 0 if it is not
                // found, into GroupManager before leaving.
                selectGroup(findSelectedGroupIndex());
            }

            TaxiCompanyActivity.startFromMenu(this);
            finish();
        }
    }

    private void onGroupClicked(int position) {
        // The Handler is created on the main thread, so the selection is applied on the UI thread
        // after 150 ms.
        new Handler().postDelayed(() -> applyGroupSelection(position), 150);
    }

    private void applyGroupSelection(int position) {
        selectGroup(position);
        selectButton.setEnabled(selectedGroup != null);

        // Reloads the list after selectedGroup changes, so the active flags are recomputed for the
        // new choice.
        loadGroups();
        vtmAdapter.notifyDataSetChanged();

        groupChosen = true;
    }

    private void loadGroups() {
        VtmCrew selectedItem = GroupManager.getInstance().getSelectedItem();

        if (selectedItem != null) {
            groups = GroupManager.getInstance().getSectionsContaining(selectedItem);
        } else {
            groups = GroupManager.getInstance().getSections();
        }

        // Returns before setVtms, so the adapter keeps whatever it showed before.
        if (groups.isEmpty()) {
            showNetworkErrorDialog(this);
            return;
        }

        if (selectedGroup != null) {
            for (TmKeyInfo tmKeyInfo : groups) {
                // Exactly one key match becomes active, and all others are reset. This compare is
                // case-sensitive, unlike findSelectedGroupIndex.
                tmKeyInfo.setActive(selectedGroup.getTmKey().equals(tmKeyInfo.getTmKey()));
            }
        }

        vtmAdapter.setVtms(groups);
    }

    private void trackScreen() {
        AnalyticsTracker.getInstance().logScreen(this, ActivityNames.selectVtmActivity, this.getClass(), new Bundle());
    }

    public static void startNew(Context context) {
        GroupManager module = GroupManager.getInstance();
        module.setUsed(false);
        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    public static void startReselect(Context context) {
        GroupManager module = GroupManager.getInstance();
        // With used set to true, back navigation opens SelectCityActivity.
        module.setUsed(true);
        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    public static void startWithSavedGroup(Context context) {
        GroupManager module = GroupManager.getInstance();
        module.setUsed(false);
        // Preloading the active item narrows loadGroups to the sections containing it.
        VtmCrew selectItem = module.findActiveItem();
        module.setSelectedItem(selectItem);
        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onChooseVtm() {
    }

    @Override
    public void onCall() {
        String phoneNumber = TaxiCompanyProvider.getInstance().getPhoneNumber();
        // The activity closes only when a non-empty company number was dialed.
        if (!TextUtils.isEmpty(phoneNumber)) {
            PhoneUtils.dialPhone(this, phoneNumber);
            finish();
        }
    }

    @Override
    public void onExit() {
        finish();
    }

    @Override
    public void onTryAgain() {
        // Restarts the whole app through the base class rather than just reloading the list.
        restartApp();
    }

    @Override
    public void onBackPressed() {
        // With the used flag set, the city screen is opened and this one finished. The default
        // back handling below runs in both cases.
        if (GroupManager.getInstance().isUsed()) {
            SelectCityActivity.start(this);
            finish();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_vtm);

        selectButton = findViewById(R.id.select_vtm_button);
        // Preselects from GroupManager's active section. The button stays disabled when there is
        // none.
        selectedGroup = GroupManager.getInstance().findActiveSection();
        selectButton.setEnabled(selectedGroup != null);
        groupChosen = false;

        setupTopBar();
        setupSelectButton();
        setupGroupList();
        loadGroups();
    }

    @Override
    protected void onDestroy() {
        // Clears Glide's in-memory image cache as this screen goes away.
        com.bumptech.glide.Glide.get(this).clearMemory();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        trackScreen();
        super.onResume();
    }
}
