/*
 * Shows the requirements of a special transport order in a list whose source depends on the
 * display mode, all read from SpecialTransportOrderManager. PARAMS uses the selected service's
 * requirements, STATUS the current bundle's and HISTORY the selected status's. Tapping a row opens
 * AttributeListDialog, and its onValueChanged callback writes the picked choice back into the
 * matching requirement and redraws that row. refreshView applies the mode to the footer and
 * reloads the list, so it must follow setDisplayMode for a change to show. The Listener receives
 * back requests from the footer and the selection request from trySelectRequest.
 */
package ru.zenrenix.taxophone.view.view.special_transport;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderParams;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.order.OrderInfo;
import ru.zenrenix.taxophone.dialogs.AttributeListDialog;
import ru.zenrenix.taxophone.view.adapters.CrewListAdapter;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.order_edit_state.OrderEditState;

public class SpecialTransportRequestView extends BaseViewSwapLayout implements AttributeListDialog.DialogListener {
    private CrewListAdapter adapter;
    private RecyclerView recyclerView;
    private Listener listener;
    /**
     * Chooses both the requirements source and the footer behaviour; setDisplayMode keeps it in
     * step with the adapter's mode.
     */
    private CrewListAdapter.CrewListDisplayMode displayMode;

    private View footerSeparator;

    private TextView emptyView;
    private FooterButtonView footerButton;

    public SpecialTransportRequestView(Context context) {
        super(context);
        initViews();
    }

    /**
     * In PARAMS mode the footer button and its separator are hidden and the button stops taking
     * clicks; every other mode shows both and enables clicks again.
     */
    private void updateFooterVisibility() {
        if (displayMode == CrewListAdapter.CrewListDisplayMode.PARAMS) {
            footerButton.setVisibility(GONE);
            footerSeparator.setVisibility(GONE);
            footerButton.setClickable(false);
        } else {
            footerButton.setVisibility(VISIBLE);
            footerSeparator.setVisibility(VISIBLE);
            footerButton.setClickable(true);
        }
    }

    private void showEmptyMessage() {
        emptyView.setText(R.string.special_transport_request_attrs_not_attrs);
        emptyView.setVisibility(VISIBLE);
    }

    private void openAttributeDialog(Requirement requirement) {
        // The dialog needs a support fragment manager, so a tap is ignored when the context is not
        // an AppCompatActivity.
        if (getContext() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getContext();
            AttributeListDialog fragment = new AttributeListDialog();
            fragment.setRequirement(requirement);
            fragment.setListener(this);
            fragment.show(activity.getSupportFragmentManager(), "ATTRIBUTE_LIST_DIALOG_TAG");
        }
    }

    /**
     * Returns null when the mode's source object is missing, and loadRequirements shows that as
     * the empty message.
     */
    private List<Requirement> getRequirementsList() {
        SpecialTransportOrderManager orderManager = SpecialTransportOrderManager.getInstance();
        switch (displayMode) {
            case PARAMS: {
                OrderParams selectedService = orderManager.getSelectedService();
                if (selectedService != null) {
                    return selectedService.getRequirements();
                }
                break;
            }
            case STATUS: {
                OrderBundle bundle = orderManager.getCurrentBundle();
                if (bundle != null) {
                    return bundle.getRequirements();
                }
                break;
            }
            case HISTORY: {
                OrderInfo orderInfo = orderManager.getSelectedStatus();
                if (orderInfo != null) {
                    return orderInfo.getRequirements();
                }
                break;
            }
        }

        return null;
    }

    private void hideEmptyMessage() {
        emptyView.setVisibility(GONE);
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.layout_menu_special_transport_attrs_list_view, this, true);

