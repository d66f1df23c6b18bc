package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.BackpressureStrategy;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.core.address.AddressManager;
import ru.zenrenix.taxophone.core.address.AddressStore;
import ru.zenrenix.taxophone.core.address.model.AddressModel;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.history.HistoryAddress;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDetails;
import ru.zenrenix.taxophone.view.view.order_edit_state.AddressDisplayType;
import ru.zenrenix.taxophone.view.view.order_edit_state.AddressRole;

/**
 * Picking an address by text: the address field (EditAddressView) over a list of suggestions.
 * With nothing typed the list holds the favourites and the recent addresses; with text, what the
 * geocoder found for it. The address picked goes to the order being created, to the order being
 * edited or to the favourite being made, by work mode and display type.
 */
public class SuggestedAddressesView extends FrameLayout {

    /**
     * At most this many recent addresses are offered.
     */
    private static final int RECENT_LIMIT = 10;

    public enum DisplayType {
        /** Favourites and recent addresses for an order. */
        RECENT,
        /** Picking the address of a new favourite. */
        NEW_FAVORITE
    }

    public enum WorkMode {
        /** The address goes to the order being created. */
        ORDER_CREATE,
        /** The address goes to the work copy of a created order. */
        ORDER_EDIT
    }

    /**
     * The main menu: it closes the list when an address is picked.
     */
    public interface Listener {
        void onSuggestedAddressClicked();

        void onSelectionFinished();

        void onSuggestedAddressesShown();

        void onAddressFieldClicked(AddressRole selectedItemType, boolean hideMenu);

        void onAddressChanged(AddressRole type, String selectedText);
    }

    /**
     * Editing a created order.
     */
    public interface SuggestedAddressesListener {
        void onSuggestedAddressPicked(AddressRole selectionType, boolean picked);

        void onAddressEdited(AddressRole addressRole, String addressText);

        void onSuggestionsHidden();

        default void onDetailsCollapsed() {
        }
    }

    /**
     * The favourite form.
     */
    public interface FavoriteAddressEditListener {
        void onAddressEdited(AddressBeforeCreating address);

        void onAddressCleared();

        void onSuggestionsLoading();

        void onSuggestionsReady();
    }

    private final CompositeDisposable subscriptions = new CompositeDisposable();

    private final CompositeDisposable recentSubscriptions = new CompositeDisposable();

    private EditAddressView editAddressView;

    private ProgressBar progressBar;

    private LinearLayout suggestionsList;

    private DisplayType displayType = DisplayType.RECENT;

    private WorkMode workMode = WorkMode.ORDER_CREATE;

    private AddressRole selectionType = AddressRole.DEPARTURE;

    private boolean viewExpanded;

    private OrderDetails updatedOrder;

    private List<AddressModel> searchResults = new ArrayList<>();

    private final List<AddressBeforeCreating> recentAddresses = new ArrayList<>();

    private Listener listener;

    private SuggestedAddressesListener suggestedAddressesListener;

    private FavoriteAddressEditListener favoriteAddressEditListener;

    public SuggestedAddressesView(Context context) {
        super(context);
        initViews();
    }

