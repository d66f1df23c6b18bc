/*
 * Loads the special-transport work types each time the view is attached and lists them after
 * filtering through SpecialTransportOrderManager. The load runs on the IO scheduler and results
 * come back on the main thread; an error hides the list, shows the empty-list text and logs it.
 * Tapping an item clears the current order, resets the previous service's requirements, selects
 * the new service, and clears the pending flag. It then subscribes to the current-order stream
 * when hasWorkTypeChoice allows. Every subscription goes into one CompositeDisposable, which is
 * cleared on detach.
 */
package ru.zenrenix.taxophone.view.view.special_transport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.disposables.Disposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDetails;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderParams;
import ru.zenrenix.taxophone.view.adapters.WorkTypesAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.order_edit_state.OrderEditState;

public class WorkTypesListView extends BaseViewSwapLayout {

    private RecyclerView recyclerView;

    private WorkTypesAdapter adapter;

    private TextView emptyView;

    private ProgressBar progressBar;

    private Listener listener;

    /**
     * Holds both load and save subscriptions. clear() rather than dispose() is used on detach, so
     * the container still accepts subscriptions after the next attach.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    public WorkTypesListView(Context context) {
        super(context);
        initViews();
    }

    private void onWorkTypeSelected(int position) {
        // The current order is cleared before the bounds check, so even a tap that is then ignored
        // clears it.
        SpecialTransportOrderManager.getInstance().clearCurrentOrder();
        // The position indexes the manager's filtered list, which matches what the adapter shows
        // only because showWorkTypes receives filterServices output.
        List<OrderParams> workTypes = SpecialTransportOrderManager
                .getInstance().getServicesFiltered();
        if (workTypes != null && position >= 0 && position < workTypes.size()) {
            OrderParams workType = workTypes.get(position);
            if (workType != null) {
                OrderParams previous = SpecialTransportOrderManager.getInstance().getSelectedService();
                if (previous != null) {
                    List<Requirement> requirements = previous.getRequirements();
                    if (requirements != null && !requirements.isEmpty()) {
                        // The previous service's requirements are reset, so its chosen options do
                        // not carry over to the newly selected service.
                        RequirementsManager.getInstance().resetRequirements(requirements);
                    }
                }
                SpecialTransportOrderManager.getInstance().setSelectedService(workType);
                // The pending flag starts cleared for the new service; the time view sets it again
                // when the user edits a time.
                SpecialTransportOrderManager.getInstance().setPending(false);
            }
            adapter.notifyDataSetChanged();
            saveWorkType();
        }
    }

    private void initViews() {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_menu_special_transport_work_types_list_view, this, true);
        bindViews(view);
        initTabs();
        initAdapter();
    }

    private void initAdapter() {
        adapter = new WorkTypesAdapter(getContext());
    }

    private void showWorkTypes(List<OrderParams> services) {
        // A null result becomes an empty list, so the adapter always gets a list. The click
        // listener and adapter are reattached on every load.
        if (services == null) {
            services = new ArrayList<>();
        }
        adapter.setItems(services);
        adapter.setOnItemClickListener(this::onWorkTypeSelected);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void initTabs() {
        TabLayout tabLayout = findViewById(R.id.header_tab);
        tabLayout.setOnTouchListener((v, e) -> true);
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(R.string.special_transport_request_type_header);
        tabLayout.addTab(tab);
    }

    private void bindViews(View view) {
        recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        progressBar = view.findViewById(R.id.load_progressbar);
        emptyView = view.findViewById(R.id.empty_list);
        emptyView.setText(R.string.work_types_empty_list);
    }

    private void onLoadSuccess(List services) throws Exception {
        progressBar.setVisibility(GONE);
        recyclerView.setVisibility(VISIBLE);
        emptyView.setVisibility(GONE);
        // The stream delivers a raw list, which filterServices narrows before display.
        showWorkTypes(SpecialTransportOrderManager.getInstance().filterServices(services));
    }

    private void onLoadError(Throwable err) throws Exception {
        progressBar.setVisibility(GONE);
        recyclerView.setVisibility(GONE);
        emptyView.setVisibility(VISIBLE);
        Logger.getInstance().logException(err);
    }

    /**
     * Subscribes only when hasWorkTypeChoice allows. The emitted order is ignored and only errors
     * are logged.
     */
    private void saveWorkType() {
        if (hasWorkTypeChoice()) {
            Disposable disposable = SpecialTransportOrderManager
                    .getInstance().getCurrentOrderStream()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ord -> {},
                            err -> Logger.getInstance().logException(err));
            disposables.add(disposable);
        }
    }

    private void loadWorkTypes() {
        progressBar.setVisibility(VISIBLE);
        recyclerView.setVisibility(GONE);
        Disposable disposable = SpecialTransportOrderManager
                .getInstance().getServicesStream()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLoadSuccess, this::onLoadError);
        disposables.add(disposable);
    }

    /**
     * Returns false only when a current order exists, is pending and has no items; in every other
     * case it returns true.
     */
    private boolean hasWorkTypeChoice() {
        boolean result = true;
        SpecialTransportOrderManager manager = SpecialTransportOrderManager.getInstance();
        OrderDetails current = manager.getCurrentOrder();
        if (current != null && manager.isPending()) {
            result = !current.getItems().isEmpty();
        }
        return result;
    }

    @Override
    protected void refreshView() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        emptyView.setVisibility(GONE);
        // Types are reloaded on every attach, so returning to this view refetches the list.
        loadWorkTypes();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }
        super.onDetachedFromWindow();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean handleBack() {
        // Consumes the back press only when a listener exists and the view is laid out, and
        // returns the flow to choosing the special-transport request.
        if (listener != null && isViewLaidOut()) {
            listener.onCrewItemSelected(OrderEditState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        }
        return false;
    }

    public interface Listener {
        void onCrewItemSelected(OrderEditState state);
    }
}
