/*
 * Pages through crew types and applies the type on the current page either to the global crew
 * selection or to an order under edit. The list comes from getCrewTypesList, and its source
 * depends on workMode. In USUAL mode it is CrewManager's types under the order's crew-filter
 * setting. In ORDER_EDIT mode it is only the types in the same group as the edited order's crew
 * type. refreshView rebuilds the tabs and moves the pager to selectedCrewType, and commitSelection
 * takes the type at currentPage. Both read workMode and updatedOrder on each call, so those have
 * to be set first; setupListeners wires the adapter and the page listener.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDetails;
import ru.zenrenix.taxophone.view.view.base.CrewGroupPagerView;

public class CrewGroupDetailInfoPagerView extends CrewGroupPagerView {

	private OrderDetails updatedOrder;

	private WorkMode workMode = WorkMode.USUAL;

	public CrewGroupDetailInfoPagerView(Context context) {
		super(context);
		initPager();
	}

	public CrewGroupDetailInfoPagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPager();
	}

	/**
	 * In ORDER_EDIT mode the result is null for a null order, a null crew type, a type in neither
	 * group or an empty source list, and callers then leave the tabs and selection unchanged.
	 * Example: if the edited order's type is cashless, only the cashless and courier entries of
	 * getOrderCrewTypes are kept.
	 */
	private List<CrewType> getCrewTypesList() {
		if (workMode == WorkMode.USUAL) {
			boolean isCrewFilterAllowed = OrderManager.getInstance().isCrewFilterAllowed();
			return CrewManager.getInstance().getCrewTypes(isCrewFilterAllowed, false);
		} else if (workMode == WorkMode.ORDER_EDIT) {
			if (updatedOrder != null) {
				CrewType mainCrewType = updatedOrder.getCrewType();
				if (mainCrewType != null) {
					if (mainCrewType.isOrderCrewType()) {
						List<CrewType> allCrewTypes = CrewManager.getInstance().getCrewTypes(false, true);
						if (allCrewTypes != null && !allCrewTypes.isEmpty()) {
							List<CrewType> result = new ArrayList<>();
							for (CrewType ct : allCrewTypes) {
								if (ct != null && ct.isOrderCrewType()) {
									result.add(ct);
								}
							}
							return result;
						}
					} else if (mainCrewType.isCashlessType() || mainCrewType.isCourierType()) {
						List<CrewType> orderCrewTypes = CrewManager.getInstance().getOrderCrewTypes();
						if (orderCrewTypes != null && !orderCrewTypes.isEmpty()) {
							List<CrewType> result = new ArrayList<>();
							for (CrewType ct : orderCrewTypes) {
								if (ct != null && (ct.isCashlessType() || ct.isCourierType())) {
									result.add(ct);
								}
							}
							return result;
						}
					}
				}
			}
		}
		return null;
	}

	private void recalcOrder() {
		if (updatedOrder != null) {
			updatedOrder.recalculate();
		}
	}

	private void refreshOrder() {
		if (updatedOrder != null) {
			updatedOrder.refresh();
		}
	}

	/**
	 * Requirements are reset only when a different type replaces an existing selection; with no
	 * current type nothing is reset. This compares against the old selection, so it must run
	 * before setSelectedCrewType.
	 */
	private void resetCrewSelection(CrewType selectedType) {
		CrewType currentType = CrewManager.getInstance().getSelectedCrewType();
		if (currentType != null && !currentType.equals(selectedType)) {
			RequirementsManager.getInstance().resetRequirements();
			RequirementsManager.getInstance().setCrewTypeFilter(null);
		}
	}

	/**
	 * A null type leaves the special-transport flag as it was.
	 */
	private void updateTypeFlag(CrewType selectedType) {
		if (selectedType != null) {
			boolean isSpecialTransport = selectedType.isSpecialTransport();
			SpecialTransportOrderManager.getInstance().setActive(isSpecialTransport);
		}
	}

	/**
	 * Special-transport types are not applied to the order; for other types the crew id and
	 * requirements are set, then the order is recalculated before it is refreshed.
	 */
	private void applyTypeToOrder(CrewType crewType) {
		if (updatedOrder != null) {
			if (!crewType.isSpecialTransport()) {
				updatedOrder.setCrewId(crewType.getId());
				RequirementsManager.getInstance().setCrewType(crewType);
				recalcOrder();
				refreshOrder();
			}
		}
	}

	/**
	 * currentCrewType is read before setSelectedCrewType replaces it, so the flags compare the old
	 * type with the new one. Leaving special transport for a non-special type flags a crew update,
	 * and also a type update when the new type is a passenger type. Otherwise, a change of
	 * cashless status in either direction flags a crew update, for example moving from a cashless
	 * type to a non-cashless one.
	 */
	private void applyUsualType(CrewType crewType) {
		updateTypeFlag(crewType);
		resetCrewSelection(crewType);
		CrewType currentCrewType = CrewManager.getInstance().getSelectedCrewType();
		if (currentCrewType != null) {
			if (currentCrewType.isSpecialTransport() && !crewType.isSpecialTransport()) {
				OrderManager.getInstance().setNeedsCrewUpdate(true);
				if ((currentCrewType.isSpecialTransport() && crewType.isPassengerType()) ||
						(currentCrewType.isPassengerType() && crewType.isSpecialTransport())) {
					OrderManager.getInstance().setNeedsTypeUpdate(true);
				}
			} else if ((currentCrewType.isCashlessType() && !crewType.isCashlessType()) ||
					(!currentCrewType.isCashlessType() && crewType.isCashlessType())) {
				OrderManager.getInstance().setNeedsCrewUpdate(true);
			}
		}
		CrewManager.getInstance().setSelectedCrewType(crewType);
	}

	public OrderDetails getUpdatedOrder() {
		return updatedOrder;
	}

	@Override
	public void refreshView() {
		// Tabs are rebuilt even when nothing is selected; if no type matches the selected id, the
		// page stays where it was.
		updateTabs();
		if (selectedCrewType == null) {
			return;
		}
		List<CrewType> crewTypes = getCrewTypesList();
		if (crewTypes != null) {
			int itemsNum = crewTypes.size();
			for (int i = 0; i < itemsNum; i++) {
				CrewType crewType = crewTypes.get(i);
				if (crewType != null && crewType.getId().equals(selectedCrewType.getId())) {
					currentPage = i;
					pager.setCurrentItem(i);
					break;
				}
			}
		}
	}

	public void refresh() {
		refreshView();
	}

	public void setUpdatedOrder(OrderDetails updatedOrder) {
		this.updatedOrder = updatedOrder;
	}

	public void setWorkMode(WorkMode workMode) {
		this.workMode = workMode;
	}

	/**
	 * Back is consumed only when a listener exists and the view is laid out; the swipe timer is
	 * disposed only when back is not consumed.
	 */
	public boolean onBackPressed() {
		if (listener != null && isViewLaidOut()) {
			listener.onCancel();
			return true;
		}
		if (swipeTimer != null && !swipeTimer.isDisposed()) {
			swipeTimer.dispose();
			swipeTimer = null;
		}
		return false;
	}

	public void setupListeners() {
		initAdapter();
		initPageListener();
	}

	public void commitSelection() {
		List<CrewType> crewTypes = getCrewTypesList();
		// The bounds check skips the commit when the list is null or has shrunk, for example
		// currentPage 2 with only 2 types.
		if (crewTypes != null && currentPage >= 0 && currentPage < crewTypes.size()) {
			CrewType selectedType = crewTypes.get(currentPage);
			if (selectedType != null) {
				if (workMode == WorkMode.USUAL) {
					applyUsualType(selectedType);
				} else if (workMode == WorkMode.ORDER_EDIT) {
					applyTypeToOrder(selectedType);
				}
			}
		}
	}

	/**
	 * A null list leaves the adapter with its previous items; the indicator is bound to the pager
	 * again after the items change.
	 */
	private void updateTabs() {
		List<CrewType> crewTypes = getCrewTypesList();
		if (crewTypes == null)
			return;
		adapter.setItems(crewTypes);
		adapter.notifyDataSetChanged();

		if (indicator != null) {
			indicator.setupWithViewPager(pager, true);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * USUAL changes the global crew selection, and ORDER_EDIT changes the order given to
	 * setUpdatedOrder.
	 */
	public enum WorkMode {
		USUAL, ORDER_EDIT
	}
}