    public SuggestedAddressesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        editAddressView = new EditAddressView(getContext(), null);
        content.addView(editAddressView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(GONE);
        content.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scrollView = new ScrollView(getContext());
        suggestionsList = new LinearLayout(getContext());
        suggestionsList.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(suggestionsList);
        content.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setListener(SuggestedAddressesListener listener) {
        this.suggestedAddressesListener = listener;
    }

    public void setFavoriteAddressEditListener(FavoriteAddressEditListener listener) {
        this.favoriteAddressEditListener = listener;
    }

    public DisplayType getDisplayType() {
        return displayType;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    public void setSelectionType(AddressRole selectionType) {
        this.selectionType = selectionType;
    }

    public void setEditable(boolean editable) {
        editAddressView.setVisibility(editable ? VISIBLE : GONE);
    }

    public OrderDetails getUpdatedOrder() {
        return updatedOrder;
    }

    public void setUpdatedOrder(OrderDetails updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public void setProgressBarVisibility(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * While expanded the view follows what is typed and the search answers.
     */
    public void setViewExpanded(boolean viewExpanded) {
        this.viewExpanded = viewExpanded;
        editAddressView.setViewExpanded(viewExpanded);
        subscriptions.clear();
        if (viewExpanded) {
            subscribeToInput();
            refresh();
            if (listener != null) {
                listener.onSuggestedAddressesShown();
            }
        }
    }

    public void onCollapsed() {
        viewExpanded = false;
        editAddressView.setViewExpanded(false);
        subscriptions.clear();
        if (suggestedAddressesListener != null) {
            suggestedAddressesListener.onSuggestionsHidden();
        }
    }

    /**
     * Shows the address of the role being picked and reloads the recent addresses.
     */
    public void refresh() {
        AddressBeforeCreating current = getCurrentAddress();
        if (current != null) {
            editAddressView.setStopPoint(current, getAddressDisplayType());
        } else {
            editAddressView.setAddress(null, getAddressDisplayType());
        }
        editAddressView.updateView();
        loadRecentAddresses();
    }

    public void resume() {
        refresh();
    }

    /**
     * Back closes the open list.
     */
    public boolean handleBack() {
        if (!viewExpanded) {
            return false;
        }
        onCollapsed();
        if (listener != null) {
            listener.onSelectionFinished();
        }
        return true;
    }

    public void clearSearch() {
        AddressStore.getInstance().setSearchText(null);
        searchResults = new ArrayList<>();
        editAddressView.resetAddressFields();
        showSuggestions();
    }

    public void clearSelection() {
        AddressStore.getInstance().setSelectedAddress(null);
        editAddressView.resetAddressFields();
    }

    public void reset() {
        clearSelection();
        clearSearch();
        updatedOrder = null;
    }

    public void showEntranceInput() {
        editAddressView.setPendingEntranceFocus(true);
        editAddressView.updateView();
    }

    /**
     * No address was picked: the field takes the focus so one can be typed.
     */
    public void markAddressMissing() {
        editAddressView.setPendingTitleFocus(true);
        editAddressView.updateView();
    }

    public void release() {
        subscriptions.clear();
        recentSubscriptions.clear();
    }

    private void subscribeToInput() {
        subscriptions.add(editAddressView.getAddressTitleObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTextTyped, Logger.getInstance()::logException));
        subscriptions.add(editAddressView.getAddressSubmitObservable()
                .subscribe(this::onAddressSubmitted, Logger.getInstance()::logException));
        subscriptions.add(editAddressView.getEntranceChangeObservable()
                .subscribe(this::onEntranceChanged, Logger.getInstance()::logException));
        subscriptions.add(AddressStore.getInstance().observeSearchResults()
                .toFlowable(BackpressureStrategy.LATEST)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSearchResults, Logger.getInstance()::logException));
    }

    private void onTextTyped(String text) {
        if (suggestedAddressesListener != null) {
            suggestedAddressesListener.onAddressEdited(selectionType, text);
        }
        if (favoriteAddressEditListener != null) {
            if (TextUtils.isEmpty(text)) {
                favoriteAddressEditListener.onAddressCleared();
            } else {
                favoriteAddressEditListener.onSuggestionsLoading();
            }
        }
        setProgressBarVisibility(AddressStore.getInstance().isBusy());
    }

    private void onSearchResults(List<AddressModel> results) {
        searchResults = results;
        setProgressBarVisibility(false);
        showSuggestions();
        if (favoriteAddressEditListener != null) {
            favoriteAddressEditListener.onSuggestionsReady();
        }
    }

    /**
     * Done on the keyboard: an address with a position is taken, typed text alone is not.
     */
    private void onAddressSubmitted(AddressModel model) {
        if (model.isCoordinatesAddress()) {
            pick(new AddressBeforeCreating(model, "search"));
        } else if (!searchResults.isEmpty()) {
            pick(new AddressBeforeCreating(searchResults.get(0), "search"));
        } else {
            markAddressMissing();
        }
    }

    private void onEntranceChanged(String entrance) {
        AddressBeforeCreating current = getCurrentAddress();
        if (current != null) {
            current.setEntrance(entrance);
        }
    }

    private void loadRecentAddresses() {
        recentSubscriptions.clear();
        AddressManager manager = AddressManager.getInstance();
        recentSubscriptions.add(manager.getFavorites()
                .zipWith(manager.getHistory(), this::mergeRecent)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRecentLoaded, Logger.getInstance()::logException));
    }

    /**
     * Favourites first, then the other addresses used, the latest first.
     */
    private List<AddressBeforeCreating> mergeRecent(List<HistoryAddress> favorites, List<HistoryAddress> history) {
        List<AddressBeforeCreating> result = new ArrayList<>();
        for (HistoryAddress favorite : favorites) {
            result.add(new AddressBeforeCreating(favorite));
        }
        for (HistoryAddress address : history) {
            if (result.size() >= RECENT_LIMIT + favorites.size()) {
                break;
            }
            if (TextUtils.isEmpty(address.getSortKey())) {
                result.add(new AddressBeforeCreating(address));
            }
        }
        return result;
    }

    private void onRecentLoaded(List<AddressBeforeCreating> addresses) {
        recentAddresses.clear();
        recentAddresses.addAll(addresses);
        showSuggestions();
    }

    private void showSuggestions() {
        suggestionsList.removeAllViews();
        if (!TextUtils.isEmpty(AddressStore.getInstance().getSearchText())) {
            for (AddressModel model : searchResults) {
                addRow(model.getTitle(), model.getSubtitle(), v -> onResultClicked(model));
            }
        } else {
            for (AddressBeforeCreating address : recentAddresses) {
                String title = address.isFavorite() ? address.getNote() : address.getTitle();
                String subtitle = address.isFavorite() ? address.getTitle() : address.getSubtitle();
                addRow(title, subtitle, v -> pick(address));
            }
        }
    }

    private void addRow(String title, String subtitle, OnClickListener onClick) {
        int margin = (int) getResources().getDimension(R.dimen.normal_margin);
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(margin, margin / 2, margin, margin / 2);
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
        row.addView(titleView);
        if (!TextUtils.isEmpty(subtitle)) {
            TextView subtitleView = new TextView(getContext());
            subtitleView.setText(subtitle);
            subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
            row.addView(subtitleView);
        }
        row.setOnClickListener(onClick);
        suggestionsList.addView(row);
    }

    private void onResultClicked(AddressModel model) {
        AddressStore.getInstance().setSelectedAddress(model);
        pick(new AddressBeforeCreating(model, "search"));
    }

    /**
     * Hands the address to whoever asked for it.
     */
    private void pick(AddressBeforeCreating address) {
        if (displayType == DisplayType.NEW_FAVORITE) {
            AddressManager.getInstance().setSelectedAddress(address);
            if (favoriteAddressEditListener != null) {
                favoriteAddressEditListener.onAddressEdited(address);
            }
        } else if (workMode == WorkMode.ORDER_EDIT) {
            if (updatedOrder != null) {
                int index = updatedOrder.getArrivalIndex();
                if (selectionType == AddressRole.ARRIVAL && index != -1) {
                    updatedOrder.setStopAddress(address, index);
                } else {
                    updatedOrder.setDepartureAddress(address);
                }
            }
            if (suggestedAddressesListener != null) {
                suggestedAddressesListener.onSuggestedAddressPicked(selectionType, true);
            }
        } else {
            OrderManager orderManager = OrderManager.getInstance();
            if (selectionType == AddressRole.ARRIVAL) {
                orderManager.getOrderDraft().setStopAddress(address, orderManager.getStopIndex());
            } else {
                orderManager.setDepartureAddress(address);
            }
            if (listener != null) {
                listener.onSuggestedAddressClicked();
                listener.onSelectionFinished();
            }
        }
        editAddressView.setStopPoint(address, getAddressDisplayType());
        editAddressView.updateView();
    }

    private AddressBeforeCreating getCurrentAddress() {
        if (displayType == DisplayType.NEW_FAVORITE) {
            return AddressManager.getInstance().getSelectedAddress();
        }
        if (workMode == WorkMode.ORDER_EDIT) {
            if (updatedOrder == null) {
                return null;
            }
            int index = updatedOrder.getArrivalIndex();
            return selectionType == AddressRole.ARRIVAL && index != -1
                    ? updatedOrder.getStopAddress(index) : updatedOrder.getDepartureAddress();
        }
        OrderManager orderManager = OrderManager.getInstance();
        return selectionType == AddressRole.ARRIVAL
                ? orderManager.getOrderDraft().getStopAddress(orderManager.getStopIndex())
                : orderManager.getDepartureAddress();
    }

    private AddressDisplayType getAddressDisplayType() {
        if (displayType == DisplayType.NEW_FAVORITE) {
            return AddressDisplayType.FAVORITE;
        }
        return selectionType == AddressRole.ARRIVAL ? AddressDisplayType.ARRIVAL : AddressDisplayType.DEPARTURE;
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }
}
