/*
 * Shows the clients from ClientInfoProvider as a horizontal list and lets the user switch the
 * selected client. A tap is accepted only while the view is selectable. It stores the new client
 * in the provider, clears the crew cache and flags crews for refresh, and drops any chosen
 * special-transport service. It then scrolls to the new client and tells the Listener. A
 * subscription to the provider's selected-client stream, observed on the main thread, reloads the
 * whole list on each emission until unsubscribe disposes it.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.view.adapters.ClientTypeAdapter;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

public class ClientTypeHorizontalListView extends BaseViewSwapLayout {

	public interface Listener {
		void onTouchDown();
		void onUserSelected();
		void onTouchUp();
	}

	private boolean selectable;
	private Listener listener;
	private RecyclerView recyclerView;
	private ClientTypeAdapter adapter;
	private Disposable subscription;

	public ClientTypeHorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * Falls back to 0 for a null list, no selection or a client missing from the list; with
	 * clients A, B, C and C selected it returns 2.
	 */
	private int getPositionOfSelectedClientInfo() {
		List<ClientInfo> filteredClients = ClientInfoProvider.getInstance().getClients();
		if (filteredClients == null)
			return 0;
		ClientInfo selectedClient = ClientInfoProvider.getInstance().getSelectedClient();
		if (selectedClient == null)
			return 0;
		int clientsNum = filteredClients.size();
		ClientInfo client;
		for (int i = 0; i < clientsNum; i++) {
			client = filteredClients.get(i);
			if (client != null && client.equals(selectedClient)) {
				return i;
			}
		}
		return 0;
	}

	private void initView() {
		View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_client_type_horizontal_list_view, this, true);
		recyclerView = rootView.findViewById(R.id.recycler);
 		recyclerView.addOnItemTouchListener(getOnItemTouchListener());
        // setupAdapter must run first, because setupLayoutManager attaches the adapter field to
        // the RecyclerView and would otherwise attach null.
        setupAdapter();
        setupLayoutManager();
		subscribeToUserChanges();
	}

	private void setupLayoutManager() {
        CustomLayoutManager layoutManager = new CustomLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		recyclerView.setOnTouchListener((v, event) -> onTouchIntercept(v, event));
	}

    private void setupAdapter() {
        adapter = new ClientTypeAdapter();
		ClientInfoProvider clientsProvider = ClientInfoProvider.getInstance();
		adapter.setItems(clientsProvider.getClients());
        adapter.setOnItemClickListener(itemIndex -> onItemSelected(clientsProvider, itemIndex));
    }

    // Touches are consumed while the list is not selectable
    private boolean onTouchIntercept(View view, MotionEvent motionEvent) {
		return !selectable;
	}

	/**
	 * position indexes the provider's current list. Every accepted tap sets the authenticated
	 * flag, but tapping the client that is already selected changes nothing else.
	 */
	private void onItemSelected(final ClientInfoProvider clientsProvider, final int position) {
		if (selectable) {
			AuthManager.getInstance().setAuthenticated(true);
			ClientInfo clickedClientInfo = clientsProvider.getClients().get(position);
			ClientInfo selectedClientInfo = ClientInfoProvider.getInstance().getSelectedClient();
			if (clickedClientInfo != null && selectedClientInfo != null) {
				if (!selectedClientInfo.equals(clickedClientInfo)) {
					clientsProvider.setSelectedClient(clickedClientInfo);
					// Crew data is flagged and cleared so that crews are loaded again for the new
					// client.
					CrewManager.getInstance().setNeedsRefresh(true);
					CrewManager.getInstance().clearCrewCache();
					// Redraws the rows so the new selection shows.
					adapter.notifyDataSetChanged();
					if (SpecialTransportOrderManager.getInstance().isActive()) {
						SpecialTransportOrderManager.getInstance().clearSelectedService();
					}

					// The position is looked up again from the provider instead of reusing the
					// tapped position.
					int index = getPositionOfSelectedClientInfo();
					recyclerView.scrollToPosition(index);
					if (listener != null) {
						listener.onUserSelected();
					}
					notifyUserChange();
				}
			}
		}
	}

	/**
	 * The emitted client is ignored; the full list is reloaded from the provider.
	 */
	private void onClientsUpdated(ClientInfo clientInfo) throws Exception {
		refreshView();
	}

	private void notifyUserChange() {
		Bundle logParams0 = new Bundle();
		AnalyticsTracker.getInstance().logEvent("on_user_change", logParams0);
	}

	private void subscribeToUserChanges() {
		// Errors are only logged, and in RxJava an error ends the stream, so later selection
		// changes would no longer refresh the list.
		subscription = ClientInfoProvider.getInstance()
				.observeSelectedClient()
				.observeOn(AndroidSchedulers.mainThread())
        		.subscribe(this::onClientsUpdated, throwable -> Logger.getInstance().logException(throwable));
	}

	@Override
	protected void refreshView() {
		// Reloads the items and scrolls to the selected client, or to position 0 when none
		// matches.
		adapter.setItems(ClientInfoProvider.getInstance().getClients());
		adapter.notifyDataSetChanged();
		recyclerView.scrollToPosition(getPositionOfSelectedClientInfo());
	}

	private RecyclerView.SimpleOnItemTouchListener getOnItemTouchListener() {
		return new RecyclerView.SimpleOnItemTouchListener() {
			@Override
			public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
				// Only down and up are reported, and the inherited result, which is false, lets
				// the list go on handling the gesture itself.
				switch(e.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (listener != null) {
							listener.onTouchDown();
						}
						break;
					case MotionEvent.ACTION_UP:
						if (listener != null) {
							listener.onTouchUp();
						}
						break;
				}
				return super.onInterceptTouchEvent(rv, e);
			}
		};
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
		// A list that is not selectable is dimmed to 55% opacity, and its touch listener consumes
		// touches.
		setAlpha(selectable ? 1f : 0.55f);
	}

	public void unsubscribe() {
		// Once the subscription is disposed and cleared, further calls do nothing.
		if (subscription != null && !subscription.isDisposed()) {
			subscription.dispose();
			subscription = null;
		}
	}
}
