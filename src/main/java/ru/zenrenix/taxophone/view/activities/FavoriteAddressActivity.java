/*
 * Shows the user's favorite addresses and switches between that list and a form for creating or
 * editing one. The display type is read from the launch intent and changed by the save button, a
 * back press or a row tap. Favorites are loaded, added, updated and removed through AddressManager
 * as Rx streams run on the io scheduler and observed on the main thread, and each subscription
 * goes into one CompositeDisposable that onDestroy disposes. The form takes its address either
 * from an embedded suggestions view or from a map whose pin is lifted and dropped by touches on an
 * overlay layer, and both paths meet in AddressManager's selected address, which saveFavorite
 * reads. After each add, update or removal the launcher's dynamic shortcuts are rebuilt from the
 * stored favorites on API 25 and later.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.analytics.events.ActivityNames;
import ru.zenrenix.taxophone.core.address.AddressManager;
import ru.zenrenix.taxophone.history.HistoryAddress;
import ru.zenrenix.taxophone.core.address.AddressStore;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.map.MapSettings;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.core.settings.ClientSettings;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.view.activities.base.AppRestartActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.adapters.FavoriteAddressAdapter;
import ru.zenrenix.taxophone.view.view.ColoredTabLayout;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapEvent;
import ru.zenrenix.taxophone.view.view.order_edit_state.AddressRole;
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType;
import ru.zenrenix.taxophone.view.view.main_menu.NonSelectionCustomEditText;
import ru.zenrenix.taxophone.view.view.main_menu.SuggestedAddressesView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import ru.zenrenix.taxophone.view.view.map.maps.GoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.mapping.factory.MapViewFactory;

public class FavoriteAddressActivity extends AppRestartActivity implements FavoriteAddressAdapter.DeleteListener, TabLayout.OnTabSelectedListener,
    AbstractMapView.MapListener, MapViewTouchableLayer.TouchableLayerListener, SuggestedAddressesView.FavoriteAddressEditListener {
    /**
     * A 250 ms Fade, used when the layout switches between list, form and tabs.
     */
    private static final Transition autoTransition = new Fade().setDuration(250L);
    /**
     * A 250 ms AutoTransition, used only when the error text is shown or hidden.
     */
    private static final Transition fadeTransition = new androidx.transition.AutoTransition().setDuration(250L);
    /**
     * Intent extra holding a DisplayType ordinal; readDisplayType turns it back with
     * DisplayType.fromInt.
     */
    private static final String FIELD_DISPLAY_TYPE = "display_type";

    /**
     * Holds every Rx subscription started here so that onDestroy can dispose them, and no callback
     * then reaches views of a destroyed activity.
     */
    private final io.reactivex.disposables.CompositeDisposable subscriptions = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Handler and runnable for the pending pin update scheduled when a finger leaves the map. A
     * new touch-down or onPause cancels them, and both are set back to null so they are only
     * cancelled while one is pending.
     */
    private Handler delayHandler;
    private Runnable delayedRunnable;
    /**
     * Value passed as the second argument to updateFavorite; onAddressEdited fills it from the
     * address priority.
     */
    private Integer editedAddressId;

    /**
     * LIST shows the saved favorites and NEW shows the add or edit form; updateViewForDisplayType
     * redraws the screen from this value.
     */
    private DisplayType displayType = DisplayType.LIST;
    /**
     * Favorite being edited, or null while adding a new one. saveFavorite takes the update path
     * only when this is set and has an order id.
     */
    private HistoryAddress editedAddress;
    private FavoriteAddressAdapter favoritesAdapter;

    private AbstractMapView mapView;
    private PinView pinView;

    private ConstraintLayout rootLayout;
    private TopBarView topBar;
    private ColoredTabLayout tabLayout;
    private TextView emptyText;
    private SuggestedAddressesView suggestedAddresses;
    private Group addTitleGroup;
    private RecyclerView favoritesRecycler;
    private NonSelectionCustomEditText nameInput;
    private TextView errorText;
    private FooterButtonView saveButton;
    /**
     * Last non-empty list returned by getFavorites. Row taps and deletions index into it, and it
     * stays unchanged when a load returns null or an empty list.
     */
    private List<HistoryAddress> favorites;

    /**
     * Opens the screen in list mode, because no display-type extra is put on the intent.
     */
    public static void start(final Context context) {
        final Intent launchIntent = new Intent(context, FavoriteAddressActivity.class);
        context.startActivity(launchIntent);
    }

    /**
     * Opens the screen straight into the new-favorite form: NEW.ordinal() is 1, and fromInt(1)
     * returns NEW.
     */
    public static void startNewFavorite(final Context context) {
        final Intent launchIntent = new Intent(context, FavoriteAddressActivity.class);
        launchIntent.putExtra(FIELD_DISPLAY_TYPE, DisplayType.NEW.ordinal());
        context.startActivity(launchIntent);
    }

    /**
     * Called when the address is cleared in the form; it drops the shared selection so that
     * saveFavorite later reports a missing address.
     */
    @Override
    public void onAddressCleared() {
        AddressManager.getInstance().setSelectedAddress(null);
        if (suggestedAddresses != null) {
            suggestedAddresses.clearSelection();
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * The order of calls matters: readDisplayType runs before setupList, which opens the form at
     * once when the intent asked for NEW, and bindViews must run first because every later step
     * uses the bound views. The progress bar stays visible until onFavoritesLoaded hides it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_addressees);

        readDisplayType();

        bindViews();
        setupTopBar();
        setupNameWatcher();
        setupTabs();

        hideMapPin();
        setLoadingVisible(true);
        setupAddButton();
        setupFavoriteIcon();
        setupMap();
        setupTouchLayer();

        setupList();
        loadFavorites();
        trackFavoritesOpen();
    }

    /**
     * Disposing first stops pending loads, saves and timers from calling back into views that are
     * being torn down.
     */
    @Override
    public void onDestroy() {
        if (!subscriptions.isDisposed()) {
            subscriptions.dispose();
        }
        if (suggestedAddresses != null) {
            suggestedAddresses.release();
        }
        showErrorText(null);
        super.onDestroy();
    }

    /**
     * In the form, back returns to the list and drops the half-edited address instead of closing
     * the screen. In the list, the suggestions view handles back first and then the activity
     * finishes as usual.
     */
    @Override
    public void onBackPressed() {
        if(this.displayType == DisplayType.NEW) {
            this.clearEditing();
            this.displayType = DisplayType.LIST;
            this.updateViewForDisplayType();
        } else {
            if (suggestedAddresses != null) {
                suggestedAddresses.handleBack();
            }
            super.onBackPressed();
        }
    }

    /**
     * Keeps the default LIST when there is no intent or no extras; otherwise maps the stored
     * ordinal through fromInt, so any value but 1 yields LIST.
     */
    private void readDisplayType() {
        final Intent launchIntent = getIntent();
        if (launchIntent == null) {
            return;
        }

        final Bundle extras = launchIntent.getExtras();
        if (extras == null) {
            return;
        }

        displayType = DisplayType.fromInt((Integer) extras.get(FIELD_DISPLAY_TYPE));
    }

    /**
     * Besides finding the views, it creates the suggestions view; fields not bound here (mapView,
     * favoritesAdapter) are set later in onCreate.
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.root);
        topBar = findViewById(R.id.favor_addr_top_bar_view);
        tabLayout = findViewById(R.id.new_favor_addr_tab_layout);
        emptyText = findViewById(R.id.addresses_empty);
        addTitleGroup = findViewById(R.id.add_new_favorite_title_group);
        favoritesRecycler = findViewById(R.id.favor_addr_recycler);
        nameInput = findViewById(R.id.favorite_name);
        errorText = findViewById(R.id.favorite_error);
        pinView = findViewById(R.id.position_pin);
        saveButton = findViewById(R.id.add_new_favor_addr);
        setupSuggestions();
    }

    @Override
    public void onMapLoaded() {
    }

    /**
     * Dragging the map while the pin is lifted drops it and then shows it in its idle state.
     */
    @Override
    public void onMapPinDrag() {
        if (pinView.isLifted()) {
            pinView.drop(this::resetPinNow);
        }
    }

    @Override
    public void onMapEvent(MapEvent event) {
    }

    @Override
    public void onMapPointSelected(MapPoint mapPoint) {
    }

    /**
     * Tab selection highlights the tab, changes the layout by the tab tag and logs an analytics
     * event.
     */
    @Override
    public void onTabSelected(final TabLayout.Tab tab) {
        tabLayout.setTabHighlighted(tab, true);
        onTabSelectedKey(tab.getTag());

        trackTabSelected(tab);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        tabLayout.setTabHighlighted(tab, false);
    }

    /**
     * Turns the address from the suggestions view into a favorite to save. If the favorite being
     * edited already has an order id, that id and its region are kept, so saveFavorite still takes
     * the update path and does not create a second entry. Any edit enables the save button again
     * and clears the error.
     */
    @Override
    public void onAddressEdited(AddressBeforeCreating address) {
        final HistoryAddress addressToEdit = new HistoryAddress(address);
        editedAddressId = address.getPriority();

        if (editedAddress != null && editedAddress.getOrderId() != null) {
            addressToEdit.setOrderId(editedAddress.getOrderId());
            addressToEdit.setRegion(editedAddress.getRegion());
        }

        editedAddress = addressToEdit;

        saveButton.setEnabled(true);
        showErrorText(null);
    }

    /**
     * The progress bar in the suggestions view is shown only while the form is open.
     */
    @Override
    public void onSuggestionsLoading() {
        if (displayType == DisplayType.NEW && suggestedAddresses != null) {
            suggestedAddresses.setProgressBarVisibility(true);
        }
    }

    /**
     * When suggestions arrive on the map tab, a lifted pin is dropped into its idle state; a
     * resting pin is set idle after 250 ms instead. The suggestions list is refreshed and its
     * progress bar hidden, but only in form mode.
     */
    @Override
    public void onSuggestionsReady() {
        if (displayType == DisplayType.NEW) {
            if (pinView != null && isMapTabSelected()) {
                if (pinView.isLifted()) {
                    pinView.drop(this::resetPin);
                } else {
                    new Handler().postDelayed(this::resetPinDelayed, 250L);
                }
            }

            if (suggestedAddresses != null) {
                suggestedAddresses.refresh();
                suggestedAddresses.setProgressBarVisibility(false);
            }
        }
    }

    /**
     * The server removal runs first, and the row is removed from the local list only after it
     * succeeds, so a failed delete leaves the list intact and shows an error.
     */
    @Override
    public void onFavoriteDelete(HistoryAddress hAddress, int index) {
        final io.reactivex.disposables.Disposable disposable = AddressManager
            .getInstance()
            .removeFavorite(hAddress)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(
                () -> deleteFavoriteAt(index),
                this::onDeleteError
            );

        subscriptions.add(disposable);
    }

    /**
     * Wraps removeFavorite so that it can serve as the Rx completion action, which may throw.
     */
    private void deleteFavoriteAt(final int index) throws Exception {
        removeFavorite(index);
    }

    /**
     * The suggestions view selects a departure-role address in its new-favorite mode and reports
     * edits back to this activity. Whether it is editable follows OrderManager.
     */
    private void setupSuggestions() {
        suggestedAddresses = new SuggestedAddressesView(this);
        suggestedAddresses.setSelectionType(AddressRole.DEPARTURE);
        suggestedAddresses.setDisplayType(SuggestedAddressesView.DisplayType.NEW_FAVORITE);
        suggestedAddresses.setFavoriteAddressEditListener(this);
        suggestedAddresses.setEditable(OrderManager.getInstance().isAddressEditable());
        addToContainer(R.id.addresses_container, suggestedAddresses);
    }

    /**
     * Touch-down cancels any pending pin update, lifts the pin and lets the map geocode its
     * centre. Touch-up schedules updatePinState 250 ms later, so a quick new touch-down cancels it
     * before the pin settles. Every event is passed on to the map container, whichever branch ran.
     */
    @Override
    public void onLayerTouchEvent(MotionEvent ev) {
        if (pinView != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (delayHandler != null && delayedRunnable != null) {
                delayHandler.removeCallbacks(delayedRunnable);
                delayHandler = null;
                delayedRunnable = null;
            }

            if (!pinView.isLifted()) {
                pinView.lift(true);
            }

            if (mapView != null) {
                mapView.setCanGeocodeFromMapPosition(true);
                mapView.markUserInteracted();
            }
        } else if (pinView != null && ev.getAction() == MotionEvent.ACTION_UP) {
            delayHandler = new Handler();
            delayedRunnable = this::updatePinState;
            delayHandler.postDelayed(delayedRunnable, 250);
        }

        findViewById(R.id.map_container).dispatchTouchEvent(ev);
    }

    @Override
    public void onTap(MotionEvent ev) {

    }

    /**
     * The button label and title depend on editedAddress: null means adding, otherwise updating.
     * The name field is filled from the edited favorite's sort key only when an address is also
     * selected.
     */
    private void showNewFavoriteForm() {
        TransitionManager.beginDelayedTransition(rootLayout, autoTransition);

        if (editedAddress == null) {
            saveButton.setText(R.string.favorite_addr_activity_new_addr_add);
            topBar.setTitle(getString(R.string.favorite_addr_activity_add_new_addr));
        } else {
            saveButton.setText(R.string.deprecated_version_dialog_negative_btn);
            topBar.setTitle(getString(R.string.favorite_addr_activity_update_addr));
        }

        tabLayout.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        favoritesRecycler.setVisibility(View.GONE);
        suggestedAddresses.refresh();
        suggestedAddresses.setViewExpanded(true);
        addTitleGroup.setVisibility(View.VISIBLE);

        if (AddressManager.getInstance().getSelectedAddress() != null && editedAddress != null) {
            nameInput.setText(editedAddress.getSortKey());
        }

        // At or over the limit, the form shows the limit error at once and disables save. The
        // exception message matches the case in errorMessageFor that picks the limit-reached text.
        final List<HistoryAddress> favorites = this.favorites;
        if (favorites != null && favorites.size() >= AddressManager.getInstance().getFavoritesLimit()) {
            final Exception e = new Exception("Favorites list limit reached");
            Logger.getInstance().logException(e);

            showErrorResId(errorMessageFor(e));
        }
    }

    /**
     * Index 0 is the manual search tab and index 1 the map tab. isMapTabSelected relies on that
     * order, and the tags must match the cases in onTabSelectedKey and trackTabSelected. The tabs
     * stay hidden until the form is shown.
     */
    private void setupTabs() {
        tabLayout.setVisibility(View.GONE);

        String[] tabTitles = new String[]{
            getResources().getString(R.string.addresses_tabs_title_search),
            getResources().getString(R.string.select_address_from_map_label),
        };

        String[] tabTags = new String[]{
            "manual",
            "map"
        };

        Drawable[] tabIcons = new Drawable[]{
            androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_history),
            androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_nearest)
        };

        tabLayout.addTabs(tabTitles, tabTags, tabIcons);
        tabLayout.addOnTabSelectedListener(this);
        selectTab(tabLayout.getTabAt(0));
        highlightTab(0);
    }

    private void setupAddButton() {
        saveButton.setText(R.string.favorite_addr_activity_add_new_addr);
        saveButton.setClickListener(this::onAddClick);
    }

    /**
     * The same button opens the form from the list and saves while in the form.
     */
    private void onAddClick(View view) {
        if (displayType == DisplayType.LIST) {
            displayType = DisplayType.NEW;
            updateViewForDisplayType();

            trackAddFavorite();
        } else if (displayType == DisplayType.NEW) {
            saveFavorite();
        }
    }

    /**
     * The checks run in order, and the first failing one shows its error and stops the save: an
     * empty name, then a required but empty entrance (its input is also opened), then no selected
     * address. Only then does it choose between adding and updating, showing the progress bar
     * until the request ends.
     */
    private void saveFavorite() {
        if (TextUtils.isEmpty(nameInput.getText())) {
            showEmptyNameError();
            return;
        }

        if (isNameRequiredAndMissing()) {
            showEntranceRequiredWarning();

            if (suggestedAddresses != null) {
                suggestedAddresses.showEntranceInput();
            }

            return;
        }

        final AddressBeforeCreating selectedAddress = AddressManager.getInstance().getSelectedAddress();
        if (selectedAddress == null) {
            showNoAddressError();
            return;
        }

        if (this.editedAddress == null || this.editedAddress.getOrderId() == null) {
            setLoadingVisible(true);
            addNewFavorite(selectedAddress);
        } else {
            setLoadingVisible(true);
            saveEditedFavorite(selectedAddress);
        }
    }

    /**
     * The name is trimmed before it becomes the sort key, so "  Home " is saved as "Home".
     */
    private void addNewFavorite(final AddressBeforeCreating addressBeforeCreating) {
        final HistoryAddress addressToAdd = new HistoryAddress(addressBeforeCreating);

        if (nameInput.getText() != null) {
            String name = nameInput.getText().toString().trim();
            addressToAdd.setSortKey(name);
        }

        final io.reactivex.disposables.Disposable disposable = AddressManager
            .getInstance()
            .addFavorite(addressToAdd)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(
                this::onAddSuccess,
                this::onSaveError
            );

        subscriptions.add(disposable);
    }

    /**
     * The sort key is first copied from the edited favorite and then replaced by the trimmed name
     * field whenever the field's text is not null. On success the screen goes back to the reloaded
     * list.
     */
    private void saveEditedFavorite(final AddressBeforeCreating addressBeforeCreating) {
        final HistoryAddress addressToAdd = new HistoryAddress(addressBeforeCreating);
        addressToAdd.setOrderId(editedAddress.getOrderId());
        addressToAdd.setSortKey(editedAddress.getSortKey());

        if (nameInput.getText() != null) {
            String name = nameInput.getText().toString().trim();
            addressToAdd.setSortKey(name);
        }

        final io.reactivex.disposables.Disposable disposable = AddressManager
            .getInstance()
            .updateFavorite(addressToAdd, editedAddressId)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(
                this::resetToList,
                this::onSaveError
            );

        subscriptions.add(disposable);
    }

    /**
     * Any text change enables save again and clears the error, except when save is already enabled
     * and the text became empty. That is how the error from an empty-name save goes away once
     * typing starts.
     */
    private void setupNameWatcher() {
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (saveButton.isEnabled() && TextUtils.isEmpty(s)) {
                    return;
                }

                saveButton.setEnabled(true);
                showErrorText(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * The name row starts hidden; the form and the manual tab show it.
     */
    private void setupFavoriteIcon() {
        final ImageView favoriteIcon = findViewById(R.id.favorite_icon);
        favoriteIcon.setImageDrawable(GraphicsUtils.getTintedDrawable(R.drawable.icon_favorites, R.color.disabled_marker_color));

        addTitleGroup.setVisibility(View.GONE);
        nameInput.setHint(R.string.favorite_addr_activity_new_addr_title);
    }

    /**
     * The map container is hidden until the map tab is chosen. If the factory returns null, the
     * screen works without a map, and every later map call checks for null.
     */
    private void setupMap() {
        findViewById(R.id.map_container).setVisibility(View.GONE);
        mapView = new MapViewFactory().create(this, this);

        if (mapView != null) {
            addToContainer(R.id.map_container, mapView);

            MapPoint defaultMapPoint = MapSettings.getInstance().createDefaultCamera();
            mapView.setSingleLocation(defaultMapPoint, false);
            mapView.setFavoriteAddressEditListener(this);
        }
    }

    private void setupTouchLayer() {
        final MapViewTouchableLayer layer = findViewById(R.id.map_touchable_layer);
        layer.setListener(this);
        layer.setMapUserInteractionEnabled(true);
        // The layer takes touches once laid out (refreshView), which the layout's first pass does not tell it.
        layer.post(layer::refreshScreen);
    }

    /**
     * Rows report taps by index into favorites, which opens that favorite for editing.
     */
    private void setupList() {
        favoritesAdapter = new FavoriteAddressAdapter();
        favoritesAdapter.setDeleteListener(this);
        favoritesAdapter.setOnItemClickListener(this::onFavoriteSelected);

        favoritesRecycler.setAdapter(favoritesAdapter);
        favoritesRecycler.setLayoutManager(new LinearLayoutManager(this));

        if (displayType == DisplayType.NEW) {
            updateViewForDisplayType();
        }
    }

    /**
     * Results and errors both end in onFavoritesLoaded, so the progress bar is hidden in either
     * case.
     */
    private void loadFavorites() {
        final io.reactivex.disposables.Disposable disposable = AddressManager
            .getInstance()
            .getFavorites()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(
                this::onFavoritesLoaded,
                this::onLoadError
            );

        subscriptions.add(disposable);
    }

    /**
     * A null or empty result shows the empty message, if still in list mode, and leaves favorites
     * and the adapter as they were.
     */
    private void onFavoritesLoaded(List<HistoryAddress> addresses) {
        setLoadingVisible(false);

        if (addresses == null || addresses.isEmpty()) {
            showEmptyListMessage();
            return;
        }

        this.favorites = addresses;
        favoritesAdapter.setItems(addresses);
        favoritesAdapter.notifyDataSetChanged();
    }

    /**
     * A null tag does nothing. Any tag other than "map" counts as the manual tab. The map tab also
     * clears the error and enables save, while the manual tab leaves the error state as it was.
     */
    private void onTabSelectedKey(Object key) {
        if (key == null) {
            return;
        }

        TransitionManager.beginDelayedTransition(rootLayout, autoTransition);

        final String stringKey = key.toString();
        switch (stringKey) {
            case "map":
                showMapLayout();
                showErrorText(null);
                highlightTab(1);

                saveButton.setEnabled(true);
                break;
            case "manual":
            default:
                showAddressSuggestions();
                highlightTab(0);
                break;
        }
    }

    /**
     * Turns off geocoding from the map centre while the map is hidden, then brings back the name
     * row and hides the map and the pin.
     */
    private void showAddressSuggestions() {
        if (mapView != null) {
            mapView.setCanGeocodeFromMapPosition(false);
        }

        addTitleGroup.setVisibility(View.VISIBLE);
        findViewById(R.id.map_container).setVisibility(View.GONE);

        if (pinView != null) {
            pinView.hide(false, this::hidePin);
        }

        if (suggestedAddresses != null) {
            suggestedAddresses.refresh();
        }
    }

    /**
     * With a selected address, after 300 ms the map moves there with animation and a lifted pin is
     * dropped to idle, and 300 ms later the map is set to the same point again. With no address,
     * only a GoogleMapView is moved, to the default camera after 100 ms and without animation.
     * Other map types keep their camera.
     */
    private void showMapLayout() {
        hideKeyboard(nameInput);
        addTitleGroup.setVisibility(View.GONE);

        if (pinView != null) {
            pinView.lift(false);
            pinView.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.map_container).setVisibility(View.VISIBLE);
        if (mapView != null) {
            mapView.onMapStart();

            final AddressBeforeCreating address = AddressManager.getInstance().getSelectedAddress();
            io.reactivex.disposables.Disposable disposable = null;

            if (address != null) {
                final MapPoint mapPoint = new MapPoint(address.getLatitude(), address.getLongitude());
                disposable = io.reactivex.Completable
                    .timer(300, TimeUnit.MILLISECONDS)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnComplete(() -> onMapPointLoaded(mapPoint)).delay(300, TimeUnit.MILLISECONDS)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                        () -> onMapPointLoadedQuietly(mapPoint),
                        Logger.getInstance()::logException
                    );
            } else if (mapView instanceof GoogleMapView) {
                final MapPoint mapPoint = MapSettings.getInstance().createDefaultCamera();
                disposable = io.reactivex.Completable
                    .timer(100, TimeUnit.MILLISECONDS)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                        () -> onMapPointSet(mapPoint),
                        Logger.getInstance()::logException
                    );
            }

            if (disposable != null) {
                subscriptions.add(disposable);
            }
        }
    }

    private void onMapPointLoaded(MapPoint mapPoint) throws Exception {
        mapView.setSingleLocation(mapPoint, true);

        if (pinView != null && pinView.isLifted()) {
            pinView.drop(this::hidePinAndRefresh);
        }
    }

    private void hidePinAndRefresh() {
        pinView.showIdleState();
    }

    private void onMapPointLoadedQuietly(MapPoint mapPoint) throws Exception {
        mapView.setSingleLocation(mapPoint, true);
    }

    private void onMapPointSet(MapPoint mapPoint) throws Exception {
        mapView.setSingleLocation(mapPoint, false);
    }

    /**
     * Besides going back to the list, a successful add rebuilds the shortcuts on API 25 and later
     * and logs an analytics event.
     */
    private void onAddSuccess() {
        resetToList();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
            updateShortcuts();
        }

        AnalyticsTracker.getInstance().logEventAf();
    }

    /**
     * Hides the progress bar and maps the error message to a string resource. Known messages such
     * as the duplicate-name one get their own text, and anything else gets the generic error.
     */
    private void onSaveError(Throwable throwable) {
        setLoadingVisible(false);

        Logger.getInstance().logException(throwable);

        final int messageId = errorMessageFor(throwable);
        showErrorResId(messageId);
    }

    private void onDeleteError(Throwable throwable) {
        Logger.getInstance().logException(throwable);

        showErrorResId(R.string.dialog_about_unable_to_cancel_order_title);
    }

    /**
     * A failed load is treated like an empty result, so the progress bar is hidden and the empty
     * message can appear.
     */
    private void onLoadError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);

        onFavoritesLoaded(null);
    }

    /**
     * Every error shown through a resource id disables save; typing, a tab switch or a new address
     * turns it back on.
     */
    private void showErrorResId(int resId) {
        TransitionManager.beginDelayedTransition(rootLayout, fadeTransition);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(resId);

        saveButton.setEnabled(false);
    }

    /**
     * Null hides the error but leaves its space (INVISIBLE) and does not enable save; a message
     * shows it and disables save.
     */
    private void showErrorText(String message) {
        TransitionManager.beginDelayedTransition(rootLayout, fadeTransition);

        if (message == null) {
            errorText.setText(null);
            errorText.setVisibility(View.INVISIBLE);
        } else {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(message);

            saveButton.setEnabled(false);
        }
    }

    /**
     * The colour filter is applied again on every call, whether the bar is being shown or hidden.
     */
    private void setLoadingVisible(boolean visible) {
        final ProgressBar progressBar = findViewById(R.id.load_progress);
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);

        progressBar.getIndeterminateDrawable().setColorFilter(
            androidx.core.content.ContextCompat.getColor(this, R.color.accent),
            PorterDuff.Mode.SRC_IN
        );
    }

    /**
     * Runs after a successful update or add. It leaves edit state, redraws the list, clears the
     * form and the shared selection, reloads favorites from the store and, on API 25 and later,
     * rebuilds the shortcuts.
     */
    private void resetToList() {
        editedAddress = null;
        displayType = DisplayType.LIST;

        updateViewForDisplayType();
        clearEditing();
        loadFavorites();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
            updateShortcuts();
        }
    }

    private void setupTopBar() {
        topBar.setShouldShowTitle(true);

        topBar.setBackButtonState(true, false);
        topBar.setBackgroundType(BackgroundType.WHITE);
        topBar.setBackBackgroundType(BackgroundType.WHITE);
        topBar.updateBackground();
        topBar.refresh();

        topBar.setClickListener(this::onBackClick);
        topBar.setTitle(getString(R.string.menu_item_favorite_addresses));
        topBar.updateTitle();
        topBar.refresh();
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * The entrance label is put into the warning text, which also disables save.
     */
    private void showEntranceRequiredWarning() {
        final String entranceText = getString(R.string.address_editable_entrance);
        final String warning = getString(R.string.entrance_required_warning, entranceText);

        showErrorText(warning);
    }

    /**
     * Does nothing while the form is open, so a load that finishes during editing does not put the
     * message over the form.
     */
    private void showEmptyListMessage() {
        if (displayType != DisplayType.LIST) {
            return;
        }

        emptyText.setVisibility(View.VISIBLE);
        emptyText.setText(R.string.favorite_addr_activity_empty_list_msg);
    }

    /**
     * The local list and the adapter are updated only after the server removal succeeded. Later
     * rows are rebound because their indices shift down by one. When the last one goes, the empty
     * message is shown.
     */
    private void removeFavorite(int index) {
        trackRemoveFavorite();

        favorites.remove(index);
        favoritesAdapter.notifyItemRemoved(index);
        favoritesAdapter.notifyItemRangeChanged(index, favorites.size());

        if (favorites.isEmpty()) {
            showEmptyListMessage();
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
            updateShortcuts();
        }
    }

    /**
     * Runs 250 ms after the finger leaves the map. A lifted pin is dropped only while an address
     * lookup is busy or an address is already selected; otherwise it stays lifted. A pin that is
     * not lifted is set to its active state.
     */
    private void updatePinState() {
        if (pinView.isLifted()) {
            if (AddressStore.getInstance().isBusy() || AddressManager.getInstance().getSelectedAddress() != null) {
                pinView.drop(this::updatePinForMap);
            }
        } else {
            pinView.showActiveState();
        }
    }

    /**
     * After the drop: idle when an address is selected and no lookup is running; active while a
     * lookup is busy; no change when neither holds.
     */
    private void updatePinForMap() {
        if (AddressManager.getInstance().getSelectedAddress() != null && !AddressStore.getInstance().isBusy()) {
            pinView.showIdleState();
            return;
        } else if (!AddressStore.getInstance().isBusy()) {
            return;
        }

        pinView.showActiveState();
    }

    /**
     * In list mode it hides the keyboard, shows the list, lifts and hides the pin, and puts the
     * map back to the default camera without animation. In form mode it selects the manual tab
     * before showing the form.
     */
    private void updateViewForDisplayType() {
        if (displayType == DisplayType.LIST) {
            hideKeyboard(nameInput);
            showFavoritesList();

            if (pinView != null) {
                if (!pinView.isLifted()) {
                    pinView.lift(false);
                }

                pinView.setVisibility(View.GONE);
            }

            if (mapView != null) {
                MapPoint defaultMapPoint = MapSettings.getInstance().createDefaultCamera();
                mapView.setSingleLocation(defaultMapPoint, false);
            }
        } else if (displayType == DisplayType.NEW) {
            selectTab(tabLayout.getTabAt(0));
            showNewFavoriteForm();
        }

        topBar.refresh();
    }

    private void showFavoritesList() {
        TransitionManager.beginDelayedTransition(rootLayout, autoTransition);

        favoritesRecycler.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.GONE);
        addTitleGroup.setVisibility(View.GONE);
        suggestedAddresses.setViewExpanded(true);
        findViewById(R.id.map_container).setVisibility(View.GONE);

        topBar.setTitle(getString(R.string.menu_item_favorite_addresses));
        saveButton.setText(R.string.favorite_addr_activity_add_new_addr);
    }

    /**
     * Cancels the pending pin update so it cannot run while paused. The map is paused only if it
     * is on screen, meaning the form is open on the map tab; onResume restarts it under the same
     * condition.
     */
    @Override
    protected void onPause() {
        if (delayHandler != null && delayedRunnable != null) {
            delayHandler.removeCallbacks(delayedRunnable);
            delayHandler = null;
            delayedRunnable = null;
        }

        if (mapView != null && displayType == DisplayType.NEW && isMapTabSelected()) {
            mapView.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null && displayType == DisplayType.NEW && isMapTabSelected()) {
            mapView.onMapStart();
        }

        trackScreenOpen();
    }

    /**
     * Highlighting is done here as well as in onTabSelected, because selecting a tab that is
     * already selected does not call onTabSelected.
     */
    private void selectTab(TabLayout.Tab tab) {
        if (tab != null) {
            tab.select();
            tabLayout.setTabHighlighted(tab, true);
        }
    }

    /**
     * Relies on the tab layout's first child being a ViewGroup of tab views, each a ViewGroup
     * holding its TextView. Only the tab at selectedIndex gets bold text, and the rest go back to
     * normal.
     */
    private void highlightTab(int selectedIndex) {
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);

        for (int i = 0, count = tabStrip.getChildCount(); i < count; i++) {
            final ViewGroup tabView = (ViewGroup) tabStrip.getChildAt(i);
            for (int j = 0, tabChildCount = tabView.getChildCount(); j < tabChildCount; j++) {
                View tabViewChild = tabView.getChildAt(j);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(null, ((i == selectedIndex) ? Typeface.BOLD : Typeface.NORMAL));
                }
            }
        }
    }

    /**
     * Clears both the local edit state and the shared selection, so the next form starts empty.
     */
    private void clearEditing() {
        editedAddress = null;
        nameInput.setText(null);
        AddressManager.getInstance().setSelectedAddress(null);

        if (suggestedAddresses != null) {
            suggestedAddresses.reset();
        }
    }

    /**
     * True only when entrances are required, an address is selected and that address has no
     * entrance. With no selected address it is false, and the later no-address check handles that
     * case.
     */
    private boolean isNameRequiredAndMissing() {
        final AddressBeforeCreating selectedAddress = AddressManager.getInstance().getSelectedAddress();
        return OrderManager.getInstance().isEntranceRequired()
            && selectedAddress != null
            && TextUtils.isEmpty(selectedAddress.getEntrance());
    }

    /**
     * Copies the tapped favorite into the shared selection and keeps it as editedAddress. The form
     * then opens with the update title, and the save takes the update path if the favorite has an
     * order id.
     */
    private void onFavoriteSelected(int index) {
        final HistoryAddress historyAddress = favorites.get(index);
        final AddressBeforeCreating address = new AddressBeforeCreating(historyAddress);

        AddressManager.getInstance().setSelectedAddress(address);
        editedAddress = historyAddress;

        displayType = DisplayType.NEW;

        updateViewForDisplayType();

        trackOpenFavorite();
    }

    /**
     * Compares the whole message with the texts the store is expected to send. A null throwable, a
     * blank message or any other text gives the generic error string.
     */
    private int errorMessageFor(Throwable throwable) {
        if (throwable == null || TextUtils.isEmpty(throwable.getMessage())) {
            return R.string.dialog_about_unable_to_cancel_order_title;
        }

        final String message = throwable.getMessage();
        switch (message) {
            case "Favorites list limit reached":
                return R.string.favorite_addr_activity_limit_reached_error_msg;

            case "Item with the same name exists":
                return R.string.favorite_addr_activity_name_exists_error_msg;
        }

        return R.string.dialog_about_unable_to_cancel_order_title;
    }

    /**
     * Switches to the manual tab, posts the focus request until the input is laid out, opens the
     * keyboard and shows the empty-name error.
     */
    private void showEmptyNameError() {
        selectTab(tabLayout.getTabAt(0));
        nameInput.post(this::focusNameInput);

        toggleKeyboard();
        showErrorResId(R.string.favorite_addr_activity_empty_name_error_msg);
    }

    private void focusNameInput() {
        nameInput.requestFocus();
    }

    private void hidePin() {
        pinView.setVisibility(View.GONE);
    }

    /**
     * Resets the pin at start-up so it stays hidden and without the pencil until the map tab is
     * chosen.
     */
    private void hideMapPin() {
        if (pinView == null) {
            return;
        }

        pinView.setVisibility(View.GONE);
        pinView.hide(false, null);
        pinView.setPoint(3);
        pinView.setShowPencil(false);
    }

    private void resetPin() {
        pinView.showIdleState();
    }

    private void resetPinNow() {
        pinView.showIdleState();
    }

    private void resetPinDelayed() {
        pinView.showIdleState();
    }

    /**
     * Only acts on the manual tab in form mode. It toggles, so a keyboard that is already open is
     * closed.
     */
    private void toggleKeyboard() {
        if (!isMapTabSelected() && displayType != DisplayType.LIST) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

    /**
     * Marks the missing address in the suggestions view, toggles the keyboard and disables save
     * with the no-address message.
     */
    private void showNoAddressError() {
        if (suggestedAddresses != null) {
            suggestedAddresses.markAddressMissing();
        }

        toggleKeyboard();
        showErrorResId(R.string.favorite_addr_activity_no_address_error_msg);
    }

    private boolean isMapTabSelected() {
        return tabLayout != null && tabLayout.getSelectedTabPosition() == 1;
    }

    /**
     * An empty or null favorites list removes all dynamic shortcuts. Otherwise the list is sorted
     * in place by DateDescComparator, favorites without a sort key are skipped, and at most 5 are
     * kept; for example, 8 named favorites give shortcuts for the first 5 in that order. Each
     * shortcut id is the order id as a string, and the old set is replaced as a whole.
     */
    private void buildShortcuts(List<ShortcutInfo> shortcuts, ShortcutManager shortcutManager, List<HistoryAddress> addresses) throws Exception {
        if (addresses == null || addresses.isEmpty()) {
            shortcutManager.removeAllDynamicShortcuts();
            return;
        }

        Collections.sort(addresses, new HistoryAddress.DateDescComparator());
        for (HistoryAddress address : addresses) {
            final String sortKey = address.getSortKey();
            if (sortKey == null || sortKey.isEmpty()) {
                continue;
            }

            if (shortcuts.size() < 5) {
                shortcuts.add(
                    new ShortcutInfo.Builder(this, address.getOrderId() + "")
                        .setShortLabel(sortKey)
                        .setIcon(Icon.createWithResource(this, R.drawable.ic_bookmark))
                        .setIntent(createFavoriteIntent(address.getOrderId().intValue()))
                        .build()
                );
            } else {
                break;
            }
        }

        shortcutManager.removeAllDynamicShortcuts();
        shortcutManager.setDynamicShortcuts(shortcuts);
    }

    /**
     * Does nothing when OrderManager has shortcuts turned off or ClientSettings disables them.
     * Otherwise it reads the stored favorites again instead of using the local list, and builds
     * the shortcuts on the main thread. ShortcutManager exists only from API 25, which is why
     * every caller checks N_MR1 first.
     */
    private void updateShortcuts() {
        if (!OrderManager.getInstance().isShortcutsEnabled() || ClientSettings.getInstance().isShortcutsDisabled()) {
            return;
        }

        final ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        final List<ShortcutInfo> shortcuts = new ArrayList<>();

        final io.reactivex.disposables.Disposable innerDisposable = AddressManager.getInstance()
            .getFavorites()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(
                (addresses) -> buildShortcuts(shortcuts, shortcutManager, addresses),
                Logger.getInstance()::logException
            );

        subscriptions.add(innerDisposable);
    }

    /**
     * Shortcut target: InitialActivity in a new task with the favorite's order id under
     * "FAVORITE_ID", passed as an int widened to long.
     */
    private Intent createFavoriteIntent(long addressId) {
        final Intent productIntent = new Intent(this, InitialActivity.class);
        productIntent.setAction(Intent.ACTION_VIEW);
        productIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        productIntent.putExtra("FAVORITE_ID", addressId);

        return productIntent;
    }

    // TRACKING

    private void trackScreenOpen() {
        AnalyticsTracker.getInstance().logScreen(this, ActivityNames.favoriteAddressActivity, getClass(), new Bundle());
    }

    private void trackFavoritesOpen() {
        AnalyticsTracker.getInstance().logEvent("on_favorites_open", new Bundle());
    }

    private void trackOpenFavorite() {
        AnalyticsTracker.getInstance().logEvent("on_favorite_open", new Bundle());
    }

    private void trackAddFavorite() {
        AnalyticsTracker.getInstance().logEvent("on_favorite_add", new Bundle());
    }

    private void trackRemoveFavorite() {
        AnalyticsTracker.getInstance().logEvent("on_favorite_remove", new Bundle());
    }

    /**
     * Assumes every tab has a non-null tag; the two set in setupTabs map to their own events.
     */
    private void trackTabSelected(final TabLayout.Tab tab) {
        if (tab.getTag().equals("manual")) {
            AnalyticsTracker.getInstance().logEvent("on_favorite_tab_manual", new Bundle());
        } else if (tab.getTag().equals("map")) {
            AnalyticsTracker.getInstance().logEvent("on_favorite_tab_map", new Bundle());
        }
    }

    private enum DisplayType {
        LIST,
        NEW;

        /**
         * Turns the launch extra back into a type: 1 gives NEW, and 0 or any other value, such as
         * 7 or -1, gives LIST.
         */
        static DisplayType fromInt(final int value) {
            switch (value) {
                case 1:
                    return DisplayType.NEW;
                default:
                case 0:
                    return DisplayType.LIST;
            }
        }
    }
}
