/*
 * Shows one row for the last arrival address of the order draft that OrderManager holds, and turns
 * clicks on it into edits, added stops and deletions. Each rebuild clears the container and adds
 * an AddressView whose handlers write the selected arrival index into OrderManager and report to
 * the Listener. In a read-only draft the address, delete and add clicks request editing, and so
 * does the entrance click. Adding a stop appends an empty address to the draft and rebuilds.
 * Deleting goes through ArrivalDeleteDialog, which calls back onArrivalRemove. While special
 * transport is active the container is hidden and no row is built.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.dialogs.ArrivalDeleteDialog;
import ru.zenrenix.taxophone.utils.animation.ViewUtils;
import ru.zenrenix.taxophone.view.view.order_edit_state.AddressDisplayType;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

public class ArrivalAddressViews extends BaseViewSwapLayout implements ArrivalDeleteDialog.Listener {

	/**
	 * Set by the add-stop click and cleared by the next addAddressView, so onStopAdded fires once
	 * per added stop even though that path builds the row twice.
	 */
	private boolean addingStop;

	private LinearLayout container;

	private Listener listener;

	public interface Listener {
		void onAddressEdit();
		void onAddressRemoved();
		void onEditRequested();
		void onStopAdded();
	}

	public ArrivalAddressViews(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	/**
	 * Only one row is built, for the last arrival: with 3 arrivals in the draft the row gets index
	 * 2.
	 */
	private void rebuildAddressViews() {
		container.removeAllViews();
		resetVisibility();
		final int arrivalsNum = OrderManager.getInstance().getOrderDraft().getArrivalsCount();

		if (!SpecialTransportOrderManager.getInstance().isActive()) {
			container.setVisibility(View.VISIBLE);
			int arrivalIndex = arrivalsNum - 1;
			addAddressView(arrivalIndex);
		} else {
			container.setVisibility(View.GONE);
		}
	}

	/**
	 * readOnly is read once here and captured by the handlers, so a change to the draft's
	 * read-only state takes effect only after the next rebuild.
	 */
	private void addAddressView(final int arrivalIndex) {
		AddressView arrivalAddressView = new AddressView(getContext());
		arrivalAddressView.setDisplayingType(AddressDisplayType.ARRIVAL);
		arrivalAddressView.setArrivalIndex(arrivalIndex);
		final boolean readOnly = OrderManager.getInstance().getOrderDraft().isReadOnly();
		arrivalAddressView.setOnAddressClickListener(v -> onAddressClick(arrivalIndex, readOnly, v));
		arrivalAddressView.setOnEntranceClickListener(v -> onEntranceClick(readOnly, v));
		arrivalAddressView.setDeleteAddressClickListener(v -> onDeleteAddressClick(readOnly, arrivalIndex, v));
		arrivalAddressView.setOnAddAddressClickListener(v -> onAddAddressClick(readOnly, v));
		container.addView(arrivalAddressView);
		if (addingStop) {
			addingStop = false;
			listener.onStopAdded();
		}
	}

	private void initViews() {
		View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_arrival_address_views, this, true);
		container = rootView.findViewById(R.id.arrival_addresses_layout);
	}

	/**
	 * The index is selected before the listener check, so the selection changes even when no
	 * listener is set.
	 */
	private void onAddressClick(final int arrivalIndex, final boolean readOnly, View view) {
		OrderManager.getInstance().setSelectedArrivalIndex(arrivalIndex);
		if (listener != null) {
			if (readOnly) {
				listener.onEditRequested();
			} else {
				listener.onAddressEdit();
				AnalyticsTracker.getInstance().logEvent("on_arrival_edit", new Bundle());
			}
		}
	}

	/**
	 * In an editable draft an entrance click does nothing here.
	 */
	private void onEntranceClick(boolean readOnly, View view) {
		if (listener != null && readOnly) {
			listener.onEditRequested();
		}
	}

	private void onDeleteAddressClick(boolean readOnly, int arrivalIndex, View view) {
		if (readOnly) {
			listener.onEditRequested();
		} else {
			// The index travels in the dialog's arguments, and this view is the dialog's listener,
			// so a confirmed deletion arrives in onArrivalRemove. The cast requires the hosting
			// context to be a FragmentActivity, otherwise it throws ClassCastException.
			ArrivalDeleteDialog deleteDialog = new ArrivalDeleteDialog();
			deleteDialog.setListener(this);
			Bundle bundle = new Bundle();
			bundle.putInt("ARRIVAL_ADDRESS_DELETE_INDEX", arrivalIndex);
			deleteDialog.setArguments(bundle);
			deleteDialog.show(((FragmentActivity)getContext()).getSupportFragmentManager(), "CARD_DELETE_DIALOG_TAG");
		}
	}

	private void onAddAddressClick(boolean readOnly, View view) {
		if (readOnly) {
			listener.onEditRequested();
			AnalyticsTracker.getInstance().logEvent("on_stops_edit", new Bundle());
		} else {
			addingStop = true;
			// The clicked add button is hidden, and the rebuild below replaces the row anyway.
			view.setVisibility(View.GONE);
			// An empty address becomes the new stop and gets selected
			Order2 order = OrderManager.getInstance().getOrderDraft();
			order.addAddress(null);
			int arrivalsNum = OrderManager.getInstance().getOrderDraft().getArrivalsCount();
			// After the append, the new stop is the last arrival: a draft with 2 arrivals now has
			// 3, and index 2 is selected.
			int arrivalIndex = arrivalsNum - 1;
			OrderManager.getInstance().setSelectedArrivalIndex(arrivalIndex);
			// This direct add fires onStopAdded while addingStop is still true; updateView then
			// rebuilds with the flag already cleared.
			addAddressView(arrivalIndex);
			updateView();

			AnalyticsTracker.getInstance().trackStopAdded();
			AnalyticsTracker.getInstance().logEvent("on_stop_add", new Bundle());
		}
	}
	
	/**
	 * Both views are forced back to visible and fully opaque, so a rebuild starts from a shown
	 * state whatever values were left on them.
	 */
	private void resetVisibility() {
		ViewUtils.resetView(this);
		ViewUtils.resetView(container);
		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
		}
		if (getAlpha() != 1f) {
			setAlpha(1f);
		}
		if (container.getVisibility() != View.VISIBLE) {
			container.setVisibility(View.VISIBLE);
		}
		if (container.getAlpha() != 1f) {
			container.setAlpha(1f);
		}
	}

	@Override
	public void onArrivalRemove(int listIndex) {
		Order2 order = OrderManager.getInstance().getOrderDraft();
		order.removeAddress(listIndex);
		// Example: if 4 addresses remain after removal, arrivalNumber is 3; removing index 3
		// selects 2, and removing index 1 keeps 1 selected.
		int arrivalNumber = order.getAddresses().size() - 1;
		// Keep the selection within the remaining arrival addresses
		if (listIndex >= arrivalNumber) {
			OrderManager.getInstance().setSelectedArrivalIndex(arrivalNumber - 1);
		} else {
			OrderManager.getInstance().setSelectedArrivalIndex(listIndex);
		}
		if (listener != null) {
			listener.onAddressRemoved();
		}
		Bundle logParams0 = new Bundle();
		AnalyticsTracker.getInstance().logEvent("on_arrival_remove", logParams0);

		updateView();
		AnalyticsTracker.getInstance().trackArrivalRemoved();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Put back in the menu, the rows are laid out again, so that an added or removed stop redraws them.
		requestLayout();
	}

	@Override
	public void refreshView() {
		// Rebuilds only while this view is visible; a hidden view keeps its old row.
		boolean draft = getVisibility() == VISIBLE;
		if (draft) {
			rebuildAddressViews();
		}
	}

	public void updateView() {
		refreshView();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Example: with 3 arrivals, only a selected index of 2 reaches the row, and 0, 1 or -1 leave
	 * the indicator untouched.
	 */
	public void setLoadingIndicator(final boolean visible) {
		final int selectedArrivalIndex = OrderManager.getInstance().getSelectedArrivalIndex();
		if (selectedArrivalIndex >= 0
				&& selectedArrivalIndex == OrderManager.getInstance().getOrderDraft().getArrivalsCount() - 1) {
			// Only the last arrival has a view, and it is the last child. A lookup that finds no
			// child is skipped by the null check.
			AddressView selectedArrivalAddress = (AddressView)container.getChildAt(container.getChildCount() - 1);
			if (selectedArrivalAddress != null) {
				selectedArrivalAddress.setLoadingIndicator(visible);
			}
		}
	}

	/**
	 * Index -1 means that no arrival is selected; each row is updated so it redraws against the
	 * cleared index.
	 */
	public void clearSelection() {
		OrderManager.getInstance().setSelectedArrivalIndex(-1);
		for (int i = 0; i < container.getChildCount(); i++) {
			final AddressView addressView = (AddressView)container.getChildAt(i);
			addressView.updateView();
		}
	}

	/**
	 * Only a negative index counts as no selection; index 0 is then chosen and the rows are
	 * rebuilt.
	 */
	public void selectFirstIfNone() {
		if (OrderManager.getInstance().getSelectedArrivalIndex() < 0) {
			OrderManager.getInstance().setSelectedArrivalIndex(0);
			container.getChildAt(0);
			updateView();
		}
	}
}