        // Order matters: bindViews must run before setupFooterButton and setupAdapter, which use
        // the bound footer button and recycler view.
        setupTabs();
        bindViews(view);
        setupFooterButton();
        setupAdapter();
    }

    private void setupFooterButton() {
        footerButton.setText(R.string.fragment_referral_code_checked_button);
        footerButton.setClickListener(this::onFooterButtonClick);
    }

    /**
     * A missing or empty list hides the recycler and shows the empty text; otherwise the list is
     * sorted with the RequirementsManager comparator, handed to the adapter and fully redrawn.
     */
    private void loadRequirements() {
        List<Requirement> requirements = getRequirementsList();
        if (requirements == null || requirements.isEmpty()) {
            recyclerView.setVisibility(GONE);
            showEmptyMessage();
        } else {
            hideEmptyMessage();

            // Collections.sort reorders the list object itself; the click handlers fetch the list
            // again and index it by adapter position, so they rely on seeing this same order.
            Collections.sort(requirements, RequirementsManager.getInstance().getComparator());
            adapter.setRequirements(requirements);
            if (recyclerView.getVisibility() != VISIBLE) {
                recyclerView.setVisibility(VISIBLE);
            }

            adapter.notifyDataSetChanged();
        }
    }

    private void setupDivider() {
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.attrs_divider);
        // Without the divider drawable no decoration is added, and rows are drawn without
        // separators.
        if (drawable != null) {
            divider.setDrawable(drawable);
            recyclerView.addItemDecoration(divider);
        }
    }

    private void setupAdapter() {
        // The adapter is created before setDisplayMode, which passes the mode on to it.
        this.adapter = new CrewListAdapter(getContext());
        setDisplayMode(CrewListAdapter.CrewListDisplayMode.PARAMS);
        setupDivider();
        this.adapter.setOnItemClickListener(this::onRequirementClick);
        this.recyclerView.setAdapter(adapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private void setupTabs() {
        TabLayout tabLayout = findViewById(R.id.header_tab);
        // The header tab only shows a title and must not react to touches
        tabLayout.setOnTouchListener((v, event) -> true);
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(R.string.special_transport_request_attrs_hint);
        tabLayout.addTab(tab);
    }

    private void bindViews(View view) {
        emptyView = view.findViewById(R.id.list_empty);
        footerButton = view.findViewById(R.id.footer_button);
        footerSeparator = view.findViewById(R.id.footer_button_separator);
        recyclerView = view.findViewById(R.id.recycler);
    }

    private void onFooterButtonClick(View view) {
        // In PARAMS mode the button is hidden and not clickable, so only STATUS and HISTORY lead
        // to a back request.
        if (displayMode == CrewListAdapter.CrewListDisplayMode.STATUS
                || displayMode == CrewListAdapter.CrewListDisplayMode.HISTORY) {
            if (listener != null) {
                listener.onBackRequested();
            }
        }
    }

    private void onRequirementClick(int position) {
        List<Requirement> requirements = getRequirementsList();
        // The position comes from the adapter; a position past the end of the freshly fetched list
        // opens nothing.
        if (requirements != null && requirements.size() > position) {
            Requirement model = requirements.get(position);
            openAttributeDialog(model);
        }
    }

    private void onRequirementClickFromAdapter(int position) {
        List<Requirement> requirements = getRequirementsList();
        if (requirements != null && requirements.size() > position) {
            Requirement model = requirements.get(position);
            openAttributeDialog(model);
        }
    }

    /**
     * position indexes the choice list of the edited requirement, not the requirements list: for
     * NUM_LIST with choices 1.0, 2.0, 3.0, position 1 sets 2.0. Only the first requirement equal
     * to attribute is updated, and its row is redrawn.
     */
    @Override
    public void onValueChanged(Requirement attribute, int position) {
        List<Requirement> requirements = getRequirementsList();
        if (requirements == null || requirements.isEmpty()) return;

        int count = requirements.size();
        for (int i = 0; i < count; i++) {
            Requirement model = requirements.get(i);
            if (model != null && model.equals(attribute)) {
                Requirement.Value value = model.getValue();
                if (value != null) {
                    // Если список, то значения листа
                    if (value.getValueType() == Requirement.ValueType.NUM_LIST) {
                        List<Double> valuesList = value.getTypeNumListValues();
                        if (valuesList != null && !valuesList.isEmpty()) {
                            value.setCurrentValue(valuesList.get(position));
                        }
                    } else if (value.getValueType() == Requirement.ValueType.ENUM) {
                        List<String> valuesList = value.getTypeStrListValues();
                        if (valuesList != null && !valuesList.isEmpty()) {
                            value.setCurrentValue(valuesList.get(position));
                        }
                    }

                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    @Override
    public void refreshView() {
        updateFooterVisibility();
        loadRequirements();
    }

    /**
     * Item views are cleared before the base detach runs; the layout manager is present because
     * setupAdapter set it during construction.
     */
    @Override
    protected void onDetachedFromWindow() {
        clearRecyclerView(recyclerView);
        super.onDetachedFromWindow();
    }

    private void clearRecyclerView(RecyclerView recyclerView) {
        // The item views are dropped; the adapter stays, so the next layout rebuilds the list.
        recyclerView.getLayoutManager().removeAllViews();
    }

    /**
     * Only stores the mode and passes it to the adapter; nothing reloads until refreshView runs.
     */
    public void setDisplayMode(CrewListAdapter.CrewListDisplayMode displayMode) {
        this.displayMode = displayMode;
        this.adapter.setDisplayMode(displayMode);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Notifies the listener with the request-selection state only when a listener is set and the
     * view has been laid out, and reports whether it did.
     */
    public boolean trySelectRequest() {
        boolean selected = false;
        if (listener != null && isViewLaidOut()) {
            listener.onCrewItemSelected(OrderEditState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            selected = true;
        }

        return selected;
    }

    /**
     * Replaces the adapter with a new one in PARAMS mode and sets a new layout manager; the
     * divider stays because item decorations belong to the RecyclerView. Requirements reach the
     * adapter only through loadRequirements, so refreshView must run afterwards to fill it.
     */
    public void rebuildAdapter() {
        this.adapter = new CrewListAdapter(getContext());
        setDisplayMode(CrewListAdapter.CrewListDisplayMode.PARAMS);
        this.adapter.setOnItemClickListener(this::onRequirementClickFromAdapter);
        this.recyclerView.setAdapter(adapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * Callbacks to the owner: SELECTING_SPECIAL_TRANSPORT_REQUEST when trySelectRequest succeeds,
     * and a back request from the footer in STATUS or HISTORY mode.
     */
    public interface Listener {
        void onCrewItemSelected(OrderEditState state);

        void onBackRequested();
    }
}
