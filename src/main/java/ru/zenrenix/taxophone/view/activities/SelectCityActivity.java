/*
 * Lets the user choose a city, a VtmCrew group from GroupManager, either from a list or by tapping
 * a city detected near their location. Both paths end in selectCity, which stores the choice as
 * the pending group, then does one of three things. It hands off to SelectVtmActivity, asks for
 * confirmation when leaving the current group while orders are active, or applies the choice.
 * Applying saves the current group, clears AppRepository and restarts from InitialActivity. The
 * start helpers record in GroupManager whether the screen was opened from launch.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.analytics.events.ActivityNames;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.core.app.AppRepository;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCrew;
import ru.zenrenix.taxophone.utils.geo.GeoUtils;
import ru.zenrenix.taxophone.view.activities.base.AppRestartActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.adapters.CityAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType;

public class SelectCityActivity extends AppRestartActivity {

  TextView currentLocationTitle;
  TextView manualSelectionTitle;
  TextView locationView;
  TopBarView topBar;
  private CityAdapter adapter;
  /**
   * Filled in loadCities. Adapter positions index into this list.
   */
  private List<VtmCrew> cities;
  /**
   * Saved so that a detected city that is not selected can be drawn in the original colours.
   */
  private ColorStateList defaultLocationColors;

  public static void start(Context context) {
    Intent intent = new Intent(context, SelectCityActivity.class);
    context.startActivity(intent);
  }

  public static void startFromMenu(Context context) {
    // The plain start method leaves this flag as it was, whereas the menu and launch helpers set
    // it explicitly.
    GroupManager.getInstance().setStartedFromLaunch(false);
    Intent intent = new Intent(context, SelectCityActivity.class);
    context.startActivity(intent);
  }

  public static void startFromLaunch(Context context) {
    GroupManager.getInstance().setStartedFromLaunch(true);
    Intent intent = new Intent(context, SelectCityActivity.class);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_select_city);

    currentLocationTitle = findViewById(R.id.select_city_activity_current_location_title);
    manualSelectionTitle = findViewById(R.id.select_city_activity_manual_selection_title);

    setCurrentLocationTitle();
    setManualTitle();

    setupTopBar();
    setupLocationView();
    setupList();
    loadCities();
  }

  @Override
  protected void onResume() {
    // Tracking is logged before the base onResume, unlike the other screens here.
    registerScreenTracking();
    super.onResume();
  }

  private void setupTopBar() {
    topBar = findViewById(R.id.top_bar_view);
    topBar.setBackgroundType(BackgroundType.WHITE);
    topBar.setBackBackgroundType(BackgroundType.WHITE);
    topBar.setTitleBold();
    topBar.setShouldShowTitle(true);
    // setupTitle then sets CENTER_HORIZONTAL, so the title ends up centred.
    topBar.setTitleGravity(Gravity.START);

    setupTitle();

    // The back arrow and its listener are added only when GroupManager reports isChecked.
    // Otherwise the top bar has no way back.
    if (GroupManager.getInstance()
        .isChecked()) {
      topBar.setBackButtonState(true, false);
      topBar.setClickListener(this::onBackClick);
    } else {
      topBar.setBackButtonState(false, false);
    }
    topBar.refreshView();
  }

  private void setupTitle() {
    if (topBar != null) {
      topBar.setTitle(getString(R.string.activity_select_city_title));
      topBar.setTitleGravity(Gravity.CENTER_HORIZONTAL);
      topBar.refreshView();
    }
  }

  private void setupList() {
    adapter = new CityAdapter(this);
    GroupManager groupManager = GroupManager.getInstance();
    // The GroupManager instance is fetched once here and captured for every later click.
    adapter.setOnItemClickListener(pos -> onCityItemClick(groupManager, pos));
    RecyclerView listView = findViewById(R.id.select_city_recycler);
    listView.setLayoutManager(new LinearLayoutManager(this));
    listView.setAdapter(adapter);
  }

  private void setupLocationView() {
    locationView = findViewById(R.id.select_city_activity_location);
    // Captured before setLocationDefault changes the text, so it holds the view's initial colours.
    defaultLocationColors = locationView.getTextColors();
    setLocationDefault();

    requestLocation(this::detectCity, false);
  }

  private void detectCity(Location location) {
    List<VtmCrew> groups = GroupManager.getInstance()
        .getGroups(false);
    // Each nearby group overwrites the text and click listener, so the last nearby group in the
    // list wins. If none is nearby, the default text stays and no listener is set.
    for (VtmCrew currentGroup : groups) {
      if (GeoUtils.isNearby(location.getLatitude(), location.getLongitude(), currentGroup.getPosition().getLatitude(),
          currentGroup.getPosition().getLongitude())) {
        locationView.setText(currentGroup.getName());
        // The currently selected group is shown in the accent colour, and any other group in the
        // saved default colours.
        if (currentGroup.isSelected()) {
          locationView.setTextColor(ContextCompat.getColor(this, R.color.accent));
        } else {
          locationView.setTextColor(defaultLocationColors);
        }
        locationView.setOnClickListener(v -> onDetectedCityClick(currentGroup, v));
      }
    }
  }

  private void onCityChangeConfirmed(VtmCrew group) {
    applyCity(group);
  }

  private void onDetectedCityClick(VtmCrew group, View view) {
    selectCity(group);
  }

  private void onCityItemClick(GroupManager groupManager, int position) {
    // cities is loaded in onCreate, before any click can arrive.
    VtmCrew selectedGroup = cities.get(position);

    // Only list clicks call selectGroup. A tap on the detected city goes straight to selectCity.
    groupManager.selectGroup(selectedGroup);
    selectCity(selectedGroup);
  }

  private void selectCity(VtmCrew selectedGroup) {
    // The pending group is stored before either branch, including the hand-off to
    // SelectVtmActivity.
    GroupManager.getInstance()
        .setPendingGroup(selectedGroup);
    if (GroupManager.getInstance()
        .isVtmSelectionRequired()) {
      SelectVtmActivity.startReselect(this);
      finish();
    } else {
      // Switching to another group while orders are active needs confirmation
      if (GroupManager.getInstance()
          .getCurrentGroupId() != null &&
          !Integer.valueOf(selectedGroup.getCrewId())
              .equals(GroupManager.getInstance()
                  .getCurrentGroupId())
          && OrderManager.getInstance()
          .getActiveOrdersCount() > 0) {
        confirmWithActiveOrders(() -> onCityChangeConfirmed(selectedGroup));
      } else {
        applyCity(selectedGroup);
      }
    }
  }

  /**
   * Order: set and persist the group, clear cached app data, then restart from InitialActivity and
   * close this screen.
   */
  private void applyCity(VtmCrew selectedGroup) {
    GroupManager.getInstance()
        .setCurrentGroup(selectedGroup);
    GroupManager.getInstance()
        .save();
    AppRepository.getInstance()
        .clear();
    InitialActivity.start(SelectCityActivity.this);
    finish();
  }

  private void loadCities() {
    // The list uses getGroups(true), while location detection uses getGroups(false).
    cities = GroupManager.getInstance()
        .getGroups(true);
    adapter.setItems(cities);
  }

  private void onBackClick(View view) {
    onBackPressed();
  }

  private void registerScreenTracking() {
    AnalyticsTracker.getInstance()
        .logScreen(this, ActivityNames.selectCityActivity, getClass(), new Bundle());
  }

  private void setCurrentLocationTitle() {
    if (currentLocationTitle != null) {
      currentLocationTitle.setText(R.string.activity_select_city_location_title);
    }
  }

  private void setLocationDefault() {
    if (locationView != null) {
      locationView.setText(R.string.activity_select_city_location_default);
    }
  }

  private void setManualTitle() {
    if (manualSelectionTitle != null) {
      manualSelectionTitle.setText(R.string.activity_select_city_list_title);
    }
  }
}
